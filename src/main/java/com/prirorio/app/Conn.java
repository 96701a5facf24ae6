/*
 * Keeps one authenticated, length-framed TLS connection to the server and multiplexes all traffic
 * over it. run() dials, authenticates, publishes out, sock and authed, then reads frames forever
 * and passes each to dispatch(). dispatch() handles pushed messages on the rx thread and acks
 * them, updates login alerts, forwards device pushes, or offers a reply to the queue that call()
 * registered under its rid. The board, blob, lookup, session and send helpers all go through
 * call(), which uses awaitReady() and ensure() to start the loop if needed. When the socket drops,
 * run() clears the shared state, wakes every waiting call() so it returns null, and redials with
 * growing delays until logout or a lost session.
 */
package com.prirorio.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/** The single multiplexed server connection. Pushed messages are acked,
 *  requests are matched to replies by rid, blobs go as blob_* calls.
 *  The loop reconnects with backoff while logged in. */
final class Conn {
    // A single multiplexed socket (see run()). Callers still blocked in call()
    // are woken via waits when it drops and report failure.
    static final AtomicLong rids = new AtomicLong(10);
    /**
     * Maps each in-flight rid to its reply queue. Only call() adds and removes entries; dispatch()
     * and run() only offer into them. Because rids start at 10, they never equal the fixed rid 1
     * used by the auth frame.
     */
    static final ConcurrentHashMap<Long, BlockingQueue<JSONObject>> waits = new ConcurrentHashMap<>();
    /**
     * A single thread, so pushed messages are handled and acked one at a time in arrival order,
     * and slow handling never stalls the read loop.
     */
    static final java.util.concurrent.ExecutorService rx = java.util.concurrent.Executors.newSingleThreadExecutor();
    static volatile java.io.OutputStream out;       // live socket output (null = down)
    static volatile java.net.Socket sock;
    static volatile boolean authed;
    /**
     * Empty until an auth reply supplies it. While it is empty, isOtherAlertSession() treats every
     * alert as belonging to this session.
     */
    static volatile String mySessId = "";        // my session id, learned on auth
    /**
     * Index 0 holds the newest alert. Compound operations also lock the list itself, so a
     * clear-then-refill or a scan-then-remove is not interleaved with other threads.
     */
    static final java.util.List<org.json.JSONObject> loginAlerts = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /**
     * Reset to 0 after a successful auth and incremented each time a loop pass ends. awaitReady()
     * skips its wait while this is above 0.
     */
    static volatile int connFails = 0;   // consecutive failed (re)connects
    /**
     * Read and written under the Conn.class lock, by synchronized ensure() and by the end of
     * run().
     */
    static Thread loop;

    private Conn() {}

    // Acknowledge a pushed message by its sequence number.
    public static void ack(long seq) {
        try {
            OutputStream o = out;
            // Best effort: nothing is sent while the connection is down, and write errors are
            // swallowed, so that seq simply stays unacked.
            if (o != null) writeFrame(o, new JSONObject().put("op", "ack").put("seqs", new JSONArray().put(seq)));
        } catch (Exception e) {}
    }

