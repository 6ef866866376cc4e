/*
 * Robolectric tests of the More tab that go through openFromMore each time. It checks
 * radio_button3 on the IpcMain returned by startApp, clicks an entry in the tab activity held
 * under "iabout", and takes the started screen from startNext. The first test drives the
 * mobile-data switch. It checks the shared static AppState.isMobileDataAllowed, the switch icon,
 * the last broadcast and the "data" preferences, including across a second start. The second test
 * writes a 200 x 50 logo under AppState.savePath before About opens, then checks the shown bitmap
 * and the back button.
 */
package com.jallevan.newipc.sevenlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.jallevan.control.AppState;
import com.jallevan.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/** The More tab: the mobile-data switch in the settings, and About. */
public class MoreTest extends AppHost {

	@Test
	public void mobileDataSwitchTogglesAndIsKeptForTheNextStart() {
		SetActivity settings = openFromMore(startApp(), R.id.view_more_0, SetActivity.class);
		// The icon shows "on" while mobile data is not allowed (AppState.isMobileDataAllowed false).
		assertEquals(R.drawable.icon_state_on, icon(settings));

		// One click flips the static flag to true, swaps the icon to icon_state_off and sends a
		// broadcast. Only the last entry of the broadcast list is checked, because the list holds
		// every broadcast sent during the test.
		settings.findViewById(R.id.img_setting_3g).performClick();
		assertTrue(AppState.isMobileDataAllowed);
		assertEquals(R.drawable.icon_state_off, icon(settings));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.fos.3g", sent.get(sent.size() - 1).getAction());

		// A new start reads the stored switch back.
		AppState.isMobileDataAllowed = false;
		// The flag was reset to false just above, so the true asserted after this second start can
		// only come from the value the first click stored.
		settings = openFromMore(startApp(), R.id.view_more_0, SetActivity.class);
		assertTrue(AppState.isMobileDataAllowed);
		assertEquals(R.drawable.icon_state_off, icon(settings));

		// The second click sets the flag back to false and must write false under "3g". The
		// default true passed to getBoolean makes the assertion fail if the key was never written.
		settings.findViewById(R.id.img_setting_3g).performClick();
		assertFalse(AppState.isMobileDataAllowed);
		assertFalse(settings.getSharedPreferences("data", Activity.MODE_PRIVATE).getBoolean("3g", true));
	}

	/**
	 * Native graphics mode makes Bitmap.compress and the later decode real, so the drawable's
	 * width can be checked against the 200 pixels written here.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aboutShowsTheKeptLogoAndItsBackCloses() throws Exception {
		IpcMain main = startApp();
		// The file must exist before About opens, because the width asserted below is that of this
		// 200 x 50 bitmap.
		try (FileOutputStream out = new FileOutputStream(AppState.savePath + "/.Logo/logo_us.jpg")) {
			Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		AboutActivity about = openFromMore(main, R.id.view_more_2, AboutActivity.class);
		ImageView logo = about.findViewById(R.id.img_about_logo);
		assertEquals(200, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		about.findViewById(R.id.img_about_back).performClick();
		assertTrue(about.isFinishing());
	}

	/**
	 * The tab's activity is looked up under tag "iabout" only after idle(100) following the radio
	 * switch. The returned activity is whatever startNext yields for the requested screen class.
	 */
	private <T extends Activity> T openFromMore(IpcMain main, int entry, Class<T> screen) {
		((RadioButton) main.findViewById(R.id.radio_button3)).setChecked(true);
		idle(100);
		main.getLocalActivityManager().getActivity("iabout").findViewById(entry).performClick();
		return startNext(screen);
	}

	/**
	 * Returns the resource id the switch icon's drawable was created from, read through its
	 * Robolectric shadow, so the test compares R.drawable ids instead of pixels.
	 */
	private static int icon(SetActivity settings) {
		ImageView view = settings.findViewById(R.id.img_setting_3g);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
