/*
 * Click listener that confirms exit. It marks the app as not started and resets all four device
 * slots in AppState, disconnecting any that hold a config. It then dismisses the dialog and kills
 * its own process.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Dialog;
import android.os.Process;
import android.view.View;

import com.jallevan.control.AppState;

/**
 * 退出对话框确定点击事件
 */
class ExitConfirmListener implements View.OnClickListener {
    private final Dialog dialog;

    ExitConfirmListener(IpcMain main, Dialog dialog) {
        this.main = main;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AppState.isStarted = false;
        // Every slot is reset whether or not it is empty. disconnectDevice is called, with false,
        // only where a config exists.
        for (int i = 0; i < 4; i++) {
            if (AppState.deviceConfigs[i] != null) {
                main.deviceManager.disconnectDevice(i, false);
            }
            AppState.deviceConfigs[i] = null;
            AppState.pushRegistered[i] = false;
            AppState.isChannelVisible[i] = true;
        }
        dialog.dismiss();
        // Killing the process comes last, so the disconnects and the dismiss run before it.
        Process.killProcess(Process.myPid());
    }

    final IpcMain main;
}
