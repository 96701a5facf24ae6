/*
 * Builds the settings screen entirely in code: onCreate sets up a scroll view around the vertical
 * column `col`, and build() clears and refills that column with cards made of tappable rows.
 * build() runs on every onResume, after a Drive sign-in, after the profile dialog's OK, and after
 * a new avatar is saved, so each of those shows fresh values from Store and DriveBackup. Most rows
 * open PageActivity with a page key. Others open dialogs for language, profile, donation and
 * logout, or start the Drive account picker. Profile and avatar changes are written through Store
 * and then announced over Net and Conn so that contacts get the new card.
 */
package com.prirorio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

public class SettingsActivity extends BaseAct {
    /**
     * Root column that build() empties and refills. It is created in onCreate, so build() must not
     * run before that.
     */
    LinearLayout col;
    /** Вхід у Google Drive для бекапу. */
    final ActivityResultLauncher<Intent> gLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The picker's result is reduced to an account email. A null email, for example
                // from a cancelled picker, only shows a failure toast.
                String email = DriveBackup.accountFrom(result.getData());
                if (email == null) {
                    Toast.makeText(this, R.string.nx_gdrive_failed, Toast.LENGTH_LONG).show();
                } else {
                    // The account is stored before a backup starts and before build() redraws the
                    // Drive card, so the card can show the new account and last-backup line.
                    DriveBackup.setAccount(email);
                    DriveBackup.nowAsync();
                    build();
                }
            });

    /**
     * Shortcut for a normal row; it passes danger = false.
     */
    public void row(LinearLayout c, int res, String label, boolean sep, Runnable r) {
        row(c, res, label, sep, false, r);
    }

    /**
     * Adds one row to card c: an optional 1dp divider, an icon from res, a label that takes the
     * remaining width, and a click handler that runs r. When danger is true, both the icon and the
     * label are red.
     */
    public void row(LinearLayout c, int res, String label, boolean sep, boolean danger, Runnable r) {
        // The divider goes above the row, so the first row of each card passes sep = false to
        // avoid a line at the card's top edge.
        if (sep) { View v = new View(this); v.setBackgroundColor(0xFF2C2C2C);
            c.addView(v, new LinearLayout.LayoutParams(-1, UI.dp(this, 1))); }
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UI.dp(this, 8), UI.dp(this, 18), UI.dp(this, 8), UI.dp(this, 18));
        // іконка в акцентному кольорі, червона — для «вийти»
        Icons ic = new Icons(this, res, danger ? 0xFFFF6B6B : UI.ACC);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(UI.dp(this, 22), UI.dp(this, 22));
        ip.rightMargin = UI.dp(this, 14); row.addView(ic, ip);
        // Width 0 with weight 1 lets the label fill the space between the icon and the row's right
        // padding.
        row.addView(UI.tv(this, label, 20, danger ? 0xFFFF6B6B : 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        row.setOnClickListener(v -> r.run()); UI.press(row);
        c.addView(row);
    }

    /** Вибір мови застосунку; {@code ""} = як у системі. */
    public static void showLangDialog(Activity a) {
        // codes and names are parallel arrays, and a chosen index is used in both. The two must
        // keep the same length and order. An empty code means the system language.
        String[] codes = {"", "uk", "en", "es", "fr", "zh", "ar", "ru", "de", "it", "pl", "pt",
                "tr", "nl", "cs", "ro", "bg", "el", "hu", "sv", "he", "hi", "ja", "ko",
                "vi", "id", "kk"};
        String[] names = {a.getString(R.string.system),
                "Українська","English","Español","Français","中文 (简体)","العربية","Русский",
                "Deutsch","Italiano","Polski","Português","Türkçe","Nederlands","Čeština",
                "Română","Български","Ελληνικά","Magyar","Svenska","עברית","हिन्दी","日本語","한국어",
                "Tiếng Việt","Bahasa Indonesia","Қазақша"};
        // If the stored code matches no entry, sel stays 0 and the dialog shows "system" as
        // selected.
        String cur = Store.s("lang", "");
        int sel = 0;
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(cur)) sel = i;
        new AlertDialog.Builder(a).setTitle(Icons.rich(a, "🌐  " + a.getString(R.string.language)))
                .setSingleChoiceItems(names, sel, (d, w) -> {
                    // The choice is saved first, and then MainActivity starts with NEW_TASK and
                    // CLEAR_TASK. This clears the task and restarts the app, and the saved
                    // language only takes effect on that restart.
                    Store.ps("lang", codes[w]);
                    d.dismiss();
                    // перезапуск, щоб застосувати мову
                    a.startActivity(new Intent(a, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    public void build() {
        // Every call starts from an empty column, so repeated calls do not duplicate cards.
        col.removeAllViews();
        col.addView(UI.header(this, getString(R.string.settings)));
        // Профіль: аватар, ім'я, bio
        LinearLayout card = UI.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(UI.dp(this, 18), UI.dp(this, 18), UI.dp(this, 18), UI.dp(this, 18));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(UI.dp(this, 72), UI.dp(this, 72));
        ap.rightMargin = UI.dp(this, 18);
        card.addView(UI.avatar(this, Store.name(), 72, true, false), ap);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(UI.tv(this, Store.name(), 30, 0xFFFFFFFF, true));
        String bio = Store.bio();
        // An empty bio shows the accent-coloured profile label as a prompt in its place.
        texts.addView(bio.isEmpty() ? UI.tv(this, getString(R.string.profile), 18, UI.ACC, false)
                : UI.tv(this, bio, 16, 0xFF9A9A9A, false));
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        // Tapping anywhere on the profile card opens the edit dialog.
        card.setOnClickListener(v -> profile());
        col.addView(card);

        LinearLayout inv = UI.card(this);
        // The invite row shows a QR code built from the user's name and the link Store.myLink
        // returns for "mnm2".
        row(inv, 44, getString(R.string.invite), false, () ->
                Qr.show(SettingsActivity.this, Store.name(), Store.myLink("mnm2")));
        col.addView(inv);

        // Зв'язок та інші розділи налаштувань
        LinearLayout conn = UI.card(this);
        row(conn, 46, getString(R.string.connection), false, () -> page("connection"));
        row(conn, 32, getString(R.string.mesh), true, () -> page("mesh"));
        row(conn, 66, getString(R.string.route), true, () -> page("route"));
        row(conn, 38, getString(R.string.privacy), true, () -> page("privacy"));
        row(conn, 42, Tx.s(this, "Використання пам'яті", "Storage Usage"), true, () -> page("storage"));
        row(conn, 39, getString(R.string.notifications), true, () -> page("notifications"));
        row(conn, 57, getString(R.string.appearance), true, () -> page("appearance"));
        row(conn, 49, getString(R.string.language), true, () -> langDialog());
        row(conn, 47, getString(R.string.devices), true, () -> page("devices"));
        col.addView(conn);

        // Допомога
        LinearLayout sup = UI.card(this);
        row(sup, 59, getString(R.string.help), false, () -> page("help"));
        row(sup, 50, getString(R.string.faq), true, () -> page("faq"));
        // The donate row is added only when Donate.available() is true, so the help card has
        // either two or three rows.
        if (Donate.available())
            row(sup, 25, getString(R.string.donate), true, () -> Donate.show(this));
        col.addView(sup);

        // Резервне копіювання в Google Drive, якщо воно підтримується
        if (DriveBackup.supported()) {
            LinearLayout gd = UI.card(this);
            // The Drive row's label shows either the linked account or the "off" text. Tapping it
            // always starts the account chooser through gLauncher, whose callback then redraws
            // this screen.
            row(gd, 67, getString(R.string.nx_gdrive_title) + ": "
                            + (DriveBackup.enabled() ? DriveBackup.account()
                                    : getString(R.string.nx_gdrive_off)),
                    false, () -> DriveBackup.choose(this, gLauncher));
            // The second row, which shows the last backup time and starts a manual backup, exists
            // only while backup is enabled.
            if (DriveBackup.enabled()) {
                long last = DriveBackup.lastOk();
                // A lastOk of 0 is taken to mean no backup has succeeded yet. Any other value is
                // formatted as a short local date and time in milliseconds.
                String ls = last == 0 ? getString(R.string.nx_gdrive_never)
                        : getString(R.string.nx_gdrive_last,
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                                .format(new Date(last)));
                // Tapping runs a backup in the background and shows a toast right away. The time
                // on this row only changes on the next build(), for example on resume.
                row(gd, 56, ls, true, () -> {
                    DriveBackup.nowAsync();
                    Toast.makeText(SettingsActivity.this, R.string.nx_gdrive_started,
                            Toast.LENGTH_SHORT).show();
                });
            }
            col.addView(gd);
        }

        // Вийти — останній, окремою червоною карткою
        LinearLayout out = UI.card(this);
        // Logout asks for confirmation first, and only the positive button calls Auth.logout().
        row(out, 54, getString(R.string.nx_logout), false, true, () -> {
            new AlertDialog.Builder(SettingsActivity.this).setMessage(R.string.nx_logout_q)
                    .setPositiveButton(R.string.nx_logout, (d, w) -> Auth.logout())
                    .setNegativeButton(R.string.cancel, null).show();
        });
        col.addView(out);

        TextView v = UI.tv(this, "Nortix Talk+ v2.2.17", 13, 0xFF9A9A9A, false);
        v.setGravity(Gravity.CENTER); v.setPadding(0, UI.dp(this, 12), 0, UI.dp(this, 20));
        col.addView(v);
    }

    /** Мова з окремим списком (одне натискання). Застосовується при перезапуску. */
    public void langDialog() {
        // Instance wrapper so that rows can open the static dialog with this activity as its
        // context.
        showLangDialog(this);
    }

    @Override public void onCreate(Bundle b) {
        // Store is initialised before any layout code, because build() reads from Store.
        super.onCreate(b); Store.init(this);
        ScrollView sc = new ScrollView(this); sc.setBackgroundColor(UI.BG);
        col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this, 16); col.setPadding(p, p, p, p);
        // onCreate does not call build(). The first fill happens in onResume, which also refreshes
        // the screen on return from PageActivity.
        sc.addView(col); setContentView(sc);
    }

    @Override public void onResume() { super.onResume(); build(); }

    /**
     * The string p is passed as the "p" extra, which PageActivity uses to pick its content.
     */
    public void page(String p) { startActivity(new Intent(this, PageActivity.class).putExtra("p", p)); }

    /**
     * Builds the profile edit dialog. Nothing is saved until OK is pressed, but the photo button
     * saves the avatar right away through pickAv.
     */
    public void profile() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this, 20); l.setPadding(p, p, p, p);
        EditText name = new IncogEdit(this); name.setText(Store.name());
        name.setSingleLine(true); name.setHint(R.string.name); l.addView(name);
        EditText bioEt = new IncogEdit(this); bioEt.setText(Store.bio());
        bioEt.setHint(R.string.bio_hint); bioEt.setMaxLines(3);
        // The bio is capped at 70 characters while typing, matching the 70 passed to the bio_info
        // hint below it.
        bioEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
        l.addView(bioEt);
        TextView binfo = UI.tv(this, getString(R.string.bio_info, 70), 12, 0xFF9A9A9A, false);
        binfo.setPadding(UI.dp(this, 4), UI.dp(this, 2), 0, UI.dp(this, 10));
        l.addView(binfo);
        TextView id = UI.tv(this, "ID: " + Store.id(), 13, 0xFF9A9A9A, false);
        l.addView(id);
        View pv = UI.btn(this, getString(R.string.change_photo), false); l.addView(pv);
        // Opens the system content picker for any image type. The chosen Uri arrives in
        // saveAvatar.
        pv.setOnClickListener(vv -> pickAv.launch("image/*"));
        new AlertDialog.Builder(this).setTitle(R.string.profile).setView(l)
                .setPositiveButton("OK", (d, w) -> {
                    // The name is trimmed, and an empty result leaves the stored name unchanged.
                    String n = name.getText().toString().trim();
                    String oldName = Store.name(), oldBio = Store.bio();
                    // The old values are captured before saving, so the change check below
                    // compares the stored results against them.
                    String bio = Store.cleanBio(bioEt.getText().toString());
                    // Only the name write depends on the if. setBio runs every time, even when the
                    // name was empty.
                    if (!n.isEmpty()) Store.setName(n); Store.setBio(bio);
                    // Контакти тримають стару копію імені/bio — розсилаємо оновлену картку,
                    // а в режимі пошуку «all» ще й публікуємо її.
                    if (!Store.name().equals(oldName) || !bio.equals(oldBio)) {
                        // Runs only when the name or bio actually changed, so pressing OK without
                        // edits sends nothing.
                        Net.announce();
                        Conn.sendCardAsync();
                        if (Store.findMode().equals("all")) Net.publishMe(false);
                    }
                    // Redraws the settings so the profile card shows the saved values.
                    build(); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Registered as a field initialiser, so it exists before the activity starts, as the result
     * API requires.
     */
    ActivityResultLauncher<String> pickAv = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> saveAvatar(uri));
    public void saveAvatar(Uri uri) {
        // A null Uri means the picker was cancelled, and nothing changes.
        if (uri == null) return;
        try {
            // inSampleSize 2 decodes at about half width and half height to save memory before
            // cropping.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 2;
            Bitmap bmp; try (java.io.InputStream in = getContentResolver().openInputStream(uri)) { bmp = BitmapFactory.decodeStream(in, null, o); }
            // Crops a centred square using the shorter side. For example, a 1000x750 decoded image
            // gives s = 750 and a crop at x = 125, y = 0.
            int s = Math.min(bmp.getWidth(), bmp.getHeight());
            Bitmap sq = Bitmap.createBitmap(bmp, (bmp.getWidth()-s)/2, (bmp.getHeight()-s)/2, s, s);
            // The square is then scaled to 256x256 whatever its size, so small images are scaled
            // up.
            bmp = Bitmap.createScaledBitmap(sq, 256, 256, true);
            // Overwrites avatar.png in the app's private files directory as a PNG; the quality
            // value of 100 has no effect on PNG.
            try (FileOutputStream fo = new FileOutputStream(new File(getFilesDir(), "avatar.png"))) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fo); }
            // If decodeStream returns null for an unreadable image, getWidth throws. That
            // exception is caught below and shows the no_photo toast, so the screen is not
            // rebuilt.
            build();
            // Announced after the file is written, so that peers can be told about the new avatar;
            // the name and bio are unchanged here.
            Net.announce();
        } catch (Exception e) { Toast.makeText(this, R.string.no_photo, Toast.LENGTH_SHORT).show(); }
    }
}
