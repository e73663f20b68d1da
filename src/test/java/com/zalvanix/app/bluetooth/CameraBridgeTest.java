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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class CameraBridgeTest {

    @Test
    public void aPhotoIsScaledToAJpegAndPutIntoTheTargetInput() throws Exception {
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
        Matcher dataUrl = Pattern.compile("'data:image/jpeg;base64,([A-Za-z0-9+/=]+)'").matcher(js);
        assertTrue(dataUrl.find());
        byte[] jpeg = Base64.decode(dataUrl.group(1), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(800, sent.getWidth());
        assertEquals(600, sent.getHeight());
    }
}
