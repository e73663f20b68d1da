package com.zalvanix.app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.zalvanix.app.Dashboard;
import com.zalvanix.app.ui.dashboard.DashboardActivity;

import java.io.OutputStream;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class CameraBridgeTest {

    /** The photo in the script that the camera's result gave the page. */
    private static Bitmap sent(String js) {
        Matcher dataUrl = Pattern.compile("'data:image/jpeg;base64,([A-Za-z0-9+/=]+)'").matcher(js);
        assertTrue(dataUrl.find());
        byte[] jpeg = Base64.decode(dataUrl.group(1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void aPhotoIsScaledToAnUprightJpegAndPutIntoTheTargetInput() throws Exception {
        DashboardActivity activity = Dashboard.start();
        CameraBridge bridge = (CameraBridge) Dashboard.bridge(activity, "AndroidCamera");

        bridge.openCameraWithTarget("#proofFileInput");

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(400, started.requestCode);
        Uri photo = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        assertEquals("com.zalvanix.app.provider", photo.getAuthority());

        ShadowBitmapFactory.provideWidthAndHeightHints(photo, 1200, 900);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        String js = Dashboard.awaitScript(activity, "data:image/jpeg;base64,");

        assertTrue(js.contains("document.querySelector('#proofFileInput')"));
        assertEquals(800, sent(js).getWidth());
        assertEquals(600, sent(js).getHeight());

        // A portrait photo that the camera app stored sideways, with the EXIF orientation "rotate 90"
        bridge.openCamera();
        started = shadowOf(activity).getNextStartedActivityForResult();
        photo = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream file = activity.getContentResolver().openOutputStream(photo)) {
            file.write(HexFormat.of().parseHex("ffd8ffe10022457869660000"
                + "4d4d002a00000008" + "0001" + "011200030000000100060000" + "00000000" + "ffd9"));
        }
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, 1200, 900);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        js = Dashboard.awaitScript(activity, "document.getElementById('fProdImg')");

        assertEquals(600, sent(js).getWidth());
        assertEquals(800, sent(js).getHeight());
    }
}
