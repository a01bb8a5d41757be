/*
 * Requests one page of self-service news for a single category and reports the outcome as bit
 * flags: 1 news saved, 2 nothing new, 4 empty response while the network type is -1, 8 any other
 * failure. A successful response can also replace the stored app entries carried in its extra
 * section.
 */
package com.eltavo.freeme;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.eltavo.freeme.common.HttpUtil;
import com.eltavo.freeme.common.NetworkUtil;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.appinfo.AppDao;
import com.eltavo.freeme.information.news.NewsDatabase;

import org.json.JSONObject;

public final class SelfServiceLoader {

	private Context context;
	private final String tag = "SelfServiceLoadData";
	public SelfServiceLoader(Context context) {
		this.context = context;
	}
	
	public final int loadServiceNews(int act, long stamp, int categoryId, String url) {
		int selfResultFlags = 0;
		String param = "";
		int extraVersion = 0;
		// Example: act 1, stamp 1000, category 5 and a stored version of 0 append
		// &stamp=1000&act=true&categoryids=5&extracver=0.
		param += "&stamp=" + stamp;
		param += "&act=" + (act == 1 ? "true" : "false");
		param += "&categoryids=" + categoryId;

		extraVersion = context.getSharedPreferences("NewsAppUtils", Context.MODE_PRIVATE).getInt("buttonwayversion", 0);
		param += "&extracver=" + extraVersion;
		String responseData = null;
		url += param;
		responseData = HttpUtil.downloadText(url);
		Log.e(tag, "LoadServicesNewsData Url == " + url);
		if (!TextUtils.isEmpty(responseData)) {
			try {
				JSONObject json = new JSONObject(responseData);

				int result = json.getInt("result");
				if (result == 0) {
					JSONObject data = json.getJSONObject("data");
					JSONObject extra = data
							.getJSONObject("extraresult");
					int count = extra.getInt("count");
					// The app list is replaced only when the extra section has entries. Its new
					// version is saved before the old rows are deleted.
					if (count > 0) {
						 int ratio = extra.getInt("ratio");
						AppDao.saveButtonWayVersion(context, extra.getInt("sver"));

						try {
							context.getContentResolver().delete(ProviderContract.BUTTON_WAY_URI, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						AppDao.saveApps(context, ratio, extra.getJSONArray("extralist"));
					}

					JSONObject contentresult = data.getJSONObject("contentresult");
					count = contentresult.getInt("total");
					if (count > 0) {
						NewsDatabase.saveNewsList(context, contentresult.getJSONArray("contentlist"));
						selfResultFlags |= 1;
					} else {
						selfResultFlags |= 2;
					}
				} else if (result == 993) {
					selfResultFlags |= 2;
				} else {
					selfResultFlags |= 8;
				}
			} catch (Exception e) {
				e.printStackTrace();
				selfResultFlags |= 8;
			}
		} else {
			// An empty or null response gives 4 when the network type is -1 and 8 otherwise.
			int netType = NetworkUtil.getNetworkType(context);
			if (netType == -1) {
				selfResultFlags |= 4;
			} else {
				selfResultFlags |= 8;
			}
		}
		return selfResultFlags;
	}
}
