/*
 * Drives MainActivity against the in-process server that Harness starts, with A signed up through
 * the real sign-up path and B built as a second identity in its own "mnmB" preference file.
 * homeAndPeer must run first in each test: it fills the fields that as() and fromB() rely on. as()
 * points the static Store at B's preferences for one call and always swaps back to A's, clearing
 * Sessions on both switches. fromB() seals a message as B and hands it to Net.handle, so the chat
 * list, dialogs, mesh and notifications react as they would to a real peer.
 */
package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs (MainActivity): the chat list, the floating menu, the mesh and LAN buttons,
 *  and the NetService it starts. A is signed in; B is a second phone whose identity lives on this disk. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.Lan.class)
public class HomeTest {
    Application app;
    MainActivity home;
    /**
     * a is A's live Store.p and b is B's wrapped "mnmB" file; as() restores a, so a must be set
     * before the first as() call.
     */
    SharedPreferences a, b;
    String idA, idB, linkB;

    /** Whether this phone is on a LAN, set by the test rather than read from this machine's interfaces. */
    @Implements(Net.class)
    public static class Lan {
        static boolean on;
        @Implementation protected static boolean onLan() { return on; }
    }

    /**
     * Runs before each test, so every test starts off a LAN until it sets Lan.on itself.
     */
    @Before public void app() { app = RuntimeEnvironment.getApplication(); Lan.on = false; }

    /**
     * Order matters: signUp leaves Store.p as A's, so a and idA are captured at once. Fields 1 to
     * 3 of A's ':'-split link go to Store.learn, the last parsed as a long.
     */
    void homeAndPeer() throws Exception {
        home = Harness.signUp();
        a = Store.p; idA = Store.id();
        String[] l = Store.myLink("mnm2").split(":");
        b = new SecurePrefs(app, app.getSharedPreferences("mnmB", 0));
        // Store.ensure runs first, so B has an identity before it takes a name and learns A.
        as(b, () -> { Store.ensure(); Store.setName("Bob"); Store.learn(idA, l[1], l[2], Long.parseLong(l[3]), null); return null; });
        // Both values are read inside as(b) because Store.id and Store.myLink read whichever
        // preferences Store.p points at.
        idB = as(b, Store::id);
        linkB = as(b, () -> Store.myLink("mnm2"));
    }

    /** Runs c as B's phone. */
    <T> T as(SharedPreferences p, Callable<T> c) throws Exception {
        // The finally block restores A even if c throws, and Sessions is cleared both ways so
        // cached sessions of one identity are never used under the other.
        Store.p = p; Sessions.forgetAll();
        try { return c.call(); } finally { Store.p = a; Sessions.forgetAll(); }
    }

    /** A wire B's phone sends to A. */
    String fromB(JSONObject body) throws Exception { return as(b, () -> Net.seal(idA, body.put("ts", System.currentTimeMillis()).toString())); }

