package com.jallevan.newipc.sevenlinks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.jallevan.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Video thumbnails at start: each recorded video gets .Cache/<name>.jpg, and a thumbnail whose
 * video is gone is removed.
 */
public class VideoThumbnailTest extends AppHost {

	@Test
	public void startMakesAndPrunesThumbnails() throws Exception {
		File save = new File(Environment.getExternalStorageDirectory(), "7Links");
		File video = new File(save, "Video/127.0.0.1/20260101-120000.avi");
		video.getParentFile().mkdirs();
		// The video file is empty; what the thumbnail code learns about it comes only from the
		// metadata and frame registered below for its absolute path.
		video.createNewFile();
		File stale = new File(save, ".Cache/gone.avi.jpg");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		// The host's media framework: what it reads from the video file.
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), 18, "80");
		// Keys 18, 19 and 9 are MediaMetadataRetriever's METADATA_KEY_VIDEO_WIDTH,
		// METADATA_KEY_VIDEO_HEIGHT and METADATA_KEY_DURATION, so the video reports 80 x 60 pixels
		// and 2000 ms.
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), 19, "60");
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), 9, "2000");
		// The single frame, sized 80 x 60 to match the metadata, is registered at 1000000
		// microseconds, half of the 2000 ms duration.
		ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1000000,
				Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));

		startApp();
		// The thumbnail name is the full video file name plus .jpg, just as the stale one belongs
		// to a video named gone.avi.
		File thumbnail = new File(save, ".Cache/20260101-120000.avi.jpg");
		// The loop waits for up to 200 rounds of idle(50). File.length() is 0 both for a missing
		// and for an empty file, so the loop keeps waiting until the thumbnail really has content
		// and the stale file is gone.
		for (int i = 0; i < 200 && (thumbnail.length() == 0 || stale.exists()); i++) {
			idle(50);
		}
		assertTrue(thumbnail.length() > 0);
		assertFalse(stale.exists());
	}

	@Test
	public void startPrunesThumbnailsWhenNoVideoFolderCanBeListed() throws Exception {
		// The save folder holds a file named Video, so there is no video folder to list.
		File save = new File(Environment.getExternalStorageDirectory(), "7Links");
		save.mkdirs();
		// A plain file takes the name Video, so listing the video folder cannot succeed, yet the
		// stale thumbnail is still expected to be removed.
		new File(save, "Video").createNewFile();
		File stale = new File(save, ".Cache/gone.avi.jpg");
		stale.getParentFile().mkdirs();
		stale.createNewFile();

		startApp();
		// Unlike the first test, each of the at most 100 rounds also sleeps 20 ms of real time, so
		// work on another thread gets wall-clock time between idles.
		for (int i = 0; i < 100 && stale.exists(); i++) {
			idle(50);
			Thread.sleep(20);
		}
		assertFalse(stale.exists());
	}
}
