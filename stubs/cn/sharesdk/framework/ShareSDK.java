// Stand-in for the share service SDK, which is not served; the app only calls stopSDK.
package cn.sharesdk.framework;

import android.content.Context;

/** Stand-in: there is no share service to stop, so this does nothing. */
public class ShareSDK {

    private ShareSDK() {
    }

    public static void stopSDK(Context context) {
    }
}
