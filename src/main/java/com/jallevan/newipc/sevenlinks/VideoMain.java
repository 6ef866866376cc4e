/*
 * Runs the live-video screen for up to four camera channels, shown either one at a time or as a
 * four-slot grid. State shared with other classes lives in static AppState arrays indexed by
 * channel 0 to 3, and activeChannel picks the slot that the audio, talk, snapshot and record
 * buttons act on. onCreate builds the views, registers one receiver for system and app broadcasts,
 * and starts a 100 ms timer, a status poller, a network monitor and the audio player and recorder.
 * Button presses go through ClickListener to the toggle methods. Screen, home-key and network
 * broadcasts go through ActionReceiver to disconnectAll and reconnectAll, which pause and resume
 * local audio and log devices out and back in.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.control.DeviceSearchManager;
import com.jallevan.control.PtzDirectionHelper;
import com.jallevan.db.DevListDao;
import com.jallevan.db.VideoPathDao;
import com.jallevan.devicedialog.VideoAddDialog;
import com.jallevan.listener.DeviceStatusListener;
import com.jallevan.listener.ZoomButtonTouchListener;
import com.jallevan.model.DeviceInfo;
import com.jallevan.sdk.FSApi;
import com.jallevan.stream.AudioPlayer;
import com.jallevan.stream.AudioRecorder;
import com.jallevan.stream.NetworkMonitor;
import com.jallevan.stream.SnapshotSaver;
import com.jallevan.stream.StatusPoller;

import java.io.File;
import java.util.Timer;

/**
 * This activity shows live video in single-channel or four-channel layout. Its buttons control
 * audio, talk, snapshot and recording for the current channel, AppState.activeChannel, and it
 * disconnects and reconnects devices on screen, home-key and network events.
 */
public class VideoMain extends Activity {
    DevListDao devListDao;
    private IntentFilter receiverFilter;
    /**
     * Static so other classes can reach the live view. It is assigned in onCreate, and
     * switchChannelMode, toggleFullScreen, disconnectAll, onRestart and onDestroy all use it after
     * that.
     */
    public static MySurfaceView surfaceView;
    ImageView logoOneImage;
    private View controlView;
    /**
     * Whether the control bar is meant to be shown. It starts true and flips on a tap of the
     * active channel. It is forced true when a tapped grid slot becomes active. It gates the zoom
     * and record bars in switchChannelMode and updateControlVisibility.
     */
    boolean controlsVisible = true;
    ImageView recordImage;
    private ImageView talkImage;
    private View topView;
    private ActionReceiver receiver;
    DeviceSearchManager recordManager;
    DeviceConnector deviceManager;
    private ImageView snapImage;
    private Timer timer;
    ImageView modelImage;
    AudioRecorder talkStream;
    private ImageView audioImage;
    private ImageView addOneImage;
    /**
     * One entry per channel index, 0 to 3, matching the four-slot loops in this class.
     */
    int[] alarmTicks = new int[4];
    /**
     * Grid-mode add buttons, one per slot. Button i opens VideoAddDialog for slot i, and in grid
     * mode it is visible only while deviceConfigs[i] is null.
     */
    private ImageView[] addFourImages = new ImageView[4];
    /**
     * Screen-dim wake lock created in onCreate. It is held between onResume and onPause so the
     * display stays on while video plays.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Grid-mode logos, one per slot. In grid mode, logo i is visible only while
     * isChannelVisible[i] is set.
     */
    ImageView[] logoFourImages = new ImageView[4];
    /**
     * Display size is read once in onCreate. channelPicker.getRegion uses it with the touch point
     * to find the grid slot.
     */
    private int screenWidth;
    private int screenHeight;
    Context context;
    /**
     * Copy of the last ACTION_DOWN, saved by onTouchEvent. In grid mode, onChannelTouched and
     * toggleFullScreen read its coordinates, so a touch must have been seen before either runs
     * there.
     */
    private MotionEvent lastTouchEvent;
    private PtzDirectionHelper channelPicker;
    private String storageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * These are fixed at construction from AppState.savePath. A later change to savePath
     * does not move them.
     */
    private String imageDir = AppState.savePath + "/Image/";
    private String videoDir = AppState.savePath + "/Video/";
    /**
     * Static counter. Every button action and every channel switch resets it to zero, and nothing
     * in this class increments it.
     */
    public static int idleCounter = 0;
    View zoomView;

    /**
     * Static so other classes can post to this screen. It is created in onCreate, and each sender
     * in this class puts a plain Integer code in Message.obj.
     */
    public static Handler handler;
    private ImageView zoomInImage;
    private ImageView zoomOutImage;
    private View recordView;

    /**
     * One entry per channel index, 0 to 3, like alarmTicks.
     */
    int[] connectTimeouts = new int[4];
    VideoPathDao videoPathDao;
    AudioPlayer audioStream;


