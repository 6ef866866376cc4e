package com.jallevan.newipc.sevenlinks.function;

import com.jallevan.sdk.FSApi;

/**
 * Captures all user values when built, then passes them unchanged to FSApi.ChangeUserInfo when
 * run.
 */
class ChangeUserInfoTask implements Runnable
{
	final ChangeDevInfoActivity activity;
	private final String userId;
	private final String userName;
	private final String userPassword;
	private final String userLevel;
	private final int userType;
	
	ChangeUserInfoTask(final ChangeDevInfoActivity activity, String id, String name, String password, 
			String level, int type )
	{
		this.activity = activity;
		this.userId = id;
		this.userName = name;
		this.userPassword = password;
		this.userLevel = level;
		this.userType = type;
	}
	
	@Override
	public void run()
	{
		FSApi.ChangeUserInfo(userId, userName, userPassword, userLevel, userType);
	}
}
