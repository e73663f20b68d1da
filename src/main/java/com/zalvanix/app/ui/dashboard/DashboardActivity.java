/*
 * Shows a store's web admin page in a full-screen WebView and connects it to the device's scanner,
 * camera, contacts and Bluetooth printer. onCreate reads the store slug from ApiClient's
 * preferences, asks for runtime permissions, configures the WebView and only then loads the
 * slug-specific mobile page. After every finished page, the WebViewClient registers four bridge
 * objects again, injects a JavaScript layer that routes page calls to them, and may fill the login
 * form once. Results from the scanner, contact picker and camera come back through
 * onActivityResult, which hands each one to the matching bridge. Logging out, or having no saved
 * credentials, clears the task and opens LoginActivity.
 */
package com.zalvanix.app.ui.dashboard;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvanix.app.R;
import com.zalvanix.app.api.ApiClient;
import com.zalvanix.app.bluetooth.BarcodeBridge;
import com.zalvanix.app.bluetooth.BluetoothPrinterBridge;
import com.zalvanix.app.bluetooth.CameraBridge;
import com.zalvanix.app.bluetooth.ContactBridge;
import com.zalvanix.app.ui.BarcodeScannerActivity;
import com.zalvanix.app.ui.login.LoginActivity;

/**
 * Owns the WebView's lifecycle. onResume and onPause are forwarded to the WebView, and the system
 * bars are hidden again on resume and whenever window focus comes back.
 */
public class DashboardActivity extends AppCompatActivity {

    /**
     * Looked up from the layout in onCreate. Lifecycle callbacks and onActivityResult null-check
     * it because some of them can run before or after it is assigned.
     */
    private WebView webView;
    /**
     * Visible only while the page's load progress is below 100; onProgressChanged drives both its
     * visibility and its value.
     */
    private ProgressBar progressBar;
    /**
     * These are ApiClient's preferences, not a separate file. They supply the store slug and the
     * saved username and password that autoLogin reads; this class never writes to them.
     */
    private SharedPreferences prefs;
    /**
     * Set to true just before the login script runs. The form is therefore filled at most once per
     * activity instance, and a login page that comes back after a rejected attempt is not filled
     * again until a new activity is created.
     */
    private boolean hasAutoLoggedIn = false;
    /**
     * Exposed to page scripts as AndroidBT. onPageFinished calls disconnectOnPageChange on it
     * whenever the finished URL is not a printer page.
     */
    private BluetoothPrinterBridge printerBridge;
    /**
     * Exposed as AndroidScan. onActivityResult passes it any barcode that comes back under
     * BarcodeBridge.REQUEST_SCAN.
     */
    private BarcodeBridge barcodeBridge;
    /**
     * Exposed as AndroidCamera. For a REQUEST_CAMERA_PHOTO result, the photo Uri is read back from
     * this object rather than from the result Intent.
     */
    private CameraBridge cameraBridge;
    /**
     * Exposed as AndroidContact. It receives the raw result Intent for REQUEST_CONTACT, even when
     * that Intent is null.
     */
    private ContactBridge contactBridge;

