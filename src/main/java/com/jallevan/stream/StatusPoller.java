/*
 * Polls FSApi.getStatusId for channels 0 to 3 in a loop while AppState.isStarted and passes each
 * non-negative status with its channel to the listener; a negative result waits 50 ms before the
 * next channel.
 */
package com.jallevan.stream;

import com.jallevan.control.AppState;
import com.jallevan.listener.DeviceStatusListener;
import com.jallevan.sdk.FSApi;

public class StatusPoller extends Thread {
	int i = 0;
	int status;
	DeviceStatusListener callback;

	public StatusPoller(DeviceStatusListener callback) {
		this.callback = callback;
	}

	public void run() {
		while (AppState.isStarted) {
			for (i = 0; i < 4; i++) {
				status = FSApi.getStatusId(i);
				if (status < 0) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					callback.OnStatusCbk(status, i, 0, 0, 0);
				}
			}
		}
	}
}
