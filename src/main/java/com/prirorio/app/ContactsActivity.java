/*
 * Shows the user's contacts as a searchable list sorted by name, and lets them open a chat or
 * rename, block, unblock or delete a contact. load() rebuilds the parallel ids and names lists
 * from Store and the search text, then tells the adapter, which draws each row from those two
 * lists. It runs on resume, on every change to the search text, and after each confirmed menu
 * action. Clicks and the long-press menu look contacts up by list position, so they rely on the
 * lists staying in step.
 */
package com.prirorio.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Список контактов. */
public class ContactsActivity extends BaseAct {
  final ContactsActivity self = this;
  EditText q; TextView empty;
  /**
   * ids and names are parallel, so index i of both describes one contact; load() clears and
   * refills them together.
   */
  final List<String> ids = new ArrayList<>();
  final List<String> names = new ArrayList<>();

  BaseAdapter adapter = new BaseAdapter() {
    public int getCount(){ return ids.size(); }
    public Object getItem(int i){ return null; }
    public long getItemId(int i){ return i; }
    public View getView(int pos, View cv, ViewGroup parent) {
      String id = ids.get(pos);
      LinearLayout row = new LinearLayout(self); row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(UI.dp(self,6), UI.dp(self,8), UI.dp(self,6), UI.dp(self,8));
      row.setBackground(UI.ripple(self, null, 18));
      // A blocked contact is always drawn offline, whatever isOnline reports.
      boolean online = !Store.isBlocked(id) && Store.isOnline(self, id);
      row.addView(UI.chatAvatarOnline(self, id, names.get(pos), 52, online),
        new LinearLayout.LayoutParams(UI.dp(self,52), UI.dp(self,52)));
      LinearLayout col = new LinearLayout(self); col.setOrientation(LinearLayout.VERTICAL);
      col.addView(UI.tv(self, names.get(pos), 18, 0xFFFFFFFF, true));
      String bio = Store.peerBio(id);
      // With no bio the subtitle shows at most the first 10 characters of the id; a 64-character
      // id shows 10, and a 6-character id shows all 6 because of Math.min.
      TextView sub = UI.tv(self, bio.isEmpty() ? "ID: "+id.substring(0,Math.min(10,id.length())) : bio, 14, 0xFF9A9A9A, false);
      sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END);
      col.addView(sub);
      // Zero width with weight 1 gives the text column the rest of the row, so a long subtitle is
      // cut off with an ellipsis instead of pushing the row wider.
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
      cp.leftMargin = UI.dp(self,14); row.addView(col, cp);
      return row;
    }
  };

  public void onCreate(Bundle b) {
    super.onCreate(b);
    Store.init(this);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(UI.BG);
    int p = UI.dp(this, 16); root.setPadding(p,p,p,0);
    root.addView(UI.header(this, Tx.s(this,"Контакти","Contacts")));

    q = new IncogEdit(this); q.setHint(R.string.search); q.setSingleLine(true);
    q.setTextSize(18); q.setTextColor(0xFFFFFFFF);
    q.setBackground(UI.rr(this, 0xFF111111, 28));
    q.setPadding(UI.dp(this,20), UI.dp(this,14), UI.dp(this,20), UI.dp(this,14));
    LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1, -2);
    qp.topMargin = UI.dp(this,8); qp.bottomMargin = UI.dp(this,8);
    root.addView(q, qp);
    q.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s,int a,int c,int d){}
      // Reloads on every character change; load() reads the field itself rather than the passed
      // text.
      public void onTextChanged(CharSequence s,int a,int c,int d){ load(); }
      public void afterTextChanged(Editable s){}
    });

    empty = UI.tv(this, Tx.s(this,
      "Контактів поки немає. Додайте людину через QR або посилання.",
      "No contacts yet. Add someone by QR or link."), 15, 0xFF9A9A9A, false);
    empty.setPadding(UI.dp(this,6), UI.dp(this,10), 0, 0);
    root.addView(empty);

    ListView list = new ListView(this);
    list.setDivider(null); list.setDividerHeight(0); list.setAdapter(adapter);
    list.setSelector(android.R.color.transparent);
    list.setOnItemClickListener((parent, view, position, id) ->
      startActivity(new Intent(self, ChatActivity.class).putExtra("id", ids.get(position))));
    // Returning true consumes the long press, so the item click does not also open the chat.
    list.setOnItemLongClickListener((parent, view, position, id) -> { menu(position); return true; });
    root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));

    setContentView(root);
  }

  @Override public void onResume() { super.onResume(); load(); }

  public void load() {
    // The query is trimmed and lowercased with Locale.ROOT, so "  Ann " becomes "ann" and matches
    // the name "Anna".
    String query = q.getText().toString().toLowerCase(Locale.ROOT).trim();
    Map<String,String> all = new HashMap<>();
    for (Iterator<String> it = Store.contacts().keys(); it.hasNext();) {
      String id = it.next();
      String name = Store.display(this, id);
      // A contact is kept when its name contains the query anywhere or its id starts with it; an
      // empty query keeps every contact.
      if (query.isEmpty() || name.toLowerCase(Locale.ROOT).contains(query)
          || id.toLowerCase(Locale.ROOT).startsWith(query)) all.put(id, name);
    }
    List<String> keys = new ArrayList<>(all.keySet());
    // Sorts by display name ignoring case; the keys come from a HashMap, so contacts with equal
    // names have no fixed order.
    Collections.sort(keys, (a, b) -> all.get(a).compareToIgnoreCase(all.get(b)));
    ids.clear(); names.clear();
    for (String id : keys) { ids.add(id); names.add(all.get(id)); }
    // The hint also shows when contacts exist but none match the search.
    empty.setVisibility(ids.isEmpty() ? View.VISIBLE : View.GONE);
    adapter.notifyDataSetChanged();
  }

  public void menu(int pos) {
    String id = ids.get(pos);
    // The block state is read once when the menu opens; both the second option's label and its
    // action use this value.
    boolean blocked = Store.isBlocked(id);
    String[] opts = { "✎  "+getString(R.string.rename),
      (blocked ? "✅  "+getString(R.string.unblock_user) : "🚫  "+getString(R.string.block_user)),
      "🗑  "+Tx.s(this,"Видалити контакт","Delete contact") };
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(Icons.rich(this, names.get(pos)));
    b.setItems(Icons.items(this, opts), (d, w) -> {
      // w indexes opts: 0 renames, 1 toggles blocking, 2 deletes.
      if (w == 0) {
        final EditText inp = new IncogEdit(this); inp.setText(names.get(pos)); inp.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle(R.string.rename).setView(inp)
          .setPositiveButton("OK", (d2, w2) -> {
            String nn = inp.getText().toString().trim();
            // A blank or all-space name is ignored and the contact keeps its old name.
            if (!nn.isEmpty()) { Store.renameChat(id, nn); load(); }
          }).setNegativeButton(R.string.cancel, null).show();
      } else if (w == 1) {
        // Unblocking takes effect at once, while blocking first asks for confirmation.
        if (blocked) { Store.setBlocked(id, false); load(); }
        else new AlertDialog.Builder(this).setTitle(R.string.block_user)
          .setMessage(R.string.block_confirm)
          .setPositiveButton("OK", (d3, w3) -> { Store.setBlocked(id, true); load(); })
          .setNegativeButton(R.string.cancel, null).show();
      } else {
        // Deletion also needs confirmation; load() then drops the row from the list.
        new AlertDialog.Builder(this).setTitle(names.get(pos))
          .setMessage(Tx.s(this,
            "Контакт і листування буде видалено. Щоб писати знову, додайте його заново.",
            "The contact and its history will be deleted. Add it again to write to it."))
          .setPositiveButton("OK", (d4, w4) -> { Store.deleteContact(id); load(); })
          .setNegativeButton(R.string.cancel, null).show();
      }
    });
    b.show();
  }
}
