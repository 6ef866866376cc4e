/*
 * Stand-in for the camera vendor's native SDK: the status callback interface. The stand-in FSApi
 * does not call it itself; the app polls FSApi.getStatusId(channel) and feeds each flag to its
 * listener as OnStatusCbk(flag, channel, 0, 0, 0).
 */
package com.jallevan.sdk;

public interface StatusListener {
    void OnStatusCbk(int flag, int channel, int arg2, int arg3, int arg4);
}
