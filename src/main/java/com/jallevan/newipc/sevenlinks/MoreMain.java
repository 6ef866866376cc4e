/*
 * Menu screen whose entries open the settings and about screens, each after handing PairHolder the
 * in_from_right and out_to_left animation pair. When AppState marks the app as in the background,
 * coming back to this screen sends a "com.fos.backdesk" broadcast.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jallevan.control.AppState;
import com.jallevan.control.PairHolder;

public class MoreMain extends Activity {
	private View settingView;
	private View helpView;
	private View aboutView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view5);

		settingView = findViewById(R.id.view_more_0);
		helpView = findViewById(R.id.view_more_1);
		aboutView = findViewById(R.id.view_more_2);

		settingView.setOnClickListener(new MoreClickListener());
		helpView.setOnClickListener(new MoreClickListener());
		aboutView.setOnClickListener(new MoreClickListener());
	}

	class MoreClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only view_more_0 and view_more_2 start a screen; any other id falls to the default
			// case.
			switch (v.getId()) {
			case R.id.view_more_0:
				Intent settingIntent = new Intent(MoreMain.this, SetActivity.class);
				PairHolder.setValues(R.anim.in_from_right,
						R.anim.out_to_left);	
				startActivity(settingIntent);
				break; 

			case R.id.view_more_2:
				Intent aboutIntent = new Intent(MoreMain.this, AboutActivity.class);
				PairHolder.setValues(R.anim.in_from_right,
						R.anim.out_to_left);
				startActivity(aboutIntent);
				break;

			default:
				break;
			}
		}
	}

	// 不处理任何按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Skips super.onKeyDown, so no default key handling runs from here.
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Sends the same broadcast as the media screen whenever this activity restarts while
		// AppState.isInBackground is set.
		if (AppState.isInBackground) {
			Intent i = new Intent("com.fos.backdesk");
			sendBroadcast(i);
		}
	}

}
