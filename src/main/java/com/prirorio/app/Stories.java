/*
 * Builds the stories feature: a horizontally scrolling row of author bubbles, dialogs for posting
 * a photo or text story, and a full-screen viewer. strip puts the current user's item first, then
 * adds one item per author from Store.storyAuthors, and wires each item to addMenu or open. open
 * flattens the stories of the chosen author and of every author after them into one list. Viewer
 * steps through that list, driven by a 40 ms tick on the main looper and by touch. Viewer draws
 * one Seg per story of the current author, marks other people's stories seen, and on dismiss calls
 * the host activity's refresh method.
 */
package com.prirorio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Stories: avatar row above the chat list; tap opens a full-screen viewer
 *  with segmented progress, pause-on-hold, prev/next, delete (own).
 *  Text stories render text on a solid color background. */
public class Stories {

    /**
     * Display time per story in milliseconds. The tick divides elapsed time by it, so 3000 ms in
     * gives progress 0.5, and at 6000 ms the viewer advances.
     */
    static final long SHOW = 6000;
    /**
     * Background colors offered as swatches in textStory. The first is the default selection and
     * also the fallback when a shown text story has no bg value.
     */
    static final int[] BG = {0xFF1B6B47, 0xFF1E5AA8, 0xFF6A3FB5, 0xFFB0336E,
            0xFFB54A2A, 0xFF2A2A2A};

    /** + menu: photo or text */
    public static void addMenu(MainActivity a) {
        new AlertDialog.Builder(a).setItems(Icons.items(a, new String[]{
                "\uD83D\uDCF7  " + a.getString(R.string.story_photo),
                "\u270D  " + a.getString(R.string.story_text)}),
                (d, w) -> {
                    // Index 0 launches the activity's pickStory launcher for any image type; any
                    // other index opens the text composer.
                    if (w == 0) a.pickStory.launch("image/*");
                    else textStory(a);
                }).show();
    }

