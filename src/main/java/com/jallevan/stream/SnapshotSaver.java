/*
 * Saves one snapshot of a channel's camera to storage on its own thread. saveSnapshot reads the
 * channel's AppState.deviceConfigs entry, and prepareDirectory picks and creates a per-device
 * folder registered in the image path database. It fetches a JPEG over HTTP for IP-only devType 1
 * or devType 0 cameras and otherwise hands the capture to FSApi.snapPic. A fetched image is
 * written under a timestamp name, the folder is rescanned through DeviceSearchManager, and message
 * 113 with the channel goes to VideoMain.handler.
 */
package com.jallevan.stream;

import android.content.Context;
import android.os.Message;

import com.jallevan.control.AppState;
import com.jallevan.control.DeviceSearchManager;
import com.jallevan.db.ImagePathDao;
import com.jallevan.db.ImagePathDbHelper;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.VideoMain;
import com.jallevan.sdk.FSApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SnapshotSaver extends Thread {
	int channel = 0;
	String saveDir;
	ImagePathDao dao;
	Context context;
	DeviceSearchManager store;

	public SnapshotSaver(Context context, int channel) {
		this.context = context;
		this.store = new DeviceSearchManager(this.context);
		this.channel = channel;
	}

	public void run() {
		saveSnapshot();
	}

	private void saveSnapshot() {
		byte[] b;
		DeviceInfo dev = AppState.deviceConfigs[channel];
		if (dev != null) {
			saveDir = prepareDirectory();
			// devType 1 with an empty UID uses CGIProxy, and devType 0 uses snapshot.cgi whatever
			// its UID. Any other case, such as devType 1 with a UID, passes saveDir and the
			// channel to FSApi.snapPic; b stays null, so no file is written and no message is sent
			// here.
			if (dev.devType == 1 && dev.uid.equals("")) {
				String url = "http://" + dev.ip + ":" + dev.webPort + "/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr=" + SnapshotLoader.encode(dev.userName) + "&pwd=" + SnapshotLoader.encode(dev.passWord);
				b = fetchBytes(url);
			} else if (dev.devType == 0) {
				String url = "http://" + dev.ip + ":" + dev.webPort + "/snapshot.cgi?user=" + SnapshotLoader.encode(dev.userName) + "&pwd=" + SnapshotLoader.encode(dev.passWord) + "&next_url=0";
				b = fetchBytes(url);
			} else {
				b = null;
				FSApi.snapPic(saveDir, channel);
			}
			if (b != null) {
				// saveDir ends with a slash, so the file lands directly inside it; two saves in
				// the same second overwrite each other.
				String file = saveDir + timestampName() + ".jpg";
				try {
					FileOutputStream fos;
					fos = new FileOutputStream(file);
					try {
						fos.write(b);
						fos.flush();
					} finally {
						fos.close();
					}
					store.scanDirectory(saveDir);
					Message m = new Message();
					m.obj = 113;
					m.arg1 = channel;
					VideoMain.handler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fields are not zero-padded (MONTH is 0-based, hence the +1), so 9:07:03 appears as 9-7-3 and
	 * names do not sort by time.
	 */
	private String timestampName() {
		int year, month, day, hour, minute, second;
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		second = c.get(Calendar.SECOND);
		return year + "-" + month + "-" + day + "-" + hour + "-" + minute + "-" + second;
	}

	/**
	 * Uses a folder name already stored for this IP/UID pair. Otherwise it names the folder after
	 * the IP when the device has only an IP, or after the UID, and registers the pair.
	 */
	private String prepareDirectory() {
		final String ip = AppState.deviceConfigs[channel].ip;
		final String uid = AppState.deviceConfigs[channel].uid;
		String dir;
		dao = new ImagePathDao(ImagePathDbHelper.getInstance(context).getWritableDatabase());
		final String path = dao.getImagePath(AppState.deviceConfigs[channel].ip, AppState.deviceConfigs[channel].uid);
		if (path == null) { // 未使用该路径，注册
			if (!ip.equals("") && uid.equals("")) {
				dir = AppState.savePath + "/Image/" + ip + "/";
			} else {
				dir = AppState.savePath + "/Image/" + uid + "/";
			}
			dao.insertImagePath(AppState.deviceConfigs[channel].ip, AppState.deviceConfigs[channel].uid);
		} else {
			// The stored value is used directly as the folder name under /Image/.
			dir = AppState.savePath + "/Image/" + dao.getImagePath(AppState.deviceConfigs[channel].ip, AppState.deviceConfigs[channel].uid) + "/";
		}
		dao.close();

		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return dir;
	}

	/**
	 * Returns the body of a 200 response, or null otherwise; I/O errors return null silently,
	 * while protocol errors are printed.
	 */
	private byte[] fetchBytes(String url) {
		HttpGet httpRequest = null;
		try {
			httpRequest = new HttpGet(url);
			URI uri = httpRequest.getURI();
			if (uri.getHost() != null) { //客户端访问Url
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpRequest);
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

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			return null;
		}
		return null;
	}
}
