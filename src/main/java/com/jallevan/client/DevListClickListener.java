/*
 * Handles a tap on one row of a device list shown in a dialog. It first scans the four
 * AppState.deviceConfigs slots, and if the tapped device is already held there it shows a toast or
 * posts message 110 to IpcSet.messageHandler, then stops. Otherwise it needs a network, and a
 * non-mobile one unless AppState.isMobileDataAllowed is set. A device without stored credentials
 * goes to DeviceConnector's login dialog. Otherwise it is written into the slot given at
 * construction, FSApi.usrLogIn starts the login, an intent is broadcast and message 104 is posted;
 * the AppState arrays are shared state indexed by slot.
 */
package com.jallevan.client;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.jallevan.control.DeviceConnector;
import com.jallevan.control.DeviceSearchManager;
import com.jallevan.control.AppState;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.IpcSet;
import com.jallevan.newipc.sevenlinks.R;
import com.jallevan.sdk.FSApi;

public class DevListClickListener implements AdapterView.OnItemClickListener {

	/**
	 * Devices in the same order as the list rows, indexed directly by the tapped position.
	 */
	DeviceInfo[] devices;
	Context context;
	Dialog dialog;
	/**
	 * Index into the AppState per-device arrays where a device is stored when its login starts.
	 */
	int slot;
	DeviceConnector alerter;
	DeviceSearchManager netHelper; 
	
	public DevListClickListener(Context ctx, DeviceInfo[] devices, int index, Dialog dg) {
		context = ctx;
		this.devices = devices;
		slot = index;
		dialog = dg;

		alerter = new DeviceConnector(context);
		netHelper = new DeviceSearchManager(context);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
    	DeviceInfo dev = devices[position];
    	/* check if the selected device have already exists */
    	for (int i = 0; i < 4; i ++) {
    		if (AppState.deviceConfigs[i] != null && AppState.deviceConfigs[i].ip.equals(dev.ip) && 
    				AppState.deviceConfigs[i].webPort == dev.webPort && 
    				AppState.deviceConfigs[i].uid.equals(dev.uid) && 
    			    AppState.deviceConfigs[i].devName.equals(dev.devName)) {
   				if (AppState.isLoggingIn[i]) {
   					alerter.showShortToast(context, context.getString(R.string.s_info_dev_in_connecting));
   				} else {
   					// A full match that is not logging in gets no toast; message 110 is posted to
   					// the handler instead.
   					Message msg = new Message();
   					msg.obj = 110;
   					IpcSet.messageHandler.sendMessage(msg);
   				}
    			// Returning here skips the dismiss at the end, so the list dialog stays open.
    			return;
    		}
    		else if (AppState.deviceConfigs[i] != null && AppState.deviceConfigs[i].uid.equals(dev.uid) && 
    				!dev.uid.equals("")) {
    			if (AppState.isLoggingIn[i]) {
    				alerter.showShortToast(
    						context, 
    						context.getString(R.string.s_info_dev_in_connecting));
    			} else {
    				alerter.showShortToast(context, 
    						context.getString(R.string.s_info_dev_have_connected_uid));
    			}
    			return;
    		}
    		else if (AppState.deviceConfigs[i] != null && AppState.deviceConfigs[i].ip.equals(dev.ip) && 
    				AppState.deviceConfigs[i].webPort == dev.webPort) {
    			if (AppState.isLoggingIn[i]) {
    				alerter.showShortToast(
    						context, 
    						context.getString(R.string.s_info_dev_in_connecting));
				} else {
					/* a plain IP address means a direct connection, anything else is DDNS */
					if (netHelper.isValidIp(dev.ip)) {
						alerter.showShortToast(context, 
	    					context.getString(R.string.s_info_dev_have_connected_ip));
    				} else {
    					alerter.showShortToast(context, 
	    					context.getString(R.string.s_info_dev_have_connected_ddns));
					}
				}
    			return;
    		}
    	}

        if (!netHelper.isNetworkConnected(context)) {
            // With no network the dialog closes and nothing else happens.
            dialog.dismiss();
            return;
        }
        /* unless the flag is set, logging in over mobile data is refused */
        if (!AppState.isMobileDataAllowed) {
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo info = manager.getActiveNetworkInfo(); 
			// Only the mobile type is refused, and this return also leaves the dialog open.
			if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
				alerter.showLongToast(context, context.getString(R.string.s_info_login_not_wifi));
				return;				
			}
        }
        
    	// The login dialog is shown only when both credentials are empty; a stored user name with
    	// an empty password logs in directly.
    	if (dev.userName.equals("") && dev.passWord.equals("")) {
    		alerter.showLoginDialogForChannel(dev, slot);
			dialog.dismiss();
    	} else {
    		// The slot and its logging-in flag are set before the login call, so a second tap on
    		// the same device during login reaches the in-connecting toast in the scan above.
    		AppState.deviceConfigs[slot] = dev;
    		AppState.lastDeviceIndex = slot;
    		AppState.isLoggingIn[slot] = true;
        	AppState.onlineDeviceCount = alerter.countOnlineDevices();
        	FSApi.usrLogIn(dev.devType, dev.ip, dev.userName, dev.passWord, dev.streamType, 
        			dev.webPort, dev.mediaPort, dev.uid, slot);
			Intent it = new Intent("com.fos.video.check.add");
			context.sendBroadcast(it);		
	        // The handler is checked for null here before posting message 104.
	        if (IpcSet.messageHandler != null) {
	        	Message msgloc = new Message();
	    		msgloc.obj = 104;
				IpcSet.messageHandler.sendMessage(msgloc);
			}
    	}
    	dialog.dismiss();
    }
}
