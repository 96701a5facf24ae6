package com.prirorio.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per peer ratchet session store.
 *
 * We keep up to {@code MAX_PER_PEER} recent ratchets per peer in LRU order
 * (index 0 newest).  On inbound, trial decrypt every candidate in that order
 * against a copy, and only commit state after decryption succeeded, so a
 * failed attempt does not advance or destroy anything.  On outbound we use the
 * newest ratchet if it can send, else any other that can.  A fresh initiate
 * only happens if no existing session is ready.
 *
 * The store works over an injectable {@code Kv} store and an {@code Env} for
 * identity/key material.  {@link Store} wraps the real preferences and
 * identity; secret scoped sessions use a namespaced per secret store.
 *
 * Storage: one entry per peer under key 'ssn_'+id serialising the list.
 */
public class Sessions {
    static final int MAX_PER_PEER = 4;  // cap on stored ratchets per peer
    static final int USED_MAX = 512;    // single pool of used initiation handshake ids
    
    /** Tiny key value store used for both the main prefs and secret scoped copies. */
    public interface Kv { String get(String k); void put(String k, String v); }

    /** Identity/key material the session store needs. */
    public interface Env {
        String myId(); List<byte[][]> spks(); byte[] dhPub(); byte[] dhPriv();
        byte[] peerSpk(String peerId);  // cached bundle public key for an outbound init
    }

    /** Result of receiving a frame; caller decides how to react. */
    public static class Opened {
        byte[] plain; String peer;
        boolean fresh;               // true when we just accepted a new initiate
        byte[] initDh;               // raw DH pubkey from the initiate header
    }

    /** Authenticates decrypted app state, returning the peer id. */
    public interface Auth {
        String check(byte[] appState, Opened o) throws java.security.NoSuchAlgorithmException,
                java.security.spec.InvalidKeySpecException, java.security.spec.InvalidParameterSpecException, JSONException;
    }

    final Kv kv; final Env env;

    public Sessions(Kv kv, Env env) { this.kv = kv; this.env = env; }

    private static Sessions inst;
    /** Live instance backed by the main preferences. */
    public static synchronized Sessions get() {
        if (inst == null) inst = new Sessions(new Kv() {
            public String get(String k) { return Store.p.getString(k, null); }
            // commit writes synchronously, so state is persisted before the caller continues.
            public void put(String k, String v) { Store.p.edit().putString(k, v).commit(); }
        }, new Env() {
            public String myId() { return Store.devId(); }
            public List<byte[][]> spks() { return Store.dhKeys(); }
            public byte[] dhPub() { return Store.dhPub(); }
            public byte[] dhPriv() { return Store.dhPriv(); }
            public byte[] peerSpk(String p) { return Store.dhOf(p); }
        });
        return inst;
    }

    // cache of secret scoped session stores, keyed by secret id
    private static final java.util.Map<String, Sessions> secInsts = new java.util.HashMap<>();
    /** Secret scoped session, or null if the shared secret keys are unavailable. */
    public static synchronized Sessions forSecret(final String sid) {
        // One instance per secret id. Its keys are captured once here, so the cache must be
        // dropped with forgetAll or forgetSecret for new keys to take effect.
        Sessions hit = secInsts.get(sid); if (hit != null) return hit;
        JSONObject rec = Store.secretChat(sid);
        if (rec == null) return null;
        final byte[] pub = Crypto.unb64(rec.optString("myDhPub", ""));
        final byte[] priv = Crypto.unb64(rec.optString("myDhPriv", ""));
        final byte[] peerPub = Crypto.unb64(rec.optString("pdh", ""));
        // If any of the three keys decodes to nothing, the secret scoped store is unavailable.
        if (pub.length == 0 || priv.length == 0 || peerPub.length == 0) return null;
        final java.util.List<byte[][]> mySpks = java.util.Collections.singletonList(new byte[][] { pub, priv });
        Sessions s = new Sessions(new Kv() {
            // The prefix keeps this store's sessions, index and used pool apart from the main
            // ones. forgetSecret deletes by the same prefix.
            public String get(String k) { return Store.p.getString("secs_" + sid + "_" + k, null); }
            public void put(String k, String v) { Store.p.edit().putString("secs_" + sid + "_" + k, v).commit(); }
        }, new Env() {
            // The secret id serves as our own id, and receive passes it into every decrypt.
            public String myId() { return sid; }
            public List<byte[][]> spks() { return mySpks; }
            public byte[] dhPub() { return pub; }
            public byte[] dhPriv() { return priv; }
            public byte[] peerSpk(String p) { return peerPub; }
        });
        secInsts.put(sid, s); return s;
    }

