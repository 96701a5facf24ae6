/*
 * Builds the stories screen and rebuilds it from Store data on create and on every resume: the
 * user's own row comes first, then one row per author from Store.storyAuthors(). Tapping the own
 * row opens a menu to view, add a photo or add a text story, and tapping another row opens that
 * author's stories. A photo story takes this path: pickStory returns a Uri, a worker thread
 * prepares the image into the cache, the UI thread launches PhotoEditActivity with in/out paths,
 * and the edited file is read, deleted and sent with Net.postStory on another worker thread.
 */
package com.prirorio.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.json.JSONObject;

/** Stories tab: a row for the user's own story followed by one row per author with stories. */
public class StoriesActivity extends BaseAct {

    /**
     * Shown only when there are neither own stories nor other authors; it is re-appended as the
     * last child of box on every refresh.
     */
    TextView empty;
    /**
     * Stays null until onCreate builds the layout, which is why refreshStories checks it first.
     */
    LinearLayout box;

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the activity-result API requires; GetContent hands back a null Uri when the picker is
     * cancelled, which onStoryPhoto ignores.
     */
    ActivityResultLauncher<String> pickStory = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> onStoryPhoto(uri));

    /**
     * Receives the PhotoEditActivity result, whose "out" extra names the edited file.
     */
    ActivityResultLauncher<Intent> storyEdit = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> onStoryResult(r));

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Store must be initialised before refreshStories reads from it below.
        Store.init(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(UI.BG);
        int pad = UI.dp(this, 16);
        root.setPadding(pad, pad, pad, 0);
        root.addView(UI.header(this, getString(R.string.stories)));

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, UI.dp(this,6), 0, UI.dp(this,20));
        empty = UI.tv(this, getString(R.string.no_stories), 15, 0xFF9A9A9A, false);
        empty.setGravity(android.view.Gravity.CENTER);
        empty.setPadding(0, UI.dp(this,30), 0, 0); empty.setVisibility(View.GONE);
        // Height 0 with weight 1 lets the scroll view take all height left above the nav bar.
        sv.addView(box); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(NavBar.build(this, 2), new LinearLayout.LayoutParams(-1, NavBar.height(this)));
        // Because onResume also runs after onCreate, the list is built twice on first show;
        // removeAllViews keeps that from duplicating rows.
        setContentView(root); refreshStories();
    }

    /**
     * Rebuilding on resume picks up stories added and seen-state changes made in other screens.
     */
    @Override public void onResume() { super.onResume(); refreshStories(); }

    public void refreshStories() {
        if (box == null) return;
        // Removing all views also detaches empty, so it can be added again at the end without
        // already having a parent.
        box.removeAllViews();
        List<JSONObject> mine = Store.storiesOf(Store.id());
        // The own row is never marked unseen; hasStories is true only when the user has at least
        // one story, and the click handler keeps the list captured by this refresh.
        box.addView(row(Store.id(), Store.name(), true, false, !mine.isEmpty(), false,
            v -> showStoryMenu(mine, v)));
        List<String> authors = Store.storyAuthors();
        for (String a : authors)
            box.addView(row(a, Store.display(this, a), false, Store.hasUnseen(a), true, true, v -> openStory(a, v)));
        // For example, no own stories and two authors gives GONE; no own stories and no authors
        // gives VISIBLE.
        empty.setVisibility(authors.isEmpty() && mine.isEmpty() ? View.VISIBLE : View.GONE);
        box.addView(empty);
    }

    /**
     * Ring rules: with stories, the stroke is 2.5dp when unseen and 2dp otherwise, coloured ACC
     * when unseen or mine and faint grey when seen; without stories it is 2dp in a fainter grey.
     */
    public View row(String uid, String who, boolean mine, boolean unseen, boolean hasStories, boolean underline,
             View.OnClickListener click) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int dp4 = UI.dp(this,4);
        row.setPadding(dp4, UI.dp(this,8), dp4, UI.dp(this,8));
        row.setBackground(UI.ripple(this, null, 16)); row.setOnClickListener(click);
        FrameLayout ringWrap = new FrameLayout(this);
        GradientDrawable ring = new GradientDrawable(); ring.setShape(GradientDrawable.OVAL); ring.setColor(Color.TRANSPARENT);
        ring.setStroke(hasStories ? UI.dp(this, unseen ? 2.5f : 2) : UI.dp(this,2),
            hasStories ? (unseen || mine ? UI.ACC : 0x33555555) : 0x33333333);
        ringWrap.setBackground(ring);
        int sw = UI.dp(this, 4); ringWrap.setPadding(sw, sw, sw, sw);
        android.view.View av = mine
            ? UI.avatar(this, Store.name(), 50, true, false)
            : UI.chatAvatar(this, uid, who, 50);
        ringWrap.addView(av, new FrameLayout.LayoutParams(-1,-1));
        // The 22dp plus badge sits in the bottom-end corner only on the own row when the user has
        // no stories.
        if (mine && !hasStories) {
            FrameLayout plus = new FrameLayout(this);
            plus.setBackground(UI.rr(this, UI.ACC, 11));
            android.view.View plusIco = new Icons(this, 0, UI.DARKTXT);
            plus.setPadding(UI.dp(this,4), UI.dp(this,4), UI.dp(this,4), UI.dp(this,4));
            plus.addView(plusIco, new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
            ringWrap.addView(plus, new FrameLayout.LayoutParams(UI.dp(this,22), UI.dp(this,22), Gravity.BOTTOM|Gravity.END));
        }
        row.addView(ringWrap, new LinearLayout.LayoutParams(UI.dp(this,58), UI.dp(this,58)));

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(UI.dp(this,14), 0, 0, 0);
        col.addView(UI.tv(this, mine ? getString(R.string.my_story) : who, 17, 0xFFFFFFFF, true));
        // Own row subtitle is "view" or "tap to add"; other rows say "new" when unseen, else
        // "seen", in ACC for unseen or mine and grey otherwise.
        col.addView(UI.tv(this, mine ? (hasStories ? getString(R.string.story_view) : getString(R.string.story_tap_add))
                : (unseen ? getString(R.string.story_new) : getString(R.string.story_seen)),
            13, unseen || mine ? UI.ACC : 0xFF9A9A9A, false));
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(Icons.bare(this, 68, 26, 0xFF9A9A9A, 9));
        return row;
    }

    void openStory(String uid, View anchor) { Stories.open(this, uid); }

    /**
     * With no stories it goes straight to the add menu; otherwise index 0 views, 1 picks a photo
     * and 2 writes a text story, so the string order and the branches must change together.
     */
    void showStoryMenu(List<JSONObject> mine, View anchor) {
        if (mine.isEmpty()) { addMenu(); return; }
        new AlertDialog.Builder(this)
                .setItems(Icons.items(this, new String[]{"\uD83D\uDC41  " + getString(R.string.story_view), "\uD83D\uDCF7  " + getString(R.string.story_photo), "\u270D  " + getString(R.string.story_text)}), (_d, w) -> {
                    if (w == 0) Stories.open(this, Store.id());
                    else if (w == 1) pickStory.launch("image/*");
                    else Stories.textStory(this);
                }).show();
    }

    /**
     * Index 0 picks a photo and any other index starts a text story.
     */
    public void addMenu() {
        new AlertDialog.Builder(this)
                .setItems(Icons.items(this, new String[]{"\uD83D\uDCF7  " + getString(R.string.story_photo), "\u270D  " + getString(R.string.story_text)}), (_d, w) -> {
                    if (w == 0) pickStory.launch("image/*"); else Stories.textStory(this);
                }).show();
    }

    public void onStoryPhoto(Uri uri) {
        if (uri == null) return;
        // Photo preparation runs on its own thread, and only the editor launch is posted back to
        // the UI thread.
        new Thread(() -> preparePhoto(uri)).start();
    }

    private void preparePhoto(Uri uri) {
        // A null result from prepPhoto ends the flow silently with no editor shown.
        String p = UI.prepPhoto(this, uri, "story_in.jpg", 1600);
        if (p == null) return;
        runOnUiThread(() -> launchStoryEditor(p));
    }

    private void launchStoryEditor(String path) {
        // Both files use fixed cache names, so a later pick overwrites the earlier input and
        // output.
        storyEdit.launch(new Intent(this, PhotoEditActivity.class)
                .putExtra("in", path)
                .putExtra("out",
                        new java.io.File(getCacheDir(), "story_out.jpg").getPath()));
    }

    private void onStoryResult(ActivityResult r) {
        // Cancelling the editor, or getting no result data, leaves nothing to upload.
        if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
        String out = r.getData().getStringExtra("out");
        if (out == null) return;
        new Thread(() -> uploadStoryFile(out)).start();
    }

    /**
     * Static, so the worker thread holds no reference to the activity; the file is deleted before
     * posting, and any read or post failure is dropped without notice.
     */
    private static void uploadStoryFile(String path) {
        try {
            byte[] bytes = Net.readAll(new java.io.File(path));
            new java.io.File(path).delete();
            Net.postStory("", 0, bytes);
        } catch (Exception ignored) {
        }
    }

}
