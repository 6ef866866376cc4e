/*
 * Prepares recording for a directory, then starts a thumbnail generator on a path named after the
 * active device. The name lookup opens a VideoPathDao on VideoPathDbHelper's writable database and
 * closes it before the generator starts. It reads and writes fields of the VideoMain it was built
 * with, so that activity's recordManager and context must already be set.
 */
package com.jallevan.newipc.sevenlinks;

import com.jallevan.control.AppState;
import com.jallevan.db.VideoPathDao;
import com.jallevan.db.VideoPathDbHelper;
import com.jallevan.stream.ThumbnailGenerator;

/**
 * 准备录像，并以设备名称启动缩略图生成
 */
class RecordingThumbnailTask implements Runnable {
    /**
     * videoDir is joined to the name verbatim, so it must end with its own separator for the name
     * to fall inside it.
     */
    RecordingThumbnailTask(VideoMain main, String videoDir) {
        this.videoMain = main;
        this.videoDir = videoDir;
    }

    @Override
    public void run() {
        // Recording is prepared before the name lookup. All lookups use the slot at
        // AppState.activeChannel, which must hold a config.
        videoMain.recordManager.scanDirectory(videoDir);
        videoMain.videoPathDao = new VideoPathDao(VideoPathDbHelper.getInstance(videoMain.context).getWritableDatabase());
        String video_name = null;
        // A stored video path comes first. Otherwise the alias is used, or the address when the
        // alias is empty.
        if (videoMain.videoPathDao.getVideoPath(AppState.deviceConfigs[AppState.activeChannel].ip,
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
            video_name = videoMain.videoPathDao.getVideoPath(AppState.deviceConfigs[AppState.activeChannel].ip,
                    AppState.deviceConfigs[AppState.activeChannel].uid);
        }
        // The DAO is closed before the thumbnail generator starts.
        videoMain.videoPathDao.close();
        // The name is videoDir followed by the chosen name. For example, videoDir "a/" with
        // alias "cam" gives "a/cam".
        ThumbnailGenerator generator = new ThumbnailGenerator(videoMain.context, videoDir + video_name, 1);
        generator.start();
    }

    private final String videoDir;

    final VideoMain videoMain;
}
