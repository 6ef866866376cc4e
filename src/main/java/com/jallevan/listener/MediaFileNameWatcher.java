/*
 * Validates a media file name while it is edited. Over 50 characters, it shows a toast and sends
 * MediaFileActivity message 120 at once. Otherwise a rejected last inserted character gets a
 * toast, and MediaFileErrorRunnable sends the same message 100 ms later. Both messages carry slot
 * in arg1.
 */
package com.jallevan.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

import com.jallevan.control.DeviceConnector;
import com.jallevan.newipc.sevenlinks.R;
import com.jallevan.newipc.sevenlinks.function.MediaFileActivity;

/**
 * Limits media file names to 50 characters and rejects | % : ? # * / " \ as the last newly typed
 * character.
 */
public class MediaFileNameWatcher implements TextWatcher {
	Context context;
	DeviceConnector toastHelper;

	int slot;

	public MediaFileNameWatcher(Context context, int slot) {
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
		if (s.length() > 50) {
			toastHelper.showShortToast(context, context.getString(R.string.s_user_info_max_string_length) + " " + 50);
			Message msg = new Message();
			msg.obj = 120;
			msg.arg1 = slot;
			MediaFileActivity.messageHandler.sendMessage(msg);
		} else {
			if (count > 0) {

				// The character checked is the last one inserted. Pasting "ab?" at start 4 gives
				// count 3 and checks index 6, the '?'. Deletions have count 0 and skip the check.
				CharSequence subStr = s.subSequence(start + count - 1, start + count);

				char c = subStr.charAt(0);
				String s2 = subStr.toString();
				if (s2.equals("|") || s2.equals("%") || s2.equals(":") || s2.equals("?") || s2.equals("#") || s2.equals("*")
						|| s2.equals("/")||c=='"'||c=='\\') {
					toastHelper.showShortToast(context, context.getString(R.string.s_user_info_error_string) + " " + s2);
					new Handler().postDelayed(new MediaFileErrorRunnable(this), 100);
				}

			}
		}
	}
}
