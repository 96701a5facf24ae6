/*
 * App lock state. The PIN is kept as a salted PBKDF2 hash under pin_s (salt) and pin_h (hash), its
 * length under pin_n and the auto-lock delay in seconds under pin_auto. BaseAct reports every
 * activity start and stop; the app locks on the first start of the process and when it comes back
 * after pin_auto seconds in the background. After MAX_TRIES wrong PINs in a row each further wrong
 * PIN makes the lock screen wait, doubling from 30 s.
 */
package com.prirorio.app;

import java.security.MessageDigest;
import java.security.SecureRandom;

final class Lock {
    static volatile boolean showing, locked;
    static final int MIN = 4, MAX = 12, MAX_TRIES = 5;
    static final long WAIT = 30_000L;
    /** Auto-lock delays in seconds, in the order of the lock_a0..lock_a4 choices. */
    static final int[] AUTO = {0, 60, 300, 900, 3600};
    static boolean begun;
    static long bgAt, until;
    static int fails;

    private Lock() {}

    static boolean on() { return Store.p != null && !Store.s("pin_h", "").isEmpty(); }
    static boolean needed() { return locked && !showing && on(); }
    static int length() { return Store.p == null ? MIN : Store.i("pin_n", MIN); }
    static int autoSec() { return Store.i("pin_auto", 60); }
    static void setAuto(int sec) { Store.pi("pin_auto", sec); }

    static void onStart() {
        long now = System.currentTimeMillis();
        if (!begun) { begun = true; if (on()) locked = true; }
        else if (bgAt > 0 && on() && now - bgAt >= autoSec() * 1000L) locked = true;
        bgAt = 0;
    }

    static void onStop() { if (!BaseAct.fg()) bgAt = System.currentTimeMillis(); }

    static long waitMs() { return Math.max(0, until - System.currentTimeMillis()); }

    static boolean check(String pin) {
        if (waitMs() > 0 || !on()) return false;
        try {
            byte[] h = hash(pin, Crypto.unb64(Store.s("pin_s", "")));
            if (MessageDigest.isEqual(h, Crypto.unb64(Store.s("pin_h", "")))) { fails = 0; return true; }
        } catch (Exception ignored) {}
        // 5 wrong tries wait 30 s, the 6th 60 s, the 7th 120 s ... at most 32 times 30 s.
        if (++fails >= MAX_TRIES) until = System.currentTimeMillis() + (WAIT << Math.min(fails - MAX_TRIES, 5));
        return false;
    }

    /** Sets a new PIN of MIN..MAX digits; false if it is not one. */
    static boolean set(String pin) {
        if (pin == null || !pin.matches("[0-9]{" + MIN + "," + MAX + "}")) return false;
        try {
            byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
            Store.p.edit().putString("pin_s", Crypto.b64(salt)).putString("pin_h", Crypto.b64(hash(pin, salt)))
                    .putInt("pin_n", pin.length()).commit();
            fails = 0; until = 0; locked = false;
            return true;
        } catch (Exception e) { return false; }
    }

    static void clear() {
        Store.p.edit().remove("pin_s").remove("pin_h").remove("pin_n").commit();
        locked = false; fails = 0; until = 0;
    }

    static byte[] hash(String pin, byte[] salt) throws Exception { return Kdf.pbkdf2(pin, salt, 20_000, 32); }
}
