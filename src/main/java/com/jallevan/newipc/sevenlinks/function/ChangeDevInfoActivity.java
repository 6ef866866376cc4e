/*
 * Lets the user change the login name and/or password of AppState.currentDevice. Check boxes
 * choose which fields are edited, and submit() validates the input against the stored credentials.
 * applyChanges() then finds the device's slot in AppState.deviceConfigs, checks the new name
 * against that slot's user list, updates AppState.currentDevice and sends the change, either
 * through UserSettingsSender or on a ChangeUserInfoTask thread, while a progress dialog is shown.
 * The static handler is created in onCreate and is set to null on every path here that finishes
 * the activity. A registered receiver closes the screen when the app is in the background or
 * screen-off disconnected, or when no idle slot matches the current device.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.control.UserSettingsSender;
import com.jallevan.db.DevListDao;
import com.jallevan.listener.DevNameWatcher;
import com.jallevan.listener.WhitelistCharWatcher;
import com.jallevan.model.DeviceInfo;
import com.jallevan.model.DeviceRecord;
import com.jallevan.newipc.sevenlinks.R;

/**
 * Screen for changing the current device's login name and/or password. When
 * AppState.mustChangePassword is set, the change is mandatory: both boxes start checked, the
 * old-credential views, the check boxes and the back arrow are hidden, and Back does nothing.
 */
