/*
 * Runnable that resets FileActivity's backPressCount from 1 to 0; any other count is left
 * unchanged.
 */
package com.jallevan.newipc.sevenlinks.function;

class FileActivityResetTask implements Runnable
{
	final FileActivity activity;
	
	FileActivityResetTask(final FileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		if(activity.backPressCount == 1)
			activity.backPressCount = 0;
	}
}
