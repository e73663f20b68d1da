package com.zalvanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.zalvanix.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class BarcodeScannerActivityTest {

    // The stand-in camera's preview size
    private static final int WIDTH = 640, HEIGHT = 480;

    /** Starts the screen and creates its surface, as the phone does; returns its opened camera. */
    private static Camera startScanning(BarcodeScannerActivity activity) {
        SurfaceView surface = activity.findViewById(R.id.surface_scanner);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    /** An NV21 frame: the code's bars black on white in the Y plane, grey chroma. */
    private static byte[] frame(String ean13) throws Exception {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 255);
        if (ean13 != null) {
            BitMatrix bars = new EAN13Writer().encode(ean13, BarcodeFormat.EAN_13, 400, 200);
            int left = (WIDTH - bars.getWidth()) / 2, top = (HEIGHT - bars.getHeight()) / 2;
            for (int y = 0; y < bars.getHeight(); y++)
                for (int x = 0; x < bars.getWidth(); x++)
                    if (bars.get(x, y)) nv21[(top + y) * WIDTH + left + x] = 0;
        }
        return nv21;
    }

    @Test
    public void theFirstCodeReadIsReturned() throws Exception {
        BarcodeScannerActivity activity = Robolectric.setupActivity(BarcodeScannerActivity.class);
        Camera camera = startScanning(activity);

        shadowOf(camera).invokePreviewCallback(frame("8991234567891"));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("8991234567891", shadowOf(activity).getResultIntent().getStringExtra("barcode_result"));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aFrameWithoutCodeKeepsScanningAndPauseReleasesTheCamera() throws Exception {
        BarcodeScannerActivity activity = Robolectric.buildActivity(BarcodeScannerActivity.class)
            .setup().get();
        Camera camera = startScanning(activity);

        shadowOf(camera).invokePreviewCallback(frame(null));

        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(camera).isPreviewing());

        activity.onPause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
