/*
 * Lists an array of stored devices for the video add dialog and gives each row an icon taken from
 * the four channel slots in AppState. A device counts as held by a slot when ip, uid and web port
 * all match, and that slot's isLoggingIn flag then picks connecting over online. The second line
 * shows the uid, or the ip when the uid is empty.
 */
package com.jallevan.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.control.AppState;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.R;

/**
 * Rows of the video add dialog: name, ip or uid, and the state of the channel slot that holds it.
 */
public class DeviceListAdapter2 extends BaseAdapter {
	private Context context;
	private DeviceInfo[] devices;

	public DeviceListAdapter2(Context context, DeviceInfo[] devices) {
		this.context = context;
		this.devices = devices;
	}

	@Override
	public int getCount() {
		return devices.length;
	}

	@Override
	public Object getItem(int position) {
		return devices[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.video_add_list_item, parent, false);
		}
		DeviceInfo dev = devices[position];
		// Online or connecting when a slot holds the device, as in DeviceSearchManager.refreshDeviceList.
		int state = R.drawable.icon_offline;
		// All four slots are scanned with no early exit, so when two slots hold the same device
		// the later slot decides the icon.
		for (int i = 0; i < 4; i++) {
			DeviceInfo cfg = AppState.deviceConfigs[i];
			// Media port is not compared, so two stored entries that differ only in media port get
			// the same state.
			if (cfg != null && cfg.ip.equals(dev.ip) && cfg.uid.equals(dev.uid) && cfg.webPort == dev.webPort) {
				state = AppState.isLoggingIn[i] ? R.drawable.icon_connecting : R.drawable.icon_online;
			}
		}
		((TextView) convertView.findViewById(R.id.video_add_list_item_name)).setText(dev.devName);
		((TextView) convertView.findViewById(R.id.video_add_list_item_ip)).setText(dev.uid.equals("") ? dev.ip : dev.uid);
		((ImageView) convertView.findViewById(R.id.video_add_list_item_state))
				.setImageResource(state);
		return convertView;
	}
}
