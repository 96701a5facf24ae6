/*
 * A screen that searches for people in two ways: typing filters the locally stored people by ID
 * prefix, and the button asks the server to look up an exact e-mail address. Both paths draw into
 * the same list and status line, so whichever runs last replaces the other's output. onCreate
 * connects the text watcher to show and starts reload, which refreshes the people store on a
 * worker thread and then runs show again. Each card's write button records the person and, once a
 * contact exists, opens a chat and closes this screen.
 */
package com.prirorio.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Find people by their ID among known people, or by e-mail via {@link Conn#lookup}. */
public class FindActivity extends BaseAct {
    /**
     * The query field, result container and status line are shared by both search paths.
     */
    EditText q; LinearLayout list; TextView status;
    /**
     * Volatile because it is cleared on the refresh thread and read on the UI thread.
     */
    volatile boolean loading;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(UI.BG);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this, 16); col.setPadding(p, p, p, p);
        col.addView(UI.header(this, getString(R.string.find_by_id)));

        q = new IncogEdit(this);
        q.setHint(R.string.find_hint); q.setSingleLine(true); q.setTextSize(18); q.setTextColor(0xFFFFFFFF);
        q.setBackground(UI.rr(this, 0xFF111111, 28));
        q.setPadding(UI.dp(this,20), UI.dp(this,14), UI.dp(this,20), UI.dp(this,14));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2); ep.topMargin = UI.dp(this, 12); ep.bottomMargin = UI.dp(this, 8);
        col.addView(q, ep);

        View fb = UI.btn(this, getString(R.string.nx_find_phone), false);
        col.addView(fb, new LinearLayout.LayoutParams(-1, UI.dp(this, 48)));
        fb.setOnClickListener(v -> onFindClick(v));

        status = UI.tv(this, "", 14, 0xFF9A9A9A, false);
        status.setPadding(UI.dp(this,6), UI.dp(this, 8), 0, UI.dp(this, 8));
        col.addView(status);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        col.addView(list);
        TextView note = UI.tv(this, getString(R.string.find_note), 13, 0xFF9A9A9A, false);
        note.setPadding(UI.dp(this, 6), UI.dp(this, 16), UI.dp(this, 6), 0);
        col.addView(note);

        sv.addView(col); setContentView(sv);
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
            public void onTextChanged(CharSequence a, int b, int c, int d) {}
            // Every edit runs the local filter again, which replaces any e-mail results on screen.
            public void afterTextChanged(Editable e) { show(); }
        });
        // show runs first so the status line is set at once; reload then refreshes the data and
        // calls show again.
        show(); reload();
    }

    private void onFindClick(View v) { emailSearch(); }

    /** E-mail lookup on the server — finds a person by their e-mail address. */
    public void emailSearch() {
        String e = q.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        if (!e.matches("[^@\\s,;<>\"]+@[^@\\s,;<>\"]+\\.[^@\\s,;<>\"]{2,}")) { status.setText(R.string.nx_email_bad); return; }
        status.setText("⏳  " + getString(R.string.searching));
        list.removeAllViews();
        // The network call runs off the UI thread, and the results are posted back because views
        // may only be touched there.
        new Thread(() -> {
            JSONArray found = Conn.lookup(Collections.singletonList(e));
            runOnUiThread(() -> showResults(found));
        }).start();
    }

    private void showResults(JSONArray a) {
        list.removeAllViews();
        // A null result from lookup counts as a failed request and is shown as the network error.
        if (a == null) { status.setText(R.string.nx_net); return; }
        int n = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i); if (o == null) continue;
            String id = o.optString("id");
            if (id.equals(Store.id())) continue; // never list yourself
            try {
                // Copies only the fields that item and the write button read; n defaults to "?",
                // and the empty bio means no bio line is drawn.
                list.addView(item(new JSONObject().put("id", id).put("sp", o.optString("sp")).put("dh", o.optString("dh"))
                        .put("dt", o.optLong("dt")).put("n", o.optString("n","?")).put("bio", "")));
                // Counts only the cards that were actually added, because a put that throws skips
                // its entry.
                n++;
            } catch (Exception ignored) {}
        }
        status.setText(n == 0 ? getString(R.string.find_none) : "");
    }

    public void reload() {
        // Ignores the call while a refresh is already running.
        if (loading) return;
        loading = true; status.setText("⏳  " + getString(R.string.searching));
        // loading is cleared before show is posted, so that run of show writes the final status
        // instead of the searching text.
        new Thread(() -> { Net.peopleRefresh(); loading = false; runOnUiThread(this::show); }).start();
    }

    public void show() {
        String text = q.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        // Spaces are removed so that an ID typed in groups still matches; "ab12 cd34" becomes
        // "ab12cd34".
        String qv = text.replace(" ", "");
        list.removeAllViews();
        // With fewer than six characters after removing spaces, nothing is listed; the status
        // shows the searching text during a refresh and the too-short hint otherwise.
        if (qv.length() < 6) { status.setText(loading ? "⏳  " + getString(R.string.searching) : getString(R.string.find_short)); return; }
        JSONObject all = Store.people();
        java.util.ArrayList<JSONObject> hits = new java.util.ArrayList<>();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject o = all.optJSONObject(it.next()); if (o == null) continue;
            String id = o.optString("id");
            // The prefix match ignores case on the stored id, because the query was already
            // lower-cased.
            if (!id.equals(Store.id()) && id.toLowerCase(java.util.Locale.ROOT).startsWith(qv)) hits.add(o);
        }
        // Caps the list at 20 cards: n is incremented before the break, so the 21st hit ends the
        // loop; cards follow the order in which the store's keys iterate.
        int n = 0; for (JSONObject o : hits) { if (n++ >= 20) break; list.addView(item(o)); }
        // During a refresh the searching text stays; the final status comes from the show call
        // that reload posts.
        if (!loading) status.setText(hits.isEmpty() ? getString(R.string.find_none) : "");
    }

    /** Result card: avatar, name, optional bio, ID, and a write button. */
    public View item(JSONObject pd) {
        String id = pd.optString("id"); String nick = pd.optString("n", "?");
        LinearLayout card = UI.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        int p = UI.dp(this, 14); card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.bottomMargin = UI.dp(this, 10); card.setLayoutParams(cp);

        LinearLayout.LayoutParams av = new LinearLayout.LayoutParams(UI.dp(this,52), UI.dp(this,52)); av.rightMargin = UI.dp(this,12);
        card.addView(UI.avatar(this, nick, 52, false, false), av);

        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
        info.addView(UI.tv(this, nick, 18, 0xFFFFFFFF, true));
        String bio = pd.optString("bio", "");
        // The bio line appears only when the bio is non-empty; e-mail results always pass an empty
        // bio.
        if (!bio.isEmpty()) info.addView(UI.tv(this, bio, 14, 0xFF9A9A9A, false));
        info.addView(UI.tv(this, "ID: " + id, 12, UI.ACC, false));
        card.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        Button write = UI.btn(this, getString(R.string.write), true);
        write.setTextSize(15);
        write.setOnClickListener(v -> {
            // Stores the peer's sp, dh, dt and nick; dt becomes 0 when absent.
            Store.learn(id, pd.optString("sp"), pd.optString("dh"), pd.optLong("dt", 0), nick);
            // Goes on only if a contact entry now exists for this id; otherwise the tap does
            // nothing.
            if (Store.contacts().optJSONObject(id) == null) return;
            Store.setPeerBio(id, bio); Store.pair(id);
            // finish removes this screen, so pressing back in the chat does not return to the
            // search.
            startActivity(new Intent(this, ChatActivity.class).putExtra("id", id)); finish();
        });
        card.addView(write, new LinearLayout.LayoutParams(-2, write.getLayoutParams().height));
        return card;
    }
}
