/*
 * Builds and shows a full-screen dimmed dialog for acting on one message: an optional pill of
 * quick reactions with an expand button that opens a tabbed emoji grid, and below it a vertical
 * list of labelled actions. Touches on the pill are tracked by hand through hit, lift and lower,
 * so a finger can slide across cells before lifting. Emoji picks from the pill or grid pass
 * through remember, which reorders the rx_recent value that recent reads to fill tab 0. Every pick
 * or action dismisses the dialog first and then reports through Cb. The single-element arrays let
 * the listener lambdas share and change state such as the open flag and the selected tab.
 */
package com.prirorio.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Message menu: a row of quick reactions with an expandable emoji grid, above a list of actions. */
class MsgMenu {
    /**
     * react receives the emoji string picked from the pill or the grid, and act receives the acts
     * entry paired with a tapped label; the dialog has always been dismissed before either is
     * called.
     */
    public interface Cb { void act(int act); void react(String emoji); }

    /** emoji categories; index 0 is the recent tab, filled from {@link #recent()} */
    static final String[][] CATS = {
        null,
        {"\ud83d\ude00", "\ud83d\ude03", "\ud83d\ude04", "\ud83d\ude01", "\ud83d\ude06", "\ud83d\ude05",
            "\ud83e\udd23", "\ud83d\ude02", "\ud83d\ude42", "\ud83d\ude09", "\ud83d\ude0a", "\ud83d\ude07",
            "\ud83e\udd70", "\ud83d\ude0d", "\ud83e\udd29", "\ud83d\ude18", "\ud83d\ude0b", "\ud83d\ude1b",
            "\ud83d\ude1c", "\ud83e\udd2a", "\ud83d\ude0e", "\ud83e\udd13", "\ud83e\udd73", "\ud83e\udd17",
            "\ud83e\udd14", "\ud83e\udd2d", "\ud83e\udee1", "\ud83d\ude10", "\ud83d\ude36", "\ud83d\ude44",
            "\ud83d\ude0f", "\ud83d\ude34", "\ud83d\ude2e", "\ud83d\ude32", "\ud83d\ude33", "\ud83e\udd7a",
            "\ud83d\ude22", "\ud83d\ude2d", "\ud83d\ude31", "\ud83d\ude16", "\ud83d\ude1e", "\ud83d\ude24",
            "\ud83d\ude21", "\ud83e\udd2c", "\ud83e\udd2f", "\ud83e\udd75", "\ud83e\udd76", "\ud83d\ude08",
            "\ud83d\udc7f", "\ud83d\udc80", "\ud83e\udd21", "\ud83d\udc7b", "\ud83d\udc7d", "\ud83e\udd16",
            "\ud83d\udca9", "\ud83d\ude48", "\ud83d\ude49", "\ud83d\ude4a"},
        {"\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\udc4f", "\ud83d\ude4c", "\ud83d\udc50", "\ud83e\udd1d",
            "\ud83d\ude4f", "\ud83d\udcaa", "\ud83d\udc4c", "\ud83e\udd0c", "\ud83e\udd1e", "\u270c\ufe0f",
            "\ud83e\udd1f", "\ud83e\udd18", "\ud83d\udc4b", "\ud83e\udd1a", "\u270b", "\ud83d\udd90\ufe0f",
            "\ud83e\udef6", "\ud83e\udef0", "\u261d\ufe0f", "\ud83d\udc46", "\ud83d\udc47", "\ud83d\udc48",
            "\ud83d\udc49", "\u270a", "\ud83d\udc4a", "\ud83e\udd1b", "\ud83e\udd1c", "\ud83d\udd95", "\u270d\ufe0f",
            "\ud83d\udc85", "\ud83d\udc40", "\ud83d\udc41\ufe0f", "\ud83e\udde0", "\ud83e\udec0", "\ud83d\udc45",
            "\ud83d\udc8b"},
        {"\u2764\ufe0f", "\ud83e\udde1", "\ud83d\udc9b", "\ud83d\udc9a", "\ud83d\udc99", "\ud83d\udc9c",
            "\ud83d\udda4", "\ud83e\udd0d", "\ud83e\udd0e", "\ud83d\udc94", "\u2764\ufe0f\u200d\ud83d\udd25",
            "\ud83d\udc95", "\ud83d\udc9e", "\ud83d\udc93", "\ud83d\udc97", "\ud83d\udc96", "\ud83d\udc98",
            "\ud83d\udc9d", "\ud83d\udcaf", "\ud83d\udca2", "\ud83d\udca5", "\ud83d\udcab", "\ud83d\udca6",
            "\ud83d\udca8", "\ud83d\udd25", "\u2728", "\u2b50", "\ud83c\udf1f", "\u26a1", "\ud83c\udf89",
            "\ud83c\udf8a", "\ud83c\udfc6", "\ud83e\udd47", "\u2705", "\u274c", "\u2753", "\u2757", "\u203c\ufe0f",
            "\u26a0\ufe0f", "\ud83d\udeab"},
        {"\ud83d\udc36", "\ud83d\udc31", "\ud83d\udc2d", "\ud83d\udc39", "\ud83d\udc30", "\ud83e\udd8a",
            "\ud83d\udc3b", "\ud83d\udc3c", "\ud83d\udc28", "\ud83d\udc2f", "\ud83e\udd81", "\ud83d\udc2e",
            "\ud83d\udc37", "\ud83d\udc38", "\ud83d\udc35", "\ud83d\udc14", "\ud83d\udc27", "\ud83d\udc26",
            "\ud83e\udd84", "\ud83d\udc1d", "\ud83e\udd8b", "\ud83d\udc22", "\ud83d\udc0d", "\ud83d\udc19",
            "\ud83d\udc2c", "\ud83d\udc33", "\ud83c\udf39", "\ud83c\udf38", "\ud83c\udf3b", "\ud83c\udf32",
            "\ud83c\udf0d", "\ud83c\udf19", "\u2600\ufe0f", "\ud83c\udf08", "\u2744\ufe0f", "\ud83c\udf4e",
            "\ud83c\udf4c", "\ud83c\udf53", "\ud83c\udf55", "\ud83c\udf54", "\ud83c\udf2d", "\ud83c\udf5f",
            "\ud83c\udf7f", "\ud83c\udf7a", "\ud83c\udf7e", "\ud83e\udd42", "\u2615", "\ud83c\udf82"},
        {"\ud83c\udf81", "\ud83c\udf88", "\ud83c\udfae", "\ud83c\udfb5", "\ud83c\udfa7", "\ud83d\udcf1",
            "\ud83d\udcbb", "\ud83d\udcf7", "\ud83d\udca1", "\ud83d\udcb0", "\ud83d\udc8e", "\ud83d\udd11",
            "\ud83d\udd12", "\ud83d\udd14", "\ud83d\udccc", "\ud83d\udcce", "\u270f\ufe0f", "\ud83d\udcd6", "\u26bd",
            "\ud83c\udfc0", "\ud83d\ude97", "\u2708\ufe0f", "\ud83d\ude80", "\ud83c\udfe0", "\u231b", "\ud83d\uddff",
            "\ud83c\udf84", "\ud83c\udf83", "\ud83e\udde8", "\ud83e\udea9", "\ud83c\udf40", "\ud83e\udd21"},
    };
    /**
     * Tab i selects CATS[i] through showCategory, so TABS and CATS must keep the same length and
     * order (six entries each); tab 0 pairs with the null slot, which showCategory never reads.
     */
    static final String[] TABS = {"\ud83d\udd52", "\ud83d\ude00", "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\udc36",
        "\ud83c\udf81"};