    /**
     * Builds the screen in a fixed order: system services and helpers first, then views and
     * listeners, then the receiver, the timer, the handler and the background workers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view1);
        context = this;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only created here. onResume acquires it and onPause releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Helpers are created before any view is looked up. The toggle methods and the receiver
        // use deviceManager and recordManager.
        recordManager = new DeviceSearchManager(this);
        deviceManager = new DeviceConnector(this);
        channelPicker = new PtzDirectionHelper();
        audioStream = new AudioPlayer();
        talkStream = new AudioRecorder();
        surfaceView = (MySurfaceView) findViewById(R.id.live_surface_view);
        topView = findViewById(R.id.video_top_view);
        controlView = findViewById(R.id.video_control_view);
        zoomView = findViewById(R.id.view_zoom);
        recordView = findViewById(R.id.view_video_main_record);
        controlView.setOnClickListener(new ClickListener());
        modelImage = (ImageView) findViewById(R.id.model_image);
        audioImage = (ImageView) findViewById(R.id.audio_image);
        talkImage = (ImageView) findViewById(R.id.talk_image);
        snapImage = (ImageView) findViewById(R.id.snap_image);
        recordImage = (ImageView) findViewById(R.id.record_image);
        zoomInImage = (ImageView) findViewById(R.id.img_zoom_in);
        zoomOutImage = (ImageView) findViewById(R.id.img_zoom_out);
        // The zoom buttons react to touch, not click, each through its own
        // ZoomButtonTouchListener.
        zoomInImage.setOnTouchListener(new ZoomButtonTouchListener(context));
        zoomOutImage.setOnTouchListener(new ZoomButtonTouchListener(context));
        addOneImage = (ImageView) findViewById(R.id.img_video_add_one);
        addFourImages[0] = (ImageView) findViewById(R.id.img_video_add_four_1);
        addFourImages[1] = (ImageView) findViewById(R.id.img_video_add_four_2);
        addFourImages[2] = (ImageView) findViewById(R.id.img_video_add_four_3);
        addFourImages[3] = (ImageView) findViewById(R.id.img_video_add_four_4);
        logoOneImage = (ImageView) findViewById(R.id.img_video_logo_one);
        logoFourImages[0] = (ImageView) findViewById(R.id.img_video_logo_four_1);
        logoFourImages[1] = (ImageView) findViewById(R.id.img_video_logo_four_2);
        logoFourImages[2] = (ImageView) findViewById(R.id.img_video_logo_four_3);
        logoFourImages[3] = (ImageView) findViewById(R.id.img_video_logo_four_4);
        // All eight grid overlays start hidden. switchChannelMode, updateChannelViews and the
        // check-add broadcast decide later which to show.
        for (int i = 0; i < 4; i++) {
            addFourImages[i].setVisibility(View.INVISIBLE);
            logoFourImages[i].setVisibility(View.INVISIBLE);
        }
        // Each view gets a new ClickListener, but every instance runs the same switch on the view
        // id.
        modelImage.setOnClickListener(new ClickListener());
        audioImage.setOnClickListener(new ClickListener());
        talkImage.setOnClickListener(new ClickListener());
        snapImage.setOnClickListener(new ClickListener());
        recordImage.setOnClickListener(new ClickListener());
        addOneImage.setOnClickListener(new ClickListener());
        addFourImages[0].setOnClickListener(new ClickListener());
        addFourImages[1].setOnClickListener(new ClickListener());
        addFourImages[2].setOnClickListener(new ClickListener());
        addFourImages[3].setOnClickListener(new ClickListener());
        // One filter and one receiver cover both system actions and app-defined actions.
        // ActionReceiver tells them apart by the intent's action string.
        receiverFilter = new IntentFilter();
        receiver = new ActionReceiver();
        receiverFilter.addAction("com.fos.videodolog");
        receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
        receiverFilter.addAction(Intent.ACTION_SCREEN_ON);
        receiverFilter.addAction(Intent.ACTION_USER_PRESENT);
        receiverFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        receiverFilter.addAction("com.fos.backdesk");
        receiverFilter.addAction("com.fos.fullscreen");
        receiverFilter.addAction("com.fos.neterror");
        receiverFilter.addAction("com.fos.3g");
        receiverFilter.addAction("com.fos.video.check.add");
        receiverFilter.addAction("com.fos.forcechange.cancel");
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered. System broadcasts and this app's own sendBroadcast calls still
        // arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, receiverFilter);
        }
        timer = new Timer();
        // VideoTimerTask first runs after 100 ms and then every 100 ms on the timer's own thread,
        // until the timer is cancelled in onDestroy.
        timer.schedule(new VideoTimerTask(this), 100, 100);
        handler = new VideoHandler(this);
        DeviceStatusListener listener = new DeviceStatusListener();
        new StatusPoller(listener).start();
        // The player and the recorder are each initialized before they are started. onDestroy
        // later stops playback and releases the recorder.
        audioStream.initPlayer();
        audioStream.start();
        talkStream.initRecorder();
        talkStream.start();
        new NetworkMonitor(this).start();
    }


    /**
     * After rebuilding the overlays for the new layout, this method posts code 124 to the static
     * handler. It then reapplies the permission-based bars through updateControlVisibility, which
     * reads the new isGridView value.
     */
    private void switchChannelMode() {
        // The surface is refreshed before the layout flag changes.
        surfaceView.refreshAll();
        // isGridView is the layout flag throughout this class: true while the
        // four-channel grid is shown, false in single-channel view. This method flips it. From
        // grid to single it shows the current channel's add button and logo. From single to grid
        // it shows an add button for every empty slot among the four.
        if (AppState.isGridView) {
            // Going to single view, the zoom bar appears only when controls are shown, no zoom
            // button is held and the active device reports highRes.
            if (controlsVisible && !AppState.isZoomButtonDown) {
                if (AppState.deviceInfos[AppState.activeChannel].highRes) {
                    zoomView.setVisibility(View.VISIBLE);
                }
            }
            for (int i = 0; i < 4; i++) {
                addFourImages[i].setVisibility(View.INVISIBLE);
            }
            // Example: leaving the grid with channel 2 active and deviceConfigs[2] null shows the
            // single add button so the empty slot can be filled.
            if (AppState.deviceConfigs[AppState.activeChannel] == null) {
                addOneImage.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < 4; i++) {
                logoFourImages[i].setVisibility(View.INVISIBLE);
            }
            if (AppState.isChannelVisible[AppState.activeChannel]) {
                logoOneImage.setVisibility(View.VISIBLE);
            } else {
                logoOneImage.setVisibility(View.INVISIBLE);
            }
            AppState.isGridView = false;
            modelImage.setImageResource(R.drawable.icon_four_channel);
        } else {
            // The zoom bar is always GONE in grid mode. hideControls relies on this and hides zoom
            // only in single view.
            zoomView.setVisibility(View.GONE);
            addOneImage.setVisibility(View.INVISIBLE);
            AppState.isGridView = true;
            modelImage.setImageResource(R.drawable.icon_one_channel);
            for (int i = 0; i < 4; i++) {
                if (AppState.deviceConfigs[i] == null) {
                    addFourImages[i].setVisibility(View.VISIBLE);
                } else addFourImages[i].setVisibility(View.INVISIBLE);
            }
            logoOneImage.setVisibility(View.INVISIBLE);
            for (int i = 0; i < 4; i++) {
                if (AppState.isChannelVisible[i]) {
                    logoFourImages[i].setVisibility(View.VISIBLE);
                } else logoFourImages[i].setVisibility(View.INVISIBLE);
            }
        }
        Message message = new Message();
        message.obj = 124;
        handler.sendMessage(message);
        updateControlVisibility();

    }

