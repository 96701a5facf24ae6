/*
 * Robolectric tests that drive three media flows through real activities and check the stored
 * results: a picked photo is cropped, filtered, captioned and posted as a story; the story viewer
 * steps through stories on its own timers; a scanned QR link opens a chat with its account.
 * Activity results are never delivered on their own, so each test finds the launched intent with
 * started() and hands a result back through receiveResult. item() and edit() work on whichever
 * alert dialog is newest. frame() builds the camera preview bytes the scanner decodes.
 */
package com.prirorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The media jobs: a photo story through the editor, the story viewer, and a scanned QR link opening its chat. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** The next intent a started for a result that is k's (or, k null, a content pick); others are skipped. */
    static ShadowActivity.IntentForResult started(Activity a, String k) {
        // A one-element array lets the lambda set the match, since a captured local must stay
        // effectively final.
        ShadowActivity.IntentForResult[] r = {null};
        Harness.until(() -> {
            // Drains the started-for-result queue until a match is found; non-matching intents are
            // consumed and lost, and those queued after the match stay for a later call.
            for (ShadowActivity.IntentForResult i; r[0] == null && (i = shadowOf(a).getNextStartedActivityForResult()) != null; )
                if (k == null ? Intent.ACTION_GET_CONTENT.equals(i.intent.getAction())
                        : i.intent.getComponent() != null && k.equals(i.intent.getComponent().getClassName())) r[0] = i;
            // Returning false makes Harness.until try again, because the launch can follow
            // asynchronous work.
            return r[0] != null;
        });
        return r[0];
    }

    /**
     * Always acts on the most recently created dialog, so an older dialog still showing is never
     * the target.
     */
    static void item(int i) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); }

    /**
     * Depth-first search in child order; it returns the first EditText found, or null when the
     * tree has none.
     */
    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i)); if (e != null) return e;
        }
        return null;
    }

    @Test public void photoStoryIsEditedPostedAndShownInTheStrip() throws Exception {
        MainActivity m = Harness.signUp();
        File pic = new File(m.getCacheDir(), "pick.jpg");
        // A single-colour 480x320 image written as a JPEG at quality 90, so the pick can return a
        // real file Uri.
        Bitmap src = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888); src.eraseColor(0xFF3366CC);
        try (FileOutputStream o = new FileOutputStream(pic)) { src.compress(Bitmap.CompressFormat.JPEG, 90, o); }

        m.myStoryHolder.getChildAt(0).performClick();      // no story yet: photo or text
        // Item 0 of the photo-or-text choice.
        item(0);
        ShadowActivity.IntentForResult pick = started(m, null);
        // The picked file goes back as the content pick's result, which makes MainActivity launch
        // the editor.
        shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        ShadowActivity.IntentForResult edit = started(m, PhotoEditActivity.class.getName());

        // The editor is built from the very intent MainActivity launched, so it receives the same
        // extras.
        PhotoEditActivity pe = Robolectric.buildActivity(PhotoEditActivity.class, edit.intent).setup().get();
        Harness.click(pe, "1:1");                                        // crop
        Harness.click(pe, pe.getString(R.string.filters));
        Harness.click(pe, pe.getString(R.string.filter_bw));
        Harness.click(pe, "Aa");
        Harness.click(pe, "+ Aa");
        edit(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText("Hello");
        // Confirming the text dialog adds "Hello" as a text layer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.click(pe, pe.getString(R.string.emoji));
        Harness.click(pe, "😀");
        assertEquals(1, pe.ev.stickers.size());
        // Undo removes only the latest change, the sticker; the text and the black-and-white
        // filter stay, as the next asserts check.
        Harness.click(pe, "↶");                                          // undo the sticker
        assertTrue(pe.ev.stickers.isEmpty());
        assertEquals("Hello", pe.ev.texts.get(0).s);
        assertTrue(pe.ev.presetFilter != null);
        Harness.click(pe, "\u2714");
        Harness.until(pe::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pe).getResultCode());
        Intent res = shadowOf(pe).getResultIntent();
        // inJustDecodeBounds reads only the image size from the "out" file, without decoding
        // pixels.
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(res.getStringExtra("out"), o);
        assertEquals(320, o.outWidth);                                   // the square crop of 480x320
        assertEquals(320, o.outHeight);

        // The editor's result is passed back to MainActivity, which then saves the story.
        shadowOf(m).receiveResult(edit.intent, Activity.RESULT_OK, res);
        // Saving is asynchronous, so the test waits for the story list to fill.
        Harness.until(() -> !Store.storiesOf(Store.id()).isEmpty());
        JSONObject s = Store.storiesOf(Store.id()).get(0);
        assertEquals("img", s.optString("k"));
        assertTrue(Store.mediaFile(s.getString("id")).length() > 0);
        Harness.until(() -> {                               // the head now offers the own story to view
            // Dismissing the previous dialog keeps each retry reading a freshly opened one; three
            // items replace the two of the earlier choice.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            m.myStoryHolder.getChildAt(0).performClick();
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 3;
        });
    }

    @Test public void storyViewerPlaysEachStoryInTurnAndClosesAfterTheLast() throws Exception {
        Harness.server();
        Store.init(RuntimeEnvironment.getApplication());
        java.util.List<JSONObject> seq = new java.util.ArrayList<>();
        for (String t : new String[]{"one", "two"}) seq.add(new JSONObject().put("id", t).put("au", Store.id()).put("text", t));
        // Two text stories by the own account, shown in order "one" then "two".
        Stories.Viewer v = new Stories.Viewer(Robolectric.buildActivity(Activity.class).setup().get(), seq);
        v.start();
        // Advancing the main looper by 7 seconds lets the first story's timer run out, moving the
        // viewer to index 1; the next 7 seconds pass the last story, and the dialog closes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        assertEquals(1, v.idx);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        assertFalse(v.dlg.isShowing());
    }

    /** A 640x480 NV21 preview frame: white, with the code's modules black (turned a quarter turn `turns` times) when text is given. */
    static byte[] frame(String text, int turns) throws Exception {
        // NV21 size is w*h luma bytes plus w*h/2 interleaved chroma: 307200 + 153600 = 460800
        // bytes.
        int w = 640, h = 480; byte[] f = new byte[w * h * 3 / 2];
        // Luma 255 is white and chroma 128 is neutral, giving a plain white frame with no colour.
        Arrays.fill(f, (byte) 255); Arrays.fill(f, w * h, f.length, (byte) 128);
        if (text != null) {
            BitMatrix q = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
            for (int k = 0; k < turns; k++) q.rotate90();
            // Offsets 140 and 60 centre the 360x360 code: (640-360)/2 and (480-360)/2; a black
            // module sets luma to 0.
            for (int y = 0; y < 360; y++) for (int x = 0; x < 360; x++) if (q.get(x, y)) f[(y + 60) * w + x + 140] = 0;
        }
        return f;
    }

    @Test public void scannedLinkOfAnotherAccountOpensItsChat() throws Exception {
        Harness.signUp();
        // The link and id come from the first account, which the second account will scan.
        String link = Store.myLink("mnm2"), other = Store.id();
        Auth.logout();
        Harness.until(() -> !Auth.loggedIn());
        MainActivity m = Harness.signUp();
        m.menu();
        // Item 1 of the main menu opens the scanner.
        item(1);                                             // scan
        ShadowActivity.IntentForResult scan = started(m, QrScanActivity.class.getName());
        // Camera permission is granted before the scanner is built, so setup finds it already
        // held.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrScanActivity q = Robolectric.buildActivity(QrScanActivity.class, scan.intent).setup().get();
        // A frame with no code must leave the scanner open.
        shadowOf(q.cam).invokePreviewCallback(frame(null, 0));
        assertFalse(q.isFinishing());                        // no code: keeps scanning
        // ZXing's finder misses about 2 % of perfect codes held one way up (the link's keys are
        // random), so the camera turns as a hand does until a frame reads.
        for (int turns = 0; turns < 4 && !q.isFinishing(); turns++) shadowOf(q.cam).invokePreviewCallback(frame(link, turns));
        assertTrue(q.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        // The scanner's result goes back to MainActivity, which opens the chat and pairs with the
        // scanned account.
        shadowOf(m).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(q).getResultIntent());
        Intent chat = Harness.next(ChatActivity.class);
        assertEquals(other, chat.getStringExtra("id"));
        assertTrue(Store.isPaired(other));
    }
}
