package com.jallevan.newipc.sevenlinks;

/**
 * 视频流相关控制--通讯开启
 */
class StartMessageTask implements Runnable {
    StartMessageTask(VideoMain main) {
        this.videoMain = main;
    }

    @Override
    public void run() {
        // The running flag is set only after start() returns.
        videoMain.talkStream.start();
        videoMain.talkStream.talking = true;
    }

    final VideoMain videoMain;
}
