/*
 * Handles OK in the per-channel login dialog opened by showLoginDialogForChannel. It reads the
 * owner's input fields, writes the credentials into the DeviceInfo and logs the device into the
 * fixed channel given at construction. It then broadcasts "com.fos.video.check.add", starts a
 * SnapshotLoader, notifies IpcSet's handler and closes the dialog.
 */
package com.jallevan.control;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.IpcSet;
import com.jallevan.sdk.FSApi;
import com.jallevan.stream.SnapshotLoader;

class LoginReconnectListener implements View.OnClickListener {
   final DeviceConnector owner;
   private final DeviceInfo device;
   /**
    * The target slot. Whatever config it holds is replaced without checking that the slot is free.
    */
   private final int channelIndex;
   private final Dialog dialog;

   LoginReconnectListener(DeviceConnector owner, DeviceInfo deviceInfo, int channel, Dialog loginDialog) {
      this.owner = owner;
      this.device = deviceInfo;
      this.channelIndex = channel;
      this.dialog = loginDialog;
   }

   @Override
   public void onClick(View view) {
      String username = this.owner.usernameInput.getText().toString();
      String password = this.owner.passwordInput.getText().toString();
      // Spaces anywhere in the text are removed, e.g. " admin 1" becomes "admin1".
      if(username != null) {
         username = username.replace(" ", "");
      }

      if(password != null) {
         password = password.replace(" ", "");
      }

      this.device.userName = username;
      this.device.passWord = password;
      // Slot and isLoggingIn are set before usrLogIn. onlineDeviceCount is recounted after the slot is
      // filled, so it includes this channel.
      AppState.deviceConfigs[this.channelIndex] = this.device;
      AppState.lastDeviceIndex = this.channelIndex;
      AppState.isLoggingIn[this.channelIndex] = true;
      AppState.onlineDeviceCount = this.owner.countOnlineDevices();
      FSApi.usrLogIn(this.device.devType, this.device.ip, this.device.userName, this.device.passWord, this.device.streamType, this.device.webPort, this.device.mediaPort, this.device.uid, this.channelIndex);
      this.owner.context.sendBroadcast(new Intent("com.fos.video.check.add"));
      (new SnapshotLoader()).start();
      if(IpcSet.messageHandler != null) {
         Message message = new Message();
         message.obj = 104;
         IpcSet.messageHandler.sendMessage(message);
      }

      this.dialog.dismiss();
   }
}
