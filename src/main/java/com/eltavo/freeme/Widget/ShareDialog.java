/*
 * Shows a titleless activity listing every activity that accepts a plain-text ACTION_SEND, and
 * shares the extras of the intent that started it to whichever target the user taps. onCreate
 * filters and reorders the resolved list, ShareAdapter draws it into a grid, and the click
 * listener routes a tap either to WeChatShare through shareToWx or to a direct ACTION_SEND through
 * shareToApp. hasWeChat is set during filtering and adds a timeline cell at grid position 0, so
 * while it is true each list index is the grid position minus one. The activity finishes after
 * each tap.
 */
package com.eltavo.freeme.Widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.R;
import com.eltavo.freeme.common.WeChatShare;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Activity {

	private GridView gridView;
	/**
	 * Filtered and reordered share targets; the same list object is handed to ShareAdapter, and
	 * both getView and the click listener read it through this field.
	 */
	private List<ResolveInfo> resolveInfos;
	/**
	 * Assigned in the ShareAdapter constructor, so it is set before the grid draws any row;
	 * getView uses it to load icons and labels.
	 */
	private PackageManager packageManager;
	// 是否安装微信
	private boolean hasWeChat = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or the platform throws when the title feature is
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_share_app_dialog);
		PackageManager pkManager = getPackageManager();
		// 获得一个能发送消息的Intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
		// The DEFAULT category and the text/plain type limit the query to activities that can
		// receive shared text.
		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shareIntent.setType("text/plain");
		// 获得可以发送文本的Activity
		List<ResolveInfo> currReslist = pkManager
				.queryIntentActivities(shareIntent, 0);
		// 过滤一些应用
		ResolveInfo wxPkg = null;
		ResolveInfo weiboPkg = null;
		ResolveInfo qqPkg = null;
		// Entries are removed from this separate list, so the query result itself is left as
		// returned.
		List<ResolveInfo> messageList = new ArrayList<ResolveInfo>();
		messageList.addAll(currReslist);
		// Each match removes the entry and steps i back one, so the element that slides into slot
		// i is still checked; all tests compare the same name, so at most one matches per pass.
		for (int i = 0; i < messageList.size(); i++) {
			ResolveInfo resolveInfo = messageList.get(i);
			String name = resolveInfo.activityInfo.name;
			// 新浪微博
			if (name.equals("com.sina.weibo.EditActivity")) {
				messageList.remove(i);
				i--;
				weiboPkg = resolveInfo;
			}
			// 微信
			if (name.equals("com.tencent.mm.ui.tools.ShareImgUI")) {
				// Only this match sets hasWeChat, which later adds the timeline cell and shifts
				// every grid position by one.
				hasWeChat = true;
				messageList.remove(i);
				i--;
				wxPkg = resolveInfo;
			}
			// 手机QQ
			if (name.equals("com.tencent.mobileqq.activity.JumpActivity")) {
				messageList.remove(i);
				i--;
				qqPkg = resolveInfo;
			}
			// qq手机版
			if (name.equals("com.tencent.mobileqq.activity.qfileJumpActivity")) {
				// The qfileJumpActivity, WXTimelineActivity and appstore MainActivity entries are
				// dropped and never put back.
				messageList.remove(i);
				i--;
			}
			// 第三方微信朋友圈
			if (name.equals("com.zm.aee.wxin.WXTimelineActivity")) {
				messageList.remove(i);
				i--;
			}
			// 360应用商店
			if (name.equals("com.qihoo.appstore.activities.MainActivity")) {
				messageList.remove(i);
				i--;
			}
		}
		// 排在最前：微信、新浪微博、手机QQ
		if (qqPkg != null) {
			// Each insert goes to index 0, so adding in reverse order leaves ShareImgUI first,
			// EditActivity second and JumpActivity third: [A, B] with all three found becomes
			// [ShareImgUI, EditActivity, JumpActivity, A, B].
			messageList.add(0, qqPkg);
		}
		if (weiboPkg != null) {
			messageList.add(0, weiboPkg);
		}
		if (wxPkg != null) {
			messageList.add(0, wxPkg);
		}
		resolveInfos = messageList;
		ShareAdapter adapter = new ShareAdapter(this, resolveInfos);
		gridView = (GridView) findViewById(R.id.share_app_grid);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a network only a toast is shown; finish below still closes the activity.
				if (DownloadUtils.isNetworkAvailable(ShareDialog.this)) {
					if(hasWeChat){
						// Position 0 is the added timeline cell, not an entry of resolveInfos.
						if(position == 0){//发朋友圈
							Log.e("ShareDialog", "分享微信朋友圈");
							// 分享到微信朋友圈
							shareToWx(ShareDialog.this, true);
						}else if(position > 0){
							// Subtract one for the timeline cell: position 1 reads index 0, the
							// ShareImgUI entry placed first, and takes the chat branch below.
							ResolveInfo resolveInfo = resolveInfos
									.get(position - 1);
							String name = resolveInfo.activityInfo.name;
							// The ShareImgUI target goes through WeChatShare instead of a plain
							// ACTION_SEND.
							if(name.equals("com.tencent.mm.ui.tools.ShareImgUI")){//发微信
								Log.e("ShareDialog", "分享微信");
								shareToWx(ShareDialog.this, false);
							}else{
								Log.e("ShareDialog", "其他");
								// Passes this activity's own launch intent, whose extras carry the
								// content to share.
								shareToApp(resolveInfo, ShareDialog.this.getIntent());
							}
						}
					}else{
						// Without the timeline cell, grid positions and list indices are the same.
						ResolveInfo resolveInfo = resolveInfos.get(position);
						shareToApp(resolveInfo, ShareDialog.this.getIntent());
					}
				}
				else{
					Toast.makeText(ShareDialog.this, R.string.no_network, Toast.LENGTH_SHORT).show();
				}
				// Runs after each tap, whatever branch ran, so a choice always closes the
				// activity.
				finish();
			}
		});
	}
	
	/**
	 * Type codes are 1 text, 2 image, 3 file, 4 web page and 5 video; any other value sends
	 * nothing. isTimeline picks the timeline over a chat.
	 */
	protected void shareToWx(Context context, boolean isTimeline){
		// The content comes from the extras of the intent that launched this activity; the context
		// argument is only passed on to WeChatShare.
		Intent intent = this.getIntent();
		
		// 1：文本，2：图片，3：文件，4：网页，5：视频
		int type = intent.getIntExtra("type", 1);
		String value = "";
		String title = "";
		String summary = "";
		byte[] image = null;
		switch(type){
		case 1:
			title = intent.getStringExtra("title");
			summary = intent.getStringExtra("summary");
			// Type 1 sends title, summary and optional image bytes; it does not read the value
			// extra.
			image = intent.getByteArrayExtra("image");
			WeChatShare.shareText(context, isTimeline, title, summary, image);
			break;
		case 2:
			value = intent.getStringExtra("value");
			WeChatShare.shareImage(context, isTimeline, value);
			break;
		case 3:
			value = intent.getStringExtra("value");
			WeChatShare.shareFile(context, isTimeline, value);
			break;
		case 4:
			value = intent.getStringExtra("value");
			title = intent.getStringExtra("title");
			summary = intent.getStringExtra("summary");
			image = intent.getByteArrayExtra("image");
			// Only for a chat, and only when the title equals the recommend_freeme string, value
			// is appended after a space: title T and value V become "T V"; timeline shares keep
			// the title as it is.
			if(!isTimeline && title.equals(context.getString(R.string.recommend_freeme))){
				title = new StringBuilder(title).append(" ").append(value).toString();
			}
			WeChatShare.shareWebpage(context, isTimeline, value, title, summary, image);
			break;
		case 5:
			value = intent.getStringExtra("value");
			WeChatShare.shareVideo(context, isTimeline, value);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 分享到应用
	 * @param resolveInfo 目标应用
	 * @param i 携带分享内容的Intent
	 */
	public final void shareToApp(ResolveInfo resolveInfo, Intent i){
		// A null target sends nothing.
		if(resolveInfo != null){
			ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
			// Only types 1 and 4 send anything here; types 2, 3 and 5, which shareToWx handles,
			// fall to default.
			int type = i.getIntExtra("type", 1);
			String value = "";
			String title = "";
			String content = "";
			//发送到应用的Intent
			Intent sharedIntent = new Intent(Intent.ACTION_SEND);
			// Setting the component delivers straight to the chosen activity without a system
			// chooser.
			sharedIntent.setComponent(componentName);
			switch(type){
			case 1:
				value = i.getStringExtra("value");
				sharedIntent.setType("text/plain");
				sharedIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				// Type 1 sends the value extra as the text, while shareToWx uses title and summary
				// for the same type.
				sharedIntent.putExtra(Intent.EXTRA_TEXT, value);
				startActivity(sharedIntent);
				break;
			case 4:
				title = i.getStringExtra("title");
				value = i.getStringExtra("value");
				// String.valueOf turns a missing title into the text null instead of throwing;
				// title T and value V give "T V".
				content = new StringBuilder(String.valueOf(title)).append(" ").append(value).toString();
				sharedIntent.setType("text/plain");  
				sharedIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");  
				sharedIntent.putExtra(Intent.EXTRA_TEXT  , content);   
				startActivity(sharedIntent);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Grid adapter over the reordered target list, with one extra leading cell while hasWeChat is
	 * true.
	 */
	final class ShareAdapter extends BaseAdapter {

		private List<ResolveInfo> items;
		private Context context;
		private LayoutInflater inflater;
		
		/**
		 * Number of cells added ahead of the list; getCount adds it only when hasWeChat is true.
		 */
		public int extraCount = 1;
		
		public ShareAdapter(Context context, List<ResolveInfo> items){
			this.context = context;
			this.items = items;
			inflater = LayoutInflater.from(context);
			// Sets the outer activity's packageManager field that getView uses.
			packageManager = context.getPackageManager();
		}
		
		@Override
		public int getCount() {
			// With hasWeChat true and 4 targets, the grid shows 5 cells.
			return hasWeChat ? items.size()+extraCount : items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = inflater.inflate(R.layout.layout_share_app_item, null);
			ImageView imgItemIcon =(ImageView) itemView.findViewById(R.id.share_app_icon);
			TextView txtItemName = (TextView) itemView.findViewById(R.id.share_app_name);
			// Follows the same mapping as the click listener: cell 0 shows the timeline icon and
			// label, other cells read resolveInfos at position minus one.
			if(hasWeChat){
				if(position == 0){//发微信朋友圈
					imgItemIcon.setImageResource(R.drawable.wx_timeline);
					txtItemName.setText(R.string.time_line);
				}else{
					// Reads the outer resolveInfos, which is the same list object as items.
					ResolveInfo r = resolveInfos.get(position-1);
					imgItemIcon.setImageDrawable(r.loadIcon(packageManager));
					String name = r.activityInfo.name;
					// The three known targets get fixed string resources; any other shows the
					// label loaded by the package manager.
					if(name.equals("com.sina.weibo.EditActivity")){//新浪微博
						txtItemName.setText(R.string.sina_weibo);
					}
					else if(name.equals("com.tencent.mm.ui.tools.ShareImgUI")){//微信
						txtItemName.setText(R.string.weixin);
					}
					else if(name.equals("com.tencent.mobileqq.activity.JumpActivity")){//手机qq
						txtItemName.setText(R.string.qq);
					}
					else{
						txtItemName.setText(r.loadLabel(packageManager));
					}
				}
			}else{
				// No timeline cell, so the position indexes the list directly.
				ResolveInfo r = resolveInfos.get(position);
				imgItemIcon.setImageDrawable(r.loadIcon(packageManager));
				String name = r.activityInfo.name;
				if(name.equals("com.sina.weibo.EditActivity")){//新浪微博
					txtItemName.setText(R.string.sina_weibo);
				}
				else if(name.equals("com.tencent.mm.ui.tools.ShareImgUI")){//微信
					txtItemName.setText(R.string.weixin);
				}
				else if(name.equals("com.tencent.mobileqq.activity.JumpActivity")){//手机qq
					txtItemName.setText(R.string.qq);
				}
				else{
					txtItemName.setText(r.loadLabel(packageManager));
				}
			}
			return itemView;
		}
	}
}
