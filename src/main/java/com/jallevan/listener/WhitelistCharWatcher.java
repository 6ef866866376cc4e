/*
 * Checks a field while it is edited against a 20-character limit and a whitelist of letters,
 * digits and _-@$*. If the text is too long, it shows a toast and sends ChangeDevInfoActivity
 * message 120 at once. If the last inserted character is not allowed, it shows a toast and
 * WhitelistErrorRunnable sends the same message 100 ms later, with slot in arg1.
 */
package com.jallevan.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

import com.jallevan.control.DeviceConnector;
import com.jallevan.newipc.sevenlinks.R;
import com.jallevan.newipc.sevenlinks.function.ChangeDevInfoActivity;

public class WhitelistCharWatcher implements TextWatcher {
	private final String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-@$*";
	Context context;
	DeviceConnector toastHelper;
	int slot;

	public WhitelistCharWatcher(Context context, int slot) {
		super();
		this.context = context;
		this.slot = slot;
		toastHelper = new DeviceConnector(this.context);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() > 20) {
			toastHelper.showShortToast(context, context.getString(R.string.s_user_info_max_string_length) + " " + 20);
			Message msg = new Message();
			msg.obj = 120;
			msg.arg1 = slot;
			ChangeDevInfoActivity.handler.sendMessage(msg);
		} else {
			if (count > 0) {
				// Only the last inserted character is checked, and only on insertion. Deleting never
				// raises the error.
				String s2 = s.subSequence(start + count - 1, start + count).toString();
				// s2 is one character, so indexOf tests membership: '!' gives -1 and is rejected,
				// while '_' gives 62 and passes.
				if (allowedChars.indexOf(s2) < 0) {
					toastHelper.showShortToast(context, context.getString(R.string.s_user_info_error_string) + " " + s2);
					new Handler().postDelayed(new WhitelistErrorRunnable(this), 100);
				}
			}
		}
	}
}
