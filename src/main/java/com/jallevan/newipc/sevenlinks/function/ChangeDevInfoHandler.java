package com.jallevan.newipc.sevenlinks.function;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;

import com.jallevan.control.AppState;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;

/**
 * msg.obj must be an Integer code, either 120 or 131, because it is unboxed directly in the
 * switch.
 */
class ChangeDevInfoHandler extends Handler
{
	final ChangeDevInfoActivity activity;

	ChangeDevInfoHandler(final ChangeDevInfoActivity activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch((Integer) msg.obj)
		{
		// arg1 0 to 4 picks name, new name, password, new password or confirm field. That field
		// loses the character before its cursor, if there is one.
		case 120:
			// 删除对应输入框光标前的一个字符
			switch( msg.arg1 )
			{
			case 0:
				int selection1 = activity.nameEdit.getSelectionEnd();
				Editable edit1 = activity.nameEdit.getText();
				edit1.delete(Math.max(selection1 - 1, 0), selection1);
				break;
			case 1:
				int selection2 = activity.newNameEdit.getSelectionEnd();
				Editable edit2 = activity.newNameEdit.getText();
				edit2.delete(Math.max(selection2 - 1, 0), selection2);
				break;
			case 2:
				int selection3 = activity.passwordEdit.getSelectionEnd();
				Editable edit3 = activity.passwordEdit.getText();
				edit3.delete(Math.max(selection3 - 1, 0), selection3);
				break;
			case 3:
				int selection4 = activity.newPasswordEdit.getSelectionEnd();
				Editable edit4 = activity.newPasswordEdit.getText();
				edit4.delete(Math.max(selection4 - 1, 0), selection4);
				break;
			case 4:
				int selection5 = activity.confirmPasswordEdit.getSelectionEnd();
				Editable edit5 = activity.confirmPasswordEdit.getText();
				edit5.delete(Math.max(selection5 - 1, 0), selection5);
				break;
			}
			break;
		case 131:
			activity.progressDialog.dismiss();
			// The save finished: close the progress dialog, store currentDevice, replace its slot
			// in deviceConfigs, refresh that row and clear mustChangePassword.
			activity.devListDao = new DevListDao(DevListDbHelper.getInstance(activity.context).getWritableDatabase());
			activity.devListDao.saveDev(AppState.currentDevice);
			activity.devListDao.close();
			
			AppState.deviceConfigs[activity.selectedIndex] = null;
			AppState.deviceConfigs[activity.selectedIndex] = AppState.currentDevice;
			activity.messages.reconnectDevice(activity.selectedIndex);
			AppState.mustChangePassword = false;
			break;
		}
		super.handleMessage(msg);
	}
}
