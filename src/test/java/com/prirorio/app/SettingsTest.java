/*
 * Each test signs up a fresh account with Harness.signUp, opens settings by tapping the user's
 * name on the home screen, and drives the screen through its dialogs, borrowing PageTest's dialog
 * helpers and MediaTest's picker lookup. Results are checked where they land: in Store values, on
 * the home screen after refresh, in files under the app's directories, in started intents, and,
 * for the name, in the server's lookup by email.
 */
package com.prirorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as the home screen opens it: profile name and avatar, invite, language, donate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Resetting after every test keeps a language chosen in one test from changing the strings
     * another test looks up by text.
     */
    @After public void locale() { Locale.setDefault(Locale.US); } // BaseAct.loc sets the process default

    /** Taps the title block (the user's name) on the home screen; returns the settings it opens. */
    static SettingsActivity settings(MainActivity home) {
        // Harness.click finds the view by its text, so this relies on Store.name() being shown on
        // home; the intent it starts is then built into a running SettingsActivity.
        Harness.click(home, Store.name());
        return Robolectric.buildActivity(SettingsActivity.class, Harness.next(SettingsActivity.class)).setup().get();
    }

    /**
     * Clicks the view in d's window found by text t, then drains the main looper so the click's
     * effects have run.
     */
    static void press(AlertDialog d, String t) {
        Harness.find(d.getWindow().getDecorView(), t).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The bitmap an image view shows. */
    static Bitmap shown(android.view.View v) {
        // Assumes an ImageView holding a BitmapDrawable; any other view or drawable throws
        // ClassCastException.
        return ((android.graphics.drawable.BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    @Test public void newNameAndBioReachHomeAndTheServerCard() throws Exception {
        MainActivity home = Harness.signUp();
        SettingsActivity s = settings(home);
        // Sign-up names the account "Tester", so tapping that text opens the profile editor, which
        // PageTest.fill completes.
        Harness.click(s, "Tester");
        PageTest.fill("Alice", "  out\n\n\nfishing  ");
        assertEquals("Alice", Store.name());
        // The bio is kept after Store.cleanBio, so the test compares against that rather than the
        // raw text with its spaces and blank lines.
        assertEquals(Store.cleanBio("  out\n\n\nfishing  "), Store.bio());
        assertNotNull(Harness.find(s.getWindow().getDecorView(), Store.bio()));
        home.refresh();
        assertEquals("Alice", home.nameTv.getText().toString());
        // The server's copy changes later, so until polls the lookup by the sign-up email until
        // its n field reads the new name.
        Harness.until(() -> "Alice".equals(Conn.lookup(Collections.singletonList(Harness.lastEmail)).optJSONObject(0).optString("n")));
    }

    @Test public void pickedPhotoBecomesTheAvatarSquare() throws Exception {
        MainActivity home = Harness.signUp();
        SettingsActivity s = settings(home);
        File pic = new File(s.getCacheDir(), "me.jpg");
        // A 1000x600 source is wider than tall, so the 256x256 checks below show the avatar is
        // made square at a fixed 256 pixels.
        Bitmap src = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888); src.eraseColor(0xFFCC3366);
        try (FileOutputStream o = new FileOutputStream(pic)) { src.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        Harness.click(s, "Tester");
        press(PageTest.dlg(), s.getString(R.string.change_photo));
        // The picker result carries a file URI to that JPEG, and the screen writes avatar.png in
        // the files directory.
        shadowOf(s).receiveResult(MediaTest.started(s, null).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        File av = new File(s.getFilesDir(), "avatar.png");
        Bitmap b = BitmapFactory.decodeFile(av.getPath());
        assertEquals(256, b.getWidth());
        assertEquals(256, b.getHeight());
        // Both the settings header and the home screen's own story circle show the new 256-pixel
        // bitmap, the home screen only after refresh.
        assertEquals(256, shown(((android.view.ViewGroup) s.col.getChildAt(1)).getChildAt(0)).getWidth());
        home.refresh();
        assertEquals(256, shown(((android.view.ViewGroup) home.myStoryHolder.getChildAt(0)).getChildAt(0)).getWidth());
    }

    @Test public void languageSwitchRestartsTheScreensInTheChosenLanguage() {
        MainActivity home = Harness.signUp();
        SettingsActivity s = settings(home);
        // Under the default US locale the labels are English.
        assertNotNull(Harness.find(s.getWindow().getDecorView(), "Storage Usage"));
        Harness.click(s, s.getString(R.string.language));
        shadowOf(PageTest.dlg()).clickOnItem(1); // Українська
        Intent restart = Harness.next(MainActivity.class);
        // The restart clears the task so that no screen keeps the old language, and the new
        // MainActivity's resources report the uk locale.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity uk = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("uk", uk.getResources().getConfiguration().getLocales().get(0).getLanguage());
        SettingsActivity s2 = settings(uk);
        assertNotNull(Harness.find(s2.getWindow().getDecorView(), "Використання пам'яті"));
        assertNotNull(Harness.find(s2.getWindow().getDecorView(), "Мова"));
        Harness.click(s2, "Мова");
        // From Ukrainian on to German: the test expects the German label for language while the
        // storage label stays in English.
        shadowOf(PageTest.dlg()).clickOnItem(8); // Deutsch
        MainActivity de = Robolectric.buildActivity(MainActivity.class, Harness.next(MainActivity.class)).setup().get();
        SettingsActivity s3 = settings(de);
        assertNotNull(Harness.find(s3.getWindow().getDecorView(), "Sprache"));
        assertNotNull(Harness.find(s3.getWindow().getDecorView(), "Storage Usage"));
    }

    @Test public void donateOpensThePaymentPageForTheChosenSum() {
        MainActivity home = Harness.signUp();
        SettingsActivity s = settings(home);
        Harness.click(s, s.getString(R.string.donate));
        AlertDialog d = PageTest.dlg();
        // A preset sum closes the dialog and starts DonateActivity with an https URL ending in
        // a=200, which its web view then loads unchanged.
        press(d, "200 ₴");
        assertFalse(d.isShowing());
        Intent page = Harness.next(DonateActivity.class);
        assertTrue(page.getStringExtra("u").startsWith("https://") && page.getStringExtra("u").endsWith("a=200"));
        DonateActivity w = Robolectric.buildActivity(DonateActivity.class, page).setup().get();
        assertEquals(page.getStringExtra("u"), shadowOf(w.wv).getLastLoadedUrl());
        // a typed sum: nothing below 1 passes
        Harness.click(s, s.getString(R.string.donate));
        d = PageTest.dlg();
        // A typed 0 is refused with the donate_other toast and the dialog stays open; 150 passes
        // and ends the URL in a=150.
        PageTest.fields(d).get(0).setText("0");
        press(d, s.getString(R.string.donate_go));
        assertEquals(s.getString(R.string.donate_other), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        PageTest.fields(d).get(0).setText("150");
        press(d, s.getString(R.string.donate_go));
        assertTrue(Harness.next(DonateActivity.class).getStringExtra("u").endsWith("a=150"));
        // only an https page is shown
        assertTrue(Robolectric.buildActivity(DonateActivity.class, new Intent().putExtra("u", "http://example.org/")).setup().get().isFinishing());
    }

    @Test public void inviteShowsMyLinkAsQrAndSharesIt() throws Exception {
        SettingsActivity s = settings(Harness.signUp());
        Harness.click(s, s.getString(R.string.invite));
        AlertDialog d = PageTest.dlg();
        Bitmap q = null;
        // Keeps the last ImageView in the dialog that has a drawable, taken to be the code.
        for (ImageView v : Harness.all(d.getWindow().getDecorView(), ImageView.class, new java.util.ArrayList<>())) if (v.getDrawable() != null) q = shown(v);
        String link = null;
        // a code that does not read is turned (Harness.quarterTurn)
        for (int turns = 0; link == null; turns++) {
            // Each attempt copies the bitmap's pixels into an int array for zxing.
            int[] px = new int[q.getWidth() * q.getHeight()];
            q.getPixels(px, 0, q.getWidth(), 0, 0, q.getWidth(), q.getHeight());
            try {
                link = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                        new com.google.zxing.RGBLuminanceSource(q.getWidth(), q.getHeight(), px)))).getText();
            } catch (com.google.zxing.NotFoundException e) {
                // Attempts run for turns 0 to 3, so four orientations are tried before the
                // NotFoundException is rethrown.
                if (turns == 3) throw e;
                q = Harness.quarterTurn(q);
            }
        }
        // The link is colon-separated: first mnm2, then a base64 public key whose derived ID must
        // be this account's.
        String[] p = link.split(":");
        assertEquals("mnm2", p[0]);
        assertEquals(Store.id(), Crypto.idOf(Crypto.unb64(p[1])));
        press(d, s.getString(R.string.share));
        Intent c;
        // Other started activities are skipped until the chooser, whose wrapped intent carries the
        // link as its text.
        do c = shadowOf(s).getNextStartedActivity(); while (c != null && !Intent.ACTION_CHOOSER.equals(c.getAction()));
        assertEquals(link, ((Intent) c.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
