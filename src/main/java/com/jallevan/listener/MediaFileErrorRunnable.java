/*
 * Sends MediaFileActivity message 120 with the owning MediaFileNameWatcher's slot in arg1; the
 * watcher posts it 100 ms after rejecting a typed character.
 */
package com.jallevan.listener;

import android.os.Message;

import com.jallevan.newipc.sevenlinks.function.MediaFileActivity;

class MediaFileErrorRunnable implements Runnable {
	final MediaFileNameWatcher owner;

	MediaFileErrorRunnable(MediaFileNameWatcher owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.obj = 120;
		msg.arg1 = owner.slot;
		MediaFileActivity.messageHandler.sendMessage(msg);
	}
}
