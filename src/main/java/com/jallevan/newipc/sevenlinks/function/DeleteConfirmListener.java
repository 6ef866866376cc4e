/*
 * Confirm-button listener for MediaFileActivity's delete dialog. It deletes the file or folder at
 * the chosen list position, then reloads the folder that held it so the list shows the change. For
 * a folder, its direct entries are deleted first, because File.delete does not remove a folder
 * that still has contents. When the list shows folders rather than plain files, the image or video
 * path record with the entry's name is also deleted, chosen by the activity's mode.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

import com.jallevan.db.ImagePathDao;
import com.jallevan.db.ImagePathDbHelper;
import com.jallevan.db.VideoPathDao;
import com.jallevan.db.VideoPathDbHelper;

import java.io.File;

class DeleteConfirmListener implements OnClickListener
{
	final MediaFileActivity activity; 
	private final int position;
	private final Dialog dialog;
	
	DeleteConfirmListener(final MediaFileActivity activity, final int position, final Dialog dialog)
	{
		this.activity = activity;
		this.position = position;
		this.dialog = dialog;
	}
	

	@Override
	public void onClick(View view) 
	{
		File file;
		File[] files;
		String name, parent;
		if(MediaFileActivity.hasRegularFiles)
		{
			file = new File((String) activity.filePaths.get(position));
	
			parent = file.getParent();
			if(file.exists())
			{
				//是目录
				if(file.isDirectory())
				{
					files = file.listFiles();
					for(File f:files)
					{
						f.delete();
					}
				}
				file.delete();
			}
			activity.filePaths.remove(position);
			activity.loadDirectory(parent);
		}
		else
		{
			file = new File((String) activity.filePaths.get(position));
			name = (String) activity.fileNames.get(position);
	
			parent = file.getParent();
			if(file.exists())
			{
				//是目录
				if(file.isDirectory())
				{
					files = file.listFiles();
					for(File f:files)
					{
						f.delete();
					}
				}
				file.delete();
			}
			
			// Mode 1 lists images and mode 2 videos, as read from the intent in onCreate; any
			// other mode deletes no record.
			if(activity.mode == 1)
			{
				activity.imageDao = new ImagePathDao(ImagePathDbHelper.getInstance(activity.context).getWritableDatabase());
				activity.imageDao.deleteImagePath(name);
				activity.imageDao.close();
			}
			else if(activity.mode == 2)
			{
				activity.videoDao = new VideoPathDao(VideoPathDbHelper.getInstance(activity.context).getWritableDatabase());
				activity.videoDao.deleteVideoPath(name);
				activity.videoDao.close();
			}
			activity.filePaths.remove(position);
			activity.loadDirectory(parent);
		}
		dialog.dismiss();
	}

}
