/*
 * Runnable for the loading screen. It reads the "Version" int from the private "data" preferences
 * and calls getVersionCode on the activity. It then finishes the activity and starts IpcMain.
 */
package com.jallevan.newipc.sevenlinks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

class LoadTask implements Runnable {
    /**
     * 加载画面
     */
    LoadTask(LoadActivity activity) {
        this.activity = activity;
    }

    public void run() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        int code = sharedPreferences.getInt("Version", 0);
        activity.getVersionCode();
        Intent intent = new Intent(activity, IpcMain.class);
        activity.finish();
        activity.startActivity(intent);
    }

    final LoadActivity activity;
}
