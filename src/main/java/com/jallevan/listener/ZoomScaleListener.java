package com.jallevan.listener;

import android.view.ScaleGestureDetector;

import com.jallevan.control.AppState;

/**
 * Pinch handler that steps AppState.zoomScale by 0.2 within [1, 3], and only while onlineDeviceCount >
 * 0.
 */
public class ZoomScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

	private float previousSpan;
	private float currentSpan;
	private float spanChange;
	private float lastSpanChange;

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// While isGridView is set, pinches are ignored entirely.
		if(AppState.isGridView)return false;
		
		if(AppState.onlineDeviceCount>0){
			currentSpan = detector.getCurrentSpan();			// 当前
			spanChange = currentSpan - previousSpan;			// 变化值

			if (spanChange >= 0) {
				// A step needs the span to move more than 20 px beyond the last accepted change.
				// For example, 2.9 + 0.2 is clamped to 3.
				if ((spanChange - lastSpanChange) > 20) {	
					float _s = AppState.zoomScale + 0.2f;
					if(_s>3){
						AppState.zoomScale = 3f;					
					}else{
						AppState.zoomScale = _s;
					}
					lastSpanChange = spanChange;
					previousSpan = currentSpan;
				} 
			} else {
				if ((lastSpanChange - spanChange) > 20) {
					float _s = AppState.zoomScale - 0.2f;
					if(_s<1){
						AppState.zoomScale = 1f;
					}else{
						AppState.zoomScale = _s;
					}
					lastSpanChange = spanChange;
					previousSpan = currentSpan;
				} 
			}
			
			// Any scale other than exactly 1 sets isZoomed, which turns scroll PTZ control
			// off. Back at 1, the pan offsets reset to 0.
			if(AppState.zoomScale!=1f){
				AppState.isZoomed = true;
			}else{
				AppState.isZoomed = false;
				AppState.panOffsetX = 0;
				AppState.panOffsetY = 0;
			}
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Both spans start equal, so both change baselines begin at 0.
		previousSpan = detector.getCurrentSpan();
		currentSpan = detector.getCurrentSpan();
		spanChange = Math.abs(currentSpan - previousSpan);
		lastSpanChange = Math.abs(currentSpan - previousSpan);
		return true;
	}


	@Override
	public void onScaleEnd(ScaleGestureDetector arg0) {
	}

}
