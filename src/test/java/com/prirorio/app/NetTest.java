package com.prirorio.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    void twoAccounts() throws Exception {
        Harness.Two t = Harness.twoAccounts(true, null);
        a = t.a; b = t.b; idA = t.idA; idB = t.idB; home = t.home;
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

    static JSONObject msg(String chat, String id) { return Store.findMsgById(chat, id); }

    @Test public void textReachesPeerAndWaitsInOutboxWhileServerIsDown() throws Exception {
        twoAccounts();
        Net.sendMessageAsync(idB, new JSONObject().put("id", "m1").put("text", "hello B"));
        assertTrue(msg(idB, "m1").optBoolean("out"));
        Harness.until(() -> msg(idB, "m1").optInt("sn") == 1); // handed to the server: sent
        byte[] photo = {1, 2, 3, 4, 5};
        Store.writeMedia("p1", photo);
        Net.sendMessageAsync(idB, new JSONObject().put("id", "p1").put("k", "img"));
        Net.flush();
        Store.mediaFile("p1").delete(); // one app plays both devices: B must fetch the blob itself
        Set<String> pinged = java.util.concurrent.ConcurrentHashMap.newKeySet();
        Net.listener = pinged::add; // B's home screen
        Harness.become(b);
        Harness.until(() -> msg(idA, "m1") != null);
        assertEquals("hello B", msg(idA, "m1").optString("text"));
        assertFalse(msg(idA, "m1").optBoolean("out"));
        Harness.until(() -> pinged.contains(idA)); // the list refreshes live
        Harness.until(() -> Store.mediaFile("p1").exists());
        assertArrayEquals(photo, Net.readAll(Store.mediaFile("p1")));
        Net.sendAckAsync(idA, new JSONObject().put("ids", new JSONArray().put("m1")));
        Net.listener = null;

        Harness.become(a);
        Harness.until(() -> msg(idB, "m1").optInt("st") == 1); // B's read receipt
        String port = app.getSharedPreferences("srv", 0).getString("port", "");
        app.getSharedPreferences("srv", 0).edit().putString("port", "1").commit(); // the server is gone
        Conn.kick();
        Harness.until(() -> !Conn.authed);
        Net.sendMessageAsync(idB, new JSONObject().put("id", "m2").put("text", "later"));
        Net.sendMessageAsync(idB, new JSONObject().put("id", "m3").put("text", "in order"));
        Harness.until(() -> Store.outbox().length() == 2);
        assertEquals(0, msg(idB, "m2").optInt("sn")); // pending while queued
        app.getSharedPreferences("srv", 0).edit().putString("port", port).commit();
        Conn.kick();
        Harness.until(() -> Store.outbox().length() == 0); // flushed after sign-in
        Harness.until(() -> msg(idB, "m2").optInt("sn") == 1 && msg(idB, "m3").optInt("sn") == 1);
        Harness.become(b);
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
        Harness.become(b);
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
        Harness.become(a);
        Harness.until(() -> Net.has(Store.group(chan).optJSONArray("members"), idB));
        assertFalse(Net.has(Store.group(team).optJSONArray("members"), idB));
        Harness.become(b);
        Harness.until(() -> Store.group(chan) != null);
        assertEquals("c", Store.group(chan).optString("type"));
        assertFalse(Store.canPost(chan)); // a subscriber of a channel reads only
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
