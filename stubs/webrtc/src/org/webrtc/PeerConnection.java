/*
 * Stand-in for org.webrtc.PeerConnection, the peer connection of the native WebRTC media engine,
 * which cannot load here. It runs the signalling for real and moves no media: createOffer and
 * createAnswer write SDP text for the tracks that were added, set*Description parses and checks
 * what the other side created (an answer must match the offer's m-lines), ICE candidates are
 * gathered for this machine's addresses (a UDP port is bound for each) and reported to the
 * observer, and the ICE and connection states move to CONNECTED once both descriptions and a
 * remote candidate are in. Once both descriptions are in, a small check ("ICE-CHECK" and the
 * session's ufrags, the receiver's first) goes from each host socket to each remote candidate;
 * a check for this session that reaches a socket makes its sender a remote candidate (typ
 * prflx), so a side that missed the other's candidates still connects. close() ends it and its
 * sockets. Callbacks come on the factory's signalling thread.
 */
package org.webrtc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum KeyType { RSA, ECDSA }

    /** A STUN or TURN server. This stand-in has no STUN/TURN client: servers are only kept. */
    public static class IceServer {
        public final List<String> urls;
        public final String username, password;
        IceServer(List<String> urls, String username, String password) {
            this.urls = urls; this.username = username; this.password = password; }
        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }
        public static class Builder {
            private final List<String> urls; private String username = "", password = "";
            Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String u) { username = u; return this; }
            public Builder setPassword(String p) { password = p; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
        @Override public String toString() { return urls + " [" + username + ":" + password + "]"; }
    }

    /**
     * Of these fields only iceTransportsType is read, and any value but ALL gathers no candidates
     * at all; the library applies the others, such as bundlePolicy and iceCandidatePoolSize, and
     * gathers relay or reflexive candidates under RELAY and NOHOST.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public KeyType keyType = KeyType.ECDSA;
        public int iceCandidatePoolSize;
        public boolean enableDscp, audioJitterBufferFastAccelerate;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState s);
        void onIceConnectionChange(IceConnectionState s);
        void onConnectionChange(PeerConnectionState s);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState s);
        void onIceCandidate(IceCandidate c);
        void onIceCandidatesRemoved(IceCandidate[] c);
        void onAddStream(MediaStream s);
        void onRemoveStream(MediaStream s);
        void onDataChannel(DataChannel c);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver r, MediaStream[] streams);
        default void onTrack(RtpTransceiver t) {}
    }

    /** One parsed description: the bundle's ICE credentials and fingerprint, and its m-sections. */
    static final class Sdp {
        String ufrag, pwd, fingerprint; final List<Section> media = new ArrayList<>();
        List<String> mids() { List<String> l = new ArrayList<>(); for (Section s : media) l.add(s.mid); return l; }
    }
    static final class Section {
        String kind, mid, dir = "sendrecv", stream, track;
        final Map<String, String> rtpmap = new LinkedHashMap<>(), fmtp = new LinkedHashMap<>();
    }

    private static final SecureRandom RND = new SecureRandom();
    private final PeerConnectionFactory factory;
    private final RTCConfiguration cfg;
    private final Observer obs;
    /** Guarded by itself; the signalling thread and addTrack/getSenders share it. */
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> localCands = new CopyOnWriteArrayList<>(), remoteCands = new CopyOnWriteArrayList<>();
    private final List<DatagramSocket> sockets = new CopyOnWriteArrayList<>();
    /** A per-connection identity: the DTLS fingerprint the descriptions carry (no DTLS runs). */
    private final String fingerprint;
    private final long sessionId = RND.nextLong() & Long.MAX_VALUE;
    private int version;
    private String ufrag = token(4), pwd = token(24), gatheredUfrag;
    private volatile Sdp local, remote;
    private volatile SignalingState signaling = SignalingState.STABLE;
    private volatile IceConnectionState ice = IceConnectionState.NEW;
    private volatile PeerConnectionState conn = PeerConnectionState.NEW;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration cfg, Observer obs) {
        this.factory = factory; this.cfg = cfg; this.obs = obs;
        byte[] fp = new byte[32]; RND.nextBytes(fp);
        StringBuilder b = new StringBuilder();
        for (byte x : fp) b.append(b.length() == 0 ? "" : ":").append(String.format("%02X", x & 0xff));
        fingerprint = b.toString();
    }

    private static String token(int n) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder b = new StringBuilder(); for (int i = 0; i < n; i++) b.append(a.charAt(RND.nextInt(a.length())));
        return b.toString();
    }

    private void post(Runnable r) { factory.post(() -> { if (!closed) r.run(); }); }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("PeerConnection is closed");
        RtpTransceiver t = null;
        synchronized (transceivers) {
            // A transceiver of the same kind with nothing to send (made by a remote offer) is reused.
            for (RtpTransceiver x : transceivers) if (x.kind.equals(track.kind()) && x.sender.track == null) { t = x; break; }
            if (t == null) transceivers.add(t = new RtpTransceiver(track.kind()));
            t.sender.track = track; t.sender.stream = streamIds.isEmpty() ? "-" : streamIds.get(0);
        }
        post(obs::onRenegotiationNeeded);
        return t.sender;
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> l = new ArrayList<>();
        synchronized (transceivers) { for (RtpTransceiver t : transceivers) l.add(t.sender); }
        return l;
    }

    public IceConnectionState iceConnectionState() { return ice; }

    /**
     * Sets nothing: the result only tells whether the connection is still open, while the library
     * hands these limits to its bandwidth estimation.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) { return !closed; }

    public void createOffer(SdpObserver o, MediaConstraints mc) {
        post(() -> {
            if (signaling == SignalingState.HAVE_REMOTE_OFFER) { o.onCreateFailure("CreateOffer called in wrong state: " + signaling); return; }
            for (MediaConstraints.KeyValuePair kv : mc.mandatory)
                if ("IceRestart".equals(kv.getKey()) && "true".equals(kv.getValue())) { ufrag = token(4); pwd = token(24); }
            List<RtpTransceiver> ts;
            synchronized (transceivers) {
                int next = 0;
                for (RtpTransceiver t : transceivers) if (t.mid != null) next = Math.max(next, Integer.parseInt(t.mid) + 1);
                for (RtpTransceiver t : transceivers) if (t.mid == null) t.mid = String.valueOf(next++);
                ts = new ArrayList<>(transceivers);
            }
            // The library can create an offer with no m-sections; here that fails, and parse would
            // reject such a description as well.
            if (ts.isEmpty()) { o.onCreateFailure("No tracks to offer"); return; }
            List<Section> secs = new ArrayList<>();
            for (RtpTransceiver t : ts) {
                Section s = new Section(); s.kind = t.kind; s.mid = t.mid; s.dir = t.sender.track != null ? "sendrecv" : "recvonly";
                ourCodecs(s); secs.add(s);
            }
            o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(true, secs)));
        });
    }

    public void createAnswer(SdpObserver o, MediaConstraints mc) {
        post(() -> {
            Sdp r = remote;
            if (signaling != SignalingState.HAVE_REMOTE_OFFER || r == null) { o.onCreateFailure("CreateAnswer called in wrong state: " + signaling); return; }
            List<Section> secs = new ArrayList<>();
            for (Section rs : r.media) {
                RtpTransceiver t = byMid(rs.mid);
                Section s = new Section(); s.kind = rs.kind; s.mid = rs.mid;
                boolean remoteSends = rs.dir.equals("sendrecv") || rs.dir.equals("sendonly");
                boolean send = t != null && t.sender.track != null && (rs.dir.equals("sendrecv") || rs.dir.equals("recvonly"));
                s.dir = send ? (remoteSends ? "sendrecv" : "sendonly") : (remoteSends ? "recvonly" : "inactive");
                // Codecs both sides know, with the offer's payload types and parameters.
                Section ours = new Section(); ours.kind = rs.kind; ourCodecs(ours);
                for (Map.Entry<String, String> e : rs.rtpmap.entrySet())
                    if (ours.rtpmap.containsValue(e.getValue())) {
                        s.rtpmap.put(e.getKey(), e.getValue());
                        if (rs.fmtp.containsKey(e.getKey())) s.fmtp.put(e.getKey(), rs.fmtp.get(e.getKey()));
                    }
                secs.add(s);
            }
            o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(false, secs)));
        });
    }

    private RtpTransceiver byMid(String mid) {
        synchronized (transceivers) { for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t; }
        return null;
    }

    /** Opus for audio; for video the codecs of the factory's encoder factory (VP8 without one). */
    private void ourCodecs(Section s) {
        if (s.kind.equals("audio")) { s.rtpmap.put("111", "opus/48000/2"); s.fmtp.put("111", "minptime=10;useinbandfec=1"); return; }
        VideoCodecInfo[] cs = factory.encoders != null ? factory.encoders.getSupportedCodecs() : new VideoCodecInfo[]{new VideoCodecInfo("VP8", Collections.emptyMap())};
        int pt = 96;
        for (VideoCodecInfo c : cs) {
            String p = String.valueOf(pt++); s.rtpmap.put(p, c.name + "/90000");
            StringBuilder f = new StringBuilder();
            for (Map.Entry<String, String> e : c.params.entrySet()) f.append(f.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
            if (f.length() > 0) s.fmtp.put(p, f.toString());
        }
    }

    private String write(boolean offer, List<Section> secs) {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (Section s : secs) b.append(' ').append(s.mid);
        b.append("\r\na=msid-semantic: WMS\r\n");
        for (Section s : secs) {
            RtpTransceiver t = byMid(s.mid);
            b.append("m=").append(s.kind).append(s.rtpmap.isEmpty() ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
            for (String pt : s.rtpmap.keySet()) b.append(' ').append(pt);
            b.append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
                    .append("\r\na=ice-pwd:").append(pwd).append("\r\na=ice-options:trickle\r\na=fingerprint:sha-256 ")
                    .append(fingerprint).append("\r\na=setup:").append(offer ? "actpass" : "active")
                    .append("\r\na=mid:").append(s.mid).append("\r\na=").append(s.dir).append("\r\n");
            if (s.dir.startsWith("send") && t != null && t.sender.track != null)
                b.append("a=msid:").append(t.sender.stream).append(' ').append(t.sender.track.id).append("\r\n");
            b.append("a=rtcp-mux\r\n");
            for (Map.Entry<String, String> e : s.rtpmap.entrySet()) {
                b.append("a=rtpmap:").append(e.getKey()).append(' ').append(e.getValue()).append("\r\n");
                if (s.fmtp.containsKey(e.getKey())) b.append("a=fmtp:").append(e.getKey()).append(' ').append(s.fmtp.get(e.getKey())).append("\r\n");
            }
        }
        return b.toString();
    }

    static Sdp parse(String text) {
        if (text == null || !text.startsWith("v=0")) return null;
        Sdp d = new Sdp(); Section m = null;
        for (String l : text.split("\r?\n")) {
            if (l.startsWith("m=")) {
                String[] p = l.substring(2).split(" ");
                if (p.length < 3) return null;
                d.media.add(m = new Section()); m.kind = p[0];
            } else if (l.startsWith("a=")) {
                int c = l.indexOf(':');
                String k = c < 0 ? l.substring(2) : l.substring(2, c), v = c < 0 ? "" : l.substring(c + 1);
                int sp = v.indexOf(' ');
                if (k.equals("ice-ufrag")) d.ufrag = v;
                else if (k.equals("ice-pwd")) d.pwd = v;
                else if (k.equals("fingerprint")) d.fingerprint = v;
                else if (m == null) continue;
                else if (k.equals("mid")) m.mid = v;
                else if (k.equals("msid") && sp > 0) { m.stream = v.substring(0, sp); m.track = v.substring(sp + 1); }
                else if (k.matches("sendrecv|sendonly|recvonly|inactive")) m.dir = k;
                else if (k.equals("rtpmap") && sp > 0) m.rtpmap.put(v.substring(0, sp), v.substring(sp + 1));
                else if (k.equals("fmtp") && sp > 0) m.fmtp.put(v.substring(0, sp), v.substring(sp + 1));
            }
        }
        if (d.media.isEmpty() || d.ufrag == null || d.pwd == null || d.fingerprint == null) return null;
        for (Section s : d.media) if (s.mid == null) return null;
        return d;
    }

    public void setLocalDescription(SdpObserver o, SessionDescription sd) {
        post(() -> {
            Sdp d = parse(sd.description);
            if (d == null) { o.onSetFailure("SessionDescription is malformed"); return; }
            if (!d.fingerprint.equals("sha-256 " + fingerprint) || !d.ufrag.equals(ufrag)) { o.onSetFailure("Local description was not created by this connection"); return; }
            boolean isOffer = sd.type == SessionDescription.Type.OFFER;
            if (isOffer ? signaling == SignalingState.HAVE_REMOTE_OFFER : signaling != SignalingState.HAVE_REMOTE_OFFER) {
                o.onSetFailure("SetLocalDescription called in wrong state: " + signaling); return; }
            local = d; signaling(isOffer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            o.onSetSuccess();
            if (!d.ufrag.equals(gatheredUfrag)) gather(d);
            checkConnected(); probe(remoteCands);
        });
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription sd) {
        post(() -> {
            Sdp d = parse(sd.description);
            if (d == null) { o.onSetFailure("SessionDescription is malformed"); return; }
            boolean isOffer = sd.type == SessionDescription.Type.OFFER;
            if (isOffer ? signaling == SignalingState.HAVE_LOCAL_OFFER : signaling != SignalingState.HAVE_LOCAL_OFFER) {
                o.onSetFailure("SetRemoteDescription called in wrong state: " + signaling); return; }
            if (!isOffer && !d.mids().equals(local.mids())) { o.onSetFailure("The m-lines of the answer do not match the offer"); return; }
            // New remote credentials are an ICE restart: old candidates go, and the answer gets new ones.
            if (remote != null && !d.ufrag.equals(remote.ufrag)) { remoteCands.clear(); if (isOffer) { ufrag = token(4); pwd = token(24); } }
            List<Runnable> events = new ArrayList<>();
            synchronized (transceivers) {
                for (Section s : d.media) {
                    RtpTransceiver t = null;
                    for (RtpTransceiver x : transceivers) if (s.mid.equals(x.mid)) t = x;
                    for (RtpTransceiver x : transceivers) if (t == null && x.mid == null && x.kind.equals(s.kind)) t = x;
                    if (t == null) transceivers.add(t = new RtpTransceiver(s.kind));
                    t.mid = s.mid;
                    boolean sends = s.dir.equals("sendrecv") || s.dir.equals("sendonly");
                    if (sends && s.track != null && (t.receiver.track == null || !t.receiver.track.id.equals(s.track))) {
                        MediaStream ms = new MediaStream(s.stream);
                        if (s.kind.equals("video")) { VideoTrack v = new VideoTrack(s.track); ms.videoTracks.add(v); t.receiver.track = v; }
                        else { AudioTrack a = new AudioTrack(s.track); ms.audioTracks.add(a); t.receiver.track = a; }
                        final RtpTransceiver tr = t;
                        events.add(() -> { obs.onAddTrack(tr.receiver, new MediaStream[]{ms}); obs.onTrack(tr); });
                    }
                }
            }
            remote = d; signaling(isOffer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (Runnable e : events) e.run();
            o.onSetSuccess();
            checkConnected(); probe(remoteCands);
        });
    }

    public boolean addIceCandidate(IceCandidate c) {
        String[] p = c.sdp == null ? new String[0] : c.sdp.split(" ");
        if (closed || remote == null || p.length < 8 || !p[0].startsWith("candidate:") || !p[5].matches("\\d+") || !p[6].equals("typ")) return false;
        remoteCands.add(c); post(() -> { checkConnected(); probe(Collections.singletonList(c)); });
        return true;
    }

    /** Host candidates for this machine's addresses; none when only relays may be used (no TURN client here). */
    private void gather(Sdp d) {
        gatheredUfrag = d.ufrag;
        obs.onIceGatheringChange(IceGatheringState.GATHERING);
        // Only UDP host candidates are made; the library also gathers server-reflexive candidates
        // from STUN servers, relay candidates from TURN servers and, under
        // TcpCandidatePolicy.ENABLED, TCP candidates.
        if (cfg.iceTransportsType == IceTransportsType.ALL) {
            int n = 0;
            for (InetAddress a : addresses()) {
                try {
                    DatagramSocket sock = new DatagramSocket(0, a); sockets.add(sock); listen(sock);
                    String ip = host(a);
                    long prio = (126L << 24) | ((65535L - n) << 8) | 255;
                    IceCandidate c = new IceCandidate(d.media.get(0).mid, 0, "candidate:" + (1000 + n) + " 1 udp " + prio + " " + ip + " "
                            + sock.getLocalPort() + " typ host generation 0 ufrag " + d.ufrag + " network-id " + (n + 1));
                    n++; localCands.add(c); obs.onIceCandidate(c);
                } catch (Exception ignored) {}
            }
        }
        obs.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** The address as a candidate gives it: without an IPv6 scope. */
    private static String host(InetAddress a) {
        String ip = a.getHostAddress(); return ip.indexOf('%') > 0 ? ip.substring(0, ip.indexOf('%')) : ip;
    }

    /** The up interfaces' addresses, link-local and loopback left out; loopback only on a machine with nothing else. */
    static List<InetAddress> addresses() {
        List<InetAddress> l = new ArrayList<>(), lo = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a.isLoopbackAddress()) { if (!(a instanceof Inet6Address)) lo.add(a); }
                    else if (!a.isLinkLocalAddress()) l.add(a);
                }
            }
        } catch (Exception ignored) {}
        return l.isEmpty() ? lo : l;
    }

    /** Sends the check from each host socket to each given remote candidate (once both descriptions are in). */
    private void probe(List<IceCandidate> cands) {
        if (closed || local == null || remote == null) return;
        byte[] msg = ("ICE-CHECK " + remote.ufrag + ":" + local.ufrag).getBytes(StandardCharsets.US_ASCII);
        for (IceCandidate c : cands) {
            String[] p = c.sdp.split(" ");
            for (DatagramSocket s : sockets)
                try { s.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(p[4]), Integer.parseInt(p[5]))); }
                catch (Exception ignored) {} // another address family, or a candidate that cannot be reached
        }
    }

    /** Reads checks on a host socket until it closes; the sender of one for this session becomes a prflx candidate. */
    private void listen(DatagramSocket sock) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!sock.isClosed()) {
                DatagramPacket pk = new DatagramPacket(buf, buf.length);
                try { sock.receive(pk); } catch (Exception e) { continue; }
                String got = new String(pk.getData(), 0, pk.getLength(), StandardCharsets.US_ASCII);
                String from = host(pk.getAddress()); int port = pk.getPort();
                post(() -> {
                    Sdp l = local, r = remote;
                    if (l == null || r == null || !got.equals("ICE-CHECK " + l.ufrag + ":" + r.ufrag)) return;
                    for (IceCandidate c : remoteCands) { String[] p = c.sdp.split(" "); if (p[4].equals(from) && p[5].equals(String.valueOf(port))) return; }
                    remoteCands.add(new IceCandidate(r.media.get(0).mid, 0, "candidate:" + (9000 + remoteCands.size()) + " 1 udp "
                            + ((110L << 24) | (65535L << 8) | 255) + " " + from + " " + port + " typ prflx generation 0 ufrag " + r.ufrag));
                    checkConnected();
                });
            }
        }, "ice_listen");
        t.setDaemon(true); t.start();
    }

    private void checkConnected() {
        // Unlike the library, where a connectivity check must succeed, the state goes through
        // CHECKING to CONNECTED as soon as both descriptions, a local candidate and a remote one
        // are in; the CONNECTED test keeps this to once, and no path here sets DISCONNECTED or
        // FAILED.
        if (closed || ice == IceConnectionState.CONNECTED || local == null || remote == null || localCands.isEmpty() || remoteCands.isEmpty()) return;
        ice(IceConnectionState.CHECKING); conn(PeerConnectionState.CONNECTING);
        ice(IceConnectionState.CONNECTED); conn(PeerConnectionState.CONNECTED);
    }

    private void signaling(SignalingState s) { if (signaling != s) { signaling = s; obs.onSignalingChange(s); } }
    private void ice(IceConnectionState s) { ice = s; obs.onIceConnectionChange(s); }
    private void conn(PeerConnectionState s) { conn = s; obs.onConnectionChange(s); }

    public void getStats(RTCStatsCollectorCallback cb) {
        post(() -> {
            long ts = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> m = new LinkedHashMap<>();
            synchronized (transceivers) {
                for (RtpTransceiver t : transceivers) {
                    // No media moves, so the counters stay at zero.
                    if (t.sender.track != null) stat(m, ts, "outbound-rtp", "OT" + t.mid, "kind", t.kind, "mid", t.mid, "bytesSent", 0L, "packetsSent", 0L);
                    if (t.receiver.track != null) stat(m, ts, "inbound-rtp", "IT" + t.mid, "kind", t.kind, "mid", t.mid, "bytesReceived", 0L, "packetsReceived", 0L, "packetsLost", 0L);
                }
            }
            for (IceCandidate c : localCands) candStat(m, ts, "local-candidate", "L", c);
            for (IceCandidate c : remoteCands) candStat(m, ts, "remote-candidate", "R", c);
            if (ice == IceConnectionState.CONNECTED && !localCands.isEmpty() && !remoteCands.isEmpty()) {
                String l = "L" + localCands.get(0).sdp.split(" ")[0].substring(10), r = "R" + remoteCands.get(0).sdp.split(" ")[0].substring(10);
                stat(m, ts, "candidate-pair", "CP" + l + "_" + r, "localCandidateId", l, "remoteCandidateId", r, "state", "succeeded", "nominated", true);
            }
            // The report has only rtp, candidate and candidate-pair entries; the library's report
            // also holds transport, codec, certificate and peer-connection entries.
            cb.onStatsDelivered(new RTCStatsReport(ts, m));
        });
    }

    private static void candStat(Map<String, RTCStats> m, long ts, String type, String pre, IceCandidate c) {
        String[] p = c.sdp.split(" ");
        stat(m, ts, type, pre + p[0].substring(10), "address", p[4], "port", Integer.parseInt(p[5]), "protocol", p[2], "candidateType", p[7]);
    }

    private static void stat(Map<String, RTCStats> m, long ts, String type, String id, Object... kv) {
        Map<String, Object> mem = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) mem.put((String) kv[i], kv[i + 1]);
        m.put(id, new RTCStats(ts, type, id, mem));
    }

    public void close() {
        if (closed) return;
        closed = true;
        for (DatagramSocket s : sockets) s.close();
        ice(IceConnectionState.CLOSED); conn(PeerConnectionState.CLOSED); signaling(SignalingState.CLOSED);
    }

    /**
     * Only closes; the library's dispose also disposes the transceivers, senders and receivers and
     * frees the native connection.
     */
    public void dispose() { close(); }
}
