/*
 * Resumes playback on VideoMain's audio stream and only then sets its listening flag.
 */
package com.jallevan.newipc.sevenlinks;

/**
 * 视频流相关控制--通讯开启
 */
class StartAudioTask implements Runnable {
    StartAudioTask(VideoMain main) {
        this.videoMain = main;
    }

    @Override
    public void run() {
        // The player thread runs since onCreate; here its paused track plays again.
        videoMain.audioStream.resumePlayback();
        videoMain.audioStream.listening = true;
    }

    final VideoMain videoMain;
}
