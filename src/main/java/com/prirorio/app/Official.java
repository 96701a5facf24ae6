/*
 * Signs and checks JSON messages for an official channel against one fixed public key. pack turns
 * a body into text, signs it with either the identity key or a stored osk key, and wraps it as {b,
 * s}. unpack checks s against SP before parsing b. The ownership checks compare SP with the keys
 * held in Store, and every check requires enabled().
 */
package com.prirorio.app;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import org.json.JSONException;
import org.json.JSONObject;

// Official: canale autorevole, verificabile con una sola chiave di firma pubblica.
public class Official {
    static final String SERVER = "";       // empty = disabled
    static final String ID = "official";
    static final String TOPIC = "lockq-official-v1";
    /**
     * Base64 public key. unpack decodes it to check signatures, and the ownership checks compare
     * it with Store.sp() and the stored "osp".
     */
    static final String SP = "BHKIh2SN5QMrCvlYK1HLzdNNsZ5mk4acm2uWwZC6yQztkn8LS9Be5bRBeXKxPjkPB5SDVwQx8ruGi-6Em47FaBI";

    public static String sp() { return SP; }
    public static boolean enabled() { return !SERVER.isEmpty() && !TOPIC.isEmpty(); }
    /**
     * True only when the app's own public key is exactly SP. In that case pack signs with
     * Store.signPriv().
     */
    public static boolean identityOwner() { return enabled() && sp().equals(Store.sp()); }
    // An identity signer signs directly; otherwise a dedicated signing key (osk) is used.
    public static boolean isOwner() { return identityOwner() || (enabled() && sp().equals(Store.s("osp", "")) && !Store.s("osk", "").isEmpty()); }
    // Official signature context: a fixed domain prefix keeps these signatures from being valid elsewhere.
    public static byte[] ctx(String body) {
        // Example: ctx("abc") gives the UTF-8 bytes of "lockq-official|abc". The callers pass the
        // whole body text, so the signature covers the prefix plus every byte of the body.
        return Crypto.cat(Crypto.u8("lockq-official|"), Crypto.u8(body));
    }
    // Costruisce il pezzo Official firmato: sign-then-wrap.
    public static String pack(JSONObject body) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        // The body is carried as this exact string, not as nested JSON, so unpack checks the same
        // bytes that were signed. Parsing the body and turning it back into text could reorder
        // keys and break the signature.
        String b = body.toString();
        // pack expects isOwner() to be true. Otherwise it signs with whatever the "osk" preference
        // holds.
        byte[] s = Crypto.sign(identityOwner() ? Store.signPriv() : Crypto.privFrom(Crypto.unb64(Store.s("osk", ""))),
            ctx(b));
        // The output has the form {"b": body text, "s": base64 signature}.
        return new JSONObject().put("b", b).put("s", Crypto.b64(s)).toString();
    }
    // Verifica con la chiave ufficiale; firma non valida = SecurityException.
    public static JSONObject unpack(String shard) throws NoSuchAlgorithmException, InvalidKeySpecException,
            InvalidParameterSpecException, JSONException {
        // Malformed input, or a missing "b" or "s", throws JSONException. A bad signature throws
        // SecurityException, which is unchecked and so does not appear in the throws clause.
        JSONObject o = new JSONObject(shard);
        String b = o.getString("b");
        if (!Crypto.verify(Crypto.pubFrom(Crypto.unb64(sp())), ctx(b),
            Crypto.unb64(o.getString("s"))))
            throw new SecurityException("sig");
        // The body is parsed only after the signature has been verified.
        return new JSONObject(b);
    }
    /**
     * Gives only the path part, "/lockq-official-v1". SERVER is not included.
     */
    public static String url() { return "/" + TOPIC; }
}
