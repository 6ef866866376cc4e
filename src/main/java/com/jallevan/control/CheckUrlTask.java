/*
 * Runnable that passes its URL to the owner's isResponseOk and, only when that returns true, posts
 * a Message with obj 131 to ChangeDevInfoActivity.handler.
 */
package com.jallevan.control;

import android.os.Message;

import com.jallevan.newipc.sevenlinks.function.ChangeDevInfoActivity;

class CheckUrlTask
		implements Runnable
{
	final UserSettingsSender owner;

	CheckUrlTask(UserSettingsSender owner,String url)
	{
		this.owner = owner;

		this.url = url;
	}

	private final String url;

	public void run()
	{
		if(this.owner.isResponseOk(this.url))
		{
			Message msg = new Message();
			msg.obj = 131;
			ChangeDevInfoActivity.handler.sendMessage(msg);
		}
	}
}
