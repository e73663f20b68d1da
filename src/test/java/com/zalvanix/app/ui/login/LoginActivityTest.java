/*
 * Robolectric tests cover the login screen's validation and its saving of the store slug and
 * credentials into ApiClient's shared preferences. They also cover the hand-off to
 * DashboardActivity through the started intent. Logout is tested through the dashboard's web view
 * client, which clears the saved credentials and cookies and starts a fresh login task.
 */
package com.zalvanix.app.ui.login;

import static com.zalvanix.app.Dashboard.request;
import static com.zalvanix.app.Dashboard.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.zalvanix.app.Dashboard;
import com.zalvanix.app.R;
import com.zalvanix.app.api.ApiClient;
import com.zalvanix.app.ui.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Preferences come from the ApiClient singleton for the test application, so assertions see
     * what the activities stored there.
     */
    private static SharedPreferences prefs() {
        return ApiClient.getInstance(RuntimeEnvironment.getApplication()).getPrefs();
    }

    /**
     * Fills all three fields and then clicks the login button, so each test exercises the full
     * click handler.
     */
    private static void type(LoginActivity activity, String slug, String username, String password) {
        ((EditText) activity.findViewById(R.id.edit_store_slug)).setText(slug);
        ((EditText) activity.findViewById(R.id.edit_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void anEmptyFieldIsRefusedAndNothingSaved() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        // A password of only spaces counts as empty, so validation trims before checking.
        type(activity, "toko-a", "kasir", "   ");

        assertEquals("Kode toko, username dan password wajib diisi", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("store_slug"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginSavesTheValuesAndOpensTheStoresDashboard() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        // Surrounding spaces are stripped before saving: " toko-a " is stored as toko-a and "kasir
        // " as kasir.
        type(activity, " toko-a ", "kasir ", "rahasia");

        assertEquals("toko-a", prefs().getString("store_slug", null));
        assertEquals("kasir", prefs().getString("saved_username", null));
        assertEquals("rahasia", prefs().getString("saved_password", null));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The dashboard is built from the intent the login screen started, so the loaded URL shows
        // the saved slug reaching the dashboard.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        assertEquals("https://www.pos.example/toko-a/admin/mobile.php",
            shadowOf(webView(dashboard)).getLastLoadedUrl());
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        DashboardActivity dashboard = Dashboard.start();
        WebView webView = webView(dashboard);
        // A session cookie is planted so the logout can be seen to remove it.
        CookieManager.getInstance().setCookie("https://www.pos.example", "PHPSESSID=abc");
        String logout = "https://www.pos.example/toko-a/logout.php";

        // The client consumes the logout URL (true) instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(logout)));

        // Logout removes the username and password but keeps the store slug.
        assertFalse(prefs().contains("saved_username"));
        assertFalse(prefs().contains("saved_password"));
        assertEquals("toko-a", prefs().getString("store_slug", null));
        assertNull(CookieManager.getInstance().getCookie("https://www.pos.example"));
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly these two, starting a new task that replaces the old one so
        // back cannot return to the dashboard.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(dashboard.isFinishing());

        // The rebuilt login screen shows the kept slug in its field while the password field
        // starts empty.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("toko-a", ((EditText) login.findViewById(R.id.edit_store_slug)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.edit_password)).getText().toString());
    }
}
