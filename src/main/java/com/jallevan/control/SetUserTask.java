/*
 * Runnable holding the arguments of one setUserAccount call and replaying them on its owner, which
 * lets UserSettingsSender post a delayed retry while no user record is cached.
 */
package com.jallevan.control;

class SetUserTask
		implements Runnable
{
	final UserSettingsSender owner;

	SetUserTask(UserSettingsSender owner,String userName,String password,String newUserName,String newPassword,int index)
	{
		this.owner = owner;
		this.userName = userName;
		this.password = password;
		this.newUserName = newUserName;
		this.newPassword = newPassword;
		this.index = index;
	}

	private final String userName;
	private final String password;
	private final String newUserName;
	private final String newPassword;
	private final int index;

	public void run()
	{
		this.owner.setUserAccount(userName,password,newUserName,newPassword,index);
	}
}
