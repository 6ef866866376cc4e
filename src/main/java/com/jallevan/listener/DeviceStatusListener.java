/*
 * Handles SDK status callbacks for up to four channel slots, and for most flags status is the slot
 * index into the AppState arrays. Each flag is tested on its own, so one call can run several
 * blocks. These blocks update shared AppState fields, send messages to the VideoMain, IpcSet and
 * ChangeDevInfoActivity handlers when those are set, and call FSApi or DeviceInfoParser. Flag 0
 * marks a slot connected, starts its video and issues permission or user-list requests, and the
 * blocks for flags 68, 76 and 66 each issue a further request.
 */
package com.jallevan.listener;

import android.os.Message;

import com.jallevan.control.AppState;
import com.jallevan.control.DeviceInfoParser;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.IpcSet;
import com.jallevan.newipc.sevenlinks.R;
import com.jallevan.newipc.sevenlinks.VideoMain;
import com.jallevan.newipc.sevenlinks.function.ChangeDevInfoActivity;
import com.jallevan.sdk.FSApi;
import com.jallevan.sdk.StatusListener;

import java.util.HashMap;

public class DeviceStatusListener implements StatusListener {
	/**
	 * One counter serves all slots: flag-4 callbacks from any slot add to it, and it resets only
	 * when it reaches 3.
	 */
	private int disconnectCount = 0;

	public DeviceStatusListener() {
		super();
	}

