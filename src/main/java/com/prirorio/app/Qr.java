/*
 * Turns text into a QR code bitmap and shows it in a dialog with copy and share actions. bmp
 * encodes the text with ZXing into a square matrix and paints each cell as one black or white
 * pixel. show renders a 700-pixel code into the dialog. Copy puts the PNG on the clipboard as a
 * FileProvider URI and falls back to plain text; share sends only the text.
 */
package com.prirorio.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

public class Qr {
    // Click handlers dispatched from Qr$$ExternalSyntheticLambda0.
    public static void shareText(Activity a, String data, android.view.View v) {
        // Sends the encoded text as plain text through the system chooser.
        a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, data), null));
    }

    /**
     * Copies the encoded text to the clipboard under the label "mNm".
     */
    public static void copyText(Activity a, String data, android.view.View v) {
        ((ClipboardManager)a.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("mNm", data));
    }

    /**
     * s is both the width and the height in pixels; encode throws WriterException for text it
     * cannot encode, and show catches that.
     */
    public static Bitmap bmp(String t, int s) throws WriterException {
        BitMatrix m = new QRCodeWriter().encode(t, BarcodeFormat.QR_CODE, s, s);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        // One matrix cell maps to one opaque pixel: set cells black, clear cells white.
        for (int x = 0; x < s; x++) for (int y = 0; y < s; y++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return b;
    }

    public static void show(Activity a, String title, String text) {
        try {
            android.widget.LinearLayout box = new android.widget.LinearLayout(a);
            box.setOrientation(android.widget.LinearLayout.VERTICAL);
            int p = UI.dp(a, 16);
            box.setPadding(p, p, p, p);

            android.widget.ImageView iv = new android.widget.ImageView(a);
            // The 700-pixel bitmap is scaled down into a view 300dp tall.
            iv.setImageBitmap(bmp(text, 700));
            // The white background and padding keep a light margin around the code so it stays
            // scannable on a dark theme.
            iv.setBackgroundColor(0xFFFFFFFF);
            iv.setPadding(p / 2, p / 2, p / 2, p / 2);
            box.addView(iv, new android.widget.LinearLayout.LayoutParams(-1, UI.dp(a, 300)));

            Button copyBtn = UI.btn(a, a.getString(R.string.copy), false);
            Button shareBtn = UI.btn(a, a.getString(R.string.share), true);

            // Copy saves QR to cache and copies the FILE as clipboard URI
            copyBtn.setOnClickListener(v -> {
                try {
                    // The code is rendered again rather than reusing the displayed bitmap; the
                    // millisecond timestamp gives each copy its own cache file.
                    Bitmap bmpData = bmp(text, 700);
                    File cacheFile = new File(a.getCacheDir(), "qr_" + System.currentTimeMillis() + ".png");
                    FileOutputStream out = new FileOutputStream(cacheFile);
                    bmpData.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    // getUriForFile throws IllegalArgumentException when no provider with this
                    // authority covers the cache directory, and that falls through to the text
                    // copy below.
                    android.net.Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".files", cacheFile);
                    ClipData clip = ClipData.newUri(a.getContentResolver(), "QR Code", uri);
                    ((ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
                    android.widget.Toast.makeText(a, R.string.qr_copied, android.widget.Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    // fallback to text copy
                    ((ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("mNm", text));
                    // The text-only copy uses a different toast message from the image copy, so
                    // the user can tell which one happened.
                    android.widget.Toast.makeText(a, R.string.copied, android.widget.Toast.LENGTH_SHORT).show();
                }
            });

            // The share action sends the text itself, not the image; passing null as the chooser
            // title shows no title.
            shareBtn.setOnClickListener(v -> a.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text), null)));

            box.addView(copyBtn);
            box.addView(shareBtn);

            // The dialog has no buttons of its own and closes through the default back or
            // outside-touch handling.
            new AlertDialog.Builder(a).setTitle(title).setView(box).show();
        } catch (Exception e) {
            android.widget.Toast.makeText(a, "QR?", android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
