// Stand-in written for this project; it replaces the QR scanner library the app was built with.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jallevan.newipc.sevenlinks.R;

import java.io.IOException;

/**
 * QR scanner started with startActivityForResult. Shows the back camera's preview, decodes each
 * NV21 preview frame and, on the first QR code found, returns RESULT_OK with its text in the
 * extra "result". The cancel button (or back) returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;
    private SurfaceHolder holder;
    private boolean hasSurface;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
        holder = previewView.getHolder();
        holder.addCallback(this);
        findViewById(R.id.btn_cancel_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    /** Opens the camera and starts the preview at once; the surface is attached when it exists. */
    private void openCamera() {
        if (camera != null || done) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            // No usable camera (missing, busy or not permitted): nothing to scan with.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (hasSurface) {
            attachSurface();
        }
        camera.setOneShotPreviewCallback(this);
        camera.startPreview();
    }

    private void attachSurface() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // The preview stays invisible, but frames are still delivered and decoded.
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) {
            camera.stopPreview();
            attachSurface();
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (done || camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            done = true;
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } else {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /** Decodes a QR code from an NV21 frame (only its Y plane is read); null when none is found. */
    static String decode(byte[] data, int width, int height) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = new QRCodeReader().decode(bitmap);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