    /**
     * Starts or stops audio for activeChannel, choosing by audioStream.listening rather than by
     * isSoundOn. On start, the device stream is requested at once and StartAudioTask runs one
     * second later on a Handler bound to the calling thread's looper. On stop, the per-channel
     * flag and the icon are cleared first.
     */
    private void toggleAudio() {
        idleCounter = 0;
        // onlineDeviceCount is recounted here. All four action
        // buttons need at least one to proceed.
        AppState.onlineDeviceCount = deviceManager.countOnlineDevices();
        if (AppState.onlineDeviceCount > 0) {
            if (!audioStream.listening) {
                // The icon shows the action the next press will take, so starting switches it to
                // the audio-off image.
                audioImage.setImageResource(R.drawable.icon_audio_off);
                FSApi.startAudioStream(AppState.activeChannel);
                AppState.isSoundOn[AppState.activeChannel] = true;
                new Handler().postDelayed(new StartAudioTask(this), 1000);
            } else {
                audioImage.setImageResource(R.drawable.icon_audio_on);
                AppState.isSoundOn[AppState.activeChannel] = false;
                // Local playback pauses before the device stream is told to stop; the next press
                // resumes the same track.
                audioStream.pausePlayback();
                audioStream.listening = false;
                FSApi.stopAudioStream(AppState.activeChannel);
            }
        } else {
            // With no device online, nothing changes except a short toast.
            deviceManager.showShortToast(context, getString(R.string.s_info_video_plz_connect_dev));
        }
    }

