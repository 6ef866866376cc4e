/*
 * Lets the user browse directories below the parent of external storage and pick one.
 * listDirectory fills two parallel lists of names and paths for the list adapter, and tapping an
 * entry descends into it. The Back button and the Back key both call goUp, which climbs toward
 * startPath and, once there, needs two presses to close. OK first checks that the shown directory
 * is readable and writable; if not, an error dialog is shown instead.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.client.FileListAdapter;
import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.newipc.sevenlinks.MediaMain;
import com.jallevan.newipc.sevenlinks.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Directory picker that starts at the parent of external storage. OK stores the shown directory in
 * AppState.savePath, notifies MediaMain and closes.
 */
public class FileActivity extends ListActivity {

    private Context context;
    private DeviceConnector messages;
    private TextView pathView;
    private Button backButton;
    private Button okButton;

    /**
     * Parallel lists rebuilt by listDirectory: position n in filePaths is the full path of the
     * name at position n in fileNames. They are raw types, so reads cast to String.
     */
    private ArrayList filePaths;
    private ArrayList fileNames;
    private File currentDir;
    private String rootPath = "/";
    /**
     * Evaluated when the activity object is created; goUp stops climbing at this path.
     */
    private String startPath = Environment.getExternalStorageDirectory().getParent();
    /**
     * Counts Back presses made while at startPath; the second such press closes the screen.
     */
    int backPressCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_layout);

        context = this;
        messages = new DeviceConnector(context);
        pathView = (TextView) findViewById(R.id.text_file_path);
        backButton = (Button) findViewById(R.id.bt_file_back);
        okButton = (Button) findViewById(R.id.bt_file_ok);

        backButton.setOnClickListener(new ButtonClickListener());
        okButton.setOnClickListener(new ButtonClickListener());

        listDirectory(startPath);
    }

    /**
     * Shows path in pathView, then lists only subdirectories that are both readable and writable
     * and whose names do not start with a dot; plain files are left out. listFiles returns null
     * when the directory cannot be listed, which gives an empty list. When the path does not
     * exist, the new empty lists are never passed to an adapter, so the list keeps its previous
     * adapter.
     */
    private void listDirectory(String path) {
        pathView.setText(path);
        fileNames = new ArrayList();
        filePaths = new ArrayList();
        currentDir = new File(path);
        if(currentDir.exists()) {
            File fileList[] = currentDir.listFiles();
            if(fileList != null) {
                for(File file : fileList) {
                    if(file.getName().substring(0,1).equals("."))
                        continue;
                    if(file.isDirectory()) {
                        if(file.canRead() && file.canWrite()) {
                            fileNames.add(file.getName());
                            filePaths.add(file.getPath());
                        }
                    }
                }
            }
            setListAdapter(new FileListAdapter(FileActivity.this, fileNames, filePaths));
        }
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.bt_file_back:
                    goUp();
                    break;
                case R.id.bt_file_ok:
                    // Read and write access are checked again on the shown directory. It may be
                    // startPath itself, which listDirectory never filtered.
                    String path = currentDir.getPath();
                    File target = new File(path);
                    if(target.canRead() && target.canWrite()) {
                        AppState.savePath = currentDir.getPath();
                        File file = new File(AppState.savePath);
                        if(!file.exists()) {
                            file.mkdirs();
                        }
                        // Sends a message whose obj is 106 to MediaMain.mainHandler before
                        // closing, so that handler must be set whenever OK is pressed.
                        Message msg = new Message();
                        msg.obj = 106;
                        MediaMain.mainHandler.sendMessage(msg);
                        FileActivity.this.finish();
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                    else {
                        showPathError();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes filePaths. Readability is checked again because the listing may be
        // out of date.
        File file = new File((String) filePaths.get(position));
        if(file.isDirectory()) {
            if(file.canRead()) {
                listDirectory((String)filePaths.get(position));
            }
            else {
                showUnreadableError();
            }
        }
    }

    /**
     * Compares path strings. Below startPath it lists the parent directory. At startPath the first
     * press raises backPressCount to 1, shows a toast and posts a FileActivityResetTask for 2000
     * ms later; a second press raises the count to 2 and closes the screen.
     */
    private void goUp() {
        if(!currentDir.getPath().equals(startPath)) {
            listDirectory(currentDir.getParent());
        }
        else {
            if(++backPressCount > 1) {
                FileActivity.this.finish();
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
            else {
                messages.showShortToast(context, getString(R.string.s_file_exit_info));
                new Handler().postDelayed(new FileActivityResetTask(FileActivity.this), 2000);
            }
        }
    }

    /**
     * Shown when a listed directory can no longer be read. It uses file_error_layout without
     * changing its text.
     */
    private void showUnreadableError() {
        final AlertDialog dialog = new AlertDialog.Builder(FileActivity.this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.file_error_layout);
        Button button = (Button) window.findViewById(R.id.bt_file_dialog);
        button.setOnClickListener(new FileActivityDismissListener(this, dialog));
    }

    /**
     * Uses the same layout with the text set to the path error string; its button gets a different
     * listener from showUnreadableError's.
     */
    private void showPathError() {
        final AlertDialog dialog = new AlertDialog.Builder(FileActivity.this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.file_error_layout);
        TextView textDialog = (TextView) window.findViewById(R.id.text_file_error);
        Button button = (Button) window.findViewById(R.id.bt_file_dialog);

        textDialog.setText(R.string.s_file_path_error);
        button.setOnClickListener(new FileActivityOkListener(this, dialog));
    }

    // 按下返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyHandled = false;
        // Back is always consumed and sent to goUp, so it steps up one level instead of closing
        // directly.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            goUp();
            keyHandled = true;
        }
        else {
            keyHandled = super.onKeyDown(keyCode, event);
        }
        return keyHandled;
    }

    // 从后台还原时
    @Override
    protected void onRestart() {
        super.onRestart();
        if(AppState.isInBackground) {
            sendBroadcast(new Intent("com.fos.backdesk"));
        }
    }

}
