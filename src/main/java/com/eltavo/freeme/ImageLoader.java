/*
 * Loads bitmaps for named images, looking first in an in-memory LRU cache, then in a file under
 * the external storage folder, then over HTTP, and saves downloads to that file. load() serves
 * cache hits on the caller's thread. Otherwise it either attaches the callback to a pending task
 * for the same image name or starts a new LoadTask on the shared thread pool. The task's
 * onPostExecute then fans the result out to every attached callback. The cache and the
 * pending-task stack are shared by all callers and are mostly accessed inside synchronized blocks
 * on those objects. Static helpers scale or center-crop bitmaps and return null on any exception
 * or out-of-memory error.
 */
package com.eltavo.freeme;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.eltavo.freeme.common.NetworkUtil;
import com.eltavo.freeme.common.NewsAppUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

/**
 * 异步加载图片
 */
public final class ImageLoader {

	private final String TAG = "AsyncImageLoader";
	/**
	 * Static, so each new ImageLoader overwrites it with its own computed size.
	 */
	private static int cacheSize = 0;
	public LruCache<String, Bitmap> bitmapCache;
	private Context context = null;
	private Stack<LoadTask> pendingTasks = new Stack<LoadTask>();

	public ImageLoader(Context context) {
		super();
		this.context = context;
		ActivityManager service = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = service.getMemoryClass();
		// getMemoryClass is in megabytes, so this is half the app's heap budget in bytes; a memory
		// class of 64 gives 33554432 bytes (32 MB).
		cacheSize = ((1024 * 1024) * memoryClass) / 2;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizes entries in bytes, so the limit above is a byte budget; a bitmap with 4000
				// row bytes and 300 rows counts as 1200000.
				return value.getRowBytes() * value.getHeight();
			};
		};
	}

	/**
	 * Scales the bitmap to fit inside the given bounds, keeping its aspect ratio.
	 */
	public static Bitmap scaleBitmap(Bitmap original, int bucketW, int bucketH) {
		Bitmap pic = null;
		if(original != null){
			try {
				float aspectW = (float) bucketW / (float) original.getWidth();
				float aspectH = (float) bucketH / (float) original.getHeight();
				int w = 0;
				int h = 0;
				// Using the smaller factor keeps both sides within bounds. Example: a 1000x500
				// image in a 500x800 bucket gives aspectW 0.5 and aspectH 1.6, so 0.5 is used and
				// the result is 500x250.
				if (aspectW > aspectH) {
					w = (int) (original.getWidth() * aspectH);
					h = (int) (original.getHeight() * aspectH);
				} else {
					w = (int) (original.getWidth() * aspectW);
					h = (int) (original.getHeight() * aspectW);
				}
				pic = Bitmap.createScaledBitmap(original, w, h, true);
			} catch (OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
				pic = null;
			} catch (Exception e) {
				e.printStackTrace();
				pic = null;
			} 
		}
		return pic;
	}

	/**
	 * Scales the bitmap to the given width, keeping its aspect ratio.
	 * A width of 0 means 320 dp.
	 */
	public static Bitmap scaleBitmapToWidth(Context context, Bitmap original, int destW) {
		Bitmap pic = null;
		if(original != null){
			try {
				// Example: at density 2.0 a destW of 0 becomes 640 px, and a 1280x720 original
				// then scales to 640x360.
				if(destW==0)destW=dpToPx(context,320);
				float aspectW = (float) destW / (float) original.getWidth();
				float h = original.getHeight() * aspectW;
				pic = Bitmap.createScaledBitmap(original, destW, (int) h, true);
			} catch (OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
				pic = null;
			} catch (Exception e) {
				e.printStackTrace();
				pic = null;
			}
		}
		return pic;
	}

	/**
	 * Crops the bitmap to the sizes of the given dimension resources.
	 */
	public static Bitmap cropBitmapToDimens(Context context, Bitmap original, int destW, int destH) {
		Bitmap pic = null;
		if(original != null){
			try {
				// getDimension already gives pixels for the device's density.
				int w = (int) context.getResources().getDimension(destW);
				// destW and destH here are dimension resource ids rather than pixel sizes; the
				// cast drops any fractional pixel.
				int h = (int) context.getResources().getDimension(destH);
				pic = centerCrop(original, w, h);
			} catch (OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
				pic = null;
			} catch (Exception e) {
				e.printStackTrace();
				pic = null;
			}
		}
		return pic;
	}
	
	/**
	 * Crops the bitmap to a 100 x 100 dp thumbnail.
	 */
	public static Bitmap makeThumbnail(Context context, Bitmap original) {
		Bitmap pic = null;
		if(original != null){
			try {
				// At density 1.5, 100 dp becomes 150 px, so the thumbnail is 150x150.
				int w = dpToPx(context, 100);
				int h = dpToPx(context, 100);
				pic = centerCrop(original, w, h);
			} catch (OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
				pic = null;
			} catch (Exception e) {
				e.printStackTrace();
				pic = null;
			}
		}
		return pic;
	}
	

	/**
	 * From load, this runs synchronously on a cache hit; otherwise it runs from onPostExecute on
	 * the main thread.
	 */
	public interface BitmapCallback {
		void onBitmapLoaded(Bitmap bitmap);
	}

	/**
	 * Loads an image from the memory cache, the local file or the URL and
	 * passes it to the callback.
	 */
	public final void load(boolean cache, String folder, String imageName, String url,
			BitmapCallback callback) {
		// Any null or empty argument makes the call a silent no-op, and the callback is never
		// called.
		if (null == url || url.equals("") || imageName == null || imageName.equals("") || folder == null
				|| folder.equals(""))
			return;

		try {
			StringBuilder path = new StringBuilder();
			path.append(NewsAppUtils.getExternalStorageDir());
			path.append(folder).append(imageName);
			File bitmapFile = new File(path.toString());

			Bitmap bitmap = null;
			synchronized (bitmapCache) {
				// The cache is keyed by image name alone, so the same name in two folders shares
				// one entry.
				bitmap = bitmapCache.get(imageName);
			}

			// A zero-sized cached bitmap is treated as a miss and reloaded.
			if (null != bitmap && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
				if (callback != null)
					callback.onBitmapLoaded(bitmap);
			} else {
				synchronized (pendingTasks) {
					// A request for a name that is already pending joins that task's callback list
					// instead of starting a second download.
					for (LoadTask task : pendingTasks) {
						if (task != null && imageName.equals(task.key)) {
							if (callback != null) {
								task.callbacks.add(callback);
							}
							return;
						}
					}
				}
				LoadTask task = new LoadTask(callback, cache, imageName);
				pendingTasks.push(task);
				// Params are passed in the order folder, name, url, which loadBitmap reads back by
				// index.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folder, imageName, url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background task for one image name. It collects every callback waiting on that name and is
	 * removed from pendingTasks when it finishes.
	 */
	final class LoadTask extends AsyncTask<String, Void, Bitmap> {

		String key;
		boolean cache;
		ArrayList<BitmapCallback> callbacks = new ArrayList<ImageLoader.BitmapCallback>();

		public LoadTask(BitmapCallback callback, boolean cache, String key) {
			if (callback != null)
				callbacks.add(callback);
			this.cache = cache;
			this.key = key;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return loadBitmap(params);
		}

		private Bitmap loadBitmap(String... params) {
			// A task cancelled before it runs returns null without touching disk or network.
			if (isCancelled()) {
				return null;
			}
			Bitmap bitmap = null;
			String folder = params[0];
			String imageName = params[1];
			String url = params[2];
			key = imageName;
			File bitmapFile = null;
			HttpURLConnection connection = null;
			FileOutputStream fos = null;
			DataInputStream in = null;

			try {
				StringBuilder path = new StringBuilder();
				path.append(NewsAppUtils.getExternalStorageDir()).append(folder);
				
				File dir = new File(path.toString());
				// The folder is created before any file check, so the later FileOutputStream has a
				// directory to write into.
				if(!dir.exists()){
					dir.mkdirs();
				}

				path.append(imageName);
				bitmapFile = new File(path.toString());
				
				// A file that exists but decodes to null or to a zero-sized bitmap is deleted, and
				// the code falls through to a fresh download.
				if (bitmapFile.exists()) {
					bitmap = BitmapFactory.decodeFile(path.toString());
					if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
						if (cache) {
							synchronized (bitmapCache) {
								bitmapCache.put(imageName, bitmap);
							}
						}
						return bitmap;
					} else {
						bitmapFile.delete();
					}
				} 
					int networkType = NetworkUtil.getNetworkType(context);
		            // A network type of -1 ends the attempt without a download.
		            if (networkType == -1) {
		                return bitmap;
		            }else{//return if the network is not wifi and is set only loading image in wifi
		            	if(networkType != 1 && NewsAppUtils.isOnlyWifiLoadImage(context))return bitmap;
		            }
				
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream inputStream = connection.getInputStream();
				// The decoded image is rewritten to the local file as PNG, so later loads read it
				// from disk instead of the network. PNG is lossless, so the quality argument of 90
				// has no effect.
				bitmap = BitmapFactory.decodeStream(inputStream);
				fos = new FileOutputStream(bitmapFile);
				// If the stream does not decode, bitmap is null, compress throws, and the catch
				// below returns null.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				in = new DataInputStream(inputStream);
				if (cache) {
					synchronized (bitmapCache) {
						bitmapCache.put(imageName, bitmap);
					}
				}
				return bitmap;
			} catch (OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
				return bitmap;
			} finally {
				// Runs on every return path, including the early returns after the file and
				// network checks, and closes whatever connection and streams were opened.
				if (null != connection) {
					connection.disconnect();
				}
				try {
					if(fos != null) fos.close();
					if(in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception ee){
					ee.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			synchronized (pendingTasks) {
				// Removed first, even on failure, so a later load for the same name starts a new
				// task instead of joining a finished one.
				pendingTasks.remove(this);
			}
			// On a null result no callback is called, so callers waiting on this image receive
			// nothing.
			if (isCancelled() || result == null) {
				return;
			}
			for (int i = 0; i < callbacks.size(); i++) {
				BitmapCallback callback = callbacks.get(i);
				if (callback != null) {
					callback.onBitmapLoaded(result);

				}
			}
			callbacks.clear();
		}

		@Override
		protected void onCancelled() {
			// A cancelled task does not reach onPostExecute, so none of the collected callbacks is
			// called.
			callbacks.clear();
			super.onCancelled();
		}
	}

	private static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating, which rounds to the nearest pixel: 33 dp at density 1.5 is
		// 49.5, which becomes 50.
		return (int) (dp * scale + 0.5f);
	}
	
	// Crop the bitmap to the view's aspect ratio, then scale it to the view size
    private static Bitmap centerCrop(final Bitmap src, int viewWidth, int viewHeight) {
        if (src == null) return null;
        final int sw = src.getWidth();
        final int sh = src.getHeight();

        // width of a full-height region with the view's aspect ratio
        int dw = (int) (viewWidth * ((float) sh / viewHeight));
        // Example: a 400x300 source for a 100x100 view gives dw 300, narrower than 400, so startX
        // is 50 and a 300x300 block centred horizontally is cut out.
        int startX = (sw - dw)/2;
        // A region wider than the source makes startX negative, and its absolute value is taken;
        // in that case, though, the vertical crop below is used instead.
        if(startX < 0)
            startX = 0-startX;
        Bitmap cropped;
        if(dw < sw) {
            cropped = Bitmap.createBitmap(src, startX, 0, dw, sh);
        } else {
            // Otherwise the crop keeps the full width and takes a height dh matching the view's
            // aspect ratio, centred vertically; a 300x400 source for a 100x100 view gives dh 300
            // starting at y 50.
            int dh = (int) (viewHeight * ((float) sw / viewWidth));
            int startY = (sh - dh)/2;
            cropped = Bitmap.createBitmap(src, 0, startY < 0 ? 0 - startY : startY, sw, dh);
        }

        // The crop is copied to ARGB_4444, which uses half the memory per pixel of ARGB_8888 at
        // lower colour depth, then scaled to exactly viewWidth by viewHeight.
        return Bitmap.createScaledBitmap(cropped.copy(Bitmap.Config.ARGB_4444, false), viewWidth, viewHeight, true);
    }

}
