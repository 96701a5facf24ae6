/*
 * Implements a Double Ratchet session on EC Diffie-Hellman. initiate or accept derives a shared
 * secret from two DH outputs and uses it to seed the root key. encrypt advances the sending chain
 * and frames a header that is authenticated as GCM associated data. parse splits an incoming
 * header, and decrypt then checks the cached skipped keys first and performs a DH ratchet step
 * when the sender's ratchet key changes. Keys, counters and skipped keys live in instance fields
 * that write and read serialize in one fixed order, so parse must run before decrypt and the two
 * serializers must stay in step.
 */
package com.prirorio.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Double Ratchet over EC Diffie-Hellman with an X3DH-style start. Packet layout:
 * <b>ver(1) | init(1) | [ek(65) | tag(4) | dh(65)] | rpub(65) | pn(4) | n(4)</b> followed by the
 * GCM ciphertext; the bracketed part is only present while the first message is unanswered.
 */
public class Ratchet {

    /**
     * Packet version byte; parse rejects any packet whose first byte differs.
     */
    static final byte VER = 3;
    /**
     * Largest gap that skip will bridge in one chain; for example, nr 5 and a header counter of
     * 1010 gives a gap of 1005, which throws.
     */
    static final int MAX_SKIP = 1000;
    /**
     * Cap on cached skipped keys: skip drops the oldest entry once the list passes it, and read
     * rejects a larger saved count.
     */
    static final int MAX_KEEP = 2000;
    /**
     * Fixed salt passed by msgKey and sk.
     */
    static final byte[] Z32 = new byte[32];

    /**
     * Header fields filled by parse; len is the offset where the ciphertext begins, and decrypt
     * splits the packet there.
     */
    public static class Hdr {
        boolean init;
        byte[] ek, tag, rpub, dh;
        int pn, n;
        int len;
    }

    /**
     * One cached key for a message not yet received, found by the sender's ratchet public key and
     * counter n; mk is the raw chain output, which msgKey turns into the cipher key when it is
     * used.
     */
    public static class Sk {
        byte[] pub;
        int n;
        byte[] mk;
    }

    final ArrayList<Sk> skipped = new ArrayList<>();
    /**
     * Both start at creation time; used is refreshed on each encrypt, and write saves both.
     */
    long made, used = made = System.currentTimeMillis();

    // ------- KDF / keys -------

    public static byte[][] kdfRk(byte[] rk, byte[] dhOut) throws InvalidKeyException, NoSuchAlgorithmException {
        // Derives 64 bytes from the root key and the DH output, then splits them into the next
        // root key (first 32 bytes) and a new chain key (last 32 bytes).
        byte[] okm = Crypto.hkdf(dhOut, rk, Crypto.u8("lockq3-rk"), 64);
        return new byte[][]{Arrays.copyOfRange(okm, 0, 32), Arrays.copyOfRange(okm, 32, 64)};
    }

    public static byte[][] kdfCk(byte[] ck) throws InvalidKeyException, NoSuchAlgorithmException {
        // Element 0 is the HMAC of byte 2, the next chain key; element 1 is the HMAC of byte 1,
        // the message key seed. Callers keep element 0 and hand element 1 to msgKey.
        return new byte[][]{Crypto.hmac(ck, new byte[]{2}), Crypto.hmac(ck, new byte[]{1})};
    }

    public static byte[] msgKey(byte[] mk) throws InvalidKeyException, NoSuchAlgorithmException {
        return Crypto.hkdf(mk, Z32, Crypto.u8("lockq3-mk"), 32);
    }

    public static byte[] hid(byte[] dhPub) throws NoSuchAlgorithmException {
        // First 8 bytes of the SHA-256 of the key; both sides compute it from ekA.
        return Arrays.copyOf(Crypto.sha256(dhPub), 8);
    }

