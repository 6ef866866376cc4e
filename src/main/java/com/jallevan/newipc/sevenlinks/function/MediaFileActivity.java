/*
 * Lists the app's saved images or videos in a ListView, lets the user browse into folders and open
 * files in an outside viewer, and offers rename and delete through dialogs. onCreate picks the
 * root folder from the intent's mode, creates both media folders, and calls loadDirectory, which
 * rebuilds fileNames, filePaths and the adapter on every call. The static hasRegularFiles flag,
 * set by loadDirectory, decides the context menu and how the rename and delete listeners treat
 * names and database records. Those listeners index fileNames and filePaths by list position and
 * read renameInput; the public static messageHandler, a MediaFileHandler, removes characters from
 * renameInput on request.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.client.FileListAdapter2;
import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.db.ImagePathDao;
import com.jallevan.db.VideoPathDao;
import com.jallevan.listener.MediaFileNameWatcher;
import com.jallevan.newipc.sevenlinks.R;

import java.io.File;
import java.util.ArrayList;

public class MediaFileActivity extends ListActivity
{

	Context context;
	private TextView pathText;
	private Button backButton;
	private Button okButton;

	/**
	 * Parallel lists indexed by list position: fileNames holds entry names and filePaths their
	 * full paths. Both are replaced on each loadDirectory call.
	 */
	ArrayList fileNames;
	ArrayList filePaths;

	// 显示的当前路径
	private String currentPath = "/";
	/**
	 * Root folders under AppState.savePath. The trailing slash matters, because goUp compares
	 * currentDir's path plus "/" against currentPath.
	 */
	private String imageDirPath = AppState.savePath + "/Image/";
	private String videoDirPath = AppState.savePath + "/Video/";
	/**
	 * RenameConfirmListener renames avi thumbnails in this folder; each thumbnail is named by the
	 * video's file name plus ".jpg".
	 */
	String cacheDirPath = AppState.savePath + "/.Cache/";

	// mode=1,代表列出图片列表
	// mode=2,代表列出视频列表
	int mode = 0;

	// 当前文件目录
	private File currentDir;
	private int lastIndex = 0;

	private int selectedPosition = 0;
	private String pendingPath = "";
	private String pendingName = "";

	/**
	 * Used by this activity and its listeners only to show short toasts.
	 */
	DeviceConnector toast;

	// 当前目录是否为普通文件列表，在创建context菜单时需要检查
	static boolean hasRegularFiles = false;

	/**
	 * Reassigned each time showRenameDialog opens, so RenameConfirmListener and MediaFileHandler
	 * always reach the field of the latest rename dialog.
	 */
	EditText renameInput;

	ImagePathDao imageDao;
	VideoPathDao videoDao;

	/**
	 * Replaced in every onCreate, so it refers to the newest instance's handler.
	 */
	public static Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_layout);

		// Defaults to 1 (images) when the intent has no "mode" extra. A value other than 1 or 2
		// leaves currentPath at "/".
		mode = this.getIntent().getIntExtra("mode", 1);

		// Both folders are created whatever the mode; mkdirs also creates missing parent folders
		// under savePath.
		File file_image = new File(imageDirPath);
		if (!file_image.exists())
			file_image.mkdirs();
		File file_video = new File(videoDirPath);
		if (!file_video.exists())
			file_video.mkdirs();

		if (mode == 1)// Image 模式
			currentPath = imageDirPath;
		else if (mode == 2)// Video 模式
			currentPath = videoDirPath;

		toast = new DeviceConnector(this);
		context = this;

		pathText = (TextView) findViewById(R.id.text_file_path);
		backButton = (Button) findViewById(R.id.bt_file_back);
		okButton = (Button) findViewById(R.id.bt_file_ok);
		okButton.setVisibility(View.GONE);

		backButton.setOnClickListener(new BackButtonListener());

		// loadDirectory uses pathText and toast, so it has to run after both are set above.
		loadDirectory(currentPath);

		messageHandler = new MediaFileHandler(this);
	}

	/**
	 * Shows path: resets hasRegularFiles, fills fresh fileNames and filePaths, and sets a new
	 * FileListAdapter2 over them.
	 */
	void loadDirectory(String path) {
		hasRegularFiles = false;
		// 显示当前的文件路径
		pathText.setText(path);
		// 保存当前目录下所有文件的名字和路径
		fileNames = new ArrayList();
		filePaths = new ArrayList();
		currentDir = new File(path);
		// 判断当前目录是否存在
		if (currentDir.exists()) {
			// 列出当前目录下所有文件
			File[] files = currentDir.listFiles();
			// If listFiles returns null, as for an unreadable folder, no adapter is set and the
			// old one stays on screen. Only the first listed entry decides hasRegularFiles:
			// listing [a.jpg, sub] sets it true, while [sub, a.jpg] leaves it false.
			if (files != null) {
				// 判断当前目录是否含有非目录的文件
				if (files.length > 0
						&& (!files[0].isDirectory()))
					hasRegularFiles = true;
				for (File file : files) {
					fileNames.add(file.getName());
					filePaths.add(file.getPath());
				}
				// 封装当前目录所的文件和子目录到ListView中
				FileListAdapter2 fileAdapter = new FileListAdapter2(this,
						fileNames, filePaths, mode);
				// 显示文件和目录
				setListAdapter(fileAdapter);
				// Registering this activity on each load makes a long press on a row call
				// onCreateContextMenu.
				getListView().setOnCreateContextMenuListener(this);

			}
		} else
			toast.showShortToast(context, getString(R.string.s_file_error_path));
	}

	/**
	 * Item ids 0, 1 and 2 stand for open or play, rename and delete, and onContextItemSelected
	 * switches on them. A file list shows open in image mode and play otherwise; a folder list
	 * always shows open.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		menu.setHeaderTitle(R.string.s_menu_title);
		if (hasRegularFiles) {
			if (mode == 1)
				menu.add(0, 0, 0, R.string.s_menu_open);
			else
				menu.add(0, 0, 0, R.string.s_menu_play);
			menu.add(1, 1, 0, R.string.s_menu_rename);
			menu.add(2, 2, 0, R.string.s_menu_delete);
		}
		else
		{
			menu.add(0, 0, 0, R.string.s_menu_open);
			menu.add(1, 1, 0, R.string.s_menu_rename);
			menu.add(2, 2, 0, R.string.s_menu_delete);
		}

	}

	/**
	 * Finds the row through AdapterContextMenuInfo and acts on it. In a folder list, open enters
	 * readable folders, shows the error dialog for unreadable ones and does nothing for a plain
	 * file. It always returns true, so the selection is not passed on.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final int index = menuInfo.position;
		selectedPosition = index;

		if (hasRegularFiles) {
			switch (item.getItemId()) {
			case 0:
				if (mode == 1) {
					Intent intent = createImageIntent(Uri
							.parse("file://" + filePaths.get(index)));
					startActivity(intent);
				} else if (mode == 2) {
					Intent intent = createVideoIntent(Uri
							.parse("file://" + filePaths.get(index)));
					startActivity(intent);
				}
				break;
			case 1:
				showRenameDialog(index);
				break;
			case 2:
				showDeleteDialog(index);
				break;
			default:
				break;
			}
		}
		else
		{
			// 创建一个文件对象
			File file = new File(filePaths.get(index).toString());

			switch (item.getItemId()) {
			case 0:
				if (file.isDirectory()) {
					if (file.canRead())
						loadDirectory((String) filePaths.get(index));
					else
						showErrorDialog();
				}

				break;
			case 1:
				showRenameDialog(index);
				break;
			case 2:
				showDeleteDialog(index);
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * A tap enters a readable folder, shows the error dialog for an unreadable one, and hands a
	 * file to an outside viewer; mode 1 uses the image intent and mode 2 the video intent.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// 创建一个文件对象
		File file = new File(filePaths.get(position).toString());
		if (file.isDirectory()) {
			if (file.canRead())
				loadDirectory((String) filePaths.get(position));
			else
				showErrorDialog();
		} else {
			if (mode == 1) {
				Intent intent = createImageIntent(Uri
						.parse("file://" + filePaths.get(position)));
				startActivity(intent);
			} else if (mode == 2) {
				Intent intent = createVideoIntent(Uri
						.parse("file://" + filePaths.get(position)));
				startActivity(intent);
			}
		}
	}

	/**
	 * The layout is set after show(), because AlertDialog installs its own content when first
	 * shown and would replace content set earlier.
	 */
	private void showErrorDialog() {
		AlertDialog dialog = new AlertDialog.Builder(MediaFileActivity.this).create();
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.file_error_layout);

		Button button_dismiss = (Button) window
				.findViewById(R.id.bt_file_dialog);

		button_dismiss.setOnClickListener(new MediaFileErrorDismissListener(
				this, dialog));
	}

	private Intent createImageIntent(Uri file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(file, "image/*");
		return intent;
	}

	private Intent createVideoIntent(Uri file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(file, "video/*");

		return intent;
	}

	// 修改 重命名对话框
	private void showRenameDialog(int position) {
		// A plain Dialog with a transparent window background hosts the rename layout, which is
		// set after show() like the other dialogs here.
		Dialog dialog = new Dialog(MediaFileActivity.this);

		dialog.show();
		
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
		window.setContentView(R.layout.rename_dialog_layout);

		renameInput = (EditText) window.findViewById(R.id.edit_rename);
		Button button_ok = (Button) window.findViewById(R.id.bt_rename_ok);
		Button button_cancle = (Button) window
				.findViewById(R.id.bt_rename_cancle);

		// 5 matches the arg1 value for which MediaFileHandler deletes from renameInput.
		renameInput.addTextChangedListener(new MediaFileNameWatcher(context, 5));
		String name = (String) (fileNames.get(position));
		if (hasRegularFiles && name.lastIndexOf(".") >= 0) {
			// The extension is hidden here and added back on confirm, so "a.jpg" shows "a" with
			// the cursor at 1. A name without one shows whole.
			renameInput.setText(name.subSequence(0, name.lastIndexOf(".")));
			renameInput.setSelection(name.lastIndexOf("."));
		}else
		{
			renameInput.setText(name);
			renameInput.setSelection(name.length());
		}


		// The listeners keep this position, so fileNames and filePaths must not be rebuilt while
		// the dialog is open, or the index could point at another entry.
		button_ok.setOnClickListener(new RenameConfirmListener(this,
				position, dialog));
		button_cancle.setOnClickListener(new RenameCancelListener(this, dialog));
	}

	// 删除 对话框
	private void showDeleteDialog(int position) {
		// Reuses the exit dialog layout with the delete message; confirm deletes the entry at
		// position, and cancel only closes the dialog.
		Dialog dialog = new AlertDialog.Builder(MediaFileActivity.this).create();
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.exit_dialog_layout);

		TextView info_message = (TextView) window
				.findViewById(R.id.text_exit_dialog);
		Button button_ok = (Button) window.findViewById(R.id.bt_exit_ok);
		Button button_cancle = (Button) window.findViewById(R.id.bt_exit_cancle);

		info_message.setText(getString(R.string.s_dialog_delete_message));

		button_cancle.setOnClickListener(new DeleteCancelListener(this, dialog));
		button_ok.setOnClickListener(new DeleteConfirmListener(this, position,
				dialog));
	}

	// 返回上一级
	private void goUp() {
		// Adding "/" makes the folder's path comparable with currentPath, which ends in "/". At
		// the root, ".../Image" plus "/" equals imageDirPath and the activity finishes; in a
		// deeper folder, the parent is loaded instead.
		String dirPath = currentDir.getPath()+"/";
		if (!dirPath.equals(currentPath)) {
			loadDirectory(currentDir.getParent());
		} else {
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	// 按键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so it climbs one folder at a time instead of closing the screen
		// at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goUp();
			return (true);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return while AppState.isInBackground is set, the "com.fos.backdesk" broadcast is sent.
		if (AppState.isInBackground) {
			this.sendBroadcast(new Intent("com.fos.backdesk"));
		}
	}

	/**
	 * Sends the on-screen back button to goUp, the same path the Back key takes.
	 */
	class BackButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_file_back:
				goUp();
				break;
			}
		}
	}
}
