/*
 * Listener for the button on MediaFileActivity's unreadable-folder error dialog; it closes that
 * AlertDialog and leaves the listing as it was.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

class MediaFileErrorDismissListener implements OnClickListener
{
	final MediaFileActivity activity; 
	private final AlertDialog dialog;
	
	MediaFileErrorDismissListener(final MediaFileActivity activity, final AlertDialog dialog)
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
