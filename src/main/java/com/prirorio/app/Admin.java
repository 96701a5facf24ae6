/*
 * Decides whether the current user is an admin by matching the stored id or sp against fixed
 * values. It also signs a version context string with the stored private key, and checks that
 * signature against the public key decoded from SP.
 */
package com.prirorio.app;

final class Admin {
    static final String ID = "16eddd46ceba762c6be06ce0", SP = "BJ02VIFEqxSP2gc--ynjYLhhhwkbDAfVCKrs38b2wZ-sbtU2wqhQ9NkpG3dvVru3d4SoW1qTgFddehPCzthdOL8";
    public Admin() {}
    public static boolean isAdmin() { return ID.equals(Store.id()) || SP.equals(Store.sp()); }
    /**
     * For example, ctx("1.0", true) gives "ver|1.0|1".
     */
    public static String ctx(String v, boolean g) { return "ver|" + v + "|" + (g ? 1 : 0); }
    public static String sign(String v, boolean g) {
        try { return Crypto.b64(Crypto.sign(Store.signPriv(), Crypto.u8(ctx(v, g)))); }
        catch (Exception e) { return ""; }
    }
    public static boolean verify(String v, boolean g, String sig) {
        if (sig == null || sig.isEmpty()) return false;
        try {
            return Crypto.verify(Crypto.pubFrom(Crypto.unb64(SP)),
                    Crypto.u8(ctx(v, g)), Crypto.unb64(sig));
        } catch (Exception e) { return false; }
    }
}