    /** Forget all cached state (session singleton and per-secret instances). */
    public static synchronized void forgetAll() { inst = null; secInsts.clear(); }

    /** Removes the per-secret session record. */
    public static synchronized void forgetSecret(String sid) {
        secInsts.remove(sid);
        android.content.SharedPreferences.Editor e = Store.p.edit();
        String pfx = "secs_" + sid + "_";
        // Iterate a copy of the key set while queueing removals on the editor.
        for (String k : new HashSet<String>(Store.p.getAll().keySet()))
            if (k.startsWith(pfx)) e.remove(k);
        e.commit();
    }

    /** Encrypt appState for a peer, initiating a session if none is ready. */
    public synchronized byte[] encrypt(String peerId, byte[] appState) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        List<Ratchet> lst = load(peerId);
        Ratchet pick = null;
        // Prefer the most recently used ratchet; otherwise fall back to any older one that can
        // still send.
        if (!lst.isEmpty() && lst.get(0).canSend()) pick = lst.get(0);
        else for (Ratchet x : lst) if (x.canSend()) { pick = x; break; }
        if (pick == null) {
            // no ready session.   use the cached bundle key to initiate one.
            byte[] peerSpk = env.peerSpk(peerId);
            if (peerSpk == null) throw new IllegalStateException("nokey");
            pick = Ratchet.initiate(env.dhPub(), env.dhPriv(), peerSpk);
            lst.add(0, pick);
        }
        byte[] frame = pick.encrypt(appState, Crypto.u8(peerId));
        // move this session to the front so next encrypt reuses it preferentially
        lst.remove(pick); lst.add(0, pick); save(peerId, lst);
        return frame;
    }

    public boolean has(String peerId) {
        for (Ratchet r : load(peerId)) if (r.canSend()) return true;
        return false;
    }

    /** Peer ids under which some session is stored. */
    public List<String> index() {
        List<String> out = new ArrayList<String>();
        String v = kv.get("ssn_idx");
        // An empty stored value gives an empty list rather than one blank id.
        if (v != null && !v.isEmpty()) out.addAll(Arrays.asList(v.split(",")));
        return out;
    }
    public void addIndex(String peerId) {
        List<String> idx = index();
        if (!idx.contains(peerId)) { idx.add(peerId); kv.put("ssn_idx", join(idx)); }
    }
    public static String join(List<String> idx) {
        StringBuilder sb = new StringBuilder();
        for (String s : idx) { if (sb.length() > 0) sb.append(','); sb.append(s); }
        return sb.toString();
    }

    public List<Ratchet> load(String peerId) {
        List<Ratchet> out = new ArrayList<Ratchet>();
        String s = kv.get("ssn_" + peerId);
        if (s == null || s.isEmpty()) return out;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Crypto.unb64(s)));
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++) {
                int len = in.readInt();
                byte[] blob = new byte[len]; in.readFully(blob);
                out.add(Ratchet.read(blob));
            }
        } catch (Exception e) { out.clear(); }
        return out;
    }
    public void save(String peerId, List<Ratchet> lst) throws IOException {
        while (lst.size() > MAX_PER_PEER) lst.remove(lst.size() - 1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(lst.size());
        for (Ratchet r : lst) { byte[] blob = r.write(); o.writeInt(blob.length); o.write(blob); }
        kv.put("ssn_" + peerId, Crypto.b64(b.toByteArray()));
        addIndex(peerId);
    }

    /** Single shared pool of used one-time initiation handshakes (replay guard). */
    public boolean wasUsed(byte[] hid) {
        String v = kv.get("ssn_used");
        return v != null && Arrays.asList(v.split(",")).contains(Crypto.hex(hid, hid.length));
    }
    public void markUsed(byte[] hid) {
        String v = kv.get("ssn_used");
        List<String> s = new ArrayList<String>();
        if (v != null && !v.isEmpty()) s.addAll(Arrays.asList(v.split(",")));
        s.add(Crypto.hex(hid, hid.length));
        while (s.size() > USED_MAX) s.remove(0);
        kv.put("ssn_used", join(s));
    }

    public synchronized Opened receive(byte[] frame, Auth auth) throws IOException, GeneralSecurityException, JSONException {
        Ratchet.Hdr h = Ratchet.parse(frame);
        byte[] my = Crypto.u8(env.myId());

        // try existing sessions of each peer newest first, then promote the one that worked.
        for (String peerId : index()) {
            List<Ratchet> lst = load(peerId);
            for (int i = 0; i < lst.size(); i++) {
                // Decrypt against a copy: a failed attempt can advance or corrupt ratchet state,
                // and the stored instance must stay untouched until this candidate is proven to
                // match.
                Ratchet trial = lst.get(i).copy();
                Ratchet orig = lst.get(i);
                byte[] plain;
                // Any decryption failure only means this frame is not for this ratchet, so move on
                // to the next candidate. Exceptions from auth.check below are not caught here and
                // abort the whole receive.
                try { plain = trial.decrypt(h, frame, my); } catch (Exception e) { continue; }
                // success.  inner auth must agree with this store key
                Opened o = new Opened(); o.plain = plain; o.peer = peerId;
                // The peer that auth reports must match the index entry whose ratchet opened the
                // frame. On mismatch nothing is saved, so the advanced copy is discarded.
                if (!peerId.equals(auth.check(plain, o))) throw new SecurityException("peer");
                // commit: swap in the updated copy and promote to LRU front
                lst.remove(orig);
                lst.add(0, trial);
                save(peerId, lst);
                return o;
            }
        }
        // no existing session decrypted, so maybe it is an inbound init from a new / existing peer
        if (!h.init) throw new IllegalStateException("nosession");
        byte[] hid = Ratchet.hid(h.ek);
        // The replay check runs before any key agreement, so a reused initiation is refused
        // without touching stored state.
        if (wasUsed(hid)) throw new IllegalStateException("replay");
        // x3dh static: find the signed pre key this init used (by short tag in header)
        byte[][] spk = null;
        for (byte[][] k : env.spks()) if (Arrays.equals(Crypto.tagOf(k[0]), h.tag)) { spk = k; break; }
        if (spk == null) throw new IllegalStateException("nokey");
        Ratchet r = Ratchet.accept(spk[0], spk[1], h.ek, h.dh);
        byte[] plain = r.decrypt(h, frame, my);
        Opened o = new Opened(); o.plain = plain; o.fresh = true; o.initDh = h.dh;
        String peerId = auth.check(plain, o);
        o.peer = peerId;
        // The new session goes to the front. If the peer already had MAX_PER_PEER ratchets, save
        // drops the least recently used one.
        List<Ratchet> lst = load(peerId); lst.add(0, r); save(peerId, lst);
        // The handshake is marked used only after decrypt, auth and save all succeeded. A failure
        // earlier leaves it unconsumed, so the same initiate can be tried again.
        markUsed(hid);      // consume this one-time initiation slot
        return o;
    }
}
