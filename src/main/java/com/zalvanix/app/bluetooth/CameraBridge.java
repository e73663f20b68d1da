/*
 * Takes a photo with the device camera and hands it to the web page as an image file. openCamera
 * or openCameraWithTarget saves an optional CSS selector, creates an empty JPEG file shared
 * through FileProvider, and starts the capture intent with that file as output. onPhotoResult then
 * works on a worker thread: it loads the bitmap, scales it down to at most 800 px on the longer
 * side, rotates it upright from its EXIF data, and encodes it as a base64 JPEG data URL. After 300
 * ms, injectPhoto runs a script on the main thread that turns the data URL back into a File, puts
 * it on the target input, and calls whichever page handler fits that input.
 */
package com.zalvanix.app.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * CameraBridge
 *
 * JS calls: openCamera() / openCameraWithTarget(selector)
 * → Buka kamera perangkat langsung
 * → Foto di-compress ke max 800px
 * → Di-convert ke base64 JPEG
 * → Di-inject ke input file di page via JS
 */
public class CameraBridge {

    /**
     * Request code for the capture intent, so its result can be told apart from the scanner's 300
     * and the contact picker's 500.
     */
    public static final int REQUEST_CAMERA_PHOTO = 400;

    // Foto kamera di-inject ke input yang tepat via selector eksplisit dari JS.
    // Tanpa selector, fallback ke fProdImg / input gambar lain.

    private final Activity activity;
    private final WebView  webView;
    /**
     * Content URI of the file the camera writes into. It is replaced on each launch and used by
     * onPhotoResult when the result carries no URI of its own.
     */
    private Uri            photoUri;
    /**
     * Selector saved between the launch and the result. Only one is held, so a second launch
     * before the first result replaces it.
     */
    private String         pendingTargetSelector = null;

