/*
 * Turns gestures on the video view into VideoMain messages and camera movement: taps send 117 and
 * double taps send 118. Scrolls either pan the picture through dragState or, when not zoomed and a
 * device is online, send a PTZ move once the finger has travelled far enough. lastX and lastY, set
 * in onDown, are the shared reference point for scroll deltas.
 */
package com.jallevan.listener;

import android.content.Context;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.jallevan.control.DeviceConnector;
import com.jallevan.control.DeviceSearchManager;
import com.jallevan.control.PtzDirectionHelper;
import com.jallevan.control.AppState;
import com.jallevan.newipc.sevenlinks.VideoMain;

public class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
	PtzDirectionHelper dragState = new PtzDirectionHelper();
	float lastX = 0, lastY = 0;

	DeviceSearchManager pointerHelper;
	Context context;
	DeviceConnector deviceHelper;

	public VideoGestureListener(Context mContext) {
		super();
		context = mContext;
		pointerHelper = new DeviceSearchManager(context);
		deviceHelper = new DeviceConnector(context);
	}

	public void onShowPress(MotionEvent e) {
		super.onShowPress(e);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		lastX = e.getX();
		lastY = e.getY();

		// A tap sends 117 once either way: from onDown when isGridView is set, and from
		// onSingleTapUp when it is not.
		if (AppState.isGridView) {
			Message msg = new Message();
			msg.obj = 117;
			VideoMain.handler.sendMessage(msg);
		}

		return super.onDown(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (!AppState.isGridView) {
			lastX = e.getX();
			lastY = e.getY();

			Message msg = new Message();
			msg.obj = 117;
			VideoMain.handler.sendMessage(msg);
		}

		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		Message msg = new Message();
		msg.obj = 118;
		VideoMain.handler.sendMessage(msg);
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		// 拖动
		if (!AppState.isGridView && AppState.isDragEnabled) {

			float x = e2.getX() - lastX;
			float y = e2.getY() - lastY;

			dragState.adjustX(x);
			dragState.adjustY(y);

			lastX = e2.getX();
			lastY = e2.getY();

		}

		// If the drag branch above ran in this call, it has already moved lastX and lastY to e2,
		// so dx and dy here are 0 and no PTZ move follows.
		if (deviceHelper.countOnlineDevices() > 0 && !AppState.isGridView) {

			// 放大时不控制云台，改为拖动图像
			if (!AppState.isZoomed) {

				// The reference point moves only when a move is sent, so short scroll steps add
				// up. For example, dx 120 and dy 100 give about 156 and send a move, while dx 120
				// and dy 90 give exactly 150 and do not.
				float dx = e2.getX() - lastX;
				float dy = e2.getY() - lastY;
				float dist = (float) Math.sqrt(dx * dx + dy * dy);

				if (dist > 150) {
					int newZone = pointerHelper.getDirectionSector(dx, dy);

					pointerHelper.ptzMove(newZone);

					AppState.isPtzMoving = true;
					lastX = e2.getX();
					lastY = e2.getY();
				}
			}

		}

		return false;
	}

}
