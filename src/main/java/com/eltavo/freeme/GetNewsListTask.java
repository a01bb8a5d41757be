/*
 * Runs one news refresh off the main thread and reports the outcome to a Handler. doInBackground
 * clamps the stamp, loads self-service news and then other-source news, and reduces their combined
 * bit flags to one result code. It then counts the matching rows. onPostExecute sends mode,
 * result, request code and row count in one Message and starts a background cache sync.
 */
package com.eltavo.freeme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.news.cache.NewsCache;
import com.eltavo.freeme.information.news.NewsDatabase;

import java.util.ArrayList;

public final class GetNewsListTask extends AsyncTask<Object, Context, String> {

	private Handler handler = null;
	private int mode = -1;
	private Context context;
	private int flags = 0;
	private int tencentFlags = 0;
	private int requestCode = -1;
	private int rowCount = 0;
	private final String tag = "GetNewsListDataAsyncTask";

	public GetNewsListTask(Context context, Handler handler, int requestCode) {
		this.context = context;
		this.handler = handler;
		this.requestCode = requestCode;
	}

	@Override
	protected String doInBackground(Object... params) {
		// Expects a Long stamp and an Integer mode, 1 for newer items and 0 for older ones;
		// arguments of other types throw ClassCastException.
		long stamp = (Long) params[0];
		mode = (Integer) params[1];
		Log.e(tag, "GetNewsListDataAsyncTask doInBackground");
		// A request for older items beyond the two-day window returns result 2 with nothing
		// loaded. A request for newer items is instead clamped to the start of the window.
		if (stamp <= NewsAppUtils.timeSecondsTwoDaysAgo()) {
			if (mode == 0) {
				resultCode = 2;
				return null;
			} else {
				stamp = NewsAppUtils.timeSecondsTwoDaysAgo();
			}
		}
		// 没有数据就清空缓存
		if (NewsDatabase.getNewsCount(context) == 0) {
			NewsDatabase.clearImageCache();
		}

		// 拉取自服务资讯和其它资讯
		flags |= loadSelfServicesNewsData(mode, stamp);
		tencentFlags = loadOtherNewsData(flags, mode, stamp);
		int finalFlags = flags | tencentFlags;

		// Priority is 1, then 8, 4, 2, and no bit at all counts as 8. Example: flags 6 have no 1
		// or 8 bit, so the result is 4.
		if ((finalFlags & 1) == 1) {
			resultCode = 1;
		} else if ((finalFlags & 8) == 8) {
			resultCode = 8;
		} else if ((finalFlags & 4) == 4) {
			resultCode = 4;
		} else if ((finalFlags & 2) == 2) {
			resultCode = 2;
		} else {
			resultCode = 8;
		}

		if (resultCode == 1) {
			// Only refreshes for newer items prune news older than two days.
			if (mode == 1) {
				NewsDatabase.deleteNewsOlderThan(context, NewsAppUtils.timeSecondsTwoDaysAgo());
			}
			// rowCount is counted only on success and stays 0 otherwise.
			rowCount = NewsDatabase.getNewsCountByStamp(context, mode, stamp);
		}
		return null;
	}

	private int resultCode;

	@Override
	protected void onPostExecute(String result) {
		try {
			Message message = new Message();
			// This is also sent after the early return, then with result 2 and rowCount 0.
			message.what = mode;
			message.arg1 = resultCode;
			message.arg2 = requestCode;
			message.obj = rowCount;
			handler.sendMessage(message);
			NewsCache.syncNewsInBackground(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	private int loadSelfServicesNewsData(int act, long stamp) {
		Log.e(tag, "LoadSelfServicesNewsData");
		ArrayList<Integer> checkedIds = NewsCache.getCheckedHiddenIds(context);
		SelfServiceLoader selfServiceLoader = new SelfServiceLoader(context);
		int categoryId = -1;
		long now = NewsAppUtils.currentTimeSeconds();

		// The shift changes only a local copy, so loadOtherNewsData still gets the caller's stamp.
		// Example: stamp 1000 becomes 1001 for newer items and 999 for older ones.
		if (stamp == 0)
			stamp = now;
		if (1 == act)
			stamp += 1;
		else
			stamp -= 1;

		int selfFlag = 0;
		int i;
		for (i = 0; i < checkedIds.size(); i++) {
			categoryId = checkedIds.get(i);
			if (0 == act) {
				long earlyStamp = NewsDatabase.getEarliestStamp(context, categoryId);
				if (earlyStamp == 0) {
					earlyStamp = now;
				}
				// The server is asked only when the stamp is at or before the earliest stored
				// item, taken as now when none is stored. Otherwise bit 1 is set without a
				// request.
				if (stamp <= earlyStamp) {
					selfFlag |= selfServiceLoader.loadServiceNews(act, stamp, categoryId, NewsAppUtils.collectionUrl);
				}else {
					selfFlag |= 1;
				}
			} else {
				long latestStamp = NewsDatabase.getLatestStamp(context, categoryId);
				// Newer items are requested only from a stamp at or after the latest stored one;
				// otherwise bit 1 is set without a request.
				if (stamp >= latestStamp) {
					selfFlag |= selfServiceLoader.loadServiceNews(act, stamp, categoryId, NewsAppUtils.collectionUrl);
				}else {
					selfFlag |= 1;
				}
			}
		}
		// No checked categories gives 2.
		if (i == 0) {
			return 2;
		}
		return selfFlag;
	}

	/***
	 * 拉取腾讯的新闻资讯
	 * @param flags 本次拉取的自服务资讯结果
	 * @param mode 1 拉取更新的资讯，0 拉取更早的资讯
	 */
	private int loadOtherNewsData(int flags, int mode, long stamp) {
		TencentNewsLoader tencentNewsLoader = new TencentNewsLoader(context);
		return tencentNewsLoader.loadOtherNews(flags, mode, stamp);
	}

}