	@Override
	public void OnStatusCbk(int flag, int status, int j, int k, int extra) {
		if (flag == 6) {
			if (VideoMain.handler != null) {
				Message msg = new Message();
				msg.obj = 113;
				msg.arg1 = status;
				VideoMain.handler.sendMessage(msg);
			}
		}
		if (flag == 1 || flag == 2 || flag == 3 || flag == 4) {
			// Flags 1 to 4 reach VideoMain only for a slot still marked as logging in, while
			// IpcSet gets 104 for every one of them.
			if (AppState.isLoggingIn[status] && VideoMain.handler != null) {
				Message msg = new Message();
				msg.obj = flag;
				msg.arg1 = status;
				VideoMain.handler.sendMessage(msg);
			}

			if (IpcSet.messageHandler != null) {
				Message m = new Message();
				m.obj = 104;
				IpcSet.messageHandler.sendMessage(m);
			}
		}

		// While isPtzRunning is set for the slot, flag 4 is not counted.
		if (flag == 4 && !AppState.isPtzRunning[status]) {

			disconnectCount++;

			// 连续三次后注销该通道
			if (disconnectCount == 3) {
				disconnectCount = 0;

				// The slot is cleared before the recount, so onlineDeviceCount counts only the remaining
				// configured slots.
				AppState.deviceConfigs[status] = null;
				AppState.isLoggingIn[status] = false;
				int onLineCount = 0;
				for (int i = 0; i < 4; i++) {
					if (AppState.deviceConfigs[i] == null) {
						continue;
					}
					onLineCount++;
				}

				AppState.onlineDeviceCount = onLineCount;
				// Logs the slot out once the count reaches three, and resets the zoom scale to 1.
				FSApi.usrLogOut(status);
				AppState.zoomScale = 1;

				if (IpcSet.messageHandler != null) {
					Message m = new Message();
					m.obj = 104;
					IpcSet.messageHandler.sendMessage(m);
				}
			}

		}

		if (flag == 0) {
			AppState.isPtzRunning[status] = false;

			// This check must come before isLoggingIn[status] is cleared, or VideoMain would
			// never get the flag-0 message.
			if (AppState.isLoggingIn[status] && VideoMain.handler != null) {
				Message msg = new Message();
				msg.obj = flag;
				msg.arg1 = status;
				VideoMain.handler.sendMessage(msg);
			}

			AppState.isLoggingIn[status] = false;
			// The slot that just connected becomes the active channel, which
			// ZoomButtonTouchListener sends its zoom commands to.
			AppState.activeChannel = status;

			int onLineCount = 0;

			// onlineDeviceCount counts non-null deviceConfigs, not isLoggingIn flags.
			for (int i = 0; i < 4; i++) {
				if (AppState.deviceConfigs[i] == null) {
					continue;
				}
				onLineCount++;
			}
			AppState.onlineDeviceCount = onLineCount;

			FSApi.startVideoStream(status);

			if (IpcSet.messageHandler != null) {
				Message m = new Message();
				m.obj = 104;
				IpcSet.messageHandler.sendMessage(m);
			}

			// This runs after this channel's isLoggingIn is cleared, so its list entry can qualify
			// for the online icon.
			refreshDeviceStates();

			// With more than one configured slot, isGridView is set and 119 is posted. 102 is
			// posted in every case.
			if (AppState.onlineDeviceCount >1) {
				AppState.isGridView = true;

				if (VideoMain.handler != null) {
					Message msg = new Message();
					msg.obj = 119;
					VideoMain.handler.sendMessage(msg);
				}
			}

			if (VideoMain.handler != null) {
				Message msg = new Message();
				msg.obj = 102;
				VideoMain.handler.sendMessage(msg);
			}

			// The request depends on devType. With 0, only the MJ permission request is sent.
			// Other types read the H264 permission at once and store it as a string, so 2 becomes
			// "2", then request the user list.
			if (AppState.deviceConfigs[status] != null) {
				try {
					if (AppState.deviceConfigs[status].devType == 0) {
						FSApi.RequestUserPermissionMJ(status);
					} else {
						AppState.deviceInfos[status].permission = FSApi.GetUserPermissionH264(status) + "";
						FSApi.RequestUserList(status);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A slot whose devType is not 0, with user admin and an empty password, becomes
				// currentDevice, and VideoMain gets 130.
				if (AppState.deviceConfigs[status].userName.equals("admin") && AppState.deviceConfigs[status].passWord.equals("")
						&& AppState.deviceConfigs[status].devType != 0) {
					AppState.currentDevice = AppState.deviceConfigs[status];
					if (VideoMain.handler != null) {
						Message msg2 = new Message();
						msg2.obj = 130;
						VideoMain.handler.sendMessage(msg2);
					}
				}
			}

		}

		if (flag == 64) {
			DeviceInfoParser.parseDeviceState(status);
		}

		if (flag == 67) {
			DeviceInfoParser.parseDevInfo(status);
		}

		if (flag == 66) {
			DeviceInfoParser.parseMotionConfig(status);

			if (AppState.deviceConfigs[status] != null) {
				if (AppState.deviceConfigs[status].devType == 0) {
					FSApi.RequestDevState(status);
				}
			}

		}

		if (flag == 19) {
			// Flags 19, 20 and 21 pass the fixed values 0, 1 and 2 to setDeviceStatus, and flag 76
			// passes the MJ permission value instead.
			DeviceInfoParser.setDeviceStatus(0, status);
		}

		if (flag == 20) {
			DeviceInfoParser.setDeviceStatus(1, status);
		}

		if (flag == 21) {
			DeviceInfoParser.setDeviceStatus(2, status);
		}

		if (flag == 76) {
			DeviceInfoParser.setDeviceStatus(FSApi.GetUserPermissionMJ(status), status);

			// permission is read after setDeviceStatus has run, and only "2" leads on to the
			// motion detection request.
			if (AppState.deviceInfos[status].permission.equals("2")) {
				FSApi.RequestMotionDetectConfig(status);
			}
		}

		if (flag == 68) {
			DeviceInfoParser.loadUserList(status);

			// Device info is requested only while the slot is still configured, because a slot
			// logged out after three flag-4 callbacks is null.
			if (AppState.deviceConfigs[status] != null) {
				FSApi.RequestDevInfo(status);
			}
		}

		if (flag == 22 && ChangeDevInfoActivity.handler != null) {
			Message msg = new Message();
			msg.obj = 131;
			ChangeDevInfoActivity.handler.sendMessage(msg);
		}

		if (flag == 23 && ChangeDevInfoActivity.handler != null) {
			Message msg = new Message();
			msg.obj = 132;
			ChangeDevInfoActivity.handler.sendMessage(msg);
		}
	}

	/**
	 * Gives the online icon to list entries whose device matches a configured slot that is not
	 * logging in, then posts 105 to IpcSet. Entries with only a uid match by uid, and entries with
	 * only an ip match by ip and webPort. Entries with both or neither never match, and no entry
	 * is set back to offline here.
	 */
	@SuppressWarnings("unchecked")
	private void refreshDeviceStates() {
		for (int i = 0; i < AppState.deviceList.size(); i++) {
			HashMap<String, Object> item;
			try {
				item = (HashMap<String, Object>) AppState.deviceList.get(i);
				if (item == null) continue;
			} catch (Exception ex) {
				continue;
			}
			DeviceInfo data = (DeviceInfo) item.get("dev_info");
			for (int j = 0; j < 4; j++) {
				if (AppState.deviceConfigs[j] == null) {
					continue;
				}

				if (data.ip.equals("") && !data.uid.equals("")) {
					if (data.uid.equals(AppState.deviceConfigs[j].uid) && !AppState.isLoggingIn[j]) {
						item.remove("dev_State");
						item.put("dev_state", R.drawable.icon_online);
					}
				} else if (data.uid.equals("") && !data.ip.equals("")) {
					if (data.ip.equals(AppState.deviceConfigs[j].ip) && data.webPort == AppState.deviceConfigs[j].webPort
							&& !AppState.isLoggingIn[j]) {
						item.remove("dev_State");
						item.put("dev_state", R.drawable.icon_online);
					}
				}
			}
		}

		if (IpcSet.messageHandler != null) {
			Message m = new Message();
			m.obj = 105;
			IpcSet.messageHandler.sendMessage(m);
		}
	}

}
