/*
 * Feeds a ListView from a raw list of maps, one map per row, and binds four keyed values onto a
 * recycled or newly inflated row layout. The list is held by reference, so edits to it show once
 * the adapter is told its data changed.
 */
package com.jallevan.client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.newipc.sevenlinks.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the stored device list: each entry of AppState.deviceList is a map holding "dev_frame"
 * (Drawable), "dev_name", "dev_ip" and "dev_state" (a drawable id).
 */
public class DeviceListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Every element must be a HashMap holding the four keys, because getView casts each entry
	 * without any check.
	 */
	private ArrayList items;

	public DeviceListAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row index and not a particular device.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and all four views are overwritten below, so nothing
		// from its previous row survives.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
		}
		// "dev_state" must be present, since its value is unboxed from Integer to int for
		// setImageResource.
		HashMap item = (HashMap) items.get(position);
		((ImageView) convertView.findViewById(R.id.DevList_Item_Frame)).setImageDrawable((Drawable) item.get("dev_frame"));
		((TextView) convertView.findViewById(R.id.DevList_Item_DevName)).setText((String) item.get("dev_name"));
		((TextView) convertView.findViewById(R.id.DevList_Item_DevIp)).setText((String) item.get("dev_ip"));
		((ImageView) convertView.findViewById(R.id.DevList_Item_State)).setImageResource((Integer) item.get("dev_state"));
		return convertView;
	}
}
