/*
 * Runs the device setup screen, which swaps one content area between a saved-device list, a QR
 * entry form, a manual add form and a demo list by changing view visibility. Saved devices come
 * from DevListDao, and every successful add, delete or login change ends by posting a message
 * whose obj is 104 to the static messageHandler, an IpcSetHandler. Connection state is shared
 * through AppState: slots 0 to 3 of deviceConfigs, with the matching deviceInfos and isLoggingIn
 * entries, hold devices that are logged in or logging in. The context menu, the login toggle, the
 * settings check and delete all find a device's slot by comparing address, HTTP port and uid.
 * Device search, QR capture and port typing are handed to DeviceSearchManager, CaptureActivity and
 * text watchers, while DeviceConnector shows toasts and dialogs and releases slots.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallevan.client.DeviceItemClickListener;
import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.control.DeviceSearchManager;
import com.jallevan.control.PairHolder;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.devicedialog.DeviceEditDialog;
import com.jallevan.listener.DeviceContextMenuListener;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.function.DevSetActivity;
import com.jallevan.sdk.DevInfo;
import com.jallevan.sdk.FSApi;
import com.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.regex.Pattern;

public class IpcSet extends Activity {
    /**
     * Read by saveAddDevice as the chosen stream type, device type and add method; this class
     * never assigns them, so they keep 0 until something else does.
     */
    int addStreamType, addDevType, addMethodIndex;
    View addStreamTypeView, mediaPortView, httpPortView;
    DevInfo[] devices;
    ListView deviceListView;
    private ListView demoListView;
    private Spinner devTypeSpinner, streamTypeSpinner;
    Context context;
    Spinner methodSpinner;
    DeviceSearchManager searchManager;
    DeviceConnector deviceManager;
    private Button addOkButton, addCancelButton, qrOkButton, qrCancelButton;
    private ImageView scanImage, qrImage, addImage, demoImage;
    private EditText qrDevName, qrDevCode, qrDevUsername, qrDevPassword;
    EditText addMethodEdit, addHttpPortEdit, addMediaPortEdit;
    private EditText addDevNameEdit, addUsernameEdit, addPasswordEdit;
    DevListDao deviceDao;
    private View deviceListLayout, addLayout, demoLayout, qrLayout, qrEditView;
    TextView ipHttpText;
    private TextView titleText;
    /**
     * qrResultPending is set by onActivityResult and cleared in onResume; addFormActive tells
     * showDeviceList that the add form is open and must be reset when leaving it.
     */
    private boolean qrResultPending = false, addFormActive = false;
    long scanStartTime = 0, lastTime = 0;
    /**
     * Static so it can be reached without this instance; every post in this class goes through it,
     * so those paths rely on onCreate having assigned it first.
     */
    public static Handler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view2);

        context = this;
        searchManager = new DeviceSearchManager(this);
        deviceManager = new DeviceConnector(this);

        initViews();

        // Assigned after initViews, but the SnapshotLoadTask posted there still runs later, because
        // both run on the main thread and onCreate finishes first.
        messageHandler = new IpcSetHandler(this);
        // sendMessage only queues the message, so IpcSetHandler handles 104 after onCreate
        // returns.
        Message msg = new Message();
        msg.obj = 104;
        messageHandler.sendMessage(msg);
    }

    private void initViews() {
        deviceListLayout = findViewById(R.id.devicelist);
        addLayout = findViewById(R.id.addview);
        demoLayout = findViewById(R.id.demolist);
        qrLayout = findViewById(R.id.qr_view);
        qrEditView = findViewById(R.id.qr_edit_view);
        addStreamTypeView = findViewById(R.id.view_add_streamType);
        httpPortView = findViewById(R.id.view_http_port);
        mediaPortView = findViewById(R.id.view_media_port);
        ipHttpText = (TextView) findViewById(R.id.text_add_dev_ip_http);
        titleText = (TextView) findViewById(R.id.text_ipc_set_title);

        // Starts on the device list with the QR, add and demo panels hidden, the same state
        // showDeviceList restores later.
        deviceListLayout.setVisibility(View.VISIBLE);
        qrLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.GONE);
        demoLayout.setVisibility(View.GONE);

        devTypeSpinner = (Spinner) this
                .findViewById(R.id.add_dev_type_spinner);
        streamTypeSpinner = (Spinner) this
                .findViewById(R.id.add_stream_type_spinner);
        methodSpinner = (Spinner) this.findViewById(R.id.add_method_spinner);
        // initSpinners needs the three spinners found just above, and runs before any listener
        // reads them.
        initSpinners();

        scanImage = (ImageView) findViewById(R.id.img_scan);
        qrImage = (ImageView) findViewById(R.id.img_qr);
        addImage = (ImageView) findViewById(R.id.img_add);
        demoImage = (ImageView) findViewById(R.id.img_demo);
        addOkButton = (Button) findViewById(R.id.bt_set_add_ok);
        addCancelButton = (Button) findViewById(R.id.bt_set_add_cancle);
        qrOkButton = (Button) findViewById(R.id.bt_qr_ok);
        qrCancelButton = (Button) findViewById(R.id.bt_qr_cancle);

        scanImage.setOnClickListener(new ButtonClickListener());
        qrImage.setOnClickListener(new ButtonClickListener());
        addImage.setOnClickListener(new ButtonClickListener());
        demoImage.setOnClickListener(new ButtonClickListener());
        addOkButton.setOnClickListener(new ButtonClickListener());
        addCancelButton.setOnClickListener(new ButtonClickListener());
        qrOkButton.setOnClickListener(new ButtonClickListener());
        qrCancelButton.setOnClickListener(new ButtonClickListener());

        addDevNameEdit = (EditText) findViewById(R.id.edit_add_dev_name);
        addMethodEdit = (EditText) findViewById(R.id.edit_add_method);
        addHttpPortEdit = (EditText) findViewById(R.id.edit_add_http_port);
        addMediaPortEdit = (EditText) findViewById(R.id.edit_add_media_port);
        addUsernameEdit = (EditText) findViewById(R.id.edit_add_username);
        addPasswordEdit = (EditText) findViewById(R.id.edit_add_password);
        addPasswordEdit.setTypeface(Typeface.SANS_SERIF);

        qrDevName = (EditText) findViewById(R.id.edit_qr_dev_name);
        qrDevCode = (EditText) findViewById(R.id.edit_qr_dev_code);
        qrDevUsername = (EditText) findViewById(R.id.edit_qr_dev_username);
        qrDevPassword = (EditText) findViewById(R.id.edit_qr_dev_password);

        deviceListView = (ListView) findViewById(R.id.deviceListView);
        // Reads every saved device once, closes the DAO straight away, and lets
        // DeviceSearchManager fill the list view from that array.
        deviceDao = new DevListDao(DevListDbHelper.getInstance(context)
                .getWritableDatabase());
        DeviceInfo[] allDevices = deviceDao.getAllDevs();
        deviceDao.close();
        searchManager.refreshDeviceList(deviceListView, allDevices);

        // Row taps go to DeviceItemClickListener; a long press builds the context menu whose
        // choices arrive in onContextItemSelected.
        deviceListView.setOnItemClickListener(new DeviceItemClickListener(
                this));
        deviceListView.setOnCreateContextMenuListener(new DeviceContextMenuListener(
                deviceListView));

        demoListView = (ListView) findViewById(R.id.demoListView);

        // SnapshotLoadTask gets this activity and runs 50 ms later on the main thread.
        Handler taskHandler = new Handler();
        taskHandler.postDelayed(new SnapshotLoadTask(this), 50L);

        // The watchers react while the user types; saveAddDevice checks both port fields again
        // before saving.
        addHttpPortEdit.addTextChangedListener(new AddHttpPortWatcher(this));
        addMediaPortEdit.addTextChangedListener(new AddMediaPortWatcher(this));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Takes the row's DeviceInfo from the "dev_info" key of the AppState.deviceList entry,
        // then looks for the slot holding it. Unlike addDevice this loop stops at the first match
        // by setting i to 4, so deviceSlot is the lowest matching slot and matchCount is 0 or 1.
        int matchCount = 0, deviceSlot = 0;

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int position = menuInfo.position;
        HashMap<String, ?> mapData = (HashMap<String, ?>) AppState.deviceList
                .get(position);
        DeviceInfo deviceData = (DeviceInfo) mapData.get("dev_info");

        for (int i = 0; i < 4; i++) {
            if (AppState.deviceConfigs[i] != null
                    && deviceData.ip.equals(AppState.deviceConfigs[i].ip)
                    && deviceData.webPort == AppState.deviceConfigs[i].webPort
                    && deviceData.uid.equals(AppState.deviceConfigs[i].uid)) {
                matchCount++;
                deviceSlot = i;
                i = 4;
            }
        }

        // Item 0 toggles login, 1 opens the edit dialog and 3 deletes. Item 2 opens settings only
        // when the device holds a slot whose deviceInfos entry has permission "2" and that slot is
        // not still logging in; otherwise it deletes, exactly as item 3. Example: a device in slot
        // 2 with permission "1" is deleted.
        switch (item.getItemId()) {
            case 0:
                addDevice(deviceData);
                break;
            case 1:
                new DeviceEditDialog(this, deviceData).show();
                break;
            case 2:
                if (matchCount != 0
                        && AppState.deviceInfos[deviceSlot].permission.equals("2")
                        && !AppState.isLoggingIn[deviceSlot]) {
                    openDeviceSettings(deviceData);
                } else {
                    deleteDevice(deviceData);
                }
                break;
            case 3:
                deleteDevice(deviceData);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Toggles the connection: a device with no slot is logged into a free one, and a device that
     * already holds a slot is disconnected. Matching uses address, HTTP port and uid, as the row
     * menu does, and scans all slots without stopping, so the last match wins.
     */
    private void addDevice(DeviceInfo deviceInfo) {
        int matchCount = 0, matchIndex = 0;

        for (int i = 0; i < AppState.deviceConfigs.length; i++) {
            if (AppState.deviceConfigs[i] != null
                    && deviceInfo.ip.equals(AppState.deviceConfigs[i].ip)
                    && deviceInfo.webPort == AppState.deviceConfigs[i].webPort
                    && deviceInfo.uid.equals(AppState.deviceConfigs[i].uid)) {
                matchCount++;
                matchIndex = i;
            }
        }

        // No slot held: refuse at the four-device limit, then do nothing more unless a network is
        // connected, though message 104 is still posted at the end.
        if (matchCount == 0) {
            if (deviceManager.countOnlineDevices() == 4) {
                deviceManager.showShortToast(context,
                        this.getString(R.string.s_info_dev_login_num_max));
                return;
            }
            if (searchManager.isNetworkConnected(this)) {
                NetworkInfo networkInfo = null;
                // Refuses login over a mobile connection unless AppState.isMobileDataAllowed is set.
                if (!AppState.isMobileDataAllowed
                        && (networkInfo = ((ConnectivityManager) this.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo()) != null
                        && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    deviceManager.showLongToast(
                            this.context,
                            this.context
                                    .getString(R.string.s_info_login_not_wifi));
                    return;
                }
                // With a stored user name the device goes into the first empty slot, marked as
                // logging in, onlineDeviceCount is recounted and message 101 is posted; with an
                // empty name DeviceConnector shows a login dialog and no slot is taken here.
                if (!deviceInfo.userName.equals("")) {
                    for (int i = 0; i < 4; i++) {
                        if (AppState.deviceConfigs[i] == null) {
                            AppState.deviceConfigs[i] = deviceInfo;
                            AppState.lastDeviceIndex = i;
                            AppState.isLoggingIn[i] = true;
                            AppState.onlineDeviceCount = deviceManager
                                    .countOnlineDevices();
                            // Setting i to 4 ends the loop so only one empty slot is filled.
                            i = 4;
                        }
                    }

                    Message msg = new Message();
                    msg.obj = 101;
                    messageHandler.sendMessage(msg);
                } else {
                    deviceManager.showLoginDialog(deviceInfo);
                }
            }
        } else {
            // Already connected: the last matching slot is released.
            deviceManager.disconnectDevice(matchIndex, true);
        }

        // Skipped only by the early returns at the device limit and over mobile data; every other
        // path, including no network, posts 104.
        Message msg2 = new Message();
        msg2.obj = 104;
        messageHandler.sendMessage(msg2);
    }

    /**
     * Stores the device in AppState.currentDevice and sets the slide transition pair through
     * PairHolder before starting DevSetActivity; when isDeviceConnected finds no slot a toast is
     * shown instead and nothing starts.
     */
    private void openDeviceSettings(DeviceInfo deviceInfo) {
        if (isDeviceConnected(deviceInfo)) {
            Intent intent = new Intent(context, DevSetActivity.class);
            AppState.currentDevice = deviceInfo;
            PairHolder.setValues(R.anim.in_from_right, R.anim.out_to_left);
            startActivity(intent);
        } else {
            deviceManager.showShortToast(
                    context,
                    getResources()
                            .getString(R.string.s_user_info_error_not_connect));
        }
    }

    private void deleteDevice(DeviceInfo deviceInfo) {
        // Checks every slot without stopping, so each matching slot is released. A device with a
        // null or empty address, as QR devices are stored, matches by uid; one with an address
        // matches by address and HTTP port and ignores uid.
        for (int i = 0; i < 4; i++) {
            if (deviceInfo.ip == null || deviceInfo.ip.equals("")) {
                if (AppState.deviceConfigs[i] != null
                        && AppState.deviceConfigs[i].uid
                        .equals(deviceInfo.uid)) {
                    deviceManager.disconnectDevice(i, true);
                }
            } else if (AppState.deviceConfigs[i] != null
                    && AppState.deviceConfigs[i].ip
                    .equals(deviceInfo.ip)
                    && AppState.deviceConfigs[i].webPort == deviceInfo.webPort) {
                deviceManager.disconnectDevice(i, true);
            }
        }

        // The database row is removed, and the toast and 104 message follow, whether or not any
        // slot matched.
        deviceDao = new DevListDao(DevListDbHelper.getInstance(context)
                .getWritableDatabase());
        deviceDao.deleteDev(deviceInfo);
        deviceDao.close();

        deviceManager.showShortToast(context,
                deviceInfo.devName + "   "
                        + getString(R.string.s_menu_delete_ok));

        Message msg2 = new Message();
        msg2.obj = 104;
        messageHandler.sendMessage(msg2);
    }

    private void startQrCapture() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, 0);
    }

    private void searchDevices() {
        // The start time is recorded even with no network, in which case nothing else happens.
        scanStartTime = System.currentTimeMillis();
        if (searchManager.isNetworkConnected(this)) {
            FSApi.searchDev();

            // show() comes before setContentView because an AlertDialog installs its own content
            // when first shown, which would replace a layout set earlier.
            Dialog dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            // Outside taps cannot cancel the dialog; a Back cancel goes to DialogCancelListener.
            dialog.setOnCancelListener(new DialogCancelListener(this));
            dialog.getWindow().setContentView(R.layout.progress_dialog);

            // DevListSearchTask receives the dialog and runs 4000 ms later on the main thread,
            // giving the search started by FSApi.searchDev that long.
            new Handler().postDelayed(new DevListSearchTask(this, dialog), 4000L);
        }
    }

    private void saveQrDevice() {
        // Spaces are stripped from uid, user name and password but kept in the name. Both uid and
        // user name are required; when both are empty only the uid toast is shown.
        String deviceName = qrDevName.getText().toString();
        String uid = qrDevCode.getText().toString().replaceAll(" ", "");
        String username = qrDevUsername.getText().toString().replaceAll(" ",
                "");
        String password = qrDevPassword.getText().toString();

        deviceName = deviceName == null ? "" : deviceName;
        password = password == null ? "" : password.replaceAll(" ", "");

        if (uid.equals("") || username.equals("")) {
            if (uid.equals("")) {
                deviceManager.showLongToast(this,
                        getString(R.string.s_qr_uid_null));
            } else if (username.equals("")) {
                deviceManager.showLongToast(this,
                        getString(R.string.s_qr_username_null));
            }
        } else {
            // Nothing is saved until both required fields are filled; the entered values stay in
            // the form after a toast.
            DeviceInfo deviceInfo = new DeviceInfo();
            // QR-added devices are stored with devType 1, streamType 0 and an empty address; the
            // empty address is what makes deleteDevice match them by uid.
            deviceInfo.devType = 1;
            deviceInfo.streamType = 0;
            deviceInfo.ip = "";
            deviceInfo.devName = deviceName;
            deviceInfo.userName = username;
            deviceInfo.passWord = password;
            deviceInfo.uid = uid;

            deviceDao = new DevListDao(DevListDbHelper.getInstance(context)
                    .getWritableDatabase());
            boolean insertSuccess = deviceDao.insertDev(deviceInfo);
            deviceDao.close();

            // A false result from insertDev is reported as an existing device and the entries are
            // kept; the list is shown again either way. On success cancelQrInput and resetAddForm
            // clear both forms, each ending in showDeviceList.
            if (!insertSuccess) {
                deviceManager.showShortToast(this,
                        getString(R.string.s_add_dev_exist));
            } else {
                cancelQrInput();
                resetAddForm();
                Message msg = new Message();
                msg.obj = 104;
                messageHandler.sendMessage(msg);
            }
            showDeviceList();
        }
    }

    private void cancelQrInput() {
        // Hides and empties the QR entry part so the next scan starts blank, then returns to the
        // list.
        qrEditView.setVisibility(View.GONE);
        qrDevName.setText("");
        qrDevCode.setText("");
        qrDevUsername.setText("");
        qrDevPassword.setText("");
        showDeviceList();
    }

    private void saveAddDevice() {
        if (!addMethodEdit.getText().toString().equals("")) {// check the input

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.devType = addDevType;
            deviceInfo.devName = addDevNameEdit.getText().toString();

            // Index 0 and 1 both store the trimmed text as ip: case 0 has no break and runs into
            // case 1, which sets the same value again. Index 2 stores it as uid and leaves ip null
            // for the check below.
            switch (addMethodIndex) {
                case 0:
                    deviceInfo.ip = addMethodEdit.getText().toString();
                    deviceInfo.ip = deviceInfo.ip.replaceAll(" ", "");
                case 1:
                    deviceInfo.ip = addMethodEdit.getText().toString();
                    deviceInfo.ip = deviceInfo.ip.replaceAll(" ", "");
                    break;
                case 2:
                    deviceInfo.uid = addMethodEdit.getText().toString();
                    deviceInfo.uid = deviceInfo.uid.replaceAll(" ", "");
            }

            // Both fields are made non-null so the equals and length calls below can run on them.
            if (deviceInfo.ip == null) {
                deviceInfo.ip = "";
            }
            if (deviceInfo.uid == null) {
                deviceInfo.uid = "";
            }

            // Only the address method is format-checked, and only while uid is empty; a URL is
            // saved unchecked. On failure the cursor moves to the end of the field and nothing is
            // saved.
            if (!searchManager.isValidIp(deviceInfo.ip)
                    && addMethodIndex == 0 && deviceInfo.uid.equals("")) {
                addMethodEdit.requestFocus();
                addMethodEdit.setSelection(deviceInfo.ip.length());
                deviceManager.showLongToast(this,
                        getString(R.string.s_add_ip_format_error));
            } else {
                deviceInfo.streamType = addStreamType;

                // A given HTTP port must be all digits. An empty one is refused for address and
                // URL but allowed for uid, leaving webPort at whatever the new DeviceInfo holds.
                if (!addHttpPortEdit.getText().toString().equals("")) {
                    String httpPortStr = addHttpPortEdit.getText().toString();
                    if (!Pattern.compile("[0-9]*").matcher(httpPortStr)
                            .matches()) {
                        addHttpPortEdit.requestFocus();
                        addHttpPortEdit.setSelection(httpPortStr.length());
                        deviceManager.showLongToast(this,
                                getString(R.string.s_add_webport_format_error));
                        return;
                    }
                    deviceInfo.webPort = Integer.parseInt(httpPortStr);
                } else if (addMethodIndex != 2) {
                    deviceManager.showLongToast(this,
                            getString(R.string.s_add_webport_is_null));
                    return;
                }

                if (!addMediaPortEdit.getText().toString().equals("")) {
                    String mediaPortStr = addMediaPortEdit.getText().toString();
                    if (!Pattern.compile("[0-9]*").matcher(mediaPortStr)
                            .matches()) {
                        addMediaPortEdit.requestFocus();
                        addMediaPortEdit.setSelection(mediaPortStr.length());
                        deviceManager.showLongToast(this,
                                getString(R.string.s_add_mediaport_format_error));
                        return;
                    }
                    deviceInfo.mediaPort = Integer.parseInt(addMediaPortEdit
                            .getText().toString());
                }

                // A missing or 0 media port reuses the HTTP port. Example: HTTP 88 with the media
                // field empty saves mediaPort 88; "0" typed as media port gives the same result.
                if (deviceInfo.mediaPort == 0) {
                    deviceInfo.mediaPort = deviceInfo.webPort;
                }

                // User name and password lose all spaces before saving; the name is kept as typed.
                deviceInfo.userName = addUsernameEdit.getText().toString();
                deviceInfo.userName = deviceInfo.userName.replaceAll(" ", "");
                deviceInfo.passWord = addPasswordEdit.getText().toString();

                if (deviceInfo.passWord == null) {
                    deviceInfo.passWord = "";
                } else {
                    deviceInfo.passWord = deviceInfo.passWord.replaceAll(" ",
                            "");
                }

                deviceDao = new DevListDao(DevListDbHelper.getInstance(context)
                        .getWritableDatabase());
                boolean insertSuccess = deviceDao.insertDev(deviceInfo);
                deviceDao.close();

                // A failed insert goes to checkDuplicateRecord and the form stays filled for
                // correction; success clears it and posts 104.
                if (!insertSuccess) {
                    searchManager.checkDuplicateRecord(deviceInfo);
                } else {
                    resetAddForm();
                    Message msg = new Message();
                    msg.obj = 104;
                    messageHandler.sendMessage(msg);
                }
            }
        } else {// if there is no input , show the error message
            deviceManager.showLongToast(this,
                    getString(R.string.s_add_ip_null));
        }
    }

    private void resetAddForm() {
        // Cleared before showDeviceList, which calls resetAddForm again while the flag is set;
        // clearing it first stops that back-and-forth after one round.
        addFormActive = false;
        // Index 1 is the second device type entry, the same default initSpinners sets.
        devTypeSpinner.setSelection(1);

        addDevNameEdit.setText("");
        methodSpinner.setSelection(0);
        addMethodEdit.setText("");
        streamTypeSpinner.setSelection(0);
        addHttpPortEdit.setText("");
        addMediaPortEdit.setText("");
        addUsernameEdit.setText("");
        addPasswordEdit.setText("");

        showDeviceList();
    }

    /**
     * Each show method sets the same four panels and AppState.isDeviceListShown, so after any of
     * them exactly one of list, QR, add or demo is visible.
     */
    final void showDeviceList() {
        AppState.isDeviceListShown = true;
        addOkButton.setVisibility(View.GONE);
        addCancelButton.setVisibility(View.GONE);
        deviceListLayout.setVisibility(View.VISIBLE);
        qrLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.GONE);
        demoLayout.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.s_ipc_set_title_device_list);

        // Leaving the add form by any route that reaches here also empties it.
        if (addFormActive) {
            resetAddForm();
        }
    }

    private void showQrForm() {
        AppState.isDeviceListShown = false;
        addOkButton.setVisibility(View.GONE);
        addCancelButton.setVisibility(View.GONE);
        deviceListLayout.setVisibility(View.GONE);
        qrLayout.setVisibility(View.VISIBLE);
        // The entry part stays hidden until onActivityResult shows it with a scanned code.
        qrEditView.setVisibility(View.GONE);
        addLayout.setVisibility(View.GONE);
        demoLayout.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
    }

    private void showAddForm() {
        AppState.isDeviceListShown = false;
        // Marks the form open so a later showDeviceList resets it.
        addFormActive = true;
        addOkButton.setVisibility(View.VISIBLE);
        addCancelButton.setVisibility(View.VISIBLE);
        deviceListLayout.setVisibility(View.GONE);
        qrLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.VISIBLE);
        demoLayout.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
    }

    private void showDemoList() {
        AppState.isDeviceListShown = false;
        addOkButton.setVisibility(View.GONE);
        // Only the cancel button shows; ButtonClickListener maps it to resetAddForm, which returns
        // to the list.
        addCancelButton.setVisibility(View.VISIBLE);
        deviceListLayout.setVisibility(View.GONE);
        qrLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.GONE);
        demoLayout.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.s_ipc_set_title_demo);
    }

    private void initSpinners() {
        String[] deviceTypes = {
                getString(R.string.s_dev_type_mj),
                getString(R.string.s_dev_type_h264)};
        String[] streamTypes = {
                getString(R.string.s_dev_stream_type_sub),
                getString(R.string.s_dev_stream_type_main)};
        String[] methodsFull = {
                getString(R.string.s_ipaddress),
                getString(R.string.s_dev_url),
                getString(R.string.s_dev_uid)};
        // The limited method list drops the uid entry. Positions in the full list, 0 address, 1
        // URL and 2 uid, are the ones saveAddDevice switches on.
        String[] methodsLimited = new String[]{
                getString(R.string.s_ipaddress),
                getString(R.string.s_dev_url)};

        ArrayAdapter devTypeAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, deviceTypes);
        devTypeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        devTypeSpinner.setAdapter(devTypeAdapter);
        // Starts on the second device type entry, with the full method list installed.
        devTypeSpinner.setSelection(1);

        ArrayAdapter<String> methodAdapterFull = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, methodsFull);
        ArrayAdapter<String> methodAdapterLimited = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, methodsLimited);
        methodAdapterFull
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodAdapterLimited
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodSpinner.setAdapter(methodAdapterFull);
        methodSpinner.setSelection(0);

        ArrayAdapter streamTypeAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, streamTypes);
        streamTypeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        streamTypeSpinner.setAdapter(streamTypeAdapter);
        streamTypeSpinner.setSelection(0);

        // ModeSpinnerListener is given both method adapters, limited first, so it can swap the
        // method list when the device type changes.
        devTypeSpinner.setOnItemSelectedListener(new ModeSpinnerListener(this,
                methodAdapterLimited, methodAdapterFull));
        methodSpinner
                .setOnItemSelectedListener(new ProtocolSpinnerListener(this));
        streamTypeSpinner
                .setOnItemSelectedListener(new SpinnerSelectionListener(this));
    }

    /**
     * A slot counts as this device when the slot's uid is non-empty and equal, or else when its
     * non-empty address and HTTP port are equal; the first match ends the loop. Example: a QR
     * device stored with an empty address can be found only by uid.
     */
    private boolean isDeviceConnected(DeviceInfo deviceInfo) {
        boolean connected = false;
        for (int i = 0; i < 4; i++) {
            if (AppState.deviceConfigs[i] != null) {
                DeviceInfo config = AppState.deviceConfigs[i];
                if (config.uid.equals(deviceInfo.uid) && !config.uid.equals("")) {
                    connected = true;
                    i = 4;
                } else if (config.ip.equals(deviceInfo.ip)
                        && config.webPort == deviceInfo.webPort
                        && !config.ip.equals("")) {
                    connected = true;
                    i = 4;
                }
            }
        }
        return connected;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            // Any OK result is taken as a scan whatever the request code. The decoded text fills
            // the uid field, and the entry part is shown after showQrForm because showQrForm hides
            // it.
            String decodedResult = data.getExtras().getString("result");
            qrDevCode.setText(decodedResult);
            qrResultPending = true;
            showQrForm();
            qrEditView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (qrResultPending) {
            qrResultPending = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Sends the com.fos.backdesk broadcast when the activity restarts while AppState.isInBackground is
        // set.
        if (AppState.isInBackground) {
            sendBroadcast(new Intent("com.fos.backdesk"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One instance is attached to each of the eight clickable views in initViews; the view ID
     * picks the action.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View vw) {
            switch (vw.getId()) {
                case R.id.img_demo:
                    showDemoList();
                    break;
                case R.id.bt_qr_ok:
                    saveQrDevice();
                    break;
                case R.id.bt_qr_cancle:
                    cancelQrInput();
                    break;
                case R.id.bt_set_add_cancle:
                    resetAddForm();
                    break;
                case R.id.bt_set_add_ok:
                    saveAddDevice();
                    break;
                case R.id.img_scan:
                    // The scan button returns to the list before starting the search.
                    showDeviceList();
                    searchDevices();
                    break;
                case R.id.img_qr:
                    startQrCapture();
                    break;
                case R.id.img_add:
                    showAddForm();
                    break;
            }
        }
    }
}
