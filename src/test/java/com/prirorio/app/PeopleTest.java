/*
 * Drives two sign-ups from Harness.twoAccounts, then moves the app between the two accounts'
 * preferences with Harness.become and waits with Harness.until for the other side's changes to
 * land. Each test therefore reads as an exchange between A and B. The small static helpers all act
 * on the latest Robolectric dialog or a window's decor view, and each drains the main looper after
 * a click so that the click's handlers have run before the next assertion. Because they always
 * read the most recent dialog, a call must follow the action that opened the intended dialog.
 */
package com.prirorio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** People, stories, the directory and groups, run from the home screen's menu, rows and heads,
 *  between two accounts that take turns in this one app (as in NetTest). */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Set by twoAccounts: a and b are each account's preferences, passed to Harness.become to
     * switch sides, and home is the MainActivity that Harness hands back for A.
     */
    Application app;
    SharedPreferences a, b;
    String idA, idB, mailB;
    MainActivity home;

    /** B signs up (prep runs as B) and leaves; A signs up and, with link, adds B by B's link. */
    void twoAccounts(boolean link, Runnable prep) throws Exception {
        // The application is kept so a test can build intents itself, as the channel test does
        // when it opens B's ManageActivity directly.
        app = RuntimeEnvironment.getApplication();
        Harness.Two t = Harness.twoAccounts(link, prep);
        a = t.a; b = t.b; idA = t.idA; idB = t.idB; mailB = t.mailB; home = t.home;
    }

    /**
     * Runs the tasks queued on the main looper so that work posted by a click or a list update has
     * happened before the caller asserts.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The latest AlertDialog Robolectric saw shown; item, ok and edit all act on it.
     */
    static AlertDialog dlg() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** clicks the item of the latest list dialog whose label contains t */
    static void item(String t) {
        // Labels are checked in order and the first whose text contains t is clicked, so
        // item("Rob") would also hit a label "Robert"; the test fails when none matches.
        CharSequence[] it = shadowOf(dlg()).getItems();
        for (int i = 0; i < it.length; i++) if (it[i].toString().contains(t)) { shadowOf(dlg()).clickOnItem(i); idle(); return; }
        fail("no item " + t);
    }

    /**
     * Presses the latest dialog's positive button, which is how every confirm and save in these
     * tests is made.
     */
    static void ok() { dlg().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }

    /**
     * The first EditText Harness.all collects under v; get(0) throws if the view holds none.
     */
    static EditText edit(View v) { return Harness.all(v, EditText.class, new java.util.ArrayList<>()).get(0); }

    /** the view under root whose text contains t is laid out with room to show it */
    static void shown(View root, String t) {
        // Idles first so rows added by a posted update exist; a width above zero shows layout gave
        // the view room, not merely that it is in the tree.
        idle();
        View v = Harness.find(root, t);
        assertNotNull("no view with text: " + t, v);
        assertTrue("no room for: " + t, v.getWidth() > 0);
    }

    /**
     * Dialog contents are searched from the window's decor view, so title, body and buttons are
     * all in reach.
     */
    static View decor(android.app.Dialog d) { return d.getWindow().getDecorView(); }

    @Test public void textStoryIsPostedSeenAndDeleted() throws Exception {
        // With link true, A has added B, and B's copy later shows A's story.
        twoAccounts(true, null);
        home.myStoryHolder.getChildAt(0).performClick();     // no story yet: photo or text
        item(home.getString(R.string.story_text));
        edit(decor(dlg())).setText("my day");
        ok();
        assertEquals("my day", Store.storiesOf(idA).get(0).optString("text"));

        // Switches to B and waits for A's story to reach B's store before building B's home
        // screen, so the strip is drawn with A's bubble already in it.
        Harness.become(b);
        Harness.until(() -> Store.storiesOf(idA).size() == 1);
        MainActivity homeB = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The strip holder's first child holds the bubbles; the test takes index 1 to be A's
        // bubble.
        ViewGroup strip = (ViewGroup) ((ViewGroup) homeB.stripHolder.getChildAt(0)).getChildAt(0);
        assertTrue(Store.hasUnseen(idA));
        strip.getChildAt(1).performClick();                  // A's bubble opens the viewer
        idle();
        assertNotNull(Harness.find(decor(ShadowDialog.getLatestDialog()), "my day"));
        // Opening the viewer marks the story seen on B's side, and that view is what A counts
        // further on.
        assertFalse(Store.hasUnseen(idA));
        Harness.click(decor(ShadowDialog.getLatestDialog()), "\u2715");

        Harness.become(a);
        // A waits until B's view comes back as a count of 1 on the story, and refresh is needed so
        // A's own circle offers the viewer option.
        Harness.until(() -> Store.viewCount(Store.storiesOf(idA).get(0)) == 1);
        home.refresh();                                       // back on A's home screen
        home.myStoryHolder.getChildAt(0).performClick();
        item(home.getString(R.string.story_view));
        View viewer = decor(ShadowDialog.getLatestDialog());
        assertNotNull(Harness.find(viewer, "\uD83D\uDC41 1"));  // B's seen mark
        // Deleting asks for confirmation; after ok the story is gone for A at once, while B's list
        // empties only once the change arrives, hence the wait.
        Harness.click(viewer, "\uD83D\uDDD1");
        ok();
        assertTrue(Store.storiesOf(idA).isEmpty());
        Harness.become(b);
        Harness.until(() -> Store.stories().length() == 0);
    }

    @Test public void contactsListOpensRenamesAndDeletes() throws Exception {
        home = Harness.signUp();
        // A contact is made locally without a second account: a fresh EC public key gives B's ID,
        // learn is given two fresh public keys, 1 and the name "Bob", and pair makes it a contact.
        byte[] sp = Crypto.rawPub(Crypto.genEc().getPublic());
        idB = Crypto.idOf(sp);
        Store.learn(idB, Crypto.b64(sp), Crypto.b64(Crypto.rawPub(Crypto.genEc().getPublic())), 1, "Bob");
        Store.pair(idB);
        Harness.click(home, "\uD83D\uDC64");
        // Harness.next returns the intent the click started, and building the activity from it
        // mirrors the real launch.
        ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class, Harness.next(ContactsActivity.class)).setup().get();
        ListView list = Harness.all(c.getWindow().getDecorView(), ListView.class, new java.util.ArrayList<>()).get(0);
        assertEquals(1, list.getAdapter().getCount());
        // Filtering runs on each setText: text that matches no contact gives zero rows and shows
        // the empty view.
        c.q.setText("zzzz");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, c.empty.getVisibility());
        c.q.setText(idB.substring(0, 6));                    // an ID prefix
        assertEquals(1, list.getAdapter().getCount());
        // Clicking row 0 opens a chat carrying that contact's ID.
        list.performItemClick(null, 0, 0);
        assertEquals(idB, Harness.next(ChatActivity.class).getStringExtra("id"));

        // The long-press menu offers rename and delete; after renaming, the test expects the
        // lower-case filter "rob" to still find "Robert".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        item(c.getString(R.string.rename));
        edit(decor(dlg())).setText("Robert");
        ok();
        assertEquals("Robert", Store.display(c, idB));
        c.q.setText("rob");
        assertEquals(1, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        item("\uD83D\uDDD1");
        ok();
        // After the delete the contact is gone from Store.contacts, and even an empty filter lists
        // nothing.
        assertNull(Store.contacts().optJSONObject(idB));
        c.q.setText("");
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test public void findsPeopleByIdPrefixAndByEmail() throws Exception {
        // With link false, A has not added B; the prep, running as B, calls setFind("all") and
        // waits until an entry holding B's ID is on the people-v1 board, so A's search can find B.
        twoAccounts(false, () -> {
            PageActivity.setFind("all");
            Harness.until(() -> Conn.board("people-v1").stream().anyMatch(w -> w.contains(Store.id())));
        });
        home.menu();
        item(home.getString(R.string.find_by_id));
        FindActivity f = Robolectric.buildActivity(FindActivity.class, Harness.next(FindActivity.class)).setup().get();
        // The filter is applied only once loading has finished; before that there is nothing to
        // match.
        Harness.until(() -> !f.loading);
        f.q.setText(idB.substring(0, 8));
        shown(f.list, "ID: " + idB);
        // The prefix must lead: putting zz before the same eight characters matches no row.
        f.q.setText("zz" + idB.substring(0, 8));
        assertEquals(0, f.list.getChildCount());

        // Searching by email is a separate lookup started by the button, and the upper-cased
        // address is expected to still find B.
        f.q.setText(mailB.toUpperCase());
        Harness.click(f, f.getString(R.string.nx_find_phone));
        Harness.until(() -> f.list.getChildCount() == 1);
        shown(f.list, "ID: " + idB);
        // Tapping write pairs B as a contact, opens the chat with B's ID and closes the search
        // screen.
        Harness.click(f.list, f.getString(R.string.write));
        assertEquals(idB, Harness.next(ChatActivity.class).getStringExtra("id"));
        assertTrue(Store.isPaired(idB));
        assertTrue(f.isFinishing());
    }

    @Test public void publicDirectoryListsSearchesAndJoins() throws Exception {
        twoAccounts(true, null);
        // A creates the channel "Open news" of type "c"; keys().next() takes its ID, relying on it
        // being A's only group.
        home.create("Open news", "c", new java.util.ArrayList<>(), true);
        String chan = Store.groups().keys().next();
        Harness.become(b);
        MainActivity homeB = Robolectric.buildActivity(MainActivity.class).setup().get();
        homeB.menu();
        item(homeB.getString(R.string.public_search));
        PublicActivity p = Robolectric.buildActivity(PublicActivity.class, Harness.next(PublicActivity.class)).setup().get();
        Harness.until(() -> !p.loading && p.list.getChildCount() == 1);
        shown(p.list, "ID: " + chan);
        // The test expects "@NEWS" to still find "Open news", while "sports" finds nothing.
        p.searchField.setText("@NEWS");
        assertEquals(1, p.list.getChildCount());
        p.searchField.setText("sports");
        assertEquals(0, p.list.getChildCount());
        p.searchField.setText("");
        // Joining goes through A: A's side must list B among the members before B holds the group,
        // hence the switches and the two waits.
        Harness.click(p.list, p.getString(R.string.join));
        Harness.become(a);
        Harness.until(() -> Net.has(Store.group(chan).optJSONArray("members"), idB));
        Harness.become(b);
        Harness.until(() -> Store.group(chan) != null);
        // After show rebuilds the list, the row carries the joined mark, and B, as a plain
        // subscriber, may not post in the channel.
        p.show();
        assertNotNull(Harness.find(p.list, "\u2713"));
        assertFalse(Store.canPost(chan));
    }

    @Test public void channelIsCreatedManagedAndDeleted() throws Exception {
        twoAccounts(true, null);
        home.menu();
        item(home.getString(R.string.new_chat));
        View form = decor(dlg());
        // The form's first field is the name; the checkbox labelled with B's display name adds B
        // as a member.
        edit(form).setText("Team");
        ((CheckBox) Harness.find(form, home.getString(R.string.as_channel))).setChecked(true);
        ((CheckBox) Harness.find(form, Store.display(home, idB))).setChecked(true);
        ok();
        // Confirming creates the group and opens its chat, whose id extra is the new group ID, and
        // type "c" marks a channel.
        Intent chat = Harness.next(ChatActivity.class);
        String gid = chat.getStringExtra("id");
        assertEquals("c", Store.group(gid).optString("type"));
        ChatActivity c = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        ((View) c.title.getParent().getParent()).performClick();   // the title opens the channel's page
        ManageActivity m = Robolectric.buildActivity(ManageActivity.class, Harness.next(ManageActivity.class)).setup().get();
        Harness.click(m, m.getString(R.string.edit));
        android.app.AlertDialog ed = dlg();
        // Change photo starts a picker; MediaTest.started finds that start intent so the result
        // can be fed back with a file URI to a 64x48 PNG written to the cache.
        Harness.click(decor(ed), m.getString(R.string.change_photo));
        android.graphics.Bitmap pic = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.File f = new java.io.File(m.getCacheDir(), "av.png");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { pic.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        shadowOf(m).receiveResult(MediaTest.started(m, null).intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
        idle();
        // The picked image is stored as the group's avatar before the edit dialog is saved.
        assertTrue(Store.avatarFile(gid).exists());
        // The edit dialog's first field is the name and its second the description, which B later
        // reads as name and desc.
        java.util.List<EditText> fields = Harness.all(decor(ed), EditText.class, new java.util.ArrayList<>());
        fields.get(0).setText("Team two");
        fields.get(1).setText("news");
        ed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // From the subscriber list, B is picked and made admin, which B later sees as the adm
        // flag.
        Harness.click(m, m.getString(R.string.subscribers));
        item(Store.display(m, idB));
        item(m.getString(R.string.make_admin));
        Harness.click(m, m.getString(R.string.vis_private));     // private -> public: listed
        ok();
        assertTrue(Store.isPub(gid));

        Harness.become(b);
        // B waits for all of A's changes together (membership, admin flag and avatar) before
        // checking that the name and description arrived.
        Harness.until(() -> Store.group(gid) != null && Store.group(gid).optBoolean("adm") && Store.avatarFile(gid).exists());
        assertEquals("Team two", Store.group(gid).optString("name"));
        assertEquals("news", Store.group(gid).optString("desc"));
        // dirRefresh fetches the public directory again, where the channel is now listed under its
        // new name.
        Net.dirRefresh();
        assertEquals("Team two", Store.dir().optJSONObject(gid).optString("name"));
        // B opens the management page directly by group ID and leaves; the group is removed from
        // B's store and the page closes.
        ManageActivity mb = Robolectric.buildActivity(ManageActivity.class, new Intent(app, ManageActivity.class).putExtra("id", gid)).setup().get();
        Harness.click(mb, mb.getString(R.string.leave));
        ok();
        assertNull(Store.group(gid));
        assertTrue(mb.isFinishing());

        Harness.become(a);
        // A waits to see B gone from the members, then adds B back through add members, where B is
        // expected to be the first item offered.
        Harness.until(() -> !Net.has(Store.group(gid).optJSONArray("members"), idB));
        Harness.click(m, m.getString(R.string.add_members));
        shadowOf(dlg()).clickOnItem(0);
        ok();
        Harness.become(b);
        Harness.until(() -> Store.group(gid) != null);
        Harness.become(a);
        // build redraws the page after the switch back to A so that the subscriber list is
        // current.
        m.build();
        Harness.click(m, m.getString(R.string.subscribers));
        item(Store.display(m, idB));
        // A ban both marks B as banned in A's store and, once it arrives, removes the group from
        // B's store.
        item(m.getString(R.string.ban));
        ok();
        assertTrue(Store.isBanned(gid, idB));
        Harness.become(b);
        Harness.until(() -> Store.group(gid) == null);
        Harness.become(a);
        m.build();
        // Deleting the channel removes it locally and finishes the page.
        Harness.click(m, m.getString(R.string.delete_channel));
        ok();
        assertNull(Store.group(gid));
        assertTrue(m.isFinishing());
    }
}
