/*
 * Sends ChangeDevInfoActivity message 120 with the owning WhitelistCharWatcher's slot in arg1; the
 * watcher posts it 100 ms after a character fails its allowed set.
 */
package com.jallevan.listener;

import android.os.Message;

import com.jallevan.newipc.sevenlinks.function.ChangeDevInfoActivity;

class WhitelistErrorRunnable implements Runnable {
	final WhitelistCharWatcher owner;

	WhitelistErrorRunnable(WhitelistCharWatcher owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.obj = 120;
		msg.arg1 = owner.slot;
		ChangeDevInfoActivity.handler.sendMessage(msg);
	}
}
