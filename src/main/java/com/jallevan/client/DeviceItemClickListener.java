/*
 * Row click handler that ignores position and id and works only through the tapped view, so what
 * appears depends on the context menu handling set up for that list.
 */
package com.jallevan.client;

import android.view.View;
import android.widget.AdapterView;

import com.jallevan.newipc.sevenlinks.IpcSet;

/**
 * A tap on a stored device opens that row's menu, the same one a long press opens.
 */
public class DeviceItemClickListener implements AdapterView.OnItemClickListener {
	public DeviceItemClickListener(IpcSet set) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		view.showContextMenu();
	}
}
