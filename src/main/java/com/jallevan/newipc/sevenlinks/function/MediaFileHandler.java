package com.jallevan.newipc.sevenlinks.function;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;

class MediaFileHandler extends Handler
{
	final MediaFileActivity activity;
	MediaFileHandler(final  MediaFileActivity activity)
	{
		super();
		this.activity= activity;
	}
	
	@Override
	public void handleMessage( Message msg )
	{
		switch( (Integer) msg.obj )
		{
		// Only code 120 from the rename field, where arg1 is 5, deletes the character before the
		// cursor, if there is one.
		case 120:
			// 删除重命名输入框光标前的一个字符
			if(msg.arg1 == 5)
			{
				int selection = activity.renameInput.getSelectionEnd();
				Editable edit = activity.renameInput.getText();
				edit.delete(Math.max(selection - 1, 0), selection);
			}
			break;
		default:
			break;
		}
	}
}
