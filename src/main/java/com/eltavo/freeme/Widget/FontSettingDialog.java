/*
 * An untitled activity whose only content is a list dialog of the status_text choices. Picking one
 * stores its index through NewsAppUtils, finishes, and broadcasts a font-size change with the
 * widget id the activity was started with. Cancelling the dialog finishes as well.
 */
package com.eltavo.freeme.Widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.eltavo.freeme.R;
import com.eltavo.freeme.common.NewsAppUtils;

public class FontSettingDialog extends Activity {
	
	AlertDialog alertDialog=null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Without the extra, the id is INVALID_APPWIDGET_ID, and that value still goes out in the
    	// broadcast.
    	final int appWidgetId=getIntent().getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setItems(R.array.status_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NewsAppUtils.setNewsTextStatus(FontSettingDialog.this, which);
				finish();
				
				// finish() only schedules the close, so the broadcast below is still sent.
				Intent intent=new Intent("com.eltavo.freeme.setting.ACTION_FONTSIZE_CHANGE");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				
				FontSettingDialog.this.sendBroadcast(intent);
			}
		});
    	alertDialog = builder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
		// Finishing on dismiss keeps an empty activity from staying open after back or a tap
		// outside the dialog.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
    }

}
