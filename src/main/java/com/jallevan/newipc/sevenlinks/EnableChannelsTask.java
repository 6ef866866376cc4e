/*
 * Turns on the shared video surface's channel for each of the four slots holding a device config,
 * reading AppState when it runs rather than when it is built.
 */
package com.jallevan.newipc.sevenlinks;

import com.jallevan.control.AppState;

class EnableChannelsTask implements Runnable {
    EnableChannelsTask(VideoHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // Slots are checked again when this runs, so slots cleared during the delay are skipped.
        for (int i = 0; i < 4; i++) {
            if (AppState.deviceConfigs[i] != null) {
                VideoMain.surfaceView.enableChannel(i);
            }
        }
    }

    final VideoHandler handler;
}
