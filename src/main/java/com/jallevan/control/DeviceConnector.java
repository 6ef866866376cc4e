/*
 * Tracks up to four camera channels through the shared arrays in AppState, where a non-null
 * deviceConfigs[i] means slot i is occupied. Login dialogs pass their input to listener classes,
 * which store the device in a slot, mark it as logging in and call FSApi.usrLogIn.
 * disconnectDevice and reconnectDevice empty a slot, stop recording and streams, log out, reset
 * the per-channel info and alarm objects and pick a new active channel. reconnectDevice then logs
 * in again with the saved credentials. Screens learn of changes through Message objects sent to
 * VideoMain.handler and IpcSet.messageHandler, and through broadcasts.
 */
package com.jallevan.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.model.ChannelSlot;
import com.jallevan.model.DeviceInfo;
import com.jallevan.model.DeviceInfo2;
import com.jallevan.newipc.sevenlinks.IpcSet;
import com.jallevan.newipc.sevenlinks.R;
import com.jallevan.newipc.sevenlinks.VideoMain;
import com.jallevan.sdk.FSApi;

public class DeviceConnector {
   /**
    * Used for dialogs, toasts, string lookups, broadcasts and the database helper.
    */
   Context context;
   /**
    * Assigned by each login dialog method and read by the listeners when OK is tapped, so they
    * point at the fields of the most recently shown dialog.
    */
   EditText usernameInput;
   EditText passwordInput;

   public DeviceConnector(Context ctx) {
      this.context = ctx;
   }

