/*
 * Shows a searchable list of public groups and channels from the locally stored directory and lets
 * the user send join requests. onCreate builds the views, renders what is already cached, then
 * starts a background refresh. Every text edit, every finished refresh and, while resumed, every
 * Net.listener callback calls show, which rebuilds the whole list on the UI thread. The loading
 * flag blocks overlapping refreshes and keeps the "searching" status from being overwritten until
 * the refresh ends.
 */
package com.prirorio.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public class PublicActivity extends BaseAct {

    EditText searchField;
    TextView status;
    android.widget.LinearLayout list;
    /**
     * Set on the UI thread and cleared on the refresh thread; volatile so that show on the UI
     * thread sees the cleared value.
     */
    volatile boolean loading = false;

    // re-render the list whenever the network layer reports a change
    @Override public void onResume() { super.onResume(); Net.listener = s -> runOnUiThread(this::show); }
    /**
     * Without this, callbacks that arrive while paused would keep re-rendering; onResume installs
     * the listener again.
     */
    @Override public void onPause() { super.onPause(); Net.listener = null; }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(UI.BG);
        android.widget.LinearLayout root = new android.widget.LinearLayout(this); root.setOrientation(android.widget.LinearLayout.VERTICAL); int p = UI.dp(this, 16); root.setPadding(p, p, p, p);
        root.addView(UI.header(this, getString(R.string.public_search)));
        searchField = new IncogEdit(this); searchField.setHint(R.string.search_pub_hint); searchField.setSingleLine(true); searchField.setTextSize(18); searchField.setTextColor(0xFFFFFFFF);
        searchField.setBackground(UI.rr(this, 0xFF111111, 28)); searchField.setPadding(UI.dp(this,20),UI.dp(this,14),UI.dp(this,20),UI.dp(this,14));
        android.widget.LinearLayout.LayoutParams plp = new android.widget.LinearLayout.LayoutParams(-1,-2); plp.topMargin = UI.dp(this, 12); plp.bottomMargin = UI.dp(this, 8);
        root.addView(searchField, plp);
        status = UI.tv(this, "", 14, 0xFF9A9A9A, false); status.setPadding(UI.dp(this,6),0,0,UI.dp(this,8)); root.addView(status);
        list = new android.widget.LinearLayout(this); list.setOrientation(android.widget.LinearLayout.VERTICAL); root.addView(list);
        scroll.addView(root); setContentView(scroll);
        searchField.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int a) {} public void onTextChanged(CharSequence s, int i, int b, int c) {} public void afterTextChanged(Editable s) { show(); } });
        // show runs first so cached entries appear at once, before reload fetches fresh data.
        show(); reload();
    }

    /**
     * A second call while a refresh runs returns early. loading is cleared before show is posted,
     * so that show replaces the "searching" text with the result count.
     */
    public void reload() { if (loading) return; loading = true; status.setText("⏳  "+getString(R.string.searching)); new Thread(() -> { Net.dirRefresh(); loading=false; runOnUiThread(this::show); }).start(); }

    public void show() {
        // The query is trimmed, lowercased with the ROOT locale and stripped of one leading "@".
        // For example, " @Abc" becomes "abc" and matches any name or gid containing it.
        String q = searchField.getText().toString().trim().toLowerCase(Locale.ROOT); if (q.startsWith("@")) q = q.substring(1);
        JSONObject all = Store.dir(); ArrayList<JSONObject> arr = new ArrayList<>();
        // Entries that are not JSON objects are skipped; the map keys themselves are ignored, and
        // gid is read from each entry.
        java.util.Iterator<String> it = all.keys(); while (it.hasNext()) { JSONObject g = all.optJSONObject(it.next()); if (g == null) continue; String gid = g.optString("gid"); String nm = g.optString("name").toLowerCase(Locale.ROOT);
            // Entries where the current user is banned are hidden whatever the query.
            if (Store.isBanned(gid, Store.id())) continue;
            // An empty query keeps every entry; otherwise a substring of either the name or the
            // gid is enough.
            if (!q.isEmpty() && !nm.contains(q) && !gid.toLowerCase(Locale.ROOT).contains(q)) continue; arr.add(g); }
        // Sorted by mc, largest first; a missing mc counts as 0.
        Collections.sort(arr, (a,c)-> Integer.compare(c.optInt("mc"), a.optInt("mc")));
        // At most 60 rows are added: the post-increment lets the 61st entry see 60 and break. The
        // status still reports arr.size(), so 75 matches show 60 rows but "75 · …".
        list.removeAllViews(); int shown = 0; for (JSONObject g : arr) { if (shown++ >= 60) break; list.addView(item(g)); }
        if (!loading) status.setText(arr.isEmpty()? getString(R.string.no_results) : (arr.size()+" · "+getString(R.string.pub_hint)));
    }

    /**
     * Builds one card: avatar, name with a channel or group marker, optional description, a line
     * with the id and mc, and a join button.
     */
    public View item(JSONObject g) {
        String gid = g.optString("gid");
        // Only type "c" counts as a channel; any other value is shown as a group.
        boolean ch = "c".equals(g.optString("type"));
        android.widget.LinearLayout row = UI.card(this); row.setOrientation(android.widget.LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); int p = UI.dp(this, 14); row.setPadding(p,p,p,p);
        android.widget.LinearLayout.LayoutParams rlp = new android.widget.LinearLayout.LayoutParams(-1,-2); rlp.bottomMargin = UI.dp(this,10); row.setLayoutParams(rlp);
        android.widget.LinearLayout.LayoutParams alp = new android.widget.LinearLayout.LayoutParams(UI.dp(this,52), UI.dp(this,52)); alp.rightMargin = UI.dp(this, 12);
        row.addView(UI.avatar(this, g.optString("name"), 52, false, false), alp);
        android.widget.LinearLayout info = new android.widget.LinearLayout(this); info.setOrientation(android.widget.LinearLayout.VERTICAL);
        info.addView(UI.tv(this, (ch?"📢 ":"👥 ")+g.optString("name"), 18, 0xFFFFFFFF, true));
        String desc = g.optString("desc", ""); if (!desc.isEmpty()) info.addView(UI.tv(this, desc, 14, 0xFF9A9A9A, false));
        info.addView(UI.tv(this, "ID: "+gid+"  ·  "+g.optInt("mc")+" "+(ch?"📢":"👥"), 12, UI.ACC, false));
        row.addView(info, new android.widget.LinearLayout.LayoutParams(0,-2,1));
        boolean isMine = g.optString("owner").equals(Store.id());
        boolean isJoined = Store.group(gid) != null;
        // Groups the user owns or already has in Store.group get a disabled "✓" instead of a join
        // button.
        boolean canJoin = !isMine && !isJoined;
        Button jb = UI.btn(this, canJoin ? getString(R.string.join) : "✓", canJoin); jb.setTextSize(15); jb.setEnabled(canJoin);
        // The pressed button switches to "…" and stays disabled; the next show rebuilds the row
        // from Store.group.
        jb.setOnClickListener(v -> { Net.joinPublic(g); jb.setText("…"); jb.setEnabled(false); Toast.makeText(this, R.string.join_sent, Toast.LENGTH_SHORT).show(); });
        row.addView(jb, new android.widget.LinearLayout.LayoutParams(-2, jb.getLayoutParams().height));
        return row;
    }
}
