package com.zalvanix.app.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalvanix.app.R;

/**
 * BarcodeScannerActivity
 *
 * Preview kamera belakang → tiap frame (NV21) di-decode ZXing (EAN/UPC/QR...).
 * Kode pertama dikembalikan sebagai extra "barcode_result" (request 300 dari BarcodeBridge).
 * Back → tanpa hasil.
 */
@SuppressWarnings("deprecation") // android.hardware.Camera: preview frame NV21 langsung
public class BarcodeScannerActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String EXTRA_BARCODE_RESULT = "barcode_result";

    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder surfaceHolder;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        SurfaceView surface = findViewById(R.id.surface_scanner);
        surface.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Kembali dari pause dengan surface yang masih ada → buka kamera lagi
        if (surfaceHolder != null && camera == null) startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera == null) startCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceHolder = null;
        releaseCamera();
    }

    private void startCamera() {
        try {
            camera = Camera.open(); // kamera belakang pertama, null jika tidak ada
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            releaseCamera();
            Toast.makeText(this, "Kamera tidak bisa dibuka", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (data == null || isFinishing()) return;
        Camera.Size size = cam.getParameters().getPreviewSize();
        // NV21: bidang Y (luminance) ada di width*height byte pertama
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
            data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // belum ada kode di frame ini, lanjut scan
        } finally {
            reader.reset();
        }
        releaseCamera();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BARCODE_RESULT, result.getText()));
        finish();
    }

    private void releaseCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
