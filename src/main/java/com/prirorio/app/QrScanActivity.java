/*
 * Scans a QR code with the camera: a full-screen preview whose frames are decoded with ZXing (the
 * luminance plane of each preview frame, as MainActivity.decodeUri does for a gallery image). The
 * first code ends the screen with RESULT_OK and its text in the "qr" extra; a frame without a code
 * keeps the scan going; back or the close button gives RESULT_CANCELED.
 */
package com.prirorio.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class QrScanActivity extends BaseAct implements SurfaceHolder.Callback, Camera.PreviewCallback {
    Camera cam;
    SurfaceHolder holder;
    /** The preview surface exists; the camera shows on it once both are there. */
    boolean surface, done;
    TextView hint;
    final MultiFormatReader reader = new MultiFormatReader();

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setResult(RESULT_CANCELED);
        Map<DecodeHintType, Object> h = new EnumMap<>(DecodeHintType.class);
        h.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(h);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF000000);
        SurfaceView sv = new SurfaceView(this);
        holder = sv.getHolder(); holder.addCallback(this);
        root.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        // a square guide in the middle of the preview
        View guide = new View(this); guide.setBackground(UI.ring(this, UI.ACC, 18, 3));
        root.addView(guide, new FrameLayout.LayoutParams(UI.dp(this, 240), UI.dp(this, 240), Gravity.CENTER));
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UI.dp(this, 12), UI.dp(this, 8), UI.dp(this, 12), UI.dp(this, 8));
        TextView x = UI.tv(this, "\u2715", 26, 0xFFFFFFFF, true);
        x.setPadding(UI.dp(this, 10), UI.dp(this, 6), UI.dp(this, 20), UI.dp(this, 6));
        x.setOnClickListener(v -> finish());
        bar.addView(x);
        bar.addView(UI.tv(this, getString(R.string.scan), 18, 0xFFFFFFFF, true));
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        hint = UI.tv(this, "", 15, 0xFFFFFFFF, false); hint.setGravity(Gravity.CENTER);
        hint.setPadding(UI.dp(this, 24), 0, UI.dp(this, 24), UI.dp(this, 40));
        root.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override public void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        else startCam();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startCam();
        else hint.setText(getString(R.string.camera) + " ✕");
    }

    @Override public void onPause() { super.onPause(); stopCam(); }

    public void startCam() {
        if (cam != null || done) return;
        try {
            cam = Camera.open();
            if (cam == null) { hint.setText(getString(R.string.camera) + " ✕"); return; }
            cam.setDisplayOrientation(90);
            cam.setPreviewCallback(this);
            if (surface) show();
        } catch (Exception e) { cam = null; hint.setText(getString(R.string.camera) + " ✕"); }
    }

    /** Puts the preview on the surface and starts the frames. */
    public void show() {
        try { cam.setPreviewDisplay(holder); cam.startPreview(); } catch (Exception ignored) { }
    }

    public void stopCam() {
        if (cam == null) return;
        try { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); } catch (Exception ignored) { }
        cam = null;
    }

    @Override public void surfaceCreated(SurfaceHolder h) { surface = true; if (cam != null) show(); }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { }
    @Override public void surfaceDestroyed(SurfaceHolder h) { surface = false; if (cam != null) cam.stopPreview(); }

    /** Decodes one preview frame (NV21: its first width×height bytes are the luminance). */
    @Override public void onPreviewFrame(byte[] data, Camera c) {
        if (done || data == null) return;
        String t = decode(data, c.getParameters().getPreviewSize());
        if (t == null) return;
        done = true;
        setResult(RESULT_OK, new Intent().putExtra("qr", t));
        stopCam();
        finish();
    }

    public String decode(byte[] data, Camera.Size s) {
        if (s == null || data.length < s.width * s.height) return null;
        try {
            Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, s.width, s.height, 0, 0, s.width, s.height, false))));
            return r.getText();
        } catch (Exception e) { return null; } finally { reader.reset(); }
    }
}
