/*
 * Tests ChatActivity under Robolectric in two setups. oneAccount() builds a local Store identity
 * and one contact, with no server. twoAccounts() uses Harness to sign up two accounts that take
 * turns in this app through Harness.become, so messages really cross the network. Chats open
 * either through MainActivity.openChat and the intent Harness.next reports, or straight from an
 * intent that carries the chat id. Helpers read rows through the screen's adapter, find views by
 * text, answer startActivityForResult calls and pick items in the latest AlertDialog; each test
 * checks both the screen and what Store holds.
 */
package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The chat screen's jobs, started from the home screen's list (or, for the other account, the way
 *  NetService's notification starts it), between two accounts that take turns in this one app. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    Application app;
    /**
     * The two accounts' preferences, handed to Harness.become to switch which account is active.
     */
    SharedPreferences a, b;
    /**
     * In oneAccount idA is this app's own identity and idB the contact Bob; in twoAccounts both
     * come from Harness.
     */
    String idA, idB;
    /**
     * Set only by twoAccounts, so open() works only after it; the oneAccount tests open chats with
     * openByIntent.
     */
    MainActivity home;

    /** B signs up and leaves; A signs up and adds B by B's link. */
    void twoAccounts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Harness.Two t = Harness.twoAccounts(true, null);
        a = t.a; b = t.b; idA = t.idA; idB = t.idB; home = t.home;
    }

    /** One account, no server: a fresh identity in Store and a contact Bob, known by his signed keys. */
    void oneAccount() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears static Store and Net state first, so no prefs handle, listener or open-chat id
        // from an earlier test carries over before Store.init.
        Store.p = null; Store.ctx = null; Net.listener = null; Net.openChat = null;
        Store.init(app);
        idA = Store.id();
        byte[] sp = Crypto.rawPub(Crypto.genEc().getPublic());
        // Bob's id is derived from the first fresh public key; a second fresh key fills the next
        // argument of Store.learn, with 1 and the name.
        idB = Crypto.idOf(sp);
        Store.learn(idB, Crypto.b64(sp), Crypto.b64(Crypto.rawPub(Crypto.genEc().getPublic())), 1, "Bob");
    }

    /** A's home screen opens the chat, as a tap on its row does. */
    ActivityController<ChatActivity> open(String id) {
        home.openChat(id);
        // Harness.next returns the ChatActivity intent that openChat started, so the screen is
        // built from what the home screen asked for.
        return Robolectric.buildActivity(ChatActivity.class, Harness.next(ChatActivity.class)).setup();
    }

    /** The other account opens a chat the way a message notification does. */
    ActivityController<ChatActivity> openByIntent(String id) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("id", id)).setup();
    }

    static JSONObject msg(String chat, String id) { return Store.findMsgById(chat, id); }

    /**
     * optJSONObject(-1) returns null, so on an empty chat this gives null rather than throwing.
     */
    static JSONObject last(String chat) { return Store.msgs(chat).optJSONObject(Store.msgs(chat).length() - 1); }

    /**
     * Runs the tasks already queued on the main looper without moving the clock; tests call it
     * after clicks that post work.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** the row view that shows message id */
    static View row(ChatActivity c, String id) {
        // Looks up the row by message id and asks the adapter for a new view of that position with
        // no convertView, so the view reflects the row's current data. A null result is what tests
        // use to show a message has gone.
        for (JSONObject m : c.rows) if (id.equals(m.optString("id"))) return c.adapter.getView(c.rows.indexOf(m), null, c.list);
        return null;
    }

    /**
     * Flattens a view tree into text depth first: a TextView gives its own text, a ViewGroup gives
     * each child's text followed by a newline, and any other view gives an empty string. Tests
     * search the result with contains().
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
        return s.toString();
    }

    static TextView textView(View v, String t) { return (TextView) Harness.find(v, t); }

    /** the i-th text field of a dialog */
    static EditText edit(Dialog d, int i) {
        // Collects the dialog's EditTexts in traversal order through Harness.all; in the lock
        // dialog, 0 is the first password field and 1 the second.
        return Harness.all(d.getWindow().getDecorView(), EditText.class, new java.util.ArrayList<>()).get(i);
    }

    static void clickIcon(ViewGroup g, int kind) {
        // Searches direct children only and clicks the first Icons of the given kind, then
        // returns; the test fails if none matches.
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof Icons && ((Icons) g.getChildAt(i)).kind == kind) { g.getChildAt(i).performClick(); return; }
        fail("no icon " + kind);
    }

    static AlertDialogItems items() { return new AlertDialogItems(); }
    static final class AlertDialogItems {
        /**
         * Idles after the click so the item's handler has run before the test checks any state.
         */
        void click(int i) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); idle(); }
        /** clicks the item whose label contains t */
        void click(String t) {
            CharSequence[] it = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
            // Matches by contains(), and the first match wins, so a label that is part of another
            // label can hit the earlier item.
            for (int i = 0; i < it.length; i++) if (it[i].toString().contains(t)) { click(i); return; }
            fail("no item " + t);
        }
    }

    static Uri file(String name, byte[] data) throws Exception {
        // Writes the bytes into the app's cache dir, replacing any file of that name, and returns
        // its file Uri for use as a picker's result data.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return Uri.fromFile(f);
    }

    /** answers the latest startActivityForResult of c with RESULT_OK and data */
    static Intent answer(Activity c, Intent data) {
        // Takes the next activity started for a result on c and delivers RESULT_OK with data to
        // it. If nothing was started for a result, r is null and reading r.intent throws.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
        shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, data);
        idle();
        return r.intent;
    }

    @Test public void opensChatGroupedByDayWithRichTextSystemRowsReadMarksAndLiveRefresh() throws Exception {
        oneAccount();
        long now = System.currentTimeMillis();
        Store.addMsg(idB, new JSONObject().put("id", "old").put("ts", now - 3 * 86_400_000L).put("text", "**bold** see https://example.org/x."));
        Store.addSys(idB, "missed");
        Store.addMsg(idB, new JSONObject().put("id", "new").put("ts", now).put("text", "hi"));
        ActivityController<ChatActivity> ctl = openByIntent(idB);
        ChatActivity c = ctl.get();
        // The two messages are three days apart, so exactly two day rows are expected.
        int days = 0; for (JSONObject m : c.rows) if (m.has("day")) days++;
        assertEquals(2, days);
        assertEquals(Store.display(c, idB), c.title.getText().toString());
        Spanned s = (Spanned) textView(row(c, "old"), "bold").getText();
        assertEquals("https://example.org/x", s.getSpans(0, s.length(), ChatActivity.LinkSpan.class)[0].url);
        // Steps to the first row flagged sys, which the test then renders to find the missed-call
        // text.
        int sys = 0; while (!c.rows.get(sys).optBoolean("sys")) sys++;
        assertTrue(text(c.adapter.getView(sys, null, c.list)).contains(c.getString(R.string.missed)));
        // Opening the chat marks the incoming message read (rd 1) and records the chat in
        // Net.openChat; pausing clears that and the listener again.
        assertEquals(1, msg(idB, "new").optInt("rd"));
        assertEquals(idB, Net.openChat);
        Store.addMsg(idB, new JSONObject().put("id", "live").put("ts", now).put("text", "pushed"));
        // Net.ping for this chat makes the open screen pick up the message added to Store without
        // being reopened.
        Net.ping(idB);
        idle();
        assertNotNull(row(c, "live"));
        ctl.pause();
        assertNull(Net.openChat);
        assertNull(Net.listener);
    }

    @Test public void sentTextReachesPeerAndShowsReadState() throws Exception {
        twoAccounts();
        ChatActivity c = open(idB).get();
        c.input.setText("hello B");
        c.sendBtn.performClick();
        JSONObject m = last(idB);
        assertEquals("hello B", m.optString("text"));
        assertTrue(m.optBoolean("out"));
        assertFalse(text(row(c, m.optString("id"))).contains("✓✓")); // pending or sent, not read
        Harness.become(b);
        Harness.until(() -> msg(idA, m.optString("id")) != null);
        openByIntent(idA); // B reads it: the read mark goes back
        Harness.become(a);
        // A's stored copy reaches st 1 only after B's read mark has come back; a freshly opened
        // screen then shows the double tick.
        Harness.until(() -> msg(idB, m.optString("id")).optInt("st") == 1);
        ChatActivity c2 = open(idB).get();
        assertTrue(text(row(c2, m.optString("id"))).contains("✓✓"));
    }

    /** long-presses the bubble text t of message id: MsgMenu's dialog opens; returns its view */
    static View menu(ChatActivity c, String id, String t) {
        textView(row(c, id), t).performLongClick();
        // A second of looper time lets the menu dialog come up before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** taps the action row labelled res in message id's MsgMenu */
    static void act(ChatActivity c, String id, String t, int res) {
        Harness.find(menu(c, id, t), c.getString(res)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test public void longPressMenuReactsRepliesCopiesEditsPinsForwardsAndDeletes() throws Exception {
        twoAccounts();
        ChatActivity c = open(idB).get();
        c.input.setText("first"); c.sendBtn.performClick();
        String id = last(idB).optString("id");
        act(c, id, "first", R.string.edit); // Edit puts the text back in the composer
        assertEquals("first", c.input.getText().toString());
        c.input.setText("first, edited"); c.sendBtn.performClick();
        assertEquals(1, msg(idB, id).optInt("ed"));
        assertTrue(text(row(c, id)).contains(c.getString(R.string.edited)));
        View cell = Harness.find(menu(c, id, "first"), "❤"), pill = (View) cell.getParent(); // a tap on the quick reaction
        // The heart is tapped through the pill's own touch handling, in the pill's coordinates: x
        // is the cell's left edge plus half its width, and y is half the pill's height.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = pill.getHeight() / 2f;
        pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reactions are kept under rx, keyed by the id of the account that reacted; here that is
        // A's own id.
        assertEquals("❤️", msg(idB, id).optJSONObject("rx").optString(idA));
        act(c, id, "first", R.string.copy);
        assertEquals("first, edited", ((ClipboardManager) c.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        act(c, id, "first", R.string.reply);
        c.input.setText("answer"); c.sendBtn.performClick();
        String reply = last(idB).optString("id");
        assertEquals(id, msg(idB, reply).optString("reply"));
        assertTrue(text(row(c, reply)).contains("first, edited"));
        act(c, id, "first", R.string.pin);
        items().click(0); // pin for both
        assertEquals(View.VISIBLE, c.pinBar.getVisibility());
        assertTrue(c.pinText.getText().toString().contains("first, edited"));
        act(c, id, "first", R.string.forward);
        items().click(c.getString(R.string.saved));
        assertEquals("first, edited", last(Store.SAVED).optString("text"));
        act(c, reply, "answer", R.string.delete);
        items().click(1); // delete for everyone
        assertNull(msg(idB, reply));
        Harness.become(b);
        // B waits until every change has arrived: the edit flag, the pin, the reaction map and the
        // removal of the reply.
        Harness.until(() -> msg(idA, id) != null && msg(idA, id).optInt("ed") == 1 && Store.isMsgPinned(idA, id)
                && msg(idA, id).optJSONObject("rx") != null && msg(idA, reply) == null);
        assertEquals("first, edited", msg(idA, id).optString("text"));
        assertEquals("❤️", msg(idA, id).optJSONObject("rx").optString(idA));
    }

    @Test public void attachmentsPhotoThroughEditorVideoGifAndLockedFileReachPeer() throws Exception {
        twoAccounts();
        ChatActivity c = open(idB).get();
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An 8×8 bitmap compressed to JPEG gives real image bytes for the picked photo.
        java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream(); bm.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        // Attach menu items are picked by position: 0 for the photo, 2 for video, 3 for GIF and 5
        // for the file, as this test uses them.
        c.attachMenu(); items().click(0);
        answer(c, new Intent().setData(file("p.jpg", jpg.toByteArray())));
        Intent edit = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        File out = new File(edit.getStringExtra("out"));
        // The editor was started for a result, and the test plays its part: it writes the JPEG to
        // the "out" path the editor was given and returns that path.
        try (FileOutputStream o = new FileOutputStream(out)) { o.write(jpg.toByteArray()); }
        shadowOf(c).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("out", out.getPath())); idle();
        String photo = last(idB).optString("id");
        assertEquals("img", msg(idB, photo).optString("k"));
        c.attachMenu(); items().click(2);
        answer(c, new Intent().setData(file("v.mp4", new byte[]{1, 2, 3})));
        Intent trim = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(VideoEditActivity.class.getName(), trim.getComponent().getClassName());
        // The trimmer's result hands back its own "in" path as "out", so the video is sent
        // unchanged.
        shadowOf(c).receiveResult(trim, Activity.RESULT_OK, new Intent().putExtra("out", trim.getStringExtra("in"))); idle();
        assertEquals("vid", last(idB).optString("k"));
        c.attachMenu(); items().click(3);
        java.io.ByteArrayOutputStream gif = new java.io.ByteArrayOutputStream();
        // javax.imageio writes a real 4×4 GIF, so the picked file has genuine GIF bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", gif);
        answer(c, new Intent().setData(file("a.gif", gif.toByteArray())));
        assertTrue(Gif.isGif(last(idB).optString("fn")));
        c.attachMenu(); items().click(5);
        answer(c, new Intent().setData(file("notes.txt", "secret notes".getBytes())));
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Both password fields get the same text before the positive button locks the file.
        edit(d, 0).setText("pw123"); edit(d, 1).setText("pw123");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        JSONObject locked = last(idB);
        assertEquals(1, locked.optInt("pw"));
        assertTrue(FileLock.isLocked(Store.mediaFile(locked.optString("id"))));
        Harness.become(b);
        // B waits until the locked file and the photo are both stored and their media files exist.
        Harness.until(() -> msg(idA, locked.optString("id")) != null && Store.mediaFile(locked.optString("id")).exists()
                && msg(idA, photo) != null && Store.mediaFile(photo).exists());
        ChatActivity cb = openByIntent(idA).get();
        cb.openFile(msg(idA, locked.optString("id")), Store.mediaFile(locked.optString("id")));
        d = ShadowAlertDialog.getLatestAlertDialog();
        edit(d, 0).setText("wrong");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals(cb.getString(R.string.file_pw_wrong), ShadowToast.getTextOfLatestToast());
        // The same dialog d is filled again after the wrong-password toast, so it is still in use
        // after a failed attempt.
        edit(d, 0).setText("pw123");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        // The unlocked copy is written under the cache's "open" directory with the file's name.
        assertEquals("secret notes", new String(Net.readAll(new File(new File(cb.getCacheDir(), "open"), "notes.txt"))));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("notes.txt"));
    }

    @Test public void voiceMessageRecordsPausesResumesSendsAndPlays() throws Exception {
        oneAccount();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity c = openByIntent(idB).get();
        // With the input empty, the send button starts a recording and shows the record bar
        // instead of sending.
        c.sendBtn.performClick(); // empty field: the button records
        assertNotNull(c.rec);
        assertEquals(View.VISIBLE, c.recBar.getVisibility());
        // pauseRec toggles recPause, so two calls return it to false before stopRec(true) sends an
        // "aud" message.
        c.pauseRec(); assertTrue(c.recPause);
        c.pauseRec(); assertFalse(c.recPause);
        c.stopRec(true);
        JSONObject m = last(idB);
        assertEquals("aud", m.optString("k"));
        assertEquals(View.VISIBLE, c.composer.getVisibility());
        File f = Store.mediaFile(m.optString("id"));
        // Gives the shadow MediaPlayer a 2000 ms duration for the recorded file, so play() can
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        c.play(m, f);
        assertEquals(m.optString("id"), c.playing);
    }

    @Test public void viewOnceBurnsAfterViewingAndTimerMessagesExpire() throws Exception {
        oneAccount();
        long now = System.currentTimeMillis();
        Store.addMsg(idB, new JSONObject().put("id", "once").put("ts", now).put("once", 1).put("text", "see once"));
        ChatActivity c = openByIntent(idB).get();
        // Until it is opened, the row of a view-once message does not show its text; dismissing
        // the viewer burns it, setting burned to 1 and emptying text.
        assertFalse(text(row(c, "once")).contains("see once"));
        c.openOnce(msg(idB, "once"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); idle();
        assertEquals(1, msg(idB, "once").optInt("burned"));
        assertEquals("", msg(idB, "once").optString("text"));
        c.timer(); items().click(1); // 10 s
        assertEquals(10, Store.ttl(idB));
        assertTrue(text(c.adapter.getView(c.rows.size() - 1, null, c.list)).contains(c.getString(R.string.t_title)));
        c.input.setText("gone soon"); c.sendBtn.performClick();
        String id = last(idB).optString("id");
        assertEquals(10, msg(idB, id).optInt("tl"));
        Store.markRead(idB, id); // the peer read it: the timer runs
        // xat is set only once the message is read, to a time after now.
        assertTrue(msg(idB, id).optLong("xat") > now);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Eleven seconds passes the 10 s deadline; the loop then idles a second at a time until
        // the purge has removed the message.
        Harness.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return msg(idB, id) == null; });
        assertNull(row(c, id));
    }

    @Test public void chatSettingsRenameMuteBlockAndChannelRules() throws Exception {
        oneAccount();
        ChatActivity c = openByIntent(idB).get();
        c.rename();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        edit(d, 0).setText("Bob");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals("Bob", Store.display(c, idB));
        assertEquals("Bob", c.title.getText().toString());
        c.chatMenu();
        items().click(c.getString(R.string.mute));
        assertTrue(Store.isMuted(idB));
        c.chatMenu();
        items().click(c.getString(R.string.change_photo));
        Bitmap bm = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream(); bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        answer(c, new Intent().setData(file("face.png", png.toByteArray())));
        assertTrue(Store.avatarFile(idB).length() > 0);
        // block(true) asks first, and the positive button confirms; then the banner shows and the
        // composer is hidden.
        c.block(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertTrue(Store.isBlocked(idB));
        assertEquals(View.VISIBLE, c.banner.getVisibility());
        assertEquals(View.GONE, c.composer.getVisibility());
        Harness.find(c.banner, c.getString(R.string.unblock_user)).performClick(); idle();
        assertFalse(Store.isBlocked(idB));
        assertEquals(View.VISIBLE, c.composer.getVisibility());
        // a channel someone else owns: read only; its info opens ManageActivity
        Store.putGroup("gchan", new JSONObject().put("name", "News").put("type", "c").put("owner", idB)
                .put("members", new org.json.JSONArray().put(idB).put(idA)));
        // A channel (type "c") owned by idB with A only a member opens read-only, with no
        // composer.
        ChatActivity ch = openByIntent("gchan").get();
        assertEquals(View.GONE, ch.composer.getVisibility());
        assertEquals(View.VISIBLE, ch.readOnly.getVisibility());
        ch.manage();
        assertEquals("gchan", Harness.next(ManageActivity.class).getStringExtra("id"));
    }

    @Test public void secretChatWaitsOpensShowsKeyAndEnds() throws Exception {
        twoAccounts();
        String cid = Net.startSecretChat(idB);
        ChatActivity c = open(cid).get();
        // While the secret chat waits for B, there is no composer; A reopens the screen once its
        // copy turns "open".
        assertEquals(View.GONE, c.composer.getVisibility());
        assertTrue(text(c.banner).contains(c.getString(R.string.sec_wait)));
        Harness.become(b);
        Harness.until(() -> Store.secretChat(cid) != null);
        Harness.become(a);
        Harness.until(() -> "open".equals(Store.secretChat(cid).optString("state")));
        c = open(cid).get();
        assertEquals(View.VISIBLE, c.composer.getVisibility());
        c.secKey();
        String key = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The key dialog's text begins with the first fingerprint byte as two upper-case hex
        // digits; for example, a byte 0x0A shows as "0A".
        assertTrue(key.startsWith(String.format("%02X", Store.secFp(idA, idB)[0])));
        c.deleteChat();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        // Deleting ends the chat on both sides: A's record goes at once, and B's once the end
        // reaches B.
        assertNull(Store.secretChat(cid));
        assertTrue(c.isFinishing());
        Harness.become(b);
        Harness.until(() -> Store.secretChat(cid) == null);
    }

    @Test public void callButtonsStartCallActivityWithPeerAndVideo() throws Exception {
        oneAccount();
        ChatActivity c = openByIntent(idB).get();
        clickIcon(c.head, Icons.PHONE);
        Intent voice = Harness.next(CallActivity.class);
        assertEquals(idB, voice.getStringExtra("peer"));
        // The default of true makes this check fail if the extra is missing; the video check below
        // uses false for the same reason.
        assertFalse(voice.getBooleanExtra("video", true));
        clickIcon(c.head, Icons.VIDEO);
        assertTrue(Harness.next(CallActivity.class).getBooleanExtra("video", false));
    }

    /** The rules under the screen: day grouping, who may post, edit/delete limits, expiry. */
    @Test public void rulesDaysPostingEditDeleteAndExpiry() throws Exception {
        Store.init(RuntimeEnvironment.getApplication());
        // One minute before midnight: an hour earlier is the same day, two minutes later is the
        // next day.
        java.util.Calendar k = java.util.Calendar.getInstance(); k.set(2024, 0, 1, 23, 59, 0);
        long late = k.getTimeInMillis();
        assertTrue(ChatActivity.sameDay(late, late - 3600_000L));
        assertFalse(ChatActivity.sameDay(late, late + 120_000L));
        String me = Store.id();
        Store.putGroup("gc", new JSONObject().put("type", "c").put("owner", "someone"));
        // A channel owned by someone else accepts posts only once adm is set; a group of type g
        // accepts them as is; sec_x, with no group stored, does not.
        assertFalse(Store.canPost("gc"));
        Store.setGroupField("gc", "adm", true);
        assertTrue(Store.canPost("gc"));
        Store.putGroup("gg", new JSONObject().put("type", "g").put("owner", "someone"));
        assertTrue(Store.canPost("gg"));
        assertFalse(Store.canPost("sec_x"));
        Store.addMsg("p", new JSONObject().put("id", "in").put("text", "theirs"));
        Store.addMsg("p", new JSONObject().put("id", "pic").put("out", true).put("k", "img"));
        assertFalse(Store.editMsg("p", "in", "mine now", null));   // not the author
        assertFalse(Store.editMsg("p", "pic", "caption", null));   // media
        assertFalse(Store.deleteMsg("p", "in", "stranger"));       // only its author deletes for everyone
        // The chat id p is the author of the incoming message, so p may delete it for everyone.
        assertTrue(Store.deleteMsg("p", "in", "p"));
        Store.addMsg("p", new JSONObject().put("id", "once").put("once", 1).put("text", "x"));
        assertTrue(Store.burn("p", "once", false));
        assertFalse(Store.burn("p", "once", false));              // only once
        Store.addMsg("p", new JSONObject().put("id", "exp").put("xat", System.currentTimeMillis() - 1));
        // An xat one millisecond in the past makes exp due, so purgeChat reports a change and
        // removes it, while the burned message stays.
        assertTrue(Store.purgeChat("p"));
        assertNull(Store.findMsgById("p", "exp"));
        assertNotNull(Store.findMsgById("p", "once"));             // burned: gone only after an hour
        assertNotNull(me);
    }
}
