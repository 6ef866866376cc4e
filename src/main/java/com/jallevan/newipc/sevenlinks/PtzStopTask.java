package com.jallevan.newipc.sevenlinks;

import com.jallevan.control.AppState;
import com.jallevan.sdk.FSApi;

/**
 * PTZ控制--停止运动
 */
class PtzStopTask implements Runnable {
    PtzStopTask(IpcMain main) {
        this.main = main;
    }

    /**
     * Stops PTZ motion on the channel selected by AppState.activeChannel.
     */
    public void run() {
        FSApi.ptzStopRun(AppState.activeChannel);
    }

    final IpcMain main;
}
