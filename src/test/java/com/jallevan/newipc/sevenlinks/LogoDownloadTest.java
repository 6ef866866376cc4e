/*
 * Serves a fixed byte array from a local HttpServer at the logo path, points the logo.server
 * system property at it, starts the app, and waits until the file under the save folder's .Logo is
 * as long as the array before comparing the bytes. The property and the server are restored and
 * stopped in finally, even when the check fails.
 */
package com.jallevan.newipc.sevenlinks;

import static org.junit.Assert.assertArrayEquals;

import com.jallevan.control.AppState;
import com.jallevan.host.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The logo download at start: the logo server, pointed at this machine, is asked for the logo,
 * which is kept in the save folder's .Logo.
 */
public class LogoDownloadTest extends AppHost {

	@Test
	public void startKeepsServerLogo() throws Exception {
		byte[] logo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
		// Port 0 picks a free port, read back to build the property's address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Images/Upload/in_prd_pic.jpg", exchange -> {
			exchange.sendResponseHeaders(200, logo.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(logo);
			}
		});
		server.start();
		String before = System.getProperty("logo.server");
		System.setProperty("logo.server", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			startApp();
			File kept = new File(AppState.savePath + "/.Logo/logo_us.jpg");
			// At most 200 idles of 50 ms; the loop stops once the file is as long as the logo.
			for (int i = 0; i < 200 && kept.length() < logo.length; i++) {
				idle(50);
			}
			assertArrayEquals(logo, Files.readAllBytes(kept.toPath()));
		} finally {
			System.setProperty("logo.server", before);
			server.stop(0);
		}
	}
}
