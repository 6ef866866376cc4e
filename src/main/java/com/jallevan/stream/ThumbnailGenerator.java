/*
 * Creates 90x90 JPEG thumbnails of video files in the hidden .Cache folder under
 * AppState.savePath. Mode 0 walks the given directory recursively and thumbnails files that lack
 * one, then deletes cache entries with no matching video. Mode 1 thumbnails only the direct
 * children of the given folder. Each cache file is named after the video's file name plus .jpg,
 * which is how both passes pair them.
 */
package com.jallevan.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Images;

import com.jallevan.control.AppState;

import java.io.File;
import java.io.FileOutputStream;

public class ThumbnailGenerator extends Thread {
	String path;
	Context context;
	String videoDir = AppState.savePath + "/Video/";
	String cacheDir = AppState.savePath + "/.Cache/";
	int mode = 0;

	public ThumbnailGenerator(Context context, String path, int mode) {
		this.context = context;
		this.mode = mode;
		this.path = path;
	}

	public void run() {
		if (mode == 0) {
			generateThumbnails(path);
			removeStaleThumbnails();
		} else if (mode == 1) {
			File file = new File(path);
			if (file.exists()) {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File f : files) {
						createThumbnail(f.getPath());
					}
				}
			}
		}
	}

	private void generateThumbnails(String s) {
		File file = new File(s);
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					if (f.isDirectory()) {
						generateThumbnails(f.getPath());
					} else {
						String cache_file = cacheDir + f.getName() + ".jpg";
						File c = new File(cache_file);
						if (!c.exists()) {
							createThumbnail(f.getPath());
						}
					}
				}
			}
		}
	}

	private void removeStaleThumbnails() {
		File file = new File(cacheDir);
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					final String name = f.getName();
					// Strips the added extension, so clip.mp4.jpg maps back to clip.mp4.
					String videoName = name.substring(0, name.lastIndexOf("."));
					File[] files2 = new File(videoDir).listFiles();
					int count = 0;
					if (files2 != null) {
						for (File f2 : files2) {
							// A thumbnail survives only if some direct subfolder of Video holds
							// that file name; videos placed directly in Video or nested deeper do
							// not count.
							File f3 = new File(f2.getPath() + "/" + videoName);
							if (f3.exists()) {
								count += 1;
							}
						}
					}
					if (count == 0) {
						f.delete();
					}
				}
			}
		}
	}

	private void createThumbnail(String file) {
		// Takes the text after the last slash as the file name.
		String target = file.substring(file.lastIndexOf("/") + 1, file.length());
		File cachefile = new File(cacheDir + target + ".jpg");
		if (!cachefile.exists()) {
			try {
				Bitmap temp = extractVideoThumbnail(file);
				if (temp != null) {
					FileOutputStream fos = null;
					fos = new FileOutputStream(cachefile);
					try {
						temp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						fos.flush();
					} finally {
						fos.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed write removes the partial file, so a later pass retries it.
				cachefile.delete();
			}
		}
	}

	private Bitmap extractVideoThumbnail(String file) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file, Images.Thumbnails.MICRO_KIND);
		// The frame is center-cropped to 90x90, and OPTIONS_RECYCLE_INPUT frees the larger source
		// bitmap.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 90, 90, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}
}
