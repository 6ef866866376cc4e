/*
 * Stand-in for the camera vendor's native SDK: one audio or video frame handed to the app by
 * FSApi.getVideoStreamData / getAudioStreamData. dataLen is 0 when no frame was waiting.
 */
package com.jallevan.sdk;

public class AVStreamData {
    /** JPEG picture, H.264 access unit (Annex B, start codes) or 8 kHz 16-bit little-endian PCM. */
    public byte[] data = new byte[0];
    public int dataLen;
    /** 1 for a JPEG, an H.264 frame that starts with SPS/PPS/IDR, or audio; 0 otherwise. */
    public int isKeyFrame;
    /** Picture size of a video frame (for audio: sample rate and channel count). */
    public int videoWidth;
    public int videoHeight;
}
