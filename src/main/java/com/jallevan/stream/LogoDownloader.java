/*
 * Downloads a product logo image once on its own thread and caches it under the app's save path.
 * run picks the Chinese or default URL and file from the device locale's country. download then
 * fetches the image with Apache HttpClient and overwrites the cached file on a 200 response. Other
 * status codes and all exceptions are only logged, and run ignores the returned bytes.
 */
package com.jallevan.stream;

import android.content.Context;

import com.jallevan.control.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LogoDownloader extends Thread {
	// The logo server is a setting, so that a run on another machine can point it elsewhere.
	private final String logoServer = System.getProperty("logo.server", "http://www.vendor.example");
	private final String usLogoUrl = logoServer + "/Images/Upload/in_prd_pic.jpg";
	private final String cnLogoUrl = logoServer + "/Images/Upload/in_prd_pic_cn.jpg";
	/**
	 * Both files sit in a .Logo folder under AppState.savePath, read when the object is
	 * constructed; nothing here creates that folder, so if it is absent the file write throws into
	 * the catch.
	 */
	private String usLogoPath = AppState.savePath + "/.Logo/" + "logo_us.jpg";
	private String cnLogoPath = AppState.savePath + "/.Logo/" + "logo_cn.jpg";
	String currentUrl = "", currentPath = "";
	Context context = null;

	public LogoDownloader(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		final Locale locale = context.getResources().getConfiguration().locale;
		final String country = locale.getCountry();
		// Only the country code CN selects the Chinese logo; every other country, including none,
		// uses the US logo.
		if (country.equals("CN")) {
			currentUrl = cnLogoUrl;
			currentPath = cnLogoPath;
		} else {
			currentUrl = usLogoUrl;
			currentPath = usLogoPath;
		}
		download(currentUrl);
	}

	private byte[] download(String url) {
		HttpGet httpRequest = null;
		try {
			httpRequest = new HttpGet(url);
			URI uri = httpRequest.getURI();
			// A URL without a host skips the request, and the method returns null.
			if (uri.getHost() != null) { //客户端访问Url
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				int code = httpResponse.getStatusLine().getStatusCode();
				if (code == 200) {
					HttpEntity entity = httpResponse.getEntity();
					byte[] b = null;
					if (entity != null) {
						b = EntityUtils.toByteArray(entity);
						// The whole body is held in memory and then replaces any existing file at
						// currentPath.
						File f = new File(currentPath);
						if (f.exists()) {
							f.delete();
						}
						FileOutputStream fos = new FileOutputStream(f);
						try {
							fos.write(b);
							fos.flush();
						} finally {
							fos.close();
						}
					}
					return b;
				} else {
					System.out.println("http:  " + code + "   " + url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
