package com.zalvanix.app.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zalvanix.app.R;
import com.zalvanix.app.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void startLoadsTheStoresMobilePage() {
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).getPrefs().edit()
            .putString("store_slug", "toko-a").apply();
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
        WebView webView = activity.findViewById(R.id.webview_dashboard);
        assertEquals("https://www.pos.example/toko-a/admin/mobile.php",
            shadowOf(webView).getLastLoadedUrl());
    }
}
