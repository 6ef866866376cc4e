/*
 * Closes the per-channel login dialog from showLoginDialogForChannel when Cancel is tapped,
 * leaving the channel slot as it was.
 */
package com.jallevan.control;

import android.app.Dialog;
import android.view.View;

class LoginDialogCancelListener implements View.OnClickListener {
   final DeviceConnector owner;
   private final Dialog dialog;

   LoginDialogCancelListener(DeviceConnector owner, Dialog loginDialog) {
      this.owner = owner;
      this.dialog = loginDialog;
   }

   @Override
   public void onClick(View view) {
      this.dialog.dismiss();
   }
}
