/*
 * Relays newline-delimited JSON packets over Bluetooth RFCOMM sockets and any other stream pair
 * passed to attach, flooding each packet to every link except the one it arrived on. Every packet
 * carries a random id in "p", which the bounded seen set records so each packet is handled and
 * relayed at most once, and a "ttl" that drops by one per hop. Senders add their own id to seen
 * first, so echoes of their packets are ignored. attach registers a Conn and starts a reader
 * thread that feeds onPacket, and that thread removes the link when its stream ends. start runs
 * LanMesh.start on every call, and starts the Bluetooth listener, the dial loop and WifiDirect
 * only on the first call.
 */
package com.prirorio.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Flood-mesh transport. Peers relay packets; only the addressee handles them. */
public class Mesh {
    /**
     * One live link: w is an autoflush writer that callers lock through the Conn before printing,
     * cl closes the stream, and lan is set when key starts with "lan:", which makes ping write to
     * this link.
     */
    public static class Conn {
        String key;
        PrintWriter w;
        java.io.Closeable cl;
        boolean lan;
    }

    // Active mesh links (packets flood across these).
    static final List<Conn> conns = new CopyOnWriteArrayList<>();
    /**
     * Keys of links that are connected or being dialed; dial's add doubles as a claim so one
     * address is not dialed twice at once.
     */
    static final Set<String> active = Collections.synchronizedSet(new HashSet<>());
    static final UUID SERVICE_UUID = UUID.fromString("b3a7e5c1-2d94-4f68-9a0b-71c8e4d2f956");
    /**
     * Insertion-ordered and capped at 4000 ids: adding the 4001st evicts the oldest, so an old id
     * can pass the duplicate check again.
     */
    static final Set<String> seen = Collections.newSetFromMap(Collections.synchronizedMap(new LinkedHashMap<String, Boolean>() {
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) { return size() > 4000; }
    }));
    /**
     * When false, the send methods and dial return early, but onPacket still handles and relays
     * inbound packets.
     */
    static volatile boolean enabled = true;

    // ---------- blob transport ----------
    /** Send one numbered chunk of a blob, to one peer or broadcast when no target is given. */
    public static void sendBlobChunk(String to, String blobId, int idx, int total, String b64data) {
        sendBlobChunk(to, blobId, -1, idx, total, b64data);
    }

    /** Ask the mesh for a blob. */
    public static void sendBlobReq(String blobId) {
        sendBlobReq(blobId, -1);
    }

    /**
     * A null or empty target becomes "*" (broadcast); "ci" is only added when requestedIdx is at
     * least 0, so the five-argument overload never sends it.
     */
    public static void sendBlobChunk(String to, String blobId, int requestedIdx, int idx, int total, String b64data) {
        if (!enabled || conns.isEmpty()) return;
        try {
            String pid = UUID.randomUUID().toString();
            seen.add(pid);
            JSONObject env = new JSONObject()
                    .put("p", pid).put("to", (to == null || to.isEmpty()) ? "*" : to).put("ttl", 4)
                    .put("bdat", blobId).put("i", idx).put("n", total).put("d", b64data);
            if (requestedIdx >= 0) env.put("ci", requestedIdx);
            flood(env.toString(), null);
        } catch (Exception e) {}
    }

    /**
     * A request for one chunk index gets ttl 2 and a whole-blob request gets ttl 4; "from" tells
     * responders which device asked.
     */
    public static void sendBlobReq(String blobId, int requestedIdx) {
        if (!enabled || conns.isEmpty()) return;
        try {
            String pid = UUID.randomUUID().toString();
            seen.add(pid);
            JSONObject env = new JSONObject()
                    .put("p", pid).put("to", "*").put("ttl", requestedIdx >= 0 ? 2 : 4)
                    .put("breq", blobId).put("from", Store.devId());
            if (requestedIdx >= 0) env.put("ci", requestedIdx);
            flood(env.toString(), null);
        } catch (Exception e) {}
    }

    // ---------- sync ----------
    public static void send(String to, String b64) {
        // ttl 8 lets direct packets travel further than blob traffic; with no links, flood simply
        // writes nowhere.
        if (!enabled) return;
        try {
            String pid = UUID.randomUUID().toString();
            seen.add(pid);
            flood(new JSONObject().put("p", pid).put("to", to).put("ttl", 8).put("b", b64).toString(), null);
        } catch (Exception e) {}
    }

        // ---------- mesh ----------
    public static void attach(final String key, final InputStream in, final OutputStream out, final java.io.Closeable c) {
        // The key is claimed before the writer is built; if the UTF-8 writer fails, the claim is
        // released and no reader starts.
        active.add(key);
        final Conn me = new Conn();
        me.key = key; me.cl = c; me.lan = key.startsWith("lan:");
        try { me.w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true); }
        catch (Exception e) { active.remove(key); return; }
        // The link must be in conns before sendHello, which returns early when conns is empty.
        conns.add(me);
        sendHello(me);
        new Thread(Blob::serviceWants).start();
        Net.ping(Net.openChat == null ? "" : Net.openChat);
        // readLoop owns this link's cleanup once the stream ends.
        new Thread(new Runnable() { public void run() { readLoop(in, me, key, c); } }).start();
    }

    /** The partners allow-list: empty or unset lets every device link. */
    static boolean partner(String addr) {
        Set<String> only = Store.p.getStringSet("partners", null);
        return only == null || only.isEmpty() || only.contains(addr);
    }

    public static void dial(final BluetoothAdapter ad, final BluetoothDevice d) {
        if (!enabled) return;
        if (!partner(d.getAddress())) return;
        final String key = d.getAddress();
        // add returns false if the address is already connected or being dialed, so the duplicate
        // attempt stops here.
        if (!active.add(key)) return;
        new Thread(() -> dialAsync(ad, d, key)).start();
    }

    public static void dropKey(String key) {
        active.remove(key);
        // conns iterates over a snapshot, so removing during the loop is allowed and every link
        // with this key is closed.
        for (Conn x : conns) {
            if (key.equals(x.key)) {
                conns.remove(x);
                try { if (x.cl != null) x.cl.close(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Excluding from keeps a relayed packet off the link it came in on; a null from sends to every
     * link. Locking each Conn keeps lines from interleaving with ping and sendHello writes.
     */
    public static void flood(String line, Conn from) {
        for (Conn c : conns) {
            if (c == from) continue;
            synchronized (c) { c.w.println(line); }
        }
    }

    private static void readLoop(InputStream in, Conn me, String key, java.io.Closeable c) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            // Each line is one packet; any read or decode exception ends the loop and falls
            // through to cleanup.
            while ((line = br.readLine()) != null) { onPacket(line, me); }
        } catch (Exception e) {}
        conns.remove(me);
        active.remove(key);
        try { c.close(); } catch (Exception e) {}
        Net.ping(Net.openChat == null ? "" : Net.openChat);
    }

    private static void dialAsync(BluetoothAdapter ad, BluetoothDevice d, String key) {
        BluetoothSocket s = null;
        try {
            ad.cancelDiscovery();
            s = d.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
            s.connect();
            // The claim made by dial is released here, because attach adds the key again.
            active.remove(key);
            attach(key, s.getInputStream(), s.getOutputStream(), s);
        } catch (Exception e) {
            active.remove(key);
            try { if (s != null) s.close(); } catch (Exception x) {}
        }
    }

    /**
     * Packet kinds are tested in order: hello, breq, bdat, then direct. Relay trace: a packet sent
     * with ttl 4 is relayed as 3, 2 and then 1, and the hop that receives 1 handles it without
     * relaying, so it crosses at most four links.
     */
    public static void onPacket(String line, Conn from) {
        if (line == null || line.trim().isEmpty()) return;
        try {
            JSONObject env = new JSONObject(line);
            String pid = env.optString("p", "");
            if (pid.isEmpty()) return;
            // The duplicate check comes before any handling, so a packet that loops back through
            // the mesh is dropped.
            if (!seen.add(pid)) return;
            if (env.has("hello")) {
                // Hellos are handled by every receiver and relayed whatever their "to" field says.
                JSONObject o = env.optJSONObject("hello"); if (o != null) Net.onLanHello(o);
                int ttl = env.optInt("ttl", 0);
                if (ttl > 1) flood(env.put("ttl", ttl - 1).toString(), from);
                return;
            }
            if (env.has("breq")) { // targeted "who has this blob?"
                String bid = env.optString("breq", "");
                String reqId = env.optString("from", "*");
                if (!bid.isEmpty()) Net.onBlobReq(bid, reqId, env.optInt("ci", -1));
                int ttl = env.optInt("ttl", 0);
                if (ttl > 1) flood(env.put("ttl", ttl - 1).toString(), from);
                return;
            }
            if (env.has("bdat")) { // blob fragment, addressed or broadcast
                String to = env.optString("to", "*");
                // A chunk is accepted when it is broadcast or addressed to either local identity.
                if (to.equals("*") || to.equals(Store.devId()) || to.equals(Store.id())) {
                    Net.onBlobChunk(env);
                }
                int ttl = env.optInt("ttl", 0);
                // Relaying stops only at an exact devId match; chunks addressed to Store.id() or
                // to "*" keep spreading.
                if (ttl > 1 && !to.equals(Store.devId())) flood(env.put("ttl", ttl - 1).toString(), from);
                return;
            }
            // A missing "to" reads as the empty string, so such packets are still relayed while
            // ttl allows.
            String to = env.optString("to", "");
            if (to.equals(Store.devId()) || to.equals(Store.id())) { if (env.has("b")) Net.handle(env.getString("b")); }
            int ttl = env.optInt("ttl", 0);
            if (ttl > 1 && !to.equals(Store.devId())) flood(env.put("ttl", ttl - 1).toString(), from);
        } catch (Exception e) {}
    }

    /**
     * Counts ping calls, so a hello goes out on the 3rd, 6th, 9th call and so on.
     */
    static int pingTick = 0;
    public static void ping() {
        // cheap keepalive to LAN peers; re-advertise our LAN hello every third tick
        for (Conn c : conns) {
            if (!c.lan) continue;
            // The keepalive is an empty line, which onPacket discards at its blank-line check.
            synchronized (c) { c.w.println(); }
        }
        if ((++pingTick % 3) == 0) sendHello(null);
    }

    /**
     * Builds and writes the hello on its own thread; a non-null to sends only to that link, and a
     * null hello from Net.buildLanHello sends nothing.
     */
    public static void sendHello(final Conn to) {
        if (!enabled || conns.isEmpty()) return;
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject h = Net.buildLanHello();
                if (h == null) return;
                String sid = UUID.randomUUID().toString();
                seen.add(sid);
                JSONObject env = new JSONObject().put("p", sid).put("to", "*").put("ttl", 4).put("hello", h);
                String line = env.toString();
                if (to != null) {
                    synchronized (to) { to.w.println(line); }
                } else {
                    flood(line, null);
                }
            } catch (Exception e) {}
        }}).start();
    }

    static boolean started = false;
    /**
     * synchronized together with started makes Bluetooth and WifiDirect start at most once even
     * with concurrent calls.
     */
    public static synchronized void start(Context ctx) {
        LanMesh.start(ctx);
        if (started) return;
        started = true;
        startBt(ctx);
        WifiDirect.start(ctx);
    }

    /**
     * Runs three parts: an accept loop, a receiver that dials each device found by discovery, and
     * a loop that each minute dials bonded devices and restarts discovery. Without an adapter
     * nothing starts.
     */
    public static void startBt(final Context ctx) {
        final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        if (ad == null) return;
        new Thread(() -> {
            // A failed listener (Bluetooth off, accept error) closes and listens again a minute later.
            while (true) {
                try (BluetoothServerSocket srv = ad.listenUsingInsecureRfcommWithServiceRecord("mNm", SERVICE_UUID)) {
                    while (true) {
                        BluetoothSocket s = srv.accept();
                        // Inbound links pass the same partners allow-list as dial.
                        if (!partner(s.getRemoteDevice().getAddress())) { s.close(); continue; }
                        // Inbound links are keyed by device address, the same key dial uses, so
                        // active also stops dialing a peer that is already connected inbound.
                        attach(s.getRemoteDevice().getAddress(), s.getInputStream(), s.getOutputStream(), s);
                    }
                } catch (Exception e) { try { Thread.sleep(60000); } catch (Exception x) {} }
            }
        }).start();
        ctx.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d != null) dial(ad, d);
            }
        }, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        new Thread(new Runnable() { public void run() {
            while (true) {
                try {
                    // Devices that discovery finds reach dial through the ACTION_FOUND receiver
                    // registered above.
                    for (BluetoothDevice d : ad.getBondedDevices()) dial(ad, d);
                    ad.startDiscovery();
                    Thread.sleep(60000);
                } catch (Exception e) { try { Thread.sleep(60000); } catch (Exception x) {} }
            }
        }}).start();
    }
}
