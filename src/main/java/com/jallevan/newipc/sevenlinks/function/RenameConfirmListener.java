/*
 * Confirm-button listener for MediaFileActivity's rename dialog. It takes the typed name from
 * renameInput, adds the old extension back when the list holds plain files, and renames the entry
 * within its own folder. It then renames a matching avi thumbnail in the cache folder, updates the
 * image or video path record for folder lists, reloads the parent folder and closes the dialog. An
 * empty name only shows a toast and keeps the dialog open.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

import com.jallevan.db.ImagePathDao;
import com.jallevan.db.ImagePathDbHelper;
import com.jallevan.db.VideoPathDao;
import com.jallevan.db.VideoPathDbHelper;
import com.jallevan.newipc.sevenlinks.R;

import java.io.File;

class RenameConfirmListener implements OnClickListener
{
	final MediaFileActivity activity;
	private final int position;
	private final Dialog dialog;
	
	RenameConfirmListener(final MediaFileActivity activity, final int position, final Dialog dialog)
	{
		this.activity = activity;
		this.position = position;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) 
	{
		String postfix;
		File newFile, oldFile;
		String parent, oldName, oldPath, directoryPath, newName, newThumbPath, oldThumbPath;

		//获取输入文件名
		newName = activity.renameInput.getText().toString();
		if(newName != null && !newName.equals("")) 
		{
			//获取该项原文件名
			oldName = (String) activity.fileNames.get(position);

			// The text after the last dot is kept, so old "clip.avi" with typed "trip" gives
			// "trip.avi", and old "a.b.jpg" keeps ".jpg".
			if(MediaFileActivity.hasRegularFiles && oldName.lastIndexOf(".") >= 0)
			{
				//获取原文件名的扩展名
				postfix = oldName.substring(oldName.lastIndexOf("."), oldName.length());
				//获取新文件名
				newName = newName + postfix;
			}
			//获取旧文件路径（完整）
			oldPath = (String) activity.filePaths.get(position);
			//获取新文件路径（完整）
			directoryPath = oldPath.substring(0, 1 + oldPath.lastIndexOf("/"));
			// directoryPath keeps its trailing slash: "/x/Video/clip.avi" gives "/x/Video/", so
			// the new file lands beside the old one.
			newFile = new File(directoryPath + newName);

			oldFile = new File(oldPath);

			//获取当前文件的父目录
			parent = oldFile.getParent();
			// A name that another entry has, or a rename that fails, changes nothing and keeps
			// the dialog open.
			if(oldFile.exists() && ((newFile.exists() && !newFile.equals(oldFile)) || !oldFile.renameTo(newFile)))
				return;

			// The extension comes from the new name. A name without a dot yields the whole name,
			// so the check below matches names ending in ".avi" and a bare "avi".
			postfix = newFile.getName().substring(1 + newFile.getName().lastIndexOf("."), newFile.getName().length());
			//同步重命名 avi 文件在缓存目录中的 jpg 缩略图
			if(postfix.equals("avi"))
			{
				// Thumbnails are named by the full file name plus ".jpg", for example
				// "clip.avi.jpg" becomes "trip.avi.jpg".
				oldThumbPath = new StringBuilder(activity.cacheDirPath).append(oldName).append(".jpg").toString();
				newThumbPath = new StringBuilder(activity.cacheDirPath).append(newName).append(".jpg").toString();
				File oldThumb = new File(oldThumbPath);
				if(oldThumb.exists())
					oldThumb.renameTo(new File(newThumbPath));
			}

			// Records are updated only for folder lists, keyed by entry name; for file lists only
			// the files on disk change, as in DeleteConfirmListener.
			if(!MediaFileActivity.hasRegularFiles)
			{
				if(activity.mode == 1)
				{
					activity.imageDao = new ImagePathDao(ImagePathDbHelper.getInstance(activity.context).getWritableDatabase());
					activity.imageDao.updateImagePath(oldName, newName);
					activity.imageDao.close();
				}
				else if(activity.mode == 2)
				{
					activity.videoDao = new VideoPathDao(VideoPathDbHelper.getInstance(activity.context).getWritableDatabase());
					activity.videoDao.updateVideoPath(oldName, newName);
					activity.videoDao.close();
				}
			}

			//刷新父目录下的文件列表
			activity.loadDirectory(parent);
			dialog.dismiss();
		}
		else
		{
			activity.toast.showShortToast(activity.context, activity.context.getString(R.string.s_file_rename_null));
		}

	}
}