    /** the cell under x, or -1 when y strays too far above or below the row */
    public static int hit(View row, View[] cells, float x, float y) {
        // the finger may drift 1.5 row heights above or 2 below before it leaves the row
        if (y < -row.getHeight() * 1.5f || y > row.getHeight() * 2f) return -1;
        // Cells are scanned left to right, each with 2 px of slack on both sides, and the first
        // match wins. Because getLeft and getRight are in the row's frame, x must be row-relative,
        // as MotionEvent.getX is for the row's own listener. Example: with row height 100, y =
        // -120 still hits, y = -160 returns -1, and an x that falls in a gap wider than the slack
        // also returns -1.
        for (int i = 0; i < cells.length; i++)
            if (x >= cells[i].getLeft() - 2 && x <= cells[i].getRight() + 2) return i;
        return -1;
    }

    /** puts a lifted cell back at rest — the inverse of {@link #lift} */
    public static void lower(View c) {
        // Cancelling first stops a running lift animation from continuing to push the cell up
        // against this one.
        c.animate().cancel();
        // Depth is dropped at once rather than animated, so the cell falls back behind its
        // neighbours as soon as it starts shrinking.
        c.setTranslationZ(0);
        c.animate().scaleX(1.0f).scaleY(1.0f).translationY(0f).setStartDelay(0).setDuration(140)
            .setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Raises a cell above its neighbours by setting translationZ, then grows it to 1.6x and moves
     * it up with an overshoot; any animation already running is cancelled first so a pending lower
     * cannot undo the lift.
     */
    public static void lift(Activity a, View c) {
        c.animate().cancel();
        c.setTranslationZ(UI.dp(a, 10));
        c.animate().scaleX(1.6f).scaleY(1.6f).translationY(-UI.dp(a, 26)).setStartDelay(0).setDuration(220)
            .setInterpolator(new OvershootInterpolator(2.5f)).start();
    }

    /** recently used emoji first, topped up from the default set to at most 35 */
    public static List<String> recent() {
        // Example: if the stored value is "A|B", out begins [A, B]. An empty value splits to [""],
        // which the isEmpty check skips, so out starts empty.
        List<String> out = new ArrayList<>();
        for (String e : Store.s("rx_recent", "").split("\\|")) if (!e.isEmpty() && out.size() < 35) out.add(e);
        // Fills the remaining slots up to 35 from ChatActivity.EMO in its own order, skipping any
        // entry already present, so recent picks keep the front positions.
        for (String e : ChatActivity.EMO) if (out.size() < 35 && !out.contains(e)) out.add(e);
        return out;
    }

    /** moves a pick to the front of the recent list, which keeps at most 24 entries */
    public static void remember(String emo) {
        // The new pick always goes first. Example: stored "x|y|z" and pick y gives "y|x|z", and a
        // first pick with nothing stored gives just "y". Older entries past 24 in total are
        // dropped.
        List<String> ks = new ArrayList<>();
        ks.add(emo);
        for (String e : Store.s("rx_recent", "").split("\\|"))
            if (!e.isEmpty() && !e.equals(emo) && ks.size() < 24) ks.add(e);
        Store.ps("rx_recent", TextUtils.join("|", ks));
    }

    /** fills the grid with the selected category and highlights its tab */
    static void showCategory(List<String> shown, int[] sel, BaseAdapter adapter, GridView grid,
                             TextView[] tabViews, Activity a) {
        // shown is the list the grid adapter reads, so it is refilled in place and never replaced.
        shown.clear();
        int cat = sel[0];
        // Tab 0 is rebuilt from recent() on every visit, because CATS[0] is null and would throw
        // in the loop below.
        if (cat == 0) {
            shown.addAll(recent());
        } else {
            for (String e : CATS[cat]) shown.add(e);
        }
        // The adapter must be notified after the refill, or the GridView keeps drawing the old
        // count and cells.
        adapter.notifyDataSetChanged();
        // Scrolls back to the first row so a new category never opens partway down.
        grid.setSelection(0);
        for (int i = 0; i < tabViews.length; i++)
            tabViews[i].setBackground(i == sel[0] ? UI.rr(a, 0xFF343434, 14) : null);
    }

    /**
     * labels and acts are parallel lists, so label i reports acts.get(i). The reaction pill and
     * grid are built only when withReactions is true, and mine aligns everything to the end edge rather
     * than the start edge.
     */
    public static void show(Activity a, boolean mine, boolean withReactions, String[] RX, List<String> labels,
                            List<Integer> acts, Cb result) {
        // The translucent, title-less theme lets the dim root below cover the activity while still
        // showing it through.
        Dialog d = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);

        FrameLayout root = new FrameLayout(a);
        // A tap anywhere on the dim backdrop that no child consumes closes the menu.
        root.setBackgroundColor(0xB3000000);
        root.setClipChildren(false);
        root.setOnClickListener(v -> d.dismiss());

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        col.setClipToPadding(false);
        // Gravity here lines up the card, the dots and the action list on the same side as the
        // column's own frame gravity.
        col.setGravity(mine ? Gravity.END : Gravity.START);
        int ed = UI.dp(a, 16);
        FrameLayout.LayoutParams pcol = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            (mine ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        pcol.setMargins(ed, ed, ed, ed);
        root.addView(col, pcol);

        // the action list; it goes below the reaction card and fades out while the emoji grid is open
        LinearLayout actions = new LinearLayout(a);

        if (withReactions) {
            // reaction pill: cells sized to fit the screen width, then the expand button
            int cn = RX.length;
            int sw = a.getResources().getDisplayMetrics().widthPixels;
            int ecap = UI.dp(a, 40), cap = UI.dp(a, 46);
            int pad = UI.dp(a, 8), pad2 = pad * 2;
            // Each reaction cell is capped at cap but shrinks to fit the width. Example: sw =
            // 1000, ed = 40, pad2 = 40, ecap = 100, the 4dp gap = 10 and cn = 6 give (1000 - 80 -
            // 40 - 100 - 10) / 6 = 128, so ec = min(cap, 128). If cap is 115, ec is 115.
            int ec = Math.min(cap, (sw - ed * 2 - pad2 - ecap - UI.dp(a, 4)) / cn);
            // The row width is exactly the cells, the padding, the gap and the expand button. With
            // the numbers above, rw = 10 + (6 * 115 + 40) + 100 = 840.
            int rw = UI.dp(a, 4) + (cn * ec + pad2) + ecap;
            final LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(UI.rr(a, UI.CARD, 30));
            card.setClipChildren(false);
            card.setClipToPadding(false);
            card.setClickable(true); // swallow taps so they never reach the dim outside dismiss
            card.setElevation(UI.dp(a, 6));
            final LinearLayout mr = new LinearLayout(a);
            mr.setOrientation(LinearLayout.HORIZONTAL);
            mr.setGravity(Gravity.CENTER_VERTICAL);
            mr.setPadding(pad, UI.dp(a, 6), pad, UI.dp(a, 6));
            mr.setClipChildren(false);
            mr.setClipToPadding(false);
            mr.setClickable(true);
            // The row gets the fixed width rw, so the grid, tabs and card below can all reuse rw
            // and line up with it.
            card.addView(mr, new LinearLayout.LayoutParams(rw, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The extra slot holds the expand button, so hit and the touch listener treat index cn
            // as the toggle and 0..cn-1 as RX entries.
            final View[] cells = new View[cn + 1];
            for (int i = 0; i < cn; i++) {
                TextView e = new TextView(a);
                e.setText(Icons.rich(a, RX[i])); e.setTextColor(0xFFFFFFFF); e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                e.setGravity(Gravity.CENTER); e.setIncludeFontPadding(false);
                mr.addView(e, new LinearLayout.LayoutParams(ec, ec));
                cells[i] = e;
            }
            // gray expand button with a chevron
            FrameLayout plus = new FrameLayout(a);
            plus.setBackground(UI.rr(a, 0xFF2C2C2C, 20));
            final Chevron chev = new Chevron(a);
            plus.addView(chev, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(ecap, ecap);
            lpp.leftMargin = UI.dp(a, 4);
            mr.addView(plus, lpp);
            cells[cn] = plus;

            // gh is the grid's full open height; the toggle animates between 0 and this value.
            final int gh = UI.dp(a, 300);
            final LinearLayout grid = new LinearLayout(a);
            grid.setOrientation(LinearLayout.VERTICAL);
            grid.setVisibility(View.GONE);
            LinearLayout tabs = new LinearLayout(a);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            tabs.setGravity(Gravity.CENTER);
            tabs.setPadding(pad, 0, pad, UI.dp(a, 4));
            final android.widget.GridView gv = new android.widget.GridView(a);
            // Seven columns fill the row width minus its side padding. With rw = 840 and pad2 =
            // 40, gcell = 800 / 7 = 114 by integer division, so up to 6 px of slack is left
            // unused.
            final int gcell = (rw - pad2) / 7; // square cells
            gv.setNumColumns(7); gv.setColumnWidth(gcell); gv.setStretchMode(android.widget.GridView.NO_STRETCH);
            gv.setVerticalScrollBarEnabled(false); gv.setSelector(android.R.color.transparent);
            gv.setPadding(pad, 0, pad, UI.dp(a, 8)); gv.setClipToPadding(false);
            grid.addView(tabs, new LinearLayout.LayoutParams(rw, UI.dp(a, 40)));
            // The weight makes the GridView take whatever height the animated parent has left
            // after the 40dp tab strip, so it scrolls inside the grid at any height.
            grid.addView(gv, new LinearLayout.LayoutParams(rw, 0, 1));
            // the grid starts at height 0 and is animated open by the expand button
            card.addView(grid, new LinearLayout.LayoutParams(rw, 0));

            // shown is shared by the adapter, showCategory and the item click listener, so the
            // index clicked always matches the list that was drawn.
            final java.util.ArrayList<String> shown = new java.util.ArrayList<>();
            final android.widget.BaseAdapter adp = new android.widget.BaseAdapter() {
                public int getCount() { return shown.size(); }
                public Object getItem(int i) { return shown.get(i); }
                public long getItemId(int i) { return i; }
                // Recycled views are reused and only their text changes; new ones get fixed
                // gcell-square layout params so the rows stay square.
                @Override public View getView(int i, View v, ViewGroup p) {
                    TextView e = (TextView) v;
                    if (e == null) { e = new TextView(a); e.setTextColor(0xFFFFFFFF); e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        e.setGravity(Gravity.CENTER); e.setIncludeFontPadding(false);
                        e.setLayoutParams(new android.widget.AbsListView.LayoutParams(gcell, gcell)); }
                    e.setText(Icons.rich(a, shown.get(i)));
                    return e;
                }
            };
            gv.setAdapter(adp);
            final TextView[] tabViews = new TextView[TABS.length];
            // The one-element arrays let the lambdas below read and write the selected tab and
            // reach the refill runnable.
            final int[] sel = {0};
            // Class id 0 makes this runnable call showCategory with exactly these six values, in
            // this order.
            final Runnable[] showCat = {new MsgMenuCategoryTask(shown, sel, adp, gv, tabViews, a, 0)};
            for (int i = 0; i < TABS.length; i++) {
                TextView tb = new TextView(a);
                tb.setText(Icons.rich(a, TABS[i])); tb.setTextColor(0xFFFFFFFF); tb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tb.setGravity(Gravity.CENTER); tb.setIncludeFontPadding(false);
                final int ti = i;
                // A tab click records its index and refills the grid, which also moves the tab
                // highlight.
                tb.setOnClickListener(v -> { sel[0] = ti; showCat[0].run(); });
                tabViews[i] = tb;
                tabs.addView(tb, new LinearLayout.LayoutParams(0, UI.dp(a, 36), 1));
            }
            gv.setOnItemClickListener((p, v, i, id) -> {
                final String em = shown.get(i);
                // It is remembered before the pop animation starts, so the pick is stored even if
                // the end action never runs.
                MsgMenu.remember(em); // remember it for the recent tab
                // the picked emoji pops, then the menu closes and sends it
                v.animate().scaleX(1.7f).scaleY(1.7f).setDuration(110).setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> { d.dismiss(); result.react(em); })
                    .start();
            });

            // Kept in an array so the toggle lambda can flip it between runs.
            final boolean[] open = {false};
            final Runnable toggle = () -> {
                // wasOpen and nowOpen are fixed for this run, so the end actions below act on this
                // toggle's direction and not on a later one.
                boolean wasOpen = open[0];
                boolean nowOpen = !wasOpen;
                open[0] = nowOpen;
                // Opening always resets to the recent tab and refills it, and makes the grid
                // visible before its height grows from 0.
                if (!wasOpen) {
                    sel[0] = 0;
                    showCat[0].run();
                    grid.setVisibility(View.VISIBLE);
                }
                chev.animate().rotation(wasOpen ? 0f : 180f).setDuration(220).start();
                // The action list fades out while the grid opens and back in while it closes; its
                // end action sets GONE only after opening, so it stops taking space under the
                // grid.
                actions.animate().alpha(wasOpen ? 1f : 0f).setDuration(160)
                    .withEndAction(() -> actions.setVisibility(nowOpen ? View.GONE : View.VISIBLE)).start();
                // On closing, the list is made visible at once, so the fade from alpha 0 back to 1
                // can be seen.
                if (wasOpen) actions.setVisibility(View.VISIBLE);
                // grow or shrink the grid between 0 and its full height, fading with it
                ValueAnimator anim = ValueAnimator.ofInt(wasOpen ? gh : 0, wasOpen ? 0 : gh);
                anim.setDuration(260);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.addUpdateListener(va -> {
                    ViewGroup.LayoutParams lp = grid.getLayoutParams();
                    lp.height = (Integer) va.getAnimatedValue();
                    grid.setLayoutParams(lp);
                    // Alpha tracks height as a fraction of gh; for example, at 150 of gh = 300 the
                    // grid is drawn at 0.5.
                    grid.setAlpha((float) ((Integer) va.getAnimatedValue()).intValue() / gh);
                });
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only a closing run hides the grid at the end, so a collapsed grid takes
                        // no space.
                        if (!nowOpen) grid.setVisibility(View.GONE);
                    }
                });
                anim.start();
            };

            // lifted holds the cell currently lifted under the finger, and -1 means none.
            final int[] lifted = {-1};
            mr.setOnTouchListener((v, ev) -> {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        // Moving onto a new cell lowers the old one and lifts the new one; staying
                        // on the same cell changes nothing, so no animation restarts.
                        int i = hit(mr, cells, ev.getX(), ev.getY());
                        if (i != lifted[0]) {
                            if (lifted[0] >= 0) lower(cells[lifted[0]]);
                            if (i >= 0) lift(a, cells[i]);
                            lifted[0] = i;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // The lifted index is taken and cleared first, so a later event cannot act
                        // on the same cell twice.
                        int i = lifted[0];
                        lifted[0] = -1;
                        if (i < 0) break;
                        final View c = cells[i];
                        c.animate().cancel();
                        // The expand button is put back at rest rather than popped, and it opens
                        // or closes the grid without closing the dialog.
                        if (i == cn) { lower(c); toggle.run(); break; } // the expand button toggles the grid
                        // A reaction pops larger and higher, then the dialog closes, the emoji is
                        // moved to the front of the recent list and it is reported.
                        c.animate().scaleX(1.9f).scaleY(1.9f).translationY(-UI.dp(a, 34)).setDuration(110)
                            .setInterpolator(new DecelerateInterpolator())
                            .withEndAction(() -> { d.dismiss(); remember(RX[i]); result.react(RX[i]); })
                            .start();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        int i = lifted[0];
                        if (i >= 0) lower(cells[i]);
                        lifted[0] = -1;
                        break;
                    }
                }
                // Every event is consumed, so the row keeps receiving the MOVE and UP events of a
                // gesture that started on it, and taps never reach the dim backdrop.
                return true;
            });

            card.setAlpha(0f); card.setScaleX(0.7f); card.setScaleY(0.7f);
            // The card grows out from its aligned edge (right edge, rw, when mine; otherwise 0),
            // at about the height of the reaction row.
            card.setPivotX(mine ? rw : 0); card.setPivotY(ec * 1.2f);
            card.animate().alpha(1).scaleX(1).scaleY(1).setDuration(180).start();
            for (int i = 0; i < cn + 1; i++) {
                View c = cells[i];
                c.setScaleX(0); c.setScaleY(0); c.setTranslationY(UI.dp(a, 18));
                // Cells pop in one after another, 45 ms apart after a 60 ms lead; cell 0 starts at
                // 60 ms and, with cn = 6, the expand button starts at 330 ms.
                c.animate().scaleX(1).scaleY(1).translationY(0).setStartDelay(60 + i * 45).setDuration(320)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
            }
            col.addView(card, new LinearLayout.LayoutParams(-2, -2));

            // a tail of two dots under the card: a 12dp dot, then a 7dp dot
            LinearLayout dots = new LinearLayout(a);
            dots.setOrientation(LinearLayout.VERTICAL);
            dots.setGravity(mine ? Gravity.END : Gravity.START);
            View bigv = new View(a); bigv.setBackground(UI.rr(a, UI.CARD, 10));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(UI.dp(a, 12), UI.dp(a, 12));
            bp.setMargins(UI.dp(a, 28), UI.dp(a, 2), UI.dp(a, 28), 0);
            dots.addView(bigv, bp);
            View smallv = new View(a); smallv.setBackground(UI.rr(a, UI.CARD, 10));
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(UI.dp(a, 7), UI.dp(a, 7));
            sp2.setMargins(UI.dp(a, 33), UI.dp(a, 2), UI.dp(a, 33), UI.dp(a, 6));
            dots.addView(smallv, sp2);
            col.addView(dots, new LinearLayout.LayoutParams(-2, -2));
        }

