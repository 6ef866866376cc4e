/*
 * Confirm button of a yes/no dialog that closes the dialog, then passes the activity's old and new
 * name and password fields to applyChanges.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Yes applies the change with the name and password values last stored on the activity.
 */
class ChangeDevInfoConfirmListener implements OnClickListener
{

	final ChangeDevInfoActivity activity;
	private final Dialog dialog;
	
	ChangeDevInfoConfirmListener(final ChangeDevInfoActivity activity, final Dialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) 
	{
		// Dismissing first means the dialog is already closing before any work in applyChanges
		// runs.
		dialog.dismiss();
		
		activity.applyChanges(activity.name, activity.newName, activity.password, activity.newPassword);
	}

}
