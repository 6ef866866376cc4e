/*
 * Click handler that closes the dialog it was given when a button inside that dialog is pressed.
 */
package com.jallevan.control;

import android.app.AlertDialog;
import android.view.View;

class AlertDismissListener implements android.view.View.OnClickListener {
    private final AlertDialog dialog;
    final DeviceSearchManager manager;

    AlertDismissListener(DeviceSearchManager manager, AlertDialog dialog)
    {
        this.manager = manager;
        this.dialog = dialog;
    }

    public void onClick(View v)
    {
        dialog.dismiss();
    }
}
