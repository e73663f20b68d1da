package com.zalvanix.app.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BluetoothPrinterBridge
 *
 * JS side:
 *   getPairedDevices()         → {ok:true,data:[{name,address}]}
 *   connectPrinter(address)    → callback onPrinterConnected / onPrinterError
 *   printText(text)            → {ok:true,data:"ok"} / {ok:false,error:"..."}
 *   printEscPos(base64Bytes)   → {ok:true,data:"ok"} / {ok:false,error:"..."}
 *   disconnectPrinter()        → callback onPrinterDisconnected
 *   isConnected()              → boolean
 *
 * Method print/daftar return JSON string {ok:true,data:...} atau {ok:false,error:"..."}
 */
public class BluetoothPrinterBridge {

    // UUID standar Serial Port Profile
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Activity  activity;
    private final WebView   webView;
    /**
     * The print methods treat a non-null outputStream as "connected". isConnected() looks only at
     * the socket.
     */
    private BluetoothSocket socket;
    private OutputStream    outputStream;
    /**
     * An empty string means no printer. This field is never set to null.
     */
    private String          connectedAddress = "";

    public BluetoothPrinterBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView  = webView;
    }

    // ─── 1. Ambil daftar perangkat ter-pairing ───────────────────────────────
    @JavascriptInterface
    public String getPairedDevices() {
        // Every failure, including permission exceptions, comes back as {ok:false,error} instead
        // of being thrown into JS.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return error("Bluetooth tidak tersedia");
            if (!adapter.isEnabled()) return error("Bluetooth belum aktif");

            // From Android 12 (API 31), reading bonded devices and their names needs the runtime
            // BLUETOOTH_CONNECT permission. Older versions skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return error("Izin Bluetooth belum diberikan");
                }
            }

            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            JSONArray arr = new JSONArray();
            for (BluetoothDevice d : paired) {
                JSONObject obj = new JSONObject();
                // getName() can return null for a bonded device, so a placeholder name is used
                // instead.
                obj.put("name",    d.getName() != null ? d.getName() : "Unknown");
                obj.put("address", d.getAddress());
                arr.put(obj);
            }
            JSONObject res = new JSONObject();
            res.put("ok", true);
            res.put("data", arr);
            return res.toString();
        } catch (Exception e) {
            return error(e.getMessage());
        }
    }

    // ─── 2. Connect ke printer by MAC address ────────────────────────────────
    @JavascriptInterface
    public void connectPrinter(final String address) {
        // socket.connect() blocks, so it runs on its own thread. The result reaches JS only
        // through the onPrinterConnected or onPrinterError callbacks.
        new Thread(() -> {
            // One connect at a time, so that a failed earlier one cannot close a later socket
            synchronized (this) {
                try {
                    // Any previous connection is closed first, so a failed attempt leaves no
                    // printer connected.
                    disconnect(); // close existing

                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null) {
                        callbackToJs("onPrinterError", "Bluetooth tidak tersedia");
                        return;
                    }

                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Discovery is cancelled before connect() because an ongoing discovery slows
                    // down RFCOMM connections.
                    adapter.cancelDiscovery();
                    socket.connect();
                    // outputStream and connectedAddress are set only after connect() succeeds. After
                    // a failure the print methods still report "not connected".
                    outputStream = socket.getOutputStream();
                    connectedAddress = address;

                    String deviceName = device.getName() != null ? device.getName() : address;
                    callbackToJs("onPrinterConnected", deviceName);

                } catch (Exception e) {
                    disconnect(); // close the socket that failed to connect
                    connectedAddress = "";
                    callbackToJs("onPrinterError", "Gagal connect: " + e.getMessage());
                }
            }
        }).start();
    }

    // ─── 3. Print teks biasa (UTF-8) ─────────────────────────────────────────
    @JavascriptInterface
    public String printText(String text) {
        // The string is written as its UTF-8 bytes, framed by an ESC @ reset before and a feed and
        // cut after.
        if (outputStream == null) return error("Printer belum terkoneksi");
        try {
            // Reset printer, kirim teks sebagai UTF-8 bytes, lalu feed + cut
            outputStream.write(new byte[]{0x1B, 0x40});                     // ESC @   (reset)
            outputStream.write(text.getBytes("UTF-8"));                     // teks UTF-8
            // Three line feeds, then GS V 66 0: feed by 0 and do a partial cut.
            outputStream.write(new byte[]{0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x42, 0x00}); // feed + cut partial
            outputStream.flush();
            return success("ok");
        } catch (Exception e) {
            return error("Gagal print: " + e.getMessage());
        }
    }

    // ─── 4. Raw bytes mode (untuk ESC/POS binary langsung) ───────────────────
    /**
     * Print raw ESC/POS bytes encoded as Base64 string from JS.
     * JS: printEscPos(btoa(String.fromCharCode(...bytes)))
     */
    @JavascriptInterface
    public String printEscPos(String base64Bytes) {
        if (outputStream == null) return error("Printer belum terkoneksi");
        try {
            // Base64.DEFAULT accepts line breaks in the input. Malformed input throws and is
            // returned as {ok:false}.
            byte[] data = Base64.decode(base64Bytes, Base64.DEFAULT);
            outputStream.write(data);
            outputStream.flush();
            return success("ok");
        } catch (Exception e) {
            return error("Gagal print: " + e.getMessage());
        }
    }

    // ─── 4b. Disconnect diam (saat ganti halaman) ────────────────────────────
    /**
     * Tutup socket tanpa panggil callbackToJs,
     * sehingga onPrinterDisconnected tidak ter-fire.
     * Jalankan di background thread agar tidak block UI.
     */
    public void disconnectOnPageChange() {
        // No JS callback is sent here. The socket is closed even while it is still connecting,
        // which makes that connect() fail. Closing the socket also closes its streams.
        new Thread(() -> {
            try { if (socket != null) socket.close(); }
            catch (Exception ignored) {}
            socket = null;
            outputStream = null;
            connectedAddress = "";
        }).start();
    }

    // ─── 5. Disconnect ───────────────────────────────────────────────────────
    @JavascriptInterface
    public void disconnectPrinter() {
        // onPrinterDisconnected fires even when nothing was connected.
        disconnect();
        callbackToJs("onPrinterDisconnected", "");
    }

    // ─── 6. Check connection status ──────────────────────────────────────────
    @JavascriptInterface
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    // ─── 7. Get currently connected address ──────────────────────────────────
    @JavascriptInterface
    public String getConnectedAddress() { return connectedAddress; }

    // ─── Helpers ─────────────────────────────────────────────────────────────
    private void disconnect() {
        // The stream is closed before the socket. Each field is nulled so later calls see "not
        // connected".
        try {
            if (outputStream != null) { outputStream.close(); outputStream = null; }
            if (socket       != null) { socket.close();       socket = null;       }
            connectedAddress = "";
        } catch (Exception ignored) {}
    }

    private void callbackToJs(String functionName, String value) {
        // Gunakan JSONObject agar string ter-escape otomatis —
        // nama printer bisa punya karakter khusus (mis. tanda kutip)
        // yang bikin string concatenation biasa rusak
        String safeValue;
        try {
            // Worked example: "P58" gives {"v":"P58"}, 11 characters. substring(6, 9) removes the
            // 6-character {"v":" prefix and the closing "} and leaves P58. An empty value gives
            // {"v":""} and substring(6, 6) returns "".
            String json = new JSONObject().put("v", value).toString();
            // json = {"v":"...escaped..."} → potong {"v":...} jadi isinya saja
            safeValue = json.substring(6, json.length() - 2); // strip {"v":" dan "}
            // JSON tidak meng-escape ' → escape manual untuk literal JS ber-kutip tunggal
            safeValue = safeValue.replace("'", "\\'");
        } catch (Exception e) {
            safeValue = value.replace("\\", "\\\\").replace("'", "\\'");
        }
        // The named function is called only if the page defines it. Otherwise the callback is
        // dropped silently.
        final String js = "if(typeof " + functionName +
                          "==='function')" + functionName + "('" + safeValue + "');";
        // evaluateJavascript must be called on the UI thread, and callers here run on background
        // threads.
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * The literal is the fallback for when JSONObject throws, so the caller always gets JSON back.
     */
    private String success(String data) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", true); o.put("data", data);
            return o.toString();
        } catch (Exception e) { return "{\"ok\":true,\"data\":\"ok\"}"; }
    }

    private String error(String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            // e.getMessage() can be null, so a fixed text is used instead.
            o.put("error", msg != null ? msg : "Unknown error");
            return o.toString();
        } catch (Exception e) { return "{\"ok\":false,\"error\":\"Unknown error\"}"; }
    }
}
