/*
 * Keeps the session token in Store preferences under nx_tok. On logout or a lost session it resets
 * local state and sends the user to the login screen. It also derives an email hash and a password
 * key from the trimmed, lower-cased email.
 */
package com.prirorio.app;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;

import org.json.JSONObject;

final class Auth {
    private Auth() {}
    /**
     * While this is set, sessionLost does nothing, so the session survives an email change.
     */
    static boolean changingEmail;
    public static boolean loggedIn() { return !token().isEmpty(); }
    /**
     * Gives "" until Store.p exists, so loggedIn is false before Store is initialized.
     */
    public static String token() { return Store.p != null ? Store.s("nx_tok", "") : ""; }
    /**
     * commit writes synchronously, so the token is saved before this returns.
     */
    public static void setToken(String t) { Store.p.edit().putString("nx_tok", t).commit(); }
    public static void sessionLost() { if (changingEmail) return; try { Store.reset(); Net.kick(); } catch (Exception ignored) {} openLogin(); }
    public static void kicked() { sessionLost(); }
    public static void openLogin() {
        // The flags start a new task and clear the old back stack, so Back cannot return to
        // screens from the session that ended.
        try { Context c = Store.ctx; c.startActivity(new Intent(c, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); } catch (Exception ignored) {}
    }
    public static void logout() { new Thread(Auth::logoutTask).start(); }
    /**
     * Tries to tell the server, with an 8000 timeout. The local reset and the move to login happen
     * even if that call fails.
     */
    private static void logoutTask() {
        try { Conn.call(new JSONObject().put("op", "logout"), 8000); } catch (Exception ignored) {}
        try { Store.reset(); Net.kick(); } catch (Exception ignored) {}
        openLogin();
    }
    public static String emailHash(String email) throws NoSuchAlgorithmException {
        byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(("nx-email|" + email.trim().toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        return Crypto.hex(d, 32);
    }
    public static String pwk(String email, String password)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The salt is tied to the normalized email, with 100000 iterations and a 32-byte output.
        byte[] salt = ("nx-auth|" + email.trim().toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8);
        return Crypto.b64(Kdf.pbkdf2(password, salt, 100000, 32));
    }
}
