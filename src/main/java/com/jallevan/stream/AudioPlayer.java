/*
 * Plays received audio through an AudioTrack on its own thread. initPlayer must run before start:
 * it builds one stream buffer for each channel 0 to 3 and an 8 kHz mono 16-bit track left paused.
 * While AppState.isStarted, run polls FSApi for the active channel's audio every 10 ms. It writes
 * only when a device is online, sound is on for that channel and the track is not paused, so
 * pausePlayback and resumePlayback gate the loop through the track's play state.
 */
package com.jallevan.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.jallevan.control.AppState;
import com.jallevan.sdk.AVStreamData;
import com.jallevan.sdk.FSApi;

public class AudioPlayer extends Thread {
	private AudioTrack audioTrack;
	private AVStreamData[] streams;
	public boolean listening = false;

	public void initPlayer() {
		streams = new AVStreamData[4];
		streams[0] = new AVStreamData();
		streams[1] = new AVStreamData();
		streams[2] = new AVStreamData();
		streams[3] = new AVStreamData();
		final int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is four times the platform minimum; for example, a minimum of 640 bytes gives
		// 2560.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, (minBufferSize * 4), AudioTrack.MODE_STREAM);
		if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			audioTrack.release();
		} else {
			audioTrack.play();
			// Starting and then pausing leaves the track ready, and the run loop writes nothing
			// until resumePlayback is called.
			pausePlayback();
		}
	}

	public void run() {
		while (AppState.isStarted) {
			final int ch = AppState.activeChannel;
			if (AppState.onlineDeviceCount > 0) {
				if (AppState.isSoundOn[ch] && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
					FSApi.getAudioStreamData(streams[ch], ch);
					if (streams[ch].dataLen > 0)
						audioTrack.write(streams[ch].data, 0, streams[ch].dataLen);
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

	public void pausePlayback() {
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
			audioTrack.pause();
	}

	public void resumePlayback() {
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
			audioTrack.play();
	}

	public void stopPlayback() {
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.stop();
			audioTrack.release();
		}
	}
}