    /**
     * Starts or stops talking on activeChannel, choosing by talkStream.talking. Starting asks the
     * device first and defers StartTalkTask by one second. Stopping clears both flags, stops local
     * capture, and then tells the device to stop.
     */
    private void toggleTalk() {
        idleCounter = 0;
        AppState.onlineDeviceCount = deviceManager.countOnlineDevices();
        if (AppState.onlineDeviceCount > 0) {
            if (!talkStream.talking) {
                talkImage.setImageResource(R.drawable.icon_end_talk);
                FSApi.startTalk(AppState.activeChannel);
                // isTalking holds the per-channel talk state here and in onChannelTouched
                // and disconnectAll.
                AppState.isTalking[AppState.activeChannel] = true;
                new Handler().postDelayed(new StartTalkTask(this), 1000);
            } else {
                talkImage.setImageResource(R.drawable.icon_start_talk);
                AppState.isTalking[AppState.activeChannel] = false;
                talkStream.talking = false;
                talkStream.stopCapture();
                FSApi.stopTalk(AppState.activeChannel);
            }
        } else {
            deviceManager.showShortToast(context, getString(R.string.s_info_video_plz_connect_dev));
        }
    }

    /**
     * Saves a snapshot of activeChannel through a SnapshotSaver started here. Three checks run in
     * order first: at least one device online, external storage mounted, and imageDir already
     * present.
     */
    private void takeSnapshot() {
        idleCounter = 0;
        AppState.onlineDeviceCount = deviceManager.countOnlineDevices();
        if (AppState.onlineDeviceCount > 0) {
            // When storage is not mounted, the handler gets code 108 and no toast is shown from
            // here.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Message message = new Message();
                message.obj = 108;
                handler.sendMessage(message);
            } else {
                // The directory is only tested, never created here, so a missing imageDir ends the
                // snapshot with a path-error toast.
                File dir = new File(imageDir);
                if (!dir.exists()) {
                    deviceManager.showShortToast(context, getString(R.string.s_file_path_error));
                } else {
                    SnapshotSaver saver = new SnapshotSaver(context, AppState.activeChannel);
                    saver.start();
                }
            }
        } else {
            deviceManager.showShortToast(context, getString(R.string.s_info_video_plz_connect_dev));
        }
    }

    /**
     * Starts or stops local recording of activeChannel. It runs the same online, storage and
     * directory checks as takeSnapshot, but against videoDir. It then requires
     * deviceConfigs[activeChannel].devType above zero; otherwise the s_info_dev_is_mj toast is
     * shown and nothing is recorded.
     */
    private void toggleRecord() {
        idleCounter = 0;
        AppState.onlineDeviceCount = deviceManager.countOnlineDevices();
        if (AppState.onlineDeviceCount > 0) {
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Message message = new Message();
                message.obj = 108;
                handler.sendMessage(message);
            } else {
                File dir = new File(videoDir);
                if (!dir.exists()) {
                    deviceManager.showShortToast(context, getString(R.string.s_file_path_error));
                } else
                {
                    if (AppState.deviceConfigs[AppState.activeChannel].devType > 0) {


                        // isRecording holds the per-channel recording state. disconnectAll also
                        // stops every recording it finds set.
                        if (!AppState.isRecording[AppState.activeChannel]) {
                            AppState.isRecording[AppState.activeChannel] = true;
                            recordImage.setImageResource(R.drawable.icon_end_recode);
                            // Starting goes through recordManager, while stopping below calls
                            // FSApi.StopRecord directly.
                            recordManager.startRecording(AppState.activeChannel);
                            deviceManager.showShortToast(context, AppState.deviceConfigs[AppState.activeChannel].devName + "  "
                                    + getString(R.string.s_info_start_record));
                        } else {
                            AppState.isRecording[AppState.activeChannel] = false;
                            recordImage.setImageResource(R.drawable.icon_start_recode);
                            FSApi.StopRecord(AppState.activeChannel);
                            deviceManager.showShortToast(context, AppState.deviceConfigs[AppState.activeChannel].devName + "  "
                                    + getString(R.string.s_info_end_record));
                            // This path is built from savePath at the time of the call.
                            // imageDir and videoDir were fixed when the activity was constructed.
                            String videoPath = AppState.savePath + "/Video/";
                            // RecordingThumbnailTask runs one second after the stop, on this
                            // thread's looper, with the freshly built directory path.
                            new Handler().postDelayed(new RecordingThumbnailTask(this, videoPath), 1000);
                        }
                    } else {
                        deviceManager.showShortToast(context, getString(R.string.s_info_dev_is_mj));
                    }
                }
            }
        } else {
            deviceManager.showShortToast(context, getString(R.string.s_info_video_plz_connect_dev));
        }
    }


    /**
     * Applies the active device's permission string to the zoom and record bars. Example: "0"
     * hides both. "1" hides only the record bar and leaves zoom as it was. Any other value, while
     * controlsVisible is set, shows the record bar, and in single view with a highRes device also
     * shows the zoom bar. That last branch only shows bars and never hides them.
     */
    final void updateControlVisibility() {
        String type = AppState.deviceInfos[AppState.activeChannel].permission;
        if (type.equals("0")) {
            zoomView.setVisibility(View.GONE);
            recordView.setVisibility(View.GONE);
        } else if (type.equals("1")) {
            recordView.setVisibility(View.GONE);
        } else {
            if (controlsVisible) {
                recordView.setVisibility(View.VISIBLE);
                if (!AppState.isGridView) {
                    if (AppState.deviceInfos[AppState.activeChannel].highRes) {
                        zoomView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Returns false for every event, so the touch is not consumed. Only ACTION_DOWN is remembered,
     * for the grid lookups.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A copy, since the event itself is recycled after dispatch.
            lastTouchEvent = MotionEvent.obtain(event);
        }
        return false;
    }

    /**
     * Handles a tap on the video area. In single view it toggles the control bar. In grid view it
     * maps the last touch to a slot: an empty slot is ignored, the active slot toggles the bar,
     * and any other configured slot becomes active with its controls shown.
     */
    public void onChannelTouched() {
        // While zoomed, taps do nothing, so they cannot change the channel or the bars.
        if (AppState.isZoomed) {
            return;
        }
        if (!AppState.isGridView) {
            controlsVisible = !controlsVisible;
            if (controlsVisible) {
                showControls();
            } else hideControls();
        } else {
            int selectedChannel = channelPicker.getRegion(lastTouchEvent.getX(), lastTouchEvent.getY(),
                    screenWidth, screenHeight);
            if (AppState.deviceConfigs[selectedChannel] != null) {
                if (AppState.activeChannel != selectedChannel) {
                    AppState.isWaitingKeyFrame = true;
                    AppState.activeChannel = selectedChannel;
                    controlsVisible = true;
                    idleCounter = 0;
                    showControls();
                    // The icons follow the new channel's per-channel flags. Example: tapping slot
                    // 1 while slot 0 is active, with isSoundOn[1] set and isTalking[1] clear,
                    // shows the audio-off and start-talk icons and resumes local playback.
                    if (!AppState.isRecording[selectedChannel]) {
                        recordImage.setImageResource(R.drawable.icon_start_recode);
                    } else recordImage.setImageResource(R.drawable.icon_end_recode);
                    if (!AppState.isSoundOn[selectedChannel]) {
                        audioImage.setImageResource(R.drawable.icon_audio_on);
                    } else {
                        audioImage.setImageResource(R.drawable.icon_audio_off);
                        audioStream.resumePlayback();
                    }
                    if (!AppState.isTalking[selectedChannel]) {
                        talkImage.setImageResource(R.drawable.icon_start_talk);
                    } else {
                        talkImage.setImageResource(R.drawable.icon_end_talk);
                        talkStream.startCapture();
                        talkStream.talking = true;
                    }
                    // Code 124 is posted after the switch, as in switchChannelMode and
                    // toggleFullScreen.
                    Message message = new Message();
                    message.obj = 124;
                    handler.sendMessage(message);

                    showControls();
                } else {
                    controlsVisible = !controlsVisible;
                    if (controlsVisible) {
                        showControls();
                    } else hideControls();
                }
                AppState.activeChannel = selectedChannel;
            }
        }
    }

    /**
     * In single view this toggles the orientation. In grid view it opens the touched slot in
     * single view.
     */
    public void toggleFullScreen() {
        int n = deviceManager.countOnlineDevices();
        if (!AppState.isGridView) {
            if (n > 0) {
                // Orientation only changes in single view with at least one device online. In
                // landscape, orientation is released and the top bar is shown unless fullscreen is
                // on. Otherwise the view is locked to landscape without the top bar.
                if (AppState.isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if (!AppState.isFullScreen) {
                        topView.setVisibility(View.VISIBLE);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    topView.setVisibility(View.GONE);
                }
            }
        } else {
            // Channel under the last touch
            int selectedChannel = channelPicker.getRegion(lastTouchEvent.getX(), lastTouchEvent.getY(),
                    screenWidth, screenHeight);
            // Example: tapping empty slot 3 while slot 0 is active leaves activeChannel at 0, so
            // the check below returns. Tapping a configured slot, or the slot that is already
            // active, goes on into single view.
            if (AppState.deviceConfigs[selectedChannel] != null) {
                AppState.activeChannel = selectedChannel;
            }
            if (selectedChannel != AppState.activeChannel) return;
            // From here the steps follow the grid-to-single half of switchChannelMode, except that
            // the add buttons are handled by the broadcast.
            AppState.isGridView = false;
            modelImage.setImageResource(R.drawable.icon_four_channel);
            surfaceView.refreshAll();
            for (int i = 0; i < 4; i++) {
                logoFourImages[i].setVisibility(View.INVISIBLE);
            }
            if (AppState.isChannelVisible[AppState.activeChannel]) {
                logoOneImage.setVisibility(View.VISIBLE);
            } else logoOneImage.setVisibility(View.INVISIBLE);
            // The receiver re-evaluates the add buttons for the new layout. The broadcast is sent
            // after isGridView is cleared so that it takes the single-view branch.
            sendBroadcast(new Intent("com.fos.video.check.add"));
            Message message = new Message();
            message.obj = 124;
            handler.sendMessage(message);
            updateControlVisibility();
        }
    }

    /**
     * Shows the control bar, then sets the record bar from the permission string: hidden for "0"
     * and "1", shown otherwise. The zoom bar is added only in single view, for a highRes device
     * whose permission is not "0". Unlike updateControlVisibility it does not read
     * controlsVisible, because its callers set that true first.
     */
    private void showControls() {
        controlView.setVisibility(View.VISIBLE);
        if (AppState.deviceInfos[AppState.activeChannel].permission.equals("0")) {
            recordView.setVisibility(View.GONE);
        } else if (AppState.deviceInfos[AppState.activeChannel].permission.equals("1")) {
            recordView.setVisibility(View.GONE);
        } else recordView.setVisibility(View.VISIBLE);
        if (!AppState.isGridView) {
            if (!AppState.deviceInfos[AppState.activeChannel].permission.equals("0")) {
                if (AppState.deviceInfos[AppState.activeChannel].highRes) {
                    zoomView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides the control bar. In single view the zoom bar is hidden too; the record bar is left as
     * it is.
     */
    final void hideControls() {
        controlView.setVisibility(View.GONE);
        if (!AppState.isGridView) {
            zoomView.setVisibility(View.GONE);
        }

    }

    /**
     * Acts only when no device is online. It then pauses local playback and stops capture,
     * clearing listening and talking and resetting the icons, so a later reconnectAll will not
     * resume them. The per-channel isSoundOn and isTalking flags are left as they are.
     */
    final void stopIdleStreams() {
        int n = deviceManager.countOnlineDevices();
        if (n == 0) {
            if (audioStream.listening) {
                audioStream.pausePlayback();
                audioStream.listening = false;
                audioImage.setImageResource(R.drawable.icon_audio_on);
            }
            if (talkStream.talking) {
                talkStream.talking = false;
                talkStream.stopCapture();
                talkImage.setImageResource(R.drawable.icon_start_talk);
            }
        }
    }

    /**
     * Redraws the add buttons and logos for the current isGridView value without changing it. Its
     * branches match the two halves of switchChannelMode, and reconnectAll calls it after logging
     * devices back in.
     */
    private void updateChannelViews() {
        if (!AppState.isGridView) {
            for (int i = 0; i < 4; i++) {
                addFourImages[i].setVisibility(View.INVISIBLE);
            }
            // In single view this branch only shows the add button and never hides it.
            if (AppState.deviceConfigs[AppState.activeChannel] == null) {
                addOneImage.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < 4; i++) {
                logoFourImages[i].setVisibility(View.INVISIBLE);
            }
            if (AppState.isChannelVisible[AppState.activeChannel]) {
                logoOneImage.setVisibility(View.VISIBLE);
            } else logoOneImage.setVisibility(View.INVISIBLE);
        } else {
            zoomView.setVisibility(View.GONE);
            addOneImage.setVisibility(View.INVISIBLE);
            for (int i = 0; i < 4; i++) {
                if (AppState.deviceConfigs[i] == null) {
                    addFourImages[i].setVisibility(View.VISIBLE);
                } else addFourImages[i].setVisibility(View.INVISIBLE);
            }
            logoOneImage.setVisibility(View.INVISIBLE);
            for (int i = 0; i < 4; i++) {
                if (AppState.isChannelVisible[i]) {
                    logoFourImages[i].setVisibility(View.VISIBLE);
                } else logoFourImages[i].setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Tears down every channel on screen-off and home-key events. Local playback and capture are
     * paused, but their listening and talking flags stay set so reconnectAll can resume them.
     * Recordings are stopped and cleared for all four slots. Each configured slot has its device
     * streams stopped unless it is marked as logging in. Every configured slot is then logged out
     * and has its info and parameters reset. Finally, code 104 goes to IpcSet's handler when that
     * handler exists, and com.fos.disconnect.device is broadcast.
     */
    private void disconnectAll() {
        for (int c = 0; c < 4; c++) {
            // Video drawing for all four slots is turned off before anything else.
            surfaceView.disableChannel(c);
        }
        if (audioStream.listening) {
            audioStream.pausePlayback();
        }
        if (talkStream.talking) {
            talkStream.stopCapture();
        }
        for (int i = 0; i < 4; i++) {
            if (AppState.isRecording[i]) {
                FSApi.StopRecord(i);
                AppState.isRecording[i] = false;
            }
            if (AppState.deviceConfigs[i] != null) {
                // Streams are stopped only for slots not marked as logging in. The logout below
                // runs for every configured slot.
                if (!AppState.isLoggingIn[i]) {
                    if (AppState.isSoundOn[i]) {
                        FSApi.stopAudioStream(i);
                    }
                    if (AppState.isTalking[i]) {
                        FSApi.stopTalk(i);
                    }
                    FSApi.stopVideoStream(i);
                }
                FSApi.usrLogOut(i);
                // Any configured slot resets the shared zoomScale to 1.0.
                AppState.zoomScale = 1.0f;
                deviceManager.resetDeviceInfo(i);
                deviceManager.resetDeviceParams(i);
            }
        }
        if (IpcSet.messageHandler != null) {
            Message message = new Message();
            message.obj = 104;
            IpcSet.messageHandler.sendMessage(message);
        }
        Intent intent = new Intent("com.fos.disconnect.device");
        sendBroadcast(intent);
    }

    /**
     * Resumes any local playback and capture whose flags survived disconnectAll. It then logs in
     * each configured slot not already marked as logging in, and redraws the overlays. Example:
     * with slots 0 and 2 configured and slot 2 still logging in, only slot 0 is logged in again.
     */
    private void reconnectAll() {
        if (audioStream.listening) {
            audioStream.resumePlayback();
        }
        if (talkStream.talking) {
            talkStream.startCapture();
        }
        for (int c = 0; c < 4; c++) {
            DeviceInfo info = AppState.deviceConfigs[c];
            if (info != null) {
                // isLoggingIn is set before logging in, so only configured channels not marked
                // as logging in are logged in again.
                if (!AppState.isLoggingIn[c]) {
                    AppState.isLoggingIn[c] = true;
                    // Login uses the stored config for the slot, with the slot index as the last
                    // argument.
                    FSApi.usrLogIn(info.devType, info.ip, info.userName, info.passWord,
                            info.streamType, info.webPort, info.mediaPort, info.uid, c);
                }
            }
        }
        updateChannelViews();
    }


    /**
     * Each acquire here is matched by the release in onPause, so the wake lock's count stays
     * balanced across resume and pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }


    /**
     * The surface is made visible again before the superclass call.
     */
    @Override
    protected void onRestart() {
        surfaceView.setVisibility(View.VISIBLE);
        super.onRestart();
        // isInBackground is still set from a home-key press. The backdesk broadcast clears it and
        // reconnects through the receiver.
        if (AppState.isInBackground) {
            Intent intent = new Intent("com.fos.backdesk");
            sendBroadcast(intent);
        }
    }


    @Override
    protected void onPause() {
        wakeLock.release();
        super.onPause();
    }


    /**
     * Reports every key as not handled and skips the superclass, so this activity does no key
     * handling of its own.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return false;
    }

    @Override
    protected void onDestroy() {

        // Teardown runs only when isInBackground is false. After a home-key press, the receiver, timer and
        // audio objects are left in place.
        if (!AppState.isInBackground) {
            System.out.println("video main  onDestryoy");
            unregisterReceiver(receiver);
            timer.cancel();
            audioStream.stopPlayback();
            talkStream.releaseRecorder();
            surfaceView.clearFrames();
        }
        super.onDestroy();
    }

    /**
     * Routes clicks by view id. A tap on the control bar only resets idleCounter. The single-view
     * add button always opens VideoAddDialog for slot 0, while grid add buttons 1 to 4 open slots
     * 0 to 3.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.model_image:
                    switchChannelMode();
                    break;
                case R.id.video_control_view:
                    idleCounter = 0;
                    break;
                case R.id.audio_image:
                    toggleAudio();
                    break;
                case R.id.talk_image:
                    toggleTalk();
                    break;
                case R.id.snap_image:
                    takeSnapshot();
                    break;
                case R.id.record_image:
                    toggleRecord();
                    break;
                case R.id.img_video_add_one:
                    new VideoAddDialog(context, 0).show();
                    break;
                case R.id.img_video_add_four_1:
                    new VideoAddDialog(context, 0).show();
                    break;
                case R.id.img_video_add_four_2:
                    new VideoAddDialog(context, 1).show();
                    break;
                case R.id.img_video_add_four_3:
                    new VideoAddDialog(context, 2).show();
                    break;
                case R.id.img_video_add_four_4:
                    new VideoAddDialog(context, 3).show();
                    break;
            }
        }
    }

    /**
     * Each action is tested in its own if, so one intent runs one branch. The receiver is
     * registered without a scheduler, so it runs on the main thread, and the view changes and
     * FSApi calls here happen there too.
     */
    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.fos.videodolog"))
            {
                // Logs in the stored device at lastDeviceIndex into the channel with the same
                // index.
                int index = AppState.lastDeviceIndex;
                DeviceInfo info = AppState.deviceConfigs[index];
                FSApi.usrLogIn(info.devType, info.ip, info.userName,
                        info.passWord, info.streamType, info.webPort, info.mediaPort, info.uid, index);
            }
            // isScreenOffDisconnected is set here as the marker that the screen going off caused the
            // disconnect. The SCREEN_ON and USER_PRESENT branches only reconnect after this
            // marker, or after it is cleared by them. Nothing happens while isInBackground is set by the
            // home key.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (!AppState.isInBackground) {
                    AppState.isScreenOffDisconnected = true;
                    Intent intent2 = new Intent("com.fos.disconnect.device");
                    sendBroadcast(intent2);
                    disconnectAll();
                }
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Reconnection waits while the keyguard is up. The marker stays set, and
                // USER_PRESENT reconnects after unlock.
                KeyguardManager manager = (KeyguardManager) VideoMain.this.context.getSystemService(Context.KEYGUARD_SERVICE);
                boolean locked = manager.inKeyguardRestrictedInputMode();
                if (!AppState.isInBackground) {
                    if (AppState.isScreenOffDisconnected) {
                        if (!locked) {
                            AppState.isScreenOffDisconnected = false;
                            reconnectAll();
                        }
                    }
                }
            }
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                if (!AppState.isInBackground) {
                    AppState.isScreenOffDisconnected = false;
                    // A slot already marked as logging in by an earlier SCREEN_ON is skipped by
                    // reconnectAll.
                    reconnectAll();
                }
            }
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    // A "homekey" reason marks the app as in the background before disconnecting. That flag
                    // makes screen on/off ignored, and onRestart's com.fos.backdesk broadcast is
                    // what clears it and reconnects.
                    if (reason.equals("homekey")) {
                        System.out.println("is  homekey");
                        AppState.isInBackground = true;
                        disconnectAll();
                    }
                }
            }
            // Sent by onRestart after a home-key press. Clearing isInBackground first lets the
            // screen events act again.
            if (action.equals("com.fos.backdesk")) {
                AppState.isInBackground = false;
                reconnectAll();
            }
            // The top bar follows isFullScreen.
            if (action.equals("com.fos.fullscreen")) {
                if (AppState.isFullScreen) {
                    topView.setVisibility(View.GONE);
                } else topView.setVisibility(View.VISIBLE);
            }
            if (action.equals("com.fos.neterror")) {
                deviceManager.showLongToast(VideoMain.this.context, getString(R.string.s_net_error));
                // disconnectAll leaves audioStream.listening and talkStream.talking set, and this
                // loop keeps them that way too. That is what lets reconnectAll resume local
                // playback and capture once the devices come back.
                for (int i = 0; i < 4; i++) {
                    DeviceInfo info = AppState.deviceConfigs[i];
                    if (info != null) {
                        deviceManager.disconnectDevice(i, true);
                    }
                }
                // stopIdleStreams clears local audio only if no device still counts as online
                // after the disconnects above.
                stopIdleStreams();
                // Code 104 is sent to IpcSet's handler, as in disconnectAll.
                if (IpcSet.messageHandler != null) {
                    Message message = new Message();
                    message.obj = 104;
                    IpcSet.messageHandler.sendMessage(message);
                }
            }
            if (action.equals("com.fos.3g")) {
                // Mobile-data disconnects happen only while AppState.isMobileDataAllowed is false, and only
                // when the active network is mobile. A null active network leaves devices as they
                // are.
                if (!AppState.isMobileDataAllowed) {
                    ConnectivityManager conMan = (ConnectivityManager) VideoMain.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            for (int i = 0; i < 4; i++) {
                                DeviceInfo info = AppState.deviceConfigs[i];
                                if (info != null) {
                                    deviceManager.disconnectDevice(i, true);
                                    // Clearing isLoggingIn lets a later reconnectAll log these
                                    // slots in again.
                                    AppState.isLoggingIn[i] = false;
                                }
                            }
                        }
                    }
                }
            }
            if (action.equals("com.fos.video.check.add")) {
                // Grid mode shows an add button on each empty slot. Single view checks
                // lastDeviceIndex rather than activeChannel.
                if (AppState.isGridView) {
                    for (int i = 0; i < 4; i++) {
                        if (AppState.deviceConfigs[i] == null) {
                            addFourImages[i].setVisibility(View.VISIBLE);
                        } else addFourImages[i].setVisibility(View.INVISIBLE);
                    }
                    // The mode button shows the icon of the other layout: one-channel while in
                    // grid, four-channel while in single view.
                    modelImage.setImageResource(R.drawable.icon_one_channel);
                } else {
                    for (int i = 0; i < 4; i++) {
                        addFourImages[i].setVisibility(View.INVISIBLE);
                    }
                    // Example: in single view with lastDeviceIndex 1 and deviceConfigs[1] null,
                    // the single add button is shown even when activeChannel is 0.
                    if (AppState.deviceConfigs[AppState.lastDeviceIndex] == null) {
                        addOneImage.setVisibility(View.VISIBLE);
                    } else {
                        addOneImage.setVisibility(View.INVISIBLE);
                    }
                    modelImage.setImageResource(R.drawable.icon_four_channel);
                }
            }
            if (action.equals("com.fos.forcechange.cancel")) {
                // Only activeChannel is disconnected; the other slots are left as they are.
                deviceManager.disconnectDevice(AppState.activeChannel, true);
            }
        }
    }

}
