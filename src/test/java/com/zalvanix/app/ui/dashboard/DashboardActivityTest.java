/*
 * Robolectric tests drive DashboardActivity through setup and then call its WebViewClient and back
 * handling directly. They check the loaded store URL, the JavaScript bridges registered under each
 * name, cookie and runtime permission setup, and the Bluetooth enable request. They also check the
 * scripts injected after pages finish, which links stay inside the web view, and the exit prompt.
 * Helpers on Dashboard start the activity and expose its web view, its bridges, the last injected
 * script and fake requests.
 */
package com.zalvanix.app.ui.dashboard;

import static com.zalvanix.app.Dashboard.lastScript;
import static com.zalvanix.app.Dashboard.request;
import static com.zalvanix.app.Dashboard.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalvanix.app.Dashboard;
import com.zalvanix.app.bluetooth.BarcodeBridge;
import com.zalvanix.app.bluetooth.BluetoothPrinterBridge;
import com.zalvanix.app.bluetooth.CameraBridge;
import com.zalvanix.app.bluetooth.ContactBridge;
import com.zalvanix.app.ui.login.LoginActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void startLoadsTheStorePageWithBridgesCookiesAndPermissions() {
        DashboardActivity activity = Dashboard.start();
        WebView webView = webView(activity);

        // For the store slug toko-a the start page is the https host, then the slug, then
        // admin/mobile.php.
        assertEquals("https://www.pos.example/toko-a/admin/mobile.php",
            shadowOf(webView).getLastLoadedUrl());
        // Each device feature is reachable from page JavaScript under its own interface name, and
        // the test checks the object type behind each name.
        assertTrue(Dashboard.bridge(activity, "AndroidBT") instanceof BluetoothPrinterBridge);
        assertTrue(Dashboard.bridge(activity, "AndroidScan") instanceof BarcodeBridge);
        assertTrue(Dashboard.bridge(activity, "AndroidCamera") instanceof CameraBridge);
        assertTrue(Dashboard.bridge(activity, "AndroidContact") instanceof ContactBridge);
        assertTrue(CookieManager.getInstance().acceptCookie());

        // Only the most recent permission request is inspected, so all four permissions must go
        // out together in that one request with code 100; containsAll still lets the request carry
        // extra permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
            Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)));
    }

    @Test
    public void bluetoothOffIsAskedToBeSwitchedOn() {
        Dashboard.saveLogin("toko-a", "kasir", "rahasia");
        // The adapter is switched off before setup so that creating the activity finds Bluetooth
        // disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);

        boolean asked = false;
        // Other activities may be started before the enable request, so the loop drains every
        // started intent and only needs one whose action is ACTION_REQUEST_ENABLE.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            asked |= BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction());
        }
        assertTrue(asked);
    }

    @Test
    public void everyFinishedPageGetsThePolyfillsAndLoginPagesTheEscapedCredentials() {
        // The password holds a single quote and a backslash, written in Java as pa'ss\\word, to
        // test escaping inside a single-quoted JavaScript string.
        DashboardActivity activity = Dashboard.start("toko-a", "kasir", "pa'ss\\word");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Any finished page, including the store page itself, receives the polyfill script
        // defining window.onContactPicked and navigator.bluetooth.
        client.onPageFinished(webView, "https://www.pos.example/toko-a/admin/mobile.php");
        assertTrue(lastScript(activity).contains("window.onContactPicked"));
        assertTrue(lastScript(activity).contains("navigator.bluetooth"));

        // The login page is recognised as index.php at the site root, not under the store slug.
        client.onPageFinished(webView, "https://www.pos.example/index.php");
        String login = lastScript(activity);
        assertTrue(login.contains("u.value='kasir';"));
        // Escaping puts a backslash before the quote and doubles the backslash, so pa'ss\word
        // becomes pa\'ss\\word inside the quotes.
        assertTrue(login.contains("p.value='pa\\'ss\\\\word';"));
        assertTrue(login.contains("b.click()"));

        // Typed in once: a second login page (wrong password) is left to the user
        client.onPageFinished(webView, "https://www.pos.example/index.php");
        assertFalse(lastScript(activity).contains("u.value="));
    }

    @Test
    public void loginPageWithoutSavedCredentialsGoesBackToLogin() {
        // With an empty saved username and password there is nothing to type in, so reaching the
        // login page ends the dashboard instead of filling fields.
        DashboardActivity activity = Dashboard.start("toko-a", "", "");
        WebView webView = webView(activity);

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.pos.example/index.php");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appLinksStayInTheWebViewAndOthersOpenInAnotherApp() {
        DashboardActivity activity = Dashboard.start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Links on the pos.example host stay in the web view (false is returned) for both the www
        // and the bare host, and the host comparison ignores case.
        assertFalse(client.shouldOverrideUrlLoading(webView,
            request("https://www.pos.example/toko-a/kasir/")));
        assertFalse(client.shouldOverrideUrlLoading(webView,
            request("https://POS.example/toko-a/admin/mobile.php")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another host, plain http on the app host, and a host that merely ends in pos.example are
        // each cancelled in the web view and sent to an ACTION_VIEW intent carrying the exact URL.
        for (String foreign : new String[] {"https://wa.me/62812", "http://www.pos.example/x",
                "https://evilpos.example/x"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(foreign)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(foreign, view.getDataString());
        }

        // With activity resolution checked, the whatsapp intent finds no handler; the client must
        // still report the URL as handled instead of throwing.
        shadowOf(activity.getApplication()).checkActivities(true); // WhatsApp not installed
        assertTrue(client.shouldOverrideUrlLoading(webView, request("whatsapp://send?phone=62812")));
    }

    @Test
    public void backGoesBackInTheWebViewElseAsksToExit() {
        DashboardActivity activity = Dashboard.start();
        WebView webView = webView(activity);

        // With history available, back navigates the web view exactly once and shows no dialog.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        // Without history, back opens a dialog whose message asks whether to leave the app.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Keluar dari aplikasi?",
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
