/*
 * Sends ChangeDevInfoActivity message 120 with the owning DevNameWatcher's slot in arg1; the
 * watcher posts it 100 ms after rejecting a character.
 */
package com.jallevan.listener;

import android.os.Message;

import com.jallevan.newipc.sevenlinks.function.ChangeDevInfoActivity;

class DevNameErrorRunnable implements Runnable{
	final DevNameWatcher owner;
	DevNameErrorRunnable(DevNameWatcher owner){
		this.owner=owner;
	}
	
	@Override
	public void run() {
		Message msg=new Message();
		msg.obj=120;
		msg.arg1=owner.slot;
		ChangeDevInfoActivity.handler.sendMessage(msg);
	}
}
