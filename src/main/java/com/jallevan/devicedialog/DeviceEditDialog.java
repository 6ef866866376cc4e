/*
 * Edits one stored camera configuration in a dialog and applies the result to the database and,
 * when the device sits in one of the four live slots, to that running connection. The constructor
 * finds the slot by comparing nine fields. show looks up the views, installs the adapters, spinner
 * listeners, port watchers and button listeners, and then fills the fields from the original
 * device. The listeners in this package write deviceType, methodIndex and streamTypeIndex back
 * into this object, and save reads them together with the edit texts when ConfirmClickListener
 * calls it. When a saved change touches a connection field of a live device, save tears the old
 * session down with disconnect and logs the slot in again with the new values.
 */
package com.jallevan.devicedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.control.DeviceSearchManager;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.IpcSet;
import com.jallevan.newipc.sevenlinks.R;
import com.jallevan.newipc.sevenlinks.VideoMain;
import com.jallevan.sdk.FSApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceEditDialog {
  Context context;
  DeviceConnector deviceHelper;
  DevListDao deviceDao;

  EditText deviceNameEdit;
  EditText addressEdit;
  EditText httpPortEdit;
  EditText mediaPortEdit;
  EditText usernameEdit;
  EditText passwordEdit;
  TextView ipHttpText;

  Spinner deviceTypeSpinner;
  Spinner streamTypeSpinner;
  Spinner methodSpinner;

  View streamTypeRow;
  View httpPortRow;
  View mediaPortRow;

  /**
   * deviceType and methodIndex follow spinner positions in the adapter order set up in
   * setupAdapters: deviceType is 0 or 1. For methodIndex, positions 0 and 1 make save store the
   * address as ip and position 2 stores it as uid.
   */
  int deviceType;
  int streamTypeIndex;
  int methodIndex;
  /**
   * editIndex is the live slot matched in the constructor and only means something when isEdit is
   * true; with no match it keeps its default 0.
   */
  int editIndex;
  boolean isEdit = false;
  boolean changed = false;

  DeviceSearchManager addressChecker;
  /**
   * originalDevice is the unedited record. fillFields and the select listeners read it to restore
   * address text, and save compares against it to decide whether to reconnect.
   */
  DeviceInfo originalDevice;

  public DeviceEditDialog(Context context, DeviceInfo device) {
    this.context = context;
    originalDevice = device;
    deviceHelper = new DeviceConnector(this.context);

    // Scans all four live slots for a config equal to the given device in name, type, address,
    // uid, stream, ports and credentials.
    for (int i=0; i<4; i++) {
      DeviceInfo dev = AppState.deviceConfigs[i];
      if (dev != null) {
        if ( dev.devName.equals(device.devName) &&
              dev.devType == device.devType &&
                dev.ip.equals(device.ip) &&
                    dev.uid.equals(device.uid) &&
                          dev.streamType == device.streamType &&
                          dev.webPort == device.webPort &&
                          dev.mediaPort == device.mediaPort &&
                            dev.userName.equals(device.userName) &&
                              dev.passWord.equals(device.passWord)) {
          editIndex = i;
          isEdit = true;
          // Setting i to 4 ends the loop at the first match, so if two slots held identical
          // configs the lower index would be the one edited.
          i = 4;
        }
      }
    }
    addressChecker = new DeviceSearchManager(this.context);
  }

  /**
   * Must run before save, because save reads the views that this method looks up and stores in the
   * fields.
   */
  public void show() {

    final AlertDialog addDialog = new AlertDialog.Builder(context).create();
    addDialog.setView(LayoutInflater.from(context).inflate(R.layout.dev_edit_view_layout, null));
    addDialog.show();

    Window window = addDialog.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(0)); //idea:⽤以去除周边界
    window.setContentView(R.layout.dev_edit_view_layout);


    deviceNameEdit = (EditText) window.findViewById(R.id.edit_add_dev_name);
    addressEdit = (EditText) window.findViewById(R.id.edit_add_method);
    httpPortEdit = (EditText) window.findViewById(R.id.edit_add_http_port);
    mediaPortEdit = (EditText) window.findViewById(R.id.edit_add_media_port);
    usernameEdit = (EditText) window.findViewById(R.id.edit_add_username);
    passwordEdit = (EditText) window.findViewById(R.id.edit_add_password);

    streamTypeRow = (View) window.findViewById(R.id.view_edit_streamType);
    httpPortRow = (View) window.findViewById(R.id.edit_view_http_port);
    mediaPortRow = (View) window.findViewById(R.id.edit_view_media_port);

    // The watchers clamp typed port values above 65535 while the user is still typing, before save
    // parses them.
    httpPortEdit.addTextChangedListener(new DevicePortWatcher(this));
    mediaPortEdit.addTextChangedListener(new MediaPortWatcher(this));

    ipHttpText = (TextView) window.findViewById(R.id.text_add_dev_ip_http);
    // The IP/HTTP label starts hidden and becomes visible only when MethodSelectListener handles
    // method 0 or 1.
    ipHttpText.setVisibility(View.GONE);

    deviceTypeSpinner = (Spinner) window.findViewById(R.id.add_dev_type_spinner);
    streamTypeSpinner = (Spinner) window.findViewById(R.id.add_stream_type_spinner);
    methodSpinner = (Spinner) window.findViewById(R.id.add_method_spinner);
    // deviceType must be set before setupAdapters, which uses it to choose the method list: 0 gets
    // the two-entry list and any other value gets the three-entry list.
    deviceType = originalDevice.devType;

    // Adapters are installed before fillFields because fillFields selects spinner positions, which
    // need the adapters' items in place.
    this.setupAdapters();

    final Button ok_btn = (Button) window.findViewById(R.id.bt_addok);
    final Button cancel_btn = (Button) window.findViewById(R.id.bt_addcancle);

    this.fillFields(originalDevice);

    ok_btn.setOnClickListener(new ConfirmClickListener(this, addDialog));
    cancel_btn.setOnClickListener(new CancelClickListener(this, addDialog));
    addDialog.show();
  }

  //填充设备类型
  private void fillFields(DeviceInfo originalDevice) {

    // The type spinner has two entries, so devType is clamped: 0 stays 0, while 1, 2 or any higher
    // value all select position 1.
    int index = originalDevice.devType;
    if (index >= 1)
      index = 1;
    deviceTypeSpinner.setSelection(index);
    // Type 0 has no stream choice, matching what DeviceTypeSelectListener does when type 0 is
    // picked.
    if (originalDevice.devType == 0)
      streamTypeRow.setVisibility(View.GONE);
    
    //填充编辑信息
    deviceNameEdit.setText(originalDevice.devName);
    
    // The method is inferred from the stored identifiers. An ip with no uid gives IP (0) if it
    // passes isValidIp and URL (1) otherwise. Any uid gives UID (2). Both empty gives IP with only
    // a hint.
    if (!originalDevice.ip.equals("") && originalDevice.uid.equals("")) {
      if (addressChecker.isValidIp(originalDevice.ip)) {
        methodSpinner.setSelection(0);
        addressEdit.setText(originalDevice.ip);
        // methodIndex is set directly here as well as by the spinner, so save sees the right
        // method even before the user touches the spinner.
        methodIndex = 0;
      } else {
        methodSpinner.setSelection(1);
        addressEdit.setText(originalDevice.ip);
        methodIndex = 1;
      }
    } else if (!originalDevice.uid.equals("")) {
      methodSpinner.setSelection(2);
      addressEdit.setText(originalDevice.uid);
      methodIndex = 2;
      // UID connections use no ports, so both port rows are hidden.
      httpPortRow.setVisibility(View.GONE);
      mediaPortRow.setVisibility(View.GONE);
    } else {
      methodSpinner.setSelection(0);
      addressEdit.setHint(R.string.s_add_hint_ip);
      methodIndex = 0;
    }
    
    // streamType is used directly as a position in the two-entry stream spinner.
    streamTypeSpinner.setSelection(originalDevice.streamType);
    // Ports are shown as decimal text, for example webPort 88 becomes "88", and save parses them
    // back.
    httpPortEdit.setText(""+originalDevice.webPort);
    mediaPortEdit.setText(""+originalDevice.mediaPort);
    usernameEdit.setText(originalDevice.userName);
    passwordEdit.setText(originalDevice.passWord);
  }

  /**
   * Returns true only after the database was updated and message 104 was sent. False means
   * rejected input (with a toast except for an empty address) or the login limit being hit, and
   * ConfirmClickListener then keeps the dialog open.
   */
  final boolean save() {
    boolean save_flag=false;
    // An empty address aborts before any parsing, toast or database write.
    if (addressEdit.getText().toString().equals("")) { //判断是否为空
      return false;
    }else{
      DeviceInfo devInfo = new DeviceInfo();
      devInfo.devType = deviceType;
      devInfo.devName = deviceNameEdit.getText().toString();
      if(devInfo.devName == null) devInfo.devName = "";

      // Methods 0 and 1 both store the text as ip and keep the original uid. Method 2 stores it as
      // uid and keeps the original ip, so switching method does not erase the other identifier.
      // All spaces are stripped, e.g. " cam 1 " becomes "cam1".
      switch (methodIndex) {
      case 0:
        devInfo.ip = addressEdit.getText().toString();
        devInfo.ip = devInfo.ip.replaceAll(" ", ""); //过滤掉空格
        devInfo.uid = originalDevice.uid;
        break;
      case 1:
        devInfo.ip = addressEdit.getText().toString();
        devInfo.ip = devInfo.ip.replaceAll(" ", ""); //过滤掉空格
        devInfo.uid = originalDevice.uid;
        break;
      case 2:
        devInfo.uid = addressEdit.getText().toString();
        devInfo.uid = devInfo.uid.replaceAll(" ", ""); //过滤掉空格
        devInfo.ip = originalDevice.ip;
        break;
      }

      // The guards turn null into an empty string so that the equals calls in the change test
      // below cannot throw.
      if(devInfo.ip == null) devInfo.ip = "";
      if(devInfo.uid == null) devInfo.uid = "";
      // Only the IP method with no uid is checked for IP syntax, so URL entries and entries that
      // keep a stored uid pass unchecked. On failure the cursor is put at the end of the address
      // text before the toast.
      if (!addressChecker.isValidIp(devInfo.ip) && methodIndex == 0 && devInfo.uid.equals("")) {
        addressEdit.requestFocus();
        addressEdit.setSelection(devInfo.ip.length());
        deviceHelper.showLongToast(context, context.getString(R.string.s_add_ip_format_error));
        return false;
      } else {
        // streamTypeIndex holds the stream spinner position set by StreamTypeSelectListener.
        devInfo.streamType = streamTypeIndex;

        if (!httpPortEdit.getText().toString().equals("")) {
          String str = httpPortEdit.getText().toString(); // 判断str是否是数据
          // "[0-9]*" must match the whole string, so only plain digits are accepted: "8080"
          // becomes 8080, while "80a" or "-1" is rejected.
          Pattern pattern = Pattern.compile("[0-9]*");
          Matcher isNum = pattern.matcher(str);
          if (!isNum.matches()) {
            deviceHelper.showLongToast(context, context.getString(R.string.s_add_webport_format_error));
            return false;
          } else
            devInfo.webPort = Integer.parseInt(str);
        } else if(methodIndex != 2){
          deviceHelper.showLongToast(context, context.getString(R.string.s_add_webport_is_null));
          return false;
        }

        // The media port is optional: an empty field skips parsing.
        if (!mediaPortEdit.getText().toString().equals("")) {
          String str = mediaPortEdit.getText().toString(); // 判断str是否是数据
          Pattern pattern = Pattern.compile("[0-9]*");
          Matcher isNum = pattern.matcher(str);
          if (!isNum.matches()) {
            deviceHelper.showLongToast(context, context.getString(R.string.s_add_mediaport_format_error));
            return false;
          } else
            devInfo.mediaPort = Integer.parseInt(mediaPortEdit.getText().toString());
        }
        // A media port still 0 here falls back to the HTTP port, for example HTTP "88" with media
        // "0" saves mediaPort 88.
        if (devInfo.mediaPort == 0)
          devInfo.mediaPort = devInfo.webPort;

        devInfo.userName = usernameEdit.getText().toString();
        devInfo.userName = devInfo.userName.replaceAll(" ", ""); //过滤掉空格

        devInfo.passWord = passwordEdit.getText().toString();
        // Spaces are removed from the password too, so a password containing spaces is stored
        // without them.
        if(devInfo.passWord == null) 
          devInfo.passWord = "";
        else
          devInfo.passWord = devInfo.passWord.replaceAll(" ", "");

        // The DAO is opened on the writable database for each save and closed right after
        // updateDevice, before the live-slot logic, so the stored record changes even if a later
        // step returns false.
        deviceDao = new DevListDao(DevListDbHelper.getInstance(context).getWritableDatabase());

        /*更新数据库存储即摄像头配置参数*/
        deviceDao.updateDevice(originalDevice, devInfo);
        deviceDao.close();

        // The test covers eight connection fields but not devName, so a rename alone updates the
        // database without a disconnect or a new login.
        if (devInfo.devType != originalDevice.devType ||
            !devInfo.ip.equals(originalDevice.ip) ||
            devInfo.streamType != originalDevice.streamType ||
            devInfo.webPort != originalDevice.webPort ||
            !devInfo.uid.equals(originalDevice.uid) ||
            devInfo.mediaPort != originalDevice.mediaPort ||
            !devInfo.userName.equals(originalDevice.userName) ||
            !devInfo.passWord.equals(originalDevice.passWord)) {
          changed = true;
          // Only a device found in a live slot by the constructor is reconnected; a device that
          // exists only in the database just gets the stored update.
          if (isEdit) {

            // The old session is fully logged out and its slot emptied before the new config is
            // placed there.
            disconnect(editIndex);

            Message msg = new Message();
            msg.obj = 104;
            IpcSet.messageHandler.sendMessage(msg);

            // If four devices still count as online after the disconnect, the slot stays empty and
            // false is returned, although the database already holds the new values.
            if (deviceHelper.countOnlineDevices() == 4) {
              deviceHelper.showShortToast(context, context.getString(R.string.s_info_dev_login_num_max));
              return save_flag;
            } else {
              // The slot is filled and isLoggingIn set before onlineDeviceCount is recounted and the login
              // is started.
              AppState.lastDeviceIndex = editIndex;
              AppState.deviceConfigs[editIndex] = devInfo;
              AppState.isLoggingIn[editIndex] = true;

              AppState.onlineDeviceCount = deviceHelper.countOnlineDevices();
              // Logs in again with the edited values into the same slot index, so the slot keeps
              // its position in the grid.
              FSApi.usrLogIn(devInfo.devType, devInfo.ip, devInfo.userName,
                  devInfo.passWord, devInfo.streamType, devInfo.webPort, devInfo.mediaPort, devInfo.uid, editIndex);
            }
          }
        }

        // Message 104 is sent on every successful save; on the reconnect path it was already sent
        // once right after disconnect.
        Message msg = new Message();
        msg.obj = 104;
        IpcSet.messageHandler.sendMessage(msg);
        save_flag = true;
      }
    }
    return save_flag;
  }

  /**
   * The order of these arrays fixes the positions that the rest of the class stores. Type and
   * stream have positions 0 and 1. Method has 0, 1 and 2, and position 2 exists only in the
   * three-entry list.
   */
  private void setupAdapters() {
    // 定义下拉列表要显示的文本。
    String[] streamTypeCont = new String[] {context.getString(R.string.s_dev_stream_type_sub), context.getString(R.string.s_dev_stream_type_main) };
    String[] deviceTypeCont = new String[] {context.getString(R.string.s_dev_type_mj), context.getString(R.string.s_dev_type_h264)};

    String[] methodTypeCont_h264 = new String[] {
        context.getString(R.string.s_ipaddress),
        context.getString(R.string.s_dev_url),
        context.getString(R.string.s_dev_uid) };

    String[] methodTypeCont_mj = new String[] {
        context.getString(R.string.s_ipaddress),
        context.getString(R.string.s_dev_url)};

    ArrayAdapter<String> deviceTypeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,deviceTypeCont);
    deviceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    deviceTypeSpinner.setAdapter(deviceTypeAdapter);

    // Both method lists are built here and handed to DeviceTypeSelectListener, which swaps them
    // when the device type changes.
    ArrayAdapter<String> methodAdapter_h264 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,methodTypeCont_h264);
    ArrayAdapter<String> methodAdapter_mj = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,methodTypeCont_mj);
    methodAdapter_h264.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    methodAdapter_mj.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    
    if(deviceType==0)
      methodSpinner.setAdapter(methodAdapter_mj);
    else
      methodSpinner.setAdapter(methodAdapter_h264);
    

    ArrayAdapter<String> streamTypeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,streamTypeCont);
    streamTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    streamTypeSpinner.setAdapter(streamTypeAdapter);

    // Listeners are attached after the adapters, so each one reads positions from the lists set
    // above.
    deviceTypeSpinner.setOnItemSelectedListener(new DeviceTypeSelectListener(this, methodAdapter_mj, methodAdapter_h264));
    methodSpinner.setOnItemSelectedListener(new MethodSelectListener(this));
    streamTypeSpinner.setOnItemSelectedListener(new StreamTypeSelectListener(this));
  }

  /**
   * Does nothing if the slot is already empty. Otherwise it clears the config, picks a new active
   * channel, stops recording and streams, logs out, resets per-slot state and shows a toast.
   */
  private void disconnect(int index) {
    if (AppState.deviceConfigs[index] != null) {
      // The name is read before the slot is cleared, because the toast at the end needs it.
      String deviceName = AppState.deviceConfigs[index].devName;

      // The slot is cleared first so that the search loop below cannot choose the slot being
      // removed.
      AppState.deviceConfigs[index] = null;
      AppState.onlineDeviceCount = deviceHelper.countOnlineDevices();

      VideoMain.surfaceView.disableChannel(index);

      if (AppState.onlineDeviceCount > 0) {
        // If the removed slot was the current one, activeChannel moves to the first remaining slot.
        // Message 119 is sent only when VideoMain.handler exists.
        if (index == AppState.activeChannel) {

          // Picks the lowest occupied slot and stops after the first hit through i = 4. For
          // example, removing active slot 0 while slots 2 and 3 are occupied makes 2 active.
          for (int i = 0; i < 4; i++) {
            if (AppState.deviceConfigs[i] != null) {
              AppState.activeChannel = i;
              AppState.isChannelVisible[index] = true;
              if (VideoMain.handler != null) {
                Message msg = new Message();
                msg.obj = 119;
                VideoMain.handler.sendMessage(msg);
              }
              i = 4;
            }
          }
        }
      } else if (AppState.onlineDeviceCount == 0) {
        // With no devices left, the current index goes back to 0 and the single view is set.
        AppState.activeChannel = 0;
        AppState.isGridView = false;
      }

      // Recording is stopped and its flag cleared before the streams and the login are torn down.
      if (AppState.isRecording[index]) {
        FSApi.StopRecord(index);
        AppState.isRecording[index] = false;
      }

      // Streams and talk are stopped only for a slot that is not in the middle of a login; the
      // logout below runs in either case.
      if (!AppState.isLoggingIn[index]) {
        FSApi.stopAudioStream(index);
        FSApi.stopTalk(index);
        FSApi.stopVideoStream(index);
      }

      FSApi.usrLogOut(index);
      deviceHelper.resetDeviceInfo(index);
      deviceHelper.resetDeviceParams(index);

      // The zoom reset is global rather than per slot.
      AppState.zoomScale = 1.0f;
      AppState.deviceInfos[index].state = 0;
      // Motion objects may be absent for a slot, so each one is checked before its flag is set to
      // "0".
      if (AppState.motionStates[index] != null)
        AppState.motionStates[index].isEnable = "0";
      if (AppState.motionConfigs[index] != null)
        AppState.motionConfigs[index].motionArmed = "0";

      deviceHelper.showShortToast(context, deviceName + "  " + context.getString(R.string.s_menu_unconnect_ok));
    }
  }

}