    // True if the alert is about a session other than this one.
    public static boolean isOtherAlertSession(org.json.JSONObject a) {
        if (a == null) return false;
        String sid = a.optString("sess_id", "");
        // An empty sess_id on either side gives false.
        return !sid.isEmpty() && !mySessId.isEmpty() && !sid.equals(mySessId);
    }
    /**
     * Replaces the whole list with the server's alerts in array order, skipping entries that are
     * not objects. A null array just clears it.
     */
    public static void setAlerts(org.json.JSONArray arr) {
        synchronized (loginAlerts) {
            loginAlerts.clear();
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject a = arr.optJSONObject(i);
                if (a != null) loginAlerts.add(a);
            }
        }
    }
    public static void ackAlert(String id) {
        synchronized (loginAlerts) {
            // "all" clears every alert. Any other id removes all matches, scanning backwards so
            // that removals don't shift indexes not yet visited.
            if ("all".equals(id)) loginAlerts.clear();
            else for (int i = loginAlerts.size() - 1; i >= 0; i--)
                if (id.equals(loginAlerts.get(i).optString("id"))) loginAlerts.remove(i);
        }
        Net.ping(Net.openChat == null ? "" : Net.openChat);
        // The server ack runs on its own thread because call() may block for up to 8 s. Its result
        // is ignored, so the local removal stands even if the ack fails.
        new Thread(() -> { try { Conn.call(new org.json.JSONObject().put("op", "alert_ack").put("id", id), 8000); } catch (Exception e) {} }).start();
    }
    // Current alerts, newest first.
    public static java.util.List<org.json.JSONObject> getAlerts() {
        // Returns a copy taken under the lock, so callers can iterate without holding it.
        synchronized (loginAlerts) { return new java.util.ArrayList<>(loginAlerts); }
    }
    public static org.json.JSONObject topAlert() {
        // The first element is the newest because dispatch() inserts new alerts at the front.
        synchronized (loginAlerts) { return loginAlerts.isEmpty() ? null : loginAlerts.get(0); }
    }
    // Revoke the session named by a login alert, then ack the alert.
    // Never the current session.
    public static boolean terminateAlertSession(org.json.JSONObject a) {
        if (a == null) return false;
        String sid = a.optString("sess_id", "");
        String aid = a.optString("id", "");
        // Refuses an alert with no sess_id, and the id of the current session.
        if (sid.isEmpty() || sid.equals(mySessId)) return false;
        try {
            org.json.JSONObject r = Conn.call(new org.json.JSONObject()
                    .put("op", "sess_del").put("id", sid), 10000);
            // The alert is acked only after an ok reply. A null reply, a failed reply or an
            // exception all return false and leave the alert in place.
            if (r != null && r.optBoolean("ok")) {
                if (!aid.isEmpty()) Conn.ackAlert(aid);
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    // Send an op tagged with a fresh rid and wait for the tagged reply.
    // Returns null on a dead connection, a failed write or a timeout.
    public static org.json.JSONObject call(org.json.JSONObject msg, int timeoutMs) {
        // The readiness wait is capped here at 10 s and again at 1.5 s inside awaitReady(). For
        // example, putBlob passes 180000, awaitReady gets 10000, and the wait lasts at most 1500
        // ms.
        if (!awaitReady(Math.min(timeoutMs, 10_000))) return null;
        // Takes one snapshot of out, so a concurrent drop that nulls the field cannot change which
        // stream this call writes to.
        final java.io.OutputStream o = out;
        if (o == null) return null;
        final long rid = rids.getAndIncrement();
        // Capacity 2 lets both a real reply and run()'s empty wake-up object be offered without
        // blocking. Any further offer is dropped.
        BlockingQueue<JSONObject> q = new ArrayBlockingQueue<>(2);
        // The queue is registered before the write, so even an immediate reply finds it.
        waits.put(rid, q);
        try {
            msg.put("rid", rid);
            writeFrame(o, msg);
            org.json.JSONObject r = q.poll(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The empty wake-up object has no "ok", so it maps to null just like a timeout does.
            return (r == null || !r.has("ok")) ? null : r;
        } catch (Exception e) {
            // write failed → drop the socket so the loop reconnects.
            kick();
            return null;
        } finally { waits.remove(rid); }
    }

    // Routes one incoming frame: pushed messages, kicks, device and login-alert
    // pushes; anything else is a reply handed to its waiting call() by rid.
    public static void dispatch(JSONObject m) {
        String op = m.optString("op", "");
        if (op.equals("msg")) {
            final String wire = m.optString("wire");
            final long seq = m.optLong("seq");
            // The ack is sent after handling, even if Net.handle threw.
            rx.execute(() -> {
                try { Net.handle(wire); } catch (Throwable e) {}
                ack(seq);
            });
        } else if (op.equals("kicked")) {
            Auth.kicked();
        } else if (op.equals("dev_req") || op.equals("dev_added")) {
            Devices.onPush(m);
        } else if (op.equals("login_alert")) {
            JSONObject alert = m.optJSONObject("alert");
            if (alert != null) {
                synchronized (loginAlerts) {
                    String id = alert.optString("id", "");
                    // Removes any alert with the same id before inserting at the front, so a
                    // repeated alert moves to the top instead of appearing twice.
                    for (int i = loginAlerts.size() - 1; i >= 0; i--)
                        if (id.equals(loginAlerts.get(i).optString("id"))) loginAlerts.remove(i);
                    loginAlerts.add(0, alert);
                }
                Net.ping(Net.openChat == null ? "" : Net.openChat);
            }
        } else {
            // A frame without a rid looks up -1, which is never registered, so it is discarded.
            // Pongs to the pinger's pings are discarded the same way.
            BlockingQueue<JSONObject> q = waits.get(m.optLong("rid", -1));
            if (q != null) q.offer(m);
        }
    }

    // Wait briefly for the socket to become authed before a request. The wait
    // only happens while online with no mesh peers and no recent failure.
    public static boolean awaitReady(int maxMs) {
        if (authed) return true; // already authed
        // Starts the loop if it is not running.
        ensure();
        // Returns the current state without waiting when offline, when mesh peers exist, or after
        // a recent failure.
        if (!(Net.online() && Mesh.conns.isEmpty() && connFails <= 0)) return authed;
        long start = System.currentTimeMillis();
        // Polls every 80 ms for at most 1.5 s. An interrupt returns false.
        long deadline = start + Math.min(maxMs, 1_500);
        while (!authed && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(80); } catch (Exception e) { return false; }
        }
        return authed;
    }

    // ---- Shared open boards ----
    // Get a topic's items. Returns [] on failure.
    public static java.util.List<String> board(String topic) {
        // This local shadows the out field.
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            org.json.JSONObject resp = Conn.call(new org.json.JSONObject().put("op", "board_get").put("topic", topic), 30_000);
            if (resp == null || !resp.optBoolean("ok")) return out;
            org.json.JSONArray items = resp.optJSONArray("items");
            // A non-string item throws, and the catch returns the items collected up to that
            // point.
            if (items != null) for (int i = 0; i < items.length(); i++) out.add(items.getString(i));
        } catch (Exception e) {}
        return out;
    }

    // ===== Private blobs =====
    // Whole blobs over the socket. putBlob returns a handle "nx:<bid>";
    // getBlob takes that handle back.
    public static String putBlob(byte[] data) throws IOException {
        try {
            JSONObject r = call(new JSONObject().put("op", "blob_put")
                    .put("data", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)), 180_000);
            // Non-IO exceptions, such as JSON errors, become IOException("upload"). IOExceptions
            // are rethrown unchanged.
            if (r == null || !r.optBoolean("ok")) throw new IOException("upload");
            // The three-character "nx:" prefix is what getBlob strips with substring(3).
            return "nx:" + r.getString("bid");
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("upload"); }
    }
    public static byte[] getBlob(String handle) throws IOException {
        try {
            JSONObject r = call(new JSONObject().put("op", "blob_get")
                    .put("id", handle.substring(3)), 180_000);
            if (r == null) throw new IOException("net");
            // A null reply, meaning down or timed out, throws IOException("net"). An explicit
            // not-ok throws FileNotFoundException("gone"), so callers can tell a missing blob from
            // an unreachable server.
            if (!r.optBoolean("ok")) throw new FileNotFoundException("gone");
            return android.util.Base64.decode(r.getString("data"), android.util.Base64.DEFAULT);
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("net"); }
    }

    // Chunked blob transfer. blobInit announces the total size up front and
    // returns the blob id; the server may refuse it with "quota".
    public static String blobInit(long size) throws IOException {
        try {
            JSONObject r = call(new JSONObject().put("op", "blob_init").put("size", size), 30_000);
            if (r == null || !r.optBoolean("ok")) {
                // The message is "quota" only when a reply arrived with err "quota". Everything
                // else is "upload".
                throw new IOException(r != null && "quota".equals(r.optString("err")) ? "quota" : "upload");
            }
            return r.getString("bid");
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("upload"); }
    }
    public static void blobChunkPut(String bid, long off, byte[] chunk) throws IOException {
        try {
            // Each chunk travels in its own request with its byte offset. Nothing here enforces
            // the order of chunks.
            JSONObject r = call(new JSONObject().put("op", "blob_chunk_put").put("id", bid).put("off", off)
                    .put("data", android.util.Base64.encodeToString(chunk, android.util.Base64.NO_WRAP)), 60_000);
            if (r == null || !r.optBoolean("ok")) throw new IOException("upload");
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("upload"); }
    }
    /** Stored size of the blob, or -1 if the server reports none. */
    public static long blobStat(String bid) throws IOException {
        try {
            JSONObject r = call(new JSONObject().put("op", "blob_stat").put("id", bid), 15_000);
            if (r == null) throw new IOException("net");
            if (!r.optBoolean("ok")) throw "gone".equals(r.optString("err"))
                    ? new FileNotFoundException() : new IOException("net");
            // An ok reply without a size yields -1.
            return r.optLong("size", -1);
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("net"); }
    }
    public static byte[] blobChunkGet(String bid, long off, int len) throws IOException {
        try {
            JSONObject r = call(new JSONObject().put("op", "blob_chunk_get").put("id", bid).put("off", off)
                    .put("len", len), 60_000);
            if (r == null) throw new IOException("net");
            if (!r.optBoolean("ok")) throw "gone".equals(r.optString("err"))
                    ? new FileNotFoundException() : new IOException("net");
            // A missing "data" field becomes "" and decodes to an empty array.
            return android.util.Base64.decode(r.optString("data"), android.util.Base64.DEFAULT);
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("net"); }
    }

    // ---- Resolver ----

    public static String ip4(int a, int b, int c, int d) {
        // Formats four octets as dotted text. Returns "" on failure, and open() skips empty hosts.
        try { return java.net.InetAddress.getByAddress(new byte[]{(byte)a,(byte)b,(byte)c,(byte)d}).getHostAddress(); }
        catch (Exception e) { return ""; }
    }

    /**
     * open() tries these hosts in this order.
     */
    static final String[] HOSTS = {"relay.example", ip4(203,0,113,10)};

    public static JSONArray lookup(java.util.List<String> emails) {
        try {
            JSONArray hashes = new JSONArray();
            // Each e-mail is hashed with Auth.emailHash before sending, so only hashes go into the
            // request. Any failure returns null.
            for (String e : emails) hashes.put(Auth.emailHash(e));
            JSONObject r = call(new JSONObject().put("op", "lookup").put("phones", hashes), 30_000);
            if (r != null && r.optBoolean("ok")) return r.optJSONArray("found");
        } catch (Exception e) {}
        return null;
    }

    // ---- Transport ----

    static final int MAX_FRAME = 26 * 1024 * 1024;

    public static JSONObject readFrame(DataInputStream in) throws IOException, org.json.JSONException {
        int n = in.readInt();
        // Frames have a 4-byte big-endian length followed by that many UTF-8 JSON bytes. A length
        // of 0 or less, or above MAX_FRAME, is rejected before anything is allocated.
        if (n <= 0 || n > MAX_FRAME) throw new IOException("frame");
        byte[] b = new byte[n];
        in.readFully(b);
        return new JSONObject(new String(b, "UTF-8"));
    }

    public static void writeFrame(OutputStream out, JSONObject msg) throws IOException {
        byte[] b = msg.toString().getBytes("UTF-8");
        // Big-endian, matching readInt on the other side. For example, a length of 300 gives the
        // bytes 0, 0, 1, 44.
        byte[] hdr = {(byte)(b.length>>>24),(byte)(b.length>>>16),(byte)(b.length>>>8),(byte)b.length};
        // Locking the stream stops the pinger, calls and acks from interleaving one frame's header
        // and body with another's.
        synchronized (out) { out.write(hdr); out.write(b); out.flush(); }
    }

    // SHA-256 pin of the server's public key (SPKI), the same for every host.
    private static final String PIN = "w1MTHa0Ununm0Ncn9INAWwWgt2pmbzDNrFGJbg2ZeXQ=";

    public static javax.net.ssl.SSLSocketFactory factory() throws Exception {
        final byte[] pin = android.util.Base64.decode(srv("pin", PIN), android.util.Base64.DEFAULT);
        // Only the leaf certificate decides trust: its encoded public key is hashed with SHA-256
        // and compared to the pinned digest with the constant-time isEqual. Client checks always
        // throw.
        javax.net.ssl.X509TrustManager tm = new javax.net.ssl.X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) throws java.security.cert.CertificateException { throw new java.security.cert.CertificateException("client"); }
            public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) throws java.security.cert.CertificateException {
                try {
                    if (c == null || c.length == 0) throw new java.security.cert.CertificateException("empty");
                    byte[] got = java.security.MessageDigest.getInstance("SHA-256").digest(c[0].getPublicKey().getEncoded());
                    if (!java.security.MessageDigest.isEqual(pin, got)) throw new java.security.cert.CertificateException("pin");
                } catch (java.security.cert.CertificateException e) { throw e; }
                catch (Exception e) { throw new java.security.cert.CertificateException(e); }
            }
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
        };
        javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is presented.
        ctx.init(null, new javax.net.ssl.TrustManager[]{tm}, new java.security.SecureRandom());
        return ctx.getSocketFactory();
    }

    // One-shot request on a fresh, unauthenticated socket.
    public static JSONObject rpc(JSONObject msg) throws Exception {
        // Uses its own socket and leaves the shared state alone. Each read times out after 40 s.
        Socket s = open();
        JSONObject r;
        try {
            s.setSoTimeout(40_000);
            BufferedOutputStream o = new BufferedOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            msg.put("rid", 1);
            writeFrame(o, msg);
            do {
                // Skips frames until the one tagged rid 1 arrives.
                r = readFrame(in);
            } while (r.optLong("rid", -1) != 1);
        } finally {
            try { s.close(); } catch (Exception e) {}
        }
        return r;
    }

    // One-shot request on a fresh socket authed with the given token; a failed
    // auth reply is returned as is.
    public static JSONObject rpcAs(String token, JSONObject msg) throws Exception {
        Socket s = open();
        JSONObject r;
        try {
            s.setSoTimeout(40_000);
            BufferedOutputStream o = new BufferedOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            writeFrame(o, new JSONObject().put("op", "auth").put("rid", 1).put("token", token));
            JSONObject a;
            do {
                a = readFrame(in);
            } while (a.optLong("rid", -1) != 1);
            // A failed auth reply is returned unchanged. The request itself goes out as rid 2.
            if (!a.optBoolean("ok")) return a;
            msg.put("rid", 2);
            writeFrame(o, msg);
            do {
                r = readFrame(in);
            } while (r.optLong("rid", -1) != 2);
        } finally {
            try { s.close(); } catch (Exception e) {}
        }
        return r;
    }

    // ---- The socket + read-dispatcher ----

    public static void sendCardAsync() {
        if (Store.isLinked()) return; // only the account owner publishes the card
        new Thread(() -> {
            try {
                call(new JSONObject().put("op", "card_put").put("dh", Crypto.b64(Store.dhPub()))
                        .put("dt", Store.dhTs()).put("name", Store.name())
                        .put("public", !Store.findMode().equals("nobody")), 20_000);
            } catch (Exception e) {}
        }).start();
    }

    public static void startPinger(Socket s) {
        Thread p = new Thread(() -> {
            try {
                // Each pinger is bound to the socket it was started for, and it stops once sock is
                // replaced or authed turns false.
                while (sock == s && authed) {
                    Thread.sleep(30_000);                       // keepalive every 30s
                    java.io.OutputStream o = out; if (o == null || sock != s) return;
                    writeFrame(o, new JSONObject().put("op", "ping").put("rid", rids.getAndIncrement())); // pong discarded (no waiter)
                }
            } catch (Exception e) { try { s.close(); } catch (Exception ex) {} }
        });
        p.setDaemon(true);
        p.start();
    }
    // An enrolling device polls until its cert is posted, installs it, and kicks
    // the connection so it re-auths with it.
    public static void startLinkPoll(Socket s) {
        Thread t = new Thread(() -> {
            try {
                int tries = 0;
                while (tries++ < 20 && sock == s && authed && Store.s("dev_cert","").isEmpty()) {
                    JSONObject r = call(new JSONObject().put("op", "dev_req").put("did", Store.devId())
                        .put("sp", Store.sp()).put("dh", Crypto.b64(Store.dhPub())).put("dt", Store.dhTs())
                        .put("name", DevSec.devName()), 15_000);
                    if (r != null && (r.optBoolean("ok") || "idtaken".equals(r.optString("err")))) break;
                    Thread.sleep(2_000);
                }
                while (sock == s && authed && Store.s("dev_cert","").isEmpty()) {
                    Thread.sleep(3_000);
                    JSONObject st = call(new JSONObject().put("op", "dev_status").put("did", Store.devId()), 15_000);
                    if (st == null || !st.optBoolean("ok")) continue;
                    if ("added".equals(st.optString("state"))) {
                        String asp = st.optString("asp",""), cert = st.optString("cert","");
                        long ts = st.optLong("ts", 0);
                        // The cert is installed only if Devices.certOk accepts it against the
                        // account, device, keys and timestamp. A rejected cert keeps the polling
                        // going.
                        if (Devices.certOk(Store.accountId(), asp, Store.devId(), Store.sp(), Crypto.b64(Store.dhPub()), Store.dhTs(), ts, cert)) {
                            Store.ps("acc_sp", asp);
                            Store.ps("dev_cert", cert);
                            // commit() is synchronous, so the cert is stored before kick() makes
                            // run() read it for re-auth.
                            Store.p.edit().putLong("dev_cts", ts).commit();
                            if (!st.optString("name","").isEmpty()) Store.setName(st.optString("name"));
                            kick(); // reconnect so the socket re-auths with the new cert
                            return;
                        }
                    }
                }
            } catch (Exception e) {}
        });
        t.setDaemon(true);
        t.start();
    }

    public static boolean send(String to, String wire) {
        try {
            // Shared open boards go to board_put; anything else is a direct send.
            org.json.JSONObject resp;
            if (to.equals("pubdir-v1") || to.equals("people-v1"))
                resp = Conn.call(new org.json.JSONObject().put("op", "board_put").put("topic", to).put("wire", wire), 20_000);
            else resp = Conn.call(new org.json.JSONObject().put("op", "send").put("to", to).put("wire", wire), 25_000);
            if (resp == null) return false;
            if (resp.optBoolean("ok")) return true;
            // An err of "bad" also returns true, just like success. Any other error or a null
            // reply returns false.
            return resp.optString("err").equals("bad");
        } catch (Exception e) { return false; }
    }

    // Connection loop: one socket per pass, re-dialled with backoff while logged in.
    public static void run() {
        int backoff = 0;
        while (Auth.loggedIn()) {
            java.net.Socket s = null; DataInputStream in = null; OutputStream out = null;
            try {
                s = open();
                // The read timeout of 100 s is well above the 30 s ping interval, so only a silent
                // socket times out.
                s.setSoTimeout(100_000);
                // sock is published before auth so that kick() can close a socket stuck in the
                // handshake or the auth reply.
                sock = s;
                in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 32768));
                out = new BufferedOutputStream(s.getOutputStream(), 32768);
                JSONObject auth = new JSONObject().put("op", "auth").put("rid", 1).put("token", Auth.token());
                // A linked device that holds a cert also signs "nx-devauth|<devId>|<ts>" with its
                // signing key.
                if (Store.isLinked() && !Store.s("dev_cert", "").isEmpty()) {
                    long ts = System.currentTimeMillis();
                    byte[] sig = Crypto.sign(Store.signPriv(), Crypto.u8("nx-devauth|" + Store.devId() + "|" + ts));
                    auth.put("did", Store.devId()).put("ts", ts).put("sig", Crypto.b64(sig));
                }
                writeFrame(out, auth);
                // The first frame read is treated as the auth reply.
                JSONObject a = readFrame(in);
                if (!a.optBoolean("ok")) {
                    // Any error other than "session" goes to the catch and is retried with
                    // backoff. Only "session" ends the loop.
                    if (!"session".equals(a.optString("err"))) throw new IOException("auth");
                    mySessId = "";
                    setAlerts(null);
                    Auth.sessionLost();
                    sock = null; try { s.close(); } catch (Exception x) {}
                    return; // session gone: stop the loop
                }
                mySessId = a.optString("sess_id", "");
                setAlerts(a.optJSONArray("alerts"));
                // out is published only after auth succeeds, so call() never writes on an
                // unauthenticated socket.
                Conn.out = out;
                authed = true;
                connFails = 0;
                Net.connected = true;
                backoff = 0;
                LanMesh.updateBinding();
                Net.ping(Net.openChat == null ? "" : Net.openChat);
                Conn.startPinger(s);
                if (Store.isLinked() && Store.s("dev_cert","").isEmpty()) Conn.startLinkPoll(s);
                else if (!Store.isLinked()) Conn.sendCardAsync();
                // Runs off the read thread because these may call() and need dispatch() running to
                // get their replies.
                new Thread(() -> {
                    Net.flush();
                    Net.syncOfficial();
                }).start();
                // This only exits by exception: socket closed, read timeout or a bad frame.
                for (;;) Conn.dispatch(Conn.readFrame(in));
            } catch (Exception e) {
            }
            authed = false;
            Conn.out = null;
            Net.connected = false;
            Conn.sock = null;
            connFails++;
            LanMesh.updateBinding();
            // Wakes every waiting call() with an empty object, which call() maps to null.
            for (BlockingQueue<org.json.JSONObject> q : Conn.waits.values())
                q.offer(new org.json.JSONObject());
            try { if (s != null) s.close(); } catch (Exception e) {}
            Net.ping(Net.openChat == null ? "" : Net.openChat);
            // exponential backoff, capped at 30s
            backoff = Math.min(backoff + 1, 6);
            try { Thread.sleep(Math.min(30_000L, 400L << backoff)); } catch (Exception e) {}
        }
        // Cleared under the same lock as ensure(), so a later ensure() starts a fresh loop.
        synchronized (Conn.class) { loop = null; }
    }
    // Starts the connection loop unless it is already running.
    public static synchronized void ensure() {
        if (!Auth.loggedIn()) return;
        // The isAlive check also restarts a loop thread that has already exited.
        if (loop == null || !loop.isAlive()) { loop = new Thread(Conn::run, "nx-conn"); loop.setDaemon(true); loop.start(); }
    }

    // The connection setting: SharedPreferences "srv" (strings host, port, pin) points Conn at another
    // server; a missing or empty value keeps the built-in one. Apart from Store's prefs, so Store.reset keeps it.
    static String srv(String k, String d) {
        String v = Store.ctx == null ? "" : Store.ctx.getSharedPreferences("srv", 0).getString(k, "");
        return v.isEmpty() ? d : v;
    }

    // Dials each host in turn (the setting's comma-separated hosts, else HOSTS) with pinned TLS; throws the last error.
    public static java.net.Socket open() throws Exception {
        Exception last = null;
        int port = Integer.parseInt(srv("port", "8443"));
        for (String h : srv("host", "").isEmpty() ? HOSTS : srv("host", "").trim().split("\\s*,\\s*")) {
            // Skips the empty entry left by a failed ip4().
            if (h == null || h.isEmpty()) continue;
            java.net.Socket p = new java.net.Socket();
            try {
                p.setTcpNoDelay(true);
                p.setKeepAlive(true);
                p.connect(new java.net.InetSocketAddress(h, port), 10_000);
                p.setSoTimeout(15_000);
                // autoClose is true, so closing the TLS socket also closes p. Socket p keeps the
                // 15 s handshake timeout until a caller changes it.
                javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) factory().createSocket(p, h, port, true);
                s.startHandshake();
                return s;
            } catch (Exception e) { last = e; try { p.close(); } catch (Exception ig) {} }
        }
        // If no host was even tried, it throws IOException("connect").
        throw last == null ? new java.io.IOException("connect") : last;
    }

    // Close the socket so the read loop fails and reconnects.
    public static void kick() {
        // Closing the socket makes the loop's blocked read throw, which leads to teardown and a
        // redial. ensure() restarts the loop if it has stopped.
        java.net.Socket socket = sock;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        ensure();
    }
}
