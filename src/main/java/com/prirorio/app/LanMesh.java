package com.prirorio.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LAN mesh transport: every instance is both server and client on the local network.
 *
 * <p><b>Discovery</b>:
 * <ul>
 *   <li><b>Subnet sweep</b>: TCP {@code connect()} probes (160 ms each) to every host of the
 *       local /24 subnets on port 8991.</li>
 *   <li><b>UDP beacons</b>: each instance announces {@code "mnm1 <node-id>"} every 5 s on port
 *       8992 to the limited broadcast address, the multicast group 239.255.77.78 and the
 *       per-interface directed broadcasts. Receivers take the peer IP from the packet source.</li>
 * </ul>
 *
 * <p><b>Dial policy</b>: a beacon counts as "heard" for its source address. The side whose ID
 * sorts lower dials at once; either side dials once it has heard the other in two rounds.
 *
 * <p><b>Transport</b>: TCP :8991 with a 3 s connect timeout, a 45 s read timeout and a line
 * length cap of {@link #MAXLINE} bytes.
 */
public class LanMesh {

    // Process-wide network binding state.
    static ConnectivityManager cmRef;
    /**
     * Written from network callbacks and from the beacon thread.
     */
    static volatile boolean processBound;

    // Random per-process ID used to ignore our own beacons and to decide which side dials.
    static final String ME = Long.toHexString(new SecureRandom().nextLong());
    static final int UDP = 8992, TCP = 8991;
    static final int MAXLINE = 8 * 1024 * 1024;         // maximum bytes per line
    static final int IDLE_MS = 45000;                   // read timeout for LAN links

    /**
     * Network callbacks add and remove entries while the beacon, dial and sweep threads iterate
     * it.
     */
    static final Set<Network> nets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    static boolean started;
    static WifiManager.MulticastLock mlock;

    /** Beacon count per source IP that has no active link yet. */
    static final Map<String, Integer> heard = new ConcurrentHashMap<>();
    /** When each source was last counted: the copies of one round (broadcast, group, directed,
     *  per network, heard by both listeners) count once. */
    static final Map<String, Long> heardAt = new ConcurrentHashMap<>();

    /**
     * Strips an IPv4-mapped IPv6 prefix so each peer has one canonical IPv4 form.
     */
    public static String cleanIp(final String ip) {
        // Null yields an empty string, not an exception.
        if (ip == null) return "";
        String s = ip.trim();
        String lo = s.toLowerCase(Locale.US);
        if (lo.startsWith("::ffff:")) s = s.substring(7);
        else if (lo.startsWith("0:0:0:0:0:ffff:")) s = s.substring(15);
        return s;
    }

    /**
     * Connects to the peer's TCP port, trying the socket factory of each tracked LAN network first
     * and then the default route.
     */
    public static Socket connect(final String ip, final int timeoutMs) throws IOException {
        final InetAddress addr = InetAddress.getByName(ip);
        // Each tracked network gets the full timeout before the default route is tried, so a miss
        // can take (networks + 1) × timeoutMs. Only the default-route failure is thrown.
        for (final Network net : nets) {
            Socket s = null;
            try {
                s = net.getSocketFactory().createSocket();
                s.connect(new InetSocketAddress(addr, TCP), timeoutMs);
                return s;
            } catch (final IOException e) {
                if (s != null) try { s.close(); } catch (final Exception x) {}
            }
        }
        final Socket s = new Socket();
        s.connect(new InetSocketAddress(addr, TCP), timeoutMs);
        return s;
    }

    /** Starts a link to the peer unless one is already active. */
    public static void dial(final String ip) {
        final String clean = cleanIp(ip);
        final String key = "lan:" + clean;
        // Whoever adds the key must remove it if the link fails, as dialBody and link do.
        // Otherwise beacons and sweeps would keep skipping this peer.
        if (!Mesh.active.add(key)) return;             // one live link per peer
        new Thread(() -> dialBody(clean, key)).start();
    }

    public static InetAddress ipAddr(final int a, final int b, final int c, final int d) throws UnknownHostException {
        return InetAddress.getByAddress(new byte[]{ (byte) a, (byte) b, (byte) c, (byte) d });
    }

    /** Sends one immediate beacon round and starts a sweep. */
    public static void kickScan() {
        new Thread(LanMesh::kickScanBody, "lan-kick").start();
    }

    private static void dialBody(final String ip, final String key) {
        Socket s = null;
        try {
            s = connect(ip, 3000);                     // 3 s connect timeout
            // A connected peer no longer needs a beacon count.
            heard.remove(ip);
            link(key, s);
        } catch (final Exception e) {
            // Releases the claim taken in dial so later beacons or sweeps can retry this peer.
            Mesh.active.remove(key);
            if (s != null) try { s.close(); } catch (final Exception x) {}
        }
    }

    private static void kickScanBody() {
        try {
            final byte[] me = ("mnm1 " + ME).getBytes(StandardCharsets.UTF_8);
            final List<InetAddress> targets = targets();
            for (final Network n : nets) send(me, n, targets);   // per tracked network
            send(me, null, targets);                            // default route
            sweep();
        } catch (final Exception e) {}
    }

    private static void sweepRangeBody() {
        try {
            final List<String> local = localIpv4s();
            final ArrayList<String> prefixes = new ArrayList<>();
            for (final String ip : local) {
                final int dot = ip.lastIndexOf('.');
                if (dot <= 0) continue;
                final String p24 = ip.substring(0, dot + 1);   // a.b.c.
                if (!prefixes.contains(p24)) prefixes.add(p24);
            }
            for (final String p24 : prefixes) {
                // Hosts 1 to 254 skip the .0 and .255 addresses. With 24 pool threads and 160 ms
                // probes, a /24 of silent hosts takes about 11 rounds, roughly 1.7 s, for each
                // route that connect tries.
                for (int host = 1; host <= 254; host++) {
                    final String cand = p24 + host;
                    if (local.contains(cand) || Mesh.active.contains("lan:" + cand)) continue;
                    sweepPool.execute(new Runnable() {
                        @Override public void run() { sweepProbe(cand); }
                    });
                }
            }
        } catch (final Exception e) {
            // Sweeping is a bootstrap hint, not an invariant.
        } finally {
            // This is cleared even after an exception, and once all probes are queued rather than
            // finished. The next sweep may therefore start while earlier probes still run.
            sweeping.set(false);
        }
    }

    // Input stream that fails once a line grows past MAXLINE bytes without a newline.
    public static class Capped extends FilterInputStream {
        /**
         * Counts bytes since the last newline. The count carries across read calls, so a line
         * split over many reads is still measured whole.
         */
        int run;
        public Capped(final InputStream in) { super(in); }
        public void count(final int b) throws IOException {
            if (b == '\n') run = 0;
            else if (++run > MAXLINE) throw new IOException("line too long");
        }
        @Override public int read() throws IOException {
            final int b = super.read();
            if (b >= 0) count(b);
            return b;
        }
        @Override public int read(final byte[] a, final int o, final int n) throws IOException {
            final int got = super.read(a, o, n);
            // Bytes are sign-extended here, which is harmless because only '\n' is compared. At
            // end of stream got is -1 and nothing is counted.
            for (int i = 0; i < got; i++) count(a[o + i]);
            return got;
        }
    }

    public static void link(final String key, final Socket s) {
        try {
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
            // After 45 s without data, a blocked read throws.
            s.setSoTimeout(IDLE_MS);
            Mesh.attach(key, new Capped(s.getInputStream()), s.getOutputStream(), s);
        } catch (final Exception e) {
            // On any setup failure the caller's claim on the key is released and the socket is
            // closed.
            Mesh.active.remove(key);
            try { s.close(); } catch (final Exception x) {}
        }
    }

    // Accept side: links every inbound connection from a LAN host.
    public static void serve() {
        while (true) {
            try (final ServerSocket ss = new ServerSocket(TCP)) {
                while (true) {
                    final Socket c = ss.accept();
                    final String ip = cleanIp(c.getInetAddress().getHostAddress());
                    // Connections arrive from any host; only LAN addresses become links, and only
                    // while the mesh is enabled.
                    if (!Mesh.enabled || !Net.lanHost(ip)) {
                        try { c.close(); } catch (final Exception x) {}
                        continue;
                    }
                    final String key = "lan:" + ip;
                    // The key is added again after dropKey so the new inbound socket holds it. An
                    // inbound connection wins over an existing link to the same peer.
                    if (!Mesh.active.add(key)) {               // replace an existing link to the same peer
                        Mesh.dropKey(key);
                        Mesh.active.add(key);
                    }
                    link(key, c);
                }
            } catch (final Exception e) {                            // server socket failed: retry
                // A bind or accept failure closes the server socket, waits 5 s and opens a new one.
                nap(5000);
            }
        }
    }

    // Announces this instance every 5 s and sweeps every third round.
    public static void beacon() {
        final byte[] msg = ("mnm1 " + ME).getBytes(StandardCharsets.UTF_8);
        int round = 0;
        while (true) {
            try {
                // Refreshed every round so the beacon sockets and targets follow network changes.
                updateBinding();
                if (Mesh.enabled) {
                    Mesh.ping();
                    final List<InetAddress> targets = targets();        // computed under the fresh binding
                    for (final Network n : nets) send(msg, n, targets); // per tracked network
                    send(msg, null, targets);                           // default route
                    // Rounds 0, 3, 6 and so on sweep, so a sweep runs on the first round and then
                    // about every 15 s.
                    if (round++ % 3 == 0) {
                        try { sweep(); } catch (final Exception e) {}
                    }
                }
            } catch (final Exception e) { }
            nap(5000);
        }
    }

    /** One datagram per target; a failed send does not stop the others. */
    public static void send(final byte[] msg, final Network net, final List<InetAddress> targets) {
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            ds.setBroadcast(true);
            // A null net leaves the socket on the default route, or on the process binding if one
            // is set.
            if (net != null) net.bindSocket(ds);
            for (final InetAddress t : targets)
                try { ds.send(new DatagramPacket(msg, msg.length, t, UDP)); } catch (final Exception ignored) {}
        } catch (final Exception e) {
        } finally {
            if (ds != null) ds.close();
        }
    }

    // Receives beacons on the UDP port; rebinds 5 s after a failure.
    public static void listen() {
        final byte[] buf = new byte[128];
        while (true) {
            // Created unbound so SO_REUSEADDR can be set before bind, letting this socket share the
            // UDP port with the multicast socket; a failure closes it before the retry.
            try (final DatagramSocket ds = new DatagramSocket(null)) {
                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(UDP));
                while (true) {
                    // A fresh packet is needed each time because receive shrinks the packet length
                    // to the last datagram's size. The 128-byte buffer holds "mnm1 " plus at most
                    // 16 hex digits; longer datagrams are truncated.
                    final DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    ds.receive(dp);
                    onBeaconPacket(dp);
                }
            } catch (final Exception e) {
                nap(5000);
            }
        }
    }

    // Receives beacons sent to the multicast group; retries 5 s after a failure.
    public static void listenMulticast() {
        final byte[] buf = new byte[128];
        while (true) {
            MulticastSocket ms = null;
            try {
                ms = new MulticastSocket(UDP);
                ms.setReuseAddress(true);
                final InetAddress group = ipAddr(239, 255, 77, 78);
                try { ms.joinGroup(group); } catch (final Exception e) {}
                // Also join on each live multicast-capable interface.
                try {
                    final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en != null && en.hasMoreElements()) {
                        final NetworkInterface nif = en.nextElement();
                        // Joining per interface lets group beacons arrive on every LAN, not only
                        // on the default multicast interface.
                        if (!nif.isUp() || nif.isLoopback() || !nif.supportsMulticast()) continue;
                        try { ms.joinGroup(new InetSocketAddress(group, UDP), nif); } catch (final Exception ignored) {}
                    }
                } catch (final Exception ignored) {}
                while (true) {
                    final DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    ms.receive(dp);
                    onBeaconPacket(dp);
                }
            } catch (final Exception e) {
            } finally {
                if (ms != null) try { ms.close(); } catch (final Exception x) {}
            }
            nap(5000);
        }
    }

    /** All targets for one beacon round: limited broadcast + group + per-iface directed broadcasts. */
    public static List<InetAddress> targets() {
        final ArrayList<InetAddress> out = new ArrayList<>();
        try { out.add(ipAddr(255, 255, 255, 255)); } catch (final Exception e) {}
        try { out.add(ipAddr(239, 255, 77, 78)); } catch (final Exception e) {}
        try {
            final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                final NetworkInterface nif = en.nextElement();
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (final InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    final InetAddress b = ia.getBroadcast();
                    // IPv6 interface addresses have no broadcast and return null. Since contains
                    // compares by address, a subnet shared by several interfaces is added once.
                    if (b != null && Net.lanHost(cleanIp(b.getHostAddress())) && !out.contains(b)) out.add(b);
                }
            }
        } catch (final Exception e) {}
        return out;
    }

    /** Counts one beacon per source and dials per the policy in the class header. */
    public static void onBeaconPacket(final DatagramPacket dp) {
        // Only getLength bytes are read, so leftovers in the shared buffer from an earlier, longer
        // datagram are ignored.
        final String line = new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8);
        // ignore other traffic and our own beacons
        if (!Mesh.enabled || !line.startsWith("mnm1 ")) return;
        final String peerId = line.substring(5).trim();
        final String ip = cleanIp(dp.getAddress().getHostAddress());
        if (peerId.equals(ME) || !Net.lanHost(ip)) return;
        // A peer with a live link needs no count, so after losing that link its count starts from
        // zero.
        if (Mesh.active.contains("lan:" + ip)) { heard.remove(ip); return; }
        final long now = System.currentTimeMillis();
        final Long at = heardAt.put(ip, now);
        if (at != null && now - at < 2500) return;   // rounds are 5 s apart
        final Integer prev = heard.get(ip);
        final int n = prev != null ? prev + 1 : 1;
        heard.put(ip, n);
        // Both sides compare the same two IDs as strings, so exactly one sees itself as lower and
        // dials on the first beacon, while the other dials on its second. For example, "3a"
        // against "b1" dials at once from the "3a" side.
        if (ME.compareTo(peerId) < 0 || n >= 2) dial(ip);
    }

    /**
     * Subnet sweep state: TCP-probes every host of the local /24s on the TCP port; a probe that
     * reaches a peer becomes a link, any other connection is closed.
     */
    static final AtomicBoolean sweeping = new AtomicBoolean(false);
    static final ExecutorService sweepPool = Executors.newFixedThreadPool(24, new ThreadFactory() {
        @Override public Thread newThread(final Runnable r) {
            final Thread t = new Thread(r, "lan-sweep");
            t.setDaemon(true);
            return t;
        }
    });

    public static void sweep() {
        if (!Mesh.enabled || !sweeping.compareAndSet(false, true)) return;
        new Thread(LanMesh::sweepRangeBody, "lan-sweep-ctrl").start();
    }

    static void sweepProbe(final String cand) {
        // This early check only avoids a connect. The add below is the real claim.
        if (!Mesh.enabled || Mesh.active.contains("lan:" + cand)) return;
        Socket s = null;
        try {
            s = connect(cand, 160);
            final String key = "lan:" + cand;
            // Only the caller whose add succeeds owns the key and the socket. Clearing s keeps
            // finally from closing a socket that is now linked; if another path took the key, this
            // probe's socket is closed.
            if (Mesh.active.add(key)) { heard.remove(cand); link(key, s); s = null; }
        } catch (final Exception e) {        // timeout / refused: ignored
        } finally {
            if (s != null) try { s.close(); } catch (final Exception x) {}
        }
    }

    /**
     * Local private IPv4s (no loopback), cleaned to canonical form. The sweep covers the /24
     * neighbors of these addresses.
     */
    public static List<String> localIpv4s() {
        final ArrayList<String> out = new ArrayList<>();
        try {
            final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                final NetworkInterface nif = en.nextElement();
                final String name = nif.getName() == null ? "" : nif.getName().toLowerCase(Locale.US);
                if (!nif.isUp() || nif.isLoopback()) continue;
                // Skip cellular, tunnel and dummy interfaces.
                if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp")
                    || name.startsWith("tun") || name.startsWith("dummy")) continue;
                for (final Enumeration<InetAddress> ia = nif.getInetAddresses(); ia.hasMoreElements(); ) {
                    final InetAddress a = ia.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        final String ip = cleanIp(a.getHostAddress());
                        if (Net.lanHost(ip) && !out.contains(ip)) out.add(ip);
                    }
                }
            }
        } catch (final Exception e) {}
        return out;
    }

    public static void nap(final long ms) { try { Thread.sleep(ms); } catch (final Exception e) {} }

    // Starts the LAN threads once per process.
    public static synchronized void start(final Context app) {
        // The synchronized method and this flag ensure threads and callbacks are set up once per
        // process, even if start is called again.
        if (started) return;
        started = true;
        try {
            final WifiManager wm = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Android drops Wi-Fi multicast unless a multicast lock is held. Because it is not
            // reference-counted, a single release frees it.
            if (wm != null) { mlock = wm.createMulticastLock("nortix-lan-mcast"); mlock.setReferenceCounted(false); mlock.acquire(); }
        } catch (final Exception e) {}
        try {
            cmRef = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (final int t : new int[]{ NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET }) {
                cmRef.registerNetworkCallback(
                    new NetworkRequest.Builder().addTransportType(t).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    new ConnectivityManager.NetworkCallback() {
                        // A new network gets an immediate beacon and sweep instead of waiting for
                        // the next 5 s round.
                        @Override public void onAvailable(final Network n) { nets.add(n); updateBinding(); kickScan(); }
                        @Override public void onLost(final Network n) { nets.remove(n); updateBinding(); }
                    });
            }
        } catch (final Exception e) {}
        new Thread(LanMesh::serve, "lan-serve").start();
        new Thread(LanMesh::listen, "lan-listen").start();
        new Thread(LanMesh::listenMulticast, "lan-mcast").start();
        new Thread(LanMesh::beacon, "lan-beacon").start();
    }

    /**
     * While not authenticated, binds the process to a tracked LAN network whenever the active
     * network lacks validated internet; otherwise releases such a binding.
     */
    public static void updateBinding() {
        try {
            if (cmRef == null) return;
            if (!Conn.authed && !nets.isEmpty()) {
                final Network active = cmRef.getActiveNetwork();
                final NetworkCapabilities caps = active == null ? null : cmRef.getNetworkCapabilities(active);
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    // Set iteration order is arbitrary, so with several tracked networks any one
                    // of them may be chosen.
                    cmRef.bindProcessToNetwork(nets.iterator().next());
                    processBound = true;
                    return;
                }
            }
            // Releases the binding only when this method made it.
            if (processBound) { cmRef.bindProcessToNetwork(null); processBound = false; }
        } catch (final Exception e) {}
    }
}
