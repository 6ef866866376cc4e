/*
 * Handles the edit dialog's confirm button. Each tap runs the owner's save, starts a new
 * SnapshotLoader whether or not the save succeeded, and closes the dialog only when save returned
 * true.
 */
package com.jallevan.devicedialog;

import android.app.AlertDialog;
import android.view.View;

import com.jallevan.stream.SnapshotLoader;

class ConfirmClickListener implements View.OnClickListener {

  final DeviceEditDialog owner;
  private final AlertDialog dialog;
  
  
  ConfirmClickListener(DeviceEditDialog owner, AlertDialog dialog) {
    this.owner = owner;
    this.dialog = dialog;
  }


  @Override
  public void onClick(View view) {
    boolean save_flag = owner.save();

    SnapshotLoader sl = new SnapshotLoader();
    sl.start();

    // A false result keeps the dialog open so the entered values can be corrected and confirmed
    // again.
    if (save_flag) {
      dialog.dismiss();

    }
  }
}
