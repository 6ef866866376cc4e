package com.jallevan.newipc.sevenlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.jallevan.control.AppState;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.host.AppHost;
import com.jallevan.model.DeviceInfo;
import com.jallevan.sdk.FSApi;
import com.jallevan.standin.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * The Video tab with stand-in cameras on loopback: devices picked with the add button, decoded
 * pictures, snapshot and recording, PTZ, audio both ways, and screen off and on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoTest extends AppHost {
	/**
	 * Colours compared by share, which looks only at the low 24 bits, one byte per colour channel.
	 */
	private static final int SKY = 0x6096D2, GRASS = 0x507840;
	/**
	 * Every camera a test started, stopped in stopAll after the app's threads have ended.
	 */
	private final List<StandInCamera> cams = new ArrayList<>();
	private IpcMain main;
	private VideoMain video;

	@Before
	public void wifi() throws Exception {
		if (AppState.isStarted) { // threads of an earlier test would take this test's frames
			AppState.isStarted = false;
			// The same 1200 ms that stopAll gives the threads to see isStarted false and end.
			Thread.sleep(1200);
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is set as the active one before any test opens the app.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		resetVideoState();
	}

	@After
	public void stopAll() throws Exception {
		// Four slots, matching the four-entry AppState arrays and the four channels of the grid
		// view.
		for (int i = 0; i < 4; i++) {
			FSApi.usrLogOut(i);
		}
		// The app's threads run while isStarted; they end before the next test starts new ones.
		AppState.isStarted = false;
		Thread.sleep(1200);
		for (StandInCamera cam : cams) {
			cam.stop();
		}
		resetVideoState();
	}

	/** The Video tab's shared state that the host does not reset. */
	private static void resetVideoState() {
		AppState.isGridView = false;
		AppState.activeChannel = 0;
		AppState.lastDeviceIndex = 0;
		AppState.onlineDeviceCount = 0;
		AppState.zoomScale = 1.0f;
		// One entry per channel; channels are made visible again so a hidden channel does not
		// carry into the next test.
		for (int i = 0; i < 4; i++) {
			AppState.isRecording[i] = false;
			AppState.isSoundOn[i] = false;
			AppState.isTalking[i] = false;
			AppState.isChannelVisible[i] = true;
		}
	}

	/** Starts a stand-in camera and stores it in the device list as the app does. */
	private StandInCamera camera(String type, String size) throws Exception {
		return camera(type, size, "pass");
	}

	private StandInCamera camera(String type, String size, String password) throws Exception {
		// Cameras are named Cam0, Cam1 and so on in start order; the snapshot toast check expects
		// Cam1 for the second camera.
		String name = "Cam" + cams.size();
		// HTTP port 0 lets the camera take a free port, read back into the device record below
		// together with its media port.
		StandInCamera cam = new StandInCamera("--name", name, "--type", type, "--size", size,
				"--http-port", "0", "--search-port", "-1", "--user", "admin:" + password + ":2");
		cam.start();
		cams.add(cam);
		DeviceInfo dev = new DeviceInfo();
		// Type "mj" is stored as device type 0 and anything else as 1, and the stream type copies
		// it; decoded treats stream type 0 as a JPEG channel.
		dev.devType = type.equals("mj") ? 0 : 1;
		dev.streamType = dev.devType;
		dev.devName = name;
		dev.ip = "127.0.0.1";
		dev.webPort = cam.getHttpPort();
		dev.mediaPort = cam.getMediaPort();
		dev.userName = "admin";
		dev.passWord = password;
		DevListDao dao = new DevListDao(DevListDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
		dao.insertDev(dev);
		dao.saveDev(dev); // insertDev stores stream type 0; the update keeps the H.264 main stream
		dao.close();
		return cam;
	}

	/** Starts the app on the Video tab. */
	private void openVideoTab() {
		main = startApp();
		((RadioButton) main.findViewById(R.id.radio_button0)).setChecked(true);
		idle(100);
		video = (VideoMain) main.getLocalActivityManager().getActivity("ivideo");
	}

	/** Picks the stored device of this row with an add button of the Video tab and waits for its pictures. */
	private void add(int button, int row, int slot) throws Exception {
		video.findViewById(button).performClick();
		// The add button opens a dialog listing the stored devices; a click on a row picks that
		// device for the slot.
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_video_add_dialog);
		list.performItemClick(null, row, row);
		// More than two frames, so the channel is past its first picture before the test goes on.
		waitFor(() -> decoded(slot) > 2);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of a 50 ms sleep and a 50 ms idle, about 20 seconds; the final assert
		// turns a timeout into a failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Bitmap frame(int ch) {
		// The surface view keeps per-channel arrays in private fields, read by reflection;
		// surfaceView is a static field of VideoMain.
		return ((Bitmap[]) ReflectionHelpers.getField(VideoMain.surfaceView, "frames"))[ch];
	}

	private static boolean enabled(int ch) {
		return ((boolean[]) ReflectionHelpers.getField(VideoMain.surfaceView, "channelEnabled"))[ch];
	}

	/** Frames decoded on the channel (H.264), or 3 once a JPEG picture is there. */
	private static int decoded(int ch) {
		// For a JPEG channel only the presence of a picture is checked; it counts as 3 so add's
		// check of more than 2 passes at once.
		if (AppState.deviceConfigs[ch] != null && AppState.deviceConfigs[ch].streamType == 0) {
			return frame(ch) == null ? 0 : 3;
		}
		return ((int[]) ReflectionHelpers.getField(VideoMain.surfaceView, "frameCount"))[ch];
	}

	/** Share of the picture's pixels close to the colour rgb. */
	private static double share(Bitmap b, int rgb) {
		int near = 0;
		// Samples every fourth pixel in both directions; a sample is near when the largest
		// difference over the bytes at shifts 0, 8 and 16 is below 24, so alpha is ignored.
		for (int y = 0; y < b.getHeight(); y += 4) {
			for (int x = 0; x < b.getWidth(); x += 4) {
				int p = b.getPixel(x, y);
				int d = 0;
				for (int s = 0; s <= 16; s += 8) {
					d = Math.max(d, Math.abs(((p >> s) & 255) - ((rgb >> s) & 255)));
				}
				near += d < 24 ? 1 : 0;
			}
		}
		// Divides by the number of samples, rounded up in each direction: for 320x240 that is 80
		// times 60, 4800 samples.
		return near / (double) ((b.getWidth() + 3) / 4 * ((b.getHeight() + 3) / 4));
	}

	private static void assertPicture(Bitmap b, int width, int height) {
		assertEquals(width, b.getWidth());
		assertEquals(height, b.getHeight());
		// The stand-in camera shows sky above and grass below.
		assertTrue(share(b, SKY) > 0.2);
		assertTrue(share(b, GRASS) > 0.2);
	}

	/** Two cameras in four-channel mode: JPEG in slot 1, H.264 in slot 2. */
	private void twoChannels() throws Exception {
		// Stored first and second, picked below by rows 0 and 1.
		camera("mj", "320x240");
		camera("h264", "640x360");
		openVideoTab();
		add(R.id.img_video_add_one, 0, 0);
		// model_image switches between one and four channels; the second camera goes into slot 1
		// through that slot's own add button.
		video.findViewById(R.id.model_image).performClick();
		assertTrue(AppState.isGridView);
		add(R.id.img_video_add_four_2, 1, 1);
	}

	@Test
	public void jpegAndH264ChannelsAreDecodedAndShown() throws Exception {
		twoChannels();
		// In four-channel mode each camera is drawn in its own quarter.
		waitFor(() -> {
			Bitmap four = surfaceOnScreen();
			// Both top quarters must show a camera, and the bottom half must be almost free of
			// both colours since slots 2 and 3 are empty.
			int w = four.getWidth() / 2, h = four.getHeight() / 2;
			Bitmap bottom = Bitmap.createBitmap(four, 0, h, 2 * w, h);
			return showsCamera(Bitmap.createBitmap(four, 0, 0, w, h)) && showsCamera(Bitmap.createBitmap(four, w, 0, w, h))
					&& share(bottom, SKY) < 0.01 && share(bottom, GRASS) < 0.01;
		});
		// screenshot writes an image of the main activity's window to this file under
		// target/screens.
		screenshot(main, new File("target/screens/video-four-channels.png").getAbsoluteFile());

		// Back in one-channel mode the current camera fills the view.
		video.findViewById(R.id.model_image).performClick();
		waitFor(() -> showsCamera(surfaceOnScreen()));
		screenshot(main, new File("target/screens/video-one-channel.png").getAbsoluteFile());
	}

	@Test
	public void otherChannelKeepsDecodingWhileTheCurrentOneLogsInAgain() throws Exception {
		twoChannels();
		// Slot 1 is current because it was logged in last.
		assertEquals(1, AppState.activeChannel);
		AppState.isLoggingIn[1] = true; // as a reconnect leaves the current channel until its login answers
		Bitmap before = frame(0);
		// frame(0) must become a new Bitmap object, so slot 0 keeps decoding while slot 1 waits on
		// its login.
		waitFor(() -> frame(0) != before);
	}

	/** The part of the screen where the video surface is. */
	private Bitmap surfaceOnScreen() {
		int[] place = new int[2];
		VideoMain.surfaceView.getLocationInWindow(place);
		// getLocationInWindow gives the view's top left within the window, which is where the
		// surface lies in the screen bitmap.
		return Bitmap.createBitmap(screen(main), place[0], place[1], VideoMain.surfaceView.getWidth(), VideoMain.surfaceView.getHeight());
	}

	/** Sky and grass of a stand-in camera's picture fill a good part of the bitmap. */
	private static boolean showsCamera(Bitmap b) {
		// Looser than assertPicture's 0.2 for each colour: sky must cover over 7% and grass over
		// 15% of samples.
		return share(b, SKY) > 0.07 && share(b, GRASS) > 0.15;
	}

	@Test
	public void snapshotAndRecordingOfTheCurrentChannel() throws Exception {
		twoChannels();
		assertEquals(1, AppState.activeChannel); // the channel logged in last
		// The toast is the camera name, two spaces, then the message.
		String snapOk = "Cam1  " + video.getString(R.string.s_info_snap_ok);
		video.findViewById(R.id.snap_image).performClick();
		waitFor(() -> files("Image", ".jpg").length == 1 && snapOk.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(files("Image", ".jpg")[0].length() > 1000);

		View record = video.findViewById(R.id.record_image);
		record.performClick(); // the Robolectric volume has no free space
		idle(100);
		assertEquals(video.getString(R.string.s_info_have_no_enough_size), ShadowToast.getTextOfLatestToast());
		assertEquals(0, files("Video", ".avi").length);
		// Registers 100000 total, free and available blocks for the storage directory, so the
		// space check passes on the second press.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		record.performClick();
		assertTrue(AppState.isRecording[1]);
		// Over 40000 bytes means frames have reached the file.
		waitFor(() -> files("Video", ".avi").length == 1 && files("Video", ".avi")[0].length() > 40000);
		record.performClick();
		// Gives the recorder time to stop and close the file before its header is read.
		idle(1500);
		assertFalse(AppState.isRecording[1]);
		byte[] riff = new byte[4];
		try (FileInputStream in = new FileInputStream(files("Video", ".avi")[0])) {
			in.read(riff); // written when the recording is closed
		}
		// A closed AVI file starts with the four ASCII bytes RIFF.
		assertEquals("RIFF", new String(riff, "US-ASCII"));

		// A tap on the top left quarter makes the JPEG camera current: it cannot record.
		touch(MotionEvent.ACTION_DOWN, 40, 100);
		// A down and an up at the same point form a tap in the top-left quarter of the surface.
		touch(MotionEvent.ACTION_UP, 40, 100);
		idle(100);
		assertEquals(0, AppState.activeChannel);
		record.performClick();
		// Recording is refused for the JPEG camera with a toast, and its flag stays off.
		assertEquals(video.getString(R.string.s_info_dev_is_mj), ShadowToast.getTextOfLatestToast());
		assertFalse(AppState.isRecording[0]);
	}

	@Test
	public void snapshotWithReservedPasswordCharactersAndAfterTheCurrentCameraDrops() throws Exception {
		camera("mj", "320x240");
		// The password holds an ampersand and a space, which the snapshot must carry to the camera
		// unchanged.
		StandInCamera cam = camera("h264", "320x240", "p&ss word");
		openVideoTab();
		add(R.id.img_video_add_one, 0, 0);
		video.findViewById(R.id.model_image).performClick();
		add(R.id.img_video_add_four_2, 1, 1);
		video.findViewById(R.id.snap_image).performClick();
		// The snapshot from the camera with this password must succeed.
		waitFor(() -> files("Image", ".jpg").length == 1);

		// The current camera drops while talking: its slot is cleared, the other one stays.
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception on any thread is kept in crash, the first one only, so a failure on a
		// worker thread shows as a failed assertion.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.compareAndSet(null, e));
		try {
			// Talking is started so the drop happens while audio is being sent.
			video.findViewById(R.id.talk_image).performClick();
			idle(1000);
			cam.stop();
			// The dropped camera's entry in deviceConfigs becomes null, while the current channel
			// stays on that now empty slot.
			waitFor(() -> AppState.deviceConfigs[1] == null);
			assertEquals(1, AppState.activeChannel);
			video.findViewById(R.id.snap_image).performClick();
			// A snapshot on the empty slot must not throw on any thread within half a second.
			Thread.sleep(500);
			assertNull(crash.get());
		} finally {
			// Restores the earlier handler even when an assertion failed.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void swipeTurnsTheCameraAndZoomButtonZooms() throws Exception {
		StandInCamera cam = camera("h264", "320x240");
		openVideoTab();
		add(R.id.img_video_add_one, 0, 0);
		// Dragging the picture to the right turns the camera to the left.
		touch(MotionEvent.ACTION_DOWN, 60, 200);
		// The drag moves 200 pixels to the right and is held 600 ms before release.
		touch(MotionEvent.ACTION_MOVE, 260, 200);
		Thread.sleep(600);
		touch(MotionEvent.ACTION_UP, 260, 200);
		idle(300);
		// The pan is read until it stops changing, then must be below -5.
		waitFor(() -> stopped(cam::getPan));
		assertTrue(cam.getPan() < -5);

		// The zoom bar shows only for some camera models, so the button is pressed directly.
		View zoomIn = video.findViewById(R.id.img_zoom_in);
		long now = SystemClock.uptimeMillis();
		// The touch goes to the button itself at (5, 5); the up comes 600 ms after the down, a
		// held press.
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(600);
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> stopped(cam::getZoom));
		assertTrue(cam.getZoom() > 1.2);
	}

	/** True when the value stays the same for a while. */
	private static boolean stopped(DoubleSupplier value) {
		// Two readings 150 ms apart; equal readings count as stopped, and an interrupt becomes a
		// test failure.
		double before = value.getAsDouble();
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return before == value.getAsDouble();
	}

	@Test
	public void listeningPlaysTheCameraAndTalkingSendsFrames() throws Exception {
		StandInCamera cam = camera("h264", "320x240");
		openVideoTab();
		add(R.id.img_video_add_one, 0, 0);
		AtomicInteger loud = new AtomicInteger();
		// Counts the non-zero bytes written to any AudioTrack, so silence adds nothing.
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> {
			for (byte b : data) {
				loud.addAndGet(b != 0 ? 1 : 0);
			}
		};
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			View listen = video.findViewById(R.id.audio_image);
			listen.performClick();
			idle(1000);
			// More than 1000 non-zero bytes means the camera's sound is being played.
			waitFor(() -> loud.get() > 1000);
			// Off and on again: the tone plays again.
			listen.performClick();
			idle(100);
			// Reset after turning listening off, so only sound from the second start counts.
			loud.set(0);
			listen.performClick();
			idle(1000);
			waitFor(() -> loud.get() > 1000);
		} finally {
			// The listener is registered on ShadowAudioTrack for every track, so it is removed
			// even when an assertion fails.
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
		video.findViewById(R.id.talk_image).performClick();
		idle(1000);
		// The camera must receive more than five talk frames.
		waitFor(() -> cam.getTalkFrames() > 5);
	}

	/** A busy audio device: no audio track initializes. */
	@Implements(AudioTrack.class)
	public static class BusyAudioTrack extends ShadowAudioTrack {
		/**
		 * Applies from SDK 34, where native_setup takes this parameter list; returning the error
		 * value makes every AudioTrack fail to initialize.
		 */
		@Implementation(minSdk = 34)
		@Override
		protected int native_setup(Object track, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
				int format, int buffSizeInBytes, int mode, int[] sessionId, Parcel attributionSource, long nativeAudioTrack,
				boolean offload, int encapsulationMode, Object tunerConfiguration, String opPackageName) {
			return -1; // AudioSystem.ERROR
		}
	}

	@Test
	@Config(shadows = BusyAudioTrack.class)
	public void videoTabOpensWhileTheAudioDeviceIsBusy() throws Exception {
		openVideoTab();
		// The only check is that the tab activity was created despite no track initializing.
		assertNotNull(video);
	}

	@Test
	public void screenOffDisconnectsAndScreenOnReconnects() throws Exception {
		StandInCamera cam = camera("h264", "320x240");
		openVideoTab();
		add(R.id.img_video_add_one, 0, 0);
		// One session per logged-in camera.
		assertEquals(1, cam.getSessionCount());
		// Screen off must close the session and disable the channel; screen on must reconnect and
		// bring back a full 320x240 picture.
		video.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(100);
		waitFor(() -> cam.getSessionCount() == 0);
		assertFalse(enabled(0));
		video.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor(() -> cam.getSessionCount() == 1 && enabled(0) && decoded(0) > 2);
		assertPicture(frame(0), 320, 240);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Events go to the main activity in window coordinates and reach the surface through the
		// tab's view hierarchy.
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static File[] files(String kind, String ext) {
		// Files are kept by kind and then by camera address, here always 127.0.0.1.
		File dir = new File(AppState.savePath + "/" + kind + "/127.0.0.1");
		File[] found = dir.listFiles((d, name) -> name.endsWith(ext));
		// listFiles gives null when the folder does not exist yet, so an empty array is returned
		// instead.
		return found == null ? new File[0] : found;
	}
}
