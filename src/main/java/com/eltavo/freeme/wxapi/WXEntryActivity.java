/*
 * Hands the launching intent and itself to the shared WeChatShare.api object, then, when a is
 * invoked, shows a toast chosen by the result code and closes.
 */
package com.eltavo.freeme.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.b;
import com.tencent.mm.sdk.openapi.e;
import com.eltavo.freeme.R;
import com.eltavo.freeme.common.WeChatShare;

public class WXEntryActivity extends Activity implements e{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatShare.api.a(getIntent(), this);
    }

    @Override
    public final void a(b resp) {
        // Codes -4 and -2 close without a message
        switch (resp.a) {
        case -4:
        case -2:
            break;
        case 0:
            Toast.makeText(this, R.string.share_to_wx_sucess, Toast.LENGTH_SHORT).show();
            break;
        // Any code other than 0, -2 or -4, such as -1, gets the failure toast.
        default:
            Toast.makeText(this, R.string.share_to_wx_failed, Toast.LENGTH_SHORT).show();
            break;
        }

        // Runs after every branch, so the activity closes whether or not a toast was shown.
        finish();
    }
}
