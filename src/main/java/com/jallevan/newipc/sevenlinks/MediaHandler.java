/*
 * Handler for MediaMain that reacts only to code 106 in Message.obj. It shows AppState.savePath in
 * the path text and then calls savePath on MediaMain; it ignores every other code.
 */
package com.jallevan.newipc.sevenlinks;

import android.os.Handler;
import android.os.Message;

import com.jallevan.control.AppState;

class MediaHandler extends Handler {
    MediaHandler(MediaMain main) {
        this.mediaMain = main;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int flag = (Integer) msg.obj;
        switch (flag) {
            case 106:
                mediaMain.pathText.setText(AppState.savePath);
                mediaMain.savePath();
                break;
        }
    }

    final MediaMain mediaMain;
}
