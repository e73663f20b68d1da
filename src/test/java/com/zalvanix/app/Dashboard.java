package com.zalvanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.zalvanix.app.api.ApiClient;
import com.zalvanix.app.ui.dashboard.DashboardActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the dashboard as the login screen leaves it, and what its WebView was given. */
public final class Dashboard {

    private Dashboard() {}

    public static void saveLogin(String slug, String username, String password) {
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).getPrefs().edit()
            .putString("store_slug", slug)
            .putString("saved_username", username)
            .putString("saved_password", password)
            .apply();
    }

    /** Logged in as kasir of toko-a, Bluetooth on. */
    public static DashboardActivity start() {
        return start("toko-a", "kasir", "rahasia");
    }

    /** Bluetooth on; the permission request of the start is taken, so that nothing is left started. */
    public static DashboardActivity start(String slug, String username, String password) {
        saveLogin(slug, username, password);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        return activity;
    }

    public static WebView webView(DashboardActivity activity) {
        return activity.findViewById(R.id.webview_dashboard);
    }

    public static Object bridge(DashboardActivity activity, String jsName) {
        return shadowOf(webView(activity)).getJavascriptInterface(jsName);
    }

    public static String lastScript(DashboardActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until a bridge's own thread has handed the WebView a script with part. */
    public static String awaitScript(DashboardActivity activity, String part) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle(100);
            String js = lastScript(activity);
            if (js != null && js.contains(part)) return js;
            Thread.sleep(10);
        }
        return lastScript(activity);
    }

    /**
     * Runs the polyfill of a finished page, then script, in a page of html (src/test/js/page.js);
     * returns the bridge calls, the page's logs and its body.
     */
    public static String page(DashboardActivity activity, String html, String script) throws Exception {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.pos.example/toko-a/admin/mobile.php");
        Path polyfill = Files.createTempFile("polyfill", ".js");
        Files.write(polyfill, lastScript(activity).getBytes(StandardCharsets.UTF_8));
        Process node = new ProcessBuilder("node", "src/test/js/page.js", polyfill.toString(), html, script)
            .redirectErrorStream(true).start();
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        node.waitFor();
        return out;
    }

    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
