/*
 * Lets the user pick a stored device for a given display slot. The constructor reads all devices
 * from the database once, and show either lists them in a dialog or shows a no-device message.
 * Clicking a row is handed to DevListClickListener with the device array, the slot index and the
 * dialog. Cancel closes the list, and the message's OK button goes through
 * NoDeviceOkClickListener.
 */
package com.jallevan.devicedialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.client.DeviceListAdapter2;
import com.jallevan.client.DevListClickListener;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.R;

public class VideoAddDialog {
  Context context;
  DeviceInfo[] devices;
  int deviceIndex;
  private DevListDao deviceDao;

  public VideoAddDialog(Context context, int deviceIndex) {
    this.context = context;
    this.deviceIndex = deviceIndex;
    // The device list is a snapshot taken here; later database changes are not seen until a new
    // VideoAddDialog is built.
    deviceDao = new DevListDao(DevListDbHelper.getInstance(this.context).getWritableDatabase());
    devices = deviceDao.getAllDevs();
    deviceDao.close();
  }

  public void show() {
    // A null result and an empty array both lead to the same no-device message.
    if (devices == null) {
      this.showNoDeviceError();
      return;
    }
    if( devices.length > 0 ) {
      Dialog dialog = new AlertDialog.Builder(context).create();
      dialog.show();
      Window window = dialog.getWindow();
      window.setContentView(R.layout.video_add_list_layout);
      Button cancelButton = (Button) window.findViewById(R.id.bt_video_add_dialog_cancel);
      ListView devList_listView = (ListView) window.findViewById(R.id.list_video_add_dialog);
      devList_listView.setAdapter(new DeviceListAdapter2(context, devices));
      // The row click handler receives the dialog itself, so it can close the list after a choice.
      devList_listView.setOnItemClickListener(new DevListClickListener(context, devices, deviceIndex, dialog));
      cancelButton.setOnClickListener(new DialogDismissClickListener(this, dialog));
    }else{
      this.showNoDeviceError();
      return;
    }

  }

  /**
   * Reuses the file-error layout, with its text replaced by the no-device message.
   */
  private void showNoDeviceError() {
    final AlertDialog dialog = new AlertDialog.Builder(context).create();
    dialog.show();
    Window window = dialog.getWindow();
    window.setContentView(R.layout.file_error_layout);
    TextView text = (TextView) window.findViewById(R.id.text_file_error);
    Button button = (Button) window.findViewById(R.id.bt_file_dialog);
    text.setText(R.string.s_video_add_have_no_device);
    button.setOnClickListener(new NoDeviceOkClickListener(this, dialog));
  }

}
