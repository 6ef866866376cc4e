/*
 * Confirm handler for the search dialog. For each checked device it saves the device record plus
 * its image-folder and video-folder records; when the device insert fails, it lets the manager
 * toast which saved device it duplicates. Afterwards it posts code 104 in obj to
 * IpcSet.messageHandler, then clears the manager's search state and closes the dialog.
 */
package com.jallevan.control;

import android.app.Dialog;
import android.os.Message;
import android.view.View;

import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.db.ImagePathDao;
import com.jallevan.db.ImagePathDbHelper;
import com.jallevan.db.VideoPathDao;
import com.jallevan.db.VideoPathDbHelper;
import com.jallevan.newipc.sevenlinks.IpcSet;

class SearchConfirmListener implements android.view.View.OnClickListener {
    private final Dialog dialog;
    final DeviceSearchManager manager;

    SearchConfirmListener(DeviceSearchManager manager, Dialog dialog)
    {
        this.manager = manager;
        this.dialog = dialog;
    }

    public void onClick(View v)
    {
        for (int i = 0; i < manager.checked.length; i++)
        {
            if (manager.checked[i])
            {
                manager.deviceDao = new DevListDao(DevListDbHelper.getInstance(manager.context).getWritableDatabase());
                boolean insertResult = manager.deviceDao.insertDevInfo(manager.devices[i], null, null);
                manager.deviceDao.close();

                manager.ipDao = new ImagePathDao(ImagePathDbHelper.getInstance(manager.context).getWritableDatabase());
                manager.ipDao.insertImagePath(manager.devices[i].ip, manager.devices[i].uid);
                manager.ipDao.close();

                manager.videoDirDao = new VideoPathDao(VideoPathDbHelper.getInstance(manager.context).getWritableDatabase());
                manager.videoDirDao.insertVideoPath(manager.devices[i].ip, manager.devices[i].uid);
                manager.videoDirDao.close();

                // Folder records are inserted even when the device insert fails; insertResult only
                // decides whether the duplicate toast appears.
                if (!insertResult)
                {
                    manager.checkDuplicateDevice(manager.devices[i]);
                }
            }
        }
        Message m = new Message();
        m.obj = 104;
        IpcSet.messageHandler.sendMessage(m);
        manager.searchAdapter = null;
        manager.searchResults = null;
        // checked is set to null here and is reallocated by the next showSearchResults call.
        manager.checked = null;
        dialog.dismiss();
    }
}
