/*
 * Device settings screen whose one action opens ChangeDevInfoActivity; the back arrow and the Back
 * key close it with a slide animation. On creation it looks up the current device's slot in
 * AppState.deviceConfigs. It also registers a receiver that closes the screen in the same cases as
 * ChangeDevInfoActivity's receiver, and unregisters it in onDestroy.
 */
package com.jallevan.newipc.sevenlinks.function;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.R;

public class DevSetActivity extends Activity {
    private Context context;
    private ImageView backImage;
    private View passwordView;
    private DeviceConnector messages;
    /**
     * Set by findDeviceIndex. It is 0 both for a match in slot 0 and for no match at all.
     */
    private int deviceIndex;
    private DisconnectReceiver receiver;
    private IntentFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_set_layout);

        context = this;
        messages = new DeviceConnector(context);
        passwordView = findViewById(R.id.view_dev_setting_change_user_password);

        backImage = (ImageView) findViewById(R.id.img_dev_set_back);

        deviceIndex = findDeviceIndex();

        backImage.setOnClickListener(new ButtonClickListener());
        passwordView.setOnClickListener(new ButtonClickListener());

        filter = new IntentFilter();
        receiver = new DisconnectReceiver();
        filter.addAction("com.fos.disconnect.device");
        registerReceiver(receiver, filter);
    }

    /**
     * Closes the screen in background or screen-off-disconnected state. It also closes it when no
     * slot that is not logging in matches the current device on ip, webPort and uid together.
     */
    class DisconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.fos.disconnect.device")) {
                if(AppState.isInBackground || AppState.isScreenOffDisconnected) {
                    DevSetActivity.this.finish();
                    return;
                }
                else {
                    int index = -1;
                    for(int i=0; i<4; i++) {
                        if(AppState.deviceConfigs[i] != null) {
                            DeviceInfo config = AppState.deviceConfigs[i];
                            if(!AppState.isLoggingIn[i]) {
                                if(config.ip.equals(AppState.currentDevice.ip)
                                        && config.webPort == AppState.currentDevice.webPort
                                        && config.uid.equals(AppState.currentDevice.uid)) {
                                    index = i;
                                }
                            }
                        }
                    }
                    if(index == -1) {
                        DevSetActivity.this.finish();
                    }
                }
            }
        }
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_dev_set_back:
                    DevSetActivity.this.finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    break;
                // Opens the credentials screen, sliding in the opposite direction from the
                // animation used when closing.
                case R.id.view_dev_setting_change_user_password:
                    Intent intent = new Intent(context, ChangeDevInfoActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the first slot whose ip, webPort and uid all equal the current device's. Example:
     * slots 1 and 3 both match, so 1 is returned. With no current device the check never passes
     * and 0 is returned.
     */
    private int findDeviceIndex() {
        int index = 0;
        for(int i=0; i<4; i++) {
            if(AppState.deviceConfigs[i] != null
                    && AppState.currentDevice != null) {
                if(AppState.deviceConfigs[i].ip.equals(AppState.currentDevice.ip)
                        && AppState.deviceConfigs[i].webPort == AppState.currentDevice.webPort
                        && AppState.deviceConfigs[i].uid.equals(AppState.currentDevice.uid)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    // 按下返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyHandled = false;
        // There is no mandatory mode here, so Back always closes the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            DevSetActivity.this.finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            keyHandled = true;
        }
        else {
            keyHandled = super.onKeyDown(keyCode, event);
        }
        return keyHandled;
    }

    // 从后台还原时
    @Override
    protected void onRestart() {
        super.onRestart();
        // The broadcast is sent on return only while AppState.isInBackground is set.
        if(AppState.isInBackground) {
            sendBroadcast(new Intent("com.fos.backdesk"));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

}
