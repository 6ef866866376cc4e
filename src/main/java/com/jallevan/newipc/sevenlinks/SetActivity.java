/*
 * Settings screen with one mobile-data switch. Each click flips AppState.isMobileDataAllowed,
 * swaps the icon, stores the new value under key "3g" in the "data" preferences and then
 * broadcasts "com.fos.3g". Because commit() is synchronous, the value is already written when the
 * broadcast goes out. The back image and the back key both close the screen with the left-to-right
 * exit animation.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.jallevan.control.AppState;

public class SetActivity extends Activity {

	ImageView backView;
	ImageView threeGView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		
		backView = (ImageView) findViewById(R.id.img_setting_back);
		threeGView = (ImageView)findViewById(R.id.img_setting_3g);
		// The icon shows the on state while AppState.isMobileDataAllowed is false; the click handler keeps
		// the same mapping.
		if (!AppState.isMobileDataAllowed) {
			threeGView.setImageResource(R.drawable.icon_state_on);
		} else {
			threeGView.setImageResource(R.drawable.icon_state_off);
		}
		
		backView.setOnClickListener(new SettingClickListener());
		threeGView.setOnClickListener(new SettingClickListener());
	}
	
	class SettingClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.img_setting_back:
				finish();
				// Called right after finish() so this pair replaces the default closing
				// transition.
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
				break;
				
			case R.id.img_setting_3g:
				// Example: with the flag false, a click sets it true and shows icon_state_off.
				if (!AppState.isMobileDataAllowed) {
					threeGView.setImageResource(R.drawable.icon_state_off);
					AppState.isMobileDataAllowed = true;
				} else {
					threeGView.setImageResource(R.drawable.icon_state_on);
					AppState.isMobileDataAllowed = false;
				}
				save3gState();
				Intent i = new Intent("com.fos.3g");
				sendBroadcast(i);
				break;
				
			default:
				break;
			}
			
		}
		
	}
	
	/**
	 * 保存3G开关状态
	 */
	private void save3gState() {
		SharedPreferences preferences = getSharedPreferences("data",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("3g", AppState.isMobileDataAllowed);
		editor.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			b = true;
			break;

		default:
			// Keys other than back go to the default Activity handling, and its result is
			// returned.
			b = super.onKeyDown(keyCode, event);
			break;
		}

		return b;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Broadcasts on restart only while AppState.isInBackground is set, like the other screens.
		if(AppState.isInBackground) {
			Intent i = new Intent("com.fos.backdesk");
			sendBroadcast(i);
		}
	}
}
