/*
 * Lets the user open saved snapshots and videos and choose where media is stored. The snapshot and
 * video entries first check that external storage is mounted and that the matching folder exists
 * under the shared AppState.savePath. They then open MediaFileActivity with a mode extra. The
 * modify button opens FileActivity, and the default button resets AppState.savePath to a folder on
 * external storage, shows it and writes it to the "data" preferences. onCreate must run first,
 * since it wires the views, creates the toast helper and replaces the static mainHandler.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.control.PairHolder;
import com.jallevan.newipc.sevenlinks.function.FileActivity;
import com.jallevan.newipc.sevenlinks.function.MediaFileActivity;

import java.io.File;

public class MediaMain extends Activity {

	private View snapView;
	private View videoView;
	private Context context;
	private DeviceConnector tipHelper;
	/**
	 * Static, so every instance shares it, and each onCreate reassigns it to a new MediaHandler
	 * bound to this activity.
	 */
	public static Handler mainHandler;

	TextView pathText;
	private Button modifyButton;
	private Button defaultButton;
	/* 文件路径 */
	private String imageDir = AppState.savePath + "/Image/";
	/**
	 * Built once when the object is created, so a later change to AppState.savePath, such as
	 * from the default button, does not reach these paths; the entries check the folders of the
	 * current AppState.savePath.
	 */
	private String videoDir = AppState.savePath + "/Video/";
	private String cacheDir = AppState.savePath + "/.Cache/";
	private String storageDir = Environment.getExternalStorageDirectory()
			.toString();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view3);

		context = this;
		tipHelper = new DeviceConnector(this);

		// get the view
		pathText = (TextView) findViewById(R.id.edit_media_path);
		modifyButton = (Button) findViewById(R.id.bt_media_modify);
		defaultButton = (Button) findViewById(R.id.bt_media_default);
		snapView = findViewById(R.id.view_media_snap);
		videoView = findViewById(R.id.view_media_video);

		// setting click
		snapView.setOnClickListener(new MediaClickListener());
		videoView.setOnClickListener(new MediaClickListener());
		// Shows the path as it stands when the screen is created; within this class only the
		// default button refreshes the text afterwards.
		pathText.setText(AppState.savePath);
		modifyButton.setOnClickListener(new MediaClickListener());
		defaultButton.setOnClickListener(new MediaClickListener());

		// 初始化Handler
		mainHandler = new MediaHandler(this);

	}

	class MediaClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_media_snap:
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					tipHelper.showShortToast(context,
							getString(R.string.s_info_have_no_sd_card));
					break;
				}
				// Built from the current AppState.savePath on every click, so a path changed
				// elsewhere is honoured; a missing Image folder gives an error toast and nothing
				// opens.
				if (!(new File(AppState.savePath + "/Image/").exists())) {
					tipHelper.showShortToast(context,
							getString(R.string.s_file_error_path));
					break;
				}
				Intent iSnap = new Intent(MediaMain.this, MediaFileActivity.class);
				// Mode 1 selects images; the video entry passes 2 to the same activity.
				iSnap.putExtra("mode", 1);
				PairHolder.setValues(R.anim.in_from_left,
						R.anim.out_to_right);
				startActivity(iSnap);

				break;

			case R.id.view_media_video:
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					tipHelper.showShortToast(context,
							getString(R.string.s_info_have_no_sd_card));
					break;
				}
				if (!(new File(AppState.savePath + "/Video/").exists())) {
					tipHelper.showShortToast(context,
							getString(R.string.s_file_error_path));
					break;
				}
				Intent iVideo = new Intent(MediaMain.this, MediaFileActivity.class);
				iVideo.putExtra("mode", 2);
				PairHolder.setValues(R.anim.in_from_left,
						R.anim.out_to_right);
				startActivity(iVideo);
				break;

			case R.id.bt_media_modify:
				// Unlike the other entries, this one opens FileActivity without checking that
				// storage is mounted.
				Intent iModify = new Intent(MediaMain.this, FileActivity.class);
				PairHolder.setValues(R.anim.in_from_left,
						R.anim.out_to_right);
				startActivity(iModify);
				break;

			case R.id.bt_media_default:
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					tipHelper.showShortToast(context,
							getString(R.string.s_info_have_no_sd_card));
					break;
				}
				// Example: if the external storage directory is /storage/emulated/0, the new path
				// is /storage/emulated/0/7Links; the shared field is set before savePath()
				// persists it.
				AppState.savePath = Environment
						.getExternalStorageDirectory().toString()
						+ "/7Links";
				pathText.setText(AppState.savePath);
				savePath();

				break;

			default:
				break;
			}
		}
	}

	/**
	 * 保存存储路径
	 */
	final void savePath() {
		// Stores AppState.savePath under key "save_path" in the private "data" preferences;
		// commit() writes synchronously before returning.
		SharedPreferences preferences = getSharedPreferences("data",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("save_path", AppState.savePath);
		editor.commit();
	}

	// 不处理任何按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is never called, so Activity's default key handling does not run from
		// this method for any key.
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Sent on every return to this screen while AppState.isInBackground is set.
		if (AppState.isInBackground) {
			Intent i = new Intent("com.fos.backdesk");
			sendBroadcast(i);
		}
	}

}
