/*
 * Keeps the app's local state in one SharedPreferences instance wrapped by SecurePrefs, stored as
 * JSON text under short keys. The keys hold the device identity, a growing list of DH key pairs,
 * contacts, groups, secret chats, one message array per chat under "m_" plus the chat id, stories,
 * an outbox queue, and several id sets such as archived, hidden and blocked chats. init must run
 * before any other call, because nearly every method reads the static p. Many mutators are static
 * synchronized and follow one cycle: parse the stored string, change the parsed copy, and write
 * the whole string back, so they serialize on the class lock. Stored JSON that fails to parse is
 * read as an empty container instead of throwing. Expiring messages and stories are removed by
 * purgeAll, which uses nextExp to skip chat scans until the earliest known deadline.
 */
package com.prirorio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
    /**
     * Chat id of the saved-messages chat; allChats lists it first and display maps it to a string
     * resource.
     */
    static final String SAVED = "saved";
    /**
     * Backing preferences, set once by init; null until then, which isLinked checks explicitly.
     */
    static SharedPreferences p;
    /**
     * Application context captured by init and used for file paths, string lookup and widget
     * refreshes.
     */
    static Context ctx;
    static final int BIO_MAX = 70; 
    static final long STORY_LIFE = 86_400_000L;

    /**
     * Flattens a bio to a single line: newlines become spaces, outer whitespace is trimmed, and
     * the result is cut to BIO_MAX characters; null yields "". Example: a 75-character bio keeps
     * its first 70 characters.
     */
    public static String cleanBio(String s) {
        if (s == null) return "";
        s = s.replace('\n', ' ').trim();
        return s.length() > BIO_MAX ? s.substring(0, BIO_MAX) : s;
    }

    /**
     * Returns a fresh parse of the "ppl" JSON on every call, so changes to the result persist only
     * through putPeople.
     */
    public static synchronized JSONObject people() {
        try { return new JSONObject(p.getString("ppl", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    public static synchronized void putPeople(JSONObject o) { p.edit().putString("ppl", o.toString()).apply(); }

    /**
     * Defaults to true when the "lsv" flag was never stored.
     */
    public static boolean lsShow() { return b("lsv", true); }

    /**
     * Derived by comparing the formatted last-seen text with the online string, so it is true only
     * when lastSeenText picked that branch: last-seen display on and a sighting under two minutes
     * old.
     */
    public static boolean isOnline(Context c, String peerId) {
        return lastSeenText(c, peerId).equals(c.getString(R.string.ls_online));
    }

    /**
     * Picks a label from the peer's entry in the "lsn" map written by seen. Hidden display or an
     * entry with v=0 gives the "recent" text, and a missing entry gives "". Otherwise it gives
     * online under 120 seconds, then today's time, yesterday's time, or a medium date. Example: a
     * sighting at 09:15 yesterday gives the yesterday string with "09:15".
     */
    public static String lastSeenText(android.content.Context c, String peerId) {
        if (!lsShow()) return c.getString(R.string.ls_recent);
        JSONObject entry = null;
        try { entry = new JSONObject(p.getString("lsn", "{}")).optJSONObject(peerId); } catch (Exception ignored) {}
        if (entry == null) return "";
        if (entry.optInt("v", 1) == 0) return c.getString(R.string.ls_recent);
        long t = entry.optLong("t");
        long now = System.currentTimeMillis();
        // Example: a sighting 90 seconds ago gives online; one 3 minutes ago falls through to the
        // time formats.
        if (now - t < 120_000L) return c.getString(R.string.ls_online);
        String hm = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(t));
        if (ChatActivity.sameDay(t, now)) return c.getString(R.string.ls_at, hm);
        // Moving now back by exactly one day and testing sameDay detects a sighting from
        // yesterday.
        if (ChatActivity.sameDay(t, now - 86_400_000L)) return c.getString(R.string.ls_yday, hm);
        return c.getString(R.string.ls_date, java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(t)));
    }

    /**
     * Records a sighting time and visibility flag for a peer in the "lsn" map. Writes are
     * throttled: if an entry exists with the same flag and the new time is at most 20 seconds past
     * the stored one, nothing is written. The stored time never moves backward, because the larger
     * of the old and new times is kept. Example: with a stored t of 100000, a call with 115000 and
     * the same flag returns early; a call with 125000 writes 125000.
     */
    public static synchronized void seen(String peerId, long t, boolean show) {
        try {
            JSONObject m = new JSONObject(p.getString("lsn", "{}"));
            JSONObject cur = m.optJSONObject(peerId);
            long curT = cur == null ? 0 : cur.optLong("t");
            // A missing entry or a missing v counts as visible, matching the default of 1 in
            // lastSeenText.
            boolean curShow = cur == null || cur.optInt("v", 1) != 0;
            if (cur != null && t - curT <= 20_000L && curShow == show) return;
            m.put(peerId, new JSONObject().put("t", Math.max(t, curT)).put("v", show ? 1 : 0));
            p.edit().putString("lsn", m.toString()).apply();
        } catch (Exception ignored) {}
    }
    /**
     * Thin typed accessors over the preferences. The put variants use apply, which writes to disk
     * asynchronously. pic is the exception: it uses commit, which writes synchronously.
     */
    public static boolean b(String k, boolean d) { return p.getBoolean(k, d); }
    public static void pb(String k, boolean v) { p.edit().putBoolean(k, v).apply(); }

    public static int i(String k, int d) { return p.getInt(k, d); }
    public static void pi(String k, int v) { p.edit().putInt(k, v).apply(); }
    public static void pic(String k, int v) { p.edit().putInt(k, v).commit(); }
    public static String s(String k, String d) { return p.getString(k, d); }
    public static void ps(String k, String v) { p.edit().putString(k, v).apply(); }

    /**
     * Defaults to "contacts" when no find mode was stored.
     */
    public static String findMode() { return p.getString("find", "contacts"); }

    /**
     * Returns the stored "callm" mode. When it is empty, the method falls back to the boolean
     * "calls" flag: true, the default, maps to "all" and false maps to "nobody".
     */
    public static String callMode() {
        String m = p.getString("callm", "");
        if (m.isEmpty()) m = p.getBoolean("calls", true) ? "all" : "nobody";
        return m;
    }

    /**
     * Blocked peers are always refused. Mode "all" allows everyone, "nobody" allows no one, and
     * any other mode allows only paired contacts.
     */
    public static boolean callAllowed(String peer) {
        if (isBlocked(peer)) return false;
        String m = callMode();
        if (m.equals("all")) return true;
        if (m.equals("nobody")) return false;
        return isPaired(peer);
    }

    /**
     * Secret chats are one JSON object keyed by chat id under "sec_chats"; each call returns a
     * fresh parse.
     */
    public static synchronized JSONObject secretChats() {
        try { return new JSONObject(s("sec_chats", "{}")); } catch (Exception e) { return new JSONObject(); }
    }
    public static synchronized JSONObject secretChat(String cid) { return secretChats().optJSONObject(cid); }
    public static synchronized void putSecretChat(String cid, JSONObject o) {
        try { JSONObject m = secretChats(); m.put(cid, o); ps("sec_chats", m.toString()); } catch (Exception ignored) {}
    }
    /**
     * Secret chat ids are recognized only by their "sec_" prefix; null is never secret.
     */
    public static boolean isSecret(String cid) { return cid != null && cid.startsWith("sec_"); }
    /**
     * Returns the peer recorded for a secret chat, or "" when the chat or its peer field is
     * absent.
     */
    public static String secretPeer(String cid) { JSONObject s = secretChat(cid); return s == null ? "" : s.optString("peer", ""); }

    /**
     * Builds a value for a pair of ids that is the same from both sides. The two ids are put in
     * lexicographic order before being joined with a fixed tag and passed to Crypto.sha256, so
     * secFp(x, y) equals secFp(y, x). Null ids count as "". On failure a fresh 32-byte array is
     * returned.
     */
    public static byte[] secFp(String self, String peer) {
        if (self == null) self = ""; if (peer == null) peer = "";
        try {
            String a = self.compareTo(peer) <= 0 ? self : peer;
            String b = self.compareTo(peer) <= 0 ? peer : self;
            return Crypto.sha256(Crypto.u8("nx-sec-v1|" + a + "|" + b));
        } catch (Exception e) { return new byte[32]; }
    }

    /**
     * ctx is refreshed on every call, but the preferences are built only on the first call; later
     * calls return straight after. Order matters: ensure creates the identity before migratePairs
     * reads contacts, and both run before the theme is applied.
     */
    public static void init(Context c) {
        ctx = c.getApplicationContext();
        if (p != null) return;
        p = new SecurePrefs(ctx, ctx.getSharedPreferences("mnm", Context.MODE_PRIVATE));
        ensure();
        migratePairs();
        UI.applyTheme();
    }

    /**
     * Creates a new identity when the "v2" flag is absent. It clears all preferences, generates a
     * signing key pair stored as "sk" and "sp", derives "id" from the raw public key, sets the
     * default name, and then adds the first DH key through newDh. Writing "pr_mig" true in the
     * same step makes migratePairs skip its one-time pass on a new identity. Any failure is
     * rethrown unchecked, because the rest of the class reads these keys.
     */
    public static void ensure() {
        if (p.getBoolean("v2", false)) return;
        try {
            // The wipe is committed synchronously, so it finishes before the new keys are written.
            p.edit().clear().commit();
            KeyPair a = Crypto.genEc();
            byte[] raw = Crypto.rawPub(a.getPublic());
            p.edit().putBoolean("v2", true).putBoolean("pr_mig", true).putString("sk", Crypto.b64(Crypto.rawPriv(a.getPrivate()))).putString("sp", Crypto.b64(raw))
                .putString("id", Crypto.idOf(raw)).putString("name", "Anon").commit();
            newDh();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Однократно помечает все уже известные контакты как спаренные. */
    public static synchronized void migratePairs() {
        // Runs at most once, because pr_mig is set in the same write that stores the updated
        // contacts.
        if (p.getBoolean("pr_mig", false)) return;
        try {
            JSONObject cs = contacts();
            Iterator<String> it = cs.keys();
            while (it.hasNext()) { JSONObject n = cs.optJSONObject(it.next()); if (n != null) n.put("pr", 1); }
            p.edit().putString("c", cs.toString()).putBoolean("pr_mig", true).apply();
        } catch (Exception ignored) {}
    }

    /**
     * rotateIfNeeded uses ROT as the age of the newest DH key that triggers a new one, and RETAIN
     * as how long a key is kept after a newer key replaced it.
     */
    static final long ROT = 3 * 86_400_000L;
    static final long RETAIN = 14 * 86_400_000L;

    public static String devId() { return p.getString("id", ""); }
    public static String accountId() { return id(); }
    /**
     * Rebuilds the signing private key from the base64 raw form stored under "sk".
     */
    public static PrivateKey signPriv() throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException { return Crypto.privFrom(Crypto.unb64(p.getString("sk", ""))); }
    public static String sp() { return p.getString("sp", ""); }

    /**
     * These three read the last entry of the DH list, which is the newest because newDh appends.
     * They expect the list to be non-empty, which ensure provides.
     */
    public static byte[] dhPub() { JSONArray a = dhArr(); return Crypto.unb64(a.optJSONObject(a.length() - 1).optString("pub")); }
    public static byte[] dhPriv() { JSONArray a = dhArr(); return Crypto.unb64(a.optJSONObject(a.length() - 1).optString("priv")); }
    public static long dhTs() { JSONArray a = dhArr(); return a.optJSONObject(a.length() - 1).optLong("ts"); }

    /**
     * Returns every stored DH key as a {public, private} byte pair, in stored order, so oldest
     * first.
     */
    public static List<byte[][]> dhKeys() {
        List<byte[][]> out = new ArrayList<>();
        JSONArray a = dhArr();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            out.add(new byte[][]{Crypto.unb64(o.optString("pub")), Crypto.unb64(o.optString("priv"))});
        }
        return out;
    }

    /** DH-ключ пира: для своего аккаунта на привязанном устройстве, из контакта или из списка устройств. */
    public static byte[] dhOf(String peer) {
        // The account branch returns only when acc_dh is non-empty; an empty value falls through
        // to the contact lookup.
        if (isLinked() && peer.equals(accountId())) {
            String dh = s("acc_dh", "");
            if (!dh.isEmpty()) return Crypto.unb64(dh);
        }
        JSONObject n = contacts().optJSONObject(peer);
        if (n != null && !n.optString("dh", "").isEmpty()) return Crypto.unb64(n.optString("dh"));
        return Devices.dhOfDevice(peer);
    }

    /**
     * Adds a new DH key when the list is empty or its newest key is at least ROT old, then drops
     * keys that were replaced more than RETAIN ago. Returns whether a key was added. Linked
     * devices never rotate here.
     */
    public static synchronized boolean rotateIfNeeded() {
        if (isLinked()) return false;
        try {
            JSONArray a = dhArr();
            long now = System.currentTimeMillis();
            boolean rotated = a.length() == 0 || now - a.getJSONObject(a.length() - 1).optLong("ts") >= ROT;
            if (rotated) { newDh(); a = dhArr(); }
            JSONArray keep = new JSONArray();
            // Key i is kept if it is the newest, or if the key that replaced it (entry i+1) is
            // under RETAIN old. Example in days: with keys at 0, 3 and 6 and now at 18, key 0 was
            // replaced on day 3, 15 days ago, so it is dropped. Key 3 was replaced on day 6, 12
            // days ago, so it stays.
            for (int i = 0; i < a.length(); i++) if (i == a.length() - 1 || now - a.getJSONObject(i + 1).optLong("ts") < RETAIN) keep.put(a.get(i));
            // The list is rewritten, synchronously, only when something was dropped.
            if (keep.length() != a.length()) p.edit().putString("dhk", keep.toString()).commit();
            return rotated;
        } catch (Exception e) { return false; }
    }

    /**
     * A parse failure gives an empty list, which rotateIfNeeded treats as needing a new key.
     */
    public static synchronized JSONArray dhArr() { try { return new JSONArray(p.getString("dhk", "[]")); } catch (Exception e) { return new JSONArray(); } }

    /**
     * Appends a freshly generated pair stamped with the current time and commits synchronously;
     * older keys stay until rotateIfNeeded prunes them.
     */
    public static synchronized void newDh() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, JSONException {
        KeyPair d = Crypto.genEc(); JSONArray a = dhArr();
        a.put(new JSONObject().put("pub", Crypto.b64(Crypto.rawPub(d.getPublic()))).put("priv", Crypto.b64(Crypto.rawPriv(d.getPrivate()))).put("ts", System.currentTimeMillis()));
        p.edit().putString("dhk", a.toString()).commit();
    }

    public static String name() { return p.getString("name", "Anon"); }
    public static void setName(String n) { p.edit().putString("name", n).apply(); }
    /**
     * The user's visible id: the account id on a linked device, otherwise this device's own id.
     */
    public static String id() { return isLinked() ? p.getString("acc_id", "") : p.getString("id", ""); }

    /**
     * Returns false while p is still null, so it can be called before init.
     */
    public static boolean isLinked() { return p != null && p.getBoolean("is_linked", false); }
    /**
     * A linked device counts as ready only after a device certificate has been stored.
     */
    public static boolean linkReady() { return isLinked() && !p.getString("dev_cert", "").isEmpty(); }

    /** Ссылка вида id:sp:dh:dt; на привязанном устройстве — ключи аккаунта. */
    public static String myLink(String self) {
        if (isLinked()) {
            String accSp = s("acc_sp", "");
            String accDh = s("acc_dh", "");
            // The account form is used only when both account keys are present. Otherwise the link
            // falls back to this device's signing key and its newest DH key with that key's
            // timestamp.
            if (!accSp.isEmpty() && !accDh.isEmpty()) return self + ":" + accSp + ":" + accDh + ":" + p.getLong("acc_dt", 0L);
        }
        return self + ":" + sp() + ":" + Crypto.b64(dhPub()) + ":" + dhTs();
    }

    /**
     * Appends a pending item {p: peer, c: payload} to the "out" queue. Example: adding the 301st
     * item keeps entries 1 to 300 of the combined array, so the oldest one is dropped.
     */
    public static synchronized void addOut(String peer, String c) {
        try {
            JSONArray a = new JSONArray(p.getString("out", "[]"));
            a.put(new JSONObject().put("p", peer).put("c", c));
            // очередь ограничена последними 300 записями
            if (a.length() > 300) {
                JSONArray trim = new JSONArray();
                for (int i = a.length() - 300; i < a.length(); i++) trim.put(a.get(i));
                a = trim;
            }
            p.edit().putString("out", a.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static synchronized JSONArray outbox() { try { return new JSONArray(p.getString("out", "[]")); } catch (Exception e) { return new JSONArray(); } }

    /**
     * Removes every queued entry whose "c" equals c, so duplicates of the same payload go
     * together. An entry without "c" makes getString throw, which ends the call without writing.
     */
    public static synchronized void removeOut(String c) {
        try {
            JSONArray in = outbox();
            JSONArray k = new JSONArray();
            for (int i = 0; i < in.length(); i++) if (!in.getJSONObject(i).getString("c").equals(c)) k.put(in.get(i));
            p.edit().putString("out", k.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Contacts map: peer id to an object whose fields, such as sp, dh, dt, pn, n, pr, bio and v3,
     * are set by the methods below.
     */
    public static synchronized JSONObject contacts() { try { return new JSONObject(p.getString("c", "{}")); } catch (Exception e) { return new JSONObject(); } }

    /** Запомнить/обновить контакт. sp уже известного контакта не меняется. */
    public static synchronized void learn(String peer, String sp, String dh, long dt, String name) {
        try {
            // A contact is accepted only if Crypto.idOf of its decoded sp equals the claimed peer
            // id; otherwise the call is ignored.
            if (!Crypto.idOf(Crypto.unb64(sp)).equals(peer)) return;
            JSONObject cs = contacts(); JSONObject n = cs.optJSONObject(peer);
            // New contacts start with dt -1, so the first DH key with any dt of 0 or more is
            // accepted.
            if (n == null) { n = new JSONObject().put("sp", sp).put("dt", -1); }
            else if (!sp.equals(n.optString("sp"))) return;
            // свежая DH — принимаем строго более новую
            if (dh != null && !dh.isEmpty() && dt > n.optLong("dt", -1)) {
                // The DH key is stored only if Crypto.pubFrom accepts it. A rejected key leaves
                // the old dh and dt in place, and the name is still updated.
                try { Crypto.pubFrom(Crypto.unb64(dh)); n.put("dh", dh).put("dt", dt); } catch (Exception ignored) {}
            }
            // имя, присланное пиром, не длиннее 40 символов
            if (name != null && !name.isEmpty()) n.put("pn", name.length() > 40 ? name.substring(0, 40) : name);
            cs.put(peer, n); p.edit().putString("c", cs.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Отметить контакт как спаренный (pr=1). */
    public static synchronized void pair(String peer) {
        // Unknown or already paired contacts are left alone, which avoids a needless rewrite.
        try { JSONObject cs = contacts(); JSONObject n = cs.optJSONObject(peer);
            if (n == null || n.optInt("pr") == 1) return;
            n.put("pr", 1); cs.put(peer, n); p.edit().putString("c", cs.toString()).apply(); } catch (Exception ignored) {}
    }

    /**
     * Sets the local nickname "n", which display prefers over the peer-sent "pn"; unknown peers
     * are ignored.
     */
    public static synchronized void rename(String peer, String nick) {
        try {
            JSONObject cs = contacts(); JSONObject n = cs.optJSONObject(peer);
            if (n == null) return;
            n.put("n", nick);
            cs.put(peer, n); p.edit().putString("c", cs.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Локальное имя: для группы — поле ln, иначе ник контакта. */
    public static synchronized void renameChat(String peer, String nick) {
        JSONObject g = group(peer);
        if (g != null) {
            try { g.put("ln", nick); putGroup(peer, g); } catch (Exception ignored) {}
        } else rename(peer, nick);
        // The widget is refreshed after either path, so the new name shows there too.
        ChatsWidget.refresh(ctx);
    }

    public static boolean isVerified(String peer) { return verifiedList().contains(peer); }

    /**
     * Parses "|"-separated ids from "vch" and keeps, once each, only ids whose group exists with
     * type "c". Ids of deleted or other-type groups drop out of the result, and out of storage at
     * the next setVerified.
     */
    public static List<String> verifiedList() {
        List<String> out = new ArrayList<>();
        String s = s("vch", "");
        for (String p : s.split("\\|")) {
            if (p.isEmpty()) continue;
            JSONObject o = group(p);
            if (o != null && o.optString("type").equals("c") && !out.contains(p)) out.add(p);
        }
        return out;
    }

    /**
     * Turning on is limited to three entries. It returns true if the id is already listed, false
     * when three are listed, and otherwise adds the id. Turning off always returns true. What gets
     * saved is the filtered list from verifiedList.
     */
    public static boolean setVerified(String peer, boolean on) {
        List<String> l = verifiedList();
        if (on) { if (l.contains(peer)) return true; if (l.size() >= 3) return false; l.add(peer); } else l.remove(peer);
        ps("vch", android.text.TextUtils.join("|", l));
        return true;
    }

    /**
     * Only the peer-sent name is returned here; "" for unknown peers.
     */
    public static String peerName(String peer) {
        JSONObject n = contacts().optJSONObject(peer);
        return n == null ? "" : n.optString("pn", "");
    }

    // bio — своё описание и описания контактов
    public static String bio() { return p.getString("bio", ""); }
    public static void setBio(String b) { p.edit().putString("bio", cleanBio(b)).apply(); }
    public static String peerBio(String peer) { JSONObject n = contacts().optJSONObject(peer); return n == null ? "" : n.optString("bio", ""); }
    /**
     * Stores the cleaned bio, and an empty result removes the field. The write is skipped when the
     * value is unchanged or the peer is unknown.
     */
    public static synchronized void setPeerBio(String peer, String bio) {
        try { JSONObject cs = contacts(); JSONObject n = cs.optJSONObject(peer); if (n == null) return;
            String v = cleanBio(bio); if (v.equals(n.optString("bio", ""))) return;
            if (v.isEmpty()) n.remove("bio"); else n.put("bio", v);
            cs.put(peer, n); p.edit().putString("c", cs.toString()).apply(); } catch (Exception ignored) {}
    }
    /** Пометить контакт как v3. */
    public static synchronized void markV3(String peer) {
        // Writes only for known contacts that are not yet marked.
        try { JSONObject cs = contacts(); JSONObject n = cs.optJSONObject(peer); if (n == null || n.optInt("v3") == 1) return;
            n.put("v3", 1); cs.put(peer, n); p.edit().putString("c", cs.toString()).apply(); } catch (Exception ignored) {}
    }
    public static boolean isV3(String peer) { JSONObject n = contacts().optJSONObject(peer); return n != null && n.optInt("v3") == 1; }

    public static boolean isPaired(String peer) { JSONObject n = contacts().optJSONObject(peer); return n != null && n.optInt("pr") == 1; }
    /**
     * Each chat's messages are one JSON array under "m_" plus the chat id, returned as a fresh
     * parse.
     */
    public static synchronized JSONArray msgs(String peer) { try { return new JSONArray(p.getString("m_" + peer, "[]")); } catch (Exception e) { return new JSONArray(); } }

    /**
     * Adds a message unless one with the same id already exists, in which case it returns false.
     * On success it records the message's expiry and unhides the chat. An incoming non-system
     * message also unarchives the chat unless keepArchived is set. The method then trims the
     * history, refreshes the widget, and marks a backup change for non-secret chats.
     */
    public static synchronized boolean addMsg(String peer, JSONObject m) {
        JSONArray a = msgs(peer);
        String id = m.optString("id");
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("id").equals(id)) return false;
        a.put(m);
        noteExp(m.optLong("xat", 0));
        // новое сообщение возвращает скрытый чат в список
        if (isHidden(peer)) setHidden(peer, false);
        if (!m.optBoolean("out") && !m.optBoolean("sys") && !keepArchived() && isArchived(peer)) setArchived(peer, false);
        // Trimming is batched: once the array passes 1500 messages it is cut to the newest 1300.
        // Example: 1501 messages keep indexes 201 to 1500.
        if (a.length() > 1500) { JSONArray t = new JSONArray(); for (int i = a.length() - 1300; i < a.length(); i++) t.put(a.opt(i)); a = t; }
        p.edit().putString("m_" + peer, a.toString()).apply();
        ChatsWidget.refresh(ctx);
        if (!isSecret(peer)) DriveBackup.touch();
        return true;
    }

    /**
     * Rewrites the text of the first message with this id and flags it ed=1. A refusal on that
     * message returns false at once, without searching further.
     */
    public static synchronized boolean editMsg(String peer, String id, String newText, String by) {
        try { JSONArray a = msgs(peer);
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i);
                if (!x.optString("id").equals(id)) continue;
                if (x.has("k") || x.optBoolean("sys")) return false;          // медиа/системные — нельзя
                if (!isAuthor(x, peer, by)) return false;                      // только автор
                x.put("text", newText); x.put("ed", 1);
                p.edit().putString("m_" + peer, a.toString()).apply(); return true; }
        } catch (Exception ignored) {} return false; }

    /** Автор реакции/удаления: out — это я; иначе au; в личке au пуст — собеседник = peer. */
    public static boolean isAuthor(JSONObject m, String peer, String by) {
        // Example: for a group message with au "x", by "x" matches and by "y" does not. For a
        // direct-chat message without au, by must equal the chat's peer.
        if (by == null) return m.optBoolean("out");
        if (m.optBoolean("out")) return false;
        String au = m.optString("au", "");
        return au.isEmpty() ? by.equals(peer) : au.equals(by);
    }

    /**
     * Reactions are kept per reactor in "rx", so each by holds at most one emoji and a new one
     * replaces the old. A null or empty emoji removes it, and an empty rx is dropped from the
     * message. Returns false if no message has the id.
     */
    public static synchronized boolean setReaction(String peer, String id, String by, String emoji) {
        try { JSONArray a = msgs(peer);
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i);
                if (!x.optString("id").equals(id)) continue;
                JSONObject rx = x.optJSONObject("rx"); if (rx == null) rx = new JSONObject();
                if (emoji == null || emoji.isEmpty()) rx.remove(by); else rx.put(by, emoji);
                if (rx.length() == 0) x.remove("rx"); else x.put("rx", rx);
                p.edit().putString("m_" + peer, a.toString()).apply(); return true; }
        } catch (Exception ignored) {} return false; }

    /** Отмечает просмотр сообщений ids пользователем by. */
    public static synchronized boolean addViews(String peer, Collection<String> ids, String by) {
        // Records viewer by at most once per message in "vw", skips system messages, and caps each
        // message at 100000 viewers. It writes, and returns true, only if something changed.
        try { JSONArray a = msgs(peer); boolean ch = false;
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i);
                if (x.optBoolean("sys") || !ids.contains(x.optString("id"))) continue;
                JSONObject vw = x.optJSONObject("vw"); if (vw == null) vw = new JSONObject();
                if (!vw.has(by) && vw.length() < 100000) { ch = true; vw.put(by, 1); x.put("vw", vw); } }
            if (ch) p.edit().putString("m_" + peer, a.toString()).apply();
            return ch;
        } catch (Exception e) { return false; }
    }

    /**
     * Sets field to v on every message with this id and rewrites the chat even when nothing
     * matched.
     */
    public static synchronized void mark(String peer, String id, String field, int v) {
        try { JSONArray a = msgs(peer);
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i); if (x.optString("id").equals(id)) x.put(field, v); }
            p.edit().putString("m_" + peer, a.toString()).apply();
        } catch (Exception ignored) {}
    }
    /**
     * Marks each incoming unread message as read and returns the ids of the non-system ones. A
     * message with a disappearing time tl, in seconds, gets its deadline xat here unless it
     * already has one. Example: tl=30 read at time T gives xat = T + 30000.
     */
    public static synchronized List<String> markAllRd(String peer) {
        List<String> ids = new ArrayList<>();
        try { JSONArray a = msgs(peer); boolean ch = false;
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i);
                if (x.optBoolean("out") || x.optInt("rd") == 1) continue;
                x.put("rd", 1); if (!x.optBoolean("sys")) ids.add(x.optString("id"));
                // таймер исчезновения стартует с момента прочтения
                int tl = x.optInt("tl");
                if (tl > 0 && !x.has("xat")) { long exp = tl * 1000L + System.currentTimeMillis(); x.put("xat", exp); noteExp(exp); }
                ch = true; }
            if (ch) { p.edit().putString("m_" + peer, a.toString()).apply(); ChatsWidget.refresh(ctx); }
        } catch (Exception ignored) {}
        return ids;
    }
    public static void markRd(String peer, String id) { mark(peer, id, "rd", 1); }
    /**
     * Sets st=1 on messages with this id and starts their disappearing timer the same way
     * markAllRd does; writes only if an id matched.
     */
    public static synchronized void markRead(String peer, String id) {
        try { JSONArray a = msgs(peer); boolean ch = false;
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i);
                if (x.optString("id").equals(id)) { x.put("st", 1);
                    // таймер исчезновения стартует с момента прочтения
                    int tl = x.optInt("tl");
                    if (tl > 0 && !x.has("xat")) { long exp = tl * 1000L + System.currentTimeMillis(); x.put("xat", exp); noteExp(exp); }
                    ch = true; } }
            if (ch) p.edit().putString("m_" + peer, a.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Burns a view-once message (once=1) whose direction matches wasOut: the text and reply are
     * cleared, its media file is deleted, and it is set to vanish one hour later. Returns false if
     * it was already burned or not found.
     */
    public static synchronized boolean burn(String peer, String id, boolean wasOut) {
        try { JSONArray a = msgs(peer);
        for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i);
            if (!x.optString("id").equals(id) || x.optInt("once") != 1 || x.optBoolean("out") != wasOut) continue;
            if (x.optInt("burned") == 1) return false; // уже сожжено — не планируем повторно
            x.put("burned", 1).put("text", ""); x.remove("reply");
            if (x.has("k")) mediaFile(id).delete();
            long exp = System.currentTimeMillis() + 3600_000L; // пауза перед исчезновением
            x.put("xat", exp); noteExp(exp);
            p.edit().putString("m_" + peer, a.toString()).apply();
            ChatsWidget.refresh(ctx);
            return true; }
        } catch (Exception ignored) {} return false; }
    /**
     * Stories are one JSON array under "sty", oldest first because addStory appends.
     */
    public static synchronized JSONArray stories() { try { return new JSONArray(p.getString("sty", "[]")); } catch (Exception e) { return new JSONArray(); } }

    public static synchronized List<JSONObject> storiesOf(String a) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = stories();
        for (int i = 0; i < arr.length(); i++) { JSONObject s = arr.optJSONObject(i); if (s != null && a.equals(s.optString("au"))) out.add(s); }
        return out;
    }

    /** Авторы историй (кроме себя): сначала с непросмотренными, затем по свежести. */
    public static synchronized List<String> storyAuthors() {
        // Per author, v[0] holds the newest ts and v[1] is 1 when any story is unseen.
        Map<String, long[]> byAuthor = new LinkedHashMap<>();
        JSONArray arr = stories();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            String au = s.optString("au");
            if (au.equals(id())) continue;
            long[] v = byAuthor.get(au);
            if (v == null) { v = new long[]{0L, 0L}; byAuthor.put(au, v); }
            v[0] = Math.max(v[0], s.optLong("ts"));
            if (s.optInt("seen") != 1) v[1] = 1L;
        }
        List<String> out = new ArrayList<>(byAuthor.keySet());
        // Collections.sort is stable, so authors that tie on both keys keep their first-appearance
        // order from the LinkedHashMap.
        Collections.sort(out, (x, y) -> {
            long[] vx = byAuthor.get(x);
            long[] vy = byAuthor.get(y);
            // Example: author A with an unseen story at ts 5 and author B, all seen, at ts 9 gives
            // A then B. If both have unseen stories, B comes first as the newer.
            if (vx[1] != vy[1]) return Long.compare(vy[1], vx[1]);
            return Long.compare(vy[0], vx[0]);
        });
        return out;
    }

    public static boolean hasUnseen(String a) {
        for (JSONObject s : storiesOf(a)) if (s.optInt("seen") != 1) return true;
        return false;
    }
    /**
     * Rejects a story whose id is already stored. Keeps at most 60 stories by removing from the
     * front, which is the oldest, and deletes that story's media file.
     */
    public static synchronized boolean addStory(JSONObject s) {
        try {
            JSONArray a = stories();
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("id").equals(s.optString("id"))) return false;
            a.put(s);
            while (a.length() > 60) {
                JSONObject old = a.getJSONObject(0);
                if (old.has("k")) mediaFile(old.optString("id")).delete();
                JSONArray t = new JSONArray(); for (int i = 1; i < a.length(); i++) t.put(a.get(i)); a = t;
            }
            p.edit().putString("sty", a.toString()).apply();
            return true;
        } catch (Exception e) { return false; }
    }
    /**
     * Counts a viewer only on our own stories, once per viewer and up to 1000 viewers. Returns
     * false otherwise, including when the id belongs to someone else's story.
     */
    public static synchronized boolean storyView(String id, String by) {
        try {
            JSONArray a = stories();
            for (int i = 0; i < a.length(); i++) {
                JSONObject x = a.getJSONObject(i);
                if (!x.optString("id").equals(id) || !x.optString("au").equals(id())) continue;
                JSONObject vw = x.optJSONObject("vw"); if (vw == null) vw = new JSONObject();
                if (vw.has(by) || vw.length() >= 1000) return false;
                vw.put(by, 1); x.put("vw", vw);
                p.edit().putString("sty", a.toString()).apply(); return true;
            }
        } catch (Exception ignored) {} return false;
    }
    public static int viewCount(JSONObject s) { JSONObject v = s.optJSONObject("vw"); return v == null ? 0 : v.length(); }
    /**
     * Sets the local seen flag, which drives hasUnseen and the ordering in storyAuthors; writes
     * only on change.
     */
    public static synchronized void storySeen(String id) {
        try { JSONArray a = stories(); boolean ch = false;
            for (int i = 0; i < a.length(); i++) { JSONObject s = a.getJSONObject(i); if (s.optString("id").equals(id) && s.optInt("seen") != 1) { s.put("seen", 1); ch = true; } }
            if (ch) p.edit().putString("sty", a.toString()).apply();
        } catch (Exception ignored) {} }
    /**
     * With by null only our own story can be deleted; otherwise the story's author must equal by.
     * Its media file goes with it. Returns whether anything was removed.
     */
    public static synchronized boolean deleteStory(String sid, String by) {
        try { JSONArray a = stories(); JSONArray k = new JSONArray(); boolean del = false;
            for (int i = 0; i < a.length(); i++) { JSONObject s = a.getJSONObject(i);
                if (s.optString("id").equals(sid) && (by == null ? s.optString("au").equals(id()) : s.optString("au").equals(by))) { if (s.has("k")) mediaFile(sid).delete(); del = true; }
                else k.put(s); }
            if (del) p.edit().putString("sty", k.toString()).apply();
            return del;
        } catch (Exception e) { return false; } }
    /**
     * Drops stories whose exp is at or before now, along with their media. A story without exp
     * counts as 0, so the first sweep drops it.
     */
    public static synchronized boolean purgeStories() {
        try { JSONArray a = stories(); if (a.length() == 0) return false;
            long now = System.currentTimeMillis(); JSONArray k = new JSONArray(); boolean removed = false;
            for (int i = 0; i < a.length(); i++) { JSONObject s = a.getJSONObject(i);
                if (s.optLong("exp", 0) <= now) { if (s.has("k")) mediaFile(s.optString("id")).delete(); removed = true; }
                else k.put(s); }
            if (removed) p.edit().putString("sty", k.toString()).apply();
            return removed; } catch (Exception e) { return false; } }

    /**
     * Earliest known message deadline; purgeAll skips the chat scan while now is before it. It
     * starts at 0, so the first purgeAll always scans.
     */
    static volatile long nextExp = 0;

    /**
     * Only lowers nextExp. Deadlines of zero or less mean no expiry and are ignored.
     */
    public static void noteExp(long at) { if (at > 0 && at < nextExp) nextExp = at; }

    /**
     * Removes messages whose xat has passed, with their media, and passes each remaining xat to
     * noteExp, so nextExp ends at the earliest surviving deadline. After a removal, pinnedMessages
     * is called to prune pins of the removed messages.
     */
    public static synchronized boolean purgeChat(String peer) {
        try { JSONArray a = msgs(peer); if (a.length() == 0) return false;
            long now = System.currentTimeMillis(); JSONArray k = new JSONArray(); boolean removed = false;
            for (int i = 0; i < a.length(); i++) { JSONObject m = a.getJSONObject(i); long x = m.optLong("xat", 0);
                if (x > 0 && x <= now) { if (m.has("k")) mediaFile(m.optString("id")).delete(); removed = true; }
                else { noteExp(x); k.put(m); } }
            if (removed) { p.edit().putString("m_" + peer, k.toString()).apply(); pinnedMessages(peer); }
            return removed; } catch (Exception e) { return false; } }

    public static synchronized boolean purgeAll() {
        boolean any = false;
        // nextExp is reset to MAX before the scan so that the purgeChat calls rebuild it; stories
        // are checked on every call whatever the result.
        if (System.currentTimeMillis() >= nextExp) {
            nextExp = Long.MAX_VALUE;
            for (String peer : allChats()) if (purgeChat(peer)) any = true;
        }
        if (purgeStories()) any = true;
        if (any) ChatsWidget.refresh(ctx);
        return any;
    }

    public static synchronized JSONObject dir() { try { return new JSONObject(p.getString("dir", "{}")); } catch (Exception e) { return new JSONObject(); } }
    public static synchronized void putDir(JSONObject o) { p.edit().putString("dir", o.toString()).apply(); }

    /**
     * Groups map: group id to its object, holding fields such as name, type, owner, members,
     * admins, ban, ln and tok that the methods below set.
     */
    public static synchronized JSONObject groups() { try { return new JSONObject(p.getString("g", "{}")); } catch (Exception e) { return new JSONObject(); } }
    public static JSONObject group(String g) { return groups().optJSONObject(g); }
    public static synchronized void putGroup(String g, JSONObject o) {
        try { JSONObject all = groups(); all.put(g, o); p.edit().putString("g", all.toString()).apply(); } catch (Exception ignored) {}
    }

    /**
     * Flips the membership of id in the set stored under key and returns true if it was added,
     * false if removed. Example: toggleSet("pin", x) pins x, and a second call unpins it.
     */
    public static synchronized boolean toggleSet(String key, String id) {
        java.util.Set<String> s = idSet(key);
        boolean b = s.add(id);
        if (!b) s.remove(id);
        p.edit().putString(key, new JSONArray(s).toString()).apply();
        ChatsWidget.refresh(ctx);
        return b;
    }

    public static boolean archHidden() { return b("arch_hide", false); }

    /**
     * String sets are stored as JSON arrays. Order is not preserved, because they are rebuilt from
     * a HashSet on every write.
     */
    public static synchronized java.util.Set<String> idSet(String key) {
        java.util.Set<String> out = new java.util.HashSet<>();
        try { JSONArray a = new JSONArray(p.getString(key, "[]")); for (int i = 0; i < a.length(); i++) out.add(a.optString(i)); } catch (Exception ignored) {}
        return out;
    }

    public static boolean isArchived(String p) { return idSet("arch").contains(p); }
    /**
     * Sums the unread counts of all archived chat ids.
     */
    public static int archivedUnread() { int s = 0; for (String p : idSet("arch")) s += unread(p); return s; }
    /**
     * Counts only archived ids that still appear in allChats, so stale entries do not raise the
     * count.
     */
    public static int archivedCount() {
        int s = 0; List<String> all = allChats();
        for (String p : idSet("arch")) if (all.contains(p)) s++;
        return s;
    }

    public static boolean isPinned(String p) { return idSet("pin").contains(p); }
    public static boolean isMuted(String p) { return idSet("mute").contains(p); }

    /**
     * For a secret chat id, the check applies to its real peer, so blocking a peer also blocks its
     * secret chats. Null or empty ids are never blocked.
     */
    public static boolean isBlocked(String p) {
        if (p == null || p.isEmpty()) return false;
        if (isSecret(p)) { String real = secretPeer(p); if (!real.isEmpty()) p = real; }
        return blockedSet().contains(p);
    }
    public static synchronized List<String> blockedList() { return new ArrayList<>(blockedSet()); }
    public static synchronized java.util.Set<String> blockedSet() {
        java.util.Set<String> out = new java.util.HashSet<>();
        try { JSONArray a = new JSONArray(p.getString("blk", "[]")); for (int i = 0; i < a.length(); i++) out.add(a.optString(i)); } catch (Exception ignored) {}
        return out;
    }
    /**
     * Uses the same secret-to-peer mapping, and writes only when the set actually changed.
     */
    public static synchronized void setBlocked(String p, boolean on) {
        if (p == null || p.isEmpty()) return;
        if (isSecret(p)) { String real = secretPeer(p); if (!real.isEmpty()) p = real; }
        java.util.Set<String> s = blockedSet();
        boolean ch = on ? s.add(p) : s.remove(p);
        if (!ch) return;
        Store.p.edit().putString("blk", new JSONArray(s).toString()).apply();
    }

    public static synchronized java.util.Set<String> hidden() {
        java.util.Set<String> out = new java.util.HashSet<>();
        try { JSONArray a = new JSONArray(p.getString("hid", "[]")); for (int i = 0; i < a.length(); i++) out.add(a.optString(i)); } catch (Exception ignored) {}
        return out;
    }
    public static boolean isHidden(String p) { return hidden().contains(p); }
    /**
     * Writes only when the set changed; unlike setArchived it does not refresh the widget.
     */
    public static synchronized void setHidden(String p, boolean on) {
        java.util.Set<String> s = hidden();
        boolean ch = on ? s.add(p) : s.remove(p);
        if (!ch) return;
        Store.p.edit().putString("hid", new JSONArray(s).toString()).apply();
    }

    /**
     * When keep_arch is on, incoming messages leave archived chats archived (see addMsg).
     */
    public static boolean keepArchived() { return b("keep_arch", false); }
    public static synchronized void setArchived(String p, boolean on) {
        java.util.Set<String> s = archived();
        boolean ch = on ? s.add(p) : s.remove(p);
        if (!ch) return;
        Store.p.edit().putString("arch", new JSONArray(s).toString()).apply();
        ChatsWidget.refresh(ctx);
    }

    public static synchronized java.util.Set<String> archived() {
        java.util.Set<String> out = new java.util.HashSet<>();
        try { JSONArray a = new JSONArray(p.getString("arch", "[]")); for (int i = 0; i < a.length(); i++) out.add(a.optString(i)); } catch (Exception ignored) {}
        return out;
    }

    /**
     * Name priority: saved and official chats use string resources. A secret chat shows a lock
     * plus its real peer's display name, or the first 8 characters of the chat id. Groups use the
     * local ln, then the name. Contacts use the local nick n, then the peer-sent pn, then the
     * first 8 characters of the id. Unknown ids are returned as they are.
     */
    public static String display(android.content.Context c, String peer) {
        if (peer.equals(SAVED)) return c.getString(R.string.saved);
        if (peer.equals("official")) return c.getString(R.string.app_name);
        if (isSecret(peer)) { String real = secretPeer(peer); return "🔒 " + (real.isEmpty() ? peer.substring(0, Math.min(8, peer.length())) : display(c, real)); }
        // ln — локальное имя группы
        JSONObject g = group(peer);
        if (g != null) { String ln = g.optString("ln", ""); return ln.isEmpty() ? g.optString("name") : ln; }
        JSONObject n = contacts().optJSONObject(peer);
        if (n == null) return peer;
        // n — локальный ник, pn — имя, присланное самим пиром
        String nick = n.optString("n", "");
        if (!nick.isEmpty()) return nick;
        String pn = n.optString("pn", "");
        if (!pn.isEmpty()) return pn;
        return peer.substring(0, Math.min(8, peer.length()));
    }

    public static String remFmt(long ms) {
        // Rounds up to whole seconds, then uses the largest unit below its limit, truncated.
        // Example: 1001 ms gives "2s", 90000 ms gives "1m", and 7199000 ms gives "1h".
        long s = (ms + 999) / 1000;
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m";
        if (s < 86400) return (s / 3600) + "h";
        return (s / 86400) + "d";
    }

    /**
     * Deletes messages with this id. A null by skips the author check; otherwise isAuthor must
     * approve. Deleted messages are also unpinned.
     */
    public static synchronized boolean deleteMsg(String peer, String id, String by) {
        try { JSONArray a = msgs(peer); JSONArray k = new JSONArray(); boolean hit = false;
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i);
                if (x.optString("id").equals(id) && (by == null || isAuthor(x, peer, by))) { if (x.has("k")) mediaFile(id).delete(); hit = true; }
                else k.put(x); }
            if (hit) { p.edit().putString("m_" + peer, k.toString()).apply(); setPinMsg(peer, id, false); }
            return hit; }
        catch (Exception e) { return false; }
    }

    public static synchronized JSONObject findMsgById(String peer, String id) {
        if (id == null || id.isEmpty()) return null;
        JSONArray a = msgs(peer);
        // Searches from the newest message backward, so with duplicate ids the latest one wins.
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject x = a.optJSONObject(i);
            if (x != null && id.equals(x.optString("id"))) return x;
        }
        return null;
    }

    public static synchronized boolean isMsgPinned(String peer, String id) {
        if (id == null || id.isEmpty()) return false;
        JSONArray a = pinnedIds(peer);
        for (int i = 0; i < a.length(); i++) if (id.equals(a.optString(i))) return true;
        return false;
    }

    /**
     * Pinned ids per chat are stored under "pinm_" plus the chat id, newest pin first.
     */
    public static synchronized JSONArray pinnedIds(String peer) {
        try { return new JSONArray(p.getString("pinm_" + peer, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Returns pinned messages in pin order and prunes ids whose message is gone or is view-once;
     * the key is removed when no pin remains.
     */
    public static synchronized List<JSONObject> pinnedMessages(String peer) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray ids = pinnedIds(peer);
        if (ids.length() == 0) return out;
        JSONArray all = msgs(peer);
        java.util.Map<String, JSONObject> byId = new java.util.HashMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            if (m != null) byId.put(m.optString("id"), m);
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            JSONObject m = byId.get(id);
            if (m == null || m.optInt("once") == 1) continue;
            out.add(m);
            kept.put(id);
        }
        if (kept.length() != ids.length()) {
            if (kept.length() == 0) p.edit().remove("pinm_" + peer).apply();
            else p.edit().putString("pinm_" + peer, kept.toString()).apply();
        }
        return out;
    }

    public static String pinPreview(JSONObject m) {
        if (m == null) return "";
        String text = label(m).replace('\n', ' ').trim();
        // Example: a 100-character label becomes its first 80 characters followed by an ellipsis.
        return text.length() > 80 ? text.substring(0, 80) + "…" : text;
    }

    /**
     * Pinning moves id to the front, drops its older copy, and keeps at most 25 ids; it returns
     * false if id is already first. Unpinning removes id and returns false if it was not pinned.
     * Example: pins [a, b], then pinning b gives [b, a].
     */
    public static synchronized boolean setPinMsg(String peer, String id, boolean on) {
        if (id == null || id.isEmpty()) return false;
        JSONArray ids = pinnedIds(peer);
        if (on) {
            if (ids.length() > 0 && id.equals(ids.optString(0))) return false;
            JSONArray k = new JSONArray();
            k.put(id);
            for (int i = 0; i < ids.length() && k.length() < 25; i++) {
                String old = ids.optString(i);
                if (!old.isEmpty() && !old.equals(id)) k.put(old);
            }
            p.edit().putString("pinm_" + peer, k.toString()).apply();
            return true;
        }
        JSONArray k = new JSONArray();
        boolean hit = false;
        for (int i = 0; i < ids.length(); i++) {
            String old = ids.optString(i);
            if (id.equals(old)) hit = true;
            else if (!old.isEmpty()) k.put(old);
        }
        if (!hit) return false;
        if (k.length() == 0) p.edit().remove("pinm_" + peer).apply();
        else p.edit().putString("pinm_" + peer, k.toString()).apply();
        return true;
    }

    /**
     * Looks the string up through BaseAct.loc(ctx); any failure yields "".
     */
    public static String str(int res) { try { return BaseAct.loc(ctx).getString(res); } catch (Exception e) { return ""; } }

    /**
     * Builds a short preview of a message. System messages are matched by text prefix: "pin:"
     * shows the pin marker and the rest, "sec_" and "ttl:" show icons, and any other shows the
     * call icon. View-once shows fire, and plain text has rich-text markers stripped. Media shows
     * a type icon and a name: the photo or voice resource, a photo's caption when present, or the
     * file name fn.
     */
    public static String label(JSONObject m) {
        if (m.optBoolean("sys")) {
            String t = m.optString("text", "");
            if (t.startsWith("pin:")) return "📌 " + t.substring(4);
            if (t.startsWith("sec_")) return "🔒";
            if (t.startsWith("ttl:")) return "⏱";
            return "📞";
        }
        if (m.optInt("once") == 1) return "🔥";
        String k = m.optString("k", "");
        if (k.isEmpty()) return RichText.stripMarkers(m.optString("text"));
        String type = k.equals("img") ? "🖼 " : k.equals("aud") ? "🎤 " : k.equals("vid") ? "🎬 " : m.optInt("pw") == 1 ? "🔒 " : "📎 ";
        String name = k.equals("img") ? str(R.string.photo) : k.equals("aud") ? str(R.string.voice) : m.optString("fn");
        String body = m.optString("text", "");
        // фото с подписью: показываем подпись вместо «Фото»
        if (k.equals("img") && !body.isEmpty()) name = body;
        return type + name;
    }

    public static boolean validTtl(int sec) {
        for (int v : TTL) if (v == sec) return true;
        return false;
    }

    public static int ttl(String peer) { return p.getInt("ttl_" + peer, 0); }
    /**
     * Any nonzero value outside TTL becomes 0, meaning off.
     */
    public static void setTtl(String peer, int sec) { if (sec != 0 && !validTtl(sec)) sec = 0; p.edit().putInt("ttl_" + peer, sec).apply(); }

    /**
     * Allowed disappearing-message durations in seconds, from 10 seconds to one day.
     */
    static final int[] TTL = {10, 30, 60, 300, 600, 1200, 1800, 2700, 3600, 43200, 86400};

    /**
     * Uses the largest unit that fits, truncating. Example: 2700 gives "45" minutes and 43200
     * gives "12" hours.
     */
    public static String ttlLabel(Context c, int s) {
        if (s <= 0) return c.getString(R.string.t_off);
        if (s < 60) return s + " " + c.getString(R.string.u_s);
        if (s < 3600) return (s / 60) + " " + c.getString(R.string.u_m);
        if (s < 86400) return (s / 3600) + " " + c.getString(R.string.u_h);
        return (s / 86400) + " " + c.getString(R.string.u_d);
    }

    /**
     * Lists chat ids in this order: saved, official when enabled, secret chats, groups, then
     * contacts.
     */
    public static List<String> allChats() {
        List<String> out = new ArrayList<>();
        out.add(SAVED);
        if (Official.enabled()) out.add("official");
        java.util.Iterator<String> sc = secretChats().keys();
        while (sc.hasNext()) out.add(sc.next());
        java.util.Iterator<String> g = groups().keys();
        while (g.hasNext()) out.add(g.next());
        java.util.Iterator<String> k = contacts().keys();
        while (k.hasNext()) out.add(k.next());
        return out;
    }

    /**
     * Counts incoming messages that are neither read nor system.
     */
    public static int unread(String peer) {
        int n = 0;
        JSONArray a = msgs(peer);
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m != null && !m.optBoolean("out") && m.optInt("rd") != 1 && !m.optBoolean("sys")) n++;
        }
        return n;
    }

    /**
     * Removes a contact with its messages, TTL, pins, archived and hidden flags, and avatar.
     * Unlike deleteChat, it also drops the contact record itself.
     */
    public static synchronized void deleteContact(String peer) {
        p.edit().remove("m_" + peer).remove("ttl_" + peer).remove("pinm_" + peer).apply();
        setArchived(peer, false);
        setHidden(peer, false);
        try { JSONObject cs = contacts(); cs.remove(peer); p.edit().putString("c", cs.toString()).apply(); } catch (Exception ignored) {}
        avatarFile(peer).delete();
        ChatsWidget.refresh(ctx);
    }

    /**
     * Deletes a chat's media, including partial ".part" downloads, then its messages, TTL and
     * pins. A secret chat also loses its record and session. Saved and official chats are only
     * cleared. A group is removed with its avatar. A contact's record is kept but hidden, and
     * addMsg unhides it when a new message arrives.
     */
    public static synchronized void deleteChat(String target) {
        try {
            // Media goes first because the message list that holds the media ids is removed next.
            JSONArray a = msgs(target); // сначала медиа
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.optJSONObject(i);
                if (m != null && m.has("k")) {
                    String id = m.optString("id");
                    mediaFile(id).delete();
                    new java.io.File(mediaFile(id).getPath() + ".part").delete();
                }
            }
        } catch (Exception ignored) {}
        p.edit().remove("m_" + target).remove("ttl_" + target).remove("pinm_" + target).apply();
        setArchived(target, false);
        if (isSecret(target)) {
            try { JSONObject sc = secretChats(); sc.remove(target); ps("sec_chats", sc.toString()); } catch (Exception ignored) {}
            Sessions.forgetSecret(target);
            ChatsWidget.refresh(ctx);
            return;
        }
        if (target.equals(SAVED) || target.equals("official")) return;
        try {
            JSONObject all = groups();
            if (all.has(target)) {
                all.remove(target); p.edit().putString("g", all.toString()).apply();
                avatarFile(target).delete();
            } else if (contacts().has(target)) setHidden(target, true);
        } catch (Exception ignored) {}
        ChatsWidget.refresh(ctx);
    }

    /** Есть ли маркер удаления официального чата. */
    public static boolean isOfficialDeleted(String ts) {
        return idSet("off_del").contains(ts);
    }

    /** Запомнить маркер удаления официального чата. */
    public static synchronized void markOfficialDeleted(String ts) {
        // Empty markers are ignored, and a write happens only when the marker is new.
        if (ts == null || ts.isEmpty()) return;
        java.util.Set<String> s = idSet("off_del");
        if (s.add(ts)) p.edit().putString("off_del", new JSONArray(s).toString()).apply();
    }

    /**
     * Wipes all preferences and in-memory session state; ensure then builds a new identity because
     * "v2" is gone. After that, the own avatar, wallpaper, media files and contact avatars are
     * deleted and the lock flag is cleared.
     */
    public static void reset() {
        p.edit().clear().commit();
        Sessions.forgetAll();
        Conn.mySessId = "";
        Conn.setAlerts(null);
        ensure(); // новая личность
        new java.io.File(ctx.getFilesDir(), "avatar.png").delete();
        new java.io.File(ctx.getFilesDir(), "wall.jpg").delete();
        java.io.File[] media = new java.io.File(ctx.getFilesDir(), "media").listFiles();
        if (media != null) for (java.io.File f : media) f.delete();
        java.io.File[] av = ctx.getFilesDir().listFiles();
        if (av != null) for (java.io.File f : av) if (f.getName().startsWith("av_")) f.delete();
        Lock.locked = false; // снимаем блокировку
    }

    public static boolean isPub(String g) { JSONObject o = group(g); return o != null && o.optBoolean("pub"); }
    /**
     * Returns the group's token, creating and storing a random one on first request so later calls
     * return the same value; unknown groups give "".
     */
    public static synchronized String tok(String g) {
        JSONObject o = group(g); if (o == null) return "";
        String t = o.optString("tok", "");
        if (t.isEmpty()) { t = Crypto.hex(Crypto.rnd(8), 8); setGroupField(g, "tok", t); }
        return t;
    }

    public static synchronized void setGroupField(String g, String k, Object v) {
        try { JSONObject o = group(g); if (o == null) return; o.put(k, v); putGroup(g, o); } catch (Exception ignored) {}
    }

    public static File mediaFile(String id) {
        // The file name is id with every character except ASCII letters, digits and hyphen
        // removed. Example: "ab/c.d" becomes "abcd". The media directory is created on each call
        // if it is missing.
        File dir = new File(ctx.getFilesDir(), "media"); dir.mkdirs(); return new File(dir, id.replaceAll("[^A-Za-z0-9-]", ""));
    }
    public static void writeMedia(String id, byte[] b) throws IOException {
        // Replaces any existing file; try-with-resources closes the stream even if the write
        // fails.
        try (FileOutputStream o = new FileOutputStream(mediaFile(id))) { o.write(b); }
    }

    public static File avatarFile(String peer) { return new File(ctx.getFilesDir(), "av_" + peer + ".png"); }

    /**
     * Removes uid from both the members and admins lists.
     */
    public static void removeMember(String gid, String uid) {
        delFromArr(gid, "members", uid);
        delFromArr(gid, "admins", uid);
    }

    public static synchronized void delFromArr(String gid, String array, String uid) {
        try { JSONObject g = group(gid); if (g == null) return; g.put(array, without(g.optJSONArray(array), uid)); putGroup(gid, g); } catch (Exception ignored) {}
    }

    /**
     * Returns a new array without uid; a null input gives an empty array.
     */
    public static JSONArray without(JSONArray a, String uid) {
        JSONArray k = new JSONArray();
        if (a != null) for (int i = 0; i < a.length(); i++) if (!uid.equals(a.optString(i))) k.put(a.optString(i));
        return k;
    }

    /**
     * Appends uid only if missing, creating the array when the group has none.
     */
    public static synchronized void addToArr(String gid, String array, String uid) {
        try { JSONObject g = group(gid); if (g == null) return; JSONArray a = g.optJSONArray(array); if (a == null) a = new JSONArray();
            for (int i = 0; i < a.length(); i++) if (uid.equals(a.optString(i))) return; a.put(uid); g.put(array, a); putGroup(gid, g); } catch (Exception ignored) {}
    }

    public static void addSys(String peer, String text) {
        // A system message with a generated id and rd=1, so unread never counts it. It goes
        // through addMsg, which unhides the chat and refreshes the widget.
        try { addMsg(peer, new JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("out", false).put("sys", true).put("rd", 1).put("text", text).put("ts", System.currentTimeMillis())); } catch (Exception ignored) {}
    }

    /**
     * Posting rules: official needs the owner; a secret chat needs state "open"; ids with no group
     * entry, such as direct chats, are allowed. Groups whose type is not "c" are open to all, and
     * type "c" allows only the owner or a group with the adm flag set.
     */
    public static boolean canPost(String gid) {
        if (gid.equals("official")) return Official.isOwner();
        if (isSecret(gid)) { JSONObject s = secretChat(gid); return s != null && "open".equals(s.optString("state")); }
        JSONObject g = group(gid); if (g == null) return true;
        return !g.optString("type").equals("c") || g.optString("owner").equals(id()) || g.optBoolean("adm");
    }

    public static List<String> banned(String gid) {
        List<String> out = new ArrayList<>();
        JSONObject g = group(gid); JSONArray a = g == null ? null : g.optJSONArray("ban");
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    public static boolean isBanned(String gid, String uid) {
        JSONObject g = group(gid);
        return g != null && Net.has(g.optJSONArray("ban"), uid);
    }

    /**
     * Membership and admin rights are removed before the id is added to "ban".
     */
    public static void ban(String gid, String uid) { removeMember(gid, uid); addToArr(gid, "ban", uid); }
    public static void unban(String gid, String uid) { delFromArr(gid, "ban", uid); }

    /**
     * Применяет наш же инвайт: сохраняет группу, если её владелец — myId.
     * Известный sp контакта learn не перезаписывает. Возвращает gid или null.
     */
    public static String applyInvite(JSONObject gi, String myId) {
        try {
            String gid = gi.getString("gid");
            if (!gi.getString("owner").equals(myId)) return null;
            JSONObject ex = group(gid);
            // An existing group with another owner is never replaced.
            if (ex != null && !ex.optString("owner").equals(myId)) return null;
            // members = те, чьи sp реально хэшируются в id
            JSONArray members = new JSONArray();
            JSONArray arr = gi.getJSONArray("members");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.getJSONObject(i);
                String uid = m.getString("id");
                // Members whose sp does not map to their id are skipped entirely, both from the
                // list and from learn.
                if (!Crypto.idOf(Crypto.unb64(m.getString("sp"))).equals(uid)) continue;
                members.put(uid);
                // Our own entry is not stored as a contact.
                if (!uid.equals(id())) learn(uid, m.getString("sp"), m.optString("dh", ""), m.optLong("dt", 0), m.optString("n"));
            }
            // The group is rebuilt from the invite, so of the old entry only ln and avt survive;
            // other stored fields such as tok or ban are not carried over.
            JSONObject g = new JSONObject().put("name", gi.getString("name")).put("type", gi.getString("type"))
                .put("owner", myId).put("members", members);
            if (ex != null && !ex.optString("ln", "").isEmpty()) g.put("ln", ex.optString("ln")); // свой локальный ник не перетираем
            g.put("desc", gi.optString("desc", "")).put("adm", gi.optBoolean("adm")).put("pub", gi.optBoolean("pub"));
            if (ex != null && ex.optLong("avt", 0) > 0) g.put("avt", ex.optLong("avt"));
            putGroup(gid, g);
            return gid;
        } catch (Exception e) { return null; }
    }
}
