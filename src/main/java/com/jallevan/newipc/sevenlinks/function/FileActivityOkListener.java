/*
 * OK-button listener that only dismisses the AlertDialog it was built with, closing it without
 * changing any FileActivity state.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

class FileActivityOkListener implements OnClickListener
{
	final FileActivity activity; 
	private final AlertDialog dialog;
	
	FileActivityOkListener(final FileActivity activity, final AlertDialog dialog)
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
