/*
 * Stand-in for the messenger's server, which cannot be had (see README): a small working relay that
 * speaks Conn's protocol on loopback. TLS with its own EC P-256 key (made on first start, kept in
 * the data dir; its SPKI SHA-256 pin is printed), frames of a 4-byte big-endian length + UTF-8
 * JSON, replies that echo rid and carry ok. Sign-up/sign-in with a 6-digit code that is printed
 * instead of mailed, tokens and sessions with login alerts, a relay with per-id mailboxes and acks,
 * boards, cards and e-mail lookup, blobs, and linked devices. State lives in <data>/state.json,
 * blobs in <data>/blobs/.
 *   java -cp <classes> relay.Server --port 8443 --data <dir> [--bind 127.0.0.1]
 */
package relay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class Server {
    static final SecureRandom RNG = new SecureRandom();
    static final String EMAIL_RE = "[^@\\s,;<>\"]+@[^@\\s,;<>\"]+\\.[^@\\s,;<>\"]{2,}";
    static final long CODE_LIFE = 10 * 60_000L, TS_SKEW = 10 * 60_000L;
    static final Set<String> READ_ONLY = Set.of("auth", "ping", "board_get", "lookup", "blob_get", "blob_stat",
            "blob_chunk_get", "dev_list", "dev_pending", "dev_status", "sess_list");

    final File dir, blobs;
    final SSLServerSocket ss;
    final String pin;
    final Map<String, Object> st;                                   // all persistent state (guarded by this)
    final Map<String, String> codes = new ConcurrentHashMap<>();    // e-mail -> last code made
    final Set<Link> links = new HashSet<>();                        // authed live connections (guarded by this)

    public static void main(String[] a) throws Exception {
        int port = 8443; File dir = new File("server-data"); String bind = "127.0.0.1";
        for (int k = 0; k + 1 < a.length; k += 2)
            if (a[k].equals("--port")) port = Integer.parseInt(a[k + 1]);
            else if (a[k].equals("--data")) dir = new File(a[k + 1]);
            else if (a[k].equals("--bind")) bind = a[k + 1];
        Server s = start(bind, port, dir);
        System.out.println("relay listening on " + bind + ":" + s.port() + ", data in " + dir.getAbsolutePath());
        System.out.println("PIN " + s.pin());
        Thread.currentThread().join();   // the accept thread is a daemon: serve until the process is stopped
    }

    /** Starts a server on bind:port (0 = a free port) keeping its data in dir. */
    public static Server start(String bind, int port, File dir) throws Exception {
        Server s = new Server(bind, port, dir);
        Thread t = new Thread(s::acceptLoop, "relay-accept");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() { return ss.getLocalPort(); }
    /** Base64 SHA-256 of the certificate's SubjectPublicKeyInfo: the value Conn pins. */
    public String pin() { return pin; }
    /** The last sign-in/sign-up code made for this e-mail, or null. */
    public String lastCode(String email) { return codes.get(email.trim().toLowerCase()); }
    public void stop() { try { ss.close(); } catch (IOException ignored) {} }

    @SuppressWarnings("unchecked")
    Server(String bind, int port, File dir) throws Exception {
        this.dir = dir;
        blobs = new File(dir, "blobs");
        blobs.mkdirs();
        File sf = new File(dir, "state.json");
        st = sf.exists() ? (Map<String, Object>) Json.parse(Files.readString(sf.toPath())) : new LinkedHashMap<>();
        // TLS key and self-signed certificate, made once and kept so the pin stays the same.
        File ksf = new File(dir, "tls.p12");
        char[] kpw = "relay".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (ksf.exists()) try (FileInputStream in = new FileInputStream(ksf)) { ks.load(in, kpw); }
        else {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = g.generateKeyPair();
            Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(
                    new java.io.ByteArrayInputStream(selfSigned(kp)));
            ks.load(null, kpw);
            ks.setKeyEntry("relay", kp.getPrivate(), kpw, new Certificate[]{c});
            try (FileOutputStream o = new FileOutputStream(ksf)) { ks.store(o, kpw); }
        }
        pin = Base64.getEncoder().encodeToString(sha256(ks.getCertificate("relay").getPublicKey().getEncoded()));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, kpw);
        SSLContext ctx = SSLContext.getInstance("TLS"); // the default provider (the JDK's JSSE: robolectric.properties keeps Conscrypt off)
        ctx.init(kmf.getKeyManagers(), null, RNG);
        ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(bind));
    }

    // ---- certificate: a minimal DER X.509 v3, self-signed with ecdsa-with-SHA256 ----
    static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = 0;
        for (byte[] p : parts) n += p.length;
        b.write(tag);
        // Lengths below 128 use the short form, lengths below 256 use 0x81 plus one byte, and any
        // other length uses 0x82 plus two bytes. Full DER allows longer length fields, but this
        // covers only contents under 65536 bytes, which is far more than the certificate built
        // below needs.
        if (n < 128) b.write(n);
        else if (n < 256) { b.write(0x81); b.write(n); }
        else { b.write(0x82); b.write(n >> 8); b.write(n); }
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    static byte[] selfSigned(KeyPair kp) throws Exception {
        byte[] alg = der(0x30, der(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02}));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}), der(0x0c, "relay".getBytes(StandardCharsets.UTF_8)))));
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] valid = der(0x30, der(0x17, f.format(new Date(now - 86_400_000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, f.format(new Date(now + 3650L * 86_400_000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[]{2})), der(0x02, new BigInteger(63, RNG).add(BigInteger.ONE).toByteArray()),
                alg, name, valid, name, kp.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        byte[] sig = s.sign(), bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return der(0x30, tbs, alg, der(0x03, bits));
    }

    // ---- connections ----
    final class Link {
        final Socket so;
        final DataOutputStream out;
        String tok, sid, uid, box = "";
        boolean close, fresh;
        Link(Socket so) throws IOException { this.so = so; out = new DataOutputStream(new BufferedOutputStream(so.getOutputStream(), 32768)); }
        void send(Map<String, Object> m) {
            byte[] b = Json.write(m).getBytes(StandardCharsets.UTF_8);
            try { synchronized (out) { out.writeInt(b.length); out.write(b); out.flush(); } }
            catch (IOException e) { try { so.close(); } catch (IOException ignored) {} }
        }
    }

    void acceptLoop() {
        while (!ss.isClosed()) {
            try {
                Socket so = ss.accept();
                Thread t = new Thread(() -> serve(so), "relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { if (ss.isClosed()) return; }
        }
    }

    @SuppressWarnings("unchecked")
    void serve(Socket so) {
        Link l = null;
        try {
            so.setSoTimeout(130_000); // the client pings every 30 s
            l = new Link(so);
            DataInputStream in = new DataInputStream(new BufferedInputStream(so.getInputStream(), 32768));
            while (!l.close) {
                int n = in.readInt();
                if (n <= 0 || n > 32 << 20) return;
                byte[] b = new byte[n];
                in.readFully(b);
                Map<String, Object> m = (Map<String, Object>) Json.parse(new String(b, StandardCharsets.UTF_8));
                String op = s(m, "op");
                Map<String, Object> r;
                synchronized (this) {
                    try { r = handle(l, op, m); } catch (Exception e) { r = err("bad"); }
                    if (!READ_ONLY.contains(op)) save();
                }
                if (r == null) continue;
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("rid", m.get("rid"));
                reply.putAll(r);
                l.send(reply);
                if (l.fresh) synchronized (this) { l.fresh = false; links.add(l); redeliver(l); }
            }
        } catch (Exception ignored) {
        } finally {
            synchronized (this) { links.remove(l); }
            try { so.close(); } catch (IOException ignored) {}
        }
    }

    void push(String box, Map<String, Object> m) { for (Link l : links) if (l.box.equals(box)) l.send(m); }
    void pushUid(String uid, Map<String, Object> m, Link except) { for (Link l : links) if (uid.equals(l.uid) && l != except) l.send(m); }

    @SuppressWarnings("unchecked")
    void redeliver(Link l) {
        if (l.box.isEmpty()) return;
        for (Object o : list(map(map(st, "boxes"), l.box), "items")) {
            Map<String, Object> it = (Map<String, Object>) o;
            l.send(obj("op", "msg", "seq", it.get("seq"), "wire", it.get("wire")));
        }
    }

    /** Removes a session; its live connections get "kicked" (unless quiet) and are closed. */
    @SuppressWarnings("unchecked")
    void revoke(String tok, boolean quiet) {
        Map<String, Object> ses = (Map<String, Object>) map(st, "ses").remove(tok);
        if (ses == null) return;
        List<Object> al = list(map(st, "alerts"), s(ses, "uid"));
        al.removeIf(a -> s((Map<String, Object>) a, "sess_id").equals(s(ses, "sid")));
        for (Link l : new ArrayList<>(links)) if (tok.equals(l.tok)) {
            if (!quiet) l.send(obj("op", "kicked"));
            links.remove(l);
            try { l.so.close(); } catch (IOException ignored) {}
        }
    }

    // ---- the ops ----
    @SuppressWarnings("unchecked")
    Map<String, Object> handle(Link l, String op, Map<String, Object> m) throws Exception {
        switch (op) {
            case "log1": case "reg1": case "log2": case "reg2": return signIn(l, op, m);
            case "auth": return auth(l, m);
            case "ping": return ok();
        }
        Map<String, Object> ses = l.tok == null ? null : (Map<String, Object>) map(st, "ses").get(l.tok);
        if (ses == null) { l.close = true; return err("auth"); }
        Map<String, Object> acc = (Map<String, Object>) map(st, "acc").get(l.uid);
        if (acc == null) { l.close = true; return err("session"); }
        switch (op) {
            case "ack": {
                Set<Long> seqs = new HashSet<>();
                for (Object o : (List<Object>) m.getOrDefault("seqs", new ArrayList<>())) seqs.add(((Number) o).longValue());
                list(map(map(st, "boxes"), l.box), "items").removeIf(o -> seqs.contains(n((Map<String, Object>) o, "seq")));
                return null;
            }
            case "send": {
                String to = s(m, "to");
                if (!map(st, "acc").containsKey(to) && devOwner(to) == null) return err("bad");
                Map<String, Object> box = map(map(st, "boxes"), to);
                long seq = n(box, "next") + 1;
                box.put("next", seq);
                list(box, "items").add(obj("seq", seq, "wire", s(m, "wire")));
                push(to, obj("op", "msg", "seq", seq, "wire", s(m, "wire")));
                return ok();
            }
            case "board_put": {
                List<Object> b = list(map(st, "boards"), s(m, "topic"));
                if (!b.contains(s(m, "wire"))) b.add(s(m, "wire"));
                while (b.size() > 2000) b.remove(0);
                return ok();
            }
            case "board_get": return obj("ok", true, "items", new ArrayList<>(list(map(st, "boards"), s(m, "topic"))));
            case "card_put":
                acc.put("dh", s(m, "dh")); acc.put("dt", n(m, "dt")); acc.put("name", s(m, "name"));
                acc.put("pub", !Boolean.FALSE.equals(m.get("public")));
                return ok();
            case "lookup": {
                List<Object> found = new ArrayList<>();
                List<Object> hs = (List<Object>) m.getOrDefault("phones", new ArrayList<>());
                for (Object o : map(st, "acc").values()) {
                    Map<String, Object> a = (Map<String, Object>) o;
                    if (hs.contains(s(a, "eh")) && !Boolean.FALSE.equals(a.get("pub")))
                        found.add(obj("id", a.get("id"), "sp", a.get("sp"), "dh", a.get("dh"), "dt", a.get("dt"), "n", a.get("name")));
                }
                return obj("ok", true, "found", found);
            }
            case "blob_put": {
                String bid = rndHex(16);
                Files.write(new File(blobs, bid).toPath(), Base64.getMimeDecoder().decode(s(m, "data")));
                return obj("ok", true, "bid", bid);
            }
            case "blob_init": {
                if (n(m, "size") < 0 || n(m, "size") > 5L << 30) return err("quota");
                String bid = rndHex(16);
                new File(blobs, bid).createNewFile();
                return obj("ok", true, "bid", bid);
            }
            case "blob_get": case "blob_stat": case "blob_chunk_put": case "blob_chunk_get": {
                String id = s(m, "id");
                File f = new File(blobs, id);
                if (!id.matches("[0-9a-f]{32}") || !f.isFile()) return err("gone");
                if (op.equals("blob_get")) return obj("ok", true, "data", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
                if (op.equals("blob_stat")) return obj("ok", true, "size", f.length());
                try (RandomAccessFile rf = new RandomAccessFile(f, "rw")) {
                    long off = n(m, "off");
                    if (op.equals("blob_chunk_put")) { rf.seek(off); rf.write(Base64.getMimeDecoder().decode(s(m, "data"))); return ok(); }
                    int len = (int) Math.max(0, Math.min(n(m, "len"), rf.length() - off));
                    byte[] b = new byte[len];
                    rf.seek(off);
                    rf.readFully(b);
                    return obj("ok", true, "data", Base64.getEncoder().encodeToString(b));
                }
            }
            case "alert_ack": {
                List<Object> acked = list(ses, "acked");
                for (Object o : list(map(st, "alerts"), l.uid)) {
                    String id = s((Map<String, Object>) o, "id");
                    if ((s(m, "id").equals("all") || s(m, "id").equals(id)) && !acked.contains(id)) acked.add(id);
                }
                return ok();
            }
            case "sess_list": {
                List<Object> out = new ArrayList<>();
                for (Map.Entry<String, Object> e : map(st, "ses").entrySet()) {
                    Map<String, Object> x = (Map<String, Object>) e.getValue();
                    boolean on = links.stream().anyMatch(k -> e.getKey().equals(k.tok));
                    if (l.uid.equals(s(x, "uid"))) out.add(obj("id", x.get("sid"), "sess_id", x.get("sid"), "device", x.get("device"),
                            "city", "", "country", "", "ip", x.get("ip"), "ts", x.get("ts"), "online", on));
                }
                return obj("ok", true, "sessions", out);
            }
            case "sess_del": {
                if (s(m, "id").equals(l.sid)) return err("self");
                for (Map.Entry<String, Object> e : new ArrayList<>(map(st, "ses").entrySet())) {
                    Map<String, Object> x = (Map<String, Object>) e.getValue();
                    if (l.uid.equals(s(x, "uid")) && s(m, "id").equals(s(x, "sid"))) revoke(e.getKey(), false);
                }
                return ok();
            }
            case "logout": revoke(l.tok, true); l.close = true; return ok();
            case "activate": return ok();
            case "delete_account": {
                if (!pwOk(acc, s(m, "pwk"))) return err("pw");
                String uid = l.uid;
                for (Map.Entry<String, Object> e : new ArrayList<>(map(st, "ses").entrySet()))
                    if (uid.equals(s((Map<String, Object>) e.getValue(), "uid")) && !e.getKey().equals(l.tok)) revoke(e.getKey(), false);
                map(st, "ses").remove(l.tok);
                for (Object d : list(map(st, "devs"), uid)) map(st, "boxes").remove(s((Map<String, Object>) d, "id"));
                for (String k : new String[]{"acc", "alerts", "devs", "pend", "boxes"}) map(st, k).remove(uid);
                l.close = true;
                return ok();
            }
            case "dev_req": {
                String did = s(m, "did");
                if (!idOf(s(m, "sp")).equals(did)) return err("bad");
                if (map(st, "acc").containsKey(did) || (devOwner(did) != null && !l.uid.equals(devOwner(did)))) return err("idtaken");
                List<Object> p = list(map(st, "pend"), l.uid);
                p.removeIf(o -> did.equals(s((Map<String, Object>) o, "did")));
                p.add(obj("did", did, "sp", s(m, "sp"), "dh", s(m, "dh"), "dt", n(m, "dt"), "name", s(m, "name"), "ts", System.currentTimeMillis()));
                if (Boolean.TRUE.equals(ses.get("link"))) { ses.put("box", did); l.box = did; }
                pushUid(l.uid, obj("op", "dev_req", "name", s(m, "name")), l);
                return ok();
            }
            case "dev_pending": return obj("ok", true, "pending", new ArrayList<>(list(map(st, "pend"), l.uid)));
            case "dev_add": {
                String did = s(m, "did");
                for (Object o : list(map(st, "pend"), l.uid)) {
                    Map<String, Object> p = (Map<String, Object>) o;
                    if (!did.equals(s(p, "did"))) continue;
                    String msg = "nx-dev|" + l.uid + "|" + did + "|" + s(p, "sp") + "|" + s(p, "dh") + "|" + n(p, "dt") + "|" + n(m, "ts");
                    if (!verify(s(acc, "sp"), msg, s(m, "sig"))) return err("sig");
                    List<Object> devs = list(map(st, "devs"), l.uid);
                    devs.removeIf(d -> did.equals(s((Map<String, Object>) d, "id")));
                    devs.add(obj("id", did, "sp", s(p, "sp"), "dh", s(p, "dh"), "dt", n(p, "dt"), "ts", n(m, "ts"), "cert", s(m, "sig"), "n", s(p, "name")));
                    list(map(st, "pend"), l.uid).remove(p);
                    pushUid(l.uid, obj("op", "dev_added"), null);
                    return ok();
                }
                return err("gone");
            }
            case "dev_status": {
                for (Object d : list(map(st, "devs"), l.uid))
                    if (s(m, "did").equals(s((Map<String, Object>) d, "id")))
                        return obj("ok", true, "state", "added", "asp", acc.get("sp"), "cert", ((Map<String, Object>) d).get("cert"),
                                "ts", ((Map<String, Object>) d).get("ts"), "name", acc.get("name"));
                for (Object p : list(map(st, "pend"), l.uid))
                    if (s(m, "did").equals(s((Map<String, Object>) p, "did"))) return obj("ok", true, "state", "pending");
                return obj("ok", true, "state", "none");
            }
            case "dev_list": return obj("ok", true, "devices", new ArrayList<>(list(map(st, "devs"), s(m, "uid"))));
            case "dev_del": {
                String did = s(m, "did");
                list(map(st, "devs"), l.uid).removeIf(d -> did.equals(s((Map<String, Object>) d, "id")));
                list(map(st, "pend"), l.uid).removeIf(d -> did.equals(s((Map<String, Object>) d, "did")));
                map(st, "boxes").remove(did);
                for (Map.Entry<String, Object> e : new ArrayList<>(map(st, "ses").entrySet()))
                    if (did.equals(s((Map<String, Object>) e.getValue(), "box"))) revoke(e.getKey(), false);
                return ok();
            }
        }
        return err("op");
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> auth(Link l, Map<String, Object> m) {
        Map<String, Object> ses = (Map<String, Object>) map(st, "ses").get(s(m, "token"));
        if (ses == null || !map(st, "acc").containsKey(s(ses, "uid"))) { l.close = true; return err("session"); }
        String box = s(ses, "box");
        if (m.containsKey("did")) { // a linked device proves its certified key
            String did = s(m, "did");
            Map<String, Object> dev = null;
            for (Object d : list(map(st, "devs"), s(ses, "uid"))) if (did.equals(s((Map<String, Object>) d, "id"))) dev = (Map<String, Object>) d;
            if (dev == null || !verify(s(dev, "sp"), "nx-devauth|" + did + "|" + n(m, "ts"), s(m, "sig"))) { l.close = true; return err("session"); }
            if (Math.abs(System.currentTimeMillis() - n(m, "ts")) > TS_SKEW) { l.close = true; return err("ts"); }
            box = did;
            ses.put("box", did);
        }
        l.tok = s(m, "token"); l.sid = s(ses, "sid"); l.uid = s(ses, "uid"); l.box = box;
        l.fresh = true; // registered and sent its queued messages right after this reply
        List<Object> alerts = new ArrayList<>();
        for (Object o : list(map(st, "alerts"), l.uid)) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (!s(a, "sess_id").equals(l.sid) && !list(ses, "acked").contains(s(a, "id")) && n(a, "ts") >= n(ses, "ts")) alerts.add(a);
        }
        return obj("ok", true, "sess_id", l.sid, "alerts", alerts);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> signIn(Link l, String op, Map<String, Object> m) throws Exception {
        Map<String, Object> accs = map(st, "acc"), flows = map(st, "flows");
        if (op.equals("log1") || op.equals("reg1")) {
            String email = s(m, "email").trim().toLowerCase();
            if (!email.matches(EMAIL_RE)) return err("email");
            Map<String, Object> acc = byEmail(email);
            Map<String, Object> f = obj("kind", op.substring(0, 3), "email", email, "device", s(m, "device"));
            if (op.equals("log1")) {
                if (acc == null) return err("nouser");
                if (!pwOk(acc, s(m, "pwk"))) return err("pw");
                f.put("uid", acc.get("id"));
            } else {
                if (acc != null) return err("exists");
                String id = s(m, "id");
                if (!idOf(s(m, "sp")).equals(id) || accs.containsKey(id)) return err("bad");
                if (!verify(s(m, "sp"), "nx-reg|" + id + "|" + n(m, "ts"), s(m, "sig"))) return err("sig");
                if (Math.abs(System.currentTimeMillis() - n(m, "ts")) > TS_SKEW) return err("ts");
                for (String k : new String[]{"id", "sp", "dh", "name", "pwk"}) f.put(k, s(m, k));
                f.put("dt", n(m, "dt"));
            }
            String code = String.format("%06d", RNG.nextInt(1_000_000)), fid = rndHex(16);
            f.put("code", code);
            f.put("exp", System.currentTimeMillis() + CODE_LIFE);
            f.put("tries", 0L);
            flows.put(fid, f);
            codes.put(email, code);
            System.out.println("MAIL to=" + email + " code=" + code + " (" + op + ")");
            int at = email.indexOf('@');
            return obj("ok", true, "flow", fid, "hint", email.charAt(0) + "***" + email.substring(at));
        }
        // reg2 / log2
        Map<String, Object> f = (Map<String, Object>) flows.get(s(m, "flow"));
        if (f == null || !op.startsWith(s(f, "kind"))) return err("expired");
        if (System.currentTimeMillis() > n(f, "exp")) { flows.remove(s(m, "flow")); return err("expired"); }
        if (!s(f, "code").equals(s(m, "code"))) {
            f.put("tries", n(f, "tries") + 1);
            if (n(f, "tries") >= 5) { flows.remove(s(m, "flow")); return err("tries"); }
            return err("code");
        }
        flows.remove(s(m, "flow"));
        Map<String, Object> acc;
        if (op.equals("reg2")) {
            if (byEmail(s(f, "email")) != null || accs.containsKey(s(f, "id"))) return err("exists");
            String salt = rndHex(16);
            acc = obj("id", f.get("id"), "email", f.get("email"), "eh", hex(sha256(("nx-email|" + s(f, "email")).getBytes(StandardCharsets.UTF_8))),
                    "salt", salt, "pwh", pwHash(salt, s(f, "pwk")), "sp", f.get("sp"), "dh", f.get("dh"), "dt", f.get("dt"),
                    "name", f.get("name"), "pub", true);
            accs.put(s(f, "id"), acc);
        } else if ((acc = (Map<String, Object>) accs.get(s(f, "uid"))) == null) return err("nouser");
        String uid = s(acc, "id"), tok = rndHex(32), sid = rndHex(8);
        long now = System.currentTimeMillis();
        String device = s(m, "device").isEmpty() ? s(f, "device") : s(m, "device");
        String ip = l.so.getInetAddress().getHostAddress();
        boolean link = Boolean.TRUE.equals(m.get("link"));
        map(st, "ses").put(tok, obj("sid", sid, "uid", uid, "box", link ? "" : uid, "link", link, "device", device, "ip", ip, "ts", now, "acked", new ArrayList<>()));
        if (op.equals("log2")) { // tell the account's other sessions about this sign-in
            Map<String, Object> a = obj("id", rndHex(8), "sess_id", sid, "device", device, "city", "", "country", "", "ip", ip, "ts", now);
            list(map(st, "alerts"), uid).add(a);
            pushUid(uid, obj("op", "login_alert", "alert", a), null);
        }
        return obj("ok", true, "token", tok, "id", uid, "name", acc.get("name"));
    }

    // ---- helpers ----
    @SuppressWarnings("unchecked")
    Map<String, Object> byEmail(String email) {
        for (Object o : map(st, "acc").values()) if (email.equals(((Map<String, Object>) o).get("email"))) return (Map<String, Object>) o;
        return null;
    }

    @SuppressWarnings("unchecked")
    String devOwner(String did) {
        for (Map.Entry<String, Object> e : map(st, "devs").entrySet())
            for (Object d : (List<Object>) e.getValue()) if (did.equals(s((Map<String, Object>) d, "id"))) return e.getKey();
        return null;
    }

    static boolean pwOk(Map<String, Object> acc, String pwk) throws Exception {
        return MessageDigest.isEqual(s(acc, "pwh").getBytes(StandardCharsets.UTF_8), pwHash(s(acc, "salt"), pwk).getBytes(StandardCharsets.UTF_8));
    }
    static String pwHash(String salt, String pwk) throws Exception { return hex(sha256((salt + "|" + pwk).getBytes(StandardCharsets.UTF_8))); }

    /** Verifies a client signature: key = raw P-256 point, both in URL-safe base64 (Crypto.b64). */
    static boolean verify(String sp, String msg, String sig) {
        try {
            byte[] hdr = {0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x02, 0x01, 0x06, 0x08,
                    0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00};
            byte[] raw = Base64.getUrlDecoder().decode(sp), spki = new byte[hdr.length + raw.length];
            System.arraycopy(hdr, 0, spki, 0, hdr.length);
            System.arraycopy(raw, 0, spki, hdr.length, raw.length);
            PublicKey k = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(k);
            s.update(msg.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getUrlDecoder().decode(sig));
        } catch (Exception e) { return false; }
    }

    /** Crypto.idOf: hex of the first 12 bytes of SHA-256 over the raw signing key. */
    static String idOf(String sp) {
        try { return hex(sha256(Base64.getUrlDecoder().decode(sp))).substring(0, 24); } catch (Exception e) { return "?"; }
    }

    static byte[] sha256(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    static String rndHex(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return hex(b); }

    void save() {
        try {
            File tmp = new File(dir, "state.json.tmp");
            Files.writeString(tmp.toPath(), Json.write(st));
            Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) { System.err.println("relay: save failed: " + e); }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
    static Map<String, Object> ok() { return obj("ok", true); }
    static Map<String, Object> err(String e) { return obj("ok", false, "err", e); }
    static String s(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? "" : String.valueOf(v); }
    static long n(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(String.valueOf(v)); } catch (NumberFormatException e) { return 0; }
    }
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> m, String k) { return (Map<String, Object>) m.computeIfAbsent(k, x -> new LinkedHashMap<>()); }
    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) { return (List<Object>) m.computeIfAbsent(k, x -> new ArrayList<>()); }
}
