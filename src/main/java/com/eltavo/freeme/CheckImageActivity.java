/*
 * Full-screen image viewer that pages through images passed in the starting Intent: parallel lists
 * of file names and URLs, a local folder and a start index. onCreate inflates one page view per
 * name and hands that list to the pager adapter. When a page is instantiated, the adapter asks the
 * shared image loader for its image and scales it to fit the screen minus the status bar. A
 * page-change listener keeps a 1-based "n/total" label in step with the pager.
 */
package com.eltavo.freeme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.common.NewsAppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CheckImageActivity extends Activity {
	private TextView indexText;
	private ViewPager viewPager;
	private int startIndex;
	private ArrayList<String> imageNames;
	private ArrayList<String> imageUrls;
	private ArrayList<View> views;
	private ImagePagerAdapter adapter;
	private String localPath;
	private int screenWidth;
	private int imageHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.check_image_layout);

		Intent intent = getIntent();
		// Zero-based position of the first page shown; it defaults to 0 when the extra is absent.
		startIndex = intent.getIntExtra("INDEX", 0);
		localPath = intent.getStringExtra("imageLocalPath");
		imageNames = intent.getStringArrayListExtra("imagename");
		// imageUrls is read with get(position) alongside imageNames, so it must be at least as
		// long; the page count comes from imageNames alone.
		imageUrls = intent.getStringArrayListExtra("imageUrl");
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		indexText = (TextView) findViewById(R.id.imageindex);
		views = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		// Pages are inflated once, up front, and the adapter reuses each one for its position, so
		// a page keeps the same view for the life of the activity.
		for (int i = 0; i < imageNames.size(); i++) {
			View view = inflater.inflate(R.layout.check_image_item_layout, null);
			views.add(view);
		}
		
		adapter = new ImagePagerAdapter(getApplicationContext(), views);
		// Keeps one page on each side of the current one attached, so neighbours start loading
		// before they are swiped to.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(startIndex);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		// Example: startIndex 2 with five names shows "3/5".
		indexText.setText((startIndex + 1) + "/" + imageNames.size());
		// If the status bar height cannot be read, getStatusBarHeight returns 0 and the full
		// screen height is used.
		imageHeight = getResources().getDisplayMetrics().heightPixels-getStatusBarHeight();//get the screen height -status bar height
		screenWidth = getResources().getDisplayMetrics().widthPixels;
	}
	
	@Override
	protected void onDestroy() {
		// The adapter holds this same list, so clearing it also drops the adapter's page count to
		// 0.
		if(views != null)
			views.clear();
		super.onDestroy();
	}

	/**
	 * Reads the platform's internal status_bar_height dimension by reflection: the field holds a
	 * resource id, which is then resolved to pixels. Any failure along the way leaves the result
	 * at 0.
	 */
	private int getStatusBarHeight() {
		int statusHeight = 0;
		int realResId = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");

			realResId = Integer.parseInt(field.get(obj).toString());
			statusHeight = getResources().getDimensionPixelSize(realResId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}
	private final class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public final void onPageScrollStateChanged(int state) {
					}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public final void onPageSelected(int position) {
			// position is zero-based, so the label adds one.
			indexText.setText((position + 1) + "/" + imageNames.size());
		}

	}
	/**
	 * Pager adapter that uses each prebuilt view as its own page key, so isViewFromObject is a
	 * plain identity check.
	 */
	private final class ImagePagerAdapter extends PagerAdapter {

		private Context context;
		private ArrayList<View> views;

		public ImagePagerAdapter(Context context, ArrayList<View> views) {
			this.context = context;
			this.views = views;
		}

		@Override
		public final int getCount() {
			return views.size();
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, final int position) {
			Log.e("pager", "instantiateItem");
			// The view is fetched by position rather than created, so destroyItem must remove
			// exactly this view before it can be added to a container again.
			View viewLayout = views.get(position);
			container.addView(viewLayout);
			final ImageView imageView = (ImageView) viewLayout.findViewById(R.id.image_item);
			final ProgressBar progressBar = (ProgressBar) viewLayout.findViewById(R.id.progressbar);
			// The image is reloaded each time a page is instantiated, and the progress bar shows
			// until the loader's callback arrives.
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			if(NewsAppUtils.isShowPicture(context)){//If the user choose picture mode, so load picture.If not, so don't load picture.
				// Passing false keeps the loaded bitmap out of the loader's memory cache, though a
				// copy already cached by another caller is still used.
				NewsApplication.imageLoader.load(false, localPath, imageNames.get(position), imageUrls.get(position), new ImageLoader.BitmapCallback() {
					
					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						// Fits the bitmap inside screenWidth by imageHeight. A null or zero-sized
						// result leaves the background unchanged but still hides the progress bar.
						Bitmap temp = ImageLoader.scaleBitmap(bitmap, screenWidth, imageHeight);
						if (temp != null && temp.getWidth() != 0 && temp.getHeight() != 0) {
							BitmapDrawable background = new BitmapDrawable(getResources(), temp);
							imageView.setBackgroundDrawable(background);
						}
						progressBar.setVisibility(View.GONE);
						imageView.setVisibility(View.VISIBLE);
						}
					});
			}else{
				progressBar.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				// With picture loading off, a placeholder is shown and neither disk nor network is
				// read.
				imageView.setBackgroundResource(R.drawable.default_pic);
			}
			return viewLayout;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			Log.e("pager ", "destroyItem");
			// Only detaches the view; it stays in views so it can be reused when the page comes
			// back.
			container.removeView(views.get(position));
		}

		@Override
		public final int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}
}
