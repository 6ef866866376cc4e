package com.jallevan.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

import com.jallevan.control.DeviceConnector;
import com.jallevan.newipc.sevenlinks.R;
import com.jallevan.newipc.sevenlinks.function.ChangeDevInfoActivity;

/**
 * Limits device names to 12 characters and rejects '&' or '=' as the last newly typed character.
 */
public class DevNameWatcher implements TextWatcher {
	Context context;
	DeviceConnector toastHelper;
	int slot;

	public DevNameWatcher(Context context,int slot) {
		super();
		this.context = context;
		this.slot=slot;
		toastHelper=new DeviceConnector(this.context);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Above 12, message 120 with this slot is sent to ChangeDevInfoActivity immediately.
		if(s.length()>12){
			toastHelper.showShortToast(context,context.getString(R.string.s_user_info_max_string_length)+" "+12);
			Message msg=new Message();
			msg.obj=120;
			msg.arg1=slot;
			ChangeDevInfoActivity.handler.sendMessage(msg);
		}else{
			// Only the last inserted character is checked, the one before the cursor that 120
			// deletes, and only when characters were inserted. Deletions never trigger it.
			if(count>0){
				String s2 = s.subSequence(start+count-1, start+count).toString();
				if(s2.equals("&")||s2.equals("=")){
					toastHelper.showShortToast(context,context.getString(R.string.s_user_info_error_string)+" "+s2);
					// new Handler() needs a Looper on the calling thread. Here 120 is sent 100 ms
					// later.
					new Handler().postDelayed(new DevNameErrorRunnable(this), 100);
				}
			}
		}
	}
}
