package com.jallevan.listener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.newipc.sevenlinks.R;
import com.jallevan.newipc.sevenlinks.VideoMain;
import com.jallevan.sdk.FSApi;

/**
 * Press-and-hold zoom buttons: down starts ZoomIn or ZoomOut and up sends ZoomStop, always on the
 * channel in AppState.activeChannel.
 */
public class ZoomButtonTouchListener implements View.OnTouchListener {
	Context context;
	DeviceConnector toastHelper;

	public ZoomButtonTouchListener(Context context) {
		super();
		this.context = context;
		toastHelper=new DeviceConnector(this.context);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch on these views resets VideoMain's idle counter.
		VideoMain.idleCounter = 0;
		int curIndex = AppState.activeChannel;
		// isZoomButtonDown is set on every touch event but cleared only on ACTION_UP of the two zoom
		// buttons. Moves and other views leave it true.
		AppState.isZoomButtonDown = true;
		switch (v.getId()) {
		case R.id.img_zoom_out:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (AppState.onlineDeviceCount > 0) {
					if (AppState.onlineDeviceCount > 0) {
						FSApi.ZoomOut(curIndex);
					}
				} else {
					// With no channel connected, a down press only shows a toast.
					toastHelper.showShortToast(context, context.getString(R.string.s_info_video_plz_connect_dev));
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (AppState.onlineDeviceCount > 0) {
					FSApi.ZoomStop(curIndex);
				}
				AppState.isZoomButtonDown = false;
			}

			break;
		case R.id.img_zoom_in:

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (AppState.onlineDeviceCount > 0) {
					if (AppState.onlineDeviceCount > 0) {
						FSApi.ZoomIn(curIndex);
					}
				} else {
					toastHelper.showShortToast(context, context.getString(R.string.s_info_video_plz_connect_dev));
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (AppState.onlineDeviceCount > 0) {
					FSApi.ZoomStop(curIndex);
				}
				AppState.isZoomButtonDown = false;
			}

			break;
		}
		// Returning false leaves the touch unconsumed, so the view's own click handling still
		// runs.
		return false;
	}

}
