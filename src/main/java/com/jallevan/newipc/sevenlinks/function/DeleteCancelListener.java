/*
 * Cancel-button listener for MediaFileActivity's delete dialog; it only dismisses the dialog, so
 * the file and the list stay as they were.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

class DeleteCancelListener implements OnClickListener
{
	final MediaFileActivity activity; 
	private final Dialog dialog;
	
	DeleteCancelListener(final MediaFileActivity activity, final Dialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) 
	{
		dialog.dismiss();
	}
}
