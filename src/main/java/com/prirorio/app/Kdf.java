/*
 * Password-based key derivation: PBKDF2 with HMAC-SHA256. Auth derives the password key sent to the
 * server with it, Transfer the backup key.
 */
package com.prirorio.app;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Kdf {
    public static byte[] pbkdf2(String pw, byte[] salt, int iterations, int bytes)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(pw.toCharArray(), salt, iterations, bytes * 8);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }
}
