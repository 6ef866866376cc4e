/*
 * Lists folders by name for a picker, using two parallel lists: names for what is shown and paths
 * for what getItem returns. Every row gets the folder icon, whatever the path is.
 */
package com.jallevan.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.newipc.sevenlinks.R;

import java.util.ArrayList;

/**
 * Folder rows of the save folder picker.
 */
public class FileListAdapter extends BaseAdapter {
	Context context;
	ArrayList names;
	/**
	 * Must match names index for index and be at least as long, because getCount follows names
	 * while getItem reads paths.
	 */
	ArrayList paths;

	public FileListAdapter(Context context, ArrayList names, ArrayList paths) {
		this.context = context;
		this.names = names;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		// The click handler gets the path, not the shown name.
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.file_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.file_item_img)).setImageResource(R.drawable.format_folder);
		((TextView) convertView.findViewById(R.id.file_item_name)).setText((String) names.get(position));
		return convertView;
	}
}
