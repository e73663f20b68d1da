package com.zalvanix.app.bluetooth;

import static com.zalvanix.app.Dashboard.idle;
import static com.zalvanix.app.Dashboard.lastScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ValueCallback;

import com.zalvanix.app.Dashboard;
import com.zalvanix.app.ui.BarcodeScannerActivity;
import com.zalvanix.app.ui.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BarcodeBridgeTest {

    /** The scanner screen, as the bridge started it, gives back code. */
    private static void scan(DashboardActivity activity, String code) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(300, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            new Intent().putExtra("barcode_result", code));
        idle(300);
    }

    @Test
    public void aScannedCodeIsTypedIntoTheTargetInput() {
        DashboardActivity activity = Dashboard.start();
        BarcodeBridge bridge = (BarcodeBridge) Dashboard.bridge(activity, "AndroidScan");

        bridge.openBarcodeScanner("ZALVANIX_SCAN_GUDANG_BARCODE_v1");
        scan(activity, " 8991234567890\n");

        String js = lastScript(activity);
        assertTrue(js.contains("var code = '8991234567890';"));
        assertTrue(js.contains("var inp = document.querySelector('#searchStock');"));
    }

    @Test
    public void thePagesScanHooksOpenTheScannerAndFillTheStockSearch() throws Exception {
        DashboardActivity activity = Dashboard.start();

        String out = Dashboard.page(activity, "<input id=\"searchStock\">",
            "onBarcodeScanned(' 8991234567890 ');"
            + "console.log('stock search: ' + document.getElementById('searchStock').value);"
            + "navigator.mediaDevices.getUserMedia({video: true});"
            + "navigator.mediaDevices.getUserMedia({audio: true}).then(function(s) { console.log('audio: ' + s); });");

        assertTrue(out.contains("stock search: 8991234567890\n"));
        assertTrue(out.contains("AndroidScan.openBarcodeScannerWithTarget()\n"));
        assertTrue(out.contains("audio: native stream\n"));
    }

    @Test
    public void orderScansGoToHandleQrResultAndEmptyResultsToNothing() {
        DashboardActivity activity = Dashboard.start();
        BarcodeBridge bridge = (BarcodeBridge) Dashboard.bridge(activity, "AndroidScan");

        bridge.openBarcodeScannerWithTarget("   ");
        scan(activity, "  ");
        assertNull(lastScript(activity));

        bridge.openBarcodeScannerWithTarget("__qr_order__");
        scan(activity, "ORD-7'1");
        String js = lastScript(activity);
        assertTrue(js.contains("var code='ORD-7\\'1';"));
        assertTrue(js.contains("handleQrResult(code);"));
    }

    @Test
    public void theScriptRunsAgainOnlyWhenItFoundNoTarget() {
        DashboardActivity activity = Dashboard.start();
        ShadowWebView web = shadowOf(Dashboard.webView(activity));
        BarcodeBridge bridge = (BarcodeBridge) Dashboard.bridge(activity, "AndroidScan");

        bridge.openBarcodeScanner();
        scan(activity, "123");
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js.contains("return true;})();"));
        assertTrue(js.contains("input[placeholder*=\"GTIN\"]"));
        ValueCallback<String> done = web.getLastEvaluatedJavascriptCallback();
        done.onReceiveValue("true");
        idle(400);
        assertSame(done, web.getLastEvaluatedJavascriptCallback());

        done.onReceiveValue("null");
        idle(400);
        assertNull(web.getLastEvaluatedJavascriptCallback());
        assertEquals(js, web.getLastEvaluatedJavascript());
    }
}
