/*
 * Handles the OK button of the no-device message. It closes that dialog and then sends a broadcast
 * through the owner's context; the receiver decides what happens next.
 */
package com.jallevan.devicedialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

class NoDeviceOkClickListener implements View.OnClickListener {

  final VideoAddDialog owner;
  private final AlertDialog dialog;
  
  NoDeviceOkClickListener(VideoAddDialog owner, AlertDialog dialog){
    this.owner = owner;
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View view) {
    dialog.dismiss();
    owner.context.sendBroadcast(new Intent("com.fos.jump.ipc"));
  }

}
