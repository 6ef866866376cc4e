/*
 * Runs a once-per-second watchdog on its own thread while AppState.isStarted. It broadcasts a
 * network error after connectivity is lost and sends a login timeout message for each channel to
 * VideoMain.handler. It also broadcasts a CGI timeout once playback has run for a while. All
 * counters belong to this thread and reset when their condition clears.
 */
package com.jallevan.stream;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.jallevan.control.AppState;
import com.jallevan.newipc.sevenlinks.VideoMain;

public class NetworkMonitor extends Thread {
	private ConnectivityManager connectivityManager;
	private Context context;
	private int failureCount = 0;
	private boolean wasConnected = false;
	private int[] loginWaitSeconds = new int[4];
	private int timeoutCount = 0;

	public NetworkMonitor(Context context) {
		this.context = context;
		this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void run() {
		while (AppState.isStarted) {
			final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				wasConnected = true;
			} else {
				failureCount++;
				// On the 11th failed check (a connected check does not reset failureCount), the
				// error is broadcast only if a connection was seen since the last broadcast; in
				// either case the count restarts.
				if (failureCount > 10) {
					if (wasConnected) {
						failureCount = 0;
						wasConnected = false;
						Intent intent = new Intent("com.fos.neterror");
						context.sendBroadcast(intent);
					} else {
						failureCount = 0;
					}
				}
			}
			checkLoginTimeouts();
			if (AppState.isPlaying) {
				timeoutCount++;
				// This fires once, in the sixth second of continuous playing; the count keeps
				// rising afterwards, so it does not repeat until isPlaying clears.
				if (timeoutCount == 6) {
					Intent intent = new Intent("com.fos.cgi.time.out");
					context.sendBroadcast(intent);
				}
			} else {
				timeoutCount = 0;
			}
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void checkLoginTimeouts() {
		for (int i = 0; i < 4; i++) {
			if (AppState.deviceConfigs[i] != null) {
				if (AppState.isLoggingIn[i]) {
					loginWaitSeconds[i]++;
					// After 25 seconds of logging in, message 116 with the channel in arg1 is sent
					// and the count restarts, so it repeats every 25 seconds while the login goes
					// on.
					if (loginWaitSeconds[i] == 25) {
						loginWaitSeconds[i] = 0;
						Message m = new Message();
						m.obj = 116;
						m.arg1 = i;
						VideoMain.handler.sendMessage(m);
					}
				} else {
					loginWaitSeconds[i] = 0;
				}
			} else {
				loginWaitSeconds[i] = 0;
			}
		}
	}

}