        // ── vertical action list below the reaction row ──
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setBackground(UI.rr(a, UI.CARD, 24));
        actions.setPadding(0, UI.dp(a, 6), 0, UI.dp(a, 6));
        actions.setElevation(UI.dp(a, 6));
        actions.setClickable(true); // consume taps on the card frame so they don't dismiss
        TypedValue ripple = new TypedValue();
        // Resolves the theme's selectable background, so each action row shows the platform press
        // feedback.
        a.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        for (int i = 0; i < labels.size(); i++) {
            int act = acts.get(i);
            TextView item = new TextView(a);
            // Action code 5 is drawn in red; all others are white.
            item.setTextColor(act == 5 ? 0xFFFF4D4D : 0xFFFFFFFF);
            item.setText(Icons.rich(a, labels.get(i)));
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(UI.dp(a, 20), UI.dp(a, 14), UI.dp(a, 28), UI.dp(a, 14));
            item.setMinWidth(UI.dp(a, 230));
            item.setBackgroundResource(ripple.resourceId);
            // The dialog is dismissed before the callback, so the callback can open other UI
            // without this menu still on top.
            item.setOnClickListener(v -> { d.dismiss(); result.act(act); });
            actions.addView(item);
        }
        col.addView(actions, new LinearLayout.LayoutParams(-2, -2));

