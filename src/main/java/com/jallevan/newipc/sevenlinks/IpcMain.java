/*
 * Hosts the app's four tab screens (live video, device, media, more) in a TabHost driven by a
 * RadioGroup, and keeps shared AppState flags in step with orientation, the current tab and
 * broadcasts. onCreate loads saved preferences into AppState, prepares storage folders and
 * background workers, builds the tabs and registers ActionReceiver for the app's own actions that
 * switch tabs or refresh the unread count. Fullscreen needs landscape and at least one online
 * device: it sets the window flag, hides the tab bar and broadcasts "com.fos.fullscreen". A touch
 * with one pointer goes to the gesture detector and a touch with more goes to the scale detector,
 * and lifting the finger updates the drag and PTZ state.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.sharesdk.framework.ShareSDK;

import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.control.PairHolder;
import com.jallevan.db.MessageDao;
import com.jallevan.db.MessageDbHelper;
import com.jallevan.listener.VideoGestureListener;
import com.jallevan.listener.ZoomScaleListener;
import com.jallevan.sdk.FSApi;
import com.jallevan.stream.LogoDownloader;
import com.jallevan.stream.ThumbnailGenerator;

import java.io.File;

public class IpcMain extends TabActivity implements RadioGroup.OnCheckedChangeListener{
	
	private RadioGroup tabGroup;
	
	private TabHost tabHost;
	
	private Intent videoIntent;
	private Intent ipcIntent;
	private Intent mediaIntent;
	private Intent moreIntent;
	
	private RadioButton videoTabButton;
	private RadioButton ipcTabButton;
	private RadioButton mediaTabButton;
	private RadioButton moreTabButton;
	
	private IntentFilter actionFilter;
	
	private ActionReceiver receiver;
	
	private MessageDao messageDao;
	
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	
	/**
	 * Tab index kept in step with the TabHost: 0 video, 1 ipc, 2 media, 3 more, and 4 when started
	 * with msg_jump. onConfigurationChanged and onKeyDown read it.
	 */
	private int currentTab = 0;
	
	DeviceConnector deviceManager;
	
	/**
	 * Used as save_path when the "data" preferences hold none.
	 */
	private final String defaultSavePath = Environment.getExternalStorageDirectory().toString() + "/7Links"; 

	/**
	 * Set from the "msg_jump" extra of the launching intent. It picks the starting tab below.
	 */
	boolean jumpToMessage = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabmain);
		
		jumpToMessage = getIntent().getBooleanExtra("msg_jump", false);
		
		AppState.isStarted = true;
		
		gestureDetector = new GestureDetector(this, new VideoGestureListener(this));
		scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
		
		deviceManager = new DeviceConnector(this);
		
		// Must run after deviceManager is created, because it resets device slots through it, and
		// it sets AppState.savePath for everything that reads it later.
		loadPreferences();
		
		FSApi.Init();
		
		tabGroup = (RadioGroup)findViewById(R.id.main_tab);
		tabGroup.setOnCheckedChangeListener(this);
		
		videoTabButton = (RadioButton)findViewById(R.id.radio_button0);
		ipcTabButton = (RadioButton)findViewById(R.id.radio_button1);
		mediaTabButton = (RadioButton)findViewById(R.id.radio_button2);
		moreTabButton = (RadioButton)findViewById(R.id.radio_button3);
		
		readUnreadCount();
		
		tabHost = getTabHost();
		
		// Tags given here ("ivideo", "iipc", "imedia", "iabout") are the ones setCurrentTabByTag
		// looks up everywhere else in the class.
		videoIntent = new Intent(this, VideoMain.class);		
		tabHost.addTab(tabHost.newTabSpec("ivideo")
				.setIndicator(getResources().getString(R.string.s_video), getResources().getDrawable(R.drawable.icon_live_1))
				.setContent(videoIntent));
		
		ipcIntent = new Intent(this, IpcSet.class);
		tabHost.addTab(tabHost.newTabSpec("iipc")
				.setIndicator(getResources().getString(R.string.s_ipc), getResources().getDrawable(R.drawable.icon_dev_1))
				.setContent(ipcIntent));
		
		mediaIntent = new Intent(this, MediaMain.class);
		tabHost.addTab(tabHost.newTabSpec("imedia")
				.setIndicator(getResources().getString(R.string.s_media), getResources().getDrawable(R.drawable.icon_media_1))
				.setContent(mediaIntent));
		
		moreIntent = new Intent(this, MoreMain.class);
		tabHost.addTab(tabHost.newTabSpec("iabout")
				.setIndicator(getResources().getString(R.string.s_about), getResources().getDrawable(R.drawable.icon_more_1))
				.setContent(moreIntent));
		
		actionFilter = new IntentFilter();
		receiver = new ActionReceiver();
		actionFilter.addAction("com.fos.videodolog");
		actionFilter.addAction("com.fos.jumphelp");
		actionFilter.addAction("com.fos.connectok");
		actionFilter.addAction("com.fos.jump.ipc");
		actionFilter.addAction("com.fos.refresh.message");
		actionFilter.addAction("com.fos.refresh.message.num");
		actionFilter.addAction("com.fos.forcechange.cancel");
		// Unregistered in onDestroy only when AppState.isInBackground is false.
		registerReceiver(receiver, actionFilter);
		// The group listener is already set, so checking a button here also runs onCheckedChanged
		// for it. currentTab is set last to match the chosen tab.
		if(!jumpToMessage){
			tabHost.setCurrentTabByTag("iipc");
			videoTabButton.setChecked(false);
			ipcTabButton.setChecked(true);
			mediaTabButton.setChecked(false);
			moreTabButton.setChecked(false);
			currentTab = 1;
		}else{
			// On the msg_jump path every radio button is unchecked and currentTab becomes 4, which
			// onKeyDown treats as the message view.
			tabHost.setCurrentTabByTag("imessage");
			videoTabButton.setChecked(false);
			ipcTabButton.setChecked(false);
			mediaTabButton.setChecked(false);
			moreTabButton.setChecked(false);
			currentTab = 4;
		}
		
		// Starting in landscape sets isLandscape, which later gates fullscreen on the video tab.
		if(getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE){
			AppState.isLandscape = true;
		}
	}
	
	/**
	 * Opens a MessageDao on the shared helper's writable database, asks for the unread count and
	 * closes the DAO. It runs at startup, on return to portrait and on both message refresh
	 * broadcasts.
	 */
	private void readUnreadCount(){
		messageDao = new MessageDao(MessageDbHelper.getInstance(IpcMain.this).getWritableDatabase());
		messageDao.getUnreadCount();
		messageDao.close();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkId) {
		// Counted before the switch, but only the video case uses it.
		int onlineDevs = deviceManager.countOnlineDevices();
		switch(checkId){
		case R.id.radio_button0:
			tabHost.setCurrentTabByTag("ivideo");
			currentTab = 0;
			// Example: landscape with 2 devices online enters fullscreen. In portrait, or with 0
			// online, the video tab just shows windowed.
			if(onlineDevs > 0 && AppState.isLandscape){
				AppState.isFullScreen = true;
				Intent intent = new Intent("com.fos.fullscreen");
				sendBroadcast(intent);
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
				tabGroup.setVisibility(View.GONE);
			}
			// Message 112 goes to VideoMain.handler on every switch to the video tab, whether or
			// not fullscreen was entered.
			Message message = new Message();
			message.obj = 112;	
			VideoMain.handler.sendMessage(message);
			break;
		case R.id.radio_button1:
			tabHost.setCurrentTabByTag("iipc");
			currentTab = 1;
			break;
		case R.id.radio_button2:
			tabHost.setCurrentTabByTag("imedia");
			currentTab = 2;
			break;
		case R.id.radio_button3:
			tabHost.setCurrentTabByTag("iabout");
			currentTab = 3;
			break;
		}
	}
	
	/**
	 * Masks FLAG_FULLSCREEN out of the current window attributes and writes them back, then clears
	 * FLAG_LAYOUT_NO_LIMITS as well.
	 */
	private void clearFullscreenFlags(){
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags = (attrs.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN));
		this.getWindow().setAttributes(attrs);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config){
		// The orientation is read from the resources, not from the passed config.
		int orientation = getResources().getConfiguration().orientation;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			AppState.isLandscape = true;
			int onlineDevs = deviceManager.countOnlineDevices();
			// Unlike a tab switch, rotating to landscape goes fullscreen only while the video tab
			// (currentTab 0) is showing.
			if(currentTab == 0 && onlineDevs > 0){
				AppState.isFullScreen = true;
				Intent intent = new Intent("com.fos.fullscreen");
				sendBroadcast(intent);
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
				tabGroup.setVisibility(View.GONE);
			}
		}else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			AppState.isLandscape = false;
			AppState.isFullScreen = false;
			clearFullscreenFlags();
			Intent intent = new Intent("com.fos.fullscreen");
			sendBroadcast(intent);
			tabGroup.setVisibility(View.VISIBLE);
			
			readUnreadCount();
		}
		// Message 112 goes to VideoMain.handler on every configuration change, in either
		// orientation.
		Message message = new Message();
		message.obj = 112;	
		VideoMain.handler.sendMessage(message);
		super.onConfigurationChanged(config);
	}
	
	/**
	 * The dialog is shown first so that its window exists before its content is replaced with the
	 * exit layout and the two buttons are looked up in it.
	 */
	private void showExitDialog(){
		Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		
		Window window = dialog.getWindow();
		window.setContentView(R.layout.exit_dialog_layout);
		
		Button exit = (Button)window.findViewById(R.id.bt_exit_ok);
		Button cancle = (Button)window.findViewById(R.id.bt_exit_cancle);
		
		exit.setOnClickListener(new ExitConfirmListener(this, dialog));
		cancle.setOnClickListener(new DialogDismissListener(this, dialog));
	}
	
	/**
	 * Reads the private "data" preferences into AppState. Defaults: 3g false, save_path
	 * defaultSavePath, msg_sound true, the channel and user ids empty, back_service false.
	 */
	private void loadPreferences(){
		SharedPreferences spf = getSharedPreferences("data", MODE_PRIVATE);
		AppState.isMobileDataAllowed = spf.getBoolean("3g", false);
		AppState.savePath = spf.getString("save_path", defaultSavePath);
		AppState.isMessageSoundOn = spf.getBoolean("msg_sound", true);
		AppState.pushChannelId = spf.getString("channel_id", "");
		AppState.pushUserId = spf.getString("user_id", "");
		AppState.isBackgroundServiceOn = spf.getBoolean("back_service", false);
		// Push counts as registered only when both ids are non-empty. If either is empty,
		// isPushRegistered is left as it was.
		if(!AppState.pushChannelId.equals("") && !AppState.pushUserId.equals("")){
			AppState.isPushRegistered = true;
		}
		// Folders are created and the workers started only when external storage is mounted.
		// mkdirs also creates any missing parent folders of savePath.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			String path = AppState.savePath + "/Image";
			String videoPath = AppState.savePath + "/Video";
			String cachePath = AppState.savePath + "/.Cache";
			String logoPath = AppState.savePath + "/.Logo";
			
			File file0 = new File(path);
			File file1 = new File(videoPath);
			File file2 = new File(cachePath);
			File file3 = new File(logoPath);
			if(!file0.exists()){
				file0.mkdirs();
			}
			if(!file1.exists()){
				file1.mkdirs();
			}
			if(!file2.exists()){
				file2.mkdirs();
			}
			if(!file3.exists()){
				file3.mkdirs();
			}
			
			// The thumbnail worker is pointed at the Video folder created just above, then both
			// workers are started.
			ThumbnailGenerator gen = new ThumbnailGenerator(this, videoPath, 0);
			gen.start();
			
			LogoDownloader logoDownloader = new LogoDownloader(this);
			logoDownloader.start();
		}
		
		// Resets the info and the params of device slots 0 through 3 on each start.
		for(int i = 0; i < 4; i++){
			deviceManager.resetDeviceInfo(i);
			deviceManager.resetDeviceParams(i);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean state = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed. It goes to IpcSet as message 111 on the ipc tab after first
			// run, and leaves the message edit view when currentTab is 4 and isEditingMessage is set.
			// Any other case asks before exiting.
			if(currentTab == 1 && !AppState.isDeviceListShown){
				Message message = new Message();
				message.obj = 111;
				IpcSet.messageHandler.sendMessage(message);
			}else if(currentTab == 4 && AppState.isEditingMessage){
				AppState.isEditingMessage = false;
				sendBroadcast(new Intent("com.fos.quit.eidt.message.view"));
			}else{
				showExitDialog();
			}
			state = true;
		}else{
			state = super.onKeyDown(keyCode, event);
		}
		
		return state;
	}
	
	@Override
	protected void onDestroy(){
		// ShareSDK is stopped and isGridView reset only when the app is not in the background, the
		// same condition that guards unregistering the receiver.
		if(!AppState.isInBackground){
			ShareSDK.stopSDK(this);
			AppState.isGridView = false;
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	@Override
    protected void onPause() {
		// Applies a pending enter/exit animation pair from PairHolder only when both ids are
		// nonzero, then clears them so each pair is used once.
		if((PairHolder.first != 0) && 
				(PairHolder.second != 0)){
			super.overridePendingTransition(PairHolder.first,
					PairHolder.second);
			PairHolder.clearValues();
		}
        super.onPause();
    }
	
	@Override
	protected void onResume(){
		// Tab labels are set again from resources on each resume. The fourth button uses s_more,
		// while its tab indicator was built with s_about.
		super.onResume();
		videoTabButton.setText(getString(R.string.s_video));
		ipcTabButton.setText(getString(R.string.s_ipc));
		mediaTabButton.setText(getString(R.string.s_media));
		moreTabButton.setText(getString(R.string.s_more));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me){
		int touchCount = me.getPointerCount();
		boolean res = false;
		
		// A second finger touching down clears isDragEnabled.
		if(((me.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) && AppState.isDragEnabled){
			AppState.isDragEnabled = false;
		}
		
		// With one pointer, lifting the finger re-enables drag when zoomed, and while drag is
		// enabled it resets both pan edges to 0.
		if(touchCount == 1){
			if(me.getAction() == MotionEvent.ACTION_UP){
				if(AppState.isZoomed){
					AppState.isDragEnabled = true;
				}
				if(AppState.isDragEnabled){
					AppState.panEdgeX = 0;
					AppState.panEdgeY = 0;
				}
				
				// Only devices whose permission is not "0" (visitor) schedule a stop. isPtzMoving is
				// cleared first, so each lift schedules at most one stop, 200 ms later.
				if(!AppState.deviceInfos[AppState.activeChannel].permission.equals("0")){
					if(AppState.isPtzMoving){
						AppState.isPtzMoving = false;
						Handler h = new Handler();
						h.postDelayed(new PtzStopTask(this), 200);
					}
				}
			}
			// The gesture detector gets every single-pointer event, including the ACTION_UP
			// handled above.
			res = gestureDetector.onTouchEvent(me);
		}else{
			// Two or more pointers go only to the scale detector, so no single-finger gesture is
			// seen during a pinch.
			res = scaleDetector.onTouchEvent(me);
		}
		
		return res;
	}
	
	/**
	 * Compares the action against each known string in turn and handles only the first match.
	 * Registered actions with no branch here are ignored.
	 */
	class ActionReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.fos.videodolog")){
				tabHost.setCurrentTabByTag("ivideo");
				videoTabButton.setChecked(true);
				ipcTabButton.setChecked(false);
				mediaTabButton.setChecked(false);
				moreTabButton.setChecked(false);
				currentTab = 0;
			}else if(intent.getAction().equals("com.fos.connectok")){
				// After a connection, landscape with at least one online device enters fullscreen
				// and notifies VideoMain with 112, without checking which tab is showing.
				int onlineCnt = deviceManager.countOnlineDevices();
				if(AppState.isLandscape && onlineCnt > 0){
					AppState.isFullScreen = true;
					Intent intent0 = new Intent("com.fos.fullscreen");
					sendBroadcast(intent0);
					IpcMain.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
					tabGroup.setVisibility(View.GONE);
					
					Message message = new Message();
					message.obj = 112;	
					VideoMain.handler.sendMessage(message);
				}
			}else if(intent.getAction().equals("com.fos.fullscreen")){
				tabHost.setCurrentTabByTag("ivideo");
				videoTabButton.setChecked(true);
				ipcTabButton.setChecked(false);
				mediaTabButton.setChecked(false);
				moreTabButton.setChecked(false);
				currentTab = 0;
				AppState.isFullScreen = true;
			}else if(intent.getAction().equals("com.fos.jump.ipc")){
				tabHost.setCurrentTabByTag("iipc");
				videoTabButton.setChecked(false);
				ipcTabButton.setChecked(true);
				mediaTabButton.setChecked(false);
				moreTabButton.setChecked(false);
				currentTab = 1;
			}else if(intent.getAction().equals("com.fos.refresh.message")){
				// Both refresh actions take the same path and just re-read the unread count.
				readUnreadCount();
			}else if(intent.getAction().equals("com.fos.refresh.message.num")){
				readUnreadCount();
			}else if(intent.getAction().equals("com.fos.forcechange.cancel")){
				// Cancelling a forced change returns to the ipc tab, the same as
				// "com.fos.jump.ipc".
				tabHost.setCurrentTabByTag("iipc");
				videoTabButton.setChecked(false);
				ipcTabButton.setChecked(true);
				mediaTabButton.setChecked(false);
				moreTabButton.setChecked(false);
				currentTab = 1;
			}
		}
	}
}
