/*
 * Packs the app's shared preferences and a fixed set of image files from the files directory into
 * one JSON snapshot, seals it with AES-GCM under a password-stretched key, and restores such a
 * snapshot in imp. export draws a random salt, derives the key through key, and passes both to
 * exportKey, which writes magic, salt, IV and ciphertext in that order. imp reads those parts back
 * at the same fixed offsets. It then wipes the preferences and the matching files before writing
 * the snapshot's, re-applies this device's lock values, and drops cached sessions, avatars and
 * theme so they reload.
 */
package com.prirorio.app;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted snapshot of local settings and files, for moving them to another
 * device.
 *
 * Format: magic | 16B salt | 12B iv | AES-GCM ciphertext of the snapshot
 * json (magic as AAD), the password stretched by PBKDF2.
 */
public class Transfer {
    static final int MIN_PW = 8;
    /**
     * These four bytes lead every blob and are also fed to GCM as AAD, so imp rejects foreign data
     * at its first check.
     */
    static final byte[] MAGIC = {76, 81, 88, 49};

    /** Exports all transferable settings and files, sessions included. */
    public static byte[] export(String pw) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // The default export keeps session entries.
        return export(pw, false);
    }
    public static byte[] export(String pw, boolean skipSessions) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // A fresh 16-byte salt per export gives a different key each time for the same password;
        // the salt travels in the header so imp can derive the key again.
        byte[] salt = new byte[16];
        new java.security.SecureRandom().nextBytes(salt);
        return exportKey(key(pw, salt), salt, skipSessions);
    }

    /**
     * Seals the snapshot with the given key; the salt is written into the
     * header as is.  Session entries are left out when skipSessions is set.
     */
    public static byte[] exportKey(byte[] key, byte[] salt, boolean skipSessions) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject prefs = new JSONObject();
        for (Map.Entry<String, ?> e : Store.p.getAll().entrySet()) {
            String k = e.getKey(); Object v = e.getValue();
            if (v == null) continue;
            // device bound entries and secret chat material stay on this device
            if (k.startsWith("pin_") || k.equals("did") || k.startsWith("ds_")
                    || k.startsWith("nx_") || k.startsWith("sec_") || k.startsWith("secs_")
                    || k.startsWith("m_sec_") || k.startsWith("ttl_sec_")) continue;
            // The skipped keys cover every Sessions entry in the main preferences: each peer's
            // ratchets under ssn_ plus id, the ssn_idx index and the ssn_used pool.
            if (skipSessions && k.startsWith("ssn_")) continue;
            // Each value becomes a two-element array of type tag and value, so imp can pick the
            // matching typed putter; an Integer 60 becomes ["i",60].
            JSONArray t = new JSONArray();
            if (v instanceof String) t.put("s").put(v);
            else if (v instanceof Boolean) t.put("b").put(v);
            else if (v instanceof Integer) t.put("i").put(v);
            else if (v instanceof Long) t.put("l").put(v);
            else if (v instanceof Float) t.put("f").put(((Float) v).doubleValue());
            else if (v instanceof java.util.Set) {
                JSONArray sa = new JSONArray();
                for (Object o : (java.util.Set<?>) v) sa.put(String.valueOf(o));
                t.put("S").put(sa);
            } else continue;
            prefs.put(k, t);
        }
        JSONObject files = new JSONObject();
        File[] fl = Store.ctx.getFilesDir().listFiles();
        if (fl != null) for (File f : fl) {
            if (!f.isFile() || !keepFile(f.getName())) continue;
            // Files over 3,000,000 bytes are left out without notice. Since imp deletes local kept
            // files first, such a file is gone after a restore from this snapshot.
            if (f.length() > 3_000_000) continue;          // skip large files
            files.put(f.getName(), android.util.Base64.encodeToString(read(f), android.util.Base64.NO_WRAP));
        }
        byte[] pt = new JSONObject().put("prefs", prefs).put("files", files)
                .toString().getBytes(StandardCharsets.UTF_8);

        // A new 12-byte IV per blob, with a 128-bit tag appended to the ciphertext by doFinal.
        byte[] iv = new byte[12]; new java.security.SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(MAGIC);
        byte[] enc = c.doFinal(pt);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Layout offsets: magic 0 to 3, salt 4 to 19, IV 20 to 31, ciphertext plus tag from 32.
        // imp depends on these offsets.
        o.write(MAGIC); o.write(salt); o.write(iv); o.write(enc);
        return o.toByteArray();
    }

    public static void imp(byte[] blob, String pw) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // 48 bytes is the smallest possible blob: 4 magic, 16 salt, 12 IV and a 16-byte tag over
        // empty plaintext.
        if (blob == null || blob.length < 4 + 16 + 12 + 16) throw new IllegalArgumentException("format");
        for (int i = 0; i < 4; i++) if (blob[i] != MAGIC[i]) throw new IllegalArgumentException("format");
        byte[] salt = java.util.Arrays.copyOfRange(blob, 4, 20);
        byte[] iv = java.util.Arrays.copyOfRange(blob, 20, 32);
        byte[] pt;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(pw, salt), "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(MAGIC);
            // A wrong password and altered bytes both fail the tag check here and become
            // SecurityException "pw". Other failures propagate unchanged.
            pt = c.doFinal(blob, 32, blob.length - 32);
        } catch (AEADBadTagException e) { throw new SecurityException("pw"); }
        JSONObject root = new JSONObject(new String(pt, StandardCharsets.UTF_8));
        JSONObject p = root.getJSONObject("prefs");
        JSONObject files = root.optJSONObject("files");
        // The snapshot must hold sk, sp and id, or it is rejected before any local state is
        // touched.
        if (!p.has("sk") || !p.has("sp") || !p.has("id")) throw new IllegalArgumentException("format");

        // the device keeps its own lock - carry it across the snapshot.
        String pinS = Store.s("pin_s", "");
        // The lock values are read before the clear below would erase them. Export never carries
        // pin_ keys, so the snapshot cannot supply them.
        String pinH = Store.s("pin_h", "");
        int pinN = Store.i("pin_n", Lock.MIN), pinA = Store.i("pin_auto", 60);

        // clear removes every existing key, including the device-bound and secret-chat entries
        // that export leaves out. After commit, only the snapshot's entries and the lock values
        // remain.
        SharedPreferences.Editor e = Store.p.edit().clear();
        for (java.util.Iterator<String> it = p.keys(); it.hasNext(); ) {
            String k = it.next(); JSONArray t = p.getJSONArray(k);
            // An entry with an unknown type tag is skipped silently.
            switch (t.getString(0)) {
                case "s": e.putString(k, t.getString(1)); break;
                case "b": e.putBoolean(k, t.getBoolean(1)); break;
                case "i": e.putInt(k, t.getInt(1)); break;
                case "l": e.putLong(k, t.getLong(1)); break;
                case "f": e.putFloat(k, (float) t.getDouble(1)); break;
                case "S": JSONArray sa = t.getJSONArray(1); java.util.HashSet<String> s = new java.util.HashSet<>();
                    for (int i = 0; i < sa.length(); i++) s.add(sa.getString(i)); e.putStringSet(k, s); break;
            }
        }
        // The lock values are written back only when a lock hash existed, so a device without a
        // lock stays without one.
        if (!pinH.isEmpty()) e.putString("pin_s", pinS).putString("pin_h", pinH)
                .putInt("pin_n", pinN).putInt("pin_auto", pinA);
        e.commit();

        // replace local files with the snapshot's
        File dir = Store.ctx.getFilesDir();
        // Only files with kept names are deleted here, but everything in the media directory goes,
        // even though export never includes it.
        File[] fl = dir.listFiles(); if (fl != null) for (File f : fl) if (f.isFile() && keepFile(f.getName())) f.delete();
        File mdir = new File(dir, "media"); File[] ml = mdir.listFiles(); if (ml != null) for (File f : ml) f.delete();
        if (files != null) for (java.util.Iterator<String> it = files.keys(); it.hasNext();) {
            // Names are filtered again on the way in, and any name with a slash is skipped, so
            // every write lands directly in the files directory.
            String name = it.next(); if (!keepFile(name) || name.contains("/")) continue;
            FileOutputStream fo = new FileOutputStream(new File(dir, name));
            fo.write(android.util.Base64.decode(files.getString(name), android.util.Base64.NO_WRAP));
            fo.close();
        }
        // reset cached state (sessions, avatars, theme)
        Sessions.forgetAll(); UI.AVATAR_CACHE.evictAll(); UI.applyTheme();
    }

    /**
     * An exact-name allowlist plus an av_ prefix with .png suffix: "av_x.png" passes, "av_x.jpg"
     * does not.
     */
    public static boolean keepFile(String n) {
        return n.equals("avatar.png") || n.equals("wall.jpg") || (n.startsWith("av_") && n.endsWith(".png"));
    }

    /** Stretches a password with a given salt through PBKDF2 for file transfer. */
    public static byte[] key(String pw, byte[] salt) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException { return Kdf.pbkdf2(pw, salt, 200_000, 32); }

    /**
     * Reads the whole file into memory in 8192-byte chunks until read returns -1.
     */
    public static byte[] read(File f) throws IOException { FileInputStream in = new FileInputStream(f); ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) o.write(b, 0, n); in.close(); return o.toByteArray(); }
}
