/*
 * Exercises the Media tab: a snapshot folder is made under AppState.savePath and browsed in
 * MediaFileActivity, whose rows are full paths, with renaming and deleting through the long-press
 * menu; then the FileActivity picker sets a new save folder, which is shown, kept in the "data"
 * preferences under save_path, and put back by the default button. position idles before
 * searching, so the list reflects the latest change.
 */
package com.jallevan.newipc.sevenlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jallevan.control.AppState;
import com.jallevan.host.AppHost;
import com.jallevan.newipc.sevenlinks.function.FileActivity;
import com.jallevan.newipc.sevenlinks.function.MediaFileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The Media tab: browsing the snapshot folders, renaming and deleting a file, the save folder. */
public class MediaTest extends AppHost {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void snapshotFolderIsBrowsedAndItsFilesRenamedAndDeleted() throws Exception {
		// mountStorage runs before startApp; the second test shows the default save path lies
		// under the storage it returns.
		mountStorage();
		MediaMain media = mediaTab(startApp());
		File camera = new File(AppState.savePath + "/Image/192.168.1.10");
		camera.mkdirs();
		// A real 320x240 JPEG so its row can show a picture; b.jpg is left empty and notes has no
		// extension.
		Bitmap snapshot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		snapshot.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(new File(camera, "a.jpg"))) {
			snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		new File(camera, "b.jpg").createNewFile();
		new File(camera, "notes").createNewFile();

		media.findViewById(R.id.view_media_snap).performClick();
		MediaFileActivity files = startNext(MediaFileActivity.class);
		ListView list = files.getListView();
		// The list opens in the save path's Image folder, shown with a trailing slash, and its
		// rows are full paths.
		assertEquals(AppState.savePath + "/Image/", shownPath(files));
		assertEquals(camera.getPath(), list.getItemAtPosition(0));

		// A tap on a folder opens it.
		shadowOf(list).performItemClick(0);
		idle(100);
		assertEquals(camera.getPath(), shownPath(files));
		// Three rows: a.jpg, b.jpg and notes.
		assertEquals(3, list.getCount());
		// A snapshot's row shows its picture at a quarter of its size.
		ImageView picture = list.getChildAt(position(list, "a.jpg")).findViewById(R.id.image_file_image);
		// 320 divided by 4 gives 80 pixels wide.
		assertEquals(80, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		// Rename shows the name without its extension and keeps the extension.
		longPress(list, position(list, "a.jpg"));
		chooseMenuItem(files.getString(R.string.s_menu_rename));
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText name = rename.findViewById(R.id.edit_rename);
		// The field is filled with "a" from a.jpg.
		assertEquals("a", name.getText().toString());
		// A refused character that the user deletes again at once leaves the field empty.
		name.append("?");
		name.getText().clear();
		idle(200);
		assertEquals("", name.getText().toString());
		// Another file's name is refused: nothing is overwritten and the dialog stays open.
		name.setText("b");
		rename.findViewById(R.id.bt_rename_ok).performClick();
		idle(100);
		assertTrue(rename.isShowing());
		assertTrue(new File(camera, "a.jpg").exists());
		// b.jpg is still the empty file, so it was not replaced.
		assertEquals(0, new File(camera, "b.jpg").length());
		name.setText("front");
		rename.findViewById(R.id.bt_rename_ok).performClick();
		idle(100);
		// The .jpg extension is added back to the typed name.
		assertTrue(new File(camera, "front.jpg").exists());
		assertFalse(new File(camera, "a.jpg").exists());
		assertTrue(position(list, "front.jpg") >= 0);

		// A file without an extension shows and keeps its whole name.
		longPress(list, position(list, "notes"));
		chooseMenuItem(files.getString(R.string.s_menu_rename));
		rename = ShadowDialog.getLatestDialog();
		name = rename.findViewById(R.id.edit_rename);
		assertEquals("notes", name.getText().toString());
		name.setText("memo");
		rename.findViewById(R.id.bt_rename_ok).performClick();
		idle(100);
		// No extension is added to a name that had none.
		assertTrue(new File(camera, "memo").exists());

		longPress(list, position(list, "b.jpg"));
		chooseMenuItem(files.getString(R.string.s_menu_delete));
		Dialog delete = ShadowDialog.getLatestDialog();
		// Delete asks first, in a dialog that uses the exit dialog's text and OK ids.
		assertEquals(files.getString(R.string.s_dialog_delete_message),
				((TextView) delete.findViewById(R.id.text_exit_dialog)).getText().toString());
		delete.findViewById(R.id.bt_exit_ok).performClick();
		idle(100);
		assertFalse(new File(camera, "b.jpg").exists());
		// Two rows remain: front.jpg and memo.
		assertEquals(2, list.getCount());

		// Back goes up to the Image folder, and from there closes the list.
		files.findViewById(R.id.bt_file_back).performClick();
		// After going back the shown path has no trailing slash, so one is added before comparing.
		assertEquals(AppState.savePath + "/Image/", shownPath(files) + "/");
		files.findViewById(R.id.bt_file_back).performClick();
		// Back from the Image folder finishes the activity.
		assertTrue(files.isFinishing());
	}

	@Test
	public void saveFolderIsPickedAndTheDefaultRestored() {
		File sdcard = mountStorage();
		new File(sdcard, "Pictures").mkdirs();
		MediaMain media = mediaTab(startApp());
		String defaultPath = sdcard.getPath() + "/7Links";
		// The default save folder is 7Links on the mounted storage.
		assertEquals(defaultPath, shownPath(media));

		// The picker starts one level above the storage and lists folders only.
		media.findViewById(R.id.bt_media_modify).performClick();
		FileActivity picker = startNext(FileActivity.class);
		ListView list = picker.getListView();
		// Two taps go down into sdcard and then Pictures before OK.
		shadowOf(list).performItemClick(position(list, "sdcard"));
		shadowOf(list).performItemClick(position(list, "Pictures"));
		picker.findViewById(R.id.bt_file_ok).performClick();
		idle(100);
		String picked = sdcard.getPath() + "/Pictures";
		assertTrue(picker.isFinishing());
		// The pick is set in AppState, shown on the tab and stored in the preferences.
		assertEquals(picked, AppState.savePath);
		assertEquals(picked, shownPath(media));
		assertEquals(picked, savedPath(media));
		// The new folder has no Image folder yet, and the snapshot entry says so.
		media.findViewById(R.id.view_media_snap).performClick();
		assertEquals(media.getString(R.string.s_file_error_path), ShadowToast.getTextOfLatestToast());
		// No activity is started when the Image folder is missing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		media.findViewById(R.id.bt_media_default).performClick();
		assertEquals(defaultPath, AppState.savePath);
		assertEquals(defaultPath, shownPath(media));
		assertEquals(defaultPath, savedPath(media));
	}

	private static MediaMain mediaTab(IpcMain main) {
		((RadioButton) main.findViewById(R.id.radio_button2)).setChecked(true);
		idle(100);
		return (MediaMain) main.getLocalActivityManager().getActivity("imedia");
	}

	private static String shownPath(Activity activity) {
		// MediaMain shows its path in an edit field, the file lists in a text view.
		int id = activity instanceof MediaMain ? R.id.edit_media_path : R.id.text_file_path;
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String savedPath(Activity activity) {
		// Reads the app's "data" preferences; gives null when save_path was never stored.
		return activity.getSharedPreferences("data", Activity.MODE_PRIVATE).getString("save_path", null);
	}

	/** The row of the file or folder with this name, -1 when there is none. */
	private static int position(ListView list, String name) {
		idle(100);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows hold full paths, so only the last name part is compared; with duplicate names
			// the first row is returned.
			if (new File((String) list.getItemAtPosition(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
