/*
 * Cancel handler for the search dialog. It drops the manager's adapter and row list, clears every
 * entry of devices and checked, then closes the dialog without saving anything.
 */
package com.jallevan.control;

import android.app.Dialog;
import android.view.View;

class SearchCancelListener implements android.view.View.OnClickListener {
    private final Dialog dialog;
    final DeviceSearchManager manager;

    SearchCancelListener(DeviceSearchManager manager, Dialog dialog)
    {
        this.manager = manager;
        this.dialog = dialog;
    }

    public void onClick(View v)
    {
        manager.searchAdapter = null;
        manager.searchResults = null;
        for (int i = 0; i < manager.devices.length; i++)
        {
            manager.devices[i] = null;
            manager.checked[i] = false;
        }
        dialog.dismiss();
    }
}
