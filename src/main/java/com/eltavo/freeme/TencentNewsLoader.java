/*
 * Fetches news for each checked category from the active addresses in StampDao and saves it under
 * that category. loadOtherNews resets tencentResultFlags, loadNewsForCategory and
 * parseNewsResponse OR bits into it, and the final value is returned. The bits are 1 saved, 2
 * nothing new or skipped, 4 empty response with network type -1, 8 failure. The field belongs to
 * the instance, and each caller shown creates a new loader.
 */
package com.eltavo.freeme;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.eltavo.freeme.common.HttpUtil;
import com.eltavo.freeme.common.NetworkUtil;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.stamp.StampDao;
import com.eltavo.freeme.stamp.StampInfo;
import com.eltavo.freeme.news.cache.NewsCache;
import com.eltavo.freeme.information.news.NewsDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TencentNewsLoader {
	private Context context;
	private final String tag = "TencentServicLoadNewsData";

	public TencentNewsLoader(Context context) {
		this.context = context;
	}

	/**
	 * 加载腾讯新闻资讯
	 * @param flags 前一次请求的结果
	 * @param mode 1 拉取更新的资讯，0 拉取更早的资讯
	 * @param stamp 时间戳
	 * @return 新的请求结果
	 */
	public final int loadOtherNews(int flags, int mode, long stamp) {
		Log.e(tag, "LoadOtherNewsData");
		// Reset here and not in loadNewsForCategory, so calling that method on its own adds to the
		// earlier result.
		tencentResultFlags = 0;
		try {
			//获取选择的资讯类别ID列表
			ArrayList<Integer> checkedIds = NewsCache.getCheckedHiddenIds(context);

			//获取资讯服务地址列表
			ArrayList<StampInfo> otherAddressArray = StampDao.getActiveStamps(context);

			int i;
			for (i = 0; i < checkedIds.size(); i++) {
				loadNewsForCategory(flags, mode, stamp, checkedIds.get(i), otherAddressArray);
			}
			// No checked categories gives 2.
			if (i == 0) {
				tencentResultFlags = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tencentResultFlags;
	}

	private int tencentResultFlags = 0;

	public final void loadNewsForCategory(int flags, int mode, long stamp, int categoryId, ArrayList<StampInfo> otherAddressArray) {
		if (otherAddressArray != null && otherAddressArray.size() > 0) {
			for (int i = 0; i < otherAddressArray.size(); i++) {
				StampInfo addressInfo = otherAddressArray.get(i);
				if (categoryId == addressInfo.getCategoryId()) {
					String inf = addressInfo.getInfAddress();
					String url = null;
					// Addresses with isStamp 0 take no stamp or act parameters, so their age is
					// checked here instead.
					if (addressInfo.getIsStamp() == 0) {
						// Skipped with 2 when older mode is more than 300 seconds from now or
						// newer mode more than 90 minutes, unless newer mode comes with
						// self-service flags of exactly 2. Example: mode 1, stamp 6000 seconds
						// old, flags 1: 6000 is over 5400, so it is skipped.
						if (!((flags == 2) && (mode == 1)) && (((mode == 0) && (NewsAppUtils.currentTimeSeconds() - stamp > 300)) || ((mode == 1) && (NewsAppUtils.currentTimeSeconds() - stamp > 90 * 60)))) {
							tencentResultFlags |= 2;
							// The return also stops checking any later addresses for this
							// category.
							return;
						}
						url = inf;
						String responseData = null;
						if (url != null){
							responseData = HttpUtil.downloadText(url);
							if (!TextUtils.isEmpty(responseData)) {
								parseNewsResponse(categoryId, responseData);
							} else {
								int netType = NetworkUtil.getNetworkType(context);
								if (netType == -1) {
									tencentResultFlags |= 4;
								} else {
									tencentResultFlags |= 8;
								}
							}
						}else{
							tencentResultFlags |= 2;
						}
					} else {
						// Other addresses page by the caller's stamp and direction.
						long lastStamp = stamp;
						String urlStamp = "&stamp=" + lastStamp;
						String urlAct = "&act=" + ((mode == 1) ? "true" : "false");
						url = inf;
						String responseData = null;
						if (url != null){
							url = url + urlAct + urlStamp;
							responseData = HttpUtil.downloadText(url);
							if (!TextUtils.isEmpty(responseData)) {
								parseNewsResponse(categoryId, responseData);
							} else {
								int netType = NetworkUtil.getNetworkType(context);
								if (netType == -1) {
									tencentResultFlags |= 4;
								} else {
									tencentResultFlags |= 8;
								}
							}
						}else{
							tencentResultFlags |=2;
						}
					}
				}
			}
		}
	}

	/**
	 * ret 0 with items saves them under categoryId and sets 1. An empty list or ret 3 sets 2. Any
	 * other ret, or a parse failure, sets 8.
	 */
	private void parseNewsResponse(int categoryId, String responseData) {
		try {
			JSONObject json = new JSONObject(responseData);
			int ret = json.getInt("ret");
			if (ret == 0) {
				JSONArray array = json.getJSONArray("news");

				if (array.length() == 0) {
					tencentResultFlags |= 2;
				} else {
					tencentResultFlags |= 1;
					NewsDatabase.saveCategoryNewsList(context, array, categoryId);
				}
			} else if (ret == 3) {
				tencentResultFlags |= 2;
			} else {
				tencentResultFlags |= 8;
			}
		} catch (Exception e) {
			e.printStackTrace();
			tencentResultFlags |= 8;
		}
	}
}
