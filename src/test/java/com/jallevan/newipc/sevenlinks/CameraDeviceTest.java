/*
 * Drives the app end to end against StandInCamera instances on loopback: storing cameras in the
 * device table, starting the app, and tapping rows, menus and dialogs as a user would. Logins run
 * on other threads, so waitFor alternates looper time with real sleeps until AppState shows the
 * expected slot state. stopAll logs every slot out, resets static flags and properties, waits for
 * StatusPoller threads, and only then stops the cameras. Slots are the four AppState indices;
 * loggedIn counts a slot as ready once its config is set and its login flag is cleared.
 */
package com.jallevan.newipc.sevenlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.jallevan.control.AppState;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.host.AppHost;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.function.ChangeDevInfoActivity;
import com.jallevan.newipc.sevenlinks.function.DevSetActivity;
import com.jallevan.sdk.FSApi;
import com.jallevan.standin.StandInCamera;
import com.jallevan.stream.StatusPoller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Cameras on loopback: LAN search and store, connect from the IPC list and its refusals, editing a
 * connected device, the camera texts read after login, user changes from the device settings, and
 * adding a stored camera on the Video tab.
 */
public class CameraDeviceTest extends AppHost {
	/**
	 * Every camera started through camera(), so stopAll can stop them all, including ones a test
	 * stopped itself.
	 */
	private final List<StandInCamera> cams = new ArrayList<>();
	/**
	 * Set by startApp through ipcTab or directly; ipcList needs it to switch tabs.
	 */
	private IpcMain main;

	@Before
	public void localOnly() {
		// the logo download of the start goes to loopback, where nothing answers
		System.setProperty("logo.server", "http://127.0.0.1:9");
	}

