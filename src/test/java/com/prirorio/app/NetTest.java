package com.prirorio.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Net's jobs between two accounts against the server stand-in. Store and Conn are static, so the two
 * accounts take turns in this one app, as if it were signed in to one and then the other: each keeps
 * its own preferences (identity, keys, sessions, chats) and Conn re-authenticates with its token.
 */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    Application app;
    SharedPreferences a, b;
    String idA, idB;
    MainActivity home;

    /** Two accounts signed up on the server stand-in; A (in front) has B as a contact. */
    void twoAccounts() {
        signUp();
        idB = Store.id();
        String linkB = Store.myLink("mnm2");
        SharedPreferences.Editor e = app.getSharedPreferences("mnmB", 0).edit().clear();
        for (Map.Entry<String, ?> x : app.getSharedPreferences("mnm", 0).getAll().entrySet()) {
            Object v = x.getValue();
            if (v instanceof String) e.putString(x.getKey(), (String) v);
            else if (v instanceof Boolean) e.putBoolean(x.getKey(), (Boolean) v);
            else if (v instanceof Long) e.putLong(x.getKey(), (Long) v);
            else if (v instanceof Integer) e.putInt(x.getKey(), (Integer) v);
            else if (v instanceof Set) e.putStringSet(x.getKey(), (Set<String>) v);
        }
        e.commit();
        b = new SecurePrefs(app, app.getSharedPreferences("mnmB", 0));
        Store.reset(); // B leaves this app; A signs up in it
        Net.kick();
        home = signUp();
        idA = Store.id();
        a = Store.p;
        home.handleLink(linkB); // A scans B's QR
    }

    @Before public void app() { app = RuntimeEnvironment.getApplication(); }

    /** Two identities with no server (the wires are taken from A's outbox); A has B as a contact. */
    void twoIdentities() {
        Store.p = null;
        Store.init(app);
        java.net.Socket s = Conn.sock; // an earlier test's connection ends: nobody is signed in here
        try { if (s != null) s.close(); } catch (Exception ignored) {}
        Harness.until(() -> !Conn.authed);
        a = Store.p; idA = Store.id();
        Store.p = b = new SecurePrefs(app, app.getSharedPreferences("mnmB", 0));
        Store.ensure(); idB = Store.id();
        String[] l = Store.myLink("mnm2").split(":");
        Store.p = a;
        Store.learn(idB, l[1], l[2], Long.parseLong(l[3]), null);
    }

    /** The wires queued for dest while no path was up, taken out of the outbox. */
    List<String> queued(String dest) {
        Net.flush();
        List<String> w = new ArrayList<>();
        for (int i = 0; i < Store.outbox().length(); i++)
            if (Store.outbox().optJSONObject(i).optString("p").equals(dest)) w.add(Store.outbox().optJSONObject(i).optString("c"));
        Store.p.edit().remove("out").commit();
        return w;
    }

    /** A fresh account signed up from the launcher: MainActivity hands over to LoginActivity. */
    static MainActivity signUp() {
        Harness.server();
        Robolectric.buildActivity(MainActivity.class).create();
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, Harness.next(LoginActivity.class)).setup().get();
        Harness.signUpFrom(l, Harness.email(), Harness.PW);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, Harness.next(MainActivity.class)).setup().get();
        Harness.until(() -> Conn.authed);
        return m;
    }

    /** Switches the app to the other account and waits until Conn is authenticated as it. */
    void become(SharedPreferences p) {
        Net.flush();
        Store.p = p;
        Sessions.forgetAll();
        Conn.kick();
        Harness.until(() -> !Conn.authed);
        Harness.until(() -> Conn.authed);
        Net.flush();
    }

    static JSONObject msg(String chat, String id) { return Store.findMsgById(chat, id); }

    @Test public void textReachesPeerAndWaitsInOutboxWhileServerIsDown() throws Exception {
        twoAccounts();
        Net.sendMessageAsync(idB, new JSONObject().put("id", "m1").put("text", "hello B"));
        assertTrue(msg(idB, "m1").optBoolean("out"));
        byte[] photo = {1, 2, 3, 4, 5};
        Store.writeMedia("p1", photo);
        Net.sendMessageAsync(idB, new JSONObject().put("id", "p1").put("k", "img"));
        Net.flush();
        Store.mediaFile("p1").delete(); // one app plays both devices: B must fetch the blob itself
        Set<String> pinged = java.util.concurrent.ConcurrentHashMap.newKeySet();
        Net.listener = pinged::add; // B's home screen
        become(b);
        Harness.until(() -> msg(idA, "m1") != null);
        assertEquals("hello B", msg(idA, "m1").optString("text"));
        assertFalse(msg(idA, "m1").optBoolean("out"));
        Harness.until(() -> pinged.contains(idA)); // the list refreshes live
        Harness.until(() -> Store.mediaFile("p1").exists());
        assertArrayEquals(photo, Net.readAll(Store.mediaFile("p1")));
        Net.sendAckAsync(idA, new JSONObject().put("ids", new JSONArray().put("m1")));
        Net.listener = null;

        become(a);
        Harness.until(() -> msg(idB, "m1").optInt("st") == 1); // B's read receipt
        String port = app.getSharedPreferences("srv", 0).getString("port", "");
        app.getSharedPreferences("srv", 0).edit().putString("port", "1").commit(); // the server is gone
        Conn.kick();
        Harness.until(() -> !Conn.authed);
        Net.sendMessageAsync(idB, new JSONObject().put("id", "m2").put("text", "later"));
        Net.sendMessageAsync(idB, new JSONObject().put("id", "m3").put("text", "in order"));
        Harness.until(() -> Store.outbox().length() == 2);
        app.getSharedPreferences("srv", 0).edit().putString("port", port).commit();
        Conn.kick();
        Harness.until(() -> Store.outbox().length() == 0); // flushed after sign-in
        become(b);
        Harness.until(() -> msg(idA, "m3") != null);
        JSONArray all = Store.msgs(idA);
        assertEquals("m3", all.getJSONObject(all.length() - 1).optString("id"));
        assertEquals("m2", all.getJSONObject(all.length() - 2).optString("id"));
    }

    @Test public void groupsDirectoryAndPeopleBoard() throws Exception {
        twoAccounts();
        home.create("Team", "g", Arrays.asList(idB), false);
        String team = Store.groups().keys().next();
        home.create("Open", "c", new ArrayList<>(), true);
        String open = null;
        for (java.util.Iterator<String> it = Store.groups().keys(); it.hasNext(); ) { String g = it.next(); if (!g.equals(team)) open = g; }
        final String chan = open;
        Store.ps("find", "all");
        Net.publishMe(false);
        become(b);
        Harness.until(() -> Store.group(team) != null);
        assertEquals("Team", Store.group(team).optString("name"));
        assertEquals(idA, Store.group(team).optString("owner"));
        Net.post(idA, new JSONObject().put("t", "g_leave").put("gid", team)); // ManageActivity.confirmLeave
        Store.deleteChat(team);
        Net.dirRefresh();
        JSONObject entry = Store.dir().optJSONObject(chan);
        assertEquals("Open", entry.optString("name"));
        Net.joinPublic(entry);
        Net.peopleRefresh();
        assertEquals(idA, Store.people().optJSONObject(idA).optString("id"));
        become(a);
        Harness.until(() -> Net.has(Store.group(chan).optJSONArray("members"), idB));
        assertFalse(Net.has(Store.group(team).optJSONArray("members"), idB));
        become(b);
        Harness.until(() -> Store.group(chan) != null);
        assertEquals("c", Store.group(chan).optString("type"));
        assertFalse(Store.canPost(chan)); // a subscriber of a channel reads only
    }

    @Test public void storiesAndSecretChatThroughTheServer() throws Exception {
        twoAccounts();
        Net.postStory("my day", 0, null);
        String sid = Store.stories().getJSONObject(0).optString("id");
        String cid = Net.startSecretChat(idB);
        assertFalse(Store.canPost(cid));
        become(b);
        Harness.until(() -> Store.storiesOf(idA).size() == 1 && Store.canPost(cid));
        assertEquals("my day", Store.storiesOf(idA).get(0).optString("text"));
        assertEquals(idA, Store.secretPeer(cid));
        Net.storySeen(idA, sid);
        become(a);
        Harness.until(() -> Store.canPost(cid) && Store.viewCount(Store.stories().optJSONObject(0)) == 1);
        Net.deleteStory(sid);
        Net.endSecretChat(cid);
        Store.deleteChat(cid);
        become(b);
        Harness.until(() -> Store.storiesOf(idA).isEmpty() && Store.secretChat(cid) == null);
    }

    @Test public void meshCarriesTextWithNoServer() throws Exception {
        twoIdentities();
        Store.p = b;
        JSONObject helloB = Net.buildLanHello();
        Store.p = a;
        java.util.concurrent.LinkedBlockingQueue<String> lines = new java.util.concurrent.LinkedBlockingQueue<>();
        java.io.OutputStream link = new java.io.OutputStream() { // what A writes to its LAN link
            final java.io.ByteArrayOutputStream cur = new java.io.ByteArrayOutputStream();
            @Override public synchronized void write(int c) {
                if (c == '\n') { lines.add(new String(cur.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)); cur.reset(); }
                else cur.write(c);
            }
        };
        Mesh.attach("lan:test", new PipedInputStream(new PipedOutputStream()), link, () -> {});
        try {
            Net.onLanHello(helloB);
            assertTrue(Net.lanPeers.contains(idB));
            Net.sendMessageAsync(idB, new JSONObject().put("id", "lan1").put("text", "offline hi"));
            String line;
            do line = lines.poll(30, java.util.concurrent.TimeUnit.SECONDS); while (!line.contains("\"b\""));
            assertEquals(0, Store.outbox().length());
            Store.p = b; // B's device reads the line off its link
            Sessions.forgetAll();
            Mesh.seen.clear(); // one JVM: A's own packet ids would read as already seen
            Mesh.onPacket(line, null);
            assertEquals("offline hi", msg(idA, "lan1").optString("text"));
        } finally {
            Mesh.dropKey("lan:test");
            Net.lanPeers.clear();
            Net.meshSeen.clear();
        }
    }

    @Test public void senderCheckOrderDevicesSecretTextAndBan() throws Exception {
        twoIdentities();
        // a frame whose card claims B's id is refused and stores nothing
        JSONObject forged = Net.card().put("f", idB).put("d", idB).put("b", new JSONObject().put("t", "m").put("id", "x").put("text", "fake"));
        String fake = android.util.Base64.encodeToString(Sessions.get().encrypt(idB, Crypto.u8(forged.toString())), android.util.Base64.NO_WRAP);
        Store.p = b; Sessions.forgetAll();
        try { Net.handle(fake); fail("accepted"); } catch (SecurityException expected) {}
        assertNull(msg(idA, "x"));
        assertTrue(Store.contacts().length() == 0);
        // with no path up the wires queue in order, one sealed copy per device of the peer
        Store.p = a; Sessions.forgetAll();
        Devices.learnLan(idB, "d2", "tablet", Crypto.rawPub(Crypto.genEc().getPublic()), 1);
        Net.sendMessageAsync(idB, new JSONObject().put("id", "m1").put("text", "one"));
        Net.sendMessageAsync(idB, new JSONObject().put("id", "m2").put("text", "two"));
        Net.flush();
        JSONArray out = Store.outbox();
        assertEquals(4, out.length());
        assertEquals(Arrays.asList(idB, "d2", idB, "d2"), Arrays.asList(out.getJSONObject(0).optString("p"),
                out.getJSONObject(1).optString("p"), out.getJSONObject(2).optString("p"), out.getJSONObject(3).optString("p")));
        List<String> w = queued(idB);
        Store.p = b; Sessions.forgetAll();
        for (String x : w) Net.handle(x);
        JSONArray got = Store.msgs(idA);
        assertEquals("two", got.getJSONObject(1).optString("text"));
        // a secret chat carries text both ways; the owner's ban removes B from a group
        Store.p = a; Sessions.forgetAll();
        String cid = Net.startSecretChat(idB);
        Store.putGroup("g0011223344556677", new JSONObject().put("name", "T").put("type", "g").put("owner", idA)
                .put("members", new JSONArray().put(idA).put(idB)));
        Net.sendInvite("g0011223344556677");
        w = queued(idB);
        Store.p = b; Sessions.forgetAll();
        for (String x : w) Net.handle(x);
        assertNotNull(Store.group("g0011223344556677"));
        w = queued(idA);
        Store.p = a; Sessions.forgetAll();
        for (String x : w) Net.handle(x); // B's key for the secret chat
        Net.sendMessageAsync(cid, new JSONObject().put("id", "s1").put("text", "psst"));
        Net.banMember("g0011223344556677", idB);
        assertTrue(Store.isBanned("g0011223344556677", idB));
        w = queued(idB);
        Store.p = b; Sessions.forgetAll();
        for (String x : w) Net.handle(x);
        assertEquals("psst", msg(cid, "s1").optString("text"));
        assertNull(Store.group("g0011223344556677"));
    }
}
