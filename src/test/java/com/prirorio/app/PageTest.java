/*
 * Robolectric tests for the settings pages reached by tapping a SettingsActivity row (or the home
 * banner), which starts PageActivity, plus the app lock. Each test taps rows or dialog items, then
 * checks the state in Store, Conn, Lock, Look, UI, Mesh or Devices that the tap changes. dlg()
 * idles the main looper before reading the newest dialog, so a dialog opened by a click is
 * visible; fill() and ok() then type into it and confirm. The lock tests write Lock's static
 * fields directly before use, so leftover lock state does not decide their outcome.
 */
package com.prirorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings pages as SettingsActivity (and the home banner) open them, and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Kept so the lock test can pause and stop Settings together with the page and leave the app
     * fully in the background.
     */
    ActivityController<SettingsActivity> settings;

    /** Opens Settings and taps the row with the given label; returns the page it starts. */
    ActivityController<PageActivity> open(int label) {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Harness.click(settings.get(), settings.get().getString(label));
        // The page is built from the intent Settings started, so it opens the same page that row
        // asks for.
        return Robolectric.buildActivity(PageActivity.class, Harness.next(PageActivity.class)).setup();
    }

    /**
     * Idling first runs pending main-thread work, so a dialog a click just asked for is shown
     * before it is read.
     */
    static AlertDialog dlg() { shadowOf(Looper.getMainLooper()).idle(); return ShadowAlertDialog.getLatestAlertDialog(); }

    static void ok(AlertDialog d) { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    static List<EditText> fields(AlertDialog d) { return Harness.all(shadowOf(d).getView(), EditText.class, new ArrayList<>()); }

    /** Fills the dialog's fields in order and presses OK. */
    static void fill(String... t) {
        AlertDialog d = dlg(); List<EditText> f = fields(d);
        for (int i = 0; i < t.length; i++) f.get(i).setText(t[i]);
        ok(d);
    }

    /**
     * Retries until a view showing text t is found in the activity's view tree, for content that
     * loads asynchronously.
     */
    static void shows(android.app.Activity a, String t) { Harness.until(() -> Harness.find(a.getWindow().getDecorView(), t) != null); }

    @Test public void findNobodyHidesMeFromSearch() {
        Harness.signUp();
        List<String> me = Collections.singletonList(Harness.lastEmail);
        // Before the change the own email finds exactly one account.
        assertEquals(1, Conn.lookup(me).length());
        PageActivity a = open(R.string.privacy).get();
        Harness.click(a, a.getString(R.string.find_title));
        // Item 2 is the "nobody" choice, as the next assert shows; the server stops returning the
        // account only after the change reaches it, hence the wait.
        shadowOf(dlg()).clickOnItem(2);
        assertEquals("nobody", Store.findMode());
        Harness.until(() -> Conn.lookup(me).length() == 0);
    }

    @Test public void callModeAndLastSeenAreWhatTheReadersSee() {
        Harness.server();
        PageActivity a = open(R.string.privacy).get();
        Harness.click(a, a.getString(R.string.call_title));
        // Item 2 of the call mode refuses calls from "someone", as the next assert checks.
        shadowOf(dlg()).clickOnItem(2);
        assertFalse(Store.callAllowed("someone"));
        Harness.click(a, a.getString(R.string.ls_title));
        assertFalse(Store.lsShow());
        // With last seen hidden, readers get the "recent" text rather than a time.
        assertEquals(a.getString(R.string.ls_recent), Store.lastSeenText(a, "someone"));
    }

    @Test public void newAccentRecoloursTheHomeScreen() {
        MainActivity home = Harness.signUp();
        PageActivity a = open(R.string.appearance).get();
        Harness.click(a, a.getString(R.string.app_color));
        fill("#3BBDFA");
        assertEquals(0xFF3BBDFA, UI.ACC);
        assertEquals(R.style.Acc1, UI.styleRes());
        assertNotEquals(home.revision, UI.rev); // home recreates with the new accent on resume
    }

    @Test public void appearanceSlidersKeepBoundsAndResetRestoresDefaults() throws Exception {
        Harness.server();
        PageActivity a = open(R.string.appearance).get();
        // A wallpaper file and wall mode 1 give the reset something to clear; build() redraws the
        // page with them.
        new File(a.getFilesDir(), "wall.jpg").createNewFile();
        Store.pi("wm", 1);
        a.build();
        SeekBar font = Harness.all(a.getWindow().getDecorView(), SeekBar.class, new ArrayList<>()).get(0);
        // The font slider runs from 0 to FS_MAX - FS_MIN, so progress 0 stands for FS_MIN.
        assertEquals(Look.FS_MAX - Look.FS_MIN, font.getMax());
        // SeekBar clamps progress above its max to the max, so the font size lands on FS_MAX.
        font.setProgress(font.getMax() + 10);
        assertEquals(Look.FS_MAX, Look.fs());
        Harness.click(a, a.getString(R.string.look_reset_all));
        // The reset asks for confirmation first; only OK restores font, padding and wallpaper.
        ok(dlg());
        assertEquals(Look.FS_DEF, Look.fs());
        assertEquals(Look.PAD_DEF, Look.padPct());
        assertEquals(0, Look.wallMode());
        assertFalse(new File(a.getFilesDir(), "wall.jpg").exists());
    }

    @Test public void meshOffStopsTheMesh() {
        Harness.server();
        Store.init(org.robolectric.RuntimeEnvironment.getApplication());
        Store.pb("mesh", true); Mesh.enabled = true;
        boolean[] closed = {false};
        // A link whose close callback only records the call, so the test can check that switching
        // the mesh off closes open links.
        Mesh.Conn link = new Mesh.Conn(); link.key = "lan:10.0.0.9"; link.lan = true; link.cl = () -> closed[0] = true;
        Mesh.conns.add(link); Mesh.active.add(link.key);
        PageActivity a = open(R.string.mesh).get();
        Harness.click(a, a.getString(R.string.mesh_on));
        assertFalse(Mesh.enabled);
        assertFalse(Store.b("mesh", true));
        assertTrue(closed[0]);
        assertTrue(Mesh.conns.isEmpty());
    }

    @Test public void connectionPageSetsCallsAndTheServerConnDials() {
        relay.Server srv = Harness.server();
        Harness.signUp();
        PageActivity a = open(R.string.connection).get();
        Harness.click(a, a.getString(R.string.world_calls));
        assertFalse(Net.worldCalls());
        // Tapping the row that shows the current host and port opens the server dialog.
        Harness.click(a, "127.0.0.1:" + srv.port());
        fill("127.0.0.1:" + srv.port() + ", localhost", srv.pin());
        assertEquals("127.0.0.1,localhost", Conn.srv("host", ""));
        assertEquals(String.valueOf(srv.port()), Conn.srv("port", ""));
        Harness.until(() -> Conn.authed);
    }

    @Test public void appLockLocksAfterBackgroundWaitsOnWrongPinOpensChangesAndTurnsOff() {
        Harness.server();
        // Fresh lock state: nothing started, no lock showing, no wait and no failures.
        BaseAct.started = 0; Lock.begun = true; Lock.locked = Lock.showing = false; Lock.until = 0; Lock.fails = 0;
        ActivityController<PageActivity> pc = open(R.string.privacy);
        PageActivity a = pc.get();
        Harness.click(a, a.getString(R.string.lock_new));
        // The new PIN is typed twice, entry and confirmation.
        fill("1234", "1234");
        assertTrue(Lock.on());
        // Leave the app for longer than the auto-lock time, then come back.
        pc.pause().stop(); settings.pause().stop();
        // With both activities stopped no screen is in front, so the app counts as backgrounded.
        assertFalse(BaseAct.fg());
        // Moves the background time back by the auto-lock time plus one second; with 60 seconds
        // that is 61000 ms, just past the limit.
        Lock.bgAt -= (Lock.autoSec() + 1) * 1000L;
        // Coming back after that makes the page start LockActivity.
        pc.restart().resume();
        LockActivity l = Robolectric.buildActivity(LockActivity.class, Harness.next(LockActivity.class)).setup().get();
        // MAX_TRIES wrong four-digit PINs start the wait.
        for (int i = 0; i < Lock.MAX_TRIES; i++) for (char c : "0000".toCharArray()) l.press(String.valueOf(c));
        assertTrue(Lock.waitMs() > 0);
        // The message shows the wait in whole seconds, WAIT / 1000.
        assertEquals(l.getString(R.string.lock_wait, (int) (Lock.WAIT / 1000)), l.msg.getText().toString());
        // The right PIN is refused while the wait lasts.
        for (char c : "1234".toCharArray()) l.press(String.valueOf(c));
        assertTrue(Lock.locked);
        Lock.until = 0; // the wait is over
        for (char c : "1234".toCharArray()) l.press(String.valueOf(c));
        assertFalse(Lock.locked);
        assertTrue(l.isFinishing());

        // Rebuilding shows the rows for a PIN that is now set.
        a.build();
        Harness.click(a, a.getString(R.string.lock_change));
        // Changing asks for the current PIN, then the new one twice.
        fill("1234");
        fill("567890", "567890");
        assertEquals(6, Lock.length());
        Harness.click(a, a.getString(R.string.lock_turn_off));
        fill("567890");
        assertFalse(Lock.on());
    }

    @Test public void pinRulesLengthAndWait() {
        Harness.server();
        Store.init(org.robolectric.RuntimeEnvironment.getApplication());
        Lock.until = 0; Lock.fails = 0; Lock.showing = false;
        // Three digits, a non-digit and thirteen digits are all refused; four digits are accepted.
        assertFalse(Lock.set("123"));
        assertFalse(Lock.set("12a4"));
        assertFalse(Lock.set("1234567890123"));
        assertTrue(Lock.set("2468"));
        // The first MAX_TRIES - 1 wrong PINs start no wait.
        for (int i = 1; i < Lock.MAX_TRIES; i++) { assertFalse(Lock.check("1111")); assertEquals(0, Lock.waitMs()); }
        // The MAX_TRIES-th wrong PIN starts a wait of at most WAIT.
        assertFalse(Lock.check("1111"));
        long w = Lock.waitMs();
        assertTrue(w > 0 && w <= Lock.WAIT);
        assertFalse(Lock.check("2468")); // refused while waiting
        Lock.until = 0;
        assertFalse(Lock.check("1111"));
        assertTrue(Lock.waitMs() > Lock.WAIT); // each further wrong PIN doubles the wait
        Lock.until = 0;
        assertTrue(Lock.check("2468"));
        // A right PIN resets the failure count.
        assertEquals(0, Lock.fails);
        // Back within the auto-lock time stays open; "Immediately" locks on any return.
        Lock.begun = true; Lock.locked = false;
        // A 59-second absence is within the AUTO[1] time, so no lock is needed on return.
        Lock.setAuto(Lock.AUTO[1]); Lock.bgAt = System.currentTimeMillis() - 59_000; Lock.onStart();
        assertFalse(Lock.needed());
        // AUTO[0] locks on any return, even with no time away.
        Lock.setAuto(Lock.AUTO[0]); Lock.bgAt = System.currentTimeMillis(); Lock.onStart();
        assertTrue(Lock.needed());
        // Clearing the lock means no lock is needed any more.
        Lock.clear();
        assertFalse(Lock.needed());
    }

    @Test public void sessionsFromTheBannerListASecondSignInAndEndingItSignsItOut() throws Exception {
        MainActivity m = Harness.signUp();
        // A second sign-in, named "Tablet", raises an alert that the refreshed home banner shows.
        String tok = Harness.otherLogin();
        Harness.until(() -> !Conn.getAlerts().isEmpty());
        m.refresh();
        Harness.click(m, "Tablet");
        PageActivity a = Robolectric.buildActivity(PageActivity.class, Harness.next(PageActivity.class)).setup().get();
        // The banner opens the sessions page directly.
        assertEquals("sessions", a.p);
        shows(a, a.getString(R.string.sess_this_badge));
        shows(a, "Tablet");
        Harness.click(a, "Tablet");
        // Confirming ends that session, and the server stops accepting its token.
        ok(dlg());
        Harness.until(() -> !Harness.sessionAlive(tok));
    }

    @Test public void devicesApproveListAndRemove() throws Exception {
        Harness.signUp();
        String tok = Harness.otherLogin();
        KeyPair k = Crypto.genEc();
        byte[] sp = Crypto.rawPub(k.getPublic());
        String did = Crypto.idOf(sp);
        // Another session asks to add a device; the id comes from the raw signing key, and "dh"
        // carries a second, separate key.
        JSONObject r = Conn.rpcAs(tok, new JSONObject().put("op", "dev_req").put("did", did).put("sp", Crypto.b64(sp))
                .put("dh", Crypto.b64(Crypto.rawPub(Crypto.genEc().getPublic()))).put("dt", 1L).put("name", "Tablet"));
        assertTrue(r.optBoolean("ok"));
        PageActivity a = open(R.string.devices).get();
        shows(a, a.getString(R.string.dev_pending));
        Harness.click(a, a.getString(R.string.dev_pending));
        // Approving the pending request makes it the only own device.
        ok(dlg());
        Harness.until(() -> { JSONArray d = Devices.mine(); return d != null && d.length() == 1 && did.equals(d.optJSONObject(0).optString("id")); });
        shows(a, did.substring(0, 8));
        // The device row shows the first 8 characters of its id; tapping it and confirming removes
        // it.
        Harness.click(a, did.substring(0, 8));
        ok(dlg());
        Harness.until(() -> { JSONArray d = Devices.mine(); return d != null && d.length() == 0; });
        assertNotNull(a);
    }
}
