/*
 * Runnable that, when run, asks the shared static surface view held by VideoMain to refresh all of
 * its drawing.
 */
package com.jallevan.newipc.sevenlinks;

class DelayedRefreshTask implements Runnable {
    DelayedRefreshTask(VideoHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        VideoMain.surfaceView.refreshAll();
    }

    final VideoHandler handler;
}
