package com.jallevan.listener;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jallevan.control.AppState;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.R;

import java.util.HashMap;

/**
 * 摄像机列表上下文键监听器
 */
public class DeviceContextMenuListener implements View.OnCreateContextMenuListener {
	ListView listView;
	int matchedIndex = 0;

	public DeviceContextMenuListener(ListView listView) {
		super();
		this.listView = listView;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int index = info.position;

		// The row position indexes AppState.deviceList directly, so the list must be shown in
		// deviceList order. Each entry is a map holding a DeviceInfo under "dev_info".
		DeviceInfo item = (DeviceInfo) ((HashMap<String, Object>) AppState.deviceList.get(index)).get("dev_info");
		
		boolean isMatched=false;
		// A row counts as connected only when address, port and serial number all match one of the
		// four slots. The first matching slot is kept in matchedIndex.
		for (int i = 0; i < 4; i++) {
			if(AppState.deviceConfigs[i]==null) continue;
			if(item.ip.equals(AppState.deviceConfigs[i].ip) && item.webPort==AppState.deviceConfigs[i].webPort &&item.uid.equals(AppState.deviceConfigs[i].uid)){
				matchedIndex = i;
				isMatched=true;
				break;
			}
		}
		
		menu.setHeaderTitle(R.string.s_menu_title);
		
		if (isMatched) {
			menu.add(0, 0, 0, R.string.s_menu_unconnect);
		} else {
			menu.add(0, 0, 0, R.string.s_menu_connect);
		}
		
		menu.add(1, 1, 0, R.string.s_menu_eidt);
		// With permission "2" and the matched slot not logging in, settings takes item id 2
		// and delete moves to id 3. Otherwise delete is id 2, so the selection handler must read
		// ids with this in mind.
		if(isMatched && AppState.deviceInfos[matchedIndex].permission.equals("2")&&!AppState.isLoggingIn[matchedIndex]){
			menu.add(2,2,0,R.string.s_setting);
			menu.add(3, 3, 0, R.string.s_menu_delete);
		}else{
			menu.add(2, 2, 0, R.string.s_menu_delete);
		}
	}
}
