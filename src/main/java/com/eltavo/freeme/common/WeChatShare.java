/*
 * Shares text, files, web pages, videos and images through the WeChat SDK. Each public method
 * registers the app, builds the matching media object and passes it to sendMessage. sendMessage
 * trims the strings, decodes a thumbnail and sends a SendMessageToWX request through the shared
 * static api. shareToTimeLine true gives scene 1 and false gives scene 0.
 */
package com.eltavo.freeme.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXFileObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.R;

public final class WeChatShare {
	/**
	 * Created once when the class is first loaded, using whatever NewsApplication.appContext holds
	 * at that moment.
	 */
	public static IWXAPI api = WXAPIFactory.createWXAPI(NewsApplication.appContext, "YOUR_WECHAT_APP_ID");
	
	/**
	 * Called at the start of every share method, so registration repeats with each share.
	 */
	private static void registerApp() {
		api.registerApp("YOUR_WECHAT_APP_ID");
	}
	
	public static void shareText(Context context, boolean shareToTimeLine, String description, String text, byte[] thumb) {
		registerApp();
		WXTextObject obj = new WXTextObject();
		obj.text = text;
		sendMessage(context, shareToTimeLine, obj, thumb, description, text);
	}

	/**
	 * destName is relative to the external storage root. The path is set only when storage is
	 * available; otherwise the file object is sent with no path.
	 */
	public static void shareFile(Context context, boolean shareToTimeLine, String destName) {
		registerApp();
		WXFileObject obj = new WXFileObject();
		if(DownloadUtils.isExternalStorageAvailable()) {
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + destName;
			obj.filePath = filePath;
		} 
		
		// An empty thumb array means sendMessage decodes no thumbnail, so chat shares fall back to
		// the bundled logo.
		sendMessage(context, shareToTimeLine, obj, new byte[]{}, "来自Free me", null);
	}
	
	public static void shareWebpage(Context context, boolean shareToTimeLine, String url, String title, String description, byte[] thumb) {
		registerApp();
		WXWebpageObject obj = new WXWebpageObject();
		obj.webpageUrl = url;
		sendMessage(context, shareToTimeLine, obj, thumb, title, description);
	}
	
	public static void shareVideo(Context context, boolean shareToTimeLine, String destName) {
		registerApp();
		WXVideoObject obj = new WXVideoObject();
		obj.videoUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + destName;
		
		sendMessage(context, shareToTimeLine, obj, new byte[]{}, "来自Free me", null);
	}
	
	public static void shareImage(Context context, boolean shareToTimeLine, String destName) {
		registerApp();
		WXImageObject obj = new WXImageObject();
		obj.imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + destName;
		
		sendMessage(context, shareToTimeLine, obj, new byte[]{}, "来自Free me", null);
	}

	//缩略图每超过这个字节数，采样率加一
	private static final int MAX_THUMB_SIZE = 180*1024;
	/**
	 * thumb must be non-null, since its length is read. text is cut to 1024 chars and becomes the
	 * message description. description is cut to 512 chars and becomes the title. Either one is
	 * left unset when null or empty.
	 */
	private static void sendMessage(Context context, boolean shareToTimeLine, WXMediaMessage.IMediaObject mediaObject, byte[] thumb, String description, String text) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = mediaObject;
		
		if (text != null && text.length() > 1024) {
			text = text.substring(0, 1024);
		}
		
        if(text != null && !text.equals("")) {
        	msg.description = text;
        }
		
		if (description != null && description.length() > 512) {
			description = description.substring(0, 512);
		}
		
        if(description != null && !description.equals("")) {
        	msg.title = description;
        }
        
        int length = thumb.length;
        Log.e("shareToWX", "length == "+length);
        //按字节数缩小解码的缩略图
        Bitmap bmp = null;
        if(length == 0)	{
        	bmp = null;
        } else {
        	// The sample size is the byte count divided by MAX_THUMB_SIZE (184320), rounded up.
        	// For example, 184320 bytes gives 1, 204800 gives 2 and 400000 gives 3.
        	int be = length%MAX_THUMB_SIZE == 0 ? length/MAX_THUMB_SIZE : length/MAX_THUMB_SIZE+1;
        	BitmapFactory.Options options = new BitmapFactory.Options();  
            options.inSampleSize = be;
            // decodeByteArray returns null for bytes it cannot decode, which leads to the fallback
            // branch below.
            bmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length, options);
        }
        
		// With no decoded thumbnail, a timeline share goes out with no thumbnail at all.
		if (bmp != null) {
			msg.setThumbImage(bmp);
		} else if(!shareToTimeLine) {
			//没有缩略图且不分享到朋友圈时，用默认的icon
			msg.setThumbImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_wx ));
		}
        
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id of this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = shareToTimeLine ? 1 : 0;
		req.message = msg;
		api.sendReq(req);
	}
}