    public static byte[] dh(byte[] sk, byte[] peerPub) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidParameterSpecException {
        // Both raw keys are decoded before agreement, so either side of a key pair yields the same
        // output.
        return Crypto.ecdh(Crypto.privFrom(sk), Crypto.pubFrom(peerPub));
    }

    public static byte[] sk(byte[] a, byte[] b, byte[] ekA, byte[] idA, byte[] spkTag)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Concatenates the two DH outputs; the info string binds ekA, idA and the prekey tag, so
        // initiate and accept produce the same secret only when they see the same three values.
        return Crypto.hkdf(Crypto.cat(a, b), Z32,
                Crypto.cat(Crypto.u8("lockq3-x3dh|"), ekA, idA, spkTag), 32);
    }

    public static int r32(byte[] a, int o) {
        // Big-endian read of four bytes; i32 writes the inverse, so 258 becomes {0,0,1,2}.
        return ((a[o] & 0xff) << 24) | ((a[o + 1] & 0xff) << 16) | ((a[o + 2] & 0xff) << 8) | (a[o + 3] & 0xff);
    }

    public static byte[] i32(int x) {
        return new byte[]{(byte) (x >>> 24), (byte) (x >>> 16), (byte) (x >>> 8), (byte) x};
    }

    // ------- persisted state -------
    byte[] dhsPub, dhsPriv, dhr, rk, cks, ckr;
    /**
     * ns and nr count messages in the current sending and receiving chains; pn is the length of
     * the previous sending chain, sent so the peer can cache that chain's tail.
     */
    int ns, nr, pn;
    /**
     * While these are set, every packet carries the init block so the responder can run accept;
     * decrypt clears them.
     */
    byte[] iEk, iTag, iDh, hid;

    public boolean canSend() {
        // The accepting side has no sending chain until its first decrypt runs dhStep.
        return cks != null;
    }

    // ------- X3DH setup -------
    public static Ratchet initiate(byte[] idA, byte[] idAPriv, byte[] spkB) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        KeyPair eph = Crypto.genEc();
        byte[] ekA = Crypto.rawPub(eph.getPublic());
        // Because ECDH is symmetric, the ephemeral/prekey and identity/prekey outputs equal what
        // accept computes from the other halves.
        byte[] s = sk(Crypto.ecdh(eph.getPrivate(), Crypto.pubFrom(spkB)), dh(idAPriv, spkB), ekA, idA, Crypto.tagOf(spkB));
        Ratchet r = new Ratchet();
        KeyPair dhs = Crypto.genEc();
        r.dhsPub = Crypto.rawPub(dhs.getPublic());
        r.dhsPriv = Crypto.rawPriv(dhs.getPrivate());
        // Treating the prekey as the peer's ratchet key lets the first sending chain exist before
        // any reply; ckr stays null, so the first skip in decrypt does nothing.
        r.dhr = spkB.clone();
        // This first step matches the responder's first dhStep, which uses the prekey private key
        // against this dhsPub.
        byte[][] kk = kdfRk(s, dh(r.dhsPriv, r.dhr));
        r.rk = kk[0];
        r.cks = kk[1];
        r.iEk = ekA;
        r.iTag = Crypto.tagOf(spkB);
        r.iDh = idA.clone();
        r.hid = hid(ekA);
        return r;
    }

    public static Ratchet accept(byte[] spkB, byte[] spkBPriv, byte[] ekA, byte[] idA) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        byte[] s = sk(dh(spkBPriv, ekA), dh(spkBPriv, idA), ekA, idA, Crypto.tagOf(spkB));
        Ratchet r = new Ratchet();
        // The prekey pair serves as the first ratchet pair, and the root key is the raw shared
        // secret, mirroring initiate's inputs.
        r.dhsPub = spkB.clone();
        r.dhsPriv = spkBPriv.clone();
        r.rk = s;
        r.hid = hid(ekA);
        return r;
    }

    // ------- send -------
    public byte[] encrypt(byte[] plain, byte[] assoc) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        if (cks == null) throw new IllegalStateException("nosend");
        // The chain advances first, but the header carries ns before its increment, so the n that
        // is sent equals this key's position in the chain.
        byte[][] step = kdfCk(cks);
        cks = step[0];
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(VER);
        // The header is 75 bytes without the init block and 209 bytes with it.
        o.write(iEk != null ? 1 : 0);
        if (iEk != null) {
            o.write(iEk);
            o.write(iTag);
            o.write(iDh);
        }
        o.write(dhsPub);
        o.write(i32(pn));
        o.write(i32(ns));
        ns++;
        byte[] hdr = o.toByteArray();
        used = System.currentTimeMillis();
        // The whole header is associated data, so altering any header byte makes decryption fail.
        byte[] ct = Crypto.gcmEnc(msgKey(step[1]), plain, Crypto.cat(hdr, assoc));
        return Crypto.cat(hdr, ct);
    }

    public static Hdr parse(byte[] pkt) {
        // 103 is the shortest accepted packet; the init block adds 134 bytes, which gives the 237
        // check below.
        if (pkt.length < 103 || pkt[0] != VER || (pkt[1] != 0 && pkt[1] != 1))
            throw new IllegalArgumentException("fmt");
        Hdr h = new Hdr();
        h.init = pkt[1] == 1;
        int o = 2;
        if (h.init) {
            if (pkt.length < 237) throw new IllegalArgumentException("fmt");
            h.ek = Arrays.copyOfRange(pkt, o, o + 65);
            o += 65;
            h.tag = Arrays.copyOfRange(pkt, o, o + 4);
            o += 4;
            h.dh = Arrays.copyOfRange(pkt, o, o + 65);
            o += 65;
        }
        h.rpub = Arrays.copyOfRange(pkt, o, o + 65);
        o += 65;
        h.pn = r32(pkt, o);
        o += 4;
        h.n = r32(pkt, o);
        o += 4;
        h.len = o;
        // A counter with its top bit set reads as negative and is rejected, which keeps counters
        // comparable with nr.
        if (h.pn < 0 || h.n < 0) throw new IllegalArgumentException("fmt");
        return h;
    }

    // ------- receive -------
    public byte[] decrypt(Hdr h, byte[] pkt, byte[] assoc) throws GeneralSecurityException {
        byte[] hdr = Arrays.copyOf(pkt, h.len);
        byte[] ct = Arrays.copyOfRange(pkt, h.len, pkt.length);
        byte[] aad = Crypto.cat(hdr, assoc);
        // skipped-key cache first
        for (int i = 0; i < skipped.size(); i++) {
            Sk sk = skipped.get(i);
            // A match on both pub and n uses the cached key; the entry is removed only after
            // decryption succeeds.
            if (sk.n == h.n && Arrays.equals(sk.pub, h.rpub)) {
                byte[] pt = Crypto.gcmDec(msgKey(sk.mk), ct, aad);
                skipped.remove(i);
                return pt;
            }
        }
        // A first or new ratchet key: cache the rest of the old receiving chain up to pn, then
        // ratchet.
        if (dhr == null || !Arrays.equals(dhr, h.rpub)) {
            skip(h.pn);
            dhStep(h.rpub);
        } else if (h.n < nr) throw new GeneralSecurityException("dup");
        // A repeated counter on the same key was already rejected as dup; otherwise the keys
        // between nr and n are cached, so nr 2 and n 5 stores keys 2, 3 and 4.
        skip(h.n);
        byte[][] step = kdfCk(ckr);
        ckr = step[0];
        nr++;
        byte[] pt = Crypto.gcmDec(msgKey(step[1]), ct, aad);
        // the first successfully-decrypted message consumes the X3DH bootstrap: clear the latch
        iEk = null;
        iTag = null;
        iDh = null;
        return pt;
    }

    public void skip(int until) throws GeneralSecurityException {
        // With no receiving chain yet, as on the initiator before any reply, there is nothing to
        // cache.
        if (ckr == null) return;
        if (until - nr > MAX_SKIP) throw new GeneralSecurityException("skip");
        while (nr < until) {
            byte[][] step = kdfCk(ckr);
            ckr = step[0];
            Sk sk = new Sk();
            // Keys are stored under the current dhr, which is why decrypt skips against the old
            // chain before dhStep replaces it.
            sk.pub = dhr;
            sk.n = nr;
            sk.mk = step[1];
            skipped.add(sk);
            // Evicts the oldest entry.
            if (skipped.size() > MAX_KEEP) skipped.remove(0);
            nr++;
        }
    }

    public void dhStep(byte[] newRpub) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        // Two root steps: the old private key with the new peer key gives the receiving chain,
        // then a fresh key pair gives the sending chain.
        pn = ns;
        ns = 0;
        nr = 0;
        dhr = newRpub;
        byte[][] kk = kdfRk(rk, dh(dhsPriv, dhr));
        rk = kk[0];
        ckr = kk[1];
        KeyPair dhs = Crypto.genEc();
        dhsPub = Crypto.rawPub(dhs.getPublic());
        dhsPriv = Crypto.rawPriv(dhs.getPrivate());
        kk = kdfRk(rk, dh(dhsPriv, dhr));
        rk = kk[0];
        cks = kk[1];
    }

    // ------- persistence -------
    public static void wb(DataOutputStream o, byte[] b) throws IOException {
        // -1 marks null; rb maps any negative length back to null.
        if (b == null) {
            o.writeInt(-1);
            return;
        }
        o.writeInt(b.length);
        o.write(b);
    }

    public static byte[] rb(DataInputStream i) throws IOException {
        int l = i.readInt();
        if (l < 0) return null;
        // Caps each stored field at 200 bytes.
        if (l > 200) throw new IOException("len");
        byte[] b = new byte[l];
        i.readFully(b);
        return b;
    }

    public byte[] write() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // Storage format version, which read checks; the field order here must match read exactly.
        o.writeByte(1);
        wb(o, dhsPub);
        wb(o, dhsPriv);
        wb(o, dhr);
        wb(o, rk);
        wb(o, cks);
        wb(o, ckr);
        o.writeInt(ns);
        o.writeInt(nr);
        o.writeInt(pn);
        wb(o, iEk);
        wb(o, iTag);
        wb(o, iDh);
        wb(o, hid);
        o.writeLong(made);
        o.writeLong(used);
        o.writeInt(skipped.size());
        for (Sk sk : skipped) {
            wb(o, sk.pub);
            o.writeInt(sk.n);
            wb(o, sk.mk);
        }
        return bo.toByteArray();
    }

    public static Ratchet read(byte[] b) throws IOException {
        DataInputStream i = new DataInputStream(new ByteArrayInputStream(b));
        if (i.readByte() != 1) throw new IOException("ver");
        Ratchet r = new Ratchet();
        r.dhsPub = rb(i);
        r.dhsPriv = rb(i);
        r.dhr = rb(i);
        r.rk = rb(i);
        r.cks = rb(i);
        r.ckr = rb(i);
        r.ns = i.readInt();
        r.nr = i.readInt();
        r.pn = i.readInt();
        r.iEk = rb(i);
        r.iTag = rb(i);
        r.iDh = rb(i);
        r.hid = rb(i);
        r.made = i.readLong();
        r.used = i.readLong();
        int n = i.readInt();
        // Rejects a negative count or one beyond MAX_KEEP.
        if (n < 0 || n > MAX_KEEP) throw new IOException("n");
        for (int k = 0; k < n; k++) {
            Sk sk = new Sk();
            sk.pub = rb(i);
            sk.n = i.readInt();
            sk.mk = rb(i);
            r.skipped.add(sk);
        }
        return r;
    }

    public Ratchet copy() throws IOException {
        // Round trip through write and read, so the copy shares no arrays with this instance.
        return read(write());
    }
}