	@After
	public void stopAll() throws InterruptedException {
		// Every slot is logged out while the cameras still run, so the app's sessions end before
		// the cameras go away.
		for (int i = 0; i < 4; i++) {
			FSApi.usrLogOut(i);
		}
		AppState.isStarted = false;
		AppState.mustChangePassword = false;
		AppState.isGridView = false;
		System.clearProperty("standin.search.port");
		System.clearProperty("standin.search.ports");
		System.clearProperty("logo.server");
		// Waits up to 5 s for each StatusPoller thread to finish, so none still writes AppState
		// when the next test resets it.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof StatusPoller) {
				t.join(5000);
			}
		}
		for (StandInCamera cam : cams) {
			cam.stop();
		}
	}

	@Test
	public void lanSearchStoresCheckedCamera() throws Exception {
		StandInCamera cam = camera("--name", "Porch", "--type", "mj", "--uid", "SEARCH-1", "--search-port", "23400");
		// Points the app's LAN search at this camera's search port instead of the default one.
		System.setProperty("standin.search.port", Integer.toString(cam.getSearchPort()));
		System.setProperty("standin.search.ports", "1");
		IpcSet set = ipcTab();

		Dialog results = search(set);
		ListView found = results.findViewById(R.id.search_dialog_list_view);
		assertEquals(1, found.getCount());
		// Tapping a result toggles its check, shown by the checkbox icon on that row.
		shadowOf(found).performItemClick(0);
		idle(50);
		assertEquals(R.drawable.list_checkbox_yes, icon(found.getChildAt(0), R.id.show_list_state));
		// OK stores only checked results, closes the dialog, and refreshes the IPC list, as the
		// asserts below show.
		results.findViewById(R.id.bt_search_ok).performClick();
		idle(100);
		assertFalse(results.isShowing());
		DeviceInfo[] stored = storedDevices();
		assertEquals(1, stored.length);
		assertEquals("Porch", stored[0].devName);
		assertEquals("SEARCH-1", stored[0].uid);
		assertEquals(cam.getHttpPort(), stored[0].webPort);
		assertEquals(1, ((ListView) set.findViewById(R.id.deviceListView)).getCount());

		// the same camera found and confirmed again is reported, not stored twice
		results = search(set);
		shadowOf((ListView) results.findViewById(R.id.search_dialog_list_view)).performItemClick(0);
		results.findViewById(R.id.bt_search_ok).performClick();
		idle(100);
		// The duplicate is found by its uid, and the toast is the device name, three spaces, then
		// the message.
		assertEquals("Porch   " + set.getString(R.string.s_search_dev_uid_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, storedDevices().length);
	}

	@Test
	public void connectFromRowMenu() throws Exception {
		// The third field of --user is what the app later reads back as the account's permission,
		// as cameraTextsParsedAfterLogin shows.
		StandInCamera hall = camera("--name", "Hall", "--type", "h264", "--user", "admin:pass:2");
		StandInCamera den = camera("--name", "Den", "--type", "h264", "--user", "admin:pass:2");
		store("Hall", hall, 1, "admin", "pass");
		// Den is stored without an account, so connecting to it asks for one first.
		store("Den", den, 1, "", "");
		IpcSet set = ipcTab();

		// On a mobile network, connect is refused with a toast and no slot is taken.
		network(ConnectivityManager.TYPE_MOBILE);
		rowMenu(0, 0);
		assertEquals(set.getString(R.string.s_info_login_not_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(AppState.deviceConfigs[0]);

		network(ConnectivityManager.TYPE_WIFI);
		rowMenu(0, 0);
		assertTrue(waitFor(() -> loggedIn(0)));
		idle(100);
		assertEquals("Hall", AppState.deviceConfigs[0].devName);
		// The row icon turns online once slot 0 holds Hall.
		assertEquals(R.drawable.icon_online, icon(ipcList().getChildAt(0), R.id.DevList_Item_State));

		// a row stored without an account asks for one, and a wrong one removes the row
		rowMenu(1, 0);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username_login)).setText("admin");
		((EditText) login.findViewById(R.id.password_login)).setText("wrong");
		login.findViewById(R.id.bt_login_ok).performClick();
		// The slot is taken as soon as OK is pressed, before the camera answers.
		assertEquals("Den", AppState.deviceConfigs[1].devName);
		// The wrong password makes the app free slot 1 again.
		assertTrue(waitFor(() -> AppState.deviceConfigs[1] == null));
		idle(100);
		assertEquals("Den  " + set.getString(R.string.s_info_login_fail_user_pwd_error), ShadowToast.getTextOfLatestToast());
		// The failed row is deleted from the table and the list, leaving only Hall.
		DeviceInfo[] stored = storedDevices();
		assertEquals(1, stored.length);
		assertEquals("Hall", stored[0].devName);
		assertEquals(1, ipcList().getCount());
	}

	@Test
	public void ipcListShowsSnapshotOfCameraWithReservedPasswordCharacters() throws Exception {
		// The password holds an ampersand and a space; the snapshot arriving below shows that the
		// list's request carried it so that the camera accepted it.
		StandInCamera cam = camera("--name", "Porch", "--type", "h264", "--user", "admin:p&ss word:2");
		store("Porch", cam, 1, "admin", "p&ss word");
		ipcTab();
		assertTrue(waitFor(() -> AppState.frameList.size() == 1));
		// Each deviceList entry is a map; its "dev_frame" holds the snapshot picture.
		assertTrue(((Map<?, ?>) AppState.deviceList.get(0)).get("dev_frame") instanceof BitmapDrawable);
	}

	@Test
	public void cameraTextsParsedAfterLogin() throws Exception {
		StandInCamera mj = camera("--name", "Attic", "--type", "mj", "--motion", "0", "--user", "admin:pass:2", "--user", "guest:g:0");
		StandInCamera h264 = camera("--name", "Yard", "--type", "h264", "--product", "PX-3744", "--user", "admin:pass:2", "--user", "guest:g:0");
		// In these tests MJ cameras are stored with devType 0 and H.264 ones with 1.
		store("Attic", mj, 0, "admin", "pass");
		store("Yard", h264, 1, "admin", "pass");
		ipcTab();
		rowMenu(0, 0);
		assertTrue(waitFor(() -> loggedIn(0)));
		rowMenu(1, 0);
		assertTrue(waitFor(() -> loggedIn(1)));

		// MJ: permission, then motion config with the accounts, then the state text
		assertTrue(waitFor(() -> !AppState.deviceInfos[0].patrolRate.equals("")));
		assertEquals("2", AppState.deviceInfos[0].permission);
		assertEquals("0", AppState.motionConfigs[0].motionArmed);
		assertEquals("guest", AppState.userConfigs[0].user2Name);
		assertEquals("g", AppState.userConfigs[0].user2Password);
		assertEquals("10", AppState.deviceInfos[0].patrolRate);
		// H.264: permission at login, then the user list, then the device info
		assertTrue(waitFor(() -> !AppState.deviceInfos[1].productName.equals("")));
		assertEquals("2", AppState.deviceInfos[1].permission);
		assertEquals("PX-3744", AppState.deviceInfos[1].productName);
		assertTrue(AppState.deviceInfos[1].highRes);
		assertEquals("Yard", AppState.deviceInfos[1].devName);
		assertEquals("admin", AppState.userConfigs[1].user1Name);
		assertEquals("guest", AppState.userConfigs[1].user2Name);
		assertEquals("0", AppState.userConfigs[1].user2Privilege);
	}

	@Test
	public void mjUserChangeFromDeviceSettings() throws Exception {
		StandInCamera cam = camera("--name", "Shed", "--type", "mj", "--user", "admin:pass:2");
		store("Shed", cam, 0, "admin", "pass");
		ipcTab();
		rowMenu(0, 0);
		// Waiting for userConfigs as well, because the change screen later fills its name field
		// from the accounts read after login.
		assertTrue(waitFor(() -> loggedIn(0) && AppState.userConfigs[0] != null));

		rowMenu(0, 2);
		// nextStarted only peeks, so startNext can still take this intent.
		assertEquals(DevSetActivity.class.getName(), nextStarted());
		DevSetActivity settings = startNext(DevSetActivity.class);
		settings.findViewById(R.id.view_dev_setting_change_user_password).performClick();
		assertEquals(ChangeDevInfoActivity.class.getName(), nextStarted());
		ChangeDevInfoActivity change = startNext(ChangeDevInfoActivity.class);
		assertEquals("admin", ((EditText) change.findViewById(R.id.edit_change_name)).getText().toString());
		((EditText) change.findViewById(R.id.edit_change_password)).setText("pass");
		((CheckBox) change.findViewById(R.id.checkBox_change_username)).setChecked(true);
		((CheckBox) change.findViewById(R.id.checkBox_change_password)).setChecked(true);
		((EditText) change.findViewById(R.id.edit_change_new_name)).setText("boss");
		// A refused character that the user deletes again at once leaves the field empty.
		EditText newPassword = change.findViewById(R.id.edit_change_new_password);
		newPassword.append("&");
		newPassword.getText().clear();
		idle(200);
		assertEquals("", newPassword.getText().toString());
		newPassword.setText("n3w");
		((EditText) change.findViewById(R.id.edit_change_confirm_password)).setText("n3w");
		change.findViewById(R.id.bt_change_user_info_ok).performClick();
		// The latest dialog after OK is the saving dialog, kept so the wait below can see it
		// close.
		Dialog saving = ShadowDialog.getLatestDialog();

		assertTrue(waitFor(() -> "n3w".equals(cam.getPassword("boss"))));
		// The account was renamed, not added: the old name has no password on the camera any more.
		assertNull(cam.getPassword("admin"));
		// once the camera took it, the app logs in again with the new account and keeps it
		assertTrue(waitFor(() -> !saving.isShowing() && loggedIn(0)));
		assertEquals("boss", AppState.deviceConfigs[0].userName);
		assertEquals("boss", storedDevices()[0].userName);
		assertEquals("n3w", storedDevices()[0].passWord);
	}

	@Test
	public void h264AdminWithoutPasswordIsForcedToChange() throws Exception {
		// Started without --user and stored as admin with an empty password, which leads the app
		// into the forced change.
		StandInCamera cam = camera("--name", "Gate", "--type", "h264");
		store("Gate", cam, 1, "admin", "");
		ipcTab();
		rowMenu(0, 0);
		assertTrue(waitFor(() -> loggedIn(0) && AppState.userConfigs[0] != null));

		// message 130 opened the forced change
		assertEquals(ChangeDevInfoActivity.class.getName(), nextStarted());
		ChangeDevInfoActivity change = startNext(ChangeDevInfoActivity.class);
		assertEquals(View.VISIBLE, change.findViewById(R.id.view_force_change_username_password_notice).getVisibility());
		// In the forced change, the checkboxes that choose what to change are hidden and the
		// notice is shown.
		assertEquals(View.GONE, change.findViewById(R.id.view_change_user_info_check_box).getVisibility());
		((EditText) change.findViewById(R.id.edit_change_new_name)).setText("owner");
		((EditText) change.findViewById(R.id.edit_change_new_password)).setText("s3cret");
		((EditText) change.findViewById(R.id.edit_change_confirm_password)).setText("s3cret");
		change.findViewById(R.id.bt_change_user_info_ok).performClick();
		Dialog saving = ShadowDialog.getLatestDialog();

		assertTrue(waitFor(() -> "s3cret".equals(cam.getPassword("owner"))));
		// once the camera took it, the app logs in again with the new account and keeps it
		assertTrue(waitFor(() -> !saving.isShowing() && loggedIn(0)));
		assertFalse(AppState.mustChangePassword);
		assertEquals("owner", storedDevices()[0].userName);
		assertEquals("s3cret", storedDevices()[0].passWord);
	}

	@Test
	public void videoTabAddLogsStoredCameraIn() throws Exception {
		StandInCamera lobby = camera("--name", "Lobby", "--type", "h264", "--user", "admin:pass:2");
		StandInCamera stairs = camera("--name", "Stairs", "--type", "mj", "--user", "admin:pass:2");
		store("Lobby", lobby, 1, "admin", "pass");
		store("Stairs", stairs, 0, "admin", "pass");
		// startApp directly rather than ipcTab, since this test works on the Video tab.
		main = startApp();
		network(ConnectivityManager.TYPE_WIFI);
		VideoMain video = (VideoMain) main.getLocalActivityManager().getActivity("ivideo");

		video.findViewById(R.id.img_video_add_one).performClick();
		// The single-view add button fills the first slot with the chosen stored camera.
		pickStored(0);
		assertTrue(waitFor(() -> loggedIn(0)));
		assertEquals("Lobby", AppState.deviceConfigs[0].devName);
		// One session on the camera shows the login was done once.
		assertEquals(1, lobby.getSessionCount());

		// in the four-channel view each empty channel has its own add button
		video.findViewById(R.id.model_image).performClick();
		View third = video.findViewById(R.id.img_video_add_four_3);
		assertEquals(View.VISIBLE, third.getVisibility());
		third.performClick();
		// the add dialog marks the camera that holds a slot as online
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.list_video_add_dialog);
		idle(50);
		// Row 0 is Lobby, already in slot 0, so online; Stairs holds no slot yet.
		assertEquals(R.drawable.icon_online, icon(rows.getChildAt(0), R.id.video_add_list_item_state));
		assertEquals(R.drawable.icon_offline, icon(rows.getChildAt(1), R.id.video_add_list_item_state));
		pickStored(1);
		// The third channel's button fills slot 2 and leaves slot 1 empty.
		assertTrue(waitFor(() -> loggedIn(2)));
		assertEquals("Stairs", AppState.deviceConfigs[2].devName);
		assertNull(AppState.deviceConfigs[1]);
	}

	@Test
	@Config(qualifiers = "h1200dp") // all seven rows laid out
	public void otherLoginResultsFreeTheSlotAndKeepTheRow() throws Exception {
		// The camera takes one session at a time; kid is a second account with permission 0.
		StandInCamera barn = camera("--name", "Barn", "--type", "h264", "--max-sessions", "1",
				"--user", "admin:pass:2", "--user", "kid:k:0:off");
		StandInCamera den = camera("--name", "Den", "--type", "h264", "--user", "admin:pass:2");
		StandInCamera gone = camera("--name", "Gone", "--type", "h264", "--user", "admin:pass:2");
		// the same camera again under another uid is another row and another slot
		store("Barn", barn, 1, "admin", "pass");
		// Kid and Loft reuse Barn's address and ports under their own uids, so the duplicate check
		// by uid lets them in as separate rows.
		store("Kid", barn, "KID", 1, "kid", "k");
		store("Loft", barn, "LOFT", 1, "admin", "pass");
		store("Gone", gone, 1, "admin", "pass");
		store("Den", den, 1, "admin", "pass");
		store("Den2", den, "D2", 1, "admin", "pass");
		store("Den3", den, "D3", 1, "admin", "pass");
		// Stopped before the app starts, so Gone's row points at a port where nothing answers.
		gone.stop();
		IpcSet set = ipcTab();
		// Barn takes slot 0 and the camera's only session.
		connect(0, 0);

		refused(1, "Kid", set.getString(R.string.s_info_login_fail_access_deny));
		// Same camera and account as Barn, but its one session is in use, so the camera refuses
		// with too many users.
		refused(2, "Loft", set.getString(R.string.s_info_login_fail_exceed_max_user));
		assertEquals(1, barn.getSessionCount());
		refused(3, "Gone", set.getString(R.string.s_info_login_fail_connect_fail));
		// Unlike the wrong password in connectFromRowMenu, these refusals keep every stored row.
		assertEquals(7, storedDevices().length);
		assertEquals(7, ipcList().getCount());

		// with four slots in use a fifth connect is refused before any slot is touched
		connect(4, 1);
		connect(5, 2);
		connect(6, 3);
		rowMenu(1, 0);
		assertEquals(set.getString(R.string.s_info_dev_login_num_max), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editingConnectedAccountLogsInAgainOnItsSlot() throws Exception {
		// With one session allowed, the guest login can only succeed if the admin session was
		// ended first.
		StandInCamera cam = camera("--name", "Hall", "--type", "h264", "--max-sessions", "1",
				"--user", "admin:pass:2", "--user", "guest:g:0");
		store("Hall", cam, 1, "admin", "pass");
		ipcTab();
		connect(0, 0);

		rowMenu(0, 1);
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.edit_add_username)).setText("guest");
		((EditText) edit.findViewById(R.id.edit_add_password)).setText("g");
		edit.findViewById(R.id.bt_addok).performClick();
		assertFalse(edit.isShowing());
		// the old session is logged out first, so the camera's one session is the guest's
		assertTrue(waitFor(() -> loggedIn(0) && "0".equals(AppState.deviceInfos[0].permission)));
		assertEquals("guest", AppState.deviceConfigs[0].userName);
		assertEquals(1, cam.getSessionCount());
		DeviceInfo stored = storedDevices()[0];
		assertEquals("guest", stored.userName);
		assertEquals("g", stored.passWord);
	}

	// ---- helpers ----

	private void connect(int row, int slot) {
		rowMenu(row, 0);
		assertTrue(waitFor(() -> loggedIn(slot)));
	}

	/** Connects a row into slot 1, waits for the app to free the slot again and checks its message. */
	private void refused(int row, String name, String message) {
		// Slot 0 is held by Barn, so a new connect goes into slot 1, the lowest free one.
		rowMenu(row, 0);
		assertTrue(waitFor(() -> AppState.deviceConfigs[1] == null));
		idle(100);
		// Login failures toast the name, two spaces, then the message.
		assertEquals(name + "  " + message, ShadowToast.getTextOfLatestToast());
	}

	private StandInCamera camera(String... args) throws Exception {
		StandInCamera cam = new StandInCamera(args);
		cam.start();
		cams.add(cam);
		return cam;
	}

	private IpcSet ipcTab() {
		main = startApp();
		network(ConnectivityManager.TYPE_WIFI);
		// "iipc" is the tab id of the IPC list activity inside IpcMain.
		return (IpcSet) main.getLocalActivityManager().getActivity("iipc");
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity checks in the app read this active network, so the test picks wifi or
		// mobile.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Scans from the IPC tab and returns the result dialog shown after the progress dialog. */
	private static Dialog search(IpcSet set) {
		set.findViewById(R.id.img_scan).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The progress dialog stays the latest until the result dialog replaces it.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != progress));
		assertFalse(progress.isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Goes to the IPC tab (a login moves to the Video tab) and returns its device list. */
	private ListView ipcList() {
		((RadioButton) main.findViewById(R.id.radio_button1)).setChecked(true);
		idle(50);
		// Looked up again each time, since tab switches can change the activity's view state.
		return main.getLocalActivityManager().getActivity("iipc").findViewById(R.id.deviceListView);
	}

	/** Taps a device row and picks an entry of its menu (0 connect, 2 settings when offered). */
	private void rowMenu(int row, int item) {
		shadowOf(ipcList()).performItemClick(row);
		idle(50);
		// The tap opens the row's menu as the latest dialog; item picks the entry by index.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle(50);
	}

	/** Picks a stored camera in the Video tab's add dialog. */
	private static void pickStored(int row) {
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView devices = pick.findViewById(R.id.list_video_add_dialog);
		// Every caller has exactly two stored cameras, so this also checks the dialog lists the
		// whole table.
		assertEquals(2, devices.getCount());
		shadowOf(devices).performItemClick(row);
		// A pick closes the dialog at once, before any login result.
		assertFalse(pick.isShowing());
	}

	/** A slot holds a camera whose login has finished (the app clears isLoggingIn then). */
	private static boolean loggedIn(int slot) {
		// deviceConfigs is set when a login starts, so isLoggingIn must be cleared too.
		return AppState.deviceConfigs[slot] != null && !AppState.isLoggingIn[slot];
	}

	private static int icon(View row, int id) {
		// getCreatedFromResId gives the resource id the drawable came from, so it compares
		// directly with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String nextStarted() {
		// Peeks without removing, unlike getNextStartedActivity in startNext.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName();
	}

	private static void store(String name, StandInCamera cam, int type, String user, String pwd) {
		// An empty uid means the table's duplicate check goes by ip and web port.
		store(name, cam, "", type, user, pwd);
	}

	private static void store(String name, StandInCamera cam, String uid, int type, String user, String pwd) {
		DeviceInfo d = new DeviceInfo();
		d.uid = uid;
		d.devName = name;
		d.devType = type;
		d.ip = "127.0.0.1";
		d.webPort = cam.getHttpPort();
		d.mediaPort = cam.getMediaPort();
		d.userName = user;
		d.passWord = pwd;
		// A new DAO on the singleton helper, closed after the insert; the insert's duplicate
		// result is ignored.
		DevListDao dao = new DevListDao(DevListDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
		dao.insertDev(d);
		dao.close();
	}

	private static DeviceInfo[] storedDevices() {
		DevListDao dao = new DevListDao(DevListDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
		DeviceInfo[] all = dao.getAllDevs();
		dao.close();
		// getAllDevs gives null for an empty table, so callers always get an array.
		return all == null ? new DeviceInfo[0] : all;
	}

	/** Runs the main looper until done, for up to about 20 s; each 50 ms of looper time also passes for real. */
	private static boolean waitFor(BooleanSupplier done) {
		// At most 200 rounds, each advancing the looper 50 ms and sleeping 60 ms of real time, so
		// camera and login threads can run between looper steps.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle(50);
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set for the caller; the loop goes on waiting.
				Thread.currentThread().interrupt();
			}
		}
		// Checked once more so a condition met in the last round still counts.
		return done.getAsBoolean();
	}
}


