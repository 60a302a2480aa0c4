/*
 * Scans a code from the back camera's preview. The camera is opened when the preview surface
 * appears and released when it goes away. Each preview frame is decoded in onPreviewFrame with one
 * shared MultiFormatReader. The first frame that decodes sets the result and finishes the screen.
 */
package com.beldelin.one.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beldelin.one.zxinglibrary.bean.ZxingConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * QR/bar code scan screen: shows the back camera and decodes its preview frames with ZXing until
 * one holds a code, then returns RESULT_OK with the text as the "codedContent" extra. Without
 * fullScreenScan (ZxingConfig) only the square in the middle of the picture is decoded.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed.
     */
    private Camera camera;
    private boolean fullScreen;
    /**
     * Reused for every frame; reset after each attempt clears what decodeWithState kept.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZxingConfig config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        // Without the extra, only the centre square is decoded.
        fullScreen = config != null && config.isFullScreenScan();
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // The screen closes without a result, so the caller sees RESULT_CANCELED.
            finish();
            return;
        }
        // The callback is set before the preview starts, so no frame is missed.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is cleared before release so no frame reaches a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Two thirds of the shorter edge; e.g. 1280x720 gives side 480, cropped at offset (400,
        // 120).
        int side = Math.min(size.width, size.height) * 2 / 3;
        // Only the luminance plane at the front of the frame is used; false means no horizontal
        // flip.
        PlanarYUVLuminanceSource source = fullScreen
                ? new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                : new PlanarYUVLuminanceSource(data, size.width, size.height, (size.width - side) / 2, (size.height - side) / 2, side, side, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra("codedContent", result.getText()));
            finish();
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next one
        } finally {
            // Runs after both a hit and a miss.
            reader.reset();
        }
    }
}
