/*
 * A Robolectric test, run in native graphics mode so the screens can be drawn to PNG files, of the
 * app's start and exit. It walks IpcMain's four tabs by checking each radio button in turn. For
 * each tab it asserts the current tab tag and the class of the activity the local activity manager
 * holds for that tag, then saves a screenshot. It then sends a Back key down, confirms the exit
 * dialog, and checks that the process was killed and the shared AppState.isStarted flag was
 * cleared.
 */
package com.jallevan.newipc.sevenlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.jallevan.control.AppState;
import com.jallevan.host.AppHost;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/**
 * The start: splash, then IpcMain with its four tabs, each tab's screen written to a PNG in
 * target/screens; Back asks before exit.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppHost {

	@Test
	public void splashHandsOverToFourTabs() throws Exception {
		IpcMain main = startApp();
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		// IpcMain opens on the IPC tab.
		assertTrue(main.getLocalActivityManager().getActivity("iipc") instanceof IpcSet);

		// The three arrays are parallel: index i pairs a tab tag with its radio button and the
		// activity class that tab must hold, for example i = 3 gives "iabout", radio_button3 and
		// MoreMain.
		String[] tags = {"ivideo", "iipc", "imedia", "iabout"};
		int[] buttons = {R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3};
		Class<?>[] tabs = {VideoMain.class, IpcSet.class, MediaMain.class, MoreMain.class};
		// The folder is made absolute so the printed path locates the PNGs whatever the working
		// directory of the test run.
		File folder = new File("target/screens").getAbsoluteFile();
		for (int i = 0; i < 4; i++) {
			((RadioButton) main.findViewById(buttons[i])).setChecked(true);
			idle(100);
			Activity tab = main.getLocalActivityManager().getActivity(tags[i]);
			assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
			assertEquals(tabs[i], tab.getClass());
			// File names carry the index and the class, for example tab1-IpcSet.png, so the four
			// images sort in tab order.
			screenshot(main, new File(folder, "tab" + i + "-" + tabs[i].getSimpleName() + ".png"));
		}
		System.out.println("Screens of the four tabs: " + folder);

		// Back asks before exit; confirming ends the process.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The latest dialog Robolectric saw is taken as the exit prompt opened by the Back key
		// just above; it must be showing before its OK button is clicked.
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.bt_exit_ok).performClick();
		// ShadowProcess records the kill instead of ending the test JVM, so both the kill and the
		// cleared start flag can still be asserted afterwards.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(AppState.isStarted);
	}
}
