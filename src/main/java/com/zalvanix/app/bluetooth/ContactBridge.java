/*
 * Lets the web page pick a phone contact and receive its name and number. openContactPicker checks
 * READ_CONTACTS on the UI thread. If the permission is missing, it asks for it with request code
 * 103, shows a toast telling the user to try again, and does not open the picker. Otherwise it
 * opens the system picker filtered to phone numbers. onContactResult takes the Intent returned for
 * REQUEST_CONTACT, reads the chosen phone row on a worker thread, and passes the name and a
 * digits-only number to window.onContactPicked on the main thread.
 */
package com.zalvanix.app.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * ContactBridge
 *
 * Membuka ACTION_PICK ke app kontak bawaan Android.
 * Dipanggil dari JS: openContactPicker()
 * Hasil dikirim ke: window.onContactPicked(name, phone)
 *
 * Permission: android.permission.READ_CONTACTS
 */
public class ContactBridge {

    /**
     * Request code for the picker, distinct from the camera's 400 and the scanner's 300.
     */
    public static final int REQUEST_CONTACT = 500;

    private static final String TAG = "KKContact";

    private final Activity activity;
    private final WebView  webView;

    public ContactBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView  = webView;
    }

    @JavascriptInterface
    public void openContactPicker() {
        activity.runOnUiThread(() -> {
            Log.d(TAG, "openContactPicker called");
            // No picker is opened after the permission is granted; the user has to tap again, as
            // the toast says.
            if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "READ_CONTACTS not granted, requesting...");
                activity.requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS}, 103);
                showToast("Izin kontak diperlukan. Setelah izinkan, coba lagi.");
                return;
            }
            Log.d(TAG, "Permission granted, opening contact picker");
            try {
                // Pakai ACTION_PICK dengan tipe daftar nomor telepon
                Intent intent = new Intent(Intent.ACTION_PICK);
                // Setting the Phone content type makes the picker return the URI of a single
                // phone-number row, which the query in onContactResult reads directly.
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                activity.startActivityForResult(intent, REQUEST_CONTACT);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open contact picker: " + e.getMessage());
                showToast("Gagal buka kontak: " + e.getMessage());
            }
        });
    }

    public void onContactResult(Intent data) {
        // With no Intent or no URI, it returns without calling the page, so window.onContactPicked
        // is not called.
        if (data == null) { Log.d(TAG, "onContactResult: data is null"); return; }
        Uri contactUri = data.getData();
        if (contactUri == null) { Log.d(TAG, "onContactResult: uri is null"); return; }

        new Thread(() -> {
            String name  = "";
            String phone = "";
            try {
                // Query langsung dari Phone URI hasil pilihan
                String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                };
                // The query runs on the worker thread. Only the first row is read, and the cursor
                // is closed in finally even if reading a column throws.
                Cursor c = activity.getContentResolver().query(
                    contactUri, projection, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            name  = c.getString(c.getColumnIndexOrThrow(
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            // For example, "+62 (812) 345-67.89" becomes "+628123456789"; the plus
                            // sign and digits are kept, and a null number becomes "".
                            phone = c.getString(c.getColumnIndexOrThrow(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Bersihkan nomor dari spasi/dash/kurung/titik
                            phone = phone == null ? "" : phone.replaceAll("[\\s\\-().]", "");
                        }
                    } finally {
                        c.close();
                    }
                }
                Log.d(TAG, "Contact result: name=" + name + " phone=" + phone);
            } catch (Exception e) {
                // On any failure, or when the query returns no row, name and phone stay "". The
                // page callback below still runs with empty strings.
                Log.e(TAG, "Error reading contact: " + e.getMessage());
            }

            // Both values are placed in single-quoted JS literals. The backslash is escaped first
            // and then the quote.
            final String safeName  = name.replace("\\", "\\\\").replace("'", "\\'");
            final String safePhone = phone.replace("\\", "\\\\").replace("'", "\\'");
            // evaluateJavascript is called from the main looper, since the WebView must be used on
            // the UI thread and this code runs on the worker thread.
            new Handler(Looper.getMainLooper()).post(() ->
                webView.evaluateJavascript(
                    "(function(){" +
                    "  if(typeof window.onContactPicked==='function'){" +
                    "    window.onContactPicked('" + safeName + "','" + safePhone + "');" +
                    "  } else {" +
                    "    console.error('[ZalvaNix] onContactPicked not defined');" +
                    "  }" +
                    "})();", null));
        }).start();
    }

    /**
     * Posting to the main looper lets showToast be called from any thread.
     */
    private void showToast(String msg) {
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }
}