    /**
     * Shows a dialog with a multi-line editor over a rounded colored background and a row of
     * swatches. Posting sends the trimmed text and the chosen color to Net.postStory, with null as
     * the third argument.
     */
    public static void textStory(Activity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(a, 20);
        box.setPadding(p, p, p, p);
        EditText edt = new IncogEdit(a);
        edt.setHint(R.string.story_hint);
        edt.setTextSize(22);
        edt.setTextColor(0xFFFFFFFF);
        edt.setHintTextColor(0xAAFFFFFF);
        edt.setGravity(Gravity.CENTER);
        edt.setMinLines(5);
        edt.setMaxLines(8);
        // Caps input at 300 characters; the filter truncates longer input or pastes.
        edt.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(300)});
        edt.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edt.setPadding(UI.dp(a, 16), UI.dp(a, 16),
                UI.dp(a, 16), UI.dp(a, 16));
        // Kept in a one-element array so the swatch click lambdas can change the selection that
        // the post button later reads. It starts at BG[0], matching the editor's initial
        // background.
        final int[] bgSel = {BG[0]};
        edt.setBackground(UI.rr(a, bgSel[0], 20));
        box.addView(edt);
        LinearLayout swatches = new LinearLayout(a);
        swatches.setPadding(0, UI.dp(a, 12), 0, 0);
        // Adds one 36 by 36 dp swatch per BG entry. A tap updates both the stored selection and
        // the editor background, so the post uses exactly the color on screen.
        for (int c : BG) {
            View s = new View(a);
            s.setBackground(UI.rr(a, c, 16));
            s.setOnClickListener(v -> {
                bgSel[0] = c;
                edt.setBackground(UI.rr(a, c, 20));
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    UI.dp(a, 36), UI.dp(a, 36));
            lp.rightMargin = UI.dp(a, 8);
            swatches.addView(s, lp);
        }
        box.addView(swatches);
        new AlertDialog.Builder(a).setTitle(R.string.story_text).setView(box)
                .setPositiveButton(R.string.story_post, (d, w) -> {
                    // Empty or whitespace-only text closes the dialog without posting anything.
                    String txt = edt.getText().toString().trim();
                    if (txt.isEmpty()) return;
                    Net.postStory(txt, bgSel[0], null);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // ---- row host: avatars + my add-bubble ----
    public static View strip(MainActivity a) {
        // The returned view is the scroll container. The items live in the inner strip, which lays
        // them out left to right in insertion order.
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = new LinearLayout(a);
        strip.setPadding(0, UI.dp(a, 8), 0, UI.dp(a, 2));
        hs.addView(strip);

        // My story item FIRST
        List<JSONObject> mine = Store.storiesOf(Store.id());
        // The own item is always added, even when the user has no stories. Its ring is drawn only
        // when stories exist. The mine list is read once when the strip is built, so the click
        // handler uses that snapshot until the strip is rebuilt: empty goes straight to addMenu,
        // otherwise a view/photo/text menu appears.
        strip.addView(item(a, Store.id(), Store.name(), true, false,
                !mine.isEmpty(), v -> mineClick(a, mine)));

        // Others
        for (String aid : Store.storyAuthors()) {
            // Passed as the unseen argument of item, which makes the ring UI.ACC for unseen authors
            // and grey once everything has been seen.
            boolean unseen = Store.hasUnseen(aid);
            strip.addView(item(a, aid, Store.display(a, aid), false, unseen,
                    true, v -> open(a, aid)));
        }
        return hs;
    }

    static void mineClick(MainActivity a, List<JSONObject> mine) {
        if (mine.isEmpty()) addMenu(a);
        else new AlertDialog.Builder(a).setItems(Icons.items(a, new String[]{
                "\uD83D\uDC41  " + a.getString(R.string.story_view),
                "\uD83D\uDCF7  " + a.getString(R.string.story_photo),
                "\u270D  " + a.getString(R.string.story_text)}), (d, w) -> {
            // Index 0 opens the viewer at the user's own stories, which come first in
            // open's ordering; 1 picks an image; 2 composes text.
            if (w == 0) open(a, Store.id());
            else if (w == 1) a.pickStory.launch("image/*");
            else textStory(a);
        }).show();
    }

    /**
     * The user's own story head at the top left of the home screen: the own avatar in a ring,
     * accent when there are own stories; a tap acts as the strip's own item does.
     */
    public static View myHeadView(MainActivity a) {
        List<JSONObject> mine = Store.storiesOf(Store.id());
        FrameLayout head = new FrameLayout(a);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0x00000000);
        ring.setStroke(UI.dp(a, 2), mine.isEmpty() ? 0xFF333333 : UI.ACC);
        head.setBackground(ring);
        int p = UI.dp(a, 3);
        head.setPadding(p, p, p, p);
        head.addView(UI.avatar(a, Store.name(), 34, true, false), new FrameLayout.LayoutParams(UI.dp(a, 34), UI.dp(a, 34)));
        head.setOnClickListener(v -> mineClick(a, mine));
        return head;
    }

    /**
     * Builds one column: a 66 dp ring frame holding either a 56 dp avatar or, for mine, an add
     * bubble, with a single-line name ellipsized at 70 dp below. With ring set, the stroke is 3
     * dp, in UI.ACC if mine or unseen is true and grey otherwise. Without ring, it is a dark 2 dp
     * outline. The whole column receives the click listener.
     */
    public static View item(Activity a, String aid, String name, boolean mine,
                             boolean unseen, boolean ring, View.OnClickListener on) {
        LinearLayout it = new LinearLayout(a);
        it.setOrientation(LinearLayout.VERTICAL);
        it.setGravity(Gravity.CENTER_HORIZONTAL);
        int dp = UI.dp(a, 4);
        it.setPadding(dp, 0, dp, 0);
        it.setOnClickListener(on);
        FrameLayout head = new FrameLayout(a);
        // round ring, accent if unseen or mine
        GradientDrawable ring2 = new GradientDrawable();
        ring2.setShape(GradientDrawable.OVAL);
        ring2.setColor(0x00000000);
        if (ring) ring2.setStroke(UI.dp(a, 3),
                !unseen && !mine ? 0xFF555555 : UI.ACC);
        else ring2.setStroke(UI.dp(a, 2), 0xFF333333);
        head.setBackground(ring2);
        if (mine) {
            // add-story bubble with a plus icon
            FrameLayout av = new FrameLayout(a);
            av.setBackground(UI.rr(a, UI.ACCD, 28));
            Icons plus = new Icons(a, 0, UI.ACC);
            int pp = UI.dp(a, 15);
            av.setPadding(pp, pp, pp, pp);
            av.addView(plus, new FrameLayout.LayoutParams(-1,
                    -1, Gravity.CENTER));
            FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(
                    UI.dp(a, 56), UI.dp(a, 56), Gravity.CENTER);
            head.addView(av, ap);
        } else {
            // Other authors get a 56 dp avatar inset 5 dp on each side, which centres it in the 66
            // dp ring (5 + 56 + 5).
            View av = UI.chatAvatar(a, aid, name, 56);
            FrameLayout.LayoutParams avP = new FrameLayout.LayoutParams(
                    UI.dp(a, 56), UI.dp(a, 56));
            avP.setMargins(UI.dp(a, 5), UI.dp(a, 5),
                    UI.dp(a, 5), UI.dp(a, 5));
            head.addView(av, avP);
        }
        it.addView(head, new LinearLayout.LayoutParams(
                UI.dp(a, 66), UI.dp(a, 66)));
        // The own item always shows the my_story label instead of the passed name.
        TextView nm = UI.tv(a, mine ? a.getString(R.string.my_story) : name,
                12, 0xFF9A9A9A, false);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setGravity(Gravity.CENTER);
        it.addView(nm, new LinearLayout.LayoutParams(UI.dp(a, 70),
                -2));
        return it;
    }

    // ---- viewer ----
    public static void open(Activity a, String aid) {
        // sequence of authors: me first, then others, starting at aid
        List<String> order = new ArrayList<>();
        // The author order puts the current user first. Authors before aid are skipped, and from
        // aid onward every author's stories are appended. With order [me, A, B] and aid A, the
        // viewer plays A's stories and then B's, and never reaches mine. An aid missing from the
        // order leaves seq empty, and nothing opens.
        order.add(Store.id());
        order.addAll(Store.storyAuthors());
        List<JSONObject> seq = new ArrayList<>();
        boolean start = false;
        for (String x : order) {
            if (x.equals(aid)) start = true;
            if (!start) continue;
            seq.addAll(Store.storiesOf(x));
        }
        if (seq.isEmpty()) return;
        // From here the Viewer holds seq, and askDelete removes entries from it.
        new Viewer(a, seq).start();
    }

    /**
     * Plays a flat list of story JSON objects one at a time inside a full-screen dialog. idx is
     * the position shown, or -1 before the first. start is the elapsed-realtime moment the current
     * story's clock began, and pause/resume shift start by the held time so progress freezes while
     * a finger is down. segs has the same size as seq, with Seg entries only for the current
     * author's stories and null elsewhere.
     */
    public static class Viewer {
        final Activity a;
        final List<JSONObject> seq;
        Dialog dlg;
        FrameLayout stage;
        LinearLayout bars;
        TextView who, views;
        View delete;
        int idx = -1;
        long start, pausedAt;
        boolean paused;
        /**
         * All timing runs on the main looper so tick can touch views directly. The dismiss
         * listener clears every pending post from this handler.
         */
        final Handler h = new Handler(Looper.getMainLooper());
        /**
         * When not paused, computes progress as elapsed time over SHOW. At 1 or more it schedules
         * its next run, which the dismiss listener clears if next closes, and calls next. Below 1
         * it sets and redraws the current segment, guarding against an idx outside segs or a null
         * slot. Reaching the final line schedules another run 40 ms later, which also happens
         * while paused.
         */
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!paused) {
                    long now = SystemClock.elapsedRealtime();
                    float p = (now - start) / (float) SHOW;
                    if (p >= 1f) { h.postDelayed(this, 40); next(); return; }
                    if (idx >= 0 && idx < segs.size() && segs.get(idx) != null) {
                        segs.get(idx).frac = p;
                        segs.get(idx).invalidate();
                    }
                }
                h.postDelayed(this, 40);
            }
        };
        final List<Seg> segs = new ArrayList<>();
        /**
         * Formats the story's ts for the header as hours and minutes in the device locale.
         */
        final SimpleDateFormat tf =
                new SimpleDateFormat("HH:mm", Locale.getDefault());
        public Viewer(Activity a, List<JSONObject> seq) { this.a = a; this.seq = seq; }

        /**
         * Call once after construction. It builds the dialog and shows it, then calls next with
         * idx -1 to display the first story, then posts the first tick.
         */
        public void start() {
            dlg = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout root = new FrameLayout(a);
            root.setBackgroundColor(0xFF000000);
            stage = new FrameLayout(a);
            root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
            // tap left/right + hold-to-pause
            float[] downX = {0};
            long[] downT = {0};
            // Every press pauses. Every release resumes, and a release within 300 ms that moved
            // less than 20 dp counts as a tap: the left 30% of the width goes back, the rest goes
            // forward. With a width of 1000 px, a tap at x 250 calls prev and one at x 400 calls
            // next. Longer holds only pause and resume.
            stage.setOnTouchListener((v, ev) -> {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX[0] = ev.getX(); downT[0] = SystemClock.elapsedRealtime();
                        pause(); return true;
                    case MotionEvent.ACTION_UP:
                        // Resuming before prev or next means show runs unpaused, so the new
                        // story's clock starts normally.
                        resume();
                        if (SystemClock.elapsedRealtime() - downT[0] < 300
                                && Math.abs(ev.getX() - downX[0]) < UI.dp(a, 20)) {
                            if (ev.getX() < v.getWidth() * 0.3f) prev(); else next();
                        }
                        return true;
                    // A cancelled gesture resumes playback without navigating.
                    case MotionEvent.ACTION_CANCEL: resume(); return true;
                }
                return true;
            });
            // top bars + who + close
            LinearLayout top = new LinearLayout(a);
            top.setOrientation(LinearLayout.VERTICAL);
            top.setPadding(UI.dp(a, 10), UI.dp(a, 28),
                    UI.dp(a, 10), UI.dp(a, 10));
            top.setBackgroundColor(0x66000000);
            bars = new LinearLayout(a);
            top.addView(bars, new LinearLayout.LayoutParams(-1,
                    UI.dp(a, 3)));
            LinearLayout head = new LinearLayout(a);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(0, UI.dp(a, 10), 0, 0);
            who = UI.tv(a, "", 16, 0xFFFFFFFF, true);
            head.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
            TextView x = UI.tv(a, "\u2715", 24, 0xFFFFFFFF, true);
            x.setPadding(UI.dp(a, 14), UI.dp(a, 2),
                    UI.dp(a, 4), UI.dp(a, 2));
            x.setOnClickListener(v -> close());
            head.addView(x);
            top.addView(head);
            root.addView(top, new FrameLayout.LayoutParams(-1,
                    -2, Gravity.TOP));
            // bottom: views (mine) / delete (mine)
            LinearLayout bot = new LinearLayout(a);
            bot.setGravity(Gravity.CENTER_VERTICAL);
            bot.setPadding(UI.dp(a, 16), UI.dp(a, 10),
                    UI.dp(a, 16), UI.dp(a, 18));
            bot.setBackgroundColor(0x66000000);
            views = UI.tv(a, "", 16, 0xFFFFFFFF, false);
            bot.addView(views, new LinearLayout.LayoutParams(0, -2, 1));
            delete = UI.tv(a, "\uD83D\uDDD1", 24, 0xFFFFFFFF, false);
            delete.setPadding(UI.dp(a, 14), UI.dp(a, 4),
                    UI.dp(a, 4), UI.dp(a, 4));
            // show sets this row's visibility per story, so delete is reachable only on the user's
            // own stories; askDelete checks ownership again.
            delete.setOnClickListener(v -> askDelete());
            bot.addView(delete);
            root.addView(bot, new FrameLayout.LayoutParams(-1,
                    -2, Gravity.BOTTOM));
            dlg.setContentView(root);
            // Any dismissal, including close and the X button, stops the tick and every pending
            // post, then calls the refresh method of whichever host activity type opened the
            // viewer.
            dlg.setOnDismissListener(x2 -> {
                h.removeCallbacksAndMessages(null);
                // refresh the host screen
                if (a instanceof MainActivity) ((MainActivity) a).refresh();
                else if (a instanceof StoriesActivity) ((StoriesActivity) a).refreshStories();
            });
            dlg.show();
            // idx is still -1 here, so next shows the first entry of seq.
            next();
            h.post(tick);
        }

        /**
         * Displays seq[i] and restarts its clock. Only the stories next to i that share its author
         * get progress bars. With authors [me, me, B, B, B] and i 3, first becomes 2 and last 4,
         * giving three bars: the first full, the other two empty. Stories with a k key show the
         * decoded image from Store.mediaFile plus an optional caption; the rest show centered text
         * on their bg color.
         */
        public void show(int i) {
            idx = i;
            JSONObject s = seq.get(i);
            start = SystemClock.elapsedRealtime();
            // When shown while paused, the pause is restarted from the new start, so a later
            // resume adds only hold time spent on this story, not time carried over from the
            // previous one.
            if (paused) pausedAt = start;
            boolean mine = s.optString("au").equals(Store.id());
            // bars: one per story of same author around
            String au = s.optString("au");
            String sid = s.optString("id");
            bars.removeAllViews();
            segs.clear();
            // Padding segs with nulls to seq's size keeps segs.get(idx) in tick aligned with seq.
            for (int k = 0; k < seq.size(); k++) segs.add(null);
            int first = i, last = i;
            while (first > 0 && seq.get(first - 1).optString("au").equals(au)) first--;
            while (last < seq.size() - 1 && seq.get(last + 1).optString("au").equals(au)) last++;
            for (int k = first; k <= last; k++) {
                Seg sg = new Seg(a);
                sg.frac = k < i ? 1f : 0f;
                segs.set(k, sg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, -1, 1);
                lp.rightMargin = UI.dp(a, 3);
                bars.addView(sg, lp);
            }
            who.setText((mine ? a.getString(R.string.my_story) : Store.display(a, au))
                    + "  \u00B7  " + tf.format(new Date(s.optLong("ts"))));
            // content
            stage.removeAllViews();
            if (s.has("k")) {
                File f = Store.mediaFile(sid);
                // A missing or undecodable file leaves the ImageView empty instead of failing.
                Bitmap bm = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
                ImageView iv = new ImageView(a);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (bm != null) iv.setImageBitmap(bm);
                stage.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            } else {
                // A missing bg falls back to BG[0]. The color is set on stage itself, which is
                // reused across stories, so photo stories reset it to black below.
                stage.setBackgroundColor(s.optInt("bg", BG[0]));
                TextView tx = UI.tv(a, s.optString("text"), 28, 0xFFFFFFFF, true);
                tx.setGravity(Gravity.CENTER);
                tx.setPadding(UI.dp(a, 28), UI.dp(a, 110),
                        UI.dp(a, 28), UI.dp(a, 110));
                stage.addView(tx, new FrameLayout.LayoutParams(-1, -1));
            }
            // For photos, the text value becomes a caption band pinned to the bottom, with 90 dp
            // of bottom padding to clear the bottom row.
            if (s.has("k")) {
                stage.setBackgroundColor(0xFF000000);
                if (!s.optString("text").isEmpty()) {
                    TextView cap = UI.tv(a, s.optString("text"), 20, 0xFFFFFFFF, false);
                    cap.setGravity(Gravity.CENTER);
                    cap.setBackgroundColor(0x88000000);
                    cap.setPadding(UI.dp(a, 20), UI.dp(a, 12),
                            UI.dp(a, 20), UI.dp(a, 90));
                    stage.addView(cap, new FrameLayout.LayoutParams(-1,
                            -2, Gravity.BOTTOM));
                }
            }
            // bottom row: views count (mine) / delete; others get marked seen
            ((View) views.getParent()).setVisibility(mine ? View.VISIBLE : View.GONE);
            // Own stories show the number of entries in their vw object, or 0 when it is absent.
            // Other people's stories are reported through Store.storySeen and Net.storySeen only
            // when their seen value is not 1.
            if (mine) {
                JSONObject vw = s.optJSONObject("vw");
                views.setText("\uD83D\uDC41 " + (vw != null ? vw.length() : 0));
            } else if (s.optInt("seen") != 1) {
                Store.storySeen(sid);
                Net.storySeen(au, sid);
            }
        }

        public void next() {
            // Past the last story the viewer closes instead of wrapping around.
            if (idx + 1 >= seq.size()) { close(); return; }
            show(idx + 1);
        }

        /**
         * On the first story, prev restarts it rather than leaving the viewer.
         */
        public void prev() { show(Math.max(0, idx - 1)); }

        /**
         * Repeated calls keep the first pausedAt, so a second pause does not lose time already
         * held.
         */
        public void pause() {
            if (!paused) { paused = true; pausedAt = SystemClock.elapsedRealtime(); }
        }

        public void resume() {
            if (paused) {
                paused = false;
                // Shifts start forward by the hold time. A story paused 2000 ms in and held for
                // 1500 ms resumes at 2000 ms of progress, about 0.33 of SHOW.
                start = start + (SystemClock.elapsedRealtime() - pausedAt);
            }
        }

        /**
         * Acts only on an in-range story by the current user, and pauses the clock while the
         * confirm dialog is up. After confirming, the story is removed from seq, so idx now points
         * at the story that followed; if none follows, the viewer closes. Cancelling or dismissing
         * resumes through the dismiss listener, and a second resume does nothing.
         */
        public void askDelete() {
            if (idx < 0 || idx >= seq.size()) return;
            JSONObject s = seq.get(idx);
            if (!s.optString("au").equals(Store.id())) return;
            pause();
            new AlertDialog.Builder(a).setMessage(R.string.story_delete)
                    .setPositiveButton(R.string.delete, (dd, w) -> {
                        Net.deleteStory(s.optString("id"));
                        seq.remove(idx);
                        resume();
                        if (seq.isEmpty() || idx >= seq.size()) close(); else show(idx);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener(dd2 -> resume())
                    .show();
        }

        /**
         * Only dismisses the dialog; cleanup and the host refresh happen in the dismiss listener
         * set in start.
         */
        public void close() {
            if (dlg != null && dlg.isShowing()) dlg.dismiss();
        }
    }

    /**
     * One progress bar: a translucent full-width rounded track with a white fill over frac of the
     * width, clamped to 0..1. A 600 px bar at frac 0.5 fills 300 px. Half the height is used as
     * the corner radius, giving pill-shaped ends.
     */
    public static class Seg extends View {
        /**
         * Written by show and tick; onDraw reads it, so writers call invalidate to redraw.
         */
        float frac;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Seg(Context c) { super(c); }

        @Override
        public void onDraw(Canvas cv) {
            float r = getHeight() / 2f;
            p.setColor(0x55FFFFFF);
            cv.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, p);
            p.setColor(0xFFFFFFFF);
            cv.drawRoundRect(new RectF(0, 0,
                    getWidth() * Math.max(0, Math.min(1, frac)), getHeight()), r, r, p);
        }
    }
}
