/*
 * Shows one stored news article and lets the reader move to neighbouring articles, resize text,
 * open images, share, and use a promoted-app banner. A background NewsLoadTask reads the article
 * by id, fills the shared textViews, imageNames and imageUrls lists, and builds the body. The body
 * comes from a JSON block array or from the plain summary. On the UI thread showNewsLayout swaps
 * the body in, loads images asynchronously and refreshes the banner. Touch handling drives two
 * gestures. A double edge-swipe loads the article with the next or previous stamp. A two-finger
 * pinch steps the text size level between 0 and 3 and saves it to preferences. The lists are
 * created in onCreate before the first load starts, and each load clears them before rebuilding.
 */
package com.eltavo.freeme;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.Download.DownloadBaseActivity;
import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.Widget.ShareDialog;
import com.eltavo.freeme.common.CrashHandler;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.PackageUtils;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.common.PunctuationSpacer;
import com.eltavo.freeme.appinfo.AppDao;
import com.eltavo.freeme.appinfo.AppInfo;
import com.eltavo.freeme.news.cache.NewsCache;
import com.eltavo.freeme.news.cache.NewsCategory;
import com.eltavo.freeme.information.news.ArticleInfo;
import com.eltavo.freeme.information.news.NewsDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is both the click listener and the touch listener for its own views, so onClick and
 * onTouch dispatch on the view id or tag. The download callbacks inherited from
 * DownloadBaseActivity are used only to refresh the banner's status button.
 */
