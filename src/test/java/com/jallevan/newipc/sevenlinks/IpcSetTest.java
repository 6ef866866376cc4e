/*
 * Drives the IPC tab of the app started by startApp through its view ids: the add form's refusal
 * toasts, a valid device reaching both the device database and the list, and a stored device's row
 * menu editing and deleting it. Every helper reads results back through the widgets or a fresh
 * DevListDao, so the assertions see what the app stored. pressOk clears the toast shadow before
 * each click, so a null result means the save showed no toast at all.
 */
package com.jallevan.newipc.sevenlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.host.AppHost;
import com.jallevan.model.DeviceInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The IPC tab: the add form's checks and save, and a stored device's row menu. */
public class IpcSetTest extends AppHost {

	@Test
	public void addFormRefusesBadInputWithItsMessage() {
		IpcSet ipc = ipcTab(startApp());
		// The add button shows the form. Each case below clears the previous fault and brings in
		// the next one, so each toast shows which check runs first: empty address, then address
		// format, then port digits, then empty port.
		ipc.findViewById(R.id.img_add).performClick();

		assertEquals(ipc.getString(R.string.s_add_ip_null), save(ipc, "", ""));
		// The address spinner starts on "IP", so the address must be a valid IPv4.
		assertEquals(ipc.getString(R.string.s_add_ip_format_error), save(ipc, "192.168.1.300", "88"));
		// The port field takes digits only; full-width digits ("８８") pass its 65535 watcher (Java
		// parses them) but not the save check for [0-9].
		assertEquals(ipc.getString(R.string.s_add_webport_format_error), save(ipc, "192.168.1.10", "\uFF18\uFF18"));
		assertEquals(ipc.getString(R.string.s_add_webport_is_null), save(ipc, "192.168.1.10", ""));
		// getAllDevs gives null rather than an empty array when no row is stored, so none of the
		// refused saves wrote anything.
		assertNull(storedDevices());
	}

	@Test
	public void savedDeviceIsListedAndTheSameAddressAgainIsRefused() {
		IpcSet ipc = ipcTab(startApp());
		ipc.findViewById(R.id.img_add).performClick();
		text(ipc, R.id.edit_add_dev_name, "Door");
		text(ipc, R.id.edit_add_method, "192.168.1.10");
		// Both port fields clamp what is typed to 65535.
		assertEquals("65535", text(ipc, R.id.edit_add_http_port, "70000"));
		assertEquals("65535", text(ipc, R.id.edit_add_media_port, "99999"));
		// Null here means no toast: a successful save is silent.
		assertNull(pressOk(ipc));

		// The stored ports are the clamped values, so the clamp changes the saved data and not
		// only the screen.
		DeviceInfo stored = storedDevices()[0];
		assertEquals("192.168.1.10", stored.ip);
		assertEquals(65535, stored.webPort);
		assertEquals(65535, stored.mediaPort);
		// The form is emptied and the list is back, showing the new row.
		assertEquals(View.GONE, ipc.findViewById(R.id.addview).getVisibility());
		ListView list = ipc.findViewById(R.id.deviceListView);
		assertEquals(1, list.getCount());
		assertEquals("Door", rowText(list, 0, R.id.DevList_Item_DevName));
		assertEquals("192.168.1.10", rowText(list, 0, R.id.DevList_Item_DevIp));

		// The same address is refused even under a new name; the toast is the typed name, three
		// spaces, then the message.
		ipc.findViewById(R.id.img_add).performClick();
		text(ipc, R.id.edit_add_dev_name, "Door 2");
		assertEquals("Door 2   " + ipc.getString(R.string.s_search_dev_ip_exist),
				save(ipc, "192.168.1.10", "65535"));
		// Still one row, so the duplicate was not stored.
		assertEquals(1, storedDevices().length);
	}

	@Test
	public void rowMenuEditsAndDeletesTheStoredDevice() {
		// The device is stored before the app starts, so the tab lists it when it first loads.
		DeviceInfo door = new DeviceInfo();
		door.devType = 1;
		door.devName = "Door";
		door.ip = "192.168.1.10";
		door.webPort = 88;
		door.mediaPort = 88;
		dao().insertDev(door);
		IpcSet ipc = ipcTab(startApp());
		ListView list = ipc.findViewById(R.id.deviceListView);

		// A tap on a row opens the same menu as a long press.
		shadowOf(list).performItemClick(0);
		// The edit item opens a dialog filled from the stored row, checked here through its
		// address field.
		chooseMenuItem(ipc.getString(R.string.s_menu_eidt));
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("192.168.1.10", ((EditText) edit.findViewById(R.id.edit_add_method)).getText().toString());
		((EditText) edit.findViewById(R.id.edit_add_dev_name)).setText("Garage");
		edit.findViewById(R.id.bt_addok).performClick();
		// The save and the list refresh run on the main looper, so it is idled before the database
		// and the row are read.
		idle(100);
		assertEquals("Garage", storedDevices()[0].devName);
		// The edit keeps the port of 88 that the dialog was filled with.
		assertEquals(88, storedDevices()[0].webPort);
		assertEquals("Garage", rowText(list, 0, R.id.DevList_Item_DevName));

		shadowOf(list).performItemClick(0);
		chooseMenuItem(ipc.getString(R.string.s_menu_delete));
		// The delete toast has the same form as the duplicate one: the name, three spaces, the
		// message.
		assertEquals("Garage   " + ipc.getString(R.string.s_menu_delete_ok), ShadowToast.getTextOfLatestToast());
		assertNull(storedDevices());
		assertEquals(0, list.getCount());
	}

	private static IpcSet ipcTab(IpcMain main) {
		// The tab runs as an embedded activity under the main activity's LocalActivityManager,
		// registered under the id "iipc".
		return (IpcSet) main.getLocalActivityManager().getActivity("iipc");
	}

	/** Fills address and HTTP port, presses OK and returns the toast it gave, if any. */
	private static String save(IpcSet ipc, String address, String httpPort) {
		text(ipc, R.id.edit_add_method, address);
		text(ipc, R.id.edit_add_http_port, httpPort);
		return pressOk(ipc);
	}

	private static String pressOk(IpcSet ipc) {
		// Cleared first, so a toast left from an earlier step is never returned for a click that
		// showed none.
		ShadowToast.reset();
		ipc.findViewById(R.id.bt_set_add_ok).performClick();
		// Lets the click's posted work run before the toast is read.
		idle(100);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types into a field and returns what the field then holds. */
	private static String text(IpcSet ipc, int id, String value) {
		EditText field = ipc.findViewById(id);
		field.setText(value);
		return field.getText().toString();
	}

	private static String rowText(ListView list, int position, int id) {
		// Idles first so the adapter's rows are laid out; getChildAt counts visible children,
		// which matches the position only while the list is scrolled to the top.
		idle(100);
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static DevListDao dao() {
		return new DevListDao(DevListDbHelper.getInstance(RuntimeEnvironment.getApplication())
				.getWritableDatabase());
	}

	private static DeviceInfo[] storedDevices() {
		DevListDao dao = dao();
		DeviceInfo[] all = dao.getAllDevs();
		// The array is read before close, so the returned rows outlive the DAO.
		dao.close();
		return all;
	}
}
