/*
 * TimerTask that counts idle ticks on each run while VideoMain's controls are visible and the zoom
 * button is up. After 50 such ticks it hides the controls by sending code 103 to
 * VideoMain.handler. It also counts alarm ticks for each slot whose config has devType above 0 and
 * whose alarm flag is set, and clears that flag after 50 ticks.
 */
package com.jallevan.newipc.sevenlinks;

import android.os.Message;

import com.jallevan.control.AppState;

import java.util.TimerTask;

class VideoTimerTask extends TimerTask {
    VideoTimerTask(VideoMain main) {
        this.videoMain = main;
    }

    public void run() {
        if (videoMain.controlsVisible && !AppState.isZoomButtonDown) {
            VideoMain.idleCounter++;
            // The test is for exactly 50. Because controlsVisible turns false at that point, the
            // next run takes the else branch and resets the counter to 0.
            if (VideoMain.idleCounter == 50) {
                videoMain.controlsVisible = false;
                //视频控制栏
                Message message = new Message();
                message.obj = 103;
                VideoMain.handler.sendMessage(message);
            }
        } else {
            VideoMain.idleCounter = 0;
        }

        for (int i = 0; i < 4; i++) {
            if (AppState.deviceConfigs[i] != null
                    && AppState.deviceConfigs[i].devType > 0
                    && AppState.deviceInfos[i] != null
                    && AppState.deviceInfos[i].alarmEnabled) {
                videoMain.alarmTicks[i]++;
                // Example: an alarm flag is cleared on the 50th run that sees it set. Code 125 in
                // VideoHandler restarts this count at 0.
                if (videoMain.alarmTicks[i] == 50) {
                    AppState.deviceInfos[i].alarmEnabled = false;
                    videoMain.alarmTicks[i] = 0;
                }
            }
        }
    }

    final VideoMain videoMain;
}
