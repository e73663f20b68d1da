package com.zalvanix.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

/**
 * ApiClient
 *
 * Satu instance per aplikasi:
 *   getPrefs()              → store_slug, saved_username, saved_password
 *   ensureWebViewCookies()  → sesi web disimpan di cookie WebView
 *   clearSession()          → hapus kredensial + cookie (store_slug tetap)
 */
public class ApiClient {

    private static final String PREFS_NAME = "zalvanix_prefs";

    private static ApiClient instance;

    private final Context           context;
    private final SharedPreferences prefs;

    private ApiClient(Context context) {
        this.context = context;
        this.prefs   = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ApiClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new ApiClient(app);
        return instance;
    }

    public SharedPreferences getPrefs() { return prefs; }

    /** Sync session ke WebView: cookie diterima dan disimpan ke storage */
    public void ensureWebViewCookies() {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.flush();
    }

    /** Logout: kredensial + cookie dihapus, store_slug tetap untuk layar login */
    public void clearSession() {
        prefs.edit().remove("saved_username").remove("saved_password").apply();
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
        cm.flush();
    }
}
