/*
 * The messaging hub. post() seals an app message ({"t":...}) for every device of the recipient with
 * the per-device ratchet (Sessions), wraps our signed card around it so the receiver can tell who
 * sent it, and hands the wire to the server (Conn.send), else to the mesh when the peer is there,
 * else to the outbox that flush() drains after each sign-in. One sender thread keeps the order.
 * handle() opens what Conn's "msg" pushes and the mesh deliver, checks the card against the
 * session, acts on each kind (Store, groups, stories, secret chats, calls) and pings the listener.
 */
package com.prirorio.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Every member is static. The class holds process-wide state: the listener, the open chat, the
 * mesh peers, the sender executor and the tick timer.
 */
final class Net {
    private Net() {}

    /** Change listener: id is the chat that changed, "" for global changes. */
    interface L { void changed(String id); }

    /**
     * Called from the sender, receiver and timer threads, so it is volatile. ping reads it once.
     */
    static volatile L listener;
    /** The chat on screen (set by ChatActivity), or null. */
    static volatile String openChat;
    /** Maintained by Conn: true while the server socket is authenticated. */
    static volatile boolean connected;
    /** Account ids heard in a mesh hello lately (the Wi-Fi dialog lists them). */
    static final Set<String> lanPeers = ConcurrentHashMap.newKeySet();
    /** Account and device ids heard on the mesh, with the time of their last hello. */
    static final Map<String, Long> meshSeen = new ConcurrentHashMap<>();
    /**
     * A mesh peer counts as reachable only while its last hello is less than one minute old.
     * prunePeers drops older entries.
     */
    static final long MESH_FRESH = 60_000L;

