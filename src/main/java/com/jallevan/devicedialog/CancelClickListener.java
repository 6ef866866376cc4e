/*
 * Closes the device edit dialog when its cancel button is tapped; onClick only dismisses, so
 * nothing is saved or reconnected.
 */
package com.jallevan.devicedialog;

import android.app.AlertDialog;
import android.view.View;

class CancelClickListener implements View.OnClickListener {

  final DeviceEditDialog owner;
  private final AlertDialog dialog;
  
  CancelClickListener(DeviceEditDialog owner, AlertDialog dialog){
    this.owner = owner;
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View view) {
    dialog.dismiss();
  }

}
