/*
 * Builds the management screen for one group or channel, picked by the "id" intent extra, and runs
 * the owner, admin and member actions on it. onCreate sets up an empty scrolling column, and
 * build() fills it on each onResume and again after each action, reading the group JSON from Store
 * each time. Rows are chosen by type ("c" is a channel), by whether the owner matches Store.id(),
 * and by the adm flag. Each row opens an AlertDialog whose OK handler changes Store locally, then
 * sends updates through Net (invites, g_edit, g_ban, g_rm or g_leave posts, directory publishing)
 * and calls build() to redraw.
 */
package com.prirorio.app;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageActivity extends BaseAct {
    /**
     * Group key taken from the launching intent; every Store and Net call on this screen is keyed
     * by it.
     */
    String gid;
    /**
     * Vertical container that build() empties and refills.
     */
    LinearLayout col;

    // Kanal fotoğrafı seçici
    ActivityResultLauncher<String> pickPhoto =
            registerForActivityResult(new ActivityResultContracts.GetContent(),
                    this::savePhoto);

    /**
     * Sets up only the scroll shell; the content is left to build() through onResume, which runs
     * after onCreate.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        gid = getIntent().getStringExtra("id");
        // Without an id there is nothing to manage, so the activity closes at once.
        if (gid == null) { finish(); return; }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UI.BG);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this, 16);
        col.setPadding(p, p, p, p);
        scroll.addView(col);
        setContentView(scroll);
    }

    /**
     * Rebuilding on resume refreshes the screen after other screens or dialogs have changed the
     * stored group.
     */
    @Override public void onResume() { super.onResume(); build(); }

    @SuppressLint("SetTextI18n")
    public void build() {
        // Read afresh on each call, so rows reflect the latest type, owner, pub and admin state; a
        // null result means the group is gone, so the screen closes.
        JSONObject grp = Store.group(gid);
        if (grp == null) { finish(); return; }
        boolean isChan = grp.optString("type").equals("c");
        boolean isOwner = grp.optString("owner").equals(Store.id());
        boolean grpAdmin = grp.optBoolean("adm"); // yönetici mi
        // Old views are removed first so repeated calls don't stack duplicate cards.
        col.removeAllViews();
        col.addView(UI.header(this, getString(R.string.manage)));

        // ---- Üst kart: büyük avatar + ad/üye sayısı/ID ----
        LinearLayout hdr = UI.card(this);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        hdr.setPadding(UI.dp(this, 18), UI.dp(this, 18), UI.dp(this, 18), UI.dp(this, 18));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                UI.dp(this, 72), UI.dp(this, 72));
        ap.rightMargin = UI.dp(this, 16);
        hdr.addView(UI.chatAvatar(this, gid, Store.display(this, gid), 72), ap);
        LinearLayout hc = new LinearLayout(this);
        hc.setOrientation(LinearLayout.VERTICAL);
        hc.addView(UI.titleRow(this, Store.display(this, gid), 24, Store.isVerified(gid)));
        String desc = grp.optString("desc", "");
        if (!desc.isEmpty()) {
            TextView ds = UI.tv(this, desc, 15, 0xFF9A9A9A, false);
            ds.setPadding(0, UI.dp(this, 4), 0, 0);
            hc.addView(ds);
        }
        JSONArray mem = grp.optJSONArray("members");
        // A missing members array counts as zero members.
        int n = mem == null ? 0 : mem.length();
        // Owner takes precedence over admin; for example an owner sees the count followed by "  ·
        // " and the owner badge, a plain member sees only the count.
        String badge = isOwner ? "  ·  " + getString(R.string.owner_badge)
                : (grpAdmin ? "  ·  " + getString(R.string.admin_badge) : "");
        TextView sub = UI.tv(this, (isChan ? "📢 " : "👥 ") + n + badge, 14, UI.ACC, false);
        sub.setPadding(0, UI.dp(this, 6), 0, 0);
        hc.addView(sub);
        TextView idRow = UI.tv(this, (grp.optBoolean("pub") ? "🌐 " : "🔒 ")
                + "ID: " + gid + "  ⧉", 13, 0xFF9A9A9A, false);
        idRow.setPadding(0, UI.dp(this, 6), 0, 0);
        // Tapping the ID row copies the bare gid, without the visibility icon or the copy glyph,
        // to the clipboard.
        idRow.setOnClickListener(v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("ID", gid));
            Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show();
        });
        hc.addView(idRow);
        hdr.addView(hc);
        col.addView(hdr);

        // ---- Aksiyon kartı ----
        LinearLayout card = UI.card(this);
        // Tracks whether the card is still empty, so the first row of a non-owner gets no divider
        // line above it.
        boolean first = true;
        // Owners get the full action list; only the first row skips the divider.
        if (isOwner) {
            row(card, getString(R.string.edit), false, Color.WHITE, this::edit);
            row(card, getString(R.string.add_members), true, Color.WHITE, this::addMembers);
            row(card, getString(R.string.subscribers), true, Color.WHITE, this::showMembers);
            row(card, getString(R.string.share), true, Color.WHITE, () ->
                    Qr.show(this, Store.display(this, gid), link(grp)));
            row(card, getString(grp.optBoolean("pub") ? R.string.vis_public : R.string.vis_private),
                    true, Color.WHITE, this::toggleVisibility);
            // The reset-link row appears only for private groups, because link() adds a token only
            // when pub is false.
            if (!grp.optBoolean("pub")) {
                row(card, getString(R.string.reset_link), true, Color.WHITE, this::resetLink);
            }
            // The count is read once per build, so showBanned's unban calls build() to update it.
            int bn = Store.banned(gid).size();
            row(card, getString(R.string.banned_list) + " (" + bn + ")", true, Color.WHITE, this::showBanned);
            row(card, getString(isChan ? R.string.delete_channel : R.string.delete_group),
                    true, 0xFFFF6B6B, this::confirmDelete);
        } else {
            // Non-owners: admins may edit; channel subscribers who are not admins see neither edit
            // nor the member list, only leave.
            if (grpAdmin) {
                row(card, getString(R.string.edit), false, Color.WHITE, this::edit);
                first = false;
            }
            if (!isChan || grpAdmin) { // kanal abonesi: üye listesi yok
                row(card, getString(R.string.subscribers), !first, Color.WHITE, this::showMembers);
                first = false;
            }
            row(card, getString(R.string.leave), !first, 0xFFFF6B6B, this::confirmLeave);
        }
        col.addView(card);

        // Channels get an extra card that flips the verified flag; v is captured at build time and
        // the row calls setVerified with its opposite.
        if (isChan) {
            LinearLayout vc = UI.card(this);
            boolean v = Store.isVerified(gid);
            row(vc, getString(v ? R.string.verify_off : R.string.verify_on), false, Color.WHITE, () -> {
                // A false result from setVerified shows the verify_limit message and leaves the
                // screen as it is; on success build() redraws the new label and title badge.
                if (!Store.setVerified(gid, !v)) Toast.makeText(this, R.string.verify_limit, Toast.LENGTH_SHORT).show();
                else build();
            });
            col.addView(vc);
        }
    }

    /**
     * Adds one tappable text row to parent; when divider is true a 1dp full-width line (-1 is
     * MATCH_PARENT) is added above it first.
     */
    public void row(LinearLayout parent, String text, boolean divider, int color, Runnable onClick) {
        if (divider) {
            View d = new View(this);
            d.setBackgroundColor(0xFF2C2C2C);
            parent.addView(d, new LinearLayout.LayoutParams(-1, UI.dp(this, 1)));
        }
        TextView tv = UI.tv(this, text, 19, color, true);
        tv.setPadding(UI.dp(this, 8), UI.dp(this, 18), UI.dp(this, 8), UI.dp(this, 18));
        tv.setOnClickListener(v -> onClick.run());
        UI.press(tv);
        parent.addView(tv);
    }

    /**
     * Builds the share link from Store.myLink("mnmg2"), the gid and, for private groups only, the
     * token; e.g. public gives link:gid, private gives link:gid:token.
     */
    public String link(JSONObject grp) {
        // mnmg2 bağlantısı:gid, özelse :token eklenir
        return Store.myLink("mnmg2") + ":" + gid + (grp.optBoolean("pub") ? "" : ":" + Store.tok(gid));
    }

    /**
     * Dialog for editing the name (both types), the description (channels) and the photo (channel
     * owner only); any non-empty name is saved locally first.
     */
    public void edit() {
        JSONObject grp = Store.group(gid);
        if (grp == null) return;
        boolean isChan = grp.optString("type").equals("c");
        // Ad + (yalniz kanalda) aciklama + (yalniz kurucu icin) foto
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(this, 20);
        lay.setPadding(p, p, p, p);
        IncogEdit name = new IncogEdit(this); name.setSingleLine(true);
        name.setText(grp.optString("name"));
        name.setHint(isChan ? R.string.channel_name : R.string.group_name);
        lay.addView(name);
        IncogEdit desc = new IncogEdit(this);
        desc.setText(grp.optString("desc", ""));
        desc.setHint(R.string.description);
        boolean isOwner = grp.optString("owner").equals(Store.id());
        // Kanalda aciklama; foto yalniz kanalin sahibi icin (grup: sadece ad)
        if (isChan) {
            lay.addView(desc);
            if (isOwner) {
                View photo = UI.btn(this, getString(R.string.change_photo), false);
                photo.setOnClickListener(v -> pickPhoto.launch("image/*"));
                lay.addView(photo);
            }
        }
        AlertDialog.Builder bd = new AlertDialog.Builder(this).setTitle(R.string.edit)
                .setView(lay)
                .setPositiveButton("OK", (d, w) -> {
                    String nm = name.getText().toString().trim();
                    // A blank name closes the dialog without saving anything.
                    if (nm.isEmpty()) return;
                    Store.setGroupField(gid, "name", nm);
                    if (isChan) Store.setGroupField(gid, "desc", desc.getText().toString().trim());
                    // Owners rebroadcast the invite data and refresh the directory entry; admins
                    // instead post a g_edit message to the owner, sending an empty desc for plain
                    // groups. A failed post is swallowed, and the local change stays either way.
                    if (isOwner) {
                        Net.sendInvite(gid);
                        // Herkese acik ise dizin kaydini yeniden yayinla
                        if (Store.isPub(gid)) Net.publishDir(gid, false);
                    } else {
                        // Yonetici: ad/aciklama degisikligini kurucuya bildir
                        try { Net.post(grp.optString("owner"), new JSONObject().put("t", "g_edit")
                                .put("gid", gid).put("name", nm).put("desc",
                                        isChan ? desc.getText().toString().trim() : "")); } catch (Exception e) {}
                    }
                    build();
                })
                .setNegativeButton(R.string.cancel, null);
        bd.show();
    }

    /** Secilen fotografi kare avatar olarak kaydeder ve yayar. */
    public void savePhoto(Uri uri) {
        if (uri == null) return;
        try {
            // Builds a square bitmap with UI.squareFrom and writes it as PNG to the group's avatar
            // file; PNG is lossless, so the quality value 100 has no effect.
            Bitmap sq = UI.squareFrom(this, uri, 256);
            try (FileOutputStream out = new FileOutputStream(Store.avatarFile(gid))) { sq.compress(Bitmap.CompressFormat.PNG, 100, out); }
            // Storing the current time in avt changes the group record so members can tell the
            // picture changed before the invite is resent.
            Store.setGroupField(gid, "avt", System.currentTimeMillis()); // bump
            // Any failure in decoding, writing or sending lands in the catch and shows the
            // no_photo message.
            Net.sendInvite(gid);
            build();
        } catch (Exception e) { Toast.makeText(this, R.string.no_photo, Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Returns the member ids as a new list; it is empty when the group or its members array is
     * missing, and each element is read with optString.
     */
    public List<String> members() {
        List<String> out = new ArrayList<>();
        JSONObject grp = Store.group(gid);
        if (grp == null) return out;
        JSONArray m = grp.optJSONArray("members");
        if (m != null) for (int i = 0; i < m.length(); i++) out.add(m.optString(i));
        return out;
    }

    /** Üye listesi; üyeye dokununca üye işlemleri açılır. */
    public void showMembers() {
        JSONObject grp = Store.group(gid);
        if (grp == null) return;
        boolean isOwner = grp.optString("owner").equals(Store.id());
        List<String> uids = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (String uid : members()) {
            // Kendini listede gosterme
            if (uid.equals(Store.id())) continue;
            String tag = uid.equals(grp.optString("owner")) ? "  [" + getString(R.string.owner_badge) + "]"
                    : (Net.has(grp.optJSONArray("admins"), uid) ? "  [" + getString(R.string.admin_badge) + "]" : "");
            // uids and rows are filled in step so the tapped index w maps straight back to the
            // member id.
            uids.add(uid);
            rows.add(Store.display(this, uid) + tag);
        }
        // Only the local user, or no members at all, gives a short dash message instead of an
        // empty dialog.
        if (uids.isEmpty()) { Toast.makeText(this, "—", Toast.LENGTH_SHORT).show(); return; }
        AlertDialog.Builder bd = new AlertDialog.Builder(this)
                .setTitle(R.string.subscribers);
        bd.setItems(rows.toArray(new String[0]), (d, w) -> memberActions(uids.get(w)));
        bd.show();
    }

    /**
     * Builds the action menu for one member: rename for everyone, admin toggle, remove and ban for
     * the owner, and ban only for a group admin acting on a member who is neither admin nor owner.
     */
    public void memberActions(String uid) {
        JSONObject grp = Store.group(gid);
        if (grp == null) return;
        boolean isOwner = grp.optString("owner").equals(Store.id());
        boolean isAdmin = Net.has(grp.optJSONArray("admins"), uid);
        // items and acts are appended in pairs, so the tapped position w indexes both lists.
        List<String> items = new ArrayList<>();
        List<Integer> acts = new ArrayList<>(); // 0 admin,1 rm,2 rename,3 ban
        items.add(getString(R.string.rename)); acts.add(2);
        // Grupta yonetici (adm): ban yetkisi
        boolean memberMgmt = grp.optBoolean("adm") && grp.optString("type").equals("g");
        if (isOwner) {
            items.add(getString(isAdmin ? R.string.remove_admin : R.string.make_admin)); acts.add(0);
            items.add(getString(R.string.remove_member)); acts.add(1);
            items.add("⛔  " + getString(R.string.ban)); acts.add(3);
        } else if (memberMgmt && !isAdmin && !uid.equals(grp.optString("owner"))) {
            items.add("⛔  " + getString(R.string.ban)); acts.add(3); // yonetici → yalniz ban
        }
        AlertDialog.Builder bd = new AlertDialog.Builder(this)
                .setTitle(Store.display(this, uid));
        bd.setItems(items.toArray(new String[0]), (d, w) -> {
            // Rename changes only the locally stored display name for uid; a blank entry is
            // ignored.
            if (acts.get(w) == 2) { // yeniden adlandir
                final IncogEdit e = new IncogEdit(this); e.setText(Store.display(this, uid));
                e.setSingleLine(true);
                new AlertDialog.Builder(this).setTitle(R.string.rename).setView(e)
                        .setPositiveButton("OK", (dd, ww) -> {
                            String n2 = e.getText().toString().trim();
                            if (!n2.isEmpty()) { Store.rename(uid, n2); build(); }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                return;
            } else if (acts.get(w) == 3) { // ban
                AlertDialog.Builder ab = new AlertDialog.Builder(this)
                        .setTitle(Store.display(this, uid))
                        .setMessage(R.string.ban_confirm)
                        .setPositiveButton("OK", (dd, ww) -> {
                            // Owners ban through Net.banMember; an admin posts g_ban to the owner,
                            // ignores a failed post, and drops the member from the local list so
                            // the row vanishes at once.
                            if (isOwner) Net.banMember(gid, uid); // sahip
                            else {
                                // yonetici: ban'i sahibe bildir
                                try { Net.post(grp.optString("owner"), new JSONObject()
                                        .put("t", "g_ban").put("gid", gid).put("who", uid)); } catch (Exception e) {}
                                Store.removeMember(gid, uid); // yerel: listeden al
                            }
                            build();
                        })
                        .setNegativeButton(R.string.cancel, null);
                ab.show();
                return;
            } else if (acts.get(w) == 0) { // admin yap / geri al (sahip)
                // The admin flag is flipped locally, then the invite is resent to that one member.
                if (isAdmin) Store.delFromArr(gid, "admins", uid); else Store.addToArr(gid, "admins", uid);
                Net.sendInvite(gid, uid);
            } else { // uye cikar (sahip)
                // The removed member is told with g_rm before being removed locally; groups resend
                // the invite to the remaining members, channels do not.
                try { Net.post(uid, new JSONObject().put("t", "g_rm").put("gid", gid)); } catch (Exception e) {}
                Store.removeMember(gid, uid);
                // yalniz grupta kalanlara yeniden gonder
                if (!grp.optString("type").equals("c")) Net.sendInvite(gid);
            }
            build();
        });
        bd.show();
    }

    /**
     * Offers each contact not already a member, with a checkbox list whose ticks are kept in chk
     * through the listener.
     */
    public void addMembers() {
        JSONObject grp = Store.group(gid);
        if (grp == null) return;
        boolean isChan = grp.optString("type").equals("c");
        List<String> cur = members();
        JSONObject contacts = Store.contacts();
        List<String> cand = new ArrayList<>();
        Iterator<String> it = contacts.keys();
        while (it.hasNext()) { String uid = it.next(); if (!cur.contains(uid)) cand.add(uid); }
        if (cand.isEmpty()) { Toast.makeText(this, "—", Toast.LENGTH_SHORT).show(); return; }
        String[] names = new String[cand.size()];
        for (int i = 0; i < names.length; i++) names[i] = Store.display(this, cand.get(i));
        boolean[] chk = new boolean[cand.size()];
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_members)
                .setMultiChoiceItems(names, chk, (d, w, c) -> chk[w] = c)
                .setPositiveButton("OK", (d, w) -> {
                    List<String> addIds = new ArrayList<>();
                    // Groups cap the total at 7: with 5 current members and 4 ticked, the first
                    // two pass (0+5 and 1+5 are below 7), while the third stops at 2+5=7. Channels
                    // take every ticked contact.
                    int limit = cur.size(); // mevcut üye sayısı; grupta toplam 7'yi aşmasın
                    for (int i = 0; i < chk.length; i++)
                        if (chk[i] && (isChan || addIds.size() + limit < 7)) addIds.add(cand.get(i));
                    if (addIds.isEmpty()) return;
                    for (String a : addIds) Store.addToArr(gid, "members", a);
                    // Channels invite only the new members, while groups resend the invite to the
                    // whole member list.
                    if (isChan) Net.sendInvite(gid, addIds); else Net.sendInvite(gid);
                    build();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * After confirmation tells the owner with g_leave, then deletes the chat locally and closes
     * the screen; a failed post does not stop the local removal.
     */
    public void confirmLeave() {
        JSONObject grp = Store.group(gid);
        if (grp == null) return;
        new AlertDialog.Builder(this)
                .setTitle(Store.display(this, gid))
                .setMessage(R.string.leave)
                .setPositiveButton("OK", (d, w) -> {
                    try {
                        Net.post(grp.optString("owner"), new JSONObject()
                                .put("t", "g_leave").put("gid", gid));
                    } catch (Exception e) {}
                    Store.deleteChat(gid);
                    Net.ping(gid);
                    finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Owner-only deletion: every other member gets g_rm, a public entry is removed from the
     * directory, and the chat is deleted locally before the screen closes.
     */
    public void confirmDelete() {
        JSONObject grp = Store.group(gid);
        if (grp == null) return;
        boolean isChan = grp.optString("type").equals("c");
        new AlertDialog.Builder(this)
                .setTitle(Store.display(this, gid))
                .setMessage(isChan ? R.string.delete_channel : R.string.delete_group)
                .setPositiveButton("OK", (d, w) -> {
                    // Diger tum uyelere g_rm gonder
                    for (String uid : members()) {
                        // members() is read before deleteChat and returns an empty list whenever
                        // Store.group(gid) is null; the local user is skipped.
                        if (uid.equals(Store.id())) continue;
                        try { Net.post(uid, new JSONObject().put("t", "g_rm").put("gid", gid)); }
                        catch (Exception e) {}
                    }
                    if (Store.isPub(gid)) Net.publishDir(gid, true); // dizinden al
                    Store.deleteChat(gid);
                    Net.ping(gid);
                    finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Herkese açık ↔ Özel. */
    public void toggleVisibility() {
        // The target state is fixed when the dialog opens, as the opposite of the current pub
        // flag.
        JSONObject grp = Store.group(gid);
        if (grp == null) return;
        boolean toPub = !grp.optBoolean("pub");
        new AlertDialog.Builder(this)
                .setTitle(getString(toPub ? R.string.vis_public : R.string.vis_private))
                .setMessage(getString(toPub ? R.string.vis_public_info : R.string.vis_private_info))
                .setPositiveButton("OK", (d, w) -> {
                    // The flag is saved before publishing and the invite, so both see the new
                    // visibility; going private also calls Store.tok and removes the directory
                    // entry.
                    Store.setGroupField(gid, "pub", toPub);
                    // Açık: dizinde yayınla. Özel: gizli token üret + dizinden sil.
                    if (toPub) Net.publishDir(gid, false);
                    else { Store.tok(gid); Net.publishDir(gid, true); }
                    Net.sendInvite(gid); // davet paketi yeni pub/tok ile
                    build();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Kurucu: yeni gizli davet jetonu. */
    public void resetLink() {
        new AlertDialog.Builder(this).setTitle(R.string.reset_link)
                .setMessage(R.string.reset_link_info)
                .setPositiveButton("OK", (d, w) -> {
                    Store.setGroupField(gid, "tok", "");
                    Store.tok(gid); // üretir
                    Toast.makeText(this, "✓", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Lists banned ids by display name; tapping one asks for confirmation, then unbans and
     * rebuilds so the count on the owner's row updates.
     */
    public void showBanned() {
        List<String> ids = Store.banned(gid);
        // An empty ban list gives a short dash message instead of a dialog.
        if (ids.isEmpty()) { Toast.makeText(this, "—", Toast.LENGTH_SHORT).show(); return; }
        String[] names = new String[ids.size()];
        for (int i = 0; i < names.length; i++) names[i] = Store.display(this, ids.get(i));
        new AlertDialog.Builder(this).setTitle(R.string.banned_list)
                .setItems(names, (d, w) -> {
                    final String uid = ids.get(w);
                    new AlertDialog.Builder(this)
                            .setTitle(Store.display(this, uid)).setMessage(R.string.unban)
                            .setPositiveButton("OK", (d2, x) -> { Store.unban(gid, uid); build(); })
                            .setNegativeButton(R.string.cancel, null).show();
                }).show();
    }
}