   /**
    * Counts the occupied slots among the four in AppState.deviceConfigs, e.g. slots [null, A,
    * null, B] give 2. Callers store the result in AppState.onlineDeviceCount after changing a
    * slot.
    */
   public int countOnlineDevices() {
      int count = 0;

      for(int i = 0; i < 4; ++i) {
         if (AppState.deviceConfigs[i] != null) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Makes the lowest occupied slot both active and last used, or slot 0 when none is occupied.
    * For example, with slots 1 and 3 occupied both become 1. The handler message is sent in either
    * case whenever VideoMain.handler exists.
    */
   public void selectActiveChannel() {
      if (this.countOnlineDevices() > 0) {
         for(int i = 0; i < 4; ++i) {
            if (AppState.deviceConfigs[i] != null) {
               AppState.activeChannel = i;
               AppState.lastDeviceIndex = i;
               // stop at the first occupied slot
               i = 4;
            }
         }
      } else {
         AppState.activeChannel = 0;
         AppState.lastDeviceIndex = 0;
      }

      if (VideoMain.handler != null) {
         Message message = new Message();
         message.obj = 119;
         VideoMain.handler.sendMessage(message);
      }

   }

   /**
    * Shows the login dialog for a new device. The OK listener reads the credentials from the
    * fields stored here and places the device in the first free slot.
    */
   public void showLoginDialog(DeviceInfo aDeviceInfo) {
      Dialog loginDialog = new Dialog(this.context);
      loginDialog.show();
      Window window = loginDialog.getWindow();
      // A ColorDrawable of color 0 is fully transparent, so only the layout's own background
      // shows.
      window.setBackgroundDrawable(new ColorDrawable(0));
      window.setContentView(R.layout.login_dialog_view);
      this.usernameInput = (EditText)window.findViewById(R.id.username_login);
      this.passwordInput = (EditText)window.findViewById(R.id.password_login);
      Button okButton = (Button)window.findViewById(R.id.bt_login_ok);
      Button cancelButton = (Button)window.findViewById(R.id.bt_login_cancle);
      okButton.setOnClickListener(new LoginConfirmListener(this, aDeviceInfo, loginDialog));
      cancelButton.setOnClickListener(new LoginCancelListener(this, loginDialog));
   }

   /**
    * Shows the same dialog as showLoginDialog, but OK logs the device into the given channel
    * instead of searching for a free slot.
    */
   public void showLoginDialogForChannel(DeviceInfo aDeviceInfo, int aChannelIndex) {
      Dialog loginDialog = new Dialog(this.context);
      loginDialog.show();
      Window window = loginDialog.getWindow();
      window.setBackgroundDrawable(new ColorDrawable(0));
      window.setContentView(R.layout.login_dialog_view);
      this.usernameInput = (EditText)window.findViewById(R.id.username_login);
      this.passwordInput = (EditText)window.findViewById(R.id.password_login);
      Button okButton = (Button)window.findViewById(R.id.bt_login_ok);
      Button cancelButton = (Button)window.findViewById(R.id.bt_login_cancle);
      okButton.setOnClickListener(new LoginReconnectListener(this, aDeviceInfo, aChannelIndex, loginDialog));
      cancelButton.setOnClickListener(new LoginDialogCancelListener(this, loginDialog));
   }

   /**
    * Tears down one channel and does nothing when its slot is already empty. It needs
    * VideoMain.surfaceView, VideoMain.handler and deviceInfos[aChannelIndex] to be non-null,
    * because they are used here without checks. The toast appears only when reconnect is true.
    */
   public void disconnectDevice(final int aChannelIndex, final boolean reconnect) {
      if (AppState.deviceConfigs[aChannelIndex] != null) {
         // The name is saved first because the slot is emptied just below.
         final String deviceName = AppState.deviceConfigs[aChannelIndex].devName;
         // Cleared before recounting so that onlineDeviceCount no longer includes this channel.
         AppState.deviceConfigs[aChannelIndex] = null;
         AppState.onlineDeviceCount = this.countOnlineDevices();
         VideoMain.surfaceView.disableChannel(aChannelIndex);
         Message message = new Message();
         message.obj = 114;
         VideoMain.handler.sendMessage(message);
         // Recording is stopped through the SDK and the flag is cleared, so a later login on this
         // channel starts without a recording.
         if (AppState.isRecording[aChannelIndex]) {
            FSApi.StopRecord(aChannelIndex);
            AppState.isRecording[aChannelIndex] = false;
         }

         // The first remaining slot becomes active only when the disconnected channel was the
         // active one. For example, with channels 1 and 3 online and 1 active, clearing 1 leaves a
         // count of 1 and activeChannel becomes 3.
         if (AppState.onlineDeviceCount > 0) {
            if (aChannelIndex == AppState.activeChannel) {
               for(int i = 0; i < 4; ++i) {
                  if (AppState.deviceConfigs[i] != null) {
                     AppState.activeChannel = i;
                     AppState.isChannelVisible[aChannelIndex] = true;
                     if (VideoMain.handler != null) {
                        Message channelMessage = new Message();
                        channelMessage.obj = 119;
                        channelMessage.arg1 = AppState.activeChannel;
                        VideoMain.handler.sendMessage(channelMessage);
                     }

                     i = 4;
                  }
               }
            }
         } else if (AppState.onlineDeviceCount == 0) {
            AppState.activeChannel = 0;
         }

         AppState.deviceInfos[aChannelIndex].state = 0;
         if (AppState.motionStates[aChannelIndex] != null) {
            AppState.motionStates[aChannelIndex].isEnable = "0";
         }

         if (AppState.motionConfigs[aChannelIndex] != null) {
            AppState.motionConfigs[aChannelIndex].motionArmed = "0";
         }

         // Streams are stopped here only when the channel is logged in (its login no longer
         // pending). Logout runs either way.
         if (!AppState.isLoggingIn[aChannelIndex]) {
            FSApi.stopAudioStream(aChannelIndex);
            FSApi.stopTalk(aChannelIndex);
            FSApi.stopVideoStream(aChannelIndex);
         }

         FSApi.usrLogOut(aChannelIndex);
         // Zoom is a single shared value, so any disconnect resets it to 1 for all channels.
         AppState.zoomScale = 1.0F;
         if (VideoMain.handler != null) {
            Message zoomMessage = new Message();
            zoomMessage.obj = 134;
            VideoMain.handler.sendMessage(zoomMessage);
         }

         // Replaces this channel's info and alarm objects with fresh defaults and drops its motion
         // and user configs.
         this.resetDeviceInfo(aChannelIndex);
         this.resetDeviceParams(aChannelIndex);
         if (reconnect) {
            showShortToast(this.context, deviceName + "  " + this.context.getString(R.string.s_menu_unconnect_ok));
         }

         // Picks the lowest occupied slot again, so activeChannel and lastDeviceIndex end up there
         // whatever was chosen above.
         this.selectActiveChannel();
         if (IpcSet.messageHandler != null) {
            Message listMessage = new Message();
            listMessage.obj = 104;
            IpcSet.messageHandler.sendMessage(listMessage);
         }
      }

   }

   /**
    * Logs a channel out and straight back in with the same DeviceInfo, so the saved user name and
    * password are reused. The teardown follows disconnectDevice, but it also clears isPtzRunning,
    * broadcasts "com.fos.disconnect.device" and shows the disconnect toast unconditionally.
    */
   public void reconnectDevice(int aChannelIndex) {
      DeviceInfo deviceInfo = new DeviceInfo();
      // Kept in a local because the slot is emptied below and restored from this reference before
      // the new login.
      DeviceInfo logInInfo = AppState.deviceConfigs[aChannelIndex];
      if (logInInfo != null) {
         String deviceName = logInInfo.devName;
         AppState.deviceConfigs[aChannelIndex] = null;
         AppState.onlineDeviceCount = this.countOnlineDevices();
         VideoMain.surfaceView.disableChannel(aChannelIndex);
         if (AppState.isRecording[aChannelIndex]) {
            FSApi.StopRecord(aChannelIndex);
            AppState.isRecording[aChannelIndex] = false;
         }

         if (VideoMain.handler != null) {
            Message message = new Message();
            message.obj = 114;
            VideoMain.handler.sendMessage(message);
         }

         if (AppState.onlineDeviceCount > 0) {
            if (aChannelIndex == AppState.activeChannel) {
               for(int i = 0; i < 4; ++i) {
                  if (AppState.deviceConfigs[i] != null) {
                     AppState.activeChannel = i;
                     i = 4;
                  }
               }
            }
         } else if (AppState.onlineDeviceCount == 0) {
            AppState.activeChannel = 0;
         }

         // isLoggingIn still holds its value from before teardown here. It is forced to false
         // only further down.
         if (!AppState.isLoggingIn[aChannelIndex]) {
            FSApi.stopAudioStream(aChannelIndex);
            FSApi.stopTalk(aChannelIndex);
            FSApi.stopVideoStream(aChannelIndex);
         }

         FSApi.usrLogOut(aChannelIndex);
         AppState.isPtzRunning[aChannelIndex] = false;
         AppState.zoomScale = 1.0F;
         this.resetDeviceInfo(aChannelIndex);
         this.resetDeviceParams(aChannelIndex);
         Intent intent = new Intent("com.fos.disconnect.device");
         this.context.sendBroadcast(intent);
         AppState.deviceInfos[aChannelIndex].state = 0;
         if (AppState.motionStates[aChannelIndex] != null) {
            AppState.motionStates[aChannelIndex].isEnable = "0";
         }

         if (AppState.motionConfigs[aChannelIndex] != null) {
            AppState.motionConfigs[aChannelIndex].motionArmed = "0";
         }

         AppState.isLoggingIn[aChannelIndex] = false;
         showShortToast(this.context, deviceName + "  " + this.context.getString(R.string.s_menu_unconnect_ok));
         if (IpcSet.messageHandler != null) {
            Message message = new Message();
            message.obj = 104;
            IpcSet.messageHandler.sendMessage(message);
         }

         // When all four slots are occupied, a toast reports the limit and no login starts.
         if (this.countOnlineDevices() == 4) {
            showShortToast(this.context, this.context.getString(R.string.s_info_dev_login_num_max));
         } else {
            // The slot and isLoggingIn are restored before usrLogIn, in the same order the login
            // listeners use.
            AppState.lastDeviceIndex = aChannelIndex;
            AppState.deviceConfigs[aChannelIndex] = logInInfo;
            AppState.isLoggingIn[aChannelIndex] = true;
            AppState.onlineDeviceCount = this.countOnlineDevices();
            FSApi.usrLogIn(logInInfo.devType, logInInfo.ip, logInInfo.userName, logInInfo.passWord, logInInfo.streamType, logInInfo.webPort, logInInfo.mediaPort, logInInfo.uid, aChannelIndex);
         }

      }
   }

   /**
    * Installs a new DeviceInfo2 with default values: state 0, IR auto on, stream mode and
    * resolution "2", and all toggles off. It also nulls the channel's motion state, motion config
    * and user config, so later code must handle those being null.
    */
   public void resetDeviceInfo(int aChannelIndex) {
      AppState.deviceInfos[aChannelIndex] = null;
      DeviceInfo2 localDeviceInfo = new DeviceInfo2();
      localDeviceInfo.state = 0;
      localDeviceInfo.mirror = false;
      localDeviceInfo.flip = false;
      localDeviceInfo.irAuto = true;
      localDeviceInfo.statusText = "";
      localDeviceInfo.streamMode = "2";
      localDeviceInfo.alarmEnabled = false;
      localDeviceInfo.resolution = "2";
      localDeviceInfo.statusText = "";
      localDeviceInfo.sdCardReady = false;
      localDeviceInfo.talkOn = false;
      localDeviceInfo.audioOn = false;
      localDeviceInfo.recordOn = false;
      AppState.deviceInfos[aChannelIndex] = localDeviceInfo;
      AppState.motionStates[aChannelIndex] = null;
      AppState.motionConfigs[aChannelIndex] = null;
      AppState.userConfigs[aChannelIndex] = null;
   }

   /**
    * Resets the channel's alarm slot to disabled, mode 0 and interval 1, with ten empty entries.
    * The entries array must hold at least ten items.
    */
   public void resetDeviceParams(int aChannelIndex) {
      AppState.alarmConfigs[aChannelIndex] = null;
      ChannelSlot localSetAlarmSlot = new ChannelSlot();
      localSetAlarmSlot.enabled = false;
      localSetAlarmSlot.mode = 0;
      localSetAlarmSlot.interval = 1;

      for(int i = 0; i < 10; ++i) {
         localSetAlarmSlot.entries[i] = "";
      }

      AppState.alarmConfigs[aChannelIndex] = localSetAlarmSlot;
   }

   public void showShortToast(Context context, String text) {
      // Duration 0 is Toast.LENGTH_SHORT. The margin matches showLongToast.
      Toast toast = Toast.makeText(context, text, 0);
      toast.setMargin(0.0F, -0.05F);
      toast.show();
   }

   public void showLongToast(Context context, String text) {
      // Duration 1 is Toast.LENGTH_LONG.
      Toast toast = Toast.makeText(context, text, 1);
      toast.setMargin(0.0F, -0.05F);
      toast.show();
   }

   /**
    * Deletes the stored row of the device.
    */
   public void removeDevice(DeviceInfo device) {
      // Opens a DAO on the writable database from DevListDbHelper.getInstance, deletes the row,
      // then closes the DAO.
      DevListDao dao = new DevListDao(DevListDbHelper.getInstance(this.context).getWritableDatabase());
      dao.deleteDev(device);
      dao.close();
   }
}
