/*
 * Shows the app's version name on the about screen. Once the image has been tapped clickThreshold
 * times, it swaps in a longer string that adds the version code and a fixed suffix.
 */
package com.eltavo.freeme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavo.freeme.common.AppInfo;

public class AboutActivity extends Activity implements View.OnClickListener{
	
	private TextView versionText;
	private ImageView quickmarkImage;
	/**
	 * Number of taps on the image before the extended version text appears; with 15, the fifteenth
	 * tap and every later one rewrite the text.
	 */
	private static int clickThreshold = 15;
     private int clickCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about);
		versionText = (TextView)findViewById(R.id.versionName);
		quickmarkImage = (ImageView)findViewById(R.id.quickmark_image);
		
		quickmarkImage.setOnClickListener(this);
		
		StringBuilder sb = new StringBuilder();
		sb.append("版本: V").append(AppInfo.getVersionName(this, this.getPackageName()));
		versionText.setText(sb.toString());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.quickmark_image:
			// The count is never reset, so every tap after the threshold keeps rewriting the
			// extended text.
			clickCount++;
			
			if(clickCount >= clickThreshold){
				StringBuilder sb = new StringBuilder();
				sb.append("版本: V").append(AppInfo.getVersionName(this, this.getPackageName()))
				.append("_").append(AppInfo.getVersionCode(this, this.getPackageName())).append("_ABC000_abcmtk001");
				versionText.setText(sb.toString());
			}
			
			break;
			
		 default:
			 break;
		}
	}

}
