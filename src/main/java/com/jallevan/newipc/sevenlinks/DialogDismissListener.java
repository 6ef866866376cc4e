/*
 * Click listener that closes the dialog passed to its constructor when the bound view is tapped,
 * and changes nothing else.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Dialog;
import android.view.View;

/**
 * 对话框取消点击事件
 */
class DialogDismissListener implements View.OnClickListener {
    private final Dialog dialog;

    DialogDismissListener(IpcMain main, Dialog dialog) {
        this.main = main;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

    final IpcMain main;
}
