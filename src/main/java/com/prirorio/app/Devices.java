package com.prirorio.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device trust set per account: each device's signing key (SP) and DH key are certified by the
 *  account's signing key. Maps an account id to its certified devices. */
final class Devices {
    public static final class Dev {
        final String id, name;
        final byte[] dh;
        final long dt;
        public Dev(String id, String name, byte[] dh, long dt) {
            this.id = id;
            this.name = name;
            this.dh = dh;
            this.dt = dt;
        }
    }

    private static final Map<String, Object[]> cache = new HashMap<>(); // acc → {fetched at, List<Dev>}
    private static final long TTL = 300000;

    static volatile int pendingCount = 0;

    private static final Map<String, java.util.List<Dev>> lanDevs = new HashMap<>(); // devices learned on the LAN, memory only

    public Devices() {}

    public static void learnLan(String acc, String id, String name, byte[] dh, long dt) {
        if (acc == null || id == null || dh == null || acc.equals(id)) return;
        synchronized (cache) {
            java.util.List<Dev> l = lanDevs.get(acc);
            if (l == null) lanDevs.put(acc, l = new java.util.ArrayList<Dev>());
            for (int i = 0; i < l.size(); i++) if (l.get(i).id.equals(id)) {
                if (dt >= l.get(i).dt) l.set(i, new Dev(id, name, dh, dt));
                return;
            }
            l.add(new Dev(id, name, dh, dt));
        }
    }

    /** Signing key of an account (self → own account key, null if unset; known contact → stored sp). */
    public static String accountSp(String acc) {
        if (Store.isLinked() && acc.equals(Store.id())) {
            String accSp = Store.s("acc_sp", "");
            return !accSp.isEmpty() ? accSp : null;
        }
        if (acc.equals(Store.id())) return Store.sp();
        JSONObject c = Store.contacts().optJSONObject(acc);
        return c == null ? null : c.optString("sp", null);
    }

    /** Message signed by the account key to certify one device. */
    public static String certMsg(String acc, String did, String sp, String dh, long dt, long ts) {
        return "nx-dev|" + acc + "|" + did + "|" + sp + "|" + dh + "|" + dt + "|" + ts;
    }

    /** Verifies a server-stored cert: ids match their keys, the DH key is valid and the account key signed it. */
    public static boolean certOk(String acc, String sp, String did, String dsp, String dh, long dt, long ts,
            String cert) {
        try {
            if (!Crypto.idOf(Crypto.unb64(sp)).equals(acc)) return false; // account id derives from its key
            if (!Crypto.idOf(Crypto.unb64(dsp)).equals(did)) return false; // device id derives from its key
            Crypto.pubFrom(Crypto.unb64(dh));
            return Crypto.verify(Crypto.pubFrom(Crypto.unb64(sp)), Crypto.u8(certMsg(acc, did, dsp, dh, dt, ts)),
                    Crypto.unb64(cert));
        } catch (Exception e) {
            return false;
        }
    }

