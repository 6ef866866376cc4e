/*
 * Base class for app-level tests under Robolectric, with the custom shadows of HostShadows
 * installed. Before each test it resets the static app state and database singletons; after each
 * test it ends any open surfaces. startApp and startNext build the activities that the app asked
 * the system to start, idling the main looper so posted work runs, and the menu helpers drive list
 * rows and context menus. screen composes SurfaceView pictures under the drawn window, and
 * screenshot writes that to a PNG.
 */
package com.jallevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jallevan.control.AppState;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.db.ImagePathDbHelper;
import com.jallevan.db.MessageDbHelper;
import com.jallevan.db.VideoPathDbHelper;
import com.jallevan.newipc.sevenlinks.IpcMain;
import com.jallevan.newipc.sevenlinks.LoadActivity;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's host under Robolectric, for the tests and the start: launches the splash, hands over
 * to IpcMain as the system would, and draws screens into PNG files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.TabActivityShadow.class, HostShadows.TabHostShadow.class,
		HostShadows.TabSpecShadow.class, HostShadows.SdkSandboxShadow.class, HostShadows.SurfaceViewShadow.class})
public abstract class AppHost {

	@Before
	public void resetAppState() {
		// Robolectric keeps static fields between tests of one run, and a new application
		// gets new database files, so the shared state of the app starts over for each test.
		for (Class<?> helper : new Class<?>[] {DevListDbHelper.class, ImagePathDbHelper.class,
				MessageDbHelper.class, VideoPathDbHelper.class}) {
			ReflectionHelpers.setStaticField(helper, "instance", null);
		}
		// Four slots: each of the three AppState arrays is indexed by slot 0 to 3.
		for (int i = 0; i < 4; i++) {
			AppState.deviceConfigs[i] = null;
			AppState.deviceInfos[i] = null;
			AppState.isLoggingIn[i] = false;
		}
		AppState.deviceList.clear();
		AppState.frameList.clear();
		// The host's external storage is mounted, as on a phone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// Surfaces stay alive across a test; destroying them here makes their callbacks stop before
	// the next test builds its own.
	@After
	public void closeSurfaces() {
		HostShadows.SurfaceViewShadow.destroySurfaces();
	}

	/** Runs the splash and returns the started IpcMain with its tabs. */
	protected IpcMain startApp() {
		// setup runs the splash through create, start and resume; idling 400 ms of looper time
		// lets its posted work run, including the request for the next activity read below.
		Robolectric.buildActivity(LoadActivity.class).setup();
		idle(400);
		// getNextStartedActivity removes the intent it returns, so a later startNext sees the
		// request after this one.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		IpcMain main = Robolectric.buildActivity(IpcMain.class, next).setup().get();
		idle(100);
		return main;
	}

	/** Builds and starts the activity that the app asked for last, which must be of this type. */
	protected <T extends Activity> T startNext(Class<T> type) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Comparing class names, or null when nothing was started, makes a failure show what was
		// started instead.
		Assert.assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, next).setup().get();
		idle(100);
		return activity;
	}

	/** Puts external storage in a new empty folder, so the app makes its save folder there on start. */
	protected static File mountStorage() {
		// A temp folder of this run, so each call starts with an empty sdcard folder.
		File sdcard = new File(RuntimeEnvironment.getTempDirectory().create("storage").toFile(), "sdcard");
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return sdcard;
	}

	/** Long-presses a row of a list, which opens the row's context menu. */
	protected static void longPress(ListView list, int position) {
		// getChildAt counts only laid-out rows, so the list position is offset by the first
		// visible one; a row off screen gives null here.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle(100);
	}

	/** Picks the entry with this title in the context menu that is open. */
	protected static void chooseMenuItem(String title) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are matched by their adapter item's text, so the title must equal the shown
			// string exactly.
			if (title.equals(items.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				idle(100);
				return;
			}
		}
		// Reached only when no entry has that title, so a renamed menu entry fails here instead of
		// clicking the wrong item.
		throw new AssertionError("no menu entry " + title);
	}

	protected static void idle(long millis) {
		// Advances the paused main looper's clock and runs the tasks due within it; no real time
		// passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The activity's window as the screen shows it: surfaces' pictures under the views. */
	protected static Bitmap screen(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// createBitmap refuses a zero width or height, so a window not yet laid out still gives a
		// 1 by 1 bitmap.
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap window = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(window));
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		// Surfaces are drawn first and the window on top; SurfaceViewShadow clears its own area
		// when drawn, so the surface picture shows through that hole.
		HostShadows.SurfaceViewShadow.drawSurfaces(root, canvas);
		canvas.drawBitmap(window, 0, 0, null);
		return screen;
	}

	protected static File screenshot(Activity activity, File file) throws IOException {
		Bitmap bitmap = screen(activity);
		// The target folder may not exist yet; PNG is lossless, so the quality 100 has no effect.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