public class ChangeDevInfoActivity extends Activity
        implements CompoundButton.OnCheckedChangeListener {
    /**
     * Created by applyChanges when a request is sent; nothing in this class dismisses it.
     */
    Dialog progressDialog;
    EditText nameEdit;
    EditText newNameEdit;
    EditText passwordEdit;
    EditText newPasswordEdit;
    EditText confirmPasswordEdit;

    private View noticeView;
    private ImageView backImage;
    private Button okButton;
    private Button cancelButton;
    private CheckBox usernameCheckBox;
    private CheckBox passwordCheckBox;
    private View newNameRow;
    private View newPasswordRow;
    private View confirmRow;
    private View oldNameView;
    private View oldPasswordView;
    private View checkBoxView;

    /**
     * Filled from the edit boxes by submit(). In mandatory mode, name and password are replaced
     * with the stored credentials of AppState.currentDevice.
     */
    String name;
    String newName;
    String password;
    String newPassword;
    private String confirmPassword;
    Context context;
    DeviceConnector messages;
    DevListDao devListDao;
    /**
     * Slot of AppState.deviceConfigs that applyChanges last sent a request for; it stays 0 until a
     * request is sent.
     */
    int selectedIndex = 0;
    /**
     * Static, so it is reachable without an instance. From onCreate it points at a
     * ChangeDevInfoHandler for this activity, and each finish() call in this class is preceded by
     * setting it to null.
     */
    public static Handler handler;

    private IntentFilter filter;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private DisconnectReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_user_info_layout);

        context = this;
        messages = new DeviceConnector(context);

        backImage = (ImageView) findViewById(R.id.img_change_back);
        okButton = (Button) findViewById(R.id.bt_change_user_info_ok);
        cancelButton = (Button) findViewById(R.id.bt_change_user_info_cancel);
        noticeView = findViewById(R.id.view_force_change_username_password_notice);

        nameEdit = (EditText) findViewById(R.id.edit_change_name);
        newNameEdit = (EditText) findViewById(R.id.edit_change_new_name);
        passwordEdit = (EditText) findViewById(R.id.edit_change_password);
        newPasswordEdit = (EditText) findViewById(R.id.edit_change_new_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.edit_change_confirm_password);

        usernameCheckBox = (CheckBox) findViewById(R.id.checkBox_change_username);
        passwordCheckBox = (CheckBox) findViewById(R.id.checkBox_change_password);
        usernameCheckBox.setOnCheckedChangeListener(this);
        passwordCheckBox.setOnCheckedChangeListener(this);

        newNameRow = findViewById(R.id.tableRow_new_name);
        newPasswordRow = findViewById(R.id.tableRow_new_password);
        confirmRow = findViewById(R.id.tableRow_new_confirm);

        oldNameView = findViewById(R.id.view_change_user_info_old_name);
        oldPasswordView = findViewById(R.id.view_change_user_info_old_password);
        checkBoxView = findViewById(R.id.view_change_user_info_check_box);

        // The watchers are attached before the setText call below, so the prefilled user name also
        // passes through nameEdit's watcher. The second argument differs for each box (0 to 4).
        nameEdit.addTextChangedListener(new WhitelistCharWatcher(ChangeDevInfoActivity.this, 0));
        newNameEdit.addTextChangedListener(new WhitelistCharWatcher(ChangeDevInfoActivity.this, 1));
        passwordEdit.addTextChangedListener(new DevNameWatcher(ChangeDevInfoActivity.this, 2));
        newPasswordEdit.addTextChangedListener(new DevNameWatcher(ChangeDevInfoActivity.this, 3));
        confirmPasswordEdit.addTextChangedListener(new DevNameWatcher(ChangeDevInfoActivity.this, 4));
        // Without a current device, the old-name box starts empty.
        if(AppState.currentDevice != null) {
            nameEdit.setText(AppState.currentDevice.userName);
        }

        backImage.setOnClickListener(new ButtonClickListener());
        okButton.setOnClickListener(new ButtonClickListener());
        cancelButton.setOnClickListener(new ButtonClickListener());

        // The listener is already set, so each setChecked call fires onCheckedChanged and ends
        // with the new-name, new-password and confirm rows shown. Hiding checkBoxView afterwards
        // means the user cannot uncheck them.
        if(AppState.mustChangePassword) {
            usernameCheckBox.setChecked(true);
            passwordCheckBox.setChecked(true);
            noticeView.setVisibility(View.VISIBLE);
            oldNameView.setVisibility(View.GONE);
            oldPasswordView.setVisibility(View.GONE);
            checkBoxView.setVisibility(View.GONE);
            backImage.setVisibility(View.GONE);
        }

        filter = new IntentFilter();
        receiver = new DisconnectReceiver();
        filter.addAction("com.fos.disconnect.device");
        registerReceiver(receiver, filter);

        handler = new ChangeDevInfoHandler(ChangeDevInfoActivity.this);
    }

    /**
     * In background or screen-off-disconnected state the screen closes at once. Otherwise it stays
     * open only if some slot that is not logging in matches the current device on ip, webPort and
     * uid together. Example: slot 2 has the same ip and port but isLoggingIn[2] is true and no
     * other slot matches, so index stays -1 and the activity finishes.
     */
    class DisconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.fos.disconnect.device")) {
                if(AppState.isInBackground || AppState.isScreenOffDisconnected) {
                    handler = null;
                    ChangeDevInfoActivity.this.finish();
                    return;
                }
                else {
                    int index = -1;
                    // Four device slots. deviceConfigs and isLoggingIn share the slot index.
                    // AppState.currentDevice must be non-null here.
                    for(int i=0; i<4; i++) {
                        if(AppState.deviceConfigs[i] != null) {
                            DeviceInfo config = AppState.deviceConfigs[i];
                            if(!AppState.isLoggingIn[i]) {
                                if(config.ip.equals(AppState.currentDevice.ip)
                                        && config.webPort == AppState.currentDevice.webPort
                                        && config.uid.equals(AppState.currentDevice.uid)) {
                                    index = i;
                                }
                            }
                        }
                    }
                    // The loop has no break, so a later match may overwrite index; only -1 versus
                    // any other value matters.
                    if(index == -1) {
                        handler = null;
                        ChangeDevInfoActivity.this.finish();
                    }
                }
            }
        }
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_change_back:
                    handler = null;
                    ChangeDevInfoActivity.this.finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    break;
                case R.id.bt_change_user_info_ok:
                    submit();
                    break;
                case R.id.bt_change_user_info_cancel:
                    // In mandatory mode, Cancel sends the cancel broadcast action before
                    // finishing; outside it, Cancel only finishes.
                    if(AppState.mustChangePassword) {
                        Intent intent = new Intent("com.fos.forcechange.cancel");
                        context.sendBroadcast(intent);
                    }
                    handler = null;
                    ChangeDevInfoActivity.this.finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure with a toast: no spaces in
     * any box, old password equal to the stored one, at least one box checked, a non-empty new
     * name when renaming, and equal new and confirm passwords when changing the password. Fields
     * that are not being changed get their old values, so applyChanges can tell what changed by
     * comparing old with new.
     */
    private void submit() {
        name = nameEdit.getText().toString();
        newName = newNameEdit.getText().toString();
        password = passwordEdit.getText().toString();
        newPassword = newPasswordEdit.getText().toString();
        confirmPassword = confirmPasswordEdit.getText().toString();

        // The old-credential views are hidden in mandatory mode, so the stored values are used
        // instead of the empty boxes, and the password comparison below then always passes.
        if(AppState.mustChangePassword) {
            name = AppState.currentDevice.userName;
            password = AppState.currentDevice.passWord;
        }

        if(hasSpace(name) || hasSpace(newName) || hasSpace(password)
                || hasSpace(newPassword) || hasSpace(confirmPassword)) {
            messages.showShortToast(context,
                    getResources().getString(R.string.s_user_info_error_space));
            return;
        }
        // Example: the stored password is "abc" and the typed one is "abd", so a toast is shown
        // and nothing is sent.
        if(!password.equals(AppState.currentDevice.passWord)) {
            messages.showShortToast(context,
                    getResources().getString(R.string.s_user_info_error_password));
            return;
        }

        // 如果 usernameCheckBox 和 passwordCheckBox 都没有勾选
        if(!usernameCheckBox.isChecked() && !passwordCheckBox.isChecked()) {
            // Nothing to change. Outside mandatory mode the screen just closes; in mandatory mode
            // the user is told to pick a box.
            if(!AppState.mustChangePassword) {
                handler = null;
                ChangeDevInfoActivity.this.finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
            else {
                messages.showShortToast(context,
                        getResources().getString(R.string.s_user_info_checkbox_not_check));
            }
            return;
        }

        // 如果 usernameCheckBox 被勾选, 但是 newName 为空
        if(usernameCheckBox.isChecked() && newName.equals("")) {
            messages.showShortToast(context,
                    getResources().getString(R.string.s_user_info_error_new_username_null));
            return;
        }

        // 经过上面 2 个条件的排除, 下面是这几种情况:
        // 1. usernameCheckBox 被勾选, newName 不为空
        //    且 passwordCheckBox 字段没勾选
        // 2. usernameCheckBox 被勾选, newName 不为空
        //    且 passwordCheckBox 字段被勾选
        // 3. usernameCheckBox 字段没勾选
        //    且 passwordCheckBox 字段被勾选

        // 如果 usernameCheckBox 字段没有勾选, 则 newName = 原来的 name
        // 如果 passwordCheckBox 字段没有勾选, 则 newPassword = 原来的 password
        if(usernameCheckBox.isChecked() && !passwordCheckBox.isChecked()) {
            newPassword = password;
        }
        // 当 passwordCheckBox 字段被勾选时
        if(passwordCheckBox.isChecked()) {
            // 如果 newPassword 和 confirmPassword 不一样
            if(!newPassword.equals(confirmPassword)) {
                messages.showShortToast(context,
                        getResources().getString(R.string.s_user_info_error_password_not_same));
                return;
            }
            // 至此, newPassword 和 confirmPassword 一定是一样的
            if(!usernameCheckBox.isChecked()) {
                newName = name;
            }
            // 新密码为空而原密码不为空时, 弹出确认对话框
            if(newPassword.equals("") && !password.equals("")) {
                final Dialog dialog = new AlertDialog.Builder(ChangeDevInfoActivity.this).create();
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.exit_dialog_layout);
                final Button buttonConfirm = (Button) window.findViewById(R.id.bt_exit_ok);
                final Button buttonCancel = (Button) window.findViewById(R.id.bt_exit_cancle);
                TextView textDialog = (TextView) window.findViewById(R.id.text_exit_dialog);

                buttonConfirm.setText(R.string.s_yes);
                buttonCancel.setText(R.string.s_no);
                textDialog.setText(R.string.s_user_info_dialog_text);

                buttonConfirm.setOnClickListener(
                        new ChangeDevInfoConfirmListener(ChangeDevInfoActivity.this, dialog));
                buttonCancel.setOnClickListener(
                        new ChangeDevInfoCancelListener(ChangeDevInfoActivity.this, dialog));
            }
            // 新密码与原密码都为空时
            else if(newPassword.equals("") && password.equals("")) {
                // Example: both boxes are checked, a new name is typed, and the old, new and
                // confirm passwords are all empty. This branch is reached, so the rename is not
                // sent: the screen closes, or a toast is shown in mandatory mode.
                if(!AppState.mustChangePassword) {
                    handler = null;
                    ChangeDevInfoActivity.this.finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
                else {
                    messages.showShortToast(context,
                            getResources().getString(R.string.s_user_info_checkbox_not_check));
                }
            }
            // 其余情况, 直接修改
            else {
                applyChanges(name, newName, password, newPassword);
            }
            return;
        }
        // Reached only when renaming with the password box unchecked.
        applyChanges(name, newName, password, newPassword);
    }

    /**
     * Does nothing when both name and password are unchanged. Otherwise it handles only the first
     * slot that matches the current device by a non-empty ip with the same webPort, or by a
     * non-empty uid. This is looser than the receiver's match, which needs all three.
     * AppState.currentDevice is updated before the request is started. If no slot matches, nothing
     * is sent and nothing is shown.
     */
    final void applyChanges(String name, String newName, String password, String newPassword) {
        if(!name.equals(newName) || !password.equals(newPassword)) {
            for(int i=0; i<4; i++) {
                if(AppState.deviceConfigs[i] == null) {
                    continue;
                }
                DeviceInfo d = AppState.deviceConfigs[i];
                if((d.ip.equals(AppState.currentDevice.ip)
                        && !d.ip.equals("")
                        && d.webPort == AppState.currentDevice.webPort)
                        || (d.uid.equals(AppState.currentDevice.uid)
                        && !d.uid.equals(""))) {
                    if(!name.equals(newName)) {
                        // 判断该设备用户名是否已存在
                        // userConfigs shares the slot index with deviceConfigs. The record for a
                        // matching slot must be non-null.
                        DeviceRecord record = AppState.userConfigs[i];
                        // A new name equal to any of the slot's eight user names is rejected with
                        // a toast. The break leaves currentDevice unchanged and sends nothing.
                        // Example: record.user3Name is "guest" and newName is "guest", so only the
                        // toast appears.
                        if(newName.equals(record.user1Name)
                                || newName.equals(record.user2Name)
                                || newName.equals(record.user3Name)
                                || newName.equals(record.user4Name)
                                || newName.equals(record.user5Name)
                                || newName.equals(record.user6Name)
                                || newName.equals(record.user7Name)
                                || newName.equals(record.user8Name)) {
                            messages.showShortToast(context,
                                    getResources().getString(R.string.s_user_info_new_name_exist));
                            break;
                        }
                        AppState.currentDevice.userName = newName;
                    }
                    if(!password.equals(newPassword)) {
                        AppState.currentDevice.passWord = newPassword;
                    }
                    // devType 0 calls UserSettingsSender on the thread that called applyChanges;
                    // any other type runs ChangeUserInfoTask on a new thread. Both receive the
                    // slot index i.
                    if(AppState.deviceConfigs[i].devType == 0) {
                        new UserSettingsSender(AppState.deviceConfigs[i])
                                .setUserAccount(name, password, newName, newPassword, i);
                    }
                    else {
                        new Thread(new ChangeUserInfoTask
                                (ChangeDevInfoActivity.this, name, newName, password, newPassword, i))
                                .start();
                    }
                    // The progress dialog opens after the request starts, and selectedIndex
                    // records which slot the request is for.
                    progressDialog = new AlertDialog.Builder(ChangeDevInfoActivity.this).create();
                    progressDialog.show();
                    progressDialog.getWindow().setContentView(R.layout.progress_dialog);
                    selectedIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Looks only for the ASCII space character, so tabs and other whitespace pass. Example: "a b"
     * gives indexOf 1, so true; "" gives -1, so false.
     */
    private boolean hasSpace(String string) {
        int index = string.indexOf(" ");
        if(index >= 0) {
            return true;
        }
        else
            return false;
    }

    // 按下返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both modes but closes the screen only outside mandatory mode; other
        // keys get the default handling.
        boolean keyHandled = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(!AppState.mustChangePassword) {
                AppState.mustChangePassword = false;
                handler = null;
                ChangeDevInfoActivity.this.finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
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
        // If AppState.isInBackground when coming back from the background, broadcast "com.fos.backdesk".
        if(AppState.isInBackground) {
            sendBroadcast(new Intent("com.fos.backdesk"));
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver call made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    // 当 usernameCheckBox 与 passwordCheckBox 改变时, 设置 newNameRow、newPasswordRow、confirmRow的显示
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both arguments are ignored; the state is read from the two boxes, and the four
        // combinations are covered. The row background depends on the row's position: a lone row
        // gets radius_table, the first of several gets top_table, and the middle one gets
        // normal_table.
        if(usernameCheckBox.isChecked() && !passwordCheckBox.isChecked()) {
            newNameRow.setVisibility(View.VISIBLE);
            newNameRow.setBackgroundResource(R.drawable.radius_table);
            newPasswordRow.setVisibility(View.GONE);
            confirmRow.setVisibility(View.GONE);
        }
        else if(!usernameCheckBox.isChecked() && passwordCheckBox.isChecked()) {
            newNameRow.setVisibility(View.GONE);
            newPasswordRow.setVisibility(View.VISIBLE);
            newPasswordRow.setBackgroundResource(R.drawable.top_table);
            confirmRow.setVisibility(View.VISIBLE);
        }
        else if(usernameCheckBox.isChecked() && passwordCheckBox.isChecked()) {
            newNameRow.setVisibility(View.VISIBLE);
            newNameRow.setBackgroundResource(R.drawable.top_table);
            newPasswordRow.setVisibility(View.VISIBLE);
            newPasswordRow.setBackgroundResource(R.drawable.normal_table);
            confirmRow.setVisibility(View.VISIBLE);
        }
        else if(!usernameCheckBox.isChecked() && !passwordCheckBox.isChecked()) {
            newNameRow.setVisibility(View.GONE);
            newPasswordRow.setVisibility(View.GONE);
            confirmRow.setVisibility(View.GONE);
        }
    }

}
