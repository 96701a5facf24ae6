/*
 * Builds a messenger's home screen: a header with the user's own story head, name and settings, a
 * new-login alert banner, a stories strip, Bluetooth, Wi-Fi and contacts buttons, the chat list,
 * and a floating menu button. refresh() is the hub. It rebuilds five parallel row lists from
 * Store, sorts them, may prepend an archive row, and notifies the adapter, which reads those lists
 * by position. Net.listener is set only between onResume and onPause, and it moves to the UI
 * thread before refreshing. Links from a QR scan, a gallery image or typed text all end in
 * handleLink, which learns the peer and then opens a chat or posts a group join.
 */
package com.prirorio.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseAct {
    /**
     * The anonymous adapter below uses this reference, because inside the adapter `this` means the
     * adapter rather than the activity.
     */
    MainActivity self = this;
    ListView list;
    /**
     * These lists run in parallel: index i in each one describes the same row. refresh clears and
     * refills all of them together. The adapter, click handlers and menus look rows up by
     * position, so the lists must always have equal lengths.
     */
    final List<String> ids = new ArrayList<String>(), titles = new ArrayList<String>(), prevs = new ArrayList<String>(), times = new ArrayList<String>();
    /**
     * Holds the unread count for each row. For the archive row it holds the total unread inside
     * the archive.
     */
    final List<Integer> unreads = new ArrayList<Integer>();
    TextView nameTv; EditText search;
    FrameLayout holder, stripHolder, myStoryHolder, loginBanner;

    /**
     * The scanner returns its decoded text in the "qr" extra. A cancelled scan, missing data or a
     * missing extra does nothing.
     */
    ActivityResultLauncher<Intent> scan = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
        if (r.getResultCode() == RESULT_OK && r.getData() != null) { String qr = r.getData().getStringExtra("qr"); if (qr != null) handleLink(qr); }
    });
    /**
     * GetContent hands back a null uri when the picker is cancelled, and decodeUri returns early
     * in that case.
     */
    ActivityResultLauncher<String> pick = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> decodeUri(uri));
    ActivityResultLauncher<String> pickStory = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> onStoryPhoto(uri));
    /**
     * The photo editor is expected to return the written file path under "out". The upload runs on
     * a new thread because it reads the file and posts it over the network.
     */
    ActivityResultLauncher<Intent> storyEdit = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
        if (r.getResultCode() != RESULT_OK || r.getData() == null) return; String path = r.getData().getStringExtra("out");
        if (path == null) return; new Thread(() -> uploadStoryFile(path)).start();
    });

    @Override public void onCreate(Bundle b) {
        // Store.init must run before anything reads Store. That includes the mesh flag, which
        // defaults to true, and the login check on the next line.
        super.onCreate(b); Store.init(this); Mesh.enabled = Store.b("mesh", true);
        // When the user is not logged in, the activity hands over to LoginActivity and returns
        // before any view is built.
        if (!Auth.loggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        androidx.core.content.ContextCompat.startForegroundService(this, new Intent(this, NetService.class));
        // perms asks for runtime permissions at most once. The result callback then tries to start
        // the mesh.
        perms();
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(UI.BG);
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.VERTICAL); top.setPadding(UI.dp(this, 16), UI.dp(this, 16), UI.dp(this, 16), 0);

        // header: my stories on the left, app title over the user name in the centre, settings on the right
        FrameLayout titleRow = new FrameLayout(this);
        // This holder is empty here; refresh refills it with the current story head view each time
        // it runs.
        myStoryHolder = new FrameLayout(this);
        titleRow.addView(myStoryHolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        LinearLayout titleBox = new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL); titleBox.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView appTitle = UI.tv(this, getString(R.string.app_name), 28, UI.ACC, true);
        UI.titleStyle(appTitle); appTitle.setSingleLine(true); appTitle.setGravity(Gravity.CENTER);
        titleBox.addView(appTitle);
        // The name stays blank until refresh sets it from Store.name().
        nameTv = UI.tv(this, "", 15, 0xFF9A9A9A, false); nameTv.setGravity(Gravity.CENTER); nameTv.setSingleLine(true);
        titleBox.addView(nameTv);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The margins keep the centred title clear of the story head on the left and the 44dp gear
        // on the right, so a long name is cut to one line rather than drawn under them.
        tlp.leftMargin = UI.dp(this, 66); tlp.rightMargin = UI.dp(this, 52);
        titleRow.addView(titleBox, tlp);
        View gear = Icons.bare(this, Icons.GEAR, 44, UI.ACC, 7);
        gear.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        titleRow.addView(gear, new FrameLayout.LayoutParams(UI.dp(this, 44), UI.dp(this, 44), Gravity.END | Gravity.CENTER_VERTICAL));
        // Tapping the title and name block opens settings, just like the gear.
        titleBox.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        top.addView(titleRow);

        // new-login alert banner
        loginBanner = new FrameLayout(this);
        // The banner stays gone until renderLoginBanner finds at least one alert.
        loginBanner.setVisibility(View.GONE);
        top.addView(loginBanner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // лента сторис — блок появляется только когда есть хоть одна история
        stripHolder = new FrameLayout(this);
        // refresh decides what this holder shows: the linking note, the stories strip, or nothing
        // (hidden).
        top.addView(stripHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // action row: [Bluetooth] [Wi-Fi]
        LinearLayout row = new LinearLayout(this); row.setPadding(0, UI.dp(this, 12), 0, 0);
        // Button height scales with Look.btnPct(). For example, 100 gives 56dp, and 125 gives
        // round(70.0) = 70dp.
        int bh = UI.dp(this, Math.round(56f * Look.btnPct() / 100f));
        // Luminance picks the label and icon colour: a button colour brighter than 0.55 gets
        // near-black, anything else gets white, so labels stay readable on any theme colour.
        int btnTh = Look.btnColor(); int iconTint = UI.lum(btnTh) > 0.55 ? 0xFF111111 : 0xFFFFFFFF;
        Button btnBt = UI.btn(this, "Bluetooth", false), btnWf = UI.btn(this, "Wi-Fi", false);
        int[] stIcons = {R.drawable.ic_st_bluetooth, R.drawable.ic_st_wifi};
        Button[] sbs = {btnBt, btnWf};
        // Each button is paired with its icon by index, so stIcons and sbs must keep the same
        // length and order.
        for (int si = 0; si < sbs.length; si++) {
            Button sb = sbs[si]; sb.setBackground(UI.rr(this, btnTh, 30)); sb.setTextColor(iconTint);
            sb.setTextSize(15f * Look.btnPct() / 100f);
            android.graphics.drawable.Drawable d = getDrawable(stIcons[si]);
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other users of the same resource. The bounds are set by hand because
            // setCompoundDrawables uses them as given.
            if (d != null) { d = d.mutate(); d.setTint(iconTint); int sz = UI.dp(this, 18); d.setBounds(0, 0, sz, sz); sb.setCompoundDrawables(d, null, null, null); sb.setCompoundDrawablePadding(UI.dp(this, 6)); sb.setPadding(UI.dp(this, 18), 0, UI.dp(this, 18), 0); }
            // Width 0 with weight 1 splits the row evenly between the two buttons.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, bh, 1);
            lp.leftMargin = UI.dp(this, 4); lp.rightMargin = UI.dp(this, 4); sb.setLayoutParams(lp); row.addView(sb);
        }
        btnBt.setOnClickListener(v -> {
            try {
                // Asks the system to make the device Bluetooth-discoverable for 120 seconds. If no
                // activity handles the intent, the exception is swallowed and the tap does
                // nothing.
                startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE")
                        .putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 120));
            } catch (Exception ignored) {}
        });
        btnWf.setOnClickListener(v -> wifiDialog());
        top.addView(row);
        LinearLayout row2 = new LinearLayout(this); row2.setPadding(0, UI.dp(this, 8), 0, 0);
        // The contacts button sits alone in a second row, full width, with the same height,
        // colours and text scaling as the buttons above.
        Button btnContacts = UI.btn(this, "\uD83D\uDC64  " + Tx.s(this, "Контакти", "Contacts"), false);
        btnContacts.setBackground(UI.rr(this, btnTh, 30)); btnContacts.setTextColor(iconTint);
        btnContacts.setTextSize(15f * Look.btnPct() / 100f);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bh);
        cp.leftMargin = UI.dp(this, 4); cp.rightMargin = UI.dp(this, 4); btnContacts.setLayoutParams(cp); row2.addView(btnContacts);
        btnContacts.setOnClickListener(v -> startActivity(new Intent(this, ContactsActivity.class)));
        top.addView(row2);
        // The field is not added to any layout here. refresh and the pull gesture still read its
        // text, and empty text means no search filter and normal archive handling.
        search = new IncogEdit(this); search.setVisibility(View.GONE); // chat search field, kept hidden

        // adapter is a field initializer, so it already exists when onCreate runs, even though it
        // is declared further down.
        list = new ListView(this); list.setDivider(null); list.setDividerHeight(0); list.setAdapter(adapter); list.setSelector(android.R.color.transparent);
        // Tapping the archive row switches between the archive view and the main list. Any other
        // row opens its chat by id.
        list.setOnItemClickListener((p, vw, i, id) -> { String cid = ids.get(i); if (cid.equals(ARCH)) { showArch = !showArch; refresh(); } else openChat(cid); });
        // A long press opens the archive menu or the per-chat menu. Returning true consumes the
        // press, so no item click follows it.
        list.setOnItemLongClickListener((p, vw, i, id) -> { if (ids.get(i).equals(ARCH)) { archMenu(); return true; } chatMenu(i); return true; });
        // pull down at the top of the list to reveal the archive while it is hidden
        list.setOnTouchListener((vw, me) -> {
            // The gesture arms on touch-down only when the list is already at the top. Once armed,
            // a downward drag of more than 90dp switches to the archive view one time, then
            // disarms.
            switch (me.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pullY = me.getY(); pullArmed = !list.canScrollVertically(-1); break;
                case MotionEvent.ACTION_MOVE:
                    // The pull only works when the archive is not already shown, the user has
                    // hidden the archive row, at least one chat is archived, and no search text is
                    // present.
                    if (pullArmed && !showArch && Store.archHidden() && Store.archivedCount() > 0
                            && search.getText().length() == 0 && me.getY() - pullY > UI.dp(this, 90)) {
                        // Disarming first stops further move events in the same drag from firing
                        // the switch again.
                        pullArmed = false; showArch = true; list.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                        // After refresh puts the archive row back at the top, the list scrolls to
                        // position 0 so that row is visible.
                        refresh(); list.setSelection(0);
                    }
                    break;
                // Lifting the finger or a cancelled gesture disarms, so the next drag must start
                // at the top again.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pullArmed = false; break;
            }
            return false; // не съедаем — обычный скролл продолжает работать
        });
        // -1 is MATCH_PARENT. Height 0 with weight 1 makes the list take whatever space the header
        // rows leave.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, 0, 1f); llp.topMargin = UI.dp(this, 10);
        top.addView(list, llp);
        root.addView(top, new FrameLayout.LayoutParams(-1, -1));
        // FAB: main menu
        View fab = Icons.button(this, Icons.PLUS, Math.round(64f * Look.btnPct() / 100f), true, Look.btnColor(), UI.lum(Look.btnColor()) > 0.55 ? 0xFF111111 : 0xFFFFFFFF);
        fab.setElevation(UI.dp(this, 8));
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(UI.dp(this, Math.round(64f * Look.btnPct() / 100f)), UI.dp(this, Math.round(64f * Look.btnPct() / 100f)), Gravity.END | Gravity.BOTTOM);
        // The margins keep the button off the screen's bottom-right corner, over the end of the
        // list.
        fl.rightMargin = UI.dp(this, 24); fl.bottomMargin = UI.dp(this, 28);
        fab.setOnClickListener(v -> menu());
        root.addView(fab, fl);
        setContentView(root);
    }

    public void perms() {
        // Collects only the permissions not yet granted. Fine location is checked on every API
        // level, the three Bluetooth ones from API 31, and nearby Wi-Fi and notifications from API
        // 33.
        ArrayList<String> need = new ArrayList<String>();
        if (!has(Manifest.permission.ACCESS_FINE_LOCATION)) need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= 31) { for (String p : new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE}) if (!has(p)) need.add(p); }
        if (Build.VERSION.SDK_INT >= 33) { for (String p : new String[]{Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS}) if (!has(p)) need.add(p); }
        // The "asked" flag is saved before the request. This means the dialog appears only once
        // per install, even if the user denies it, and later launches rely on whatever was
        // granted.
        if (!need.isEmpty() && !Store.b("asked", false)) { Store.pb("asked", true); requestPermissions(need.toArray(new String[0]), 1); }
    }
    public boolean has(String p) { return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED; }

    /**
     * Whatever the user chose, meshGo runs again. It checks for itself which permissions are now
     * held.
     */
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) { super.onRequestPermissionsResult(code, p, r); meshGo(); }

    @Override public void onResume() {
        // Net.poll() runs on its own thread so it does not block the UI. The list is then
        // refreshed right away from local data.
        super.onResume(); new Thread(() -> Net.poll()).start(); meshGo();
        // The callback may arrive on a non-UI thread, so it posts refresh to the UI thread. The
        // changed id is not used, because the whole list is rebuilt.
        Net.listener = new Net.L() { public void changed(String id) { runOnUiThread(() -> refresh()); } };
        refresh();
    }
    /**
     * Clearing the listener stops background changes from rebuilding the list while the screen is
     * not visible.
     */
    @Override public void onPause() { super.onPause(); Net.listener = null; }

    /**
     * The LAN mesh needs only the mesh setting. Mesh.start also needs fine location and, on API 31
     * and later, BLUETOOTH_CONNECT. Both are attempted from onResume and from the permission
     * result.
     */
    public void meshGo() { if (Mesh.enabled) LanMesh.start(getApplicationContext());
        if (Mesh.enabled && has(Manifest.permission.ACCESS_FINE_LOCATION)
                && (Build.VERSION.SDK_INT < 31 || has(Manifest.permission.BLUETOOTH_CONNECT))) Mesh.start(getApplicationContext()); }

    BaseAdapter adapter = new BaseAdapter() {
        // getItem returns null, so code that needs a row's chat reads ids at the same position
        // instead.
        public int getCount() { return ids.size(); } public Object getItem(int i) { return null; } public long getItemId(int i) { return i; }
        // Every call builds a fresh row and ignores the recycled view cv.
        public View getView(int i, View cv, ViewGroup p) {
            String cid = ids.get(i); final boolean saved = cid.equals("saved");
            // The archive sentinel row has its own layout.
            if (cid.equals(ARCH)) return archRow(i);
            LinearLayout r = new LinearLayout(self); r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(UI.dp(self, 6), UI.dp(self, 8), UI.dp(self, 6), UI.dp(self, 8));
            r.setBackground(UI.ripple(self, null, 18));
            // shown.add returns false for an id already seen, so the entry animation plays only
            // the first time each chat appears while this activity lives.
            if (shown.add(cid)) UI.enter(r, i);
            boolean isSec = Store.isSecret(cid);
            // A secret chat's id is not the peer's id, so online, blocked and verified checks use
            // the peer id from Store.secretPeer.
            String peerId = isSec ? Store.secretPeer(cid) : cid;
            // The online dot appears only for one-to-one chats: not saved, not official, not a
            // group, and not with a blocked peer.
            boolean peerOnline = !saved && !cid.equals("official") && Store.group(cid) == null
                    && !Store.isBlocked(peerId) && Store.isOnline(self, peerId);
            r.addView(UI.chatAvatarOnline(self, cid, titles.get(i), 56, peerOnline), new LinearLayout.LayoutParams(UI.dp(self, 56), UI.dp(self, 56)));
            // title column
            LinearLayout col = new LinearLayout(self); col.setOrientation(LinearLayout.VERTICAL);
            // The saved and official chats always show as verified. Other chats ask Store about
            // the peer.
            boolean verified = saved || cid.equals("official") || Store.isVerified(peerId);
            ViewGroup tRow = UI.titleRow(self, titles.get(i), 19f, verified);
            // A secret chat's title is drawn in the accent colour. This relies on the title row's
            // first child being the title TextView.
            if (isSec) ((TextView) tRow.getChildAt(0)).setTextColor(UI.ACC);
            col.addView(tRow);
            if (cid.equals("official")) { // підпис під назвою офіційного каналу
                TextView sub = UI.tv(self, Tx.s(self, "( офіційний канал )", "( official channel )"),
                        13, UI.ACC, false); sub.setSingleLine(true); col.addView(sub);
            }
            // The preview already includes the pin, mute and group markers added in refresh. It is
            // cut to one line with an ellipsis.
            TextView pv = UI.tv(self, prevs.get(i), 15, 0xFF9A9A9A, false); pv.setSingleLine(true); pv.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(pv);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); cp.leftMargin = UI.dp(self, 14); r.addView(col, cp);
            // right column: time above unread badge
            LinearLayout rc = new LinearLayout(self); rc.setOrientation(LinearLayout.VERTICAL); rc.setGravity(Gravity.END);
            rc.addView(UI.tv(self, times.get(i), 13, 0xFF9A9A9A, false));
            // Counts above 99 show "99+". For example, 150 becomes "99+" and 0 adds no badge.
            int n = unreads.get(i);
            if (n > 0) {
                TextView badge = UI.tv(self, n > 99 ? "99+" : String.valueOf(n), 13, UI.DARKTXT, true);
                badge.setGravity(Gravity.CENTER); badge.setMinWidth(UI.dp(self, 22));
                badge.setBackground(UI.rr(self, UI.ACC, 12));
                badge.setPadding(UI.dp(self, 7), UI.dp(self, 1), UI.dp(self, 7), UI.dp(self, 1));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                bp.topMargin = UI.dp(self, 6); rc.addView(badge, bp);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.leftMargin = UI.dp(self, 8); r.addView(rc, rp);
            return r;
        }
    };

    /**
     * Ids that have already played their entry animation. It is never cleared, so rebuilding the
     * list does not replay the animations.
     */
    final Set<String> shown = new HashSet<String>();

    /**
     * Shows only the first alert from Conn.getAlerts() and mentions how many others there are. The
     * card is rebuilt from scratch on every refresh, and the banner is hidden when there are no
     * alerts.
     */
    public void renderLoginBanner() {
        // This guard only matters if the method runs before onCreate has created the banner
        // holder.
        if (loginBanner == null) return;
        List<JSONObject> alerts = Conn.getAlerts();
        loginBanner.removeAllViews();
        if (alerts.isEmpty()) { loginBanner.setVisibility(View.GONE); return; }
        final JSONObject alert = alerts.get(0);
        final String id = alert.optString("id", "");
        String device = alert.optString("device", "").trim();
        // A blank device name falls back to the literal "Device".
        if (device.isEmpty()) device = "Device";
        String city = alert.optString("city", "").trim(), country = alert.optString("country", "").trim();
        String ip = alert.optString("ip", "").trim();
        long ts = alert.optLong("ts", 0L);
        // This decides the styling (warm warning colours versus accent colours) and what the
        // second action button does.
        final boolean external = Conn.isOtherAlertSession(alert);
        // When both city and country are known, they are joined with a comma. When only one is
        // known, that one is used. When neither is known, "IP " plus the address is used if an
        // address exists; otherwise the result is empty and the device-only text is shown.
        String where = !city.isEmpty() && !country.isEmpty() ? city + ", " + country
                : city.isEmpty() ? (!country.isEmpty() ? country : (!ip.isEmpty() ? "IP " + ip : "")) : city;
        // A missing or zero timestamp leaves the time out of the heading.
        String when = ts > 0 ? new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(new Date(ts)) : "";

        loginBanner.setVisibility(View.VISIBLE);
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UI.rr(this, external ? 0xFF2B2017 : 0xFF14241E, 18));
        int pad = UI.dp(this, 12); card.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = UI.dp(this, 10);

        LinearLayout hr = new LinearLayout(this); hr.setGravity(Gravity.CENTER_VERTICAL);
        // The heading is an icon, the title, a count of extra alerts and the time. For example,
        // three alerts give " (+2)" after the title.
        String head = (external ? "⚠ " : "🛡 ") + getString(R.string.login_banner_title)
                + (alerts.size() > 1 ? " (+" + (alerts.size() - 1) + ")" : "")
                + (when.isEmpty() ? "" : " · " + when);
        hr.addView(UI.tv(this, head, 13, external ? 0xFFFFB74D : UI.ACC, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View close = Icons.bare(this, Icons.CLOSE, 28, 0xFF9A9A9A, 6);
        // The close icon only acknowledges the alert by id. The banner itself is not rebuilt here.
        close.setOnClickListener(v -> Conn.ackAlert(id)); hr.addView(close);
        card.addView(hr);

        // The body text uses the device-and-place string when a place was worked out. Otherwise it
        // uses the device-only string.
        TextView body = UI.tv(this, !where.isEmpty()
                ? getString(R.string.login_banner_body, device, where)
                : getString(R.string.login_banner_dev_only, device), 14, 0xFFFFFFFF, false);
        body.setPadding(0, UI.dp(this, 4), 0, UI.dp(this, 8));
        // Tapping the body opens the sessions page without acknowledging the alert.
        body.setOnClickListener(v -> startActivity(new Intent(this, PageActivity.class).putExtra("p", "sessions")));
        card.addView(body);

        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView yes = UI.tv(this, "✓  " + getString(R.string.login_banner_yes), 13, UI.DARKTXT, true);
        yes.setBackground(UI.rr(this, UI.ACC, 14));
        yes.setPadding(UI.dp(this, 12), UI.dp(this, 6), UI.dp(this, 12), UI.dp(this, 6));
        yes.setOnClickListener(v -> Conn.ackAlert(id));
        actions.addView(yes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView sess = UI.tv(this, (external ? "⛔  " + getString(R.string.login_banner_end)
                : "🖥  " + getString(R.string.ds_sessions)), 13, external ? 0xFFFF7A7A : 0xFFFFFFFF, true);
        sess.setBackground(UI.rr(this, external ? 0xFF3A1D1D : 0xFF25302B, 14));
        sess.setPadding(UI.dp(this, 12), UI.dp(this, 6), UI.dp(this, 12), UI.dp(this, 6));
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); vlp.leftMargin = UI.dp(this, 8);
        // For an external session, the button is disabled at once to block repeat taps, and the
        // session is ended on a background thread. Otherwise the alert is acknowledged and the
        // sessions page opens.
        sess.setOnClickListener(v -> {
            if (external) { sess.setEnabled(false); new Thread(() -> terminateAlert(alert)).start(); }
            else { Conn.ackAlert(id); startActivity(new Intent(this, PageActivity.class).putExtra("p", "sessions")); }
        });
        actions.addView(sess, vlp);
        card.addView(actions);
        loginBanner.addView(card, clp);
    }

    /**
     * This runs on a worker thread. It reports success or a network error, then refreshes on the
     * UI thread, which rebuilds the banner with new, enabled buttons.
     */
    void terminateAlert(JSONObject alert) {
        final boolean ok = Conn.terminateAlertSession(alert);
        runOnUiThread(() -> {
            Toast.makeText(self, getString(ok
                    ? R.string.login_banner_killed : R.string.nx_net), Toast.LENGTH_SHORT).show();
            refresh();
        });
    }

    /**
     * The order is purge, archive fallback, header, banner, strip, then chat rows. The header and
     * banner are rebuilt on every call, not just the list.
     */
    public void refresh() {
        Store.purgeAll();
        // If the last archived chat leaves while the archive is being viewed, this falls back to
        // the main list instead of showing an empty archive.
        if (showArch && Store.archivedCount() == 0) showArch = false;
        nameTv.setText(Store.name());
        if (myStoryHolder != null) { myStoryHolder.removeAllViews(); myStoryHolder.addView(Stories.myHeadView(this)); }
        renderLoginBanner();

        // The query is lowercased and trimmed, so "  Bob " matches a title containing "bob".
        String q = search.getText().toString().toLowerCase().trim();
        // привязанное устройство ждёт подтверждения — вместо сторис показываем подсказку
        stripHolder.removeAllViews();
        // This branch comes first, so the waiting note replaces the stories even during a search
        // or in the archive view.
        if (Store.isLinked() && !Store.linkReady()) {
            stripHolder.setVisibility(View.VISIBLE);
            TextView note = UI.tv(this, Tx.s(this,
                    "📺 Очікування підтвердження на телефоні:\nВідкрийте Corvel Chat на телефоні → Налаштування → Пристрої та натисніть «Підтвердити».",
                    "📺 Waiting for approval on your phone:\nOpen Corvel Chat on your phone → Settings → Devices and tap Approve."),
                    15, 0xFFFFFFFF, true);
            note.setBackground(UI.rr(this, UI.ACCD, 20));
            int np = UI.dp(this, 14); note.setPadding(np, np, np, np);
            FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(-1, -2);
            nlp.topMargin = UI.dp(this, 10); stripHolder.addView(note, nlp);
        } else if (q.isEmpty() && !showArch) {
            View s = Stories.strip(this);
            if (s != null) { stripHolder.setVisibility(View.VISIBLE); stripHolder.addView(s); }
            else stripHolder.setVisibility(View.GONE);
        } else stripHolder.setVisibility(View.GONE);

        // ключи сортировки: saved сверху, затем official, закреплённые, дальше по убыванию ts
        List<long[]> keys = new ArrayList<long[]>();
        // Rows are first collected in Store order. keys pairs each row's sort value with its index
        // here, so one sort can reorder all five lists together.
        List<String> idL = new ArrayList<String>(), tL = new ArrayList<String>(), pL = new ArrayList<String>(), dtL = new ArrayList<String>();
        List<Integer> unL = new ArrayList<Integer>();
        java.text.DateFormat tf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        java.text.DateFormat df = new SimpleDateFormat("dd.MM", Locale.getDefault());
        long now = System.currentTimeMillis();
        Set<String> archSet = Store.archived();
        for (String k : Store.allChats()) {
            // Hidden chats are skipped even when they match a search.
            if (Store.isHidden(k)) continue;
            String t = Store.display(this, k);
            // A search matches the title without regard to case, or the raw id containing the
            // lowercased query. It also covers archived and unarchived chats alike. With no
            // search, only chats whose archived state matches the current view are kept.
            if (!q.isEmpty()) { if (!(t.toLowerCase().contains(q) || k.contains(q))) continue; }
            else if (archSet.contains(k) != showArch) continue;
            JSONArray m = Store.msgs(k); long ts = 0; String pv = "";
            // The last message supplies the time and the preview label. A chat with no messages
            // gets ts 0 and an empty preview, except the official chat, which gets a default line.
            if (m.length() > 0) { JSONObject last = m.optJSONObject(m.length() - 1); if (last != null) { ts = last.optLong("ts"); pv = Store.label(last); } }
            else if (k.equals("official"))
                pv = Tx.s(this, "Новини та оновлення Corvel Chat", "Corvel Chat news & updates");
            JSONObject gm = Store.group(k);
            // маркеры к превью: группа / канал, закрепление, мьют
            boolean isOff = k.equals("official");
            // The official chat and channels (type "c") get one marker, other groups get another,
            // and one-to-one chats get none.
            String typeMark = isOff ? "\uD83D\uDCE2 " : (gm == null ? "" : (gm.optString("type").equals("c") ? "\uD83D\uDCE2 " : "\uD83D\uDC65 "));
            String pref = (Store.isPinned(k) ? "\uD83D\uDCCC " : "") + (Store.isMuted(k) ? "\uD83D\uDD15 " : "") + typeMark;
            idL.add(k); tL.add(t); pL.add(pref + pv);
            unL.add(Store.unread(k));
            // A message from today shows HH:mm, older ones show dd.MM, and a ts of 0 shows
            // nothing.
            dtL.add(ts == 0 ? "" : (ChatActivity.sameDay(ts, now) ? tf.format(new Date(ts)) : df.format(new Date(ts))));
            // saved sorts first and official second. A pinned chat adds a fixed offset to its ts.
            // For example, a pinned chat with ts 1000 gets 0x1000000000000000 + 1000, which beats
            // any unpinned ts below that offset, while newer chats still lead within each group.
            long sort = k.equals("saved") ? Long.MAX_VALUE : (k.equals("official") ? Long.MAX_VALUE - 1 : ts + (Store.isPinned(k) ? 0x1000000000000000L : 0));
            keys.add(new long[]{ sort, idL.size() - 1 });
        }
        // The comparator compares c to a, so values sort largest first. Collections.sort is
        // stable, so equal values keep Store order.
        Collections.sort(keys, (a, c) -> Long.compare(c[0], a[0]));
        ids.clear(); titles.clear(); prevs.clear(); times.clear(); unreads.clear();
        // The lists are refilled in sorted order through the stored indices, which keeps the five
        // lists aligned.
        for (long[] kk : keys) { int n = (int) kk[1]; ids.add(idL.get(n)); titles.add(tL.get(n)); prevs.add(pL.get(n)); times.add(dtL.get(n)); unreads.add(unL.get(n)); }
        // The archive row goes on top only without a search. In the archive view it acts as the
        // way back; on the main list it appears when something is archived and the user has not
        // hidden it.
        if (q.isEmpty() && (showArch || (Store.archivedCount() > 0 && !Store.archHidden()))) {
            int an = Store.archivedCount();
            // For this row, prevs holds the archived-chat count as text, and unreads holds the
            // unread total inside the archive.
            ids.add(0, ARCH); titles.add(0, ""); prevs.add(0, String.valueOf(an)); times.add(0, ""); unreads.add(0, Store.archivedUnread());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * ChatActivity receives the chat id in the "id" extra. Group ids, secret chat ids and contact
     * ids all go through this method.
     */
    public void openChat(String id) { startActivity(new Intent(this, ChatActivity.class).putExtra("id", id)); }

    // ── archive: a row over the chat list ──
    static final String ARCH = "@archive";
    boolean showArch;      // true = the list shows only archived chats
    float pullY; boolean pullArmed; // pull-down-to-reveal archive gesture state

    public void archMenu() {
        // The dialog has one item that flips the stored "arch_hide" flag, which Store.archHidden
        // reads.
        boolean hidden = Store.archHidden();
        new AlertDialog.Builder(this).setTitle(R.string.archived_chats)
                .setItems(Icons.items(this, new String[]{(hidden ? "🗄  " + getString(R.string.arch_show)
                        : "👁  " + getString(R.string.arch_hide))}), (d, w) -> {
                    Store.pb("arch_hide", !hidden);
                    // When the row is being hidden, the archive view is left, and a hint explains
                    // the pull-down gesture that can now reveal the archive.
                    if (!hidden) { showArch = false;
                        Toast.makeText(this, R.string.arch_pull_hint, Toast.LENGTH_LONG).show(); }
                    refresh();
                }).show();
    }

    /**
     * In the archive view this row leads back to the chats, with no count or badge. On the main
     * list it shows the archived count from prevs and a grey unread badge.
     */
    public View archRow(int i) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
        r.setBackground(UI.ripple(this, null, 18));
        // archive icon on a rounded accent background
        FrameLayout av = new FrameLayout(this);
        av.setBackground(UI.rr(this, UI.ACCD, 28));
        int ip = UI.dp(this, 15); av.setPadding(ip, ip, ip, ip);
        av.addView(new Icons(this, showArch ? Icons.BACK : Icons.FOLDER, UI.ACC), new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        r.addView(av, new LinearLayout.LayoutParams(UI.dp(this, 56), UI.dp(this, 56)));

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.addView(UI.tv(this, getString(showArch ? R.string.chats : R.string.archived_chats), 19, 0xFFFFFFFF, true));
        if (!showArch) col.addView(UI.tv(this, prevs.get(i), 15, 0xFF9A9A9A, false));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); cp.leftMargin = UI.dp(this, 14); r.addView(col, cp);

        // For this row, unreads holds the archive's unread total, as set in refresh.
        int n = unreads.get(i);
        if (n > 0 && !showArch) { // badge = unread inside the archive
            TextView badge = UI.tv(this, n > 99 ? "99+" : String.valueOf(n), 13, UI.DARKTXT, true);
            badge.setGravity(Gravity.CENTER); badge.setMinWidth(UI.dp(this, 22));
            badge.setBackground(UI.rr(this, 0xFF9A9A9A, 12));
            badge.setPadding(UI.dp(this, 7), UI.dp(this, 1), UI.dp(this, 7), UI.dp(this, 1));
            r.addView(badge);
        }
        return r;
    }

    /**
     * The item indices are fixed: 0 pin, 1 mute, 2 archive, 3 delete. The click handler's branches
     * must follow the array order.
     */
    public void chatMenu(int i) {
        final String id = ids.get(i), t = titles.get(i);
        // The states are read when the menu opens. The archive action sets the opposite of the
        // state read here, and its toast uses that same state.
        boolean arch = Store.isArchived(id), pin = Store.isPinned(id), mute = Store.isMuted(id);
        new AlertDialog.Builder(this).setTitle(Icons.rich(this, t))
                .setItems(Icons.items(this, new String[]{(pin ? "📌  " + getString(R.string.unpin) : "📌  " + getString(R.string.pin)),
                        (mute ? "🔔  " + getString(R.string.unmute) : "🔕  " + getString(R.string.mute)),
                        (arch ? "📤  " + getString(R.string.unarchive) : "🗄  " + getString(R.string.archive)), "🗑  " + getString(R.string.delete)}),
                        (d, w) -> {
                            if (w == 0) { Store.toggleSet("pin", id); refresh(); }
                            else if (w == 1) { Store.toggleSet("mute", id); refresh(); }
                            else if (w == 2) { Store.setArchived(id, !arch); Toast.makeText(this, arch ? R.string.unarchived_toast : R.string.archived_toast, Toast.LENGTH_SHORT).show(); refresh(); }
                            else confirmDelete(id, t);
                        }).show();
    }

    // asks before deleting a chat; a secret chat is ended first
    public void confirmDelete(String id, String t) {
        // The id and title are the ones the menu captured, so a refresh in between cannot change
        // which chat is deleted.
        final boolean secret = Store.isSecret(id);
        String msg = secret ? getString(R.string.sec_del_msg)
                : Tx.s(this, "Листування буде очищено. Контакт залишиться в «Контакти», і ви зможете писати знову.",
                "The history will be cleared. The contact stays in Contacts so you can write again.");
        new AlertDialog.Builder(this).setTitle(Icons.rich(this, t))
                .setMessage(Icons.rich(this, "🗑  " + getString(R.string.delete) + "\n\n" + msg))
                .setPositiveButton("OK", (d, w) -> {
                    // A secret chat is ended over the network before its local data is removed.
                    if (secret) Net.endSecretChat(id);
                    Store.deleteChat(id);
                    refresh();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    public void menu() {
        // Each item's position must match its case in the switch below. Adding an item means
        // adding a case at the same index.
        new AlertDialog.Builder(this)
                .setItems(Icons.items(this, new String[]{"↪  " + getString(R.string.my_qr),
                        "📷  " + getString(R.string.scan),
                        "🖼  " + getString(R.string.gallery),
                        "👥  " + getString(R.string.new_chat),
                        "🔒  " + getString(R.string.sec_new),
                        "📎  " + getString(R.string.add_link),
                        "🔎  " + getString(R.string.public_search),
                        "🆔  " + getString(R.string.find_by_id)}), (d, w) -> {
                    switch (w) {
                        // Shows the user's own QR with a link built by Store.myLink("mnm2"), the
                        // same scheme that handleLink accepts.
                        case 0: Qr.show(this, Store.name(), Store.myLink("mnm2")); break;
                        case 1: scan.launch(new Intent(this, QrScanActivity.class)); break;
                        case 2: pick.launch("image/*"); break;
                        case 3: newChat(); break;
                        case 4: newSecretChat(); break;
                        case 5: addLink(); break;
                        case 6: startActivity(new Intent(this, PublicActivity.class)); break;
                        case 7: startActivity(new Intent(this, FindActivity.class)); break;
                    }
                }).show();
    }

    public void wifiDialog() {
        // The scan and hello go out before the lan check, so a peer list opened a moment later may
        // already include new devices.
        LanMesh.kickScan(); Mesh.sendHello(null); // (re)broadcast, then list the LAN peers
        // With no LAN, the Wi-Fi settings open instead of the dialog. If there is no settings
        // screen, nothing happens.
        if (!Net.onLan()) { try { startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)); } catch (Exception ignored) {} return; }
        // A snapshot copy keeps the list indices aligned with the labels, even if Net.lanPeers
        // changes while the dialog is open.
        final ArrayList<String> peers = new ArrayList<String>(Net.lanPeers);
        // plain labels: green dot, name and short id
        ArrayList<String> lbl = new ArrayList<String>();
        // The short id is the first eight characters, or the whole id if it is shorter. For
        // example, "abcdef0123" shows as "abcdef01".
        for (String p : peers) lbl.add("🟢  " + Store.display(this, p) + "  ·  " + p.substring(0, Math.min(8, p.length())));
        AlertDialog.Builder ab = new AlertDialog.Builder(this)
                .setTitle(Tx.s(this, "Локальна мережа Wi-Fi (" + Mesh.conns.size() + ")",
                "Local Wi-Fi LAN (" + Mesh.conns.size() + ")"));
        if (peers.isEmpty()) ab.setMessage(Tx.s(this,
                "Пошук пристроїв Corvel Chat у вашій мережі Wi-Fi…\nПереконайтеся, що обидва пристрої підключені до одного роутера.",
                "Scanning for Corvel Chat devices on your Wi-Fi router…\nMake sure both devices are connected to the same router."));
        else ab.setItems(lbl.toArray(new String[0]), (d, w) -> {
            // Picking a peer pairs with it, refreshes so the chat appears, then opens it.
            String tPub = peers.get(w);
            Store.pair(tPub);
            refresh(); openChat(tPub);
        });
        ab.setNeutralButton(Tx.s(this, "Налаштування Wi-Fi", "Wi-Fi Settings"), (d, w) -> {
            try { startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)); } catch (Exception ignored) {}
        });
        ab.setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Decodes the image, copies its ARGB pixels, and runs a ZXing multi-format decode. Any
     * failure, such as an unreadable image, a null bitmap or no code found, ends in the same "QR?"
     * toast.
     */
    public void decodeUri(Uri uri) {
        if (uri == null) return;
        try {
            Bitmap b; try (java.io.InputStream in = getContentResolver().openInputStream(uri)) { b = BitmapFactory.decodeStream(in); }
            // The array needs one int per pixel, so width × height. For example, 800 × 600 gives
            // 480000 entries.
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
            handleLink(r.getText());
        } catch (Exception ex) { Toast.makeText(this, "QR?", Toast.LENGTH_SHORT).show(); }
    }
    public void addLink() {
        // The text is passed on as typed; handleLink trims it and checks the scheme.
        final EditText e = new IncogEdit(this); e.setHint("mnm2:… / mnmg2:…"); e.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle(R.string.add_link).setView(e)
                .setPositiveButton("OK", (d, w) -> handleLink(e.getText().toString()))
                .setNegativeButton(R.string.cancel, null).show();
    }
    /** Handles mnm2 (direct chat) and mnmg2 (group join) links. */
    public void handleLink(String s) {
        // The link is split on colons. Part 1 is base64-decoded and turned into the peer id by
        // Crypto.idOf. Part 3 must parse as a long. Parts 4 and 5 are optional group fields.
        String[] p = s.trim().split(":");
        try {
            // At least four parts and a known scheme are required. Anything else falls through to
            // the "QR?" toast.
            if (p.length >= 4 && (p[0].equals("mnm2") || p[0].equals("mnmg2"))) {
                String id = Crypto.idOf(Crypto.unb64(p[1]));
                // A link to the user's own id is ignored without a message.
                if (id.equals(Store.id())) return;
                // A non-numeric fourth part throws here and ends in the catch toast, before
                // anything is paired.
                Store.learn(id, p[1], p[2], Long.parseLong(p[3]), null);
                Store.pair(id);
                if (p[0].equals("mnm2")) { refresh(); openChat(id); }
                else if (p.length == 5 || p.length == 6) { // the link may carry a join token
                    JSONObject jt = new JSONObject().put("t", "g_join").put("gid", p[4]);
                    if (p.length == 6) jt.put("tok", p[5]);
                    Net.post(id, jt); Toast.makeText(this, "…", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            Toast.makeText(this, "QR?", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, "QR?", Toast.LENGTH_SHORT).show(); }
    }
    public void newChat() {
        // name first, then members; a group takes at most 6 members, a channel any number
        ArrayList<String> cids = new ArrayList<String>(); java.util.Iterator<String> it = Store.contacts().keys(); while (it.hasNext()) cids.add(it.next());
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(UI.dp(this, 20), UI.dp(this, 20), UI.dp(this, 20), UI.dp(this, 20)); sv.addView(col);
        final EditText name = new IncogEdit(this); name.setHint(R.string.group_name); name.setSingleLine(true); col.addView(name);
        // type selector: group or channel
        final CheckBox asChannel = new CheckBox(this);
        asChannel.setText("📢  " + getString(R.string.as_channel));
        asChannel.setTextColor(0xFFFFFFFF); asChannel.setTextSize(17);
        asChannel.setPadding(0, UI.dp(this, 12), 0, UI.dp(this, 12));
        // Only the hint changes; the chosen type is read from the checkbox when Create is pressed.
        asChannel.setOnCheckedChangeListener((bv, on) -> name.setHint(on ? R.string.channel_name : R.string.group_name));
        col.addView(asChannel);
        final CheckBox asPublic = new CheckBox(this);
        asPublic.setText("🌐  " + getString(R.string.as_public));
        asPublic.setTextColor(0xFFFFFFFF); asPublic.setTextSize(17);
        asPublic.setPadding(0, UI.dp(this, 4), 0, UI.dp(this, 12));
        col.addView(asPublic);
        col.addView(UI.tv(this, getString(R.string.members), 15, 0xFF9A9A9A, true));
        final List<CheckBox> boxes = new ArrayList<CheckBox>();
        for (String cid : cids) { CheckBox cb = new CheckBox(this); cb.setText(Store.display(this, cid)); cb.setTextColor(0xFFFFFFFF); cb.setTextSize(17); col.addView(cb); boxes.add(cb); }
        AlertDialog.Builder ab = new AlertDialog.Builder(this).setTitle(R.string.new_chat).setView(sv)
                .setPositiveButton(R.string.create, null)
                .setNegativeButton(R.string.cancel, null);
        final AlertDialog d = ab.create(); d.show();
        // The positive button is overridden after show(), so a failed check keeps the dialog open
        // instead of closing it the default way.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String t = name.getText().toString().trim();
            // An empty name keeps the dialog open and moves focus to the name field.
            if (t.isEmpty()) { name.requestFocus(); return; }
            boolean channel = asChannel.isChecked();
            List<String> members = new ArrayList<String>();
            for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) members.add(cids.get(i));
            // The limit counts only the selected contacts, so a group can hold six members plus
            // its creator. Channels have no limit.
            if (!channel && members.size() > 6) {
                Toast.makeText(this, R.string.group_limit, Toast.LENGTH_SHORT).show(); return;
            }
            d.dismiss();
            create(t, channel ? "c" : "g", members, asPublic.isChecked());
        });
    }
    public void create(String name, String type, List<String> members, boolean pub) {
        try {
            // The id is "g" followed by 16 hex digits from 8 random bytes. %02x on a byte gives
            // its unsigned value, so a byte of -1 becomes "ff" and every byte makes exactly two
            // digits.
            byte[] r = new byte[8]; new SecureRandom().nextBytes(r); StringBuilder gid = new StringBuilder("g");
            for (int i = 0; i < 8; i++) gid.append(String.format("%02x", r[i]));
            String g = gid.toString();
            // The members array always starts with the creator's own id, followed by the chosen
            // contacts.
            JSONArray M = new JSONArray(); M.put(Store.id()); for (String x : members) M.put(x);
            // The group is stored before the invite and the directory call, because both receive
            // only the id.
            Store.putGroup(g, new JSONObject().put("name", name).put("type", type).put("owner", Store.id())
                    .put("members", M).put("pub", pub));
            // Only a non-public chat gets a token from Store.tok. A public one is listed with
            // Net.publishDir instead.
            if (!pub) Store.tok(g); // non-public chats get a join token
            Net.sendInvite(g);
            if (pub) Net.publishDir(g, false); // public chats are listed in the directory
            openChat(g);
        } catch (Exception ignored) {}
    }

    // ── stories ──
    public void onStoryPhoto(Uri uri) {
        // A cancelled pick gives a null uri and does nothing.
        if (uri == null) return;
        new Thread(() -> {
            // Photo preparation runs on a worker thread. A null path stops quietly, and the editor
            // is started back on the UI thread.
            String p = UI.prepPhoto(this, uri, "story_in.jpg", 1600);
            if (p == null) return;
            runOnUiThread(() -> launchStoryEditor(p));
        }).start();
    }

    void launchStoryEditor(String path) {
        // Input and output use fixed names in the cache folder, so each new story overwrites the
        // previous files.
        storyEdit.launch(new Intent(this, PhotoEditActivity.class).putExtra("in", path)
                .putExtra("out", new java.io.File(getCacheDir(), "story_out.jpg").getPath()));
    }

    /** Reads the edited photo, deletes the file and posts the photo as a story. */
    static void uploadStoryFile(String out) {
        // The bytes are read before the file is deleted. The method is static and uses no activity
        // state, so the upload does not depend on this screen still existing. Any failure is
        // swallowed.
        try {
            byte[] jpg = Net.readAll(new java.io.File(out));
            new java.io.File(out).delete();
            Net.postStory("", 0, jpg);
        } catch (Exception ignored) {}
    }

    /** Starts a secret chat with a contact picked from the list. */
    public void newSecretChat() {
        // This local list shadows the ids field. The click handler below uses the local list,
        // whose order matches the labels.
        ArrayList<String> ids = new ArrayList<String>(); java.util.Iterator<String> it = Store.contacts().keys();
        while (it.hasNext()) { String id = it.next(); ids.add(id); }
        // With no contacts there is nothing to pick, so a toast is shown instead of an empty
        // dialog.
        if (ids.isEmpty()) { Toast.makeText(this, R.string.no_contacts, Toast.LENGTH_SHORT).show(); return; }
        ArrayList<String> lbl = new ArrayList<String>();
        for (String id : ids) lbl.add(Store.display(this, id));
        new AlertDialog.Builder(this).setTitle(Icons.rich(this, "🔒  " + getString(R.string.sec_new)))
                .setItems(Icons.items(this, lbl), (d, w) -> {
                    // Net.startSecretChat returns the new chat id, or null, in which case nothing
                    // opens.
                    String sec = Net.startSecretChat(ids.get(w));
                    if (sec != null) { refresh(); openChat(sec); }
                }).show();
    }
    /**
     * Back leaves the archive view first; a second press leaves the activity.
     */
    @Override public void onBackPressed() { if (showArch) { showArch = false; refresh(); } else super.onBackPressed(); }
}