        // the action list rises in after the reaction card
        actions.setAlpha(0f); actions.setTranslationY(UI.dp(a, 24));
        // The 120 ms delay lets the reaction card, which fades in over 180 ms, lead the list.
        actions.animate().alpha(1).translationY(0).setStartDelay(120).setDuration(220)
            .setInterpolator(new DecelerateInterpolator()).start();

        d.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        // A touch outside the window also cancels, besides the backdrop's own click dismiss.
        d.setCanceledOnTouchOutside(true);
        d.show();
        Window w = d.getWindow();
        // Forces the window to full width and height after show, so the dim root covers the whole
        // screen and not only its content.
        if (w != null) w.setLayout(-1, -1);
    }

    /** the downward chevron drawn on the expand button; it is rotated while the emoji grid is open */
    public static class Chevron extends View {
        /**
         * One Paint is created per view and reused on every draw.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Chevron(Context c) {
            super(c);
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(0xFFD0D0D0); p.setStrokeWidth(UI.dp(c, 2.5f));
        }
        @Override public void onDraw(Canvas cv) {
            // The stroke forms a V pointing down with half-width 1.6s. Example: a 100 x 100 view
            // has s = 16 and draws (24.4, 37.2) to (50, 62.8) to (75.6, 37.2). The toggle rotates
            // it 180 degrees so it points up while the grid is open.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, s = getWidth() * 0.16f;
            Path pa = new Path();
            pa.moveTo(cx - s * 1.6f, cy - s * 0.8f);
            pa.lineTo(cx, cy + s * 0.8f);
            pa.lineTo(cx + s * 1.6f, cy - s * 0.8f);
            cv.drawPath(pa, p);
        }
    }
}
