/*
 * Runnable that captures the old and new user name and password plus a channel number when built,
 * then passes all five to FSApi.ChangeUserInfo when run, discarding the call's result.
 */
package com.jallevan.newipc.sevenlinks.function;

import com.jallevan.sdk.FSApi;

class ChangeUserInfoTask implements Runnable
{
	final ChangeDevInfoActivity activity;
	private final String oldName;
	private final String newName;
	private final String oldPassword;
	private final String newPassword;
	private final int channel;
	
	ChangeUserInfoTask(final ChangeDevInfoActivity activity, String oldName, String newName, String oldPassword, 
			String newPassword, int channel )
	{
		this.activity = activity;
		this.oldName = oldName;
		this.newName = newName;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.channel = channel;
	}
	
	@Override
	public void run()
	{
		FSApi.ChangeUserInfo(oldName, newName, oldPassword, newPassword, channel);
	}
}
