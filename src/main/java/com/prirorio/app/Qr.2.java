package com.prirorio.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

// QR generator (ZXing, local) with a dialog to copy or share the encoded text.
public class Qr {
    // Click handlers dispatched from Qr$$ExternalSyntheticLambda0.
    public static void $r8$lambda$PNF8_cbhR_ZFCduSw3Cv_Wpq1Zs(Activity a, String data, View v) {
        // Sends the encoded text as plain text through the system chooser.
        a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, data), null));
    }

    /**
     * Copies the encoded text to the clipboard under the label "mNm".
     */
    public static void $r8$lambda$mTK5kC5y8eTgn4uHCHxkUC7jIAs(Activity a, String data, View v) {
        ((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("mNm", data));
    }

    /**
     * Returns a size by size bitmap, one pixel per matrix cell, black where set; for example 700
     * gives 490,000 setPixel calls.
     */
    public static Bitmap bmp(String s, int size) throws WriterException {
        BitMatrix m = new QRCodeWriter().encode(s, BarcodeFormat.QR_CODE, size, size);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) b.setPixel(x, y, m.get(x,y)?Color.BLACK:Color.WHITE);
        return b;
    }
    public static void show(Activity a, String title, String data) {
        try {
            LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
            int p = UI.dp(a, 16); col.setPadding(p,p,p,p);
            // Encoding happens before any dialog is built, so the dialog appears only if encoding
            // succeeded.
            ImageView iv = new ImageView(a); iv.setImageBitmap(bmp(data, 700));
            iv.setBackgroundColor(Color.WHITE); iv.setPadding(p/2,p/2,p/2,p/2);
            col.addView(iv, new LinearLayout.LayoutParams(-1, UI.dp(a, 300)));
            Button cp = UI.btn(a, a.getString(R.string.copy), false);
            Button sh = UI.btn(a, a.getString(R.string.share), true);
            cp.setOnClickListener(v -> ((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("mNm", data)));
            sh.setOnClickListener(v -> a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, data), null)));
            col.addView(cp); col.addView(sh);
            new AlertDialog.Builder(a).setTitle(title).setView(col).show();
        } catch (Exception e) { }
    }
}