    /** Certified devices of {acc}, fetched and verified from the server at most every 5 min.
     *  When not authenticated or on failure, only cached and LAN-learned devices are returned. */
    public static List<Dev> of(String acc) {
        if (!Conn.authed) return known(acc);
        long now = System.currentTimeMillis();
        synchronized (cache) {
            Object[] c = cache.get(acc);
            if (c != null && now - (long) c[0] < TTL) return known(acc);
        }
        ArrayList<Dev> fresh = new ArrayList<>();
        try {
            String sp = accountSp(acc);
            if (sp != null) {
                JSONObject r = Conn.call(new JSONObject().put("op", "dev_list").put("uid", acc), 15000);
                if (r == null) return known(acc); // no reply → cached and LAN devices
                JSONArray a = r.optJSONArray("devices");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject d = a.getJSONObject(i);
                    if (certOk(acc, sp, d.getString("id"), d.getString("sp"), d.getString("dh"), d.optLong("dt"),
                            d.optLong("ts"), d.getString("cert")))
                        fresh.add(new Dev(d.getString("id"), d.optString("n"), Crypto.unb64(d.getString("dh")),
                                d.optLong("dt")));
                }
            }
        } catch (Exception ignored) {
            return known(acc); // timeout/error: cached certs + LAN discoveries
        }
        synchronized (cache) {
            cache.put(acc, new Object[]{now, fresh});
        }
        return known(acc);
    }

    /** DH of a known certified device by device ID. */
    public static byte[] dhOfDevice(String did) {
        synchronized (cache) {
            for (Object[] o : cache.values())
                for (Dev x : (java.util.List<Dev>) o[1]) if (x.id.equals(did)) return x.dh;
            for (java.util.List<Dev> l : lanDevs.values())
                for (Dev x : l) if (x.id.equals(did)) return x.dh;
        }
        return null;
    }

    /** Handles a device push: counts and notifies a new device request, then pings. */
    public static void onPush(JSONObject m) {
        if (m.optString("op").equals("dev_req")) {
            pendingCount++;
            try {
                Context ctx = Store.ctx;
                NetService.notify(ctx,
                        ctx.getString(R.string.dev_title),
                        m.optString("name", "?"), "");
            } catch (Throwable ignored) {
            }
        }
        Net.ping("");
    }

    /** Pending device requests for this account; updates pendingCount. Null on failure. */
    public static JSONArray pending() {
        try {
            JSONObject r = Conn.call(new JSONObject().put("op", "dev_pending"), 15000);
            if (r != null && r.optBoolean("ok")) {
                org.json.JSONArray a = r.optJSONArray("pending");
                pendingCount = a == null ? 0 : a.length();
                return a == null ? new org.json.JSONArray() : a;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Approves a pending request: signs a device cert with the account key and uploads it. */
    public static boolean approve(JSONObject req) {
        try {
            String did = req.getString("did"), sp = req.getString("sp"), dh = req.getString("dh");
            long dt = req.optLong("dt");
            long ts = System.currentTimeMillis();
            byte[] cert = Crypto.sign(Store.signPriv(),
                    Crypto.u8(certMsg(Store.id(), did, sp, dh, dt, ts)));
            JSONObject r = Conn.call(new JSONObject().put("op", "dev_add").put("did", did).put("ts", ts)
                    .put("sig", Crypto.b64(cert)), 20000);
            invalidate(Store.id());
            boolean ok = r != null && r.optBoolean("ok");
            if (ok)
                Net.sendBoot(did, Crypto.unb64(dh)); // bootstrap the approved device
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean remove(String did) {
        try {
            JSONObject r = Conn.call(new JSONObject().put("op", "dev_del").put("did", did), 15000);
            invalidate(Store.id());
            return r != null && r.optBoolean("ok");
        } catch (Exception e) {
            return false;
        }
    }

    public static void invalidate(String acc) {
        synchronized (cache) {
            cache.remove(acc);
        }
    }

    public static JSONArray mine() { // own device list from the server
        try {
            JSONObject r = Conn.call(new JSONObject().put("op", "dev_list").put("uid", Store.id()), 15000);
            if (r != null && r.optBoolean("ok")) return r.optJSONArray("devices");
        } catch (Exception ignored) {
        }
        return null;
    }

    private static List<Dev> known(String acc) { // cached certified + LAN discoveries
        synchronized (cache) {
            ArrayList<Dev> out = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            Object[] c = cache.get(acc);
            if (c != null) for (Dev d : (java.util.List<Dev>) c[1]) {
                out.add(d);
                seen.add(d.id);
            }
            java.util.List<Dev> l = lanDevs.get(acc);
            if (l != null) for (Dev d : l)
                if (!seen.contains(d.id)) {
                    out.add(d);
                    seen.add(d.id);
                }
            return out;
        }
    }
}
