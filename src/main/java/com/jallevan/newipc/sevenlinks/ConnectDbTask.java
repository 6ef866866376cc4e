package com.jallevan.newipc.sevenlinks;

import com.jallevan.control.AppState;
import com.jallevan.db.VideoPathDao;
import com.jallevan.db.VideoPathDbHelper;
import com.jallevan.stream.ThumbnailGenerator;

/**
 * 准备录像，并以设备名称启动缩略图生成
 */
class ConnectDbTask implements Runnable {
    ConnectDbTask(VideoMain main, String text) {
        this.videoMain = main;
        this.text = text;
    }

    @Override
    public void run() {
        // Recording is prepared before the name lookup. All lookups use the slot at
        // AppState.activeChannel, which must hold a config.
        videoMain.recordManager.scanDirectory(text);
        videoMain.frameSink = new VideoPathDao(VideoPathDbHelper.getInstance(videoMain.context).getWritableDatabase());
        String video_name = null;
        // A stored video path comes first. Otherwise the alias is used, or the address when the
        // alias is empty.
        if (videoMain.frameSink.getVideoPath(AppState.deviceConfigs[AppState.activeChannel].ip,
                AppState.deviceConfigs[AppState.activeChannel].uid) == null)
        {
            if (!AppState.deviceConfigs[AppState.activeChannel].uid.equals("")) {
                video_name = AppState.deviceConfigs[AppState.activeChannel].uid;
            } else {
                video_name = AppState.deviceConfigs[AppState.activeChannel].ip;
            }
        }
        else
        {
            video_name = videoMain.frameSink.getVideoPath(AppState.deviceConfigs[AppState.activeChannel].ip,
                    AppState.deviceConfigs[AppState.activeChannel].uid);
        }
        // The DAO is closed before the thumbnail generator starts.
        videoMain.frameSink.close();
        // The name is text followed by the chosen name. For example, text "a/" with alias "cam"
        // gives "a/cam".
        ThumbnailGenerator generator = new ThumbnailGenerator(videoMain.context, text + video_name, 1);
        generator.start();
    }

    private final String text;

    final VideoMain videoMain;
}