    /**
     * Registered in a field initializer because the Activity Result API only accepts registration
     * before the activity is started. The callback is empty, so nothing here reacts when the user
     * refuses to turn Bluetooth on.
     */
    private final ActivityResultLauncher<Intent> enableBtLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {});

    /**
     * Order matters here. setContentView must come before the view lookups, and setupWebView must
     * install the clients, cookies and bridges before loadUrl so the first page already has them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById call; otherwise the lookups return null and
        // setupWebView fails on the WebView.
        setContentView(R.layout.activity_dashboard);

        // Read once and cached. Later reads of the slug and credentials see whatever ApiClient's
        // preferences hold at that moment.
        prefs = ApiClient.getInstance(this).getPrefs();
        progressBar = findViewById(R.id.progress_dashboard);
        webView = findViewById(R.id.webview_dashboard);

        // Hides the bars right away. onWindowFocusChanged and onResume hide them again after the
        // system brings them back.
        enableFullScreen();
        // Does not wait for the user's answers; the page starts loading while the permission and
        // Bluetooth dialogs may still be open.
        requestAllPermissions();
        // Must come before loadUrl. It syncs the session cookies and sets the clients that handle
        // logout, external links and the injected script.
        setupWebView();

        // The slug selects which store's admin path is opened, and only this read uses it in this
        // class.
        String storeSlug = prefs.getString("store_slug", "");
        // The slug sits between the host and /admin/mobile.php. For example, a slug of toko1 gives
        // the path /toko1/admin/mobile.php on the fixed https host.
        webView.loadUrl("https://www.pos.example/" + storeSlug + "/admin/mobile.php");
    }

    /**
     * Called from onCreate, from onResume and on every focus gain, because the system can show the
     * bars again, for example after a dialog or a swipe from the screen edge.
     */
    private void enableFullScreen() {
        // API 30 and above use WindowInsetsController. Older releases fall back to the system UI
        // visibility flags, which are deprecated from API 30 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            // The controller can be null, so the call is guarded. In that case the bars simply
            // stay visible for this call.
            if (controller != null) {
                // Both bar types are combined into one mask and hidden together in a single call.
                controller.hide(android.view.WindowInsets.Type.statusBars()
                    | android.view.WindowInsets.Type.navigationBars());
                // A swipe shows the bars only for a short time, and they hide again without any
                // code here running.
                controller.setSystemBarsBehavior(
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // The LAYOUT flags lay out the content as if the bars were absent, so the page does
            // not jump when they appear. IMMERSIVE_STICKY makes a swipe show them only
            // temporarily.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Focus comes back after system dialogs such as the permission prompt, the Bluetooth enable
     * request or the exit dialog, and those can bring the bars back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only focus gains re-hide the bars; losing focus does nothing.
        if (hasFocus) enableFullScreen();
    }

    /**
     * Builds the permission list for the running API level, asks for all of it in one request, and
     * then asks to turn on the adapter if it is off.
     */
    private void requestAllPermissions() {
        // A fresh list on every call, so each call asks for the full set again.
        java.util.List<String> perms = new java.util.ArrayList<>();
        perms.add(Manifest.permission.CAMERA);
        perms.add(Manifest.permission.READ_CONTACTS);
        // From Android 12 (API 31), Bluetooth connect and scan are separate runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_CONNECT);
            perms.add(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            // Before Android 12, the legacy BLUETOOTH permission is listed along with fine
            // location, which older releases need for Bluetooth device discovery.
            perms.add(Manifest.permission.BLUETOOTH);
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Request code 100 is never checked, and onRequestPermissionsResult only calls super. A
        // grant or a denial therefore changes nothing in this activity.
        requestPermissions(
            perms.toArray(new String[0]),
            100);
        // Enable Bluetooth jika masih mati
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, and the enable request is skipped. The
        // request is also skipped when the adapter is already on.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            // ACTION_REQUEST_ENABLE opens the system dialog that asks the user to turn Bluetooth
            // on.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Launched without waiting for the permission answer, so both requests can be pending
            // at the same time.
            enableBtLauncher.launch(intent);
        }
    }

    /**
     * Overridden only to call super. No permission outcome is acted on here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Keeps the framework's dispatch of the permission result; removing this call would change
        // that dispatch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Syncs cookies, sets the WebView options, registers the four bridges and installs the
     * progress and navigation clients. It must run before the first loadUrl so the first request
     * carries the session and the first page is handled.
     */
    private void setupWebView() {
        // Sync session ke WebView
        ApiClient.getInstance(this).ensureWebViewCookies();
        // Pastikan cookie dikaitkan ke domain web
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        // Cookies are accepted so the session that ensureWebViewCookies places in the shared
        // CookieManager is sent with page requests.
        cm.setAcceptCookie(true);
        // Third-party cookies are a per-WebView setting. Enabling them lets cross-site resources
        // loaded by the page receive their cookies as well.
        cm.setAcceptThirdPartyCookies(webView, true);

        // These settings apply to this WebView only and take effect for later loads.
        WebSettings settings = webView.getSettings();
        // Needed for the page itself, the bridge calls and the script that injectPolyfills and
        // autoLogin run.
        settings.setJavaScriptEnabled(true);
        // Enables localStorage, which the injected printer code uses to remember the last
        // connected printer under kk_last_printer.
        settings.setDomStorageEnabled(true);
        // Keeps the WebView's database storage turned on for the page.
        settings.setDatabaseEnabled(true);
        // Combined with the wide viewport, the page is laid out at its own viewport width and
        // zoomed out to fit the screen on first load.
        settings.setLoadWithOverviewMode(true);
        // Respects the page's viewport meta tag instead of using the device width for layout.
        settings.setUseWideViewPort(true);
        // Pinch zoom and the on-screen zoom buttons both stay off.
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A fixed mobile Chrome string with an app token appended, so every request, including the
        // first, carries the app identifier.
        settings.setUserAgentString(
            "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36 ZalvaNixApp/1.0");

        // Inject bridges
        printerBridge = new BluetoothPrinterBridge(this, webView);
        // Each bridge gets the activity and the WebView. They are created before
        // addJavascriptInterface so the same instances are registered here and again in
        // onPageFinished.
        barcodeBridge = new BarcodeBridge(this, webView);
        cameraBridge  = new CameraBridge(this, webView);
        // These interface names must match the identifiers the injected script calls. Most script
        // calls are wrapped in try/catch, so a mismatch shows up only as a console error.
        webView.addJavascriptInterface(printerBridge, "AndroidBT");
        // Registered as AndroidScan, the name used by every scanner call in the injected script
        // and by AndroidBridge.
        webView.addJavascriptInterface(barcodeBridge, "AndroidScan");
        // Registered as AndroidCamera, the name the injected script uses for all photo captures.
        webView.addJavascriptInterface(cameraBridge,  "AndroidCamera");
        // Created after the other three but still before the first load, which is all the
        // registration needs.
        contactBridge = new ContactBridge(this, webView);
        // Registered as AndroidContact; the injected pickContact calls its openContactPicker.
        webView.addJavascriptInterface(contactBridge, "AndroidContact");

        // Only progress is overridden, so other WebChromeClient events use the default behaviour.
        webView.setWebChromeClient(new WebChromeClient() {
            // Called repeatedly during a load with values from 0 to 100.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A value of 100 hides the bar. For example, 45 shows it at 45 and the next 100
                // removes it from the layout.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                // The value is set even when the bar is being hidden, which is harmless because a
                // hidden bar does not draw.
                progressBar.setProgress(newProgress);
            }
        });

        // Decides which navigations stay in the WebView and runs the bridge and login steps after
        // each load.
        webView.setWebViewClient(new WebViewClient() {
// Only top-level navigations reach this check, not the subresources a page loads.
@Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The full URL text is used, so the checks below also see the path and the query.
                String url = request.getUrl().toString();
                // This is a plain substring test on the whole URL. For example, a link ending in
                // admin/logout.php?x=1 matches, as would a query string that merely contains the
                // text.
                if (url.contains("logout.php")) {
                    // Session clearing and the move to LoginActivity happen natively; the logout
                    // page itself is never loaded.
                    performLogout();
                    // Returning true cancels the WebView load.
                    return true;
                }
                // Any URL that isn't https on the app host or a subdomain is given to another app,
                // for example a tel: or whatsapp link, or plain http on the same host.
                if (!isAppUrl(url)) {
                    // A link that no installed app handles is left alone
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException ignored) {}
                    // Returned even when no app could handle the link, so the WebView never loads
                    // a non-app URL itself.
                    return true;
                }
                // False lets the WebView load the app URL normally.
                return false;
            }

            // Runs after a page finishes. It can run more than once for the same document, which
            // is why the injected script guards each element with flags.
            @Override
            public void onPageFinished(WebView view, String url) {
                // The base implementation runs first; the steps below then act on the finished
                // page.
                super.onPageFinished(view, url);
                // Disconnect printer jika pindah ke halaman non-printer (logout, dll)
                if (printerBridge != null && !isPageWithPrinter(url)) {
                    // Leaving printer pages drops the printer connection natively. The injected
                    // script also asks AndroidBT to disconnect on non-printer pages, checking the
                    // URL with its own substring list.
                    printerBridge.disconnectOnPageChange();
                }
                // Re-inject semua bridges di setiap page finished
                view.addJavascriptInterface(printerBridge, "AndroidBT");
                // Registered again after every load. A registration made now applies from the next
                // load on, so these repeats keep the names present after navigations. The same
                // instances are reused, so bridge state lasts across pages.
                view.addJavascriptInterface(barcodeBridge, "AndroidScan");
                view.addJavascriptInterface(cameraBridge,  "AndroidCamera");
                view.addJavascriptInterface(contactBridge, "AndroidContact");
                // Injected after every finished load. The script re-creates its window functions
                // and hooks each run, while window.__kk_done limits the DOM observer to one per
                // document.
                injectPolyfills(view);
                // Requires all three conditions. For example, an app-host URL ending in /login
                // triggers the fill on the first visit only, and nothing happens on an off-site
                // page.
                if (!hasAutoLoggedIn && isAppUrl(url) && isLoginPage(url)) autoLogin(view);
            }
        });
    }

    /**
     * Accepts only https URLs whose host is the app's base host or any subdomain of it. Everything
     * else counts as external.
     */
    private boolean isAppUrl(String url) {
        // A null URL is treated as external.
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // A missing host rejects the URL, as does any scheme other than https, compared
        // case-insensitively. An http link to the same host is therefore external.
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        host = host.toLowerCase(java.util.Locale.ROOT);
        // The suffix check includes the leading dot. A host that only shares the trailing text
        // without a dot separator fails, while any depth of subdomain passes.
        return host.equals("pos.example") || host.endsWith(".pos.example");
    }

    /**
     * Substring rules on the finished URL. /kasir/ or /kasir? anywhere, a URL ending in /kasir,
     * /po/ anywhere or online_orders anywhere all count. The injected auto-connect uses its own
     * similar list, so a change to one should be mirrored in the other.
     */
    private boolean isPageWithPrinter(String url) {
        // Halaman yang butuh printer aktif
        return url.contains("/kasir/")
            || url.contains("/kasir?")
            || url.endsWith("/kasir")
            || url.contains("/po/")
            || url.contains("online_orders");
    }

    /**
     * Any of four patterns marks a login page: a URL ending in /login, index.php anywhere, or the
     * bare site root with or without a trailing slash. Because index.php matches anywhere, other
     * index pages also qualify, and on those the script does nothing if no matching inputs exist.
     */
    private boolean isLoginPage(String url) {
        // These are exact or suffix tests on the raw string. A trailing query after /login, for
        // example, does not match the first pattern.
        return url.endsWith("/login")
            || url.contains("index.php")
            || url.equals("https://www.pos.example/")
            || url.equals("https://www.pos.example");
    }

    // ══ Polyfill JS untuk bridge native (scanner, kamera, kontak, printer) ══
    private void injectPolyfills(WebView view) {
        // One self-invoking function. It replaces page functions such as onBarcodeScanned,
        // startCamera, openQrScanner, pickContact and pmOpenCamera with calls to AndroidScan,
        // AndroidCamera and AndroidContact. It wraps getUserMedia so a video request opens the
        // native scanner and returns a promise that never settles. It defines navigator.bluetooth,
        // whose requestDevice lists paired devices from AndroidBT.getPairedDevices in an overlay
        // and resolves only when onPrinterConnected runs __btPrinterOk. Written printer data
        // becomes base64 for AndroidBT.printEscPos. Each run wraps the getUserMedia already in
        // place.
        String js ="(function() {" +
            "  var firstRun = !window.__kk_done;" +
            "  window.__kk_done = true;" +

            "  var SCAN  = 'ZALVANIX_SCAN_BARCODE_v1';" +
            "  var PHOTO = 'ZALVANIX_CAPTURE_PHOTO_v1';" +
            "  var PROOF  = 'ZALVANIX_PROOF_PAYMENT_v1';" +
            "  var GUDANG   = 'ZALVANIX_SCAN_GUDANG_BARCODE_v1';" +
            "  var PO_PROOF      = 'ZALVANIX_PO_PROOF_v1';" +
            "  var ORDER_SCAN    = 'ZALVANIX_ONLINE_ORDER_SCAN_BARCODE_v1';" +

            "  function getScanType(el) {" +
            "    var node = el;" +
            "    for (var i=0; i<5 && node && node!==document.body; i++) {" +
            "      var t = node.getAttribute('data-intent');" +
            "      if (t) return {type: t, el: node};" +
            "      node = node.parentElement;" +
            "    }" +
            "    return null;" +
            "  }" +

            // ── onBarcodeScanned ──────────────────────────────────────────
            "  window.onBarcodeScanned = function(code) {" +
            "    if (!code) return; code = code.trim();" +
            "    var stockInp = document.getElementById('searchStock');" +
            "    if (stockInp) {" +
            "      stockInp.value = code;" +
            "      stockInp.dispatchEvent(new Event('input', {bubbles:true}));" +
            "      if (typeof filterStock==='function') filterStock(code);" +
            "      if (typeof closeScan==='function') setTimeout(closeScan, 600);" +
            "      return;" +
            "    }" +
            "    if (typeof applyBarcode==='function') {" +
            "      applyBarcode(code);" +
            "      setTimeout(function(){ if(typeof closeScan==='function') closeScan(); }, 900);" +
            "    }" +
            "  };" +

            "  window.openGtinScan = function() {" +
            "    try { AndroidScan.openBarcodeScannerWithTarget('#gtinInput'); }" +
            "    catch(e) { console.error('[ZalvaNix] openGtinScan:', e); }" +
            "  };" +

            "  window.startCamera = function() {" +
            "    var sr = document.getElementById('scanResult');" +
            "    if (sr) sr.textContent = 'Membuka kamera...';" +
            "    try { AndroidScan.openBarcodeScannerWithTarget(''); }" +
            "    catch(e) { console.error('[ZalvaNix] startCamera:', e); }" +
            "  };" +
            "  window.stopCamera = function() {};" +
            "  window.scanLoop  = function() {};" +

            "  window.openStockScan = function() {" +
            "    try { AndroidScan.openBarcodeScannerWithTarget('#searchStock'); }" +
            "    catch(e) { console.error('[ZalvaNix] openStockScan:', e); }" +
            "  };" +

            "  window.openQrScanner = function() {" +
            "    try { AndroidScan.openBarcodeScannerWithTarget('__qr_order__'); }" +
            "    catch(e) { console.error('[ZalvaNix] openQrScanner:', e); }" +
            "  };" +
            "  (function() {" +
            "    var b = document.getElementById('btnScanQr');" +
            "    if (b) {" +
            "      var nb = b.cloneNode(true); b.parentNode.replaceChild(nb, b);" +
            "      nb.addEventListener('click', function(e) { e.preventDefault(); window.openQrScanner(); });" +
            "    }" +
            "  })();" +

            "  window.openProofCamera = function(event) {" +
            "    if (event) { event.preventDefault(); event.stopPropagation(); }" +
            "    try { AndroidCamera.openCameraWithTarget('#proofFileInput'); }" +
            "    catch(e) { console.error('[ZalvaNix] openProofCamera:', e); }" +
            "  };" +

            "  if (navigator.mediaDevices && navigator.mediaDevices.getUserMedia) {" +
            "    var _origGUM = navigator.mediaDevices.getUserMedia.bind(navigator.mediaDevices);" +
            "    navigator.mediaDevices.getUserMedia = function(c) {" +
            "      if (c && c.video) {" +
            "        if (typeof window.openQrScanner === 'function' && document.getElementById('btnScanQr')) {" +
            "          window.openQrScanner(); return new Promise(function() {});" +
            "        }" +
            "        try { AndroidScan.openBarcodeScannerWithTarget(''); } catch(e) {}" +
            "        return new Promise(function() {});" +
            "      }" +
            "      return _origGUM(c);" +
            "    };" +
            "  }" +

            // ── ReactNativeWebView shim ───────────────────────────────────
            // Handle jika page menggunakan pola RN bridge
            "  window.ReactNativeWebView = window.ReactNativeWebView || {" +
            "    postMessage: function(msg) {" +
            "      try {" +
            "        var data = (typeof msg === 'string') ? JSON.parse(msg) : msg;" +
            "        var action = data.action || '';" +
            "        var intent = data.intent || '';" +
            "        console.log('[ZalvaNix] RN postMessage:', action, intent);" +
            "        if (action === 'openCamera') {" +
            "          if (intent === PO_PROOF) {" +
            "            var inp = document.querySelector('#pm-proofArea input[type=file]') || document.querySelector('input[type=file][accept*=image]');" +
            "            var sel = inp ? (inp.id ? '#'+inp.id : '') : '';" +
            "            try { AndroidCamera.openCameraWithTarget(sel); } catch(e) { console.error(e); }" +
            "          } else if (intent === PHOTO) {" +
            "            try { AndroidCamera.openCameraWithTarget(''); } catch(e) { console.error(e); }" +
            "          } else if (intent === PROOF) {" +
            "            try { AndroidCamera.openCameraWithTarget('#proofFileInput'); } catch(e) { console.error(e); }" +
            "          }" +
            "        } else if (action === 'openScanner') {" +
            "          if (intent === SCAN) {" +
            "            try { AndroidScan.openBarcodeScannerWithTarget(''); } catch(e) { console.error(e); }" +
            "          } else if (intent === GUDANG) {" +
            "            try { AndroidScan.openBarcodeScannerWithTarget('#searchStock'); } catch(e) { console.error(e); }" +
            "          }" +
            "        }" +
            "      } catch(e) { console.error('[ZalvaNix] RN postMessage error:', e); }" +
            "    }" +
            "  };" +

            // ── onBarcodeScanned untuk order modal, bila belum ada ────────
            "  window.onBarcodeScanned = window.onBarcodeScanned || function(code) {" +
            "    if (!code) return; code = code.trim();" +
            "    if (typeof applyBarcode==='function') {" +
            "      applyBarcode(code);" +
            "      setTimeout(function(){ if(typeof closeScan==='function') closeScan(); }, 900);" +
            "    }" +
            "  };" +
            "  window.__kk_contact_trigger = null;" +
            "  window.onContactPicked = function(name, phone) {" +
            "    var trigger = window.__kk_contact_trigger; window.__kk_contact_trigger = null;" +
            "    var nameEl = document.getElementById('custName')" +
            "             || document.querySelector('input[id*=cust],input[id*=pelanggan]');" +
            "    if (!nameEl && trigger) {" +
            "      var card = trigger.closest('.mv-card-body,.card-body,[class*=card]');" +
            "      if (card) { var inps=card.querySelectorAll('input[type=text],input:not([type])'); if(inps[0]) nameEl=inps[0]; }" +
            "    }" +
            "    var phoneEl = document.querySelector('input[id*=phone],input[id*=telp],input[id*=tel],input[id*=hp],input[placeholder*=08],input[type=tel]');" +
            "    if (!phoneEl && nameEl) {" +
            "      var all=Array.from(document.querySelectorAll('input[type=text],input:not([type]),input[type=tel]')); var idx=all.indexOf(nameEl);" +
            "      if(idx>=0 && all[idx+1]) phoneEl=all[idx+1];" +
            "    }" +
            "    if(nameEl){nameEl.value=name;nameEl.dispatchEvent(new Event('input',{bubbles:true}));}" +
            "    if(phoneEl){phoneEl.value=phone;phoneEl.dispatchEvent(new Event('input',{bubbles:true}));}" +
            "  };" +
            "  window.pickContact = function(triggerEl) {" +
            "    window.__kk_contact_trigger = triggerEl || document.activeElement;" +
            "    try { AndroidContact.openContactPicker(); } catch(e) { console.error(e); }" +
            "  };" +
            "  document.querySelectorAll('[onclick*=pickContact]').forEach(function(btn) {" +
            "    if(btn.__kk_contact_hooked) return; btn.__kk_contact_hooked=true;" +
            "    btn.onclick=null; btn.addEventListener('click',function(e){e.preventDefault();window.pickContact(btn);});" +
            "  });" +
            "  if(!navigator.contacts){navigator.contacts={select:function(){window.pickContact(document.activeElement);return new Promise(function(){});},getProperties:function(){return Promise.resolve(['name','tel']);}};}" +
            "" +
            "  function hookCaptureInputs() {" +
            "    var scanBtn = document.querySelector('label.scan-btn');" +
            "    if (scanBtn && !scanBtn.__kk_scan_hooked) {" +
            "      scanBtn.__kk_scan_hooked = true;" +
            "      scanBtn.removeAttribute('for');" +
            "      scanBtn.querySelectorAll('input[type=file]').forEach(function(i){i.__kk_cap_hooked=true;});" +
            "      scanBtn.addEventListener('click', function(e) {" +
            "        e.preventDefault();" +
            "        e.stopImmediatePropagation();" +
            "        console.log('[ZalvaNix] scan-btn → BARCODE SCANNER');" +
            "        try { AndroidScan.openBarcodeScannerWithTarget('__qr_order__'); }" +
            "        catch(ex) { console.error(ex); }" +
            "      }, true);" +
            "    }" +

            "    var proofArea = document.getElementById('fpm-proofArea')||document.getElementById('pm-proofArea');" +
            "    if (proofArea && !proofArea.__kk_hooked) {" +
            "      proofArea.__kk_hooked = true;" +
            "      proofArea.addEventListener('click', function(e) {" +
            "        e.preventDefault(); e.stopPropagation();" +
            "        var inp = proofArea.querySelector('input[type=file]');" +
            "        var sel = inp ? (inp.id ? '#'+inp.id : '') : '';" +
            "        try { AndroidCamera.openCameraWithTarget(sel); } catch(ex) {}" +
            "      });" +
            "    }" +

            "    document.querySelectorAll('label[onclick*=pmOpenCamera],label[id*=proofBtn]').forEach(function(lbl) {" +
            "      if (lbl.__kk_pm_hooked) return; lbl.__kk_pm_hooked = true;" +
            "      lbl.removeAttribute('for');" +
            "      ['mousedown','touchstart'].forEach(function(ev){" +
            "        lbl.addEventListener(ev, function(e) {" +
            "          e.preventDefault(); e.stopPropagation();" +
            "          var pfxM = lbl.id.includes('fpm') ? 'f' : '';" +
            "          var sel = pfxM ? '#fpm-proofFile' : '#pm-proofFile';" +
            "          console.log('[ZalvaNix] label mousedown/touch → kamera sel:',sel);" +
            "          try { AndroidCamera.openCameraWithTarget(sel); } catch(ex) { console.error(ex); }" +
            "        }, {passive:false});" +
            "      });" +
            "    });" +

            "    document.querySelectorAll('input[type=file][capture][accept*=image]').forEach(function(inp) {" +
            "      if(inp.__kk_cap_hooked) return;" +
            "      if(inp.id === 'qrMobileFileInput') { inp.__kk_cap_hooked=true; return; }" +
            "      inp.__kk_cap_hooked=true;" +
            "      var sel = inp.id ? '#'+inp.id : '';" +
            "      var lbl = inp.closest('label');" +
            "      if(lbl && !lbl.__kk_hooked) {" +
            "        lbl.__kk_hooked=true;" +
            "        lbl.addEventListener('click',function(e){" +
            "          e.preventDefault();" +
            "          try{AndroidCamera.openCameraWithTarget(sel);}catch(ex){}" +
            "        });" +
            "      }" +
            "      inp.addEventListener('click',function(e){" +
            "        e.preventDefault();" +
            "        console.log('[ZalvaNix] input[capture] click → kamera, id:',inp.id);" +
            "        try{AndroidCamera.openCameraWithTarget(sel);}catch(ex){console.error(ex);}" +
            "      });" +
            "      if(!lbl && !inp.previousElementSibling?.__kk_btn) {" +
            "        var btn=document.createElement('button');" +
            "        btn.__kk_btn=true;" +
            "        btn.type='button';" +
            "        btn.style.cssText='display:flex;align-items:center;gap:6px;padding:9px 14px;background:#1B6FBF;color:#fff;border:none;border-radius:8px;font-size:13px;font-weight:600;cursor:pointer;margin-bottom:6px;width:100%';" +
            "        btn.innerHTML='<svg width=\"16\" height=\"16\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\" viewBox=\"0 0 24 24\"><path d=\"M23 19a2 2 0 01-2 2H3a2 2 0 01-2-2V8a2 2 0 012-2h4l2-3h6l2 3h4a2 2 0 012 2z\"/><circle cx=\"12\" cy=\"13\" r=\"4\"/></svg> Buka Kamera';" +
            "        inp.parentNode.insertBefore(btn,inp);" +
            "        btn.addEventListener('click',function(e){e.preventDefault();try{AndroidCamera.openCameraWithTarget(sel);}catch(ex){};});" +
            "      }" +
            "    });" +
            "  }" +

            // ── Web Bluetooth polyfill + KK bridge ────────────────────────

            // Printer callbacks
            "  window.onPrinterConnected=function(n){if(window.__btPrinterOk)window.__btPrinterOk(n);};" +
            "  window.onPrinterDisconnected=function(){window.__btConnected=false;};" +
            "  window.onPrinterError=function(e){if(window.__btPrinterFail)window.__btPrinterFail(e);};" +

            // Bangun mock BluetoothRemoteGATT* dengan proper interface
            "  function _btMakeChar(){" +
            "    return {" +
            "      properties:{write:true,writeWithoutResponse:true,writeWithResponse:true}," +
            "      writeValue:function(d){AndroidBT.printEscPos(btoa(String.fromCharCode.apply(null,new Uint8Array(d))));return Promise.resolve();}," +
            "      writeValueWithoutResponse:function(d){AndroidBT.printEscPos(btoa(String.fromCharCode.apply(null,new Uint8Array(d))));return Promise.resolve();}," +
            "      writeValueWithResponse:function(d){AndroidBT.printEscPos(btoa(String.fromCharCode.apply(null,new Uint8Array(d))));return Promise.resolve();}" +
            "    };" +
            "  }" +
            "  function _btMakeSvc(){" +
            "    var ch=_btMakeChar();" +
            "    return{getCharacteristic:function(){return Promise.resolve(ch);},getCharacteristics:function(){return Promise.resolve([ch]);}};" +
            "  }" +
            "  function _btMakeGatt(dev){" +
            "    return{device:dev,connected:true," +
            "      connect:function(){return Promise.resolve(this);}," +
            "      disconnect:function(){AndroidBT.disconnectPrinter();}," +
            "      getPrimaryService:function(){return Promise.resolve(_btMakeSvc());}," +
            "      getPrimaryServices:function(){return Promise.resolve([_btMakeSvc()]);}," +
            "      getConnected:function(){return true;}" +
            "    };" +
            "  }" +

            // Buat polyfill navigator.bluetooth
            "  function requestDevice(opts){" +
            "    return new Promise(function(resolve,reject){" +
            "      try{" +
            "        var res=JSON.parse(AndroidBT.getPairedDevices());" +
            "        if(!res.ok||!res.data||!res.data.length){" +
            "          reject(new Error('Tidak ada printer. Pasangkan printer di Settings → Bluetooth.'));" +
            "          return;" +
            "        }" +
            "        var devs=res.data;" +
            "        var ov=document.createElement('div');" +
            "        ov.style.cssText='position:fixed;inset:0;background:rgba(0,0,0,.55);z-index:99999;display:flex;align-items:center;justify-content:center';" +
            "        var box=document.createElement('div');" +
            "        box.style.cssText='background:#fff;border-radius:16px;padding:20px;width:88%;max-width:340px';" +
            "        var ttl=document.createElement('div');ttl.textContent='Pilih Printer';" +
            "        ttl.style.cssText='font-size:16px;font-weight:700;margin-bottom:14px';box.appendChild(ttl);" +
            "        devs.forEach(function(d){" +
            "          var btn=document.createElement('button');" +
            "          btn.style.cssText='width:100%;padding:12px;border:1.5px solid #e5e7eb;border-radius:10px;background:#fff;font-size:13px;font-weight:600;margin-bottom:8px;cursor:pointer;text-align:left;display:flex;align-items:center;gap:10px';" +
            "          btn.innerHTML='<span>🖨️</span><span></span>';btn.lastChild.textContent=d.name;" +
            "          btn.addEventListener('click',function(){" +
            "            document.body.removeChild(ov);" +
            "            var dev={id:d.address,name:d.name," +
            "              addEventListener:function(type,fn){" +
            "                if(type==='gattserverdisconnected'){" +
            "                  window.onPrinterDisconnected=fn;" +
            "                }" +
            "              }," +
            "              removeEventListener:function(){}" +
            "            };" +
            "            dev.gatt=_btMakeGatt(dev);" +
            "            window.__btPrinterOk=function(n){" +
            "              window.__btConnected=true;" +
            "              dev.name=n||dev.name;" +
            "              resolve(dev);" +
            "              window.__btPrinterOk=null;" +
            "            };" +
            "            window.__btPrinterFail=function(e){" +
            "              reject(new Error(e));" +
            "              window.__btPrinterFail=null;" +
            "            };" +
            "            AndroidBT.connectPrinter(d.address);" +
            "          });" +
            "          box.appendChild(btn);" +
            "        });" +
            "        var cancel=document.createElement('button');" +
            "        cancel.textContent='Batal';" +
            "        cancel.style.cssText='width:100%;padding:10px;border:none;background:none;font-size:13px;color:#666;cursor:pointer';" +
            "        cancel.addEventListener('click',function(){document.body.removeChild(ov);reject(new DOMException('Batal','NotFoundError'));});" +
            "        box.appendChild(cancel);ov.appendChild(box);document.body.appendChild(ov);" +
            "      }catch(e){reject(e);}" +
            "    });" +
            "  }" +

            // KKAndroid bridge
            "  window.KKAndroid = {" +
            "    printEscPos: function(b64) {" +
            "      if (!window.__btConnected) {" +
            "        console.error('[ZalvaNix] KKAndroid.printEscPos: printer tidak terhubung');" +
            "        return false;" +
            "      }" +
            "      try { AndroidBT.printEscPos(b64); return true; } catch(e) { return false; }" +
            "    }" +
            "  };" +

            "  var _btApi={requestDevice:requestDevice,getAvailability:function(){return Promise.resolve(true);}};" +
            "  try{Object.defineProperty(navigator,'bluetooth',{get:function(){return _btApi;},configurable:true});}catch(e){navigator.bluetooth=_btApi;}" +

            "  " +

            // ── Fungsi hookButtons ──
            "  function hookButtons() {" +

            // ── pickContact: bila belum ada, minta nama/telepon/email lewat prompt lalu isi form supplier ──
            "  window.pickContact = window.pickContact || function() {" +
            "    var name  = prompt('Nama Supplier:', '');" +
            "    if (name === null) return;" +
            "    var phone = prompt('No. Telepon:', '') || '';" +
            "    var email = prompt('Email:', '') || '';" +
            "    var flds = [" +
            "      ['supplierName','input[name=supplier_name],input[placeholder*=uppl]']," +
            "      ['supplierPhone','input[name=supplier_phone],input[placeholder*=hone]']," +
            "      ['supplierEmail','input[name=supplier_email],input[type=email]']" +
            "    ];" +
            "    var vals = [name, phone, email];" +
            "    flds.forEach(function(f, i) {" +
            "      var el = document.getElementById(f[0]) || document.querySelector(f[1]);" +
            "      if (el && vals[i]) { el.value=vals[i]; el.dispatchEvent(new Event('input',{bubbles:true})); }" +
            "    });" +
            "  };" +
            "  if (!navigator.contacts) {" +
            "    navigator.contacts = {" +
            "      select: function(props, opts) {" +
            "        return new Promise(function(resolve) {" +
            "          var name  = prompt('Nama Supplier:', '') || '';" +
            "          var phone = prompt('No. Telepon:', '') || '';" +
            "          var email = prompt('Email:', '') || '';" +
            "          resolve([{name:[name],tel:[{value:phone}],email:[{value:email}]}]);" +
            "        });" +
            "      }," +
            "      getProperties: function(){return Promise.resolve(['name','tel','email']);}" +
            "    };" +
            "  }" +
            "    document.querySelectorAll('[data-intent],[onclick*=openProofCamera]').forEach(function(el) {" +
            "      if (el.__kk_hooked) return;" +
            "      var type = el.getAttribute('data-intent');" +
            "      if (!type) {" +
            "        var oc = el.getAttribute('onclick')||'';" +
            "        if (oc.includes('openProofCamera')) type = PROOF;" +
            "      }" +
            "      if (type !== SCAN && type !== PHOTO && type !== PROOF && type !== GUDANG && type !== PO_PROOF && type !== ORDER_SCAN) return;" +
            "      el.__kk_hooked = true;" +
            "      var tSel = el.getAttribute('data-intent-target');" +
            "      console.log('[ZalvaNix] hook:', type, el.tagName, el.id||el.className.substring(0,30));" +

            "      el.addEventListener('click', function(e) {" +
            "        e.preventDefault();" +
            "        if (type === SCAN) {" +
            "          var inp = tSel ? document.querySelector(tSel) : null;" +
            "          if (!inp) {" +
            "            var node = el.parentElement;" +
            "            for(var i=0;i<8&&node;i++){" +
            "              inp = node.querySelector('input[placeholder*=\"GTIN\"],input[placeholder*=\"gtin\"],input[placeholder*=\"EAN\"],input[placeholder*=\"UPC\"],input[placeholder*=\"arcode\"],input[placeholder*=\"ketik\"]');" +
            "              if(inp) break; node=node.parentElement;" +
            "            }" +
            "          }" +
            "          var sSel = inp ? '#'+(inp.id||'unknownInput') : '';" +
            "          console.log('[ZalvaNix] SCAN → target:', sSel||'(auto)');" +
            "          try { AndroidScan.openBarcodeScannerWithTarget(sSel); }" +
            "          catch(ex) { console.error('[ZalvaNix] scan err:',ex); }" +
            "        } else if (type === PHOTO) {" +
            "          var finp = tSel ? document.querySelector(tSel) : null;" +
            "          if (!finp) {" +
            "            var fnode = el.parentElement;" +
            "            for(var fi=0;fi<8&&fnode;fi++){finp=fnode.querySelector('input[type=file][accept*=image]');if(finp)break;fnode=fnode.parentElement;}" +
            "          }" +
            "          var fSel = finp ? '#'+(finp.id||'unknownFile') : '';" +
            "          console.log('[ZalvaNix] PHOTO → target:', fSel||'(auto)');" +
            "          try { AndroidCamera.openCameraWithTarget(fSel); }" +
            "          catch(ex) { console.error('[ZalvaNix] photo err:',ex); }" +
            "        } else if (type === PROOF) {" +
            "          console.log('[ZalvaNix] PROOF → #proofFileInput');" +
            "          try { AndroidCamera.openCameraWithTarget('#proofFileInput'); }" +
            "          catch(ex) { console.error('[ZalvaNix] proof err:',ex); }" +
            "        } else if (type === PO_PROOF) {" +
            "          var poInp = document.querySelector('#pm-proofArea input[type=file]') || document.querySelector('input[type=file][accept*=image]');" +
            "          var poSel = poInp ? (poInp.id ? '#'+poInp.id : '') : '';" +
            "          console.log('[ZalvaNix] PO_PROOF → sel:', poSel);" +
            "          try { AndroidCamera.openCameraWithTarget(poSel); }" +
            "          catch(ex) { console.error('[ZalvaNix] po_proof err:',ex); }" +
            "        } else if (type === GUDANG) {" +
            "          console.log('[ZalvaNix] GUDANG SCAN → #searchStock');" +
            "          try { AndroidScan.openBarcodeScannerWithTarget('#searchStock'); }" +
            "          catch(ex) { console.error('[ZalvaNix] gudang scan err:',ex); }" +
            "        } else if (type === ORDER_SCAN) {" +
            "          console.log('[ZalvaNix] ORDER_SCAN → __qr_order__');" +
            "          try { AndroidScan.openBarcodeScannerWithTarget('__qr_order__'); }" +
            "          catch(ex) { console.error('[ZalvaNix] order scan err:',ex); }" +
            "        }" +
            "      });" +
            "    });" +

            // ── Handle child elements (button, span, icon di dalam intent container) ──
            "    document.querySelectorAll('[data-intent] button,[data-intent] span,[data-intent] i').forEach(function(child) {" +
            "      if (child.__kk_child_hooked) return;" +
            "      child.__kk_child_hooked = true;" +
            "      child.addEventListener('click', function(e) {" +
            "        var parent = child.closest('[data-intent]');" +
            "        if (parent && parent.__kk_hooked) return;" +
            "      });" +
            "    });" +
            "  }" +

            // ── Intercept getUserMedia ────────────────────────────────────
            // Video goes on to the wrapper above, which opens the scanner
            "  if (navigator.mediaDevices && navigator.mediaDevices.getUserMedia) {" +
            "    var _prevGUM = navigator.mediaDevices.getUserMedia.bind(navigator.mediaDevices);" +
            "    navigator.mediaDevices.getUserMedia = function(constraints) {" +
            "      if (constraints && constraints.video) {" +
            "        if (typeof window.startCamera === 'function') {" +
            "          return _prevGUM(constraints);" +
            "        }" +
            "        if (typeof window.openQrScanner === 'function') {" +
            "          window.openQrScanner();" +
            "          return new Promise(function() {});" +
            "        }" +
            "        return new Promise(function() {});" +
            "      }" +
            "      return _prevGUM(constraints);" +
            "    };" +
            "  }" +

            // ── Initial hooks ─────────────────────────────────────────────
            "  hookButtons();" +
            "  hookCaptureInputs();" +

            // ── AndroidBridge (fallback) ──
            "  window.AndroidBridge = {" +
            "    openBarcodeScanner: function(intentId) {" +
            "      console.log('[ZalvaNix] AndroidBridge.openBarcodeScanner:', intentId);" +
            "      var SCAN_INTENTS = ['ZALVANIX_SCAN_BARCODE_v1','ZALVANIX_SCAN_GUDANG_BARCODE_v1'];" +
            "      if (intentId === 'ZALVANIX_ONLINE_ORDER_SCAN_BARCODE_v1') {" +
            "        try { AndroidScan.openBarcodeScannerWithTarget('__qr_order__'); }" +
            "        catch(e) { console.error(e); }" +
            "      } else if (SCAN_INTENTS.indexOf(intentId) >= 0) {" +
            "        try { AndroidScan.openBarcodeScannerWithTarget(''); }" +
            "        catch(e) { console.error(e); }" +
            "      }" +
            "    }," +
            "    openCamera: function(intentId) {" +
            "      console.log('[ZalvaNix] AndroidBridge.openCamera:', intentId);" +
            "      try { AndroidCamera.openCameraWithTarget(''); }" +
            "      catch(e) { console.error(e); }" +
            "    }" +
            "  };" +

            // ── Auto-connect printer ──────────────────────────────────────
            "  function _btAutoConnect() {" +
            "    try {" +
            "      var res = JSON.parse(AndroidBT.getPairedDevices());" +
            "      if (!res.ok || !res.data || !res.data.length) return;" +
            "      var saved = localStorage.getItem('kk_last_printer');" +
            "      var devs  = res.data;" +
            "      var d = saved ? (devs.find(function(x){return x.address===saved;})||devs[0]) : devs[0];" +
            "      if (!d) return;" +
            "      console.log('[ZalvaNix] Auto-connect printer:', d.name);" +
            "      var dev = {id:d.address, name:d.name," +
            "        addEventListener:function(type,fn){if(type==='gattserverdisconnected')window.onPrinterDisconnected=fn;}," +
            "        removeEventListener:function(){}" +
            "      };" +
            "      dev.gatt = _btMakeGatt(dev);" +
            "      window.__btPrinterOk = function(n) {" +
            "        window.__btConnected = true;" +
            "        localStorage.setItem('kk_last_printer', d.address);" +
            "        console.log('[ZalvaNix] Printer auto-connected:', n);" +
            "        document.querySelectorAll('[data-kkprint-status]').forEach(function(el){el.textContent='🟢';});" +
            "        window.__btPrinterOk = null;" +
            "      };" +
            "      window.__btPrinterFail = function(e) {" +
            "        console.log('[ZalvaNix] Auto-connect gagal:', e);" +
            "        window.__btPrinterFail = null;" +
            "      };" +
            "      AndroidBT.connectPrinter(d.address);" +
            "    } catch(e) {" +
            "      console.log('[ZalvaNix] Auto-connect error:', e.message);" +
            "    }" +
            "  }" +
            // Trigger auto-connect di halaman dengan printer
            "  (function(){" +
            "    var url = window.location.href;" +
            "    var hasPrinter = url.indexOf('/kasir')>=0 || url.indexOf('/po/')>=0 || url.indexOf('online_orders')>=0;" +
            "    if (hasPrinter) setTimeout(_btAutoConnect, 1500);" +
            "    else { try { AndroidBT.disconnectPrinter(); } catch(e) {} }" +
            "  })();" +

            // ── MutationObserver (hanya sekali) ──────────────────────────
            "  if (firstRun) {" +
            "    new MutationObserver(function(m){" +
            "      if(m.some(function(x){return x.addedNodes.length>0;})){" +
            "        hookButtons(); hookCaptureInputs(); patchPmCamera();" +
            "      }" +
            "    }).observe(document.body,{childList:true,subtree:true});" +
            "  }" +

            // ── patchPmCamera: selalu ditimpa ──
            "  function patchPmCamera() {" +
            "    window.pmOpenCamera = function(pfx) {" +
            "      var sel = pfx ? '#'+pfx+'pm-proofFile' : '#pm-proofFile';" +
            "      console.log('[ZalvaNix] pmOpenCamera ACTIVE pfx='+pfx+' sel='+sel);" +
            "      setTimeout(function(){" +
            "        try { AndroidCamera.openCameraWithTarget(sel); }" +
            "        catch(e) { console.error('[ZalvaNix] AndroidCamera error:',e); }" +
            "      }, 50);" +
            "      return false;" +
            "    };" +
            "    document.querySelectorAll('label[onclick*=pmOpenCamera],label[id*=proofBtn]').forEach(function(lbl) {" +
            "      lbl.removeAttribute('for');" +
            "      lbl.onclick = function(e) {" +
            "        if(e) { e.preventDefault(); e.stopPropagation(); }" +
            "        var pfx = lbl.id && lbl.id.indexOf('fpm')>=0 ? 'f' : '';" +
            "        window.pmOpenCamera(pfx);" +
            "        return false;" +
            "      };" +
            "    });" +
            "  }" +

            "  patchPmCamera();" +
            "  console.log('[ZalvaNix] Polyfill aktif, scan-type elements:', document.querySelectorAll('[data-intent]').length);" +
            "})();";

        // Runs in the page that is loaded at this moment, with no result callback. Worked cases
        // from the script: pmOpenCamera('f') targets #fpm-proofFile and an empty prefix targets
        // #pm-proofFile. Auto-connect picks the paired device whose address matches localStorage
        // kk_last_printer, or the first device if none matches, and starts 1500 ms after load on
        // URLs containing /kasir, /po/ or online_orders. onContactPicked fills a custName-like
        // input, and takes the phone field from the next text input when no phone-like input
        // exists.
        view.evaluateJavascript(js, null);
    }
    // ── onActivityResult ─────────────────────────────────────────────────────
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is checked in its own if, not an else chain. The bridges' codes must
        // therefore stay distinct, or one result would be delivered twice.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, or one with no data, is dropped, and the page is not told about it.
        if (requestCode == BarcodeBridge.REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            // Read with BarcodeScannerActivity's own extra key, so both classes must agree on that
            // constant.
            String barcode = data.getStringExtra(BarcodeScannerActivity.EXTRA_BARCODE_RESULT);
            // Skipped if the extra is absent or the bridge is not yet set.
            if (barcode != null && barcodeBridge != null) {
                // The barcode string is passed on unchanged; any trimming is done by the page-side
                // onBarcodeScanned.
                barcodeBridge.onScanResult(barcode);
            }
        }
        // Only RESULT_OK is checked here. The data Intent, which may be null, is passed on as is.
        if (requestCode == ContactBridge.REQUEST_CONTACT && resultCode == RESULT_OK) {
            // The bridge gets the whole Intent and extracts the contact from it itself.
            if (contactBridge != null) contactBridge.onContactResult(data);
        }
        // The result Intent is not read for camera captures; only the code and RESULT_OK decide.
        if (requestCode == CameraBridge.REQUEST_CAMERA_PHOTO && resultCode == RESULT_OK) {
            // Kembalikan fokus ke WebView sebelum mengirim foto ke JS
            if (webView != null) webView.requestFocus();
            // The Uri comes from the bridge's own getPhotoUri, so the bridge must still hold the
            // value it set before launching the camera.
            if (cameraBridge != null) cameraBridge.onPhotoResult(cameraBridge.getPhotoUri());
        }
    }

    // ══ Auto Login ════════════════════════════════════════════════════════
    private void autoLogin(WebView view) {
        // Both values default to empty when they were never saved.
        String username = prefs.getString("saved_username", "");
        // Read with the username in the same call, so each attempt uses the current saved pair.
        String password = prefs.getString("saved_password", "");
        // If either value is missing, the dashboard is left for LoginActivity rather than trying a
        // partial fill.
        if (username.isEmpty() || password.isEmpty()) { goToLogin(); return; }
        // Set before the script runs, so an attempt that finds no inputs or fails the login is not
        // repeated.
        hasAutoLoggedIn = true;
        // Each value goes inside a single-quoted JS literal. Backslashes are doubled first, then
        // quotes and newlines are escaped. For example, a\b becomes a\\b and it's becomes it\'s.
        // Escaping quotes first would let the backslash step double the added escape. The script
        // falls back to the first text input, the first password input and the first button, and
        // submits the form only when no button exists.
        String js = "(function(){" +
            "var u=document.querySelector('input[name=username]')||document.querySelector('input[type=text]');" +
            "var p=document.querySelector('input[name=password]')||document.querySelector('input[type=password]');" +
            "var b=document.querySelector('button[type=submit]')||document.querySelector('.btn-submit')||document.querySelector('button');" +
            "if(u&&p){" +
            "u.value='" + username.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "';" +
            "p.value='" + password.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "';" +
            "if(b)b.click();else if(u.form)u.form.submit();" +
            "}})();";
        // Runs in the currently loaded login page with no callback. Success is seen only when the
        // page navigates on.
        view.evaluateJavascript(js, null);
    }

    /**
     * Clears the stored session before leaving, so LoginActivity starts without it.
     */
    private void performLogout() {
        // ApiClient is the same singleton whose preferences this class reads, so the clearing
        // affects what later reads see.
        ApiClient.getInstance(this).clearSession();
        // Leaves through goToLogin, which also finishes this activity.
        goToLogin();
    }

    /**
     * Shared by logout and by autoLogin when no credentials are saved.
     */
    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this activity and everything else in the task,
        // so Back from the login screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishes this instance explicitly as well, in addition to the task clear.
        finish();
    }

    /**
     * Back walks the WebView history first and asks for confirmation only when no page is left to
     * go back to.
     */
    @Override
    public void onBackPressed() {
        // For example, after opening two pages, two Back presses return to the first page and the
        // third press shows the exit dialog.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else new AlertDialog.Builder(this)
            .setTitle("Keluar")
            .setMessage("Keluar dari aplikasi?")
            .setPositiveButton("Ya", (d, w) -> finish())
            .setNegativeButton("Batal", null).show();
    }

    /**
     * Called after onCreate and after each return from another activity such as the scanner,
     * camera or contact picker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView processing that onPause paused.
        if (webView != null) webView.onResume();
        // Returning from another activity can bring the system bars back.
        enableFullScreen();
        // Gives the page keyboard focus again after another activity or a dialog took it.
        if (webView != null) webView.requestFocus();
    }

    /**
     * Paired with onResume; nothing else is released here.
     */
    @Override
    protected void onPause() {
        // The framework method runs first, then the WebView is paused.
        super.onPause();
        // Pauses the WebView's extra processing while the activity is not in front; onResume
        // undoes this.
        if (webView != null) webView.onPause();
    }
}
