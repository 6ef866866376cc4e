/*
 * Runnable that completes a timed device search once 4000 ms have passed since
 * IpcSet.scanStartTime. It fetches the device list, closes the dialog, and shows either the
 * results or the no-device dialog.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Dialog;

import com.jallevan.sdk.FSApi;

class DevListSearchTask implements Runnable {
    /**
     *设备在线列表搜索
     */
    private final Dialog dialog;

    DevListSearchTask(IpcSet set, Dialog dialog) {
        this.set = set;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        set.lastTime = System.currentTimeMillis();
        // Example: a scan stamped at 10000 ms and checked at 13500 ms does nothing, while a check
        // at 14000 ms or later completes it.
        if (set.lastTime - set.scanStartTime >= 4000) {
            set.devices = FSApi.getDevList();
            dialog.dismiss();
            if (set.devices.length > 0) {
                set.searchManager.showSearchResults(set.devices);
            } else {
                set.searchManager.showNoDeviceDialog();
            }
        }
    }

    final IpcSet set;
}
