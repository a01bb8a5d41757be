/*
 * Shows a non-cancelable dialog about a saved new version. onCreate loads the pending version info
 * once, and every onResume rebuilds the dialog from it, falling back to string resources when the
 * saved title or content is null. Confirm finishes the activity and starts an update check; cancel
 * clears NotificationHelper.persistent and finishes.
 */
package com.eltavo.freeme.updateself;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.eltavo.freeme.R;

/**
 * 自更新提示对话框的activity
 */
public class UpdateDialogActivity extends Activity {
	private UpdateManager.UpdateInfo updateInfo;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		updateInfo = UpdateSelfService.readNewVersionInfo(this);
	}

	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if (updateInfo == null) {
			// 没有保存的新版本信息（如新版本已安装），不再提示
			super.onResume();
			finish();
			return;
		}
		// Dismissing the previous dialog before building a new one keeps repeated resumes from
		// stacking dialogs.
		if (dialog != null) {
			dialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (updateInfo.title == null) {
			builder.setTitle(R.string.update_self_dialog_title);
		} else {
			builder.setTitle(updateInfo.title);
		}

		if (updateInfo.content == null) {
			builder.setMessage(R.string.update_self_dialog_content);
		} else {
			builder.setMessage(updateInfo.content);
		}

		builder.setPositiveButton(R.string.update_self_dialog_confirm_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						UpdateManager.startUpdateCheck(UpdateDialogActivity.this);
					}
				});

		builder.setNegativeButton(R.string.update_self_dialog_cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NotificationHelper.persistent = false;
						finish();
					}
				});

		// Because the dialog is non-cancelable, back presses and outside taps cannot dismiss it,
		// so only the two buttons close the activity.
		builder.setCancelable(false);
		dialog = builder.show();
		super.onResume();
	}
}
