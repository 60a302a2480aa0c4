package com.beldelin.one.stubs;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/**
 * Stands for the phone's back camera held over a printed QR code (and the preview surface the
 * camera draws on), on Robolectric's ShadowCamera: install it with @Config(shadows = QrCamera.class).
 * aimAt(text) puts a QR code of the text, drawn with ZXing's QRCodeWriter, in front of the lens.
 * While a preview runs with a preview callback set, the camera hands it a frame every 100 ms: that
 * picture in the preview's size and format (NV21: a luminance byte per pixel, black modules on
 * white paper, then the chroma at 128), the code in the middle. showPreview(activity) does what the
 * window system does when a screen with a SurfaceView comes up, which Robolectric leaves out: it
 * tells the surface's callbacks that the surface exists and has the screen's size.
 */
@Implements(Camera.class)
public class QrCamera extends ShadowCamera {
    private static String text;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The camera now looks at a QR code holding text. */
    public static void aimAt(String text) {
        QrCamera.text = text;
    }

    /** Creates the preview surfaces of the activity's SurfaceViews, as its window does on a phone. */
    public static void showPreview(Activity activity) {
        showPreview(activity.getWindow().getDecorView());
    }

    private static void showPreview(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBX_8888, 480, 854);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showPreview(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        handler.postDelayed(this::frame, 100);
    }

    private void frame() {
        if (!isPreviewing() || isReleased()) {
            return;
        }
        if (text != null) {
            invokePreviewCallback(picture(getParameters().getPreviewSize()));
        }
        handler.postDelayed(this::frame, 100);
    }

    private static byte[] picture(Camera.Size size) {
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