    public CameraBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView  = webView;
    }

    /** openCamera() tanpa target, inject ke fProdImg */
    @JavascriptInterface
    public void openCamera() {
        openCameraWithTarget(null);
    }

    /** Buka kamera dengan selector target spesifik */
    @JavascriptInterface
    public void openCameraWithTarget(String selector) {
        // Stored before switching threads, because a JavascriptInterface method runs off the main
        // thread while the Intent is started on the UI thread.
        pendingTargetSelector = selector;
        activity.runOnUiThread(() -> {
            try {
                File imgFile = createImageFile();
                // The authority is the package name plus ".provider", and it must match a
                // FileProvider declared with that authority, or getUriForFile throws and the catch
                // below logs the error.
                photoUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".provider",
                    imgFile
                );
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the full-size picture into the shared file
                // instead of returning only a small thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                activity.startActivityForResult(intent, REQUEST_CAMERA_PHOTO);
            } catch (Exception e) {
                // Failures reach the page only as a console.error line; no JS callback is called.
                callbackError("Kamera tidak tersedia: " + e.getMessage());
            }
        });
    }

    public void onPhotoResult(Uri uri) {
        // Read and cleared together, so the next photo cannot fall back to this call's target.
        final String target = pendingTargetSelector;
        pendingTargetSelector = null;

        // Decoding, scaling and compressing a full camera image is slow, so it runs on a new
        // thread rather than the caller's.
        new Thread(() -> {
            try {
                // A URI in the result takes precedence; otherwise the file URI given to the camera
                // at launch is read.
                Uri sourceUri = (uri != null) ? uri : photoUri;
                if (sourceUri == null) { callbackError("Foto tidak tersedia"); return; }

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                    activity.getContentResolver(), sourceUri);
                // Scaling happens before rotation, so the rotation matrix works on the smaller
                // bitmap.
                bitmap = resizeBitmap(bitmap, 800);
                // The camera may store a portrait photo sideways with an EXIF orientation; turn it
                // upright.
                int degrees;
                try (InputStream in = activity.getContentResolver().openInputStream(sourceUri)) {
                    // getRotationDegrees returns 0, 90, 180 or 270, taken from the EXIF
                    // orientation tag of the stored file.
                    degrees = new ExifInterface(in).getRotationDegrees();
                }
                if (degrees != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    bitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 80 of 100 keeps the data URL, and so the script string built from it,
                // fairly small.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] bytes = baos.toByteArray();

                // NO_WRAP keeps line breaks out of the base64 text; a line break inside the
                // single-quoted JS string literal would be a syntax error.
                String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                final String dataUrl = "data:image/jpeg;base64," + base64;

                // The 300 ms delay gives the WebView time to be active again after the camera
                // activity closes.
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                    injectPhoto(dataUrl, target), 300);

            } catch (Exception e) {
                callbackError("Gagal proses foto: " + e.getMessage());
            }
        }).start();
    }

    private void injectPhoto(String dataUrl, String targetSelector) {
        // Resolve target element — selector dari HTML attr → JS document.querySelector()
        boolean hasTarget = (targetSelector != null && !targetSelector.isEmpty());
        // Single quotes are escaped because the selector is placed inside '...' both in
        // querySelector and in the error log.
        String selectorJs = targetSelector != null
            ? targetSelector.replace("'", "\\'") : null;

        // The mime is derived from the data URL header: "data:image/jpeg;base64" loses "data:" and
        // then ";base64", which leaves "image/jpeg". The branches below are tried in order, and
        // each one that handles the input returns true.
        String js =
            "(function() {" +
            "  var dataUrl = '" + dataUrl + "';" +
            "  var mime = '" + dataUrl.split(",")[0].replace("data:","").replace(";base64","") + "';" +

            // Build File helper
            "  function makeFile(name) {" +
            "    var byteStr = atob(dataUrl.split(',')[1]);" +
            "    var arr = new Uint8Array(byteStr.length);" +
            "    for (var i=0;i<byteStr.length;i++) arr[i]=byteStr.charCodeAt(i);" +
            "    var blob = new Blob([arr], {type: mime});" +
            "    return new File([blob], name, {type: mime, lastModified: Date.now()});" +
            "  }" +

            // Resolve target input
            "  var t = " + (hasTarget
                ? "document.querySelector('" + selectorJs + "')"
                : "document.getElementById('fProdImg')||document.querySelector('input[name=product_image]')||document.querySelector('input[type=file][accept*=image]')") +
            ";" +
            "  if (!t) { console.error('[ZalvaNix] photo target not found, sel:', '" + (hasTarget ? selectorJs : "null") + "'); return; }" +
            "  console.log('[ZalvaNix] inject foto ke:', t.id || t.name);" +

            // ── Input tanpa id atau di dalam #pm-proofArea ──
            // Pasang file lalu panggil pmLoadProof(el, '') agar preview tampil
            "  if (typeof pmLoadProof === 'function' &&" +
            "      (t.id === '' || t.closest('#pm-proofArea'))) {" +
            "    var file = makeFile('bukti_bayar.jpg');" +
            "    try {" +
            "      var dt0=new DataTransfer(); dt0.items.add(file); t.files=dt0.files;" +
            "      pmLoadProof(t, '');" +
            "      console.log('[ZalvaNix] pmLoadProof() dipanggil');" +
            "    } catch(e) { console.error('[ZalvaNix] pmLoadProof error:',e); }" +
            "    return true;" +
            "  }" +

            // ── PO modal: proofFile / fproofFile / proofFileT / fproofFileT ──
            // prefix 'f' dari id berawalan 'f', akhiran 'T' ditambahkan bila id berakhiran 'T'
            "  if (typeof loadProof === 'function' &&" +
            "      (t.id === 'proofFile'||t.id === 'fproofFile'||t.id === 'proofFileT'||t.id === 'fproofFileT')) {" +
            "    var pfx = t.id.startsWith('f') ? 'f' : '';" +
            "    var isT  = t.id.endsWith('T');" +
            "    var file2 = makeFile('bukti_po.jpg');" +
            "    try {" +
            "      var dt1=new DataTransfer(); dt1.items.add(file2); t.files=dt1.files;" +
            "      loadProof(t, pfx+(isT?'T':''));" +
            "      console.log('[ZalvaNix] loadProof() dipanggil, id:',t.id);" +
            "    } catch(e) { console.error('[ZalvaNix] loadProof error:',e); }" +
            "    return true;" +
            "  }" +

            // ── Modal bayar pm-proofFile (fallback generic) ──
            "  if ((t.id.endsWith('pm-proofFile')||t.id==='pm-proofFile') && typeof pmLoadProof === 'function') {" +
            "    var pfx2 = t.id.endsWith('pm-proofFile') ? t.id.replace('pm-proofFile','') : '';" +
            "    var file3 = makeFile('bukti_bayar.jpg');" +
            "    try {" +
            "      var dt3=new DataTransfer(); dt3.items.add(file3); t.files=dt3.files;" +
            "      pmLoadProof(t, pfx2);" +
            "      console.log('[ZalvaNix] pmLoadProof() dipanggil, id:',t.id);" +
            "    } catch(e) { console.error('[ZalvaNix] pmLoadProof error:',e); }" +
            "    return true;" +
            "  }" +

            // ── proofFileInput → pakai handleProofFile() ──
            // Pakai DataTransfer untuk set files (readonly property langsung = TypeError)
            "  if (t.id === 'proofFileInput' && typeof handleProofFile === 'function') {" +
            "    var file = makeFile('bukti_bayar.jpg');" +
            "    try {" +
            "      var dt = new DataTransfer(); dt.items.add(file); t.files = dt.files;" +
            "      handleProofFile(t);" +
            "      console.log('[ZalvaNix] handleProofFile() dipanggil');" +
            "    } catch(e) {" +
            // Fallback jika DataTransfer gagal: inject manual ke proofBase64
            "      console.error('[ZalvaNix] DataTransfer gagal, inject manual:', e);" +
            "      window.proofBase64 = dataUrl;" +
            "      var img = document.getElementById('proofImg');" +
            "      if (img) img.src = dataUrl;" +
            "      var prev = document.getElementById('proofPreview');" +
            "      if (prev) prev.style.display = 'block';" +
            "      var area = document.getElementById('proofUploadArea');" +
            "      if (area) area.style.display = 'none';" +
            "      var status = document.getElementById('proofStatus');" +
            "      if (status) { status.style.display = 'flex'; status.innerHTML = '✅ Foto terlampir'; }" +
            "      if (typeof updateBtnBayarState === 'function') updateBtnBayarState();" +
            "      console.log('[ZalvaNix] fallback inject manual selesai');" +
            "    }" +
            "    return true;" +
            "  }" +

            // ── Generic fallback (fProdImg, input[accept*=image], dll) ──
            "  var file2 = makeFile('foto_produk.jpg');" +
            "  try {" +
            "    var dt2 = new DataTransfer(); dt2.items.add(file2); t.files = dt2.files;" +
            "    t.dispatchEvent(new Event('change', {bubbles:true}));" +
            "    t.dispatchEvent(new Event('input',  {bubbles:true}));" +
            "    console.log('[ZalvaNix] foto diset ke input via DataTransfer');" +
            "  } catch(e) {" +
            "    console.error('[ZalvaNix] DataTransfer error:', e);" +
            "  }" +
            "  var objUrl = URL.createObjectURL(new Blob([" +
            "    (function(){ var b=atob(dataUrl.split(',')[1]),a=new Uint8Array(b.length);" +
            "    for(var i=0;i<b.length;i++) a[i]=b.charCodeAt(i); return a; })()" +
            "  ], {type: mime}));" +
            "  var prevEl = document.getElementById('prodImgPrev');" +
            "  if (prevEl) {" +
            "    if (prevEl.tagName==='IMG') prevEl.src = objUrl;" +
            "    else prevEl.innerHTML = '<img src=\"'+objUrl+'\" style=\"width:100%;height:100%;object-fit:cover;border-radius:8px\">';" +
            "  }" +
            "  return true;" +
            "})();";

        // The script returns true once the photo is set. Any other result (no target input yet)
        // runs it once more after 400 ms.
        webView.evaluateJavascript(js, result -> {
            // When no target input is found, the script returns undefined and the result arrives
            // as "null". The script then runs once more after 400 ms, in case the page has not yet
            // rendered the input; that second result is ignored.
            if (result == null || "null".equals(result)) {
                new Handler(Looper.getMainLooper()).postDelayed(
                    () -> webView.evaluateJavascript(js, null), 400);
            }
        });
    }

    private Bitmap resizeBitmap(Bitmap src, int maxPx) {
        int w = src.getWidth(), h = src.getHeight();
        // Images within the limit are returned unchanged; for example, 600x400 stays as it is.
        if (w <= maxPx && h <= maxPx) return src;
        // The longer side sets the scale: 4000x3000 gives 800/4000 = 0.2, so 800x600, and 1000x500
        // gives 0.8, so 800x400.
        float ratio = (float) maxPx / Math.max(w, h);
        return Bitmap.createScaledBitmap(
            src, (int)(w*ratio), (int)(h*ratio), true);
    }

    private File createImageFile() throws Exception {
        // The timestamp is only part of the prefix; createTempFile adds its own unique part, so
        // two photos in the same second still get separate files.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File dir  = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("IMG_" + ts + "_", ".jpg", dir);
    }

    private void callbackError(String msg) {
        // Only single quotes are escaped, because the message goes inside a single-quoted
        // console.error literal. It is posted to the main looper, so the worker thread in
        // onPhotoResult can call it.
        String safe = msg.replace("'", "\\'");
        new Handler(Looper.getMainLooper()).post(() ->
            webView.evaluateJavascript(
                "console.error('[ZalvaNix] " + safe + "');", null));
    }

    /**
     * Returns the URI of the most recent capture target, or null before any launch.
     */
    public Uri getPhotoUri() { return photoUri; }
}
