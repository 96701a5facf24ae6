/*
 * Backup of the account to a Drive file store. The snapshot is Transfer's, sealed with a key derived
 * from the sign-in password (setKey), so a restore on another identity needs that password. The
 * account is chosen with the framework's account chooser (AccountManager, type com.google); the
 * file store is reached over HTTP at the address in the connection setting (SharedPreferences
 * "srv", string "drive", beside Conn's host/port/pin, so a reset or a restore keeps it); empty means
 * backup is not supported and the backup step and row stay hidden. Device-bound state lives in
 * nx_* keys, which Transfer leaves out of every snapshot.
 */
package com.prirorio.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DriveBackup {
    static final String ACC = "nx_gacc", KEY = "nx_gkey", OK = "nx_gok";
    /** Last failure, "" after a good backup. */
    public static volatile String lastErr = "";
    static volatile boolean due;
    static final Object RUN = new Object();
    /** A change waits this long before it is backed up on its own. */
    static final long DELAY = 10 * 60_000L;

    public static boolean supported() { return Store.p != null && !url().isEmpty(); }
    static String url() { return Store.ctx == null ? "" : Store.ctx.getSharedPreferences("srv", 0).getString("drive", ""); }
    public static boolean enabled() { return supported() && !account().isEmpty(); }
    public static String account() { return Store.s(ACC, ""); }
    public static void setAccount(String a) { Store.p.edit().putString(ACC, a).commit(); }
    public static long lastOk() { return Store.p.getLong(OK, 0L); }

    /** Opens the framework's account chooser; the result comes back through the launcher. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void choose(Activity a, ActivityResultLauncher l) {
        l.launch(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null));
    }

    public static String accountFrom(Intent data) {
        String n = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (n == null || n.isEmpty()) { lastErr = "no account"; return null; }
        lastErr = "";
        return n;
    }

    /** Derives the backup key from the sign-in password with a fresh salt (slow: off the UI thread). */
    public static void setKey(String pw) {
        try {
            byte[] salt = new byte[16]; new java.security.SecureRandom().nextBytes(salt);
            byte[] k = Transfer.key(pw, salt), sk = new byte[48];
            System.arraycopy(salt, 0, sk, 0, 16); System.arraycopy(k, 0, sk, 16, 32);
            Store.p.edit().putString(KEY, Crypto.b64(sk)).commit();
        } catch (Exception e) { lastErr = String.valueOf(e); }
    }

    /** Marks the backup due; called inside Store's locks, so it only sets a flag and posts a timer. */
    public static void touch() {
        if (due) return;
        due = true;
        new Handler(Looper.getMainLooper()).postDelayed(DriveBackup::runScheduled, DELAY);
    }

    public static void runScheduled() { if (due && enabled()) nowAsync(); }

    public static void nowAsync() { new Thread(DriveBackup::runBackup).start(); }

    /** Seals the current snapshot and uploads it; the outcome is in lastOk and lastErr. */
    public static void runBackup() {
        synchronized (RUN) {
            try {
                String acc = account(), sk = Store.s(KEY, "");
                if (!enabled() || sk.isEmpty()) throw new IllegalStateException("backup is off");
                due = false;
                byte[] k = Crypto.unb64(sk);
                byte[] blob = Transfer.exportKey(java.util.Arrays.copyOfRange(k, 16, 48),
                        java.util.Arrays.copyOf(k, 16), false);
                HttpURLConnection c = open(acc, "PUT");
                c.setDoOutput(true); c.setFixedLengthStreamingMode(blob.length);
                try (OutputStream o = c.getOutputStream()) { o.write(blob); }
                if (c.getResponseCode() / 100 != 2) throw new IOException("drive " + c.getResponseCode());
                c.disconnect();
                Store.p.edit().putLong(OK, System.currentTimeMillis()).commit();
                lastErr = "";
            } catch (Exception e) { due = true; lastErr = String.valueOf(e.getMessage()); }
        }
    }

    /** The account's backup, or null when it has none. */
    public static byte[] download(String account) throws IOException {
        HttpURLConnection c = open(account, "GET");
        int code = c.getResponseCode();
        if (code == 404) { c.disconnect(); return null; }
        if (code / 100 != 2) throw new IOException("drive " + code);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        } finally { c.disconnect(); }
    }

    static HttpURLConnection open(String account, String method) throws IOException {
        String base = url();
        if (base.isEmpty()) throw new IOException("no drive");
        HttpURLConnection c = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/files/"
                + URLEncoder.encode(account, "UTF-8") + "/backup.bin").openConnection();
        c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(30000);
        return c;
    }
}
