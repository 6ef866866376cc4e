/*
 * Starts microphone capture on VideoMain's talk stream and only afterwards marks it as talking.
 */
package com.jallevan.newipc.sevenlinks;

/**
 * 视频流相关控制--通讯开启
 */
class StartTalkTask implements Runnable {
    StartTalkTask(VideoMain main) {
        this.videoMain = main;
    }

    @Override
    public void run() {
        // The recorder thread runs since onCreate; here the microphone starts recording.
        videoMain.talkStream.startCapture();
        videoMain.talkStream.talking = true;
    }

    final VideoMain videoMain;
}
