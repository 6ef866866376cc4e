/*
 * Cancel-button listener for MediaFileActivity's rename dialog; it only dismisses the dialog, so
 * no file, record or list entry changes.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

class RenameCancelListener implements OnClickListener
{
	final MediaFileActivity activity; 
	private final Dialog dialog;
	
	RenameCancelListener(final MediaFileActivity activity, final Dialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) 
	{
		dialog.dismiss();
	}

}