public class CheckTheNewsActivity extends DownloadBaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Receives message 1, posted 5 ms after a vertical finger-up. It keeps re-posting itself until
     * the scroll position stops changing, then decides whether the gesture counts as an edge
     * swipe.
     */
    private Handler scrollHandler;
    /**
     * 标题上各成员
     */
    private Button backButton;
    private Button moreButton;
    private TextView titleBarTitle;
    
    private RelativeLayout subscribePart;
    private TextView subscribeButton;
    private Toast toast;

    /**
     * 中间新闻部分
     */
    private RelativeLayout newsPart;
    private ProgressBar progressBar;
    private RelativeLayout headerPart;
    private RelativeLayout footerPart;
    private ScrollView newsScroll;

    private LinearLayout newsLayout = null;
    private TextView newsTitleView;
    private TextView newsSiteView;
    private TextView newsPublishTimeView;
    private LinearLayout newsContentLayout;

    private Button newsOrgButton;// 查看原网站

    /**
     * 新闻下方广告栏
     */
    private static float pinchThreshold = 20;
    private RelativeLayout extraAppLayout;
    private Button extraStatusButton;
    /**
     * 0 means no pinch, 2 means a two-finger pinch is in progress. The field is static, so its
     * value is shared by every instance of this activity.
     */
    public static int touchMode = 0;
    private ImageView extraImageView;
    private TextView extraTitleView;
    private TextView extraSubtitleView;
    /**
     * imageNames and imageUrls are parallel lists with one entry per body image, in build order.
     * An image's position here is the INDEX handed to CheckImageActivity together with both whole
     * lists.
     */
    ArrayList<String> imageNames;
    ArrayList<String> imageUrls;
    private final String logTag = "ReadNewsActivity";
    private float textScale = 1.0f;
    private float pinchDistance;
    private float pinchStartDistance;
    /**
     * Where the current single-finger gesture started. onTouch uses it for the 10 px tap and swipe
     * thresholds.
     */
    private float downX, downY;
    /**
     * Text size level from 0 to 3, mapped to a multiplier by textScaleFor. The pinch changes it,
     * and it is saved under news_textstatus.
     */
    private int textSizeLevel = 1;
    private long newsId;
    /**
     * Body text blocks created by createTextBlock, kept so that applyTextSize can resize them
     * after a pinch.
     */
    private List<TextView> textViews;
    /**
     * Toast labels indexed by textSizeLevel, so the array needs at least four entries for levels 0
     * to 3.
     */
    private String[] statusTexts;
    private ArrayList<String> browserPackages = null;
    private ArticleInfo currentNews = null;
    /**
     * Whether the current article's category is checked. It is set in the background load and
     * flipped by the subscribe button.
     */
    private boolean subscribed = true;
    /**
     * 1 means the screen was opened from the subscription list. onCreate overwrites this from the
     * intent, where the default is 0. Only a value other than 1 enables adjacent-article loading.
     */
    private int fromSubscribe = 1;
    private boolean extraAppVisible = true;
    /**
     * upSwipeCount and downSwipeCount count consecutive edge swipes in one direction. The second
     * swipe in a row calls loadAdjacentNews, and a swipe in the other direction or away from an
     * edge resets them.
     */
    private int upSwipeCount = 0;
    private int downSwipeCount = 0;
    /**
     * Set when a pinch has changed the level and cleared on the next activity-level finger-up.
     * While it is set, onTouch ignores finger-ups so the pinch does not also count as a tap or
     * swipe.
     */
    private boolean textSizeChanged = false;
    /**
     * lastScrollY is the scroll offset sampled at finger-up and then on each 5 ms poll.
     * scrollDelta is the finger's vertical travel on release, positive when it moved down.
     * accumulatedScroll sums the sampled offsets during one poll cycle.
     */
    private int lastScrollY = 0;
    private int scrollDelta = 0;
    private int accumulatedScroll = 0;
    /**
     * imageTapped and tappedImageIndex carry an image tap from its finger-down to the finger-up
     * that later arrives at the ScrollView.
     */
    private boolean imageTapped = false;
    private int tappedImageIndex = 0;

    /**
     * Attached to each image container. A non-null tag is how showNewsLayout tells image rows from
     * text rows and finds where to load or cache each bitmap.
     */
    class ImageTag {
        public String fileName;
        public String filePath;
        public String url;
    }

    /**
     * Returns null when textContent is null. Otherwise every paragraph is indented by eight
     * spaces: each newline gains the indent, the text is trimmed, and the indent is prepended
     * once. For example, "A\nB" becomes "        A\n        B". The font size is 20 sp times the
     * level scale, so level 2 gives 22.
     */
    private TextView createTextBlock(String textContent) {
        TextView textView = null;

        LayoutInflater inflater = LayoutInflater.from(this);
        View contentTextView = inflater.inflate(R.layout.content_textview_layout, null);
        if (textContent != null) {
            textView = (TextView) contentTextView.findViewById(R.id.content_text);

            String content = textContent;
            String line = content.replaceAll("\n", "\n        ");
            line = PunctuationSpacer.addSpaceBeforePunctuation(line).trim();
            textView.setText("        " + line);
            textView.setTextSize(20.0f * textScaleFor(textSizeLevel));
        }

        return textView;
    }

    /**
     * 解析正文信息，将其添加到父Container中
     * 
     * @param currentNews
     * @param parentLayout
     */
    private void addPlainContent(ArticleInfo currentNews, LinearLayout parentLayout) {
        // Plain article: the summary is the body text. Nothing is added when it is empty, even if
        // an image exists.
        String content;
        View imageView = null;
        ImageView contentImageView = null;
        String imagename = null;
        String imageurl = null;

        imagename = currentNews.getImageName();
        imageurl = currentNews.getImageUrl();
        content = currentNews.getSummary();

        if (content != null && !content.equals("")) {// 正文不为空时
            LayoutInflater inflater = LayoutInflater.from(this);
            // An image row is kept only when both the image URL and the image name are non-empty.
            // Otherwise imageView is reset to null and only the text is added.
            imageView = inflater.inflate(R.layout.content_imageview_layout, null);

            if ((imageurl != null) && (!imageurl.equals(""))) {
                contentImageView = (ImageView) imageView.findViewById(R.id.content_image);
                contentImageView.setImageResource(R.drawable.default_pic);

                if ((imagename != null) && (!imagename.equals(""))) {
                    // The Integer tag on the inner ImageView is the index that onTouch reads on
                    // finger-down. The ImageTag on the outer row is what showNewsLayout reads. A
                    // plain article's image lives directly under imageCachePath.
                    imageNames.add(imagename);
                    imageUrls.add(imageurl);
                    int index = imageNames.size() - 1;
                    contentImageView.setTag(index);
                    contentImageView.setOnTouchListener(this);
                    ImageTag imageTag = new ImageTag();
                    imageTag.fileName = imagename;
                    imageTag.filePath = NewsAppUtils.imageCachePath;
                    imageTag.url = imageurl;
                    imageView.setTag(imageTag);
                } else {
                    imageView = null;
                }
            } else {
                imageView = null;
            }

            View textView = createTextBlock(content);

            // The image row goes above the text block, so a plain article shows its picture first.
            if (imageView != null) {
                parentLayout.addView(imageView);
            }
            if (textView != null) {
                parentLayout.addView(textView);
                textViews.add((TextView) textView);
            }
        }
    }

    /**
     * 解析正文信息，将其添加到父Container中
     * 
     * @param currentNews
     * @param parentLayout
     */
    private void addJsonContent(ArticleInfo currentNews, LinearLayout parentLayout) {
        // Block article: the content holds a JSON array of {type, value} objects. An exception stops
        // at that block, but blocks already added stay.
        try {
            String jsonStr = currentNews.getContent();
            JSONArray jsonArray = new JSONArray(jsonStr);
            int len = jsonArray.length();
            // The article id names a per-article image folder below the cache path.
            long newsId = currentNews.getId();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // Type 1 is a text paragraph and type 2 is an image URL. Any other type is skipped
                // without adding a view.
                int type = jsonObj.getInt("type");
                String content = jsonObj.getString("value");

                switch (type) {
                case 1:// 文字
                    View textView = createTextBlock(content);
                    if (textView != null) {
                        parentLayout.addView(textView);
                        textViews.add((TextView) textView);
                    }
                    break;
                case 2:// 图片
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View imageView = inflater.inflate(R.layout.content_imageview_layout, null);

                    if ((content != null) && (!content.equals(""))) {
                        ImageView contentImageView = (ImageView) imageView.findViewById(R.id.content_image);
                        contentImageView.setImageResource(R.drawable.default_pic);

                        // A JSON article's images are cached in a folder per article. For example,
                        // id 42 gives imageCachePath + "42_floder" + separator.
                        String savePath = NewsAppUtils.imageCachePath + newsId + "_floder" + File.separator;
                        // The file name is derived from the URL's hashCode, so the same URL always
                        // maps to the same cached file within an article folder.
                        final String fileName = content.hashCode() + NewsAppUtils.blank;

                        ImageTag imageTag = new ImageTag();
                        imageTag.fileName = fileName;
                        imageTag.filePath = savePath;
                        imageTag.url = content;

                        imageNames.add(fileName);
                        imageUrls.add(content);
                        // The index is captured as final so each click listener opens the viewer
                        // at its own image. The lists themselves are read when the click happens.
                        final int index = imageNames.size() - 1;

                        contentImageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent imageIntent = new Intent(CheckTheNewsActivity.this, CheckImageActivity.class);
                                imageIntent.putExtra("INDEX", index);
                                imageIntent.putExtra("imageLocalPath", savePath);
                                imageIntent.putExtra("imageUrl", imageUrls);
                                imageIntent.putExtra("imagename", imageNames);
                                startActivity(imageIntent);
                            }

                        });
                        imageView.setTag(imageTag);
                    } else {
                        imageView = null;
                    }

                    if (imageView != null) {
                        parentLayout.addView(imageView);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs inside NewsLoadTask's background work. Content that parses to a non-empty JSON array is
     * built block by block. Null, empty or "[]" content falls back to the summary. Content that is
     * not valid JSON throws, the exception is logged, and the returned layout stays empty. It
     * returns null only when currentNews is null.
     */
    private LinearLayout buildContentLayout(ArticleInfo currentNews) {
        LinearLayout contentLayout = null;
        if (currentNews != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.content_stempnews_layout, null);
            contentLayout = (LinearLayout) layout.findViewById(R.id.content_stempnews);

            String jsonString = currentNews.getContent();
            if (jsonString != null && !jsonString.equals("")) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    int len = jsonArray.length();
                    if (len == 0) {
                        addPlainContent(currentNews, contentLayout);
                    } else {
                        addJsonContent(currentNews, contentLayout);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                addPlainContent(currentNews, contentLayout);
            }
        }
        return contentLayout;
    }

    /**
     * Puts the header text and body into the screen and starts image loading.
     */
    private void showNewsLayout(LinearLayout contentLayout) {

        if (currentNews != null) {
            newsTitleView.setText(currentNews.getTitle());
            newsPublishTimeView.setText(currentNews.getPubDate());
            newsSiteView.setText(currentNews.getSite());
            // Removing the previous body first means each load replaces the article rather than
            // adding to it.
            newsContentLayout.removeAllViews();
            newsContentLayout.addView(contentLayout);

            int childCount =  contentLayout.getChildCount();
            
        	for(int i=0; i< childCount; i++){
        		
        		 final View childView =  contentLayout.getChildAt(i);
        		 
        		 // Text blocks carry no tag here, so only rows with an ImageTag start a bitmap
        		 // load.
        		 if (childView.getTag() != null) {
                     ImageTag tagObj = (ImageTag) childView.getTag();
                     final ImageView imageView = (ImageView)childView.findViewById(R.id.content_image);
                     // When pictures are turned off in settings, the default placeholder set
                     // during building stays in place.
                     if (NewsAppUtils.isShowPicture(this)){
                           	 NewsApplication.imageLoader.load(false,
                                       tagObj.filePath, tagObj.fileName, tagObj.url,new ImageLoader.BitmapCallback() {
									
									@Override
									public void onBitmapLoaded(Bitmap bitmap) {
										
										 try {
											// The bitmap is scaled to the ImageView's width at
											// callback time. A null or zero-sized result leaves
											// the placeholder unchanged.
											Bitmap bitmapTmp = ImageLoader.scaleBitmapToWidth(
													 CheckTheNewsActivity.this, bitmap, imageView.getWidth());
										
											 if ((bitmapTmp != null) && 
											    		(bitmapTmp.getWidth() != 0) &&  (bitmapTmp.getHeight() != 0)) {
											            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmapTmp);
											            imageView.setImageDrawable(bitmapDrawable);
											           
											   }
		                            }catch (Exception e) {
		                                e.printStackTrace();
		                            }
										
									}
								});
                          
                         }
                     }
             }
            // Passing true lets each newly shown article roll the banner's visibility again.
            refreshExtraApp(true);
        }
    }

    /**
     * Maps level 0 to 0.7, 2 to 1.1 and 3 to 1.3. Level 1 falls through to the default, which also
     * covers any out-of-range value, and gives 1.
     */
    private static float textScaleFor(int textSizeLevel) {
        float textScale;
        switch (textSizeLevel) {
        case 0:
            textScale = 0.7f;
            break;
        case 2:
            textScale = 1.1f;
            break;
        case 3:
            textScale = 1.3f;
            break;
        case 1:
            ;
        default:
            textScale = 1;
        }
        return textScale;
    }

    /**
     * Sizes are chosen by view id: 25 sp for a title, 18 for the site and publish time, 20 for
     * everything else, each times the level scale. For example, level 3 gives a body size of 20 ×
     * 1.3 = 26.
     */
    private void applyTextSize(int newTextSizeLevel) {

        float textScale = textScaleFor(newTextSizeLevel);

        for (TextView textView : textViews) {
            switch (textView.getId()) {
            case R.id.news_title:
                textView.setTextSize(25.0f * textScale);
                break;
            case R.id.news_site:
                textView.setTextSize(18.0f * textScale);
                break;
            case R.id.news_publishtime:
                textView.setTextSize(18.0f * textScale);
                break;
            default:
                textView.setTextSize(20.0f * textScale);
                break;
            }
        }

    }
    
    /**
     * Does nothing when the screen was opened from the subscription list. isNext true picks the
     * row with the smallest stamp above the current one, using ascending order and the first row.
     * False picks the largest stamp below it, using descending order and the first row. Both
     * queries are limited to the checked categories returned by NewsCache.
     */
    private void loadAdjacentNews(boolean isNext) {
        if (fromSubscribe != 1) {
            long stamp = currentNews.getStamp();

            String category_sql = NewsCache.buildCheckedCategoryWhere(getApplicationContext());
            Cursor cursor = null;
            try {
               
                if (isNext) {
                	
                    cursor = getApplicationContext().getContentResolver().query(ProviderContract.NEWS_URI,
                            new String[] { "_id" }, "stamp > " + stamp + " AND (" + category_sql + ")",
                            null, "stamp asc");
                    
                } else {
                    cursor = getApplicationContext().getContentResolver().query(ProviderContract.NEWS_URI,
                            new String[] { "_id" }, "stamp < " + stamp + " AND (" + category_sql + ")",
                            null, "stamp desc");
                }

                if (cursor.getCount() > 0) {
                	
                	 // The header strip shows while loading the next article and the footer strip
                	 // while loading the previous one. onPostExecute hides both again.
                	 if (isNext) {
                		 headerPart.setVisibility(View.VISIBLE);
                		 footerPart.setVisibility(View.GONE);
                		 }else {
                			 headerPart.setVisibility(View.GONE);
                			 footerPart.setVisibility(View.VISIBLE);
                	 }
                	
                    cursor.moveToFirst();
                    newsId = cursor.getLong(0);
                    // The 700 ms delay in the task keeps the header or footer visible for a
                    // noticeable time before the new article replaces the old one.
                    new NewsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newsId, 700L);
                   
                }else {
                	 Toast.makeText(getApplicationContext(),
                             R.string.no_news, Toast.LENGTH_LONG).show();
                	 
                	 // With no neighbour in that direction, the counters restart so the reader
                	 // must swipe twice again to retry.
                	 upSwipeCount = 0;
                     downSwipeCount = 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
                headerPart.setVisibility(View.GONE);
                footerPart.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "数据加载失败！", Toast.LENGTH_LONG)
                        .show();
                upSwipeCount = 0;
                downSwipeCount = 0;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * Parameters are the article id and a sleep time in milliseconds. The background step loads
     * and builds the content. onPostExecute shows it or reports that the article is missing.
     */
    final class NewsLoadTask extends AsyncTask<Long, Void, LinearLayout> {
        @Override
        protected LinearLayout doInBackground(Long... params) {
            return loadNewsInBackground(params);
        }

        @Override
        protected void onPostExecute(LinearLayout layout) {
            // A null layout means no article row was found for the id. The progress bar goes away,
            // and the scroll view keeps whatever it showed before.
            if (layout == null) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CheckTheNewsActivity.this,
                        getResources().getString(R.string.no_the_news), Toast.LENGTH_LONG).show();
            } else {
                showNewsLayout(layout);
                newsScroll.scrollTo(0, 0);
                progressBar.setVisibility(View.GONE);
                newsScroll.setVisibility(View.VISIBLE);
                headerPart.setVisibility(View.GONE);
                footerPart.setVisibility(View.GONE);

                // subscribed was computed in the background step from the category's checked flag,
                // so the button label matches the newly loaded article.
                if (!subscribed) {
                	subscribeButton.setText(R.string.subscribe);
                	subscribeButton.setTextColor(getResources().getColor(R.color.details_subscribe_button_add_text_color));
                } else {
                	subscribeButton.setText(R.string.cancel);
                	subscribeButton.setTextColor(getResources().getColor(R.color.details_subscribe_button_cancel_text_color));
                }
            }
            // The counters are reset after every load, successful or not, so a new double swipe is
            // needed for the next move.
            upSwipeCount = 0;
            downSwipeCount = 0;
        }

        private LinearLayout loadNewsInBackground(Long... params) {
            final long lNewsId = params[0];
            final long sleepTime = params[1];
            LinearLayout layout = null;
            // currentNews is a shared field written here on the worker thread. It is also read by
            // the UI handlers, the banner and sharing.
            currentNews = null;
            currentNews = NewsDatabase.getNewsById(getApplicationContext(), lNewsId);
            if (currentNews != null) {
                // The three shared lists are cleared before rebuilding, so image indexes restart
                // at 0 for each article.
                textViews.clear();
                imageNames.clear();
                imageUrls.clear();
                layout = buildContentLayout(currentNews);

                int categoryId = currentNews.getCategoryId();
                NewsCategory category = NewsCache.loadCategory(CheckTheNewsActivity.this, categoryId);
                subscribed = category.getChecked() == 1;
            }
            try {
                // The sleep sets a minimum load time. onCreate passes 10 ms and adjacent loads
                // pass 700 ms.
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return layout;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_read_news_detail);

        Intent intent = getIntent();
        // An intent without "id" asks for article 0. If no row is found for that id, the task
        // reports the article as missing.
        newsId = intent.getLongExtra("id", 0);
        fromSubscribe = intent.getIntExtra("fromsubscribe", 0);
        /**
         * 获取界面上标题各成员
         */
        backButton = (Button) findViewById(R.id.newsdetail_titlebar_back);
        backButton.setOnClickListener(this);
        moreButton = (Button) findViewById(R.id.newsdetail_titlebar_more);
        moreButton.setOnClickListener(this);
        titleBarTitle = (TextView) findViewById(R.id.newsdetail_titlebar_title);
        
        subscribePart = (RelativeLayout) findViewById(R.id.subscribe_part);
        // The subscribe row appears only when opened from the subscription list, which is also the
        // one case where adjacent loading is off.
        if (fromSubscribe == 1) {
            subscribePart.setVisibility(View.VISIBLE);
        }else {
        	 subscribePart.setVisibility(View.GONE);
        }

        subscribeButton = (TextView) findViewById(R.id.subscribe);
        subscribeButton.setOnClickListener(this);     

        /**
         * 获取中部新闻正文部分
         */
        // 包含正文信息主布局
        newsPart = (RelativeLayout) findViewById(R.id.news_part);

        // 新闻加载进度条
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);
        
        headerPart = (RelativeLayout) findViewById(R.id.header_part);
        headerPart.setVisibility(View.GONE);
        footerPart = (RelativeLayout) findViewById(R.id.footer_part);
        footerPart.setVisibility(View.GONE);
        newsScroll = (ScrollView) findViewById(R.id.news_scroll);
        newsScroll.setVisibility(View.GONE);
        // The ScrollView's touch listener is where swipe gestures are measured on finger-up.
        newsScroll.setOnTouchListener(this);

        newsLayout = (LinearLayout) findViewById(R.id.news_ll);
        newsTitleView = (TextView) findViewById(R.id.news_title);
        newsSiteView = (TextView) findViewById(R.id.news_site);
        newsPublishTimeView = (TextView) findViewById(R.id.news_publishtime);
        newsContentLayout = (LinearLayout) findViewById(R.id.news_content);

        // 查看原网站Button
        newsOrgButton = (Button) findViewById(R.id.news_org);
        newsOrgButton.setOnClickListener(this);

        // 广告栏
        extraAppLayout = (RelativeLayout) findViewById(R.id.news_extraapp_2);
        extraAppLayout.setOnClickListener(this);
        extraImageView = (ImageView) findViewById(R.id.extra_image);
        extraStatusButton = (Button) findViewById(R.id.extra_status);
        extraStatusButton.setOnClickListener(this);
        extraTitleView = (TextView) findViewById(R.id.extra_title);
        extraSubtitleView = (TextView) findViewById(R.id.extra_subtitle);

        // 设置文字大小
        textSizeLevel = NewsAppUtils.getNewsTextStatus(this);
        // 为了可以动态设置正文中文字的大小，创建TextView集合
        textViews = new ArrayList<TextView>();
        this.statusTexts = getResources().getStringArray(R.array.status_text);
        applyTextSize(textSizeLevel);

        imageNames = new ArrayList<String>();
        imageUrls = new ArrayList<String>();

        // The browser package list is read once per screen. Later picks only check which of those
        // packages are installed.
        this.browserPackages = this.loadBrowserPackages();

        new NewsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newsId, 10L);

        scrollHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 1:
                    // While the scroll position still differs from the last sample, the content is
                    // still moving, so the check is repeated every 5 ms until it settles.
                    if (lastScrollY != newsScroll.getScrollY()) {
                        // 仍在滚动，稍后再检查
                        scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1, newsScroll), 5);
                        accumulatedScroll += lastScrollY;
                        lastScrollY = newsScroll.getScrollY();

                    } else {
                        int contentH = newsLayout.getHeight();
                        int visibleH = newsScroll.getHeight();
                        // For content taller than the viewport, only the settled position matters.
                        // A position at or above 0 is the top edge and counts as a downward swipe.
                        // Position plus viewport height at or beyond the content height is the
                        // bottom edge. For example, content 2000, viewport 800 and position 1200
                        // gives 2000, which is the bottom. Anywhere in between resets both
                        // counters.
                        if (contentH > visibleH) {
                        	Log.e(logTag, "lastY =" + lastScrollY);
                            if (lastScrollY <= 0) {
                            	downSwipeCount++;
                            	upSwipeCount=0;

                                if (downSwipeCount == 2) {
                                    loadAdjacentNews(true);
                                }
                            } else if (lastScrollY + visibleH >= contentH) {
                            	upSwipeCount++;
                            	downSwipeCount=0;
                                if (upSwipeCount == 2) {
                                    loadAdjacentNews(false);
                                }
                            } else {
                            	downSwipeCount = 0;
                                upSwipeCount = 0;
                            }

                        } else {
                            // Content that fits the viewport cannot scroll, so accumulatedScroll
                            // normally stays 0 and scrollDelta decides the direction. For example,
                            // a finger moving from y=300 to y=360 gives 60, which is above 10 and
                            // counts as a downward swipe toward the next article.
                            accumulatedScroll += lastScrollY;
                            if (accumulatedScroll > 0) {
                                upSwipeCount++;
                                downSwipeCount=0;
                                if (upSwipeCount == 2) {
                                    loadAdjacentNews(false);
                                }
                            } else if (accumulatedScroll < 0) {
                            	 downSwipeCount++;
                                 upSwipeCount=0;
                                 if (downSwipeCount == 2) {
                                     loadAdjacentNews(true);
                                 }
                            } else if (scrollDelta > 10) {
                            	downSwipeCount ++;
                                upSwipeCount = 0;
                                if (downSwipeCount == 2) {
                                    loadAdjacentNews(true);
                                }
                            } else if (scrollDelta < -10) {
                            	upSwipeCount++;
                            	downSwipeCount=0;
                                if (upSwipeCount == 2) {
                                    loadAdjacentNews(false);
                                }
                            } else {
                            	downSwipeCount = 0;
                                upSwipeCount = 0;
                            }
                        }
                        // Both values are cleared once the gesture has been judged, so the next
                        // finger-up starts from zero.
                        accumulatedScroll = 0;
                        scrollDelta = 0;
                    }
                    break;
                default:
                    break;
                }
            }
        };

        // Saved crash reports are sent on a separate thread only when a network is available,
        // which keeps that work off the UI thread.
        if (DownloadUtils.isNetworkAvailable(this)) {
            new Thread(new Runnable() {
                public void run() {
                    // 上传异常信息
                    CrashHandler.reportCrashes(CheckTheNewsActivity.this);
                }
            }).start();
        }
    }

    /**
     * The download callbacks with empty bodies need no UI change here. Only download-complete and
     * installed refresh the banner.
     */
    @Override
    protected final void onServiceReady() {
    }

    @Override
    protected final void onDownloading() {
    }

    @Override
    protected final void onNoSpace() {
    }

    @Override
    protected final void onSdcardLost() {
    }

    @Override
    protected final void onHttpError() {
    }

    @Override
    protected final void onDownloadComplete() {
        refreshExtraApp(false);
    }

    @Override
    protected final void onInstalling() {
    }

    @Override
    protected final void onInstalled() {
        refreshExtraApp(false);
    }

    /**
     * Refreshing on resume lets the status button reflect installs or downloads finished while the
     * screen was hidden, without rolling visibility again.
     */
    @Override
    protected void onResume() {
        refreshExtraApp(false);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eaten;
        // The hardware menu key opens the share screen and is consumed. All other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.showShareDialog();
            eaten = true;
        } else {
            eaten = super.onKeyDown(keyCode, event);
        }

        return eaten;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.newsdetail_titlebar_back:
            onBackPressed();
            break;
        case R.id.newsdetail_titlebar_more:
            this.showShareDialog();
            break;
        case R.id.subscribe:
        	// Flips the category's checked flag in the provider row with that category id, updates
        	// the button to match, and broadcasts the subscribe action so other screens can
        	// refresh.
        	int categoryid = currentNews.getCategoryId();
		
            ContentValues values = new ContentValues();
            subscribed = !subscribed;
    		values.put("ischecked", subscribed);
    		// 通知UI更新
    		getContentResolver().update(ContentUris.withAppendedId(ProviderContract.TYPES_URI, categoryid),
    				values, null, null);
    		if (subscribed) {
    			subscribeButton.setText(R.string.cancel);
                subscribeButton.setTextColor(getResources().getColor(R.color.details_subscribe_button_cancel_text_color));
    		} else {
                subscribeButton.setText(R.string.subscribe);
                subscribeButton.setTextColor(getResources().getColor(R.color.details_subscribe_button_add_text_color));
    		}
    			  		  		    		
    		Intent it = new Intent("com.eltavo.freeme.subscribe.SUBSCRIBE_ACTION");
            it.putExtra("subscribe_status","");
            
            sendBroadcast(it);
            
            break;
      
        case R.id.news_org:
            // refreshExtraApp stores the chosen browser package in this tag. When it is null or
            // empty, the URL goes to whichever app handles ACTION_VIEW.
            String pack = (String) v.getTag();
            String newsUrl = currentNews.getWapUrl();
            if (pack == null || pack.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(newsUrl));
                startActivity(intent);
            } else {
                this.openInAppBrowser(pack, newsUrl);
            }

            break;
        case R.id.news_extraapp_2:
            // These three tags are written only when the banner is shown. Type 1 launches the
            // promoted app's launcher activity if it is installed, and does nothing otherwise.
            // Type 0 opens the link in an installed browser from the list, or through ACTION_VIEW
            // when none is installed.
            int type = (Integer) v.getTag(R.id.tag_first);
            String link = (String) v.getTag(R.id.tag_second);
            String packName = (String) v.getTag(R.id.tag_third);

            if (type == 1) {
                if (isPackageInstalled(packName)) {
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(packName, 0);
                        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        resolveIntent.setPackage(packageInfo.packageName);
                        ResolveInfo resolveinfo = getPackageManager().queryIntentActivities(resolveIntent, 0).iterator()
                                .next();
                        if (resolveinfo != null) {
                            String packageName = resolveinfo.activityInfo.packageName;
                            String className = resolveinfo.activityInfo.name;
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            ComponentName cn = new ComponentName(packageName, className);
                            intent.setComponent(cn);
                            startActivity(intent);
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (type == 0) {
                String selectedPack = this.pickInstalledPackage(browserPackages);
                if (selectedPack == null || selectedPack.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                } else {
                    this.openInAppBrowser(selectedPack, link);
                }

            }
            break;
        case R.id.extra_status:
            String action = (String) v.getTag(R.id.tag_first);
            String extraLinkUrl = (String) v.getTag(R.id.tag_second);
            String extraAppName = (String) v.getTag(R.id.tag_third);
            // The action tag comes from refreshExtraApp. "setup" opens the installer for
            // appName.apk in the download directory. "update" and "load" queue a download. "" does
            // nothing.
            if (action.equals("setup")) {
                try {
                    String downDir = DownloadUtils.getDownloadDir();
                    String fileName = extraAppName + ".apk";
                    String downloadApkPath = downDir + File.separator + fileName;
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    File packFile = new File(downloadApkPath);
                    installIntent.setDataAndType(Uri.fromFile(packFile), "application/vnd.android.package-archive");
                    startActivity(installIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals("update") || action.equals("load")) {
                // 处理更新与下载
                try {
                	Log.e(logTag,"LoadOrSetupApp ExtraLinkUrl==="+extraLinkUrl+
    					  "  ExtraAppName =="+extraAppName);
                    this.addDownloadApk(extraLinkUrl, extraAppName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Multi-touch events are ignored here and left to onTouchEvent for pinch handling.
        // Returning false lets the ScrollView scroll as usual.
        if (event.getPointerCount() <= 1) {
            int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY(); 
                downX = event.getX();
                // Only body images carry a tag on this listener (their Integer index). The
                // ScrollView has none, so this marks a possible image tap. The image does not
                // take the gesture, so its finger-up reaches the ScrollView: the index is kept here.
                if (v.getTag() != null) {
                    imageTapped = true;
                    tappedImageIndex = (Integer) v.getTag();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!textSizeChanged) {
                    if (imageTapped) {
                        Intent intent = new Intent(CheckTheNewsActivity.this, CheckImageActivity.class);
                        intent.putExtra("INDEX", tappedImageIndex);
                        intent.putExtra("imageLocalPath", NewsAppUtils.imageCachePath);
                        intent.putExtra("imageUrl", imageUrls);
                        intent.putExtra("imagename", imageNames);
                        startActivity(intent);
                    } else if (Math.abs(event.getY() - downY) > 10) {
                        scrollDelta = (int) (event.getY() - downY);

                        lastScrollY = newsScroll.getScrollY();
                        scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1, v), 5);

                    }
                    imageTapped = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 10 px on either axis turns an image tap into a scroll, so
                // finger-up will not open the viewer.
                if (Math.abs(downX - event.getX()) > 10 || Math.abs(downY - event.getY()) > 10) {
                    imageTapped = false;
                }
                break;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The article body is the first child of newsContentLayout. Its views are removed on
        // destroy.
        LinearLayout articleLayout = (LinearLayout) newsContentLayout.getChildAt(0);
        if (articleLayout != null) {
            articleLayout.removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            touchMode = 0;
            break;
        case MotionEvent.ACTION_UP:
            touchMode = 0;
            textSizeChanged = false;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            touchMode = 0;
            // The level is saved when a second finger lifts, so the next article and the settings
            // read the new size.
            SharedPreferences uiSettings = getSharedPreferences("NewsAppUtils", MODE_PRIVATE);
            SharedPreferences.Editor editor = uiSettings.edit();
            editor.putInt("news_textstatus", textSizeLevel);
            editor.commit();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A pinch starts only when exactly two fingers are down. Its starting distance is the
            // reference for later moves.
            if (event.getPointerCount() == 2) {
                touchMode = 2;
                pinchStartDistance = distanceBetweenFingers(event);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (touchMode == 2) {
                pinchDistance = distanceBetweenFingers(event);
                float distanceDiff = pinchDistance - pinchStartDistance;
                // The pinch must change the finger distance by more than pinchThreshold (20 px).
                // The level then moves by one step, clamped to 0..3.
                if (Math.abs(distanceDiff) > pinchThreshold) {
                    if (distanceDiff > 0 && textSizeLevel < 3) {
                        textSizeLevel++;
                    } else if (distanceDiff < 0 && textSizeLevel > 0) {
                        textSizeLevel--;
                    }
                    // The broadcast lets the settings screen refresh its displayed text size.
                    Intent refreshIntent = new Intent();
                    refreshIntent.setAction("com.eltavo.freeme.setting.SETTING_ACTION_LIST_FRESH");
                    sendBroadcast(refreshIntent);
                    String description = statusTexts[textSizeLevel];
                    if (toast == null) {
                        toast = Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT);
                    } else {
                        toast.setText(description);
                    }
                    toast.show();

                    applyTextSize(textSizeLevel);
                    // touchMode returns to 0 after one step, so one pinch changes the level by at
                    // most one. For example, fingers going from 100 px to 125 px apart differ by
                    // 25, which is over 20, so the level rises by one.
                    touchMode = 0;
                    textSizeChanged = true;
                }

            }
            break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Straight-line distance between the first two pointers. For example, points (0,0) and (30,40)
     * give 50.
     */
    private static float distanceBetweenFingers(MotionEvent event) {
        float deltaX = event.getX(0) - event.getX(1);
        float deltaY = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    private void showShareDialog() {
		if (currentNews != null) {
		Intent intent = new Intent();
		// The share screen receives type 4, the mobile URL, the title, the summary and the image
		// as PNG bytes. An empty array is sent when the file is missing, cannot be decoded, or an
		// exception occurs.
		intent.putExtra("type", 4);
		intent.putExtra("value", currentNews.getWapUrl());
		intent.putExtra("title", currentNews.getTitle());
		intent.putExtra("summary", currentNews.getSummary());
		try {
			byte[] array;
			// The image path is the external storage dir plus the cache path plus the image name.
			// This is the plain-article image only.
			StringBuilder filePathBuilder = new StringBuilder(
					NewsAppUtils.getExternalStorageDir()
							+ NewsAppUtils.imageCachePath
							+ currentNews.getImageName());
			File imageFile = new File(filePathBuilder.toString());
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			if (imageFile.exists()) {
				Bitmap tmpBitmap = BitmapFactory.decodeFile(filePathBuilder
						.toString());
				if (tmpBitmap != null) {
					tmpBitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
					array = buffer.toByteArray();
					intent.putExtra("image", array);
				} else {
					intent.putExtra("image", new byte[0]);
				}
			} else {
				intent.putExtra("image", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			intent.putExtra("image", new byte[0]);
		}
		intent.setClass(CheckTheNewsActivity.this, ShareDialog.class);
		CheckTheNewsActivity.this.startActivity(intent);
	}
}

    /**
     * Opens linkUrl in a specific package by finding one of its ACTION_MAIN activities and sending
     * ACTION_VIEW to that component. For one hard-coded package, the class is fixed instead. A
     * package that is not installed is only logged. If no activity is found, packageName is still
     * null, so the catch below does not retry.
     */
    private void openInAppBrowser(String packName, String linkUrl) {
        Uri uri = Uri.parse(linkUrl);
        String packageName = null;
        String className = null;
        try {

            PackageInfo packageInfo = getPackageManager().getPackageInfo(packName, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.setPackage(packageInfo.packageName);
            ResolveInfo resolveinfo = getPackageManager().queryIntentActivities(resolveIntent, 0).iterator().next();
            if (resolveinfo != null) {
                packageName = resolveinfo.activityInfo.packageName;
                if (packageName.equals("com.tencent.mtt")) {
                    className = "com.tencent.mtt.MainActivity";
                } else {
                    className = resolveinfo.activityInfo.name;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ComponentName cn = new ComponentName(packageName, className);
                intent.setComponent(cn);
                startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // 找不到入口类时，改用旧的入口Activity
            String newClassName;
            // For com.tencent.mtt the retry uses SplashActivity. Other packages are retried with
            // the same class. A package with no main activity has nothing to retry, and a retry
            // that fails too is only logged.
            if ("com.tencent.mtt".equals(packageName)) {
                newClassName = "com.tencent.mtt.SplashActivity";
            } else {
                newClassName = className;
            }
            if (packageName != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ComponentName cn = new ComponentName(packageName, newClassName);
                intent.setComponent(cn);
                try {
                    startActivity(intent);
                } catch (Exception retryError) {
                    retryError.printStackTrace();
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * Fills the app banner below the article. newArticle is true only from showNewsLayout, and
     * only then is visibility decided again. Resume, download-complete and install refreshes keep
     * the previous decision and update only the status button.
     */
    private void refreshExtraApp(boolean newArticle) {
        if (currentNews != null) {
            int appid = currentNews.getExtraAppId();
            // An article without a banner app gets a random one. The id is written back to the
            // news row, so the same article shows the same app next time.
            if (appid <= 0) {
                appid = AppDao.getRandomAppId(this);
                if (appid > 0) {
                    currentNews.setExtraAppId(appid);
                    try {
                        ContentValues values = new ContentValues();
                        values.put("extraappid", appid);
                        getApplicationContext().getContentResolver().update(
                                ContentUris.withAppendedId(ProviderContract.NEWS_URI, currentNews.getId()), values,
                                null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            AppInfo appInfo = AppDao.getAppById(getApplicationContext(), appid);
            // The "view original" button's tag holds an installed package picked from
            // browserPackages, or "" when none is installed. onClick uses it to choose the
            // browser.
            String pack = this.pickInstalledPackage(browserPackages);
            newsOrgButton.setTag(pack);

            if (appInfo != null) {
                if (newArticle) {
                    // Ratio 0 hides the banner, 10 or more shows it, and values 1 to 9 show it
                    // with that many chances in ten. For example, ratio 3 shows it when
                    // nextInt(10) returns 0, 1 or 2, which is 30%.
                    int ratio = appInfo.getRatio();
                    if (ratio == 0) {
                        extraAppVisible = false;
                    } else if (ratio >= 10) {
                        extraAppVisible = true;
                    } else {
                        if (new Random().nextInt(10) < ratio) {
                            extraAppVisible = true;
                        } else {
                            extraAppVisible = false;
                        }
                    }
                }

                if (!extraAppVisible) {
                    // 不显示广告位
                    extraAppLayout.setVisibility(View.GONE);
                } else {
                    // 显示广告
                    extraAppLayout.setVisibility(View.VISIBLE);
                    int extraType = appInfo.getType();
                    String extraAppName = appInfo.getName();
                    String extraDescription = appInfo.getDescription();
                    int extraVersion = appInfo.getVersionCode();
                    String extraAppPackname = appInfo.getPackageName();
                    String extraLinkUrl = appInfo.getLinkUrl();
                    byte[] rawImgBytes = appInfo.getLogo();

                    // Stored logo bytes are decoded when present. Otherwise the default icon is
                    // used.
                    if (rawImgBytes != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(rawImgBytes, 0, rawImgBytes.length);
                        extraImageView.setImageBitmap(bitmap);
                    } else {
                        extraImageView.setImageResource(R.drawable.extra_default_icon);
                    }
                    extraAppLayout.setTag(R.id.tag_first, extraType);
                    extraAppLayout.setTag(R.id.tag_second, extraLinkUrl);
                    extraAppLayout.setTag(R.id.tag_third, extraAppPackname);
                    extraTitleView.setText(extraAppName);
                    // All spaces are removed from the description before it is displayed.
                    extraSubtitleView.setText(extraDescription.replaceAll(" ", ""));

                    extraStatusButton.setTag(R.id.tag_second, extraLinkUrl);
                    extraStatusButton.setTag(R.id.tag_third, extraAppName);
                    // Type 1 is a downloadable app and type 0 is a plain link. For an app, an
                    // installed copy shows "update" only when the offered version code is higher,
                    // for example 12 against an installed 10. An app that is not installed shows
                    // "setup" when the APK is already in the download directory, and "load"
                    // otherwise.
                    switch (extraType) {
                    case 1:
                        // 如果已经下载过，需要判读
                        int version = PackageUtils.getInstalledVersion(getApplicationContext(), extraAppPackname);
                        if (isPackageInstalled(extraAppPackname)) {
                            // The button reads "update" only when the offered version code is
                            // higher than the installed version.
                            if (extraVersion > version) {
                                // 有更新
                                extraStatusButton.setText(R.string.update);
                                extraStatusButton.setVisibility(View.VISIBLE);
                                extraStatusButton.setTag(R.id.tag_first, "update");
                            } else {
                                // 不显示
                                extraStatusButton.setVisibility(View.GONE);
                                extraStatusButton.setTag(R.id.tag_first, "");
                            }

                        } else {
                            // This is the same APK path that onClick opens for "setup", so the two
                            // must stay in step.
                            String fileName = extraAppName + ".apk";
                            String downDir = DownloadUtils.getDownloadDir();
                            String downloadApkPath = downDir + File.separator + fileName;
                            File apkTmpFile = new File(downloadApkPath);
                            boolean apkExists = apkTmpFile.exists();
                            if (apkExists) {
                                extraStatusButton.setText(R.string.setup);
                                extraStatusButton.setTag(R.id.tag_first, "setup");
                            } else {
                                extraStatusButton.setText(R.string.load);
                                extraStatusButton.setTag(R.id.tag_first, "load");
                            }
                            extraStatusButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    case 0:
                        // 不需要做处理
                        extraStatusButton.setVisibility(View.GONE);
                        extraStatusButton.setTag(R.id.tag_first, "");
                        break;
                    }
                }
            } else {
                extraAppLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Collects the package names of the apps marked as browsers (isbrowser 1).
     */
    private ArrayList<String> loadBrowserPackages() {
        // A null list from AppDao gives an empty result, so pickInstalledPackage then returns "".
        ArrayList<AppInfo> resultList = AppDao.getAppList(getApplicationContext());
        ArrayList<String> names = new ArrayList<String>();
        if (resultList != null) {
            int len = resultList.size();
            for (int i = 0; i < len; i++) {
                AppInfo inc = resultList.get(i);
                if (inc.getIsBrowser() == 1) {
                    names.add(inc.getPackageName());
                }
            }
            resultList.clear();
        }

        return names;
    }

    /**
     * Keeps only packages that are installed. It returns "" when the list is null or none are
     * installed, the only entry when there is one, and a uniformly random one otherwise.
     */
    private String pickInstalledPackage(ArrayList<String> packages) {
        String selectedPackName = null;
        if (packages != null) {
            int nameLen = packages.size();
            Random rand = new Random();
            int selectedIndex = 0;

            ArrayList<String> filteredPackages = new ArrayList<String>();
            for (int i = 0; i < nameLen; i++) {
                String pName = packages.get(i);
                if (isPackageInstalled(pName)) {
                    filteredPackages.add(pName);
                }
            }
            int numOfInstalledPackages = filteredPackages.size();
            if (numOfInstalledPackages == 0) {
                selectedPackName = "";
            } else if (numOfInstalledPackages == 1) {
                selectedPackName = filteredPackages.get(0);
            } else {
                selectedIndex = rand.nextInt(numOfInstalledPackages);
                selectedPackName = filteredPackages.get(selectedIndex);
            }

        } else {
            selectedPackName = "";
        }
        return selectedPackName;
    }

    /**
     * Scans all installed packages and compares names without regard to case. Every call queries
     * the package manager again, so repeated calls in a loop each pay for a full scan.
     */
    private boolean isPackageInstalled(String packName) {
        boolean isInstalled = false;
        PackageManager pm = getApplicationContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        int installedNum = packages.size();
        for (int i = 0; i < installedNum; i++) {
            PackageInfo info = packages.get(i);
            if (info.packageName.equalsIgnoreCase(packName)) {
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
    }

}
