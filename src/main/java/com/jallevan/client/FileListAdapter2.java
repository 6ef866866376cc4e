/*
 * Extends the folder list for the Media tab: directories still get the parent's folder row, while
 * files get a picture row or a video row chosen by mode. A file row shows a downscaled bitmap when
 * its picture exists and a stock icon otherwise.
 */
package com.jallevan.client;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.control.AppState;
import com.jallevan.newipc.sevenlinks.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the Media tab: folders, snapshots with their picture (mode 1) and videos with their
 * thumbnail .Cache/<name>.jpg (mode 2).
 */
public class FileListAdapter2 extends FileListAdapter {
	/**
	 * 1 selects snapshot rows; any other value is handled as video.
	 */
	int mode;

	public FileListAdapter2(Context context, ArrayList names, ArrayList paths, int mode) {
		super(context, names, paths);
		this.mode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String path = (String) paths.get(position);
		String name = (String) names.get(position);
		if (new File(path).isDirectory()) {
			// Null forces a fresh folder row, because the recycled view may be a picture or video
			// layout that lacks the folder row's ids.
			return super.getView(position, null, parent);
		}
		boolean image = mode == 1;
		View view = LayoutInflater.from(context).inflate(image ? R.layout.image_file_item : R.layout.video_file_item, parent, false);
		// For a video named clip, the thumbnail looked up is savePath followed by
		// "/.Cache/clip.jpg"; a snapshot uses its own file.
		String picture = image ? path : AppState.savePath + "/.Cache/" + name + ".jpg";
		ImageView imageView = (ImageView) view.findViewById(image ? R.id.image_file_image : R.id.video_file_image);
		if (new File(picture).exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes a quarter of the width and height, a sixteenth of the
			// pixels, which keeps many thumbnails small in memory.
			options.inSampleSize = 4;
			imageView.setImageBitmap(BitmapFactory.decodeFile(picture, options));
		} else {
			imageView.setImageResource(image ? R.drawable.media_snap : R.drawable.media_video);
		}
		((TextView) view.findViewById(image ? R.id.image_file_text : R.id.video_file_text)).setText(name);
		return view;
	}
}
