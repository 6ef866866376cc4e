/*
 * Shows the about screen, putting a logo image from the save directory in place of the layout's
 * icon when that file exists, and closes with a slide animation on the back key or the back image.
 * The file is chosen by the locale's country: "CN" picks logo_cn.jpg, and any other country picks
 * logo_us.jpg. On restart it broadcasts "com.fos.backdesk" when AppState.isInBackground is set.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.jallevan.control.AppState;

import java.io.File;

public class AboutActivity extends Activity{
	
	ImageView backImage;
	
	/**
	 * Built when the activity is constructed, so these use whatever AppState.savePath holds
	 * at that moment.
	 */
	private String cnLogoPath = AppState.savePath + "/.Logo/logo_cn.jpg";
	private String usLogoPath = AppState.savePath + "/.Logo/logo_us.jpg";
	
	private String logoPath = "";
	
	Bitmap logoBitmap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_view_layout);
		
		backImage = (ImageView)findViewById(R.id.img_about_back);
		
		if(getResources().getConfiguration().locale.getCountry().equals("CN")){
			logoPath = cnLogoPath;
		}else{
			logoPath = usLogoPath;
		}
		
		// Decoded only if the file exists; otherwise logoBitmap stays null. A decoded logo takes
		// the place of the layout's icon.
		if((new File(logoPath)).exists()){
			logoBitmap = BitmapFactory.decodeFile(logoPath);
			if(logoBitmap != null){
				((ImageView)findViewById(R.id.img_about_logo)).setImageBitmap(logoBitmap);
			}
		}
		
		backImage.setOnClickListener(new BackClickListener());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean state = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Applied right after finish() so that closing uses the slide-to-right animation
			// instead of the default one.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			// Returning true consumes the back key, so the default back handling does not run as
			// well.
			state = true;
		}else{
			state = super.onKeyDown(keyCode, event);
		}
		
		return state;
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		if(AppState.isInBackground){
			Intent intent = new Intent("com.fos.backdesk");
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Reacts only to img_about_back, the only view it is attached to; any other id falls through
	 * to the empty default.
	 */
	class BackClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_about_back:
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;
			default:
				break;
			}
		}
	}
}
