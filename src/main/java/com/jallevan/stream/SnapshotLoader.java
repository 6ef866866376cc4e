/*
 * Builds preview thumbnails for the saved device list on its own thread. For each
 * AppState.deviceList entry whose DeviceInfo has no match in AppState.frameList, it either reuses
 * the cached snapshot of a logged-in channel with the same UID or downloads a snapshot from the
 * camera's CGI. It then appends a frame_draw/frame_info map to frameList, replaces the entry's
 * dev_frame and posts message 105 to IpcSet.messageHandler. The bitmap field holds only the image
 * in hand and is cleared after each one; destroy recycles whatever is left.
 */
package com.jallevan.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;

import com.jallevan.control.AppState;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.IpcSet;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SnapshotLoader extends Thread {
    Bitmap bitmap = null;

    @Override
    public void run() {
        loadFrames();
    }

    public void destroy() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    private void loadFrames() {
        for (int i = 0; i < AppState.deviceList.size(); i++) {
            boolean exist = false;
            HashMap<String, Object> item = (HashMap<String, Object>) AppState.deviceList.get(i);
            DeviceInfo p1 = (DeviceInfo) item.get("dev_info");
            // A device already has a frame when a frameList entry matches it: by UID when both IPs
            // are empty, otherwise by the same IP and web port.
            for (int j = 0; j < AppState.frameList.size(); j++) {
                HashMap<String, Object> item2 = (HashMap<String, Object>) AppState.frameList.get(j);
                DeviceInfo p2 = (DeviceInfo) item2.get("frame_info");
                if (p1 != null && p2 != null) {
                    if (p1.ip.equals("")) {
                        if (p2.ip.equals("") && p2.uid.equals(p1.uid)) {
                            exist = true;
                        }
                    } else {
                        if (p2.ip.equals(p1.ip) && (p2.webPort == p1.webPort)) {
                            exist = true;
                        }
                    }
                }
            }

            // A null DeviceInfo or an existing frame skips the device.
            if (p1 != null && !exist) {
                String ip = p1.ip;
                int port = p1.webPort;
                String username = p1.userName;
                String password = p1.passWord;

                byte data[] = null;
                // Devices with a UID are never downloaded here, so data stays null. They get a
                // frame only from a logged-in channel with that UID that has a cached snapshot,
                // and each such channel adds its own frame.
                if (!p1.uid.equals("")) {
                    for (int ch = 0; ch < 4; ch++) {
                        if (AppState.deviceConfigs[ch] != null && !AppState.isLoggingIn[ch]) { // 设备已登录
                            if (AppState.deviceConfigs[ch].uid.equals(p1.uid)) {  // 查找同UID的设备
                                bitmap = AppState.snapshotBitmaps[ch]; // 获取缓存图片
                                if (bitmap != null) {
                                    BitmapDrawable bmp_d = new BitmapDrawable(bitmap);
                                    HashMap<String, Object> item3 = new HashMap<String, Object>();
                                    item3.put("frame_draw", bmp_d);
                                    item3.put("frame_info", p1);
                                    AppState.frameList.add(item3);
                                    item.remove("dev_frame");
                                    item.put("dev_frame", bmp_d);
                                    if (null != IpcSet.messageHandler) {
                                        Message m = new Message();
                                        m.obj = 105;
                                        IpcSet.messageHandler.sendMessage(m);
                                    }
                                    // Clearing the field keeps destroy from recycling the
                                    // channel's shared cached bitmap.
                                    bitmap = null;
                                }
                            }
                        }
                    }
                } else {
                    // IP devices need a user name. devType 1 or above uses the CGIProxy
                    // snapPicture2 command and devType 0 uses snapshot.cgi, with the credentials
                    // URL-encoded into the query.
                    if (p1.devType >= 1 && !p1.userName.equals("")) {
                        String u = "http://" + ip + ":" + port + "/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr=" + encode(username) + "&pwd=" + encode(password);
                        data = downloadBytes(u);
                    } else if (p1.devType == 0 && !p1.userName.equals("")) {
                        String u = "http://" + ip + ":" + port + "/snapshot.cgi?user=" + encode(username) + "&pwd=" + encode(password) + "&next_url=0";
                        data = downloadBytes(u);
                    }
                }
                if (data != null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The decoder is asked for a subsampled image, which is then scaled to a fixed
                    // 100x75 whatever its aspect ratio.
                    opts.inSampleSize = 10;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 100, 75, false);
                        BitmapDrawable bmp_d = new BitmapDrawable(bitmap);
                        HashMap<String, Object> item3 = new HashMap<String, Object>();
                        item3.put("frame_draw", bmp_d);
                        item3.put("frame_info", p1);
                        AppState.frameList.add(item3);
                        item.remove("dev_frame");
                        item.put("dev_frame", bmp_d);
                    }
                    // The refresh message is sent whenever bytes arrived, even if they failed to
                    // decode.
                    if (null != IpcSet.messageHandler) {
                        Message m = new Message();
                        m.obj = 105;
                        IpcSet.messageHandler.sendMessage(m);
                    }
                    bitmap = null;
                }
            }
        }
    }

    /** A value for a camera CGI query, URL-encoded. */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always provides UTF-8, so this fallback to the raw value is not expected to
            // run.
            return value;
        }
    }

    /**
     * Returns the body of a 200 response, or null for a URL without a host, any other status, a
     * missing entity or any exception.
     */
    private byte[] downloadBytes(String url) {
        HttpGet httpRequest = null;
        try {
            httpRequest = new HttpGet(url);
            URI uri = httpRequest.getURI();
            if (uri.getHost() != null) { //客户端访问Url
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                int code = httpResponse.getStatusLine().getStatusCode();
                if (code == 200) {
                    HttpEntity entity = httpResponse.getEntity();
                    byte[] b = null;
                    if (entity != null) {
                        b = EntityUtils.toByteArray(entity);
                    }
                    return b;
                } else {
                    // the URL carries the camera credentials, so it is not logged
                    System.out.println("http:  " + code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
