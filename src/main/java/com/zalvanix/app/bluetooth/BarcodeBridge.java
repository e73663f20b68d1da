package com.zalvanix.app.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalvanix.app.ui.BarcodeScannerActivity;

/**
 * BarcodeBridge
 *
 * Mekanisme:
 * 1. JS memanggil openBarcodeScanner() / openBarcodeScannerWithTarget()
 * 2. Android buka BarcodeScannerActivity
 * 3. Hasil scan → inject ke input target (atau auto-detect input GTIN/barcode)
 * 4. Auto-trigger pencarian di halaman
 */
public class BarcodeBridge {

    /**
     * Request code for the scanner activity. It differs from CameraBridge's 400 and
     * ContactBridge's 500, so results can be told apart when they are handled in one place.
     */
    public static final int REQUEST_SCAN = 300;

    private final Activity  activity;
    private final WebView   webView;

    // Simpan target selector agar onScanResult bisa inject ke input yang tepat
    private String pendingTargetSelector = null;

    public BarcodeBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView  = webView;
    }

    /**
     * Calls from JS with no argument land here. The null target makes injectBarcode auto-detect
     * the input.
     */
    @JavascriptInterface
    public void openBarcodeScanner() {
        // Tanpa target — auto-detect input di halaman
        openBarcodeScannerWithTarget(null);
    }

    /**
     * Buka scanner dengan target input spesifik + otomatis paste ke input tersebut.
     *
     * target berisi:
     *   "GUDANG"        → "#searchStock"
     *   "ONLINE_ORDER"  → "__qr_order__"
     *   "SCAN_BARCODE"  → "#gtinInput"
     *   null / lain     → auto-detect via selector default
     */
    @JavascriptInterface
    public void openBarcodeScanner(String target) {
        // Terjemahkan nilai target ke selector spesifik
        String selector = null;
        // Matching uses contains(), so any target holding the word matches, for example
        // "GUDANG_2". The first match wins in the order GUDANG, ONLINE_ORDER, SCAN_BARCODE.
        // Unknown or null targets leave the selector null, which means auto-detect.
        if (target != null) {
            if (target.contains("GUDANG"))        selector = "#searchStock";
            else if (target.contains("ONLINE_ORDER")) selector = "__qr_order__";  // handled in injectBarcode
            else if (target.contains("SCAN_BARCODE"))  selector = "#gtinInput";
        }
        // "__qr_order__" is a marker, not a CSS selector. injectBarcode checks for it before it
        // builds any querySelector call.
        openBarcodeScannerWithTarget(selector);
    }

    /**
     * Target eksplisit:
     *   null          → auto-detect (cari input GTIN/barcode di halaman)
     *   "#nama id"    → paste ke input dengan id tersebut (contoh: "#searchStock")
     */
    @JavascriptInterface
    public void openBarcodeScannerWithTarget(String target) {
        // There is only one slot. A second open before a result arrives overwrites the first
        // target. The slot is written on the JS bridge thread and read in onScanResult.
        pendingTargetSelector = target; // simpan sementara untuk inject
        // startActivityForResult has to run on the UI thread, while @JavascriptInterface methods
        // are called on the WebView's bridge thread.
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, BarcodeScannerActivity.class);
            activity.startActivityForResult(intent, REQUEST_SCAN);
        });
    }

    /**
     * Dipanggil saat hasil scan kembali
     */
    public void onScanResult(String barcode) {
        // An empty or whitespace-only result returns before the pending target is cleared, so that
        // target carries over to the next scan.
        if (barcode == null || barcode.trim().isEmpty()) return;
        final String clean = barcode.trim();

        // Simpan target saat ini, lalu clear agar tidak nyangkut ke scan berikutnya
        final String target = pendingTargetSelector;
        pendingTargetSelector = null;

        // Delay kecil agar WebView benar-benar aktif + kamera sempat close
        new Handler(Looper.getMainLooper()).postDelayed(() -> injectBarcode(clean, target), 300);
    }

    /**
     * Inject barcode ke input yang tepat + trigger pencarian/cek harga.
     *
     * targetSelector yang didukung:
     *   "#searchStock"         → isi + auto-filter stok gudang
     *   "#gtinInput"           → isi + auto lookupGtin() + onGtinType()
     *   "__qr_order__"         → handleQrResult() atau isi #searchInput
     *   null / lain            → auto-detect berdasarkan placeholder
     */
    private void injectBarcode(String barcode, String targetSelector) {
        // Backslashes are escaped first, so the backslashes added for quotes and newlines are not
        // doubled again. For example a'b becomes a\'b. The result sits inside a single-quoted JS
        // string literal.
        String escaped = barcode
            .replace("\\", "\\\\")
            .replace("'",  "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r");

        // ── Scan Konfirmasi Online Order ── panggil handleQrResult langsung
        if ("__qr_order__".equals(targetSelector)) {
            // Order-confirmation scans go to handleQrResult when the page defines it. Otherwise
            // the code fills both order search boxes and calls filterOrders() with no argument.
            String jsOrder = "(function(){"
                + "  var code='" + escaped + "';"
                + "  if(typeof handleQrResult==='function'){"
                + "    handleQrResult(code);"
                + "    console.log('[ZalvaNix] QR order handled:',code);"
                + "  } else {"
                + "    ['searchInput','searchInputDesktop'].forEach(function(id){"
                + "      var el=document.getElementById(id);if(el)el.value=code;"
                + "    });"
                + "    if(typeof filterOrders==='function') filterOrders();"
                + "  }"
                + "})();";
            webView.evaluateJavascript(jsOrder, null);
            // This path returns without the delayed retry that the general path uses.
            return;
        }

        // Target input: gunakan selector eksplisit jika ada, fallback ke placeholder detect
        String targetFindJs;
        // An empty selector is treated like null. In the fallback chain the first match wins.
        // placeholder*="arcode" is a case-sensitive substring match, so it catches both "Barcode"
        // and "barcode".
        if (targetSelector != null && !targetSelector.isEmpty()) {
            // Selector eksplisit dikirim dari HTML — paling tepat
            targetFindJs = "document.querySelector('" + targetSelector.replace("'","\\'") + "')";
        } else {
            // Fallback: auto-detect GTIN/barcode input di halaman
            targetFindJs =
                "document.querySelector('input[placeholder*=\"GTIN\"]')||" +
                "document.querySelector('input[placeholder*=\"gtin\"]')||" +
                "document.querySelector('input[placeholder*=\"EAN\"]')||" +
                "document.querySelector('input[placeholder*=\"UPC\"]')||" +
                "document.querySelector('input[placeholder*=\"arcode\"]')||" +
                "document.querySelector('input[placeholder*=\"ketik\"]')||" +
                "document.getElementById('searchStock')||" + // scan stok gudang
                "document.getElementById('scanManual')||" +
                "document.querySelector('input[name=\"barcode\"]')||" +
                "document.getElementById('fBarcode')";
        }

        // Order inside the script: set the value, focus, then fire input and change. After 150 ms
        // it sends Enter keydown/keyup and calls page hooks, and closeScan runs at 900 ms. Each
        // hook is guarded by typeof, so pages without it are skipped. If no input is found,
        // applyBarcode(code) is the only fallback.
        String js =
            "(function() {" +
            "  var code = '" + escaped + "';" +
            "  var inp = " + targetFindJs + ";" +
            "  if (!inp) {" +
            "    console.error('[ZalvaNix] scan target not found, selector:',       " +
            (targetSelector != null ? "'" + targetSelector.replace("'","\\'") + "'" : "null") + ");" +
            "    if (typeof applyBarcode === 'function') { applyBarcode(code); return true; }" +
            "    return;" +
            "  }" +
            "  inp.value = code;" +
            "  inp.focus();" +
            "  inp.dispatchEvent(new Event('input',  {bubbles:true}));" +
            "  inp.dispatchEvent(new Event('change', {bubbles:true}));" +
            "  console.log('[ZalvaNix] barcode injected:', code, '→', inp.id||inp.placeholder||inp.name);" +
            "  if (typeof window.onBarcodeScanResult === 'function') {" +
            "    window.onBarcodeScanResult(code);" +
            "  }" +
            // Auto-trigger enter + lookupGtin + special handlers
            "  setTimeout(function() {" +
            "    inp.dispatchEvent(new KeyboardEvent('keydown',{bubbles:true,key:'Enter',keyCode:13}));" +
            "    inp.dispatchEvent(new KeyboardEvent('keyup',  {bubbles:true,key:'Enter',keyCode:13}));" +
            "    if (typeof lookupGtin === 'function') lookupGtin(inp.value.trim());" +
            "    if (typeof onGtinType === 'function') onGtinType(inp.value);" +
            // Auto-filter stok gudang
            "    if (inp.id === 'searchStock' && typeof filterStock === 'function') filterStock(inp.value);" +
            "    if ((inp.id === 'orderNoInput'||inp.id === 'searchOrder') && typeof filterOrders === 'function') filterOrders(inp.value);" +
            // Cek resi: langsung lookup order
            "    if ((inp.id === 'orderNoInput'||inp.id === 'searchOrder') && typeof searchOrder === 'function') searchOrder(inp.value);" +
            "  }, 150);" +
            // Auto-close scanner sheet setelah 900ms
            "  if (typeof closeScan === 'function') setTimeout(closeScan, 900);" +
            "  return true;" +
            "})();";

        // The script returns true once it has done its work. Any other result (no target input
        // yet, and no applyBarcode) runs it once more after 400 ms.
        webView.evaluateJavascript(js, result -> {
            if (result == null || "null".equals(result)) {
                new Handler(Looper.getMainLooper()).postDelayed(
                    () -> webView.evaluateJavascript(js, null), 400);
            }
        });
    }
}
