/*
 * Shows the loading layout, stores the display's width and height in pixels in AppState for other
 * screens, and hands control to LoadTask 300 ms later on the main thread.
 */
package com.jallevan.newipc.sevenlinks;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.jallevan.control.AppState;

public class LoadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load_layout);

        // Read here so the sizes are in AppState before LoadTask runs.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        AppState.windowWidth = metrics.widthPixels;
        AppState.windowHeight = metrics.heightPixels;

        Handler taskHandler = new Handler();
        // LoadTask receives this activity.
        taskHandler.postDelayed(new LoadTask(this), 300L);
    }

    /**
     * Looks up the fixed package name "com.jallevan.newipc" and returns 1 if it is not found.
     */
    final int getVersionCode() {
        int versionCode = 1;
        try {
            versionCode = this.getPackageManager().getPackageInfo(
                    "com.jallevan.newipc", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Sends the same broadcast IpcSet sends when restarted while AppState.isInBackground is set.
        if (AppState.isInBackground){
            sendBroadcast(new Intent("com.fos.backdesk"));
        }
    }
}
