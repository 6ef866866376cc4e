/*
 * Click listener for a cancel button on a ChangeDevInfoActivity dialog: it copies the activity's
 * current password back into newPassword, dropping any pending change, then closes the dialog.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

class ChangeDevInfoCancelListener implements OnClickListener
{
	final ChangeDevInfoActivity activity; 
	private final Dialog dialog;
	
	
	ChangeDevInfoCancelListener(final ChangeDevInfoActivity activity, final Dialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	
	@Override
	public void onClick(View v) {
		activity.newPassword = activity.password;
		dialog.dismiss();
	}
}
