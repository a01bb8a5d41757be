// Stand-in for the WeChat SDK's factory: the API it makes records the request sendReq is handed
// and builds a response from the errCode extra of the intent it is given.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInApi(appId);
	}

	public static final class StandInApi implements IWXAPI {
		public final String appId;
		public String registeredAppId;
		public SendMessageToWX.Req lastReq;

		StandInApi(String appId) {
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			registeredAppId = appId;
			return true;
		}

		@Override
		public boolean sendReq(SendMessageToWX.Req req) {
			lastReq = req;
			return true;
		}

		@Override
		public boolean a(Intent intent, e handler) {
			if (intent == null || !intent.hasExtra("errCode")) {
				return false;
			}
			b resp = new b();
			resp.a = intent.getIntExtra("errCode", -1);
			handler.a(resp);
			return true;
		}
	}
}
