/*
 * Captures microphone audio at 8 kHz, 16-bit, and sends it as talk frames for the active channel
 * on its own thread. initRecorder must run before startCapture or start. Every 10 ms the loop
 * reads only while a device is online, talk is on for the active channel in AppState, the talking
 * flag is set and the channel has a config.
 */
package com.jallevan.stream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jallevan.control.AppState;
import com.jallevan.sdk.FSApi;

public class AudioRecorder extends Thread {
	private AudioRecord audioRecord;
	public boolean talking = false;
	/**
	 * 960 bytes, the largest read the loop ever requests.
	 */
	byte[] buffer = new byte[640 * 3 / 2];

	public void initRecorder() {
		final int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 15);
	}

	public void startCapture() {
		audioRecord.startRecording();
	}

	public void stopCapture() {
		audioRecord.stop();
	}

	public void releaseRecorder() {
		// Clearing talking first makes the loop's condition fail before the recorder is stopped
		// and released.
		talking = false;
		audioRecord.stop();
		audioRecord.release();
	}

	@Override
	public void run() {
		while (AppState.isStarted) {
			if (AppState.onlineDeviceCount > 0 && AppState.isTalking[AppState.activeChannel] && talking && AppState.deviceConfigs[AppState.activeChannel] != null) {
				// devType 0 reads 640 bytes (320 16-bit samples) per frame; every other type reads
				// 960 bytes (480 samples).
				int len = 960;
				if (AppState.deviceConfigs[AppState.activeChannel].devType == 0) {
					len = 640;
				}
				int ret = audioRecord.read(buffer, 0, len);
				if (ret > 0) {
					FSApi.sendTalkFrame(buffer, ret, AppState.activeChannel);
				}
			}

			try {
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.run();
	}
}