    /** The single sender: posts, outbox drains and uploads run here in order. */
    static final ExecutorService tx = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so queued sends do not keep the process alive on their own.
        Thread t = new Thread(r, "nx-tx"); t.setDaemon(true); return t;
    });
    /**
     * Created once by start, under the class lock, and never replaced.
     */
    static ScheduledExecutorService timer;
    /**
     * handle holds this lock, so incoming wires from Conn and from the mesh are opened and applied
     * one at a time, in the order they take the lock.
     */
    static final Object RX = new Object();

    // ---------- listener ----------
    static void ping(String id) {
        // The listener is read once into a local, so a change to the field between the null check
        // and the call cannot make the call fail.
        L l = listener;
        // Listener failures are swallowed so a fault in the UI cannot stop receiving or sending. A
        // null id becomes "", meaning a global change.
        if (l != null) try { l.changed(id == null ? "" : id); } catch (Throwable ignored) {}
    }

    // ---------- lifecycle ----------
    static synchronized void start() {
        // Conn.ensure runs on every call, even when the timer already exists. Only the timer is
        // created once.
        Conn.ensure();
        if (timer != null) return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "nx-tick"); t.setDaemon(true); return t; });
        // The first tick comes after 30 s, and each later tick comes 30 s after the previous one
        // ends, so a slow flush never stacks ticks.
        timer.scheduleWithFixedDelay(Net::tick, 30, 30, TimeUnit.SECONDS);
    }

    /** Periodic work: expiry, mesh peer pruning, outbox retry. */
    static void tick() {
        try {
            // Nothing runs until Store has been initialised.
            if (Store.p == null) return;
            if (Store.purgeAll()) ping("");
            if (prunePeers()) ping("");
            // The outbox is retried only when the server session is authenticated or at least one
            // mesh peer is known. flush blocks this timer thread until the drain ends or 120 s
            // pass.
            if ((Conn.authed || !lanPeers.isEmpty()) && Store.outbox().length() > 0) flush();
        } catch (Throwable ignored) {}
    }

    static boolean prunePeers() {
        long now = System.currentTimeMillis();
        boolean ch = false;
        for (Iterator<Map.Entry<String, Long>> it = meshSeen.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            // When there are no mesh connections, every entry is removed whatever its age.
            // Otherwise an entry goes once it is older than MESH_FRESH. Example: a hello at t is
            // removed at t+61 s.
            if (Mesh.conns.isEmpty() || now - e.getValue() > MESH_FRESH) it.remove();
        }
        // lanPeers follows meshSeen: an account with no fresh hello is dropped. The result reports
        // only changes to lanPeers, which is what the UI lists.
        for (String p : new ArrayList<>(lanPeers)) if (!meshSeen.containsKey(p)) { lanPeers.remove(p); ch = true; }
        return ch;
    }

    static void kick() {
        // When signed out, everything learned from mesh hellos is discarded before Conn
        // reconnects.
        if (!Auth.loggedIn()) { lanPeers.clear(); meshSeen.clear(); }
        Conn.kick();
    }

    static void poll() {
        try {
            Conn.ensure();
            if (Store.purgeAll()) ping("");
            // The outbox is flushed only when Conn reports ready within the 1500 wait. Otherwise
            // the next tick retries.
            if (Conn.awaitReady(1500)) flush();
        } catch (Throwable ignored) {}
    }

    /** A usable internet network (cheap; never calls Conn). */
    static boolean online() {
        try {
            // A missing Store.ctx or a missing service throws, and the catch turns that into
            // false.
            ConnectivityManager cm = (ConnectivityManager) Store.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n);
            // The check needs the INTERNET capability only. A network that has it but cannot reach
            // anything still counts as online.
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable e) { return false; }
    }

    /** Resends the outbox in order; waits until the sender thread has done it. */
    static void flush() {
        // The drain is queued behind the posts already waiting, which keeps wires in order. The
        // caller waits at most 120 s, and a timeout or interrupt is ignored while the drain keeps
        // running.
        try { tx.submit(Net::drain).get(120, TimeUnit.SECONDS); } catch (Exception ignored) {}
    }

    /** Outbox drain (sender thread only): a peer whose entry fails keeps the rest of its queue. */
    static void drain() {
        // drain runs on the sender thread, the same thread that runs transmit, so no wire is added
        // to the outbox while this loop walks it.
        JSONArray a = Store.outbox();
        Set<String> stuck = new HashSet<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e == null) continue;
            String p = e.optString("p"), c = e.optString("c");
            // Order is kept per peer. Once one wire to a peer fails, that peer's later wires are
            // skipped in this round, while other peers still go. Example: with [A1, B1, A2] and A1
            // failing, B1 is sent and A1 and A2 stay.
            if (stuck.contains(p)) continue;
            if (!sendNow(p, c)) { stuck.add(p); continue; }
            // The entry is removed by its wire text, which is unique in practice because each wire
            // is a fresh ciphertext.
            Store.removeOut(c);
            // When a queued wire belonged to a chat message, it now counts as sent: the message
            // gets "sn" 1 and its chat is pinged.
            String[] m = queued.remove(c);
            if (m != null) { Store.mark(m[0], m[1], "sn", 1); ping(m[0]); }
        }
    }

    static void checkRotation() {
        try {
            // The steps below run only when Store.rotateIfNeeded returns true.
            if (Store.p == null || !Store.rotateIfNeeded()) return;
            // a new DH key: the server card, the contacts and the people board learn it
            if (Conn.authed) Conn.sendCardAsync();
            announce();
            // The people board is refreshed only when the find mode is "all".
            if ("all".equals(Store.findMode())) publishMe(false);
        } catch (Throwable ignored) {}
    }

    /** On network return: with find mode "nobody", a card still on the people board is withdrawn. */
    static void withdrawIfNobody() {
        try {
            if (!Auth.loggedIn() || Store.isLinked()) return;
            // ppl_pub records that a card was published. publishMe(true) posts a withdrawn entry
            // and clears the flag, so this runs once for each card on the board.
            if ("nobody".equals(Store.findMode()) && Store.b("ppl_pub", false)) publishMe(true);
        } catch (Throwable ignored) {}
    }

    /** The official channel; off in this build (Official.enabled() is false). */
    static void syncOfficial() {
        if (!Official.enabled()) return;
        for (String it : Conn.board(Official.TOPIC)) {
            try {
                JSONObject o = Official.unpack(it);
                String ts = o.optString("ts");
                // The message id is built from the entry's ts, so the same board entry fetched on
                // a later sync gets the same id.
                if (ts.isEmpty() || Store.isOfficialDeleted(ts)) continue;
                Store.addMsg(Official.ID, new JSONObject().put("id", "off_" + ts).put("out", false)
                        .put("ts", o.optLong("ts")).put("text", o.optString("text")));
            } catch (Exception ignored) {}
        }
        // The channel is pinged after every sync, even when nothing was added.
        ping(Official.ID);
    }

    // ---------- sending ----------
    /** Sends body to a contact, a group "g…" (every member) or a secret chat "sec_…"; never blocks. */
    static void post(String to, JSONObject body) {
        if (to == null || to.isEmpty() || body == null) return;
        final String b;
        try {
            // The caller's object gains "ts" when it has none, so a body reused for several posts
            // keeps its first time.
            if (!body.has("ts")) body.put("ts", System.currentTimeMillis());
            // The body is serialised here, on the caller's thread, so later changes to the
            // caller's object do not change what is sent.
            b = body.toString();
        } catch (Exception e) { return; }
        // post returns at once. Because there is one sender thread, posts leave in the order they
        // were called.
        tx.execute(() -> deliver(to, b));
    }

    static void deliver(String to, String b) {
        try {
            // Secret chats are checked first, so a "sec_…" id never reaches the group or contact
            // branch.
            if (Store.isSecret(to)) { sendSecret(to, b); return; }
            // An id counts as a group only when it starts with "g" and Store has that group. Any
            // other id is sent as a contact's account id.
            JSONObject g = to.startsWith("g") ? Store.group(to) : null;
            if (g != null) {
                // The "g" field lets each receiver file the message under the group. Each member
                // other than us is sealed for separately through sendTo.
                String o = new JSONObject(b).put("g", to).toString();
                for (String u : list(g.optJSONArray("members"))) if (!u.equals(Store.id())) sendTo(u, o);
                return;
            }
            sendTo(to, b);
        } catch (Throwable ignored) {}
    }

    /** Every device of an account: the account id itself (its first device) plus certified ones. */
    static List<String> devicesOf(String acc) {
        List<String> out = new ArrayList<>();
        // This device is never a target. Example: for account X whose devices are X (this one) and
        // Y, the list is [Y]; from device Y the list is [X].
        if (!acc.equals(Store.devId())) out.add(acc);
        // Duplicates are skipped. If Devices fails, the list holds only the account id.
        try { for (Devices.Dev d : Devices.of(acc)) if (!out.contains(d.id) && !d.id.equals(Store.devId())) out.add(d.id); }
        catch (Throwable ignored) {}
        return out;
    }

    static void sendTo(String acc, String b) {
        for (String dev : devicesOf(acc)) {
            // Each device has its own session, so the body is sealed once for each device. A
            // failure for one device does not stop the others.
            try { transmit(dev, seal(dev, b)); } catch (Throwable ignored) {} // no key known: nothing to send with
        }
    }

    static String seal(String dev, String b) throws Exception {
        // Our card wraps the body so the receiver can check who sent it. "ls" carries the
        // Store.lsShow setting, which the receiver passes to Store.seen.
        JSONObject p = card().put("b", new JSONObject(b)).put("ls", Store.lsShow() ? 1 : 0);
        // The session is chosen by device id. NO_WRAP keeps the wire on a single line.
        return Base64.encodeToString(Sessions.get().encrypt(dev, Crypto.u8(p.toString())), Base64.NO_WRAP);
    }

    static void sendSecret(String cid, String b) throws Exception {
        JSONObject rec = Store.secretChat(cid);
        Sessions s = Sessions.forSecret(cid);
        // A secret chat that is not open yet drops the message here instead of queueing it.
        if (rec == null || s == null) return; // not open yet
        // No card is sent: the secret chat's own session stands for the sender, and checkSecret
        // only compares "f" with the chat's peer.
        JSONObject p = new JSONObject().put("f", Store.id()).put("d", Store.devId()).put("b", new JSONObject(b));
        byte[] f = s.encrypt(cid, Crypto.u8(p.toString()));
        // The wire goes to the peer's device "pd" when known, else to the peer account. The "S" +
        // cid + "." prefix lets handle route it to handleSecret.
        transmit(rec.optString("pd", rec.optString("peer")), "S" + cid + "." + Base64.encodeToString(f, Base64.NO_WRAP));
    }

    /** Server, else mesh when the peer is on it, else the outbox; a peer with queued wires queues. */
    static void transmit(String dest, String wire) {
        // Once a peer has anything in the outbox, new wires queue behind it even if a direct send
        // would work, so the order holds. A queued wire of a chat message is recorded in queued so
        // drain can mark it sent.
        if (hasOut(dest) || !sendNow(dest, wire)) { Store.addOut(dest, wire); if (sending != null) queued.put(wire, sending); }
        else handed = true;
    }

    /** Set by transmit (sender thread only) when a wire went to the server or the mesh. */
    static boolean handed;
    /** The chat message being delivered (chat, id), and the queued wires of such messages. */
    static String[] sending;
    /**
     * Keys are wire texts, values are {chat, message id}. drain removes an entry once its wire
     * leaves.
     */
    static final Map<String, String[]> queued = new ConcurrentHashMap<>();

    static boolean sendNow(String dest, String wire) {
        // The server is tried first when it is authenticated and Conn.send accepts the wire. The
        // mesh counts as handed as soon as Mesh.send is called.
        if (Conn.authed && Conn.send(dest, wire)) return true;
        if (onMesh(dest)) { Mesh.send(dest, wire); return true; }
        return false;
    }

    static boolean onMesh(String id) {
        Long t = meshSeen.get(id);
        // All four conditions must hold: mesh enabled, a live connection, a known hello, and that
        // hello under MESH_FRESH old.
        return Mesh.enabled && !Mesh.conns.isEmpty() && t != null && System.currentTimeMillis() - t < MESH_FRESH;
    }

    static boolean hasOut(String dest) {
        JSONArray a = Store.outbox();
        // This is a linear scan of the stored outbox on every transmit.
        for (int i = 0; i < a.length(); i++) { JSONObject e = a.optJSONObject(i); if (e != null && dest.equals(e.optString("p"))) return true; }
        return false;
    }

    /** Our signed card: binds this device's DH key to its signing key (and, when linked, to the account). */
    static JSONObject card() throws Exception {
        String d = Store.devId(), dh = Crypto.b64(Store.dhPub());
        long dt = Store.dhTs();
        JSONObject c = new JSONObject().put("f", Store.id()).put("d", d).put("sp", Store.sp()).put("dh", dh)
                .put("dt", dt).put("n", Store.name())
                .put("sig", Crypto.b64(Crypto.sign(Store.signPriv(), Crypto.u8(cardMsg(d, dh, dt)))));
        // A linked device adds the account's signing key, its certificate and the certificate
        // time, which the receiver checks with Devices.certOk.
        if (Store.isLinked()) c.put("asp", Store.s("acc_sp", "")).put("cert", Store.s("dev_cert", ""))
                .put("cts", Store.p.getLong("dev_cts", 0));
        return c;
    }

    /**
     * The signed text is "nx-card|" + device id + "|" + DH key + "|" + DH time. card and cardOk
     * must build it the same way, or every signature fails.
     */
    static String cardMsg(String d, String dh, long dt) { return "nx-card|" + d + "|" + dh + "|" + dt; }

    static boolean cardOk(JSONObject c) {
        try {
            String f = c.getString("f"), d = c.getString("d"), sp = c.getString("sp"), dh = c.getString("dh");
            long dt = c.getLong("dt");
            // The device id must be derived from the card's signing key, so a card cannot claim
            // another device's id with its own key.
            if (!Crypto.idOf(Crypto.unb64(sp)).equals(d)) return false;
            // The DH key is parsed only to reject a malformed key. The parse throws, and the catch
            // returns false.
            Crypto.pubFrom(Crypto.unb64(dh));
            if (!Crypto.verify(Crypto.pubFrom(Crypto.unb64(sp)), Crypto.u8(cardMsg(d, dh, dt)), Crypto.unb64(c.getString("sig")))) return false;
            // f equal to d means an account's first device, whose own signature is enough.
            if (f.equals(d)) return true;
            // a linked device: certified by its account, whose key we may already hold
            String asp = c.optString("asp"), known = Devices.accountSp(f);
            // When we already hold the account's key, the card's asp must match it before the
            // certificate is even checked.
            if (known != null && !known.isEmpty() && !known.equals(asp)) return false;
            return Devices.certOk(f, asp, d, sp, dh, dt, c.optLong("cts"), c.optString("cert"));
        } catch (Exception e) { return false; }
    }

    // ---------- receiving ----------
    static void handle(String wire) throws Exception {
        if (wire == null || wire.isEmpty()) return;
        synchronized (RX) {
            // Secret chat wires are text with an "S" prefix. All other wires are base64 frames.
            if (wire.startsWith("S")) { handleSecret(wire); return; }
            byte[] frame = Base64.decode(wire, Base64.NO_WRAP);
            if (frame.length == 0) return;
            // A first byte of 2 marks a boot frame, which is sealed with Crypto.seal rather than a
            // session.
            if (frame[0] == 2) { openBoot(wire); return; }
            final JSONObject[] out = new JSONObject[1];
            // Only checkSealed fills out[0]. The code after this line relies on receive having
            // called it with a card that passed.
            Sessions.get().receive(frame, (plain, o) -> checkSealed(out, plain, o));
            JSONObject m = out[0];
            String f = m.getString("f"), d = m.getString("d");
            // Wires from our own account are dropped after decryption.
            if (f.equals(Store.id())) return; // our own devices share no chats through here
            // The sender's keys are learned before the block check, so a blocked sender's keys are
            // still recorded.
            learnSender(m);
            if (Store.isBlocked(f)) return;
            // A missing "ls" counts as 1.
            Store.seen(f, System.currentTimeMillis(), m.optInt("ls", 1) != 0);
            act(f, d, m.getJSONObject("b"), null);
        }
    }

    static void handleSecret(String wire) throws Exception {
        int dot = wire.indexOf('.');
        if (dot < 0) return;
        final String cid = wire.substring(1, dot);
        Sessions s = Sessions.forSecret(cid);
        if (s == null) return;
        Sessions.Opened o = s.receive(Base64.decode(wire.substring(dot + 1), Base64.NO_WRAP), (plain, op) -> checkSecret(cid, plain, op));
        JSONObject m = new JSONObject(new String(o.plain, StandardCharsets.UTF_8));
        act(m.getString("f"), m.optString("d"), m.getJSONObject("b"), cid);
    }

    /** Sessions.Auth for the main store: the card must be valid and, on a new session, hold its DH key. */
    static String checkSealed(JSONObject[] out, byte[] plain, Sessions.Opened o) throws NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        JSONObject m = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        if (!cardOk(m)) throw new SecurityException("card");
        // On a new session the card's DH key must equal the key the session was started with, so a
        // valid card cannot be replayed on someone else's session.
        if (o.fresh && !Arrays.equals(o.initDh, Crypto.unb64(m.getString("dh")))) throw new SecurityException("dh");
        out[0] = m;
        // The sender's device id goes back to Sessions.
        return m.getString("d");
    }

    /** Sessions.Auth for a secret chat: the sender is its peer and a new session uses the peer's secret key. */
    static String checkSecret(String pinned, byte[] plain, Sessions.Opened o) throws NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        JSONObject m = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        JSONObject rec = Store.secretChat(pinned);
        // The sender must be this secret chat's peer. On a new session its DH key must be the
        // "pdh" stored when the chat was opened.
        if (rec == null || !m.optString("f").equals(rec.optString("peer"))) throw new SecurityException("peer");
        if (o.fresh && !Arrays.equals(o.initDh, Crypto.unb64(rec.optString("pdh")))) throw new SecurityException("dh");
        return pinned;
    }

    static void learnSender(JSONObject m) {
        String f = m.optString("f"), d = m.optString("d");
        // An account's first device teaches the account's keys. A linked device teaches only the
        // account's signing key and name, and its own DH key goes to Devices.
        if (f.equals(d)) Store.learn(f, m.optString("sp"), m.optString("dh"), m.optLong("dt"), m.optString("n"));
        else {
            Store.learn(f, m.optString("asp"), "", 0, m.optString("n"));
            Devices.learnLan(f, d, m.optString("n"), Crypto.unb64(m.optString("dh")), m.optLong("dt"));
        }
    }

    static void act(String f, String d, JSONObject b, String sid) throws Exception {
        String t = b.optString("t");
        // Call signals skip the group checks and the chat ping entirely.
        if (t.startsWith("c_")) { CallManager.onSignal(f, b); return; }
        String gid = sid == null ? b.optString("g", "") : "";
        // The chat is the secret chat id, else the group id, else the sender. Example: "g": "g12"
        // from u5 files under "g12"; with no "g" it files under "u5".
        String chat = sid != null ? sid : gid.isEmpty() ? f : gid;
        if (!gid.isEmpty()) { // group traffic only from its members
            JSONObject g = Store.group(gid);
            // Group traffic is accepted only from a listed member or the owner, even when the
            // owner is not in members.
            if (g == null || !(has(g.optJSONArray("members"), f) || f.equals(g.optString("owner")))) return;
            // in a channel only the owner and its admins post
            if ("m".equals(t) && "c".equals(g.optString("type")) && !f.equals(g.optString("owner")) && !has(g.optJSONArray("admins"), f)) return;
        }
        String id = b.optString("id");
        switch (t) {
            // Unknown kinds hit default, which returns without a ping.
            case "m": onMsg(chat, f, gid, b); break;
            case "rd":
                List<String> ids = list(b.optJSONArray("ids"));
                // In groups a receipt counts as a view by the sender. In direct chats each id is
                // marked read.
                if (!gid.isEmpty()) Store.addViews(chat, ids, f); else for (String x : ids) Store.markRead(chat, x);
                break;
            case "rx": Store.setReaction(chat, id, f, b.optString("e")); break;
            case "ed": Store.editMsg(chat, id, b.optString("text"), f); break;
            case "del": Store.deleteMsg(chat, id, f); break;
            case "pin":
                // A system line is added only when the pin is turned on and Store.setPinMsg
                // returns true.
                if (Store.setPinMsg(chat, id, b.optBoolean("on")) && b.optBoolean("on"))
                    Store.addSys(chat, "pin:" + Store.pinPreview(Store.findMsgById(chat, id)));
                break;
            case "burn": Store.burn(chat, id, true); break;
            case "ttl": Store.setTtl(chat, b.optInt("s")); Store.addSys(chat, "ttl:" + Store.ttl(chat)); break;
            case "card":
                Store.setPeerBio(f, b.optString("bio"));
                if (b.has("av")) writeFile(Store.avatarFile(f), Base64.decode(b.optString("av"), Base64.NO_WRAP));
                // Profile cards change no chat, so the ping is global.
                chat = "";
                break;
            case "g_inv": onInvite(f, b); chat = b.optString("gid"); break;
            case "g_join": case "g_edit": case "g_ban": case "g_leave": chat = onOwner(t, f, b); break;
            case "g_rm": {
                String g = b.optString("gid");
                JSONObject grp = Store.group(g);
                // Only the group's owner can remove us, and an owner never removes its own group
                // this way.
                if (grp != null && f.equals(grp.optString("owner")) && !f.equals(Store.id())) Store.deleteChat(g);
                chat = g;
                break;
            }
            case "st": onStory(f, b); chat = ""; break;
            case "st_seen": Store.storyView(id, f); chat = ""; break;
            case "st_del": Store.deleteStory(id, f); chat = ""; break;
            case "sec_req": chat = onSecReq(f, d, b); break;
            case "sec_ok": chat = onSecOk(f, d, b); break;
            case "sec_end":
                chat = b.optString("cid");
                // Only the chat's own peer can end a secret chat.
                if (Store.isSecret(chat) && f.equals(Store.secretPeer(chat))) Store.deleteChat(chat);
                break;
            default: return;
        }
        ping(chat);
    }

    static void onMsg(String chat, String f, String gid, JSONObject b) throws Exception {
        // The message is worked on as a copy, and fields of these names in the incoming body never
        // reach the stored message.
        JSONObject m = new JSONObject(b.toString());
        for (String k : new String[]{"t", "g", "bid", "key", "sys", "xat", "burned", "ed", "rx", "vw", "rd", "st"}) m.remove(k);
        if (m.optString("id").isEmpty()) return;
        // "au" names the author in groups and is empty in direct chats.
        m.put("out", false).put("au", gid.isEmpty() ? "" : f);
        if (!Store.addMsg(chat, m)) return; // a repeat
        // The blob is fetched only for a newly stored message.
        if (b.has("bid")) Blob.fetch(m.getString("id"), b.optString("bid"), b.optString("key"), chat);
        // No notification is shown for the chat on screen or for a muted chat.
        if (!chat.equals(openChat) && !Store.isMuted(chat))
            NetService.notify(Store.ctx, Store.display(Store.ctx, chat), Store.label(m), chat);
    }

    // ---------- groups and channels ----------
    static boolean has(JSONArray a, String v) {
        if (a == null || v == null) return false;
        for (int i = 0; i < a.length(); i++) if (v.equals(a.optString(i))) return true;
        return false;
    }

    static List<String> list(JSONArray a) {
        List<String> out = new ArrayList<>();
        // Empty strings are skipped, so a missing array gives an empty list.
        if (a != null) for (int i = 0; i < a.length(); i++) if (!a.optString(i).isEmpty()) out.add(a.optString(i));
        return out;
    }

    static void sendInvite(String gid) {
        JSONObject g = Store.group(gid);
        if (g != null) sendInvite(gid, list(g.optJSONArray("members")));
    }

    static void sendInvite(String gid, String uid) { sendInvite(gid, Collections.singletonList(uid)); }

    /** The owner sends the group (members' keys, admins, bans, token, avatar) to these members. */
    static void sendInvite(String gid, List<String> uids) {
        try {
            JSONObject g = Store.group(gid);
            String me = Store.id();
            // Only the owner sends invites.
            if (g == null || !g.optString("owner").equals(me)) return;
            JSONArray mem = new JSONArray();
            JSONObject cs = Store.contacts();
            for (String u : list(g.optJSONArray("members"))) {
                // We are not in our own contacts, so our keys are added directly. A member with no
                // contact entry is left out of "members".
                if (u.equals(me)) { mem.put(new JSONObject().put("id", me).put("sp", Store.sp()).put("dh", Crypto.b64(Store.dhPub())).put("dt", Store.dhTs()).put("n", Store.name())); continue; }
                JSONObject c = cs.optJSONObject(u);
                if (c != null) mem.put(new JSONObject().put("id", u).put("sp", c.optString("sp")).put("dh", c.optString("dh")).put("dt", c.optLong("dt")).put("n", c.optString("pn")));
            }
            JSONArray admins = g.optJSONArray("admins"), ban = g.optJSONArray("ban");
            JSONObject base = new JSONObject().put("t", "g_inv").put("gid", gid).put("owner", me).put("name", g.optString("name"))
                    .put("type", g.optString("type", "g")).put("members", mem).put("desc", g.optString("desc"))
                    .put("pub", g.optBoolean("pub")).put("admins", admins == null ? new JSONArray() : admins)
                    .put("ban", ban == null ? new JSONArray() : ban);
            if (!g.optString("tok").isEmpty()) base.put("tok", g.optString("tok"));
            File av = Store.avatarFile(gid);
            // The avatar is attached only when it has an "avt" time and is under 256,000 bytes.
            if (g.optLong("avt") > 0 && av.exists() && av.length() < 256_000)
                base.put("avt", g.optLong("avt")).put("av", Base64.encodeToString(readAll(av), Base64.NO_WRAP));
            for (String u : uids) {
                if (u.equals(me)) continue;
                // Each recipient gets its own copy so "adm" can differ from member to member.
                post(u, new JSONObject(base.toString()).put("adm", has(admins, u)));
            }
        } catch (Exception ignored) {}
    }

    static void onInvite(String f, JSONObject gi) throws Exception {
        String gid = gi.optString("gid");
        // The invite must name a group id and list us as a member.
        if (!gid.startsWith("g") || !has(membersOf(gi), Store.id())) return;
        // applyInvite keeps only a group whose owner is the sender
        if (Store.applyInvite(gi, f) == null) return;
        Store.setGroupField(gid, "admins", gi.optJSONArray("admins") == null ? new JSONArray() : gi.optJSONArray("admins"));
        Store.setGroupField(gid, "ban", gi.optJSONArray("ban") == null ? new JSONArray() : gi.optJSONArray("ban"));
        if (gi.has("tok")) Store.setGroupField(gid, "tok", gi.optString("tok"));
        JSONObject g = Store.group(gid);
        // The avatar is replaced only by a newer "avt".
        if (gi.has("av") && g != null && gi.optLong("avt") > g.optLong("avt")) {
            writeFile(Store.avatarFile(gid), Base64.decode(gi.optString("av"), Base64.NO_WRAP));
            Store.setGroupField(gid, "avt", gi.optLong("avt"));
        }
    }

    static JSONArray membersOf(JSONObject gi) {
        JSONArray a = new JSONArray(), m = gi.optJSONArray("members");
        if (m != null) for (int i = 0; i < m.length(); i++) { JSONObject x = m.optJSONObject(i); if (x != null) a.put(x.optString("id")); }
        return a;
    }

    /** Owner side of g_join / g_edit / g_ban / g_leave. */
    static String onOwner(String t, String f, JSONObject b) {
        String gid = b.optString("gid");
        JSONObject g = Store.group(gid);
        // Only the owner applies these requests. Others just ping the group.
        if (g == null || !g.optString("owner").equals(Store.id())) return gid;
        boolean chan = "c".equals(g.optString("type")), admin = has(g.optJSONArray("admins"), f);
        switch (t) {
            case "g_join": {
                if (Store.isBanned(gid, f)) return gid;
                String tok = g.optString("tok");
                // A private group needs a matching token. A private group without a token rejects
                // every join.
                if (!g.optBoolean("pub") && (tok.isEmpty() || !tok.equals(b.optString("tok")))) return gid;
                if (!has(g.optJSONArray("members"), f)) {
                    // Groups stop at 7 members, while channels have no cap. Example: with 7
                    // members an eighth join is ignored. A member who is already listed is re-sent
                    // the group.
                    if (!chan && g.optJSONArray("members") != null && g.optJSONArray("members").length() >= 7) return gid;
                    Store.addToArr(gid, "members", f);
                }
                // A channel sends the group only to the joiner. A group sends the new member list
                // to everyone.
                if (chan) sendInvite(gid, f); else sendInvite(gid);
                break;
            }
            case "g_edit":
                if (!admin) return gid;
                Store.setGroupField(gid, "name", b.optString("name", g.optString("name")));
                if (chan) Store.setGroupField(gid, "desc", b.optString("desc"));
                sendInvite(gid);
                break;
            case "g_ban":
                String who = b.optString("who");
                // An admin cannot ban the owner.
                if (!admin || who.equals(Store.id())) return gid;
                banMember(gid, who);
                // The call returns here because banMember has already refreshed the directory.
                return gid;
            case "g_leave":
                if (!has(g.optJSONArray("members"), f)) return gid;
                Store.removeMember(gid, f);
                if (!chan) sendInvite(gid);
                break;
        }
        // A public group's directory entry is refreshed after each change that was applied.
        if (Store.isPub(gid)) publishDir(gid, false);
        return gid;
    }

    static void banMember(String gid, String uid) {
        try {
            Store.ban(gid, uid);
            // The banned user gets g_rm, which makes its copy delete the group.
            post(uid, new JSONObject().put("t", "g_rm").put("gid", gid));
            JSONObject g = Store.group(gid);
            if (g != null && !"c".equals(g.optString("type"))) sendInvite(gid);
            if (Store.isPub(gid)) publishDir(gid, false);
        } catch (Exception ignored) {}
    }

    // ---------- public boards ----------
    /** Signs a board entry: {"b": text, "s": signature of "nx-board|"+text}. */
    static String signBoard(JSONObject e) throws Exception {
        String b = e.toString();
        // The entry is kept as the exact signed string, so the verifier checks the same bytes
        // without re-serialising.
        return new JSONObject().put("b", b).put("s", Crypto.b64(Crypto.sign(Store.signPriv(), Crypto.u8("nx-board|" + b)))).toString();
    }

    /** The entry if its signature verifies with the key in spField, whose id is in idField; else null. */
    static JSONObject openBoard(String item, String idField, String spField) {
        try {
            JSONObject w = new JSONObject(item);
            String b = w.getString("b");
            JSONObject e = new JSONObject(b);
            byte[] sp = Crypto.unb64(e.getString(spField));
            // The id must be derived from the entry's signing key, so an entry cannot speak for
            // another id.
            if (!Crypto.idOf(sp).equals(e.getString(idField))) return null;
            if (!Crypto.verify(Crypto.pubFrom(sp), Crypto.u8("nx-board|" + b), Crypto.unb64(w.getString("s")))) return null;
            return e;
        } catch (Exception e) { return null; }
    }

    /** Newest entry per key (the first owner of a key keeps it), without withdrawn ones. */
    static JSONObject latest(List<String> items, String key, String idField, String spField) {
        Map<String, JSONObject> best = new HashMap<>();
        for (String it : items) {
            JSONObject e = openBoard(it, idField, spField);
            if (e == null) continue;
            JSONObject cur = best.get(e.optString(key));
            // The first owner seen for a key keeps it, and entries from any other id for that key
            // are ignored. Example: g1 from A then B: B is skipped.
            if (cur != null && !cur.optString(idField).equals(e.optString(idField))) continue;
            // With >=, a later item of equal time replaces the earlier one.
            if (cur == null || e.optLong("ts") >= cur.optLong("ts")) best.put(e.optString(key), e);
        }
        JSONObject out = new JSONObject();
        for (Map.Entry<String, JSONObject> x : best.entrySet())
            if (x.getValue().optInt("del") != 1) try { out.put(x.getKey(), x.getValue()); } catch (Exception ignored) {}
        return out;
    }

    static void publishDir(String gid, boolean remove) {
        try {
            JSONObject g = Store.group(gid);
            if (g == null || !g.optString("owner").equals(Store.id())) return;
            JSONArray m = g.optJSONArray("members");
            JSONObject e = new JSONObject().put("gid", gid).put("name", g.optString("name")).put("type", g.optString("type", "g"))
                    .put("desc", g.optString("desc")).put("mc", m == null ? 0 : m.length()).put("owner", Store.id())
                    .put("osp", Store.sp()).put("odh", Crypto.b64(Store.dhPub())).put("odt", Store.dhTs()).put("on", Store.name())
                    .put("ts", System.currentTimeMillis());
            if (remove) e.put("del", 1);
            final String w = signBoard(e);
            // The board name is the destination, so it takes the same server, mesh or outbox path
            // as a wire to a peer.
            tx.execute(() -> transmit("pubdir-v1", w));
        } catch (Exception ignored) {}
    }

    static void dirRefresh() {
        List<String> items = Conn.board("pubdir-v1");
        // An empty list while not authenticated keeps the stored directory, since it cannot tell
        // an empty board from no connection.
        if (items.isEmpty() && !Conn.authed) return;
        Store.putDir(latest(items, "gid", "owner", "osp"));
    }

    static void joinPublic(JSONObject e) {
        try {
            String owner = e.optString("owner");
            Store.learn(owner, e.optString("osp"), e.optString("odh"), e.optLong("odt"), e.optString("on"));
            post(owner, new JSONObject().put("t", "g_join").put("gid", e.optString("gid")));
        } catch (Exception ignored) {}
    }

    static void publishMe(boolean remove) {
        try {
            if (Store.isLinked()) return;
            JSONObject e = new JSONObject().put("id", Store.id()).put("n", Store.name()).put("bio", Store.bio()).put("sp", Store.sp())
                    .put("dh", Crypto.b64(Store.dhPub())).put("dt", Store.dhTs()).put("ts", System.currentTimeMillis());
            if (remove) e.put("del", 1);
            // The flag is set before the send, not after it succeeds.
            Store.pb("ppl_pub", !remove);
            final String w = signBoard(e);
            tx.execute(() -> transmit("people-v1", w));
        } catch (Exception ignored) {}
    }

    static void peopleRefresh() {
        List<String> items = Conn.board("people-v1");
        if (items.isEmpty() && !Conn.authed) return;
        Store.putPeople(latest(items, "id", "id", "sp"));
    }

    /** Our name, bio and avatar to every contact. */
    static void announce() {
        try {
            JSONObject c = new JSONObject().put("t", "card").put("n", Store.name()).put("bio", Store.bio());
            File av = new File(Store.ctx.getFilesDir(), "avatar.png");
            if (av.exists() && av.length() < 256_000) c.put("av", Base64.encodeToString(readAll(av), Base64.NO_WRAP));
            toContacts(c);
        } catch (Exception ignored) {}
    }

    static void toContacts(JSONObject body) {
        for (Iterator<String> it = Store.contacts().keys(); it.hasNext(); ) {
            String p = it.next();
            // Blocked contacts are skipped. post adds "ts" on the first call, so every contact
            // gets the same time.
            if (!Store.isBlocked(p)) post(p, body);
        }
    }

    // ---------- stories ----------
    static void postStory(String text, int bg, byte[] jpg) {
        try {
            final String id = UUID.randomUUID().toString();
            long ts = System.currentTimeMillis();
            JSONObject s = new JSONObject().put("id", id).put("au", Store.id()).put("ts", ts).put("exp", ts + Store.STORY_LIFE)
                    .put("text", text == null ? "" : text).put("bg", bg);
            // An image is stored locally under the story id and marked with "k": "img".
            if (jpg != null) { Store.writeMedia(id, jpg); s.put("k", "img"); }
            Store.addStory(s);
            // The story shows locally before anything is uploaded.
            ping("");
            final String w = new JSONObject(s.toString()).put("t", "st").toString();
            tx.execute(() -> {
                try {
                    JSONObject o = new JSONObject(w);
                    // The upload runs on the sender thread, so it is ordered with other sends.
                    if (jpg != null) { String[] up = Blob.upload(id, jpg); o.put("bid", up[0]).put("key", up[1]); }
                    // "au" is removed because the receiver takes the author from the sender
                    // (onStory).
                    o.remove("au");
                    String b = o.toString();
                    for (Iterator<String> it = Store.contacts().keys(); it.hasNext(); ) {
                        String p = it.next();
                        if (!Store.isBlocked(p)) sendTo(p, b);
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    static void onStory(String f, JSONObject b) throws Exception {
        // Times are clamped: ts is never in the future and exp is never past ts + STORY_LIFE.
        // Example: a ts an hour ahead becomes now.
        long now = System.currentTimeMillis(), ts = Math.min(b.optLong("ts", now), now);
        long exp = Math.min(b.optLong("exp", ts + Store.STORY_LIFE), ts + Store.STORY_LIFE);
        String id = b.optString("id");
        if (id.isEmpty() || exp <= now) return;
        JSONObject s = new JSONObject().put("id", id).put("au", f).put("ts", ts).put("exp", exp)
                .put("text", b.optString("text")).put("bg", b.optInt("bg"));
        if (b.has("k")) s.put("k", "img");
        // The image is fetched only when the story is new.
        if (Store.addStory(s) && b.has("bid")) Blob.fetch(id, b.optString("bid"), b.optString("key"), "");
    }

    static void storySeen(String author, String storyId) {
        try { if (!author.equals(Store.id())) post(author, new JSONObject().put("t", "st_seen").put("id", storyId)); } catch (Exception ignored) {}
    }

    static void deleteStory(String storyId) {
        try {
            // The null author marks this as a deletion of our own story.
            Store.deleteStory(storyId, null);
            toContacts(new JSONObject().put("t", "st_del").put("id", storyId));
            ping("");
        } catch (Exception ignored) {}
    }

    static byte[] readAll(File f) throws IOException { return java.nio.file.Files.readAllBytes(f.toPath()); }

    static void writeFile(File f, byte[] b) throws IOException { java.nio.file.Files.write(f.toPath(), b); }

    // ---------- secret chats ----------
    /** Makes "sec_…" with a fresh key pair and asks the peer for its key; null when the peer has no key. */
    static String startSecretChat(String peer) {
        try {
            // A secret chat needs the peer's DH key. Without it the call returns null.
            if (Store.dhOf(peer) == null) return null;
            String cid = "sec_" + Crypto.hex(Crypto.rnd(8), 8);
            KeyPair k = Crypto.genEc();
            String pub = Crypto.b64(Crypto.rawPub(k.getPublic()));
            // The chat waits in state "wait" until sec_ok brings the peer's key.
            Store.putSecretChat(cid, new JSONObject().put("peer", peer).put("state", "wait").put("myDhPub", pub)
                    .put("myDhPriv", Crypto.b64(Crypto.rawPriv(k.getPrivate()))).put("ts", System.currentTimeMillis()));
            post(peer, new JSONObject().put("t", "sec_req").put("cid", cid).put("dh", pub));
            return cid;
        } catch (Exception e) { return null; }
    }

    static String onSecReq(String f, String d, JSONObject b) throws Exception {
        String cid = b.optString("cid");
        // Only a well-formed secret id that does not exist yet is accepted. "" gives a global
        // ping.
        if (!Store.isSecret(cid) || Store.secretChat(cid) != null) return "";
        // Parsing the key rejects a malformed one, which throws.
        Crypto.pubFrom(Crypto.unb64(b.optString("dh")));
        KeyPair k = Crypto.genEc();
        String pub = Crypto.b64(Crypto.rawPub(k.getPublic()));
        Store.putSecretChat(cid, new JSONObject().put("peer", f).put("pd", d).put("state", "open").put("myDhPub", pub)
                .put("myDhPriv", Crypto.b64(Crypto.rawPriv(k.getPrivate()))).put("pdh", b.optString("dh"))
                .put("ts", System.currentTimeMillis()));
        Store.addSys(cid, "sec_started");
        post(f, new JSONObject().put("t", "sec_ok").put("cid", cid).put("dh", pub));
        return cid;
    }

    static String onSecOk(String f, String d, JSONObject b) throws Exception {
        String cid = b.optString("cid");
        JSONObject rec = Store.secretChat(cid);
        // Only the chat's peer can open it, and only from state "wait".
        if (rec == null || !f.equals(rec.optString("peer")) || !"wait".equals(rec.optString("state"))) return cid;
        Crypto.pubFrom(Crypto.unb64(b.optString("dh")));
        Store.putSecretChat(cid, rec.put("pdh", b.optString("dh")).put("pd", d).put("state", "open"));
        Store.addSys(cid, "sec_started");
        return cid;
    }

    static void endSecretChat(String chatId) {
        try {
            String peer = Store.secretPeer(chatId);
            if (!peer.isEmpty()) post(peer, new JSONObject().put("t", "sec_end").put("cid", chatId));
        } catch (Exception ignored) {}
    }

    // ---------- the chat screen ----------
    /** Stores a new outgoing message in chat, then delivers it (media: the file at Store.mediaFile(id) as a blob). */
    static void sendMessageAsync(String chat, JSONObject m) {
        try {
            if (m.optString("id").isEmpty()) m.put("id", UUID.randomUUID().toString());
            m.put("ts", System.currentTimeMillis()).put("out", true);
            // Messages in a chat with a timer carry its lifetime unless they set their own "tl".
            int tl = Store.ttl(chat);
            if (tl > 0 && !m.has("tl")) m.put("tl", tl);
            Store.addMsg(chat, m);
            // Saved messages and the official channel are stored locally only.
            if (chat.equals(Store.SAVED) || chat.equals(Official.ID)) return;
            final String id = m.getString("id");
            JSONObject w = new JSONObject(m.toString()).put("t", "m");
            w.remove("out");
            final String ws = w.toString();
            tx.execute(() -> {
                try {
                    JSONObject x = new JSONObject(ws);
                    File f = Store.mediaFile(id);
                    if (x.has("k") && f.exists()) { String[] up = Blob.upload(id, readAll(f)); x.put("bid", up[0]).put("key", up[1]); }
                    // transmit reads sending and sets handed on this same thread. sending is
                    // cleared after delivery so later wires are not tied to this message.
                    handed = false; sending = new String[]{chat, id};
                    deliver(chat, x.toString());
                    sending = null;
                    // The message is marked sent when any wire left directly. Wires that were
                    // queued are marked later by drain.
                    if (handed) { Store.mark(chat, id, "sn", 1); ping(chat); }
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /** A change already made in Store (rx, ed, del, pin, burn, ttl) to the chat's other side(s). */
    static void sendLiveAsync(String chat, JSONObject ev) {
        if (chat == null || chat.equals(Store.SAVED) || chat.equals(Official.ID)) return;
        post(chat, ev);
    }

    /** Read receipts {ids:[…]}; only while the "rr" setting is on (groups count them as views). */
    static void sendAckAsync(String chat, JSONObject ev) {
        try {
            if (chat == null || chat.equals(Store.SAVED) || chat.equals(Official.ID)) return;
            JSONArray ids = ev.optJSONArray("ids");
            if (ids == null || ids.length() == 0) return;
            // Direct chats honour the "rr" setting. Groups always send receipts as views.
            if (Store.group(chat) == null && !Store.b("rr", true)) return;
            post(chat, new JSONObject().put("t", "rd").put("ids", ids));
        } catch (Exception ignored) {}
    }

    // ---------- linked devices ----------
    /** Gives a newly approved device the account's DH key, name, contacts and groups (sealed to its key). */
    static void sendBoot(String deviceId, byte[] devDhPub) throws Exception {
        JSONObject p = card().put("b", new JSONObject().put("t", "boot").put("acc_dh", Crypto.b64(Store.dhPub()))
                .put("acc_dt", Store.dhTs()).put("name", Store.name()).put("c", Store.contacts()).put("g", Store.groups()));
        // The boot is sealed to the new device's DH key with Crypto.seal, not with a session.
        final String w = Crypto.seal(deviceId, devDhPub, Crypto.u8(p.toString()));
        tx.execute(() -> transmit(deviceId, w));
    }

    static void openBoot(String wire) throws Exception {
        JSONObject m = new JSONObject(new String(Crypto.open(Store.devId(), wire, Store.dhKeys()), StandardCharsets.UTF_8));
        // only our own account's first device may boot us
        if (!Store.isLinked() || !cardOk(m) || !m.getString("f").equals(m.getString("d")) || !m.getString("f").equals(Store.id())) return;
        JSONObject b = m.getJSONObject("b");
        if (!"boot".equals(b.optString("t"))) return;
        // The account DH key and its time from the boot are stored on this device.
        Store.p.edit().putString("acc_dh", b.optString("acc_dh")).putLong("acc_dt", b.optLong("acc_dt")).commit();
        if (!b.optString("name").isEmpty()) Store.setName(b.optString("name"));
        JSONObject cs = b.optJSONObject("c");
        if (cs != null) for (Iterator<String> it = cs.keys(); it.hasNext(); ) {
            String u = it.next(); JSONObject c = cs.optJSONObject(u);
            if (c == null) continue;
            Store.learn(u, c.optString("sp"), c.optString("dh"), c.optLong("dt"), c.optString("pn"));
            // Contacts marked "pr" 1 are paired here too.
            if (c.optInt("pr") == 1) Store.pair(u);
        }
        JSONObject gs = b.optJSONObject("g");
        if (gs != null) for (Iterator<String> it = gs.keys(); it.hasNext(); ) {
            String g = it.next();
            // Groups already present are not overwritten.
            if (Store.group(g) == null && gs.optJSONObject(g) != null) Store.putGroup(g, gs.optJSONObject(g));
        }
        ping("");
    }

    // ---------- LAN and mesh ----------
    static boolean lanHost(String ip) {
        try {
            String[] p = ip.trim().split("\\.");
            if (p.length != 4) return false;
            int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
            return a == 10 || (a == 172 && b >= 16 && b < 32) || (a == 192 && b == 168) || (a == 169 && b == 254);
        } catch (Exception e) { return false; }
    }

    static boolean onLan() { return !LanMesh.localIpv4s().isEmpty(); }

    static JSONObject buildLanHello() throws Exception { return card(); }

    static void onLanHello(JSONObject h) throws Exception {
        if (!cardOk(h)) return;
        String f = h.getString("f"), d = h.getString("d");
        // Our own device's hello is ignored.
        if (d.equals(Store.devId())) return;
        long now = System.currentTimeMillis();
        // Both the account id and the device id are stamped, so onMesh works for either one.
        meshSeen.put(f, now); meshSeen.put(d, now);
        // Another device of our own account is learned as a device, not as a peer.
        if (f.equals(Store.id())) { Devices.learnLan(f, d, h.optString("n"), Crypto.unb64(h.getString("dh")), h.getLong("dt")); return; }
        if (Store.isBlocked(f)) return;
        learnSender(h);
        // The first hello from an account pings the UI and drains the outbox, since its queued
        // wires can now go over the mesh.
        if (lanPeers.add(f)) { ping(""); tx.execute(Net::drain); }
    }

    static void onBlobReq(String blobId, String requesterDevId, int chunkIdx) throws Exception { Blob.onReq(blobId, requesterDevId, chunkIdx); }

    static void onBlobChunk(JSONObject env) throws Exception { Blob.onChunk(env); }

    // ---------- calls ----------
    static boolean worldCalls() { return Store.b("world", true); }

    static boolean relayOnly() { return Store.b("relay", false); }

    /** Incoming calls can connect: over the internet, or on a LAN. */
    static boolean callsOk() { return worldCalls() || onLan(); }

    /** ICE servers from the "ice" setting: one "url [user pass]" a line. */
    static List<PeerConnection.IceServer> iceServers() {
        List<PeerConnection.IceServer> out = new ArrayList<>();
        for (String line : Store.s("ice", "").split("\n")) {
            String[] t = line.trim().split("\\s+");
            // A blank line splits into a single empty token and is skipped.
            if (t[0].isEmpty()) continue;
            PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(t[0]);
            // A username and password are set only when the line has at least three tokens.
            if (t.length >= 3) b.setUsername(t[1]).setPassword(t[2]);
            out.add(b.createIceServer());
        }
        return out;
    }

    /** Without world calls only LAN candidates go out or are taken in. */
    static boolean lanCandidate(String candSdp) {
        if (worldCalls()) return true;
        if (candSdp == null) return false;
        String[] t = candSdp.trim().split("\\s+");
        if (t.length < 5) return false;
        return t[4].endsWith(".local") || lanHost(t[4]);
    }
}
