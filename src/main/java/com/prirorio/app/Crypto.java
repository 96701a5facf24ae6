/*
 * Provides the app's primitives on the P-256 curve, SHA-256, HMAC, HKDF and AES-GCM, and builds
 * two schemes on them. seal and open form a sealed-box format: an ephemeral key agreement with the
 * recipient's public key yields an AES key through kdf, and a 4-byte tag picks the recipient's key
 * pair on opening. safety turns two public keys into a 60-digit comparison code. Raw keys travel
 * as 65-byte uncompressed points and 32-byte scalars, and pubFrom, privFrom, rawPub and rawPriv
 * convert between those forms and the platform key objects.
 */
package com.prirorio.app;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    /**
     * Returns 32 random bytes as unpadded URL-safe Base64, 43 characters long, as read back by
     * encB and decB.
     */
    public static String newKey(){ return b64(rnd(32)); }

    static final SecureRandom RNG = new SecureRandom();

    static ECParameterSpec spec;

    /**
     * Builds the curve parameters once under the class lock and reuses them, so pubFrom and
     * privFrom do not repeat the provider lookup.
     */
    public static synchronized ECParameterSpec spec() throws NoSuchAlgorithmException, InvalidParameterSpecException {

        if(spec == null){

            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");

            p.init(new ECGenParameterSpec("secp256r1"));

            spec = p.getParameterSpec(ECParameterSpec.class);

        }

        return spec;

    }

    public static String b64(byte[] b){ return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }

    public static byte[] unb64(String s){ return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }

    public static byte[] rnd(int n){ byte[] b = new byte[n]; RNG.nextBytes(b); return b; }

    public static byte[] cat(byte[]... p){ int n=0; for(byte[]x:p)n+=x.length; byte[]r=new byte[n]; int o=0; for(byte[]x:p){System.arraycopy(x,0,r,o,x.length);o+=x.length;} return r; }

    public static byte[] u8(String s){ return s.getBytes(StandardCharsets.UTF_8); }

    public static byte[] sha256(byte[] d) throws NoSuchAlgorithmException{ return MessageDigest.getInstance("SHA-256").digest(d); }

    /**
     * An empty key is replaced by 32 zero bytes because SecretKeySpec rejects empty keys. This
     * lets hkdf accept an empty salt.
     */
    public static byte[] hmac(byte[] k, byte[] m) throws InvalidKeyException, NoSuchAlgorithmException{ Mac h = Mac.getInstance("HmacSHA256"); h.init(new SecretKeySpec(k.length==0? new byte[32] : k, "HmacSHA256")); return h.doFinal(m); }

    /**
     * First derives a pseudorandom key as HMAC(salt, ikm), then expands it with blocks T(t) =
     * HMAC(prk, T(t-1) || info || t). The first block has an empty T(0), and the last block is cut
     * short. For example, len 60 takes 32 bytes from block 1 and 28 from block 2.
     */
    public static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int len) throws InvalidKeyException, NoSuchAlgorithmException{ byte[] prk = hmac(salt, ikm); byte[] out=new byte[len]; byte[] prev=new byte[0]; int n=0; int t=1; while(n<len){ prev = hmac(prk, cat(prev, info, new byte[]{(byte)t})); int c=Math.min(prev.length, len-n); System.arraycopy(prev,0,out,n,c); n+=c; t++; } return out; }

    /**
     * Output is the fresh 12-byte IV, then the ciphertext with its 16-byte tag appended. Checked
     * exceptions escape unwrapped through sneakyThrow.
     */
    public static byte[] gcmEnc(byte[] key, byte[] pt, byte[] aad){ try{ byte[] iv = rnd(12); Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv)); if(aad!=null) c.updateAAD(aad); return cat(iv, c.doFinal(pt)); }catch(Throwable e){throw sneakyThrow(e);} }

    /**
     * Expects the layout written by gcmEnc: the IV comes from the first 12 bytes and the rest is
     * decrypted. A wrong key, IV or aad, or altered data, makes doFinal throw, and that exception
     * reaches the caller unchecked.
     */
    public static byte[] gcmDec(byte[] key, byte[] data, byte[] aad){ try{ Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12)); if(aad!=null) c.updateAAD(aad); return c.doFinal(data, 12, data.length-12); }catch(Throwable e){throw sneakyThrow(e);} }

    public static byte[] encB(String key, byte[] pt){ return gcmEnc(unb64(key), pt, null); }

    public static byte[] decB(String key, byte[] body){ return gcmDec(unb64(key), body, null); }

    public static KeyPair genEc() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException{ KeyPairGenerator g = KeyPairGenerator.getInstance("EC"); g.initialize(new ECGenParameterSpec("secp256r1")); return g.generateKeyPair(); }

    public static byte[] ecdh(PrivateKey priv, PublicKey pub) throws InvalidKeyException, NoSuchAlgorithmException{ KeyAgreement ka = KeyAgreement.getInstance("ECDH"); ka.init(priv); ka.doPhase(pub, true); return ka.generateSecret(); }

    /**
     * toByteArray is signed big-endian, so a value with its top bit set has a leading zero byte
     * (33 bytes): the last 32 are kept. Shorter arrays are left-padded with zeros to exactly 32.
     */
    public static byte[] fix32(BigInteger v){ byte[] b = v.toByteArray(); byte[] r = new byte[32]; if(b.length>=32) System.arraycopy(b, b.length-32, r, 0, 32); else System.arraycopy(b, 0, r, 32-b.length, b.length); return r; }

    /**
     * Encodes the point as 0x04 followed by X and Y, each fixed to 32 bytes, for 65 bytes in all.
     */
    public static byte[] rawPub(PublicKey k){ ECPoint w = ((ECPublicKey)k).getW(); byte[] r = new byte[65]; r[0]=4; System.arraycopy(fix32(w.getAffineX()), 0, r, 1, 32); System.arraycopy(fix32(w.getAffineY()), 0, r, 33, 32); return r; }

    public static byte[] rawPriv(PrivateKey k){ return fix32(((ECPrivateKey)k).getS()); }

    /**
     * Rejects anything other than a 65-byte uncompressed point, coordinates outside the field, or
     * a point that fails y² = x³ + ax + b mod p, before building the key.
     */
    public static PublicKey pubFrom(byte[] raw) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException{
        if(raw.length!=65 || raw[0]!=4) throw new IllegalArgumentException("pub");
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65));
        ECParameterSpec s = spec();
        BigInteger p = ((ECFieldFp)s.getCurve().getField()).getP();
        if(x.signum()<0 || y.signum()<0 || x.compareTo(p)>=0 || y.compareTo(p)>=0) throw new IllegalArgumentException("range");
        BigInteger a = s.getCurve().getA(), b = s.getCurve().getB();
        if(!y.multiply(y).mod(p).equals(x.multiply(x).multiply(x).add(a.multiply(x)).add(b).mod(p))) throw new IllegalArgumentException("not on curve");
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), s));
    }

    public static PrivateKey privFrom(byte[] raw) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException{ return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, raw), spec())); }

    /**
     * The key is bound to the ephemeral public key, used as salt, and to the recipient id, placed
     * in info. A sealed message therefore will not open under a different recipient id.
     */
    public static byte[] kdf(byte[] shared, byte[] ephPub, String recipientId) throws InvalidKeyException, NoSuchAlgorithmException{ return hkdf(shared, ephPub, cat(u8("mnm2-ecies|"), u8(recipientId)), 32); }

    public static byte[] sign(PrivateKey k, byte[] m) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException{ Signature s = Signature.getInstance("SHA256withECDSA"); s.initSign(k); s.update(m); return s.sign(); }

    /**
     * Any failure, including a malformed signature encoding, gives false rather than an exception.
     */
    public static boolean verify(PublicKey k, byte[] m, byte[] sig){
        try{ Signature s = Signature.getInstance("SHA256withECDSA"); s.initVerify(k); s.update(m); return s.verify(sig); }catch(Exception e){ return false; }
    }

    public static byte[] tagOf(byte[] raw) throws NoSuchAlgorithmException{ return Arrays.copyOf(sha256(raw), 4); }

    /**
     * Produces an id of 24 lowercase hex characters from the first 12 bytes of the key's SHA-256
     * digest.
     */
    public static String idOf(byte[] rawSigPub) throws NoSuchAlgorithmException{ return hex(sha256(rawSigPub), 12); }

    public static String hex(byte[] b, int n){ StringBuilder sb=new StringBuilder(); for(int i=0;i<n;i++){ sb.append(String.format("%02x", b[i])); } return sb.toString(); }

    /**
     * Layout before standard Base64 (padded, unlike b64) is: version byte 2, a 4-byte tag of the
     * recipient key, the 65-byte ephemeral key, then the IV, ciphertext and GCM tag. The key tag,
     * the ephemeral key and the recipient id are authenticated as AAD.
     */
    public static String seal(String recipientId, byte[] recipientPub, byte[] payload) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException{
        KeyPair eph = genEc();
        byte[] ephRaw = rawPub(eph.getPublic());
        byte[] key = kdf(ecdh(eph.getPrivate(), pubFrom(recipientPub)), ephRaw, recipientId);
        byte[] tag = tagOf(recipientPub);
        byte[] aad = cat(tag, ephRaw, u8(recipientId));
        byte[] body = gcmEnc(key, payload, aad);
        return Base64.encodeToString(cat(new byte[]{2}, tag, ephRaw, body), Base64.NO_WRAP);
    }

    /**
     * Each entry of keys is {raw public key, raw private key}, and the first entry whose tag
     * matches is used. The minimum length of 98 is 1 + 4 + 65 + 12 + 16, which allows an empty
     * payload.
     */
    public static byte[] open(String recipientId, String sealed, List<byte[][]> keys) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException{
        byte[] b = Base64.decode(sealed, Base64.NO_WRAP);
        // version + tag + ephemeral key + IV + GCM tag
        if(b.length < 1+4+65+12+16 || b[0]!=2) throw new IllegalArgumentException("fmt");
        byte[] tag = Arrays.copyOfRange(b, 1, 5);
        byte[] ephRaw = Arrays.copyOfRange(b, 5, 70);
        byte[] body = Arrays.copyOfRange(b, 70, b.length);
        byte[][] match = null; for(byte[][] k : keys){ if(Arrays.equals(tagOf(k[0]), tag)){ match=k; break; } }
        if(match==null) throw new IllegalStateException("nokey");
        byte[] key = kdf(ecdh(privFrom(match[1]), pubFrom(ephRaw)), ephRaw, recipientId);
        return gcmDec(key, body, cat(tag, ephRaw, u8(recipientId)));
    }

    public static String safety(byte[] a, byte[] b) throws InvalidKeyException, NoSuchAlgorithmException{
        // Puts the two keys in unsigned byte order, so both parties compute the same code
        // whichever key they pass first. If one key is a prefix of the other, they stay as given.
        for(int i=0; i<a.length && i<b.length; i++){ int x=a[i]&0xff, y=b[i]&0xff; if(x>y){byte[] t=a;a=b;b=t;break;} if(x<y) break; }
        byte[] dig = cat(u8("lockq-safety-v1|"), a, b);
        // The 5200 chained SHA-256 rounds make each candidate code costly to compute.
        for(int i=0;i<5200;i++) dig = sha256(cat(dig, a, b));
        byte[] k = hkdf(dig, new byte[32], u8("lockq-safety-digits"), 60);
        StringBuilder s = new StringBuilder();
        // Each of the 12 groups reads 5 bytes as a 40-bit number and keeps it mod 100000 as five
        // digits. Groups are split by two spaces, with a line break after groups 4 and 8, giving 3
        // lines of 4 groups.
        for(int g=0; g<12; g++){ long n = 0; for(int j=0;j<5;j++) n = (n<<8) | (k[g*5+j]&0xff); s.append(String.format("%05d", n % 100000L)); if(g<11) s.append(g%4==3 ? "\n" : "  "); }
        return s.toString();
    }

    // rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception be thrown from a method that does not
        // declare it. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

}
