/*
 * A Robolectric test that adds a device by QR code from end to end. The QR button of IpcSet (tag
 * "iipc") starts CaptureActivity, and the test feeds that activity's camera one synthetic NV21
 * preview frame built by qrFrame. The scan result is then handed back to IpcSet by hand, as the
 * tab host would do. The test checks that the decoded text fills the device-code field and that
 * saving without a user name shows the s_qr_username_null toast. It also checks that saving with
 * name, user and password stores exactly one device with those values.
 */
package com.jallevan.newipc.sevenlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.host.AppHost;
import com.jallevan.model.DeviceInfo;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Add a device by QR code: scan from the IPC tab, the code fills the form, save.
 */
public class QrAddTest extends AppHost {

	@Test
	public void scannedUidFillsFormAndSaves() throws Exception {
		IpcMain main = startApp();
		IpcSet set = (IpcSet) main.getLocalActivityManager().getActivity("iipc");
		set.findViewById(R.id.img_qr).performClick();

		// CaptureActivity is built from the intent the QR button actually started, so it gets the
		// same extras the app sent. The same intent is later used to deliver the result.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// The camera is read from CaptureActivity's private field "camera" because the frame has
		// to go through that instance's preview callback and match its preview size.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame uses the camera's own preview width and height so the NV21 buffer has the
		// length the capture code works with. One readable frame is enough to finish the screen
		// with RESULT_OK.
		shadowOf(camera).invokePreviewCallback(qrFrame("QRUID-000123-ABCDE", size.width, size.height));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// The tab host hands the result on to the tab that asked for it.
		shadowOf(set).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		EditText code = (EditText) set.findViewById(R.id.edit_qr_dev_code);
		assertEquals("QRUID-000123-ABCDE", code.getText().toString());

		((EditText) set.findViewById(R.id.edit_qr_dev_name)).setText("Garden");
		// This save has a name but no user name and must be refused with the toast. The later
		// count of exactly one stored device shows that this refused save wrote nothing.
		set.findViewById(R.id.bt_qr_ok).performClick();
		assertEquals(set.getString(R.string.s_qr_username_null), ShadowToast.getTextOfLatestToast());

		((EditText) set.findViewById(R.id.edit_qr_dev_username)).setText("admin");
		((EditText) set.findViewById(R.id.edit_qr_dev_password)).setText("pw");
		set.findViewById(R.id.bt_qr_ok).performClick();
		// The stored rows are read through the app's own DAO on the shared DevListDbHelper
		// instance. The DAO is closed before the assertions.
		DevListDao dao = new DevListDao(DevListDbHelper.getInstance(set).getWritableDatabase());
		DeviceInfo[] stored = dao.getAllDevs();
		dao.close();
		assertEquals(1, stored.length);
		assertEquals("QRUID-000123-ABCDE", stored[0].uid);
		assertEquals("Garden", stored[0].devName);
		assertEquals("admin", stored[0].userName);
	}

	/** An NV21 preview frame showing the QR code of text. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// The code is encoded as a height x height square so it spans the full frame height. left
		// centers it horizontally: a 640 x 480 preview gives a 480-wide matrix and left = (640 -
		// 480) / 2 = 80.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		// An NV21 frame is a width x height luma plane followed by an interleaved chroma plane of
		// half that size, hence width * height * 3 / 2 bytes. The 128 fill leaves the chroma
		// neutral, since the loop only writes the luma bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		int left = (width - matrix.getWidth()) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int mx = x - left;
				// A pixel is dark only where x falls inside the matrix columns and the matrix
				// marks a module; columns left or right of the code stay light.
				boolean dark = mx >= 0 && mx < matrix.getWidth() && y < matrix.getHeight() && matrix.get(mx, y);
				// 16 and 235 are the black and white luma levels of video-range YUV, so modules
				// read as black on white.
				frame[y * width + x] = (byte) (dark ? 16 : 235);
			}
		}
		return frame;
	}
}
