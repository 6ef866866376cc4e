/*
 * Handler on VideoMain that dispatches on an Integer code in Message.obj; codes that concern one
 * device carry its slot index in arg1. Codes 0 to 4 report a login result: on success it shows a
 * toast, resets the slot's timeout count and saves the device to the database, and on each failure
 * it shows a toast and frees the slot in AppState. The other codes handle reconnects after
 * timeouts, recording and snapshot toasts, logo and zoom visibility, full screen and hiding the
 * controls. Many branches end by reselecting the active channel and sending the
 * "com.fos.video.check.add" broadcast.
 */
package com.jallevan.newipc.sevenlinks;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.jallevan.control.AppState;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.function.ChangeDevInfoActivity;

class VideoHandler extends Handler {
    VideoHandler(VideoMain main) {
        this.videoMain = main;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int index;
        String text;
        // A non-Integer obj makes this cast throw, and a code with no case does nothing beyond the
        // base call above.
        int flag = (Integer) msg.obj;
        switch (flag) {
            case 0:// 登陆成功
                // arg1 indexes AppState.deviceConfigs directly, so it must be a valid slot. For an
                // empty slot the null check skips the toast and the save, but the broadcast below
                // still goes out.
                index = msg.arg1;
                if (AppState.deviceConfigs[index] != null) {
                    String showText = AppState.deviceConfigs[index].devName;
                    showText += "  " + videoMain.context.getString(R.string.s_info_login_success);
                    videoMain.deviceManager.showShortToast(videoMain.context, showText);
                    // Resetting the count here means a later code 116 for this slot starts
                    // counting from zero again.
                    videoMain.connectTimeouts[index] = 0;

                    // A new DAO is opened for each success and closed right after saveDev.
                    videoMain.devListDao = new DevListDao(DevListDbHelper.getInstance(videoMain.context).getWritableDatabase());
                    videoMain.devListDao.saveDev(AppState.deviceConfigs[index]);
                    videoMain.devListDao.close();
                }
                Intent intent = new Intent("com.fos.video.check.add");
                videoMain.sendBroadcast(intent);
                break;
            case 1:
                index = msg.arg1;
                if (AppState.deviceConfigs[index] != null) {
                    // The config is kept in a local before the slot is nulled, because
                    // removeDevice below needs it after AppState no longer holds it.
                    DeviceInfo config = AppState.deviceConfigs[index];
                    text = AppState.deviceConfigs[index].devName;
                    text += "  " + videoMain.context.getString(R.string.s_info_login_fail_user_pwd_error);
                    videoMain.deviceManager.showLongToast(videoMain.context, text);
                    AppState.deviceConfigs[index] = null;
                    AppState.isLoggingIn[index] = false;
                    // The online count is recomputed after the slot is cleared, so this device is
                    // no longer in it.
                    AppState.onlineDeviceCount = videoMain.deviceManager.countOnlineDevices();
                    // Of the failure codes, only code 1 asks IpcSet to reload its device list
                    // through code 104, and only when that handler exists.
                    if (IpcSet.messageHandler != null) {
                        Message message = new Message();
                        message.obj = 104;
                        IpcSet.messageHandler.sendMessage(message);
                    }
                    videoMain.deviceManager.removeDevice(config);
                }
                // The active channel is reselected whether or not the slot held a config.
                videoMain.deviceManager.selectActiveChannel();
                Intent intent2 = new Intent("com.fos.video.check.add");
                videoMain.sendBroadcast(intent2);
                break;
            case 2:
                index = msg.arg1;
                if (AppState.deviceConfigs[index] != null) {
                    text = AppState.deviceConfigs[index].devName;
                    text += "  " + videoMain.context.getString(R.string.s_info_login_fail_access_deny);
                    videoMain.deviceManager.showLongToast(videoMain.context, text);
                    AppState.deviceConfigs[index] = null;
                    AppState.isLoggingIn[index] = false;
                    AppState.onlineDeviceCount = videoMain.deviceManager.countOnlineDevices();
                }
                videoMain.deviceManager.selectActiveChannel();
                Intent intent3 = new Intent("com.fos.video.check.add");
                videoMain.sendBroadcast(intent3);
                break;
            // Code 3 follows the same steps as code 2 with a different message, but sends no
            // broadcast afterwards.
            case 3:
                index = msg.arg1;
                if (AppState.deviceConfigs[index] != null) {
                    text = AppState.deviceConfigs[index].devName;
                    text += "  " + videoMain.context.getString(R.string.s_info_login_fail_exceed_max_user);
                    videoMain.deviceManager.showLongToast(videoMain.context, text);
                    AppState.deviceConfigs[index] = null;
                    AppState.isLoggingIn[index] = false;
                    AppState.onlineDeviceCount = videoMain.deviceManager.countOnlineDevices();
                }
                videoMain.deviceManager.selectActiveChannel();
                break;
            case 4:
                index = msg.arg1;
                if (AppState.deviceConfigs[index] != null) {
                    text = AppState.deviceConfigs[index].devName;
                    text += "  " + videoMain.context.getString(R.string.s_info_login_fail_connect_fail);
                    videoMain.deviceManager.showLongToast(videoMain.context, text);
                    AppState.deviceConfigs[index] = null;
                    AppState.isLoggingIn[index] = false;
                    AppState.onlineDeviceCount = videoMain.deviceManager.countOnlineDevices();
                }
                videoMain.deviceManager.selectActiveChannel();
                Intent intent4 = new Intent("com.fos.video.check.add");
                videoMain.sendBroadcast(intent4);
                break;
            case 102:
                // Example: with two devices online the mode image switches to the one-channel
                // icon; with one device online it is left as it was.
                if (videoMain.deviceManager.countOnlineDevices() > 1)
                    videoMain.modelImage.setImageResource(R.drawable.icon_one_channel);
                // In landscape, the full-screen broadcast goes out before the connect-ok
                // broadcast.
                if (AppState.isLandscape) {
                    Intent intent5 = new Intent("com.fos.fullscreen");
                    videoMain.sendBroadcast(intent5);
                }
                Intent intent6 = new Intent("com.fos.connectok");
                videoMain.sendBroadcast(intent6);
                // Every slot still holding a config has its channel enabled for drawing 1000 ms
                // later on this handler's thread.
                new Handler().postDelayed(new EnableChannelsTask(this), 1000);
                break;
            case 103:
                // Code 103 is the message VideoTimerTask sends after 50 idle ticks with the
                // controls visible.
                videoMain.hideControls();
                break;
            case 107:
                VideoMain.surfaceView.setVisibility(View.GONE);
                break;
            case 108:
                // Codes 108 and 109 differ only in their toast string. The record button returns
                // to its start icon only if the active channel is not recording.
                if (!AppState.isRecording[AppState.activeChannel]) {
                    videoMain.recordImage.setImageResource(R.drawable.icon_start_recode);
                }
                videoMain.deviceManager.showShortToast(videoMain.context, videoMain.getString(R.string.s_info_have_no_sd_card));
                break;
            case 109:
                if (!AppState.isRecording[AppState.activeChannel]) {
                    videoMain.recordImage.setImageResource(R.drawable.icon_start_recode);
                }
                videoMain.deviceManager.showShortToast(videoMain.context, videoMain.getString(R.string.s_info_have_no_enough_size));
                break;
            case 112:
                // Code 112 calls refreshAll on the surface view 100 ms later through
                // DelayedRefreshTask, posted on a Handler created on this thread.
                new Handler().postDelayed(new DelayedRefreshTask(this), 100);
                break;
            case 113:
                // Code 113 shows the device name with the s_info_snap_ok string; an empty slot
                // shows nothing.
                index = msg.arg1;
                if (AppState.deviceConfigs[index] != null) {
                    text = AppState.deviceConfigs[index].devName;
                    videoMain.deviceManager.showShortToast(videoMain.context, text + "  " + videoMain.getString(R.string.s_info_snap_ok));
                }
                break;
            case 114:
                // Code 114 stops the idle streams first and then reselects the active channel.
                videoMain.stopIdleStreams();
                videoMain.deviceManager.selectActiveChannel();
                break;
            case 115:
                index = msg.arg1;
                if (AppState.deviceConfigs[index] != null) {
                    text = AppState.deviceConfigs[index].devName;
                    videoMain.deviceManager.showLongToast(videoMain.context, text + "  " + videoMain.getString(R.string.s_info_dev_data_time_out));
                    // Code 115 reconnects the slot at once and leaves connectTimeouts alone,
                    // unlike code 116 below.
                    videoMain.deviceManager.reconnectDevice(index);
                }
                videoMain.deviceManager.selectActiveChannel();
                Intent intent7 = new Intent("com.fos.video.check.add");
                videoMain.sendBroadcast(intent7);
                break;
            case 116:
                index = msg.arg1;
                if (AppState.deviceConfigs[index] != null) {
                    // Connect timeouts are counted per slot. Example: the first 116 for a slot
                    // raises the count to 1 and reconnects. The second raises it to 2, so the slot
                    // is disconnected with true, its login flag cleared and the count reset to 0.
                    // A code 0 success in between also resets it.
                    videoMain.connectTimeouts[index]++;
                    text = AppState.deviceConfigs[index].devName;

                    if (videoMain.connectTimeouts[index] == 2) {
                        videoMain.deviceManager.showLongToast(videoMain.context, text + "  " + videoMain.getString(R.string.s_info_dev_connect_time_out));
                        AppState.isLoggingIn[index] = false;
                        videoMain.deviceManager.disconnectDevice(index, true);
                        videoMain.connectTimeouts[index] = 0;
                    } else {
                        videoMain.deviceManager.reconnectDevice(index);
                        videoMain.deviceManager.showLongToast(videoMain.context, text + "  " + videoMain.getString(R.string.s_info_dev_reconnect));
                    }
                }
                videoMain.deviceManager.selectActiveChannel();
                Intent intent8 = new Intent("com.fos.video.check.add");
                videoMain.sendBroadcast(intent8);
                break;
            case 117:
                videoMain.onChannelTouched();
                break;
            case 118:
                videoMain.toggleFullScreen();
                break;
            case 119:
                index = msg.arg1;
                // In single view, the four-up logos hide and the single logo follows the
                // visibility of slot arg1. In the grid, the single logo and the zoom view
                // hide, and each four-up logo follows its own slot.
                if (!AppState.isGridView) {
                    for (int i = 0; i < 4; i++) {
                        videoMain.logoFourImages[i].setVisibility(View.INVISIBLE);
                    }
                    // In single view only slot arg1 is read; the grid branch ignores arg1.
                    if (AppState.isChannelVisible[index]) {
                        videoMain.logoOneImage.setVisibility(View.VISIBLE);
                    } else {
                        videoMain.logoOneImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    videoMain.logoOneImage.setVisibility(View.INVISIBLE);
                    videoMain.zoomView.setVisibility(View.GONE);
                    for (int i = 0; i < 4; i++) {
                        if (AppState.isChannelVisible[i]) {
                            videoMain.logoFourImages[i].setVisibility(View.VISIBLE);
                        } else {
                            videoMain.logoFourImages[i].setVisibility(View.INVISIBLE);
                        }
                    }
                }
                break;
            case 125:
                index = msg.arg1;
                // Code 125 clears the alarm tick count of slot arg1. VideoTimerTask counts that
                // value up to 50 while the slot's alarm flag is set.
                videoMain.alarmTicks[index] = 0;
                break;
            case 129:
                videoMain.updateControlVisibility();
                break;
            case 130:
                // Code 130 sets AppState.mustChangePassword before opening ChangeDevInfoActivity.
                // The transition call must follow startActivity to apply to it.
                AppState.mustChangePassword = true;
                videoMain.startActivity(new Intent(videoMain, ChangeDevInfoActivity.class));
                //设置动画
                videoMain.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case 134:
                // The zoom view hides when the current channel has no info or no event. It shows
                // only in single view, when controls are visible and PTZ auto is off; otherwise
                // it is left as it is.
                if (AppState.deviceInfos[AppState.activeChannel] == null
                        || !AppState.deviceInfos[AppState.activeChannel].highRes) {
                    videoMain.zoomView.setVisibility(View.GONE);
                } else {
                    if (!AppState.isGridView) {
                        if (videoMain.controlsVisible && !AppState.isZoomButtonDown) {
                            videoMain.zoomView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
        }
    }

    final VideoMain videoMain;

}
