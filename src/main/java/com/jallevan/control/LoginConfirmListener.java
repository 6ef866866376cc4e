/*
 * Handles OK in the new-device login dialog. It takes the user name and password from the owner's
 * input fields, stores them on the DeviceInfo, puts the device in the first free channel slot and
 * starts FSApi.usrLogIn there. It then broadcasts "com.fos.video.check.add", notifies IpcSet's
 * handler, starts a SnapshotLoader and closes the dialog.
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

class LoginConfirmListener implements View.OnClickListener {
   final DeviceConnector owner;
   private final DeviceInfo device;
   private final Dialog dialog;

   LoginConfirmListener(DeviceConnector owner, DeviceInfo deviceInfo, Dialog loginDialog) {
      this.owner = owner;
      this.device = deviceInfo;
      this.dialog = loginDialog;
   }

   @Override
   public void onClick(View view) {
      String username = this.owner.usernameInput.getText().toString();
      String password = this.owner.passwordInput.getText().toString();
      // Spaces anywhere in the text are stripped, so "ad min" becomes "admin".
      if(username != null) {
         username = username.replace(" ", "");
      }

      if(password != null) {
         password = password.replace(" ", "");
      }

      this.device.userName = username;
      this.device.passWord = password;

      // log in on the first free slot
      for(int i = 0; i < 4; ++i) {
         if(AppState.deviceConfigs[i] == null) {
            AppState.deviceConfigs[i] = this.device;
            AppState.lastDeviceIndex = i;
            AppState.isLoggingIn[i] = true;
            AppState.onlineDeviceCount = this.owner.countOnlineDevices();
            FSApi.usrLogIn(this.device.devType, this.device.ip, this.device.userName, this.device.passWord, this.device.streamType, this.device.webPort, this.device.mediaPort, this.device.uid, i);
            i = 4;
         }
      }

      this.owner.context.sendBroadcast(new Intent("com.fos.video.check.add"));
      if(IpcSet.messageHandler != null) {
         Message message = new Message();
         message.obj = 104;
         IpcSet.messageHandler.sendMessage(message);
      }

      (new SnapshotLoader()).start();
      this.dialog.dismiss();
   }
}
