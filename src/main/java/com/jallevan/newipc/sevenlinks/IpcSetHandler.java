/*
 * Handler on IpcSet that dispatches on an Integer code carried in Message.obj. Code 101 may send a
 * broadcast and then queues code 104 on IpcSet.messageHandler. Code 104 reloads the saved devices
 * into the list view, starts a snapshot loader, sends a broadcast and, when VideoMain.handler
 * exists, queues code 124 to it. The other codes refresh the adapter, show a toast, show the
 * device list or send a single broadcast.
 */
package com.jallevan.newipc.sevenlinks;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.jallevan.control.AppState;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.model.DeviceInfo;
import com.jallevan.stream.SnapshotLoader;

class IpcSetHandler extends Handler {
    /**
     * 处理连接状态
     */
    IpcSetHandler(IpcSet set) {
        this.set = set;
    }

    @Override
    public void handleMessage(Message msg) {
        Message message = null;
        // msg.obj must be an Integer, or this cast throws. A code with no case only reaches the
        // base handler call below.
        int flag = (Integer) msg.obj;
        switch (flag) {
            case 101:
                // The broadcast is sent only while fewer than five devices count as online; code
                // 104 is queued either way.
                if (set.deviceManager.countOnlineDevices() < 5) {
                    Intent intent = new Intent("com.fos.videodolog");
                    set.sendBroadcast(intent);
                }
                message = new Message();
                message.obj = 104;
                IpcSet.messageHandler.sendMessage(message);
                break;
            case 104:
                // A new DAO is stored on IpcSet each time and is closed right after all devices
                // are read.
                set.deviceDao = new DevListDao(DevListDbHelper.getInstance(set.context).getWritableDatabase());
                DeviceInfo[] devices = set.deviceDao.getAllDevs();
                set.deviceDao.close();
                set.searchManager.refreshDeviceList(set.deviceListView, devices);
                SnapshotLoader snapshotLoader = new SnapshotLoader();
                snapshotLoader.start();
                Intent intent = new Intent("com.fos.video.check.add");
                set.sendBroadcast(intent);
                if (VideoMain.handler != null) {
                    message = new Message();
                    message.obj = 124;
                    VideoMain.handler.sendMessage(message);
                }
                break;
            case 105:
                if (AppState.deviceListAdapter != null) {
                    AppState.deviceListAdapter.notifyDataSetChanged();
                }
                break;
            case 110:
                set.deviceManager.showShortToast(set.context, set.getString(R.string.s_info_dev_have_connected));
                break;
            case 111:
                set.showDeviceList();
                break;
            case 126:
                intent = new Intent("com.fos.refresh.message.num");
                set.sendBroadcast(intent);
                break;
            case 127:
                intent = new Intent("com.fos.eidt.message.view");
                set.sendBroadcast(intent);
                break;
        }
        super.handleMessage(msg);
    }

    final IpcSet set;
}
