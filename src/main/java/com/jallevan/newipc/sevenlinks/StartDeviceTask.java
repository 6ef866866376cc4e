package com.jallevan.newipc.sevenlinks;

/**
 * 视频流相关控制--通讯开启
 */
class StartDeviceTask implements Runnable {
    StartDeviceTask(VideoMain main) {
        this.videoMain = main;
    }

    @Override
    public void run() {
        // The running flag is set only after start() returns.
        videoMain.audioStream.start();
        videoMain.audioStream.running = true;
    }

    final VideoMain videoMain;
}
