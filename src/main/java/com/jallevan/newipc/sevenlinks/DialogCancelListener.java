/*
 * Cancel listener that stamps IpcSet.scanStartTime with the current time, which DevListSearchTask
 * measures its 4000 ms wait against.
 */
package com.jallevan.newipc.sevenlinks;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    /**
     * 对话框取消时记录时间
     */

    DialogCancelListener(IpcSet set) {
        this.set = set;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        set.scanStartTime = System.currentTimeMillis();
    }

    final IpcSet set;
}