    /**
     * until(() -> true) idles the main looper once and returns, so whatever the item click posted
     * has run before the next step.
     */
    static void item(int i) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); Harness.until(() -> true); }

    /**
     * Same single idle after the positive button, so the dialog's action has taken effect before
     * the caller asserts.
     */
    static void ok(android.app.AlertDialog d) { d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); Harness.until(() -> true); }

    /**
     * The row position serves as both position and id, with a null view; an id not in the list
     * gives -1.
     */
    void longPress(String id) { int i = home.ids.indexOf(id); home.list.getOnItemLongClickListener().onItemLongClick(home.list, null, i, i); }

    @Test public void chatListFollowsStoreWithSearchArchiveUnreadAndRowActions() throws Exception {
        homeAndPeer();
        Store.putGroup("g00aa", new JSONObject().put("name", "Alpha").put("type", "g"));
        Store.addMsg("g00aa", new JSONObject().put("id", "a1").put("text", "old news").put("out", true).put("ts", System.currentTimeMillis() - 60_000));
        home.refresh();
        Net.handle(fromB(new JSONObject().put("t", "m").put("id", "b1").put("text", "hi from B")));
        Harness.until(() -> home.ids.contains(idB));           // refreshed live through Net.listener
        assertEquals(Arrays.asList(Store.SAVED, idB, "g00aa"), home.ids);
        // Index 1 because the saved-messages row always comes first in the list asserted above.
        assertEquals(1, (int) home.unreads.get(1));
        String row = SmallTest.text(home.adapter.getView(1, null, home.list));
        assertTrue(row, row.contains("Bob") && row.contains("hi from B") && row.contains("1|"));

        home.search.setText("alp");
        home.refresh();
        assertEquals(Arrays.asList("g00aa"), home.ids);
        home.search.setText("");
        home.refresh();

        longPress(idB); item(2);                                // archive
        assertEquals(Arrays.asList(MainActivity.ARCH, Store.SAVED, "g00aa"), home.ids);
        // For the archive row, prevs holds the count of archived chats as text rather than a
        // preview.
        assertEquals("1", home.prevs.get(0));                  // one archived chat, with one unread
        assertEquals(1, (int) home.unreads.get(0));
        home.list.performItemClick(null, 0, 0);                 // open the archive
        assertEquals(Arrays.asList(MainActivity.ARCH, idB), home.ids);
        home.onBackPressed();
        longPress("g00aa"); item(0);                            // pin
        assertTrue(home.prevs.get(home.ids.indexOf("g00aa")).startsWith("\uD83D\uDCCC"));
        longPress("g00aa");                                     // B writes while the menu is open: B's chat
        Net.handle(fromB(new JSONObject().put("t", "m").put("id", "b2").put("text", "back")));
        Harness.until(() -> home.ids.indexOf(idB) == 2);        // leaves the archive and takes g00aa's old row
        // The menu was opened for g00aa before its row moved, yet the delete still removes g00aa,
        // as the asserts below show.
        item(3);                                                // delete, confirmed
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(Store.SAVED, idB), home.ids);
        assertNull(Store.group("g00aa"));
    }

    @Test public void floatingMenuReachesEveryWayToStartAChat() throws Exception {
        homeAndPeer();
        // The floating button is taken as the last child of the content view's first child, so the
        // layout must keep it added last.
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        View fab = root.getChildAt(root.getChildCount() - 1);
        fab.performClick(); item(0);                            // my QR
        assertFalse(Harness.all(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ImageView.class, new ArrayList<>()).isEmpty());
        ShadowAlertDialog.getLatestDialog().dismiss();

        File pic = new File(home.getCacheDir(), "qr.png");     // B's QR saved in the gallery
        Bitmap q = Qr.bmp(linkB, 400);
        ShadowToast.reset();
        // a picture that does not read is turned (Harness.quarterTurn)
        for (int turns = 0; turns < 4; turns++) {
            // The file is rewritten each round because q is replaced by its turned copy at the end
            // of the loop.
            try (FileOutputStream o = new FileOutputStream(pic)) { q.compress(Bitmap.CompressFormat.PNG, 100, o); }
            fab.performClick(); item(2);
            // Catches the picker that menu item 2 started, so a result carrying the saved picture
            // can be fed back to it.
            ShadowActivity.IntentForResult pick = MediaTest.started(home, null);
            shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
            // The toast "QR?" means the picture did not read; any other toast ends the loop, after
            // at most four orientations.
            if (!"QR?".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))) break;
            ShadowToast.reset();
            q = Harness.quarterTurn(q);
        }
        assertEquals(idB, Harness.next(ChatActivity.class).getStringExtra("id"));
        assertTrue(Store.isPaired(idB));

        fab.performClick(); item(5);                            // add by link: a group invitation from B
        // Replaces the first four characters of B's link with "mnmg2" and appends a group id and
        // token, which makes it an invitation.
        Harness.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("mnmg2" + linkB.substring(4) + ":g0011:tok");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // A group invitation is answered only by the "…" toast here; no chat is opened.
        assertEquals("…", ShadowToast.getTextOfLatestToast());

        fab.performClick(); item(3);                            // new group with B
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Harness.all(d.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Crew");
        List<CheckBox> boxes = Harness.all(d.getWindow().getDecorView(), CheckBox.class, new ArrayList<>());
        // Checks the last box in the dialog; the membership assert below shows it selects B.
        boxes.get(boxes.size() - 1).setChecked(true);
        ok(d);
        String g = Harness.next(ChatActivity.class).getStringExtra("id");
        assertEquals("Crew", Store.group(g).optString("name"));
        assertTrue(Net.has(Store.group(g).optJSONArray("members"), idB));

        // Item 4 opens a second list, and item 0 there picks the peer.
        fab.performClick(); item(4); item(0);                   // new secret chat with B
        assertTrue(Store.isSecret(Harness.next(ChatActivity.class).getStringExtra("id")));
        fab.performClick(); item(6);
        Harness.next(PublicActivity.class);
        fab.performClick(); item(7);
        Harness.next(FindActivity.class);
    }

    @Test public void meshPeerIsFoundPairedAndChattedWithOffline() throws Exception {
        homeAndPeer();
        JSONObject helloB = as(b, Net::buildLanHello);
        LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<>();
        // Collects A's output into complete lines: each '\n' queues the bytes so far as one UTF-8
        // string. Synchronized so writes from more than one thread cannot interleave inside cur.
        java.io.OutputStream link = new java.io.OutputStream() { // what A writes to the link
            final java.io.ByteArrayOutputStream cur = new java.io.ByteArrayOutputStream();
            @Override public synchronized void write(int c) {
                if (c == '\n') { sent.add(new String(cur.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)); cur.reset(); }
                else cur.write(c);
            }
        };
        // The pipe buffer is 1 << 16 = 65536 bytes, enough for the few frames written here.
        PipedOutputStream toA = new PipedOutputStream();
        Mesh.attach("lan:192.168.7.2", new PipedInputStream(toA, 1 << 16), link, () -> {});
        try {
            String line;
            // Skips A's other frames until one carrying a hello appears.
            do line = sent.poll(30, TimeUnit.SECONDS); while (!line.contains("\"hello\""));   // A introduces itself
            // B's hello is framed as a broadcast ("to" "*") with ttl 1, so A does not pass it on.
            toA.write((new JSONObject().put("p", "h1").put("to", "*").put("ttl", 1).put("hello", helloB) + "\n").getBytes("UTF-8"));
            toA.flush();
            Harness.until(() -> Net.lanPeers.contains(idB) && home.ids.contains(idB));     // found, listed live
            // one beacon round of a peer whose id sorts lower comes in as several copies: it counts once, so A waits
            byte[] bc = "mnm1 0".getBytes("UTF-8");
            for (int i = 0; i < 3; i++) LanMesh.onBeaconPacket(new java.net.DatagramPacket(bc, bc.length, java.net.InetAddress.getByName("192.168.7.3"), LanMesh.UDP));
            // After three copies of the same beacon, no mesh link to that address has been opened.
            assertFalse(Mesh.active.contains("lan:192.168.7.3"));

            Harness.click(home, "Bluetooth");
            assertEquals("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE", shadowOf(app).getNextStartedActivity().getAction());
            Harness.click(home, "Wi-Fi");                       // no LAN: the Wi-Fi settings open
            assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
            Lan.on = true;
            Harness.click(home, "Wi-Fi");                       // on a LAN: pick B
            // Item 0 of the LAN picker must be B, found through the hello above.
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().contains("Bob"));
            item(0);
            assertEquals(idB, Harness.next(ChatActivity.class).getStringExtra("id"));
            assertTrue(Store.isPaired(idB));

            app.getSharedPreferences("srv", 0).edit().putString("port", "1").commit();   // no server
            Conn.kick();
            // A waits until it is disconnected, so the send below can only leave over the mesh
            // link.
            Harness.until(() -> !Conn.authed);
            Net.sendMessageAsync(idB, new JSONObject().put("id", "o1").put("text", "offline hi"));
            // The frame with a "b" field is the sealed message; its "to" must be B's id.
            do line = sent.poll(30, TimeUnit.SECONDS); while (!line.contains("\"b\""));
            assertEquals(idB, new JSONObject(line).getString("to"));
            // An empty outbox shows that delivery over the mesh counted as sent, with nothing held
            // for the server.
            assertEquals(0, Store.outbox().length());
            String w = fromB(new JSONObject().put("t", "m").put("id", "o2").put("text", "offline back"));
            // Same framing as the hello, but addressed to idA and carrying B's sealed wire in "b".
            toA.write((new JSONObject().put("p", "m2").put("to", idA).put("ttl", 1).put("b", w) + "\n").getBytes("UTF-8"));
            toA.flush();
            Harness.until(() -> Store.findMsgById(idB, "o2") != null);
        } finally {
            // The mesh and LAN state is static, so it is cleared even on failure, or later tests
            // in this JVM would still see B as a LAN peer.
            Mesh.dropKey("lan:192.168.7.2");
            Net.lanPeers.clear();
            Net.meshSeen.clear();
        }
    }

    @Test public void serviceStaysInForegroundReconnectsAndNotifies() throws Exception {
        homeAndPeer();
        Intent si = shadowOf(app).getNextStartedService();     // MainActivity starts it
        assertEquals(NetService.class.getName(), si.getComponent().getClassName());
        NetService.netReg = false;                              // a fresh process
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
        NetService s = Robolectric.buildService(NetService.class, si).create().startCommand(0, 1).get();
        assertEquals(NetService.CH, shadowOf(s).getLastForegroundNotification().getChannelId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> chans = new ArrayList<>();
        for (Object c : shadowOf(nm).getNotificationChannels()) chans.add(((android.app.NotificationChannel) c).getId());
        assertTrue(chans.containsAll(Arrays.asList("mnm_bg", "mnm_msg", "mnm_call")));

        java.net.Socket before = Conn.sock;                     // the network comes back: reconnect
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only callbacks whose class name starts with NetService's are fired, which covers its
        // nested and anonymous classes.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            if (cb.getClass().getName().startsWith(NetService.class.getName())) cb.onAvailable(cm.getActiveNetwork());
        // A changed socket proves the reconnect happened, not just that the old link stayed up.
        Harness.until(() -> Conn.authed && Conn.sock != before);

        Store.pair(idB);
        Net.handle(fromB(new JSONObject().put("t", "m").put("id", "n1").put("text", "ping")));
        // A call offer with vid 1, which the ring intent below must report as video.
        Net.handle(fromB(new JSONObject().put("t", "c_offer").put("sdp", "v=0").put("vid", 1)));
        Notification msg = null, call = null;
        // Keeps the last notification seen on each channel; msg or call stays null if its channel
        // never posts.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.getChannelId().equals(NetService.CM)) msg = n;
            if (n.getChannelId().equals(NetService.CC)) call = n;
        }
        assertEquals(idB, shadowOf(msg.contentIntent).getSavedIntent().getStringExtra("id"));
        assertEquals("ping", String.valueOf(msg.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The incoming call must use a full-screen intent that opens CallActivity for B.
        Intent ring = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(CallActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(idB, ring.getStringExtra("peer"));
        assertTrue(ring.getBooleanExtra("video", false));
    }
}
