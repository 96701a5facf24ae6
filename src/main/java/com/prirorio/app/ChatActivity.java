/*
 * The chat screen. Started with the extra "id": a contact id, a group or channel "g...", a secret
 * chat "sec_...", "saved" or "official". Messages come from Store. New messages (media in
 * Store.mediaFile under the message id) go through Net.sendMessageAsync; every other change is made
 * in Store first and handed to Net.sendLiveAsync (rx, ed, del, pin, burn, ttl) or, for read marks,
 * Net.sendAckAsync, which the other side's Net.handle applies to its own Store. While the screen is
 * in front, Net.openChat names it and Net.listener reloads it.
 */
package com.prirorio.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Each visible change goes through load(), which rebuilds rows, header, pins and banners from
 * Store, so screen state is never patched in place.
 */
public class ChatActivity extends BaseAct {
    /** default emoji set; MsgMenu tops up the recent tab from it, the first six are the quick reactions */
    static final String[] EMO = {"\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\ude4f",
        "\ud83d\udd25", "\ud83d\udc4f", "\ud83c\udf89", "\ud83d\ude0d", "\ud83e\udd14", "\ud83d\ude0a", "\ud83d\ude01",
        "\ud83d\ude0e", "\ud83d\ude21", "\ud83d\udc4e", "\ud83d\udcaf", "\u2705", "\ud83d\ude80", "\ud83d\udc40"};
    /** bare links: scheme or www. prefix; RichText trims trailing punctuation itself */
    static final Pattern URL_RE = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+");
    /** largest media file sent as one blob */
    static final int MAX_MEDIA = 16 * 1024 * 1024;
    /** MsgMenu action codes; 5 is drawn red by MsgMenu */
    static final int A_REPLY = 1, A_COPY = 2, A_EDIT = 3, A_PIN = 4, A_DEL = 5, A_FWD = 6, A_SAVE = 7;

    /** true when both times fall on the same local calendar day */
    static boolean sameDay(long a, long b) {
        // Both calendars use the default time zone, so 23:59 and 00:01 of the next local day count
        // as different days.
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTimeInMillis(a); y.setTimeInMillis(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    /** a tapped link opens in the browser */
    public static class LinkSpan extends ClickableSpan {
        final String url;
        public LinkSpan(String url) { this.url = url; }
        @Override public void onClick(View v) {
            String u = url.matches("(?i)^[a-z]+://.*") ? url : "https://" + url;
            // With no app able to open the link, the exception is dropped and the tap does
            // nothing.
            try { v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception ignored) {}
        }
    }

    /** the chat id, and for 1:1 and secret chats the person on the other side ("" otherwise) */
    String chat, peer;
    /**
     * Store.group(chat), refreshed by every load(); null unless the chat is a group or channel,
     * and many branches use that null as the test.
     */
    JSONObject group;
    /** the list rows: messages, and {"day": ts} separators before the first message of each day */
    final List<JSONObject> rows = new ArrayList<>();
    ListView list;
    BaseAdapter adapter;
    LinearLayout head, pinBar, banner, replyBar, composer, recBar;
    TextView title, sub, pinText, replyText, readOnly, recTime;
    EditText input;
    View sendBtn;
    /** the message being answered or edited from the composer, or null */
    JSONObject replyTo, editing;
    /** a view-once flag for the next picked photo */
    boolean nextOnce;
    /**
     * Runs tick on the main thread, so tick may touch views directly.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * recStart is moved forward on each resume by the paused span, so recElapsed leaves out the
     * time spent paused; recPaused is when the current pause began.
     */
    MediaRecorder rec; File recFile; long recStart, recPaused; boolean recPause;
    /**
     * playing holds the id of the voice message being played; body() reads it to draw the pause
     * icon on that bubble.
     */
    MediaPlayer player; String playing;

    /** picks: photo goes through the photo editor, video through the trimmer */
    ActivityResultLauncher<String> pickPhoto = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPhotoPicked);
    /**
     * The launchers are registered in field initialisers, which run before the activity starts, as
     * the Activity Result API requires.
     */
    ActivityResultLauncher<String> pickVideo = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onVideoPicked);
    ActivityResultLauncher<String> pickGif = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onGifPicked);
    ActivityResultLauncher<String> pickFile = registerForActivityResult(new ActivityResultContracts.GetContent(), u -> onFilePicked(u, false));
    ActivityResultLauncher<String> pickLocked = registerForActivityResult(new ActivityResultContracts.GetContent(), u -> onFilePicked(u, true));
    ActivityResultLauncher<String> pickAvatar = registerForActivityResult(new ActivityResultContracts.GetContent(), this::saveAvatar);
    ActivityResultLauncher<Intent> photoEdit = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
        // A missing "out" extra means the editor saved nothing, so no message is sent.
        if (r.getResultCode() != RESULT_OK || r.getData() == null || r.getData().getStringExtra("out") == null) return;
        sendFile(new File(r.getData().getStringExtra("out")), "img", "photo.jpg", false);
    });
    ActivityResultLauncher<Intent> videoEdit = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
        if (r.getResultCode() != RESULT_OK || r.getData() == null || r.getData().getStringExtra("out") == null) return;
        sendFile(new File(r.getData().getStringExtra("out")), "vid", "video.mp4", false);
    });

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); Store.init(this);
        chat = getIntent().getStringExtra("id");
        // With no id the screen closes at once; onResume and load() also return early when chat is
        // null.
        if (chat == null || chat.isEmpty()) { finish(); return; }
        // A secret chat's peer comes from Store; for groups, Saved and official the peer is "",
        // and for any other chat the chat id itself is the contact.
        peer = Store.isSecret(chat) ? Store.secretPeer(chat) : (Store.group(chat) == null && !chat.equals(Store.SAVED) && !chat.equals("official") ? chat : "");
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(UI.BG);
        // The wallpaper view sits under the column in the FrameLayout, so it shows through the
        // transparent list.
        root.addView(Look.wall(this), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // header: back, avatar, title over the subtitle, call buttons, menu
        head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setBackgroundColor(Look.bar());
        head.setPadding(0, UI.dp(this, 6), UI.dp(this, 4), UI.dp(this, 6));
        col.addView(head, new LinearLayout.LayoutParams(-1, -2));
        pinBar = new LinearLayout(this); pinBar.setOrientation(LinearLayout.VERTICAL); pinBar.setBackgroundColor(UI.CARD);
        pinBar.setPadding(UI.dp(this, 14), UI.dp(this, 6), UI.dp(this, 14), UI.dp(this, 6));
        pinBar.addView(UI.tv(this, "📌 " + getString(R.string.pin_bar_title), 13, UI.ACC, true));
        pinText = UI.tv(this, "", 14, 0xFFFFFFFF, false); pinText.setSingleLine(true); pinBar.addView(pinText);
        pinBar.setOnClickListener(v -> pinList());
        col.addView(pinBar, new LinearLayout.LayoutParams(-1, -2));
        banner = new LinearLayout(this); banner.setGravity(Gravity.CENTER_VERTICAL); banner.setBackgroundColor(0xFF3A1C1C);
        banner.setPadding(UI.dp(this, 14), UI.dp(this, 8), UI.dp(this, 14), UI.dp(this, 8));
        col.addView(banner, new LinearLayout.LayoutParams(-1, -2));

        list = new ListView(this); list.setDivider(null); list.setDividerHeight(0);
        list.setSelector(android.R.color.transparent); list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // Stacking from the bottom with normal transcript mode keeps the newest messages in view
        // and follows new rows while the list is scrolled to its end.
        list.setStackFromBottom(true);
        adapter = new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            // A fresh row is built on every call and the recycled view v is never used, so each
            // notifyDataSetChanged rebuilds all visible bubbles.
            public View getView(int i, View v, ViewGroup p) { return row(rows.get(i)); }
        };
        list.setAdapter(adapter);
        // Day separators and system rows also reach msgMenu, which returns at once for them.
        list.setOnItemLongClickListener((p, v, i, id) -> { msgMenu(rows.get(i)); return true; });
        // A height of 0 with weight 1 lets the list take all the space the bars above and below
        // leave.
        col.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        replyBar = new LinearLayout(this); replyBar.setGravity(Gravity.CENTER_VERTICAL); replyBar.setBackgroundColor(UI.CARD);
        replyBar.setPadding(UI.dp(this, 14), UI.dp(this, 4), 0, UI.dp(this, 4));
        replyText = UI.tv(this, "", 14, UI.ACC, false); replyText.setSingleLine(true);
        replyBar.addView(replyText, new LinearLayout.LayoutParams(0, -2, 1));
        View x = Icons.bare(this, Icons.CLOSE, 40, 0xFFFFFFFF, 10);
        x.setOnClickListener(v -> clearCompose());
        replyBar.addView(x);
        col.addView(replyBar, new LinearLayout.LayoutParams(-1, -2));

        recBar = new LinearLayout(this); recBar.setGravity(Gravity.CENTER_VERTICAL); recBar.setBackgroundColor(Look.bar());
        recBar.setPadding(UI.dp(this, 10), UI.dp(this, 6), UI.dp(this, 6), UI.dp(this, 6));
        View recCancel = Icons.bare(this, Icons.TRASH, 44, 0xFFFF5252, 10); recCancel.setOnClickListener(v -> stopRec(false));
        recBar.addView(recCancel);
        recTime = UI.tv(this, "", 16, 0xFFFFFFFF, false);
        recBar.addView(recTime, new LinearLayout.LayoutParams(0, -2, 1));
        View recPauseBtn = Icons.bare(this, Icons.PAUSE, 44, 0xFFFFFFFF, 10); recPauseBtn.setOnClickListener(v -> pauseRec());
        recBar.addView(recPauseBtn);
        View recSend = Icons.button(this, Icons.SEND, 44, true, UI.ACC, UI.DARKTXT); recSend.setOnClickListener(v -> stopRec(true));
        recBar.addView(recSend);
        // Hidden until startRec shows it in place of the composer.
        recBar.setVisibility(View.GONE);
        col.addView(recBar, new LinearLayout.LayoutParams(-1, -2));

        // composer: attach, text, send (a microphone while the field is empty)
        composer = new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL); composer.setBackgroundColor(Look.bar());
        composer.setPadding(UI.dp(this, 6), UI.dp(this, 6), UI.dp(this, 6), UI.dp(this, 6));
        View clip = Icons.bare(this, Icons.CLIP, 44, Look.barText(), 10); clip.setOnClickListener(v -> attachMenu());
        composer.addView(clip);
        input = new IncogEdit(this); input.setHint(R.string.message); input.setTextColor(0xFFFFFFFF); input.setHintTextColor(0xFF9A9A9A);
        input.setBackground(UI.rr(this, UI.IN, 20)); input.setPadding(UI.dp(this, 14), UI.dp(this, 8), UI.dp(this, 14), UI.dp(this, 8));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMaxLines(5);
        composer.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        sendBtn = Icons.button(this, Icons.SEND, 44, true, UI.ACC, UI.DARKTXT);
        // With empty text and no edit under way the button starts a voice recording; otherwise
        // sendText runs, which itself returns on empty text.
        sendBtn.setOnClickListener(v -> { if (input.getText().toString().trim().isEmpty() && editing == null) startRec(); else sendText(); });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(UI.dp(this, 44), UI.dp(this, 44)); sp.leftMargin = UI.dp(this, 6);
        composer.addView(sendBtn, sp);
        col.addView(composer, new LinearLayout.LayoutParams(-1, -2));
        readOnly = UI.tv(this, "", 15, 0xFF9A9A9A, false); readOnly.setGravity(Gravity.CENTER); readOnly.setBackgroundColor(Look.bar());
        readOnly.setPadding(0, UI.dp(this, 14), 0, UI.dp(this, 14));
        col.addView(readOnly, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        // Hides the reply bar and leaves no reply or edit pending before the first load.
        clearCompose();
        load();
    }

    @Override public void onResume() {
        super.onResume();
        if (chat == null) return;
        // BaseAct clears FLAG_SECURE on every resume, so a secret chat sets it again afterwards.
        if (Store.isSecret(chat)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Net.openChat = chat;
        // A null or empty id reloads any open chat; the callback may come from a background
        // thread, hence runOnUiThread.
        Net.listener = id -> runOnUiThread(() -> { if (id == null || id.isEmpty() || id.equals(chat)) load(); });
        load();
        // onPause removes this callback, so each resume has only one tick running.
        h.postDelayed(tick, 1000);
    }

    @Override public void onPause() {
        super.onPause();
        // Another chat screen may already have claimed openChat, so it is cleared only while it
        // still names this chat.
        if (chat != null && chat.equals(Net.openChat)) Net.openChat = null;
        Net.listener = null;
        h.removeCallbacks(tick);
        // Stops any voice message still playing when the screen leaves the front.
        if (player != null) { player.release(); player = null; playing = null; }
    }

    /** once a second: drops expired messages and refreshes the timer labels */
    final Runnable tick = new Runnable() { public void run() {
        // purgeChat returning true means messages expired and the rows must be rebuilt; otherwise
        // only the countdown labels are redrawn.
        if (Store.purgeChat(chat)) load(); else if (hasTimers()) adapter.notifyDataSetChanged();
        // While recording, the bar's clock is refreshed each second from recElapsed.
        if (rec != null) recTime.setText("🔴 " + getString(R.string.recording) + " " + clock(recElapsed()));
        h.postDelayed(this, 1000);
    } };

    /**
     * xat is a message's expiry time in milliseconds; any positive value means a countdown is
     * shown.
     */
    boolean hasTimers() { for (JSONObject m : rows) if (m.optLong("xat") > 0) return true; return false; }

    // ===== loading =====

    /** Reloads the header, the banners and the message rows, and sends read marks for new incoming messages. */
    void load() {
        if (chat == null) return;
        // Expired messages are dropped before the list is read, so they never show even between
        // ticks.
        Store.purgeChat(chat);
        group = Store.group(chat);
        JSONArray a = Store.msgs(chat);
        rows.clear();
        long last = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i); if (m == null) continue;
            long ts = m.optLong("ts");
            // Messages at Mon 10:00, Mon 18:00 and Tue 09:00 give [day Mon, m1, m2, day Tue, m3];
            // the first message always gets a separator.
            if (rows.isEmpty() || !sameDay(ts, last)) { try { rows.add(new JSONObject().put("day", ts)); } catch (Exception ignored) {} }
            rows.add(m); last = ts;
        }
        adapter.notifyDataSetChanged();
        header(); pins(); banner();
        // Runs on every load, including listener reloads, so messages that arrive while the chat
        // is open are acknowledged at once.
        markRead();
    }

    /** Marks every incoming message read; the other side gets the read marks (a group counts them as views). */
    void markRead() {
        // markAllRd returns only the ids it newly marked, so an empty list means no
        // acknowledgement needs sending.
        List<String> ids = Store.markAllRd(chat);
        if (ids.isEmpty()) return;
        // In a group, this user's own read is also counted into the message views here.
        if (group != null) Store.addViews(chat, ids, Store.id());
        try { Net.sendAckAsync(chat, new JSONObject().put("ids", new JSONArray(ids))); } catch (Exception ignored) {}
    }

    void header() {
        // The header is rebuilt on every load, so name, online dot, subtitle and call buttons
        // follow Store's current state.
        head.removeAllViews();
        View back = Icons.bare(this, Icons.BACK, 44, Look.barText(), 10); back.setOnClickListener(v -> finish());
        head.addView(back);
        String name = Store.display(this, chat);
        boolean online = !peer.isEmpty() && Store.isOnline(this, peer);
        View av = UI.chatAvatarOnline(this, chat, name, 40, online);
        // In a group the avatar opens member management; in other chats it opens the avatar
        // picture.
        av.setOnClickListener(v -> { if (group != null) manage(); else UI.openAvatar(this, chat, name); });
        head.addView(av, new LinearLayout.LayoutParams(UI.dp(this, 40), UI.dp(this, 40)));
        LinearLayout tc = new LinearLayout(this); tc.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tr = UI.titleRow(this, name, 18, Store.isVerified(chat) || chat.equals("official"));
        // The title row's first child is its text view; the reference is kept in title.
        title = (TextView) tr.getChildAt(0);
        tc.addView(tr);
        sub = UI.tv(this, subtitle(), 13, Look.grayOn(Look.bar()), false); sub.setSingleLine(true);
        tc.addView(sub);
        tc.setOnClickListener(v -> { if (group != null) manage(); });
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1); tp.leftMargin = UI.dp(this, 10);
        head.addView(tc, tp);
        // Call buttons exist only for 1:1 and secret chats and are left out while the contact is
        // blocked.
        if (!peer.isEmpty() && !Store.isBlocked(chat)) {
            View call = Icons.bare(this, Icons.PHONE, 44, Look.barText(), 10); call.setOnClickListener(v -> call(false));
            View vcall = Icons.bare(this, Icons.VIDEO, 44, Look.barText(), 10); vcall.setOnClickListener(v -> call(true));
            head.addView(call); head.addView(vcall);
        }
        View more = Icons.bare(this, Icons.MORE, 44, Look.barText(), 10); more.setOnClickListener(v -> chatMenu());
        head.addView(more);
    }

    String subtitle() {
        if (chat.equals(Store.SAVED)) return "";
        if (chat.equals("official")) return getString(R.string.official_sub);
        if (Store.isSecret(chat)) return secretOpen() ? "🔒 " + getString(R.string.sec_active) : getString(R.string.sec_wait);
        if (group != null) {
            JSONArray mem = group.optJSONArray("members"); int n = mem == null ? 0 : mem.length();
            // The count is the length of the members array; a channel ("c") counts subscribers,
            // any other group members, so three members give "3 members".
            return n + " " + getString(group.optString("type").equals("c") ? R.string.subscribers : R.string.members).toLowerCase(Locale.ROOT);
        }
        return Store.lastSeenText(this, peer);
    }

    /**
     * A missing secret chat record or any state other than "open" counts as not open.
     */
    boolean secretOpen() { JSONObject s = Store.secretChat(chat); return s != null && "open".equals(s.optString("state")); }

    void pins() {
        List<JSONObject> p = Store.pinnedMessages(chat);
        pinBar.setVisibility(p.isEmpty() ? View.GONE : View.VISIBLE);
        if (p.isEmpty()) return;
        ((TextView) pinBar.getChildAt(0)).setText(Icons.rich(this, "📌 " + (p.size() > 1 ? getString(R.string.pin_bar_multi) + " (" + p.size() + ")" : getString(R.string.pin_bar_title))));
        // The bar previews the first message Store lists as pinned.
        pinText.setText(Icons.rich(this, Store.pinPreview(p.get(0))));
    }

    /** the blocked banner, the secret-chat state, and the composer or the read-only note */
    void banner() {
        banner.removeAllViews();
        // Blocking applies only where there is a peer; groups and special chats are never treated
        // as blocked.
        boolean blocked = !peer.isEmpty() && Store.isBlocked(chat);
        if (blocked) {
            banner.addView(UI.tv(this, getString(R.string.user_blocked_banner), 14, 0xFFFFFFFF, false), new LinearLayout.LayoutParams(0, -2, 1));
            TextView ub = UI.tv(this, getString(R.string.unblock_user), 14, UI.ACC, true);
            ub.setOnClickListener(v -> { Store.setBlocked(chat, false); load(); });
            banner.addView(ub);
        } else if (Store.isSecret(chat) && !secretOpen()) {
            // The ended text shows when Store no longer has the secret chat, the waiting text
            // while it exists but is not open.
            banner.addView(UI.tv(this, "🔒 " + getString(Store.secretChat(chat) == null ? R.string.sec_ended : R.string.sec_wait), 14, 0xFFFFFFFF, false));
        }
        banner.setVisibility(banner.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        boolean can = !blocked && Store.canPost(chat);
        // The composer stays hidden while a recording is in progress; stopRec calls banner() again
        // to bring it back.
        composer.setVisibility(can && rec == null ? View.VISIBLE : View.GONE);
        // The read-only note shows only when posting is not allowed and the chat is not blocked,
        // since a block already has its own banner.
        readOnly.setVisibility(can || blocked ? View.GONE : View.VISIBLE);
        // In a channel the read-only bar acts as a mute toggle; elsewhere it shows a fixed note.
        if (group != null && group.optString("type").equals("c"))
            readOnly.setText(Icons.rich(this, Store.isMuted(chat) ? "🔔  " + getString(R.string.unmute) : "🔕  " + getString(R.string.mute)));
        else readOnly.setText(Store.isSecret(chat) ? getString(R.string.sec_wait) : getString(R.string.official_sub));
        // Taps change something only in groups; for other chats the listener does nothing.
        readOnly.setOnClickListener(v -> { if (group != null) { Store.toggleSet("mute", chat); banner(); } });
        // Drops any pending reply or edit once posting is no longer allowed, so none is sent
        // later.
        if (!can) clearCompose();
    }

    // ===== rows =====

    View row(JSONObject m) {
        if (m.has("day")) {
            long ts = m.optLong("day"), now = System.currentTimeMillis();
            // The day before is found by testing against now minus 24 hours; older days get the
            // locale's long date format.
            String t = sameDay(ts, now) ? Tx.s(this, "Сьогодні", "Today") : sameDay(ts, now - 86_400_000L) ? Tx.s(this, "Вчора", "Yesterday")
                    : DateFormat.getDateInstance(DateFormat.LONG).format(new Date(ts));
            return pill(t);
        }
        if (m.optBoolean("sys")) return pill(sysText(m.optString("text")));
        boolean out = m.optBoolean("out");
        LinearLayout r = new LinearLayout(this); r.setGravity(out ? Gravity.END : Gravity.START);
        // the far side keeps 48dp free, so a bubble never spans the whole row
        r.setPadding(UI.dp(this, out ? 48 : 8), UI.dp(this, 2), UI.dp(this, out ? 8 : 48), UI.dp(this, 2));
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(UI.bubble(this, out ? Look.out() : Look.in(), Look.radius(), out, true));
        b.setPadding(Look.padH(this), Look.padV(this), Look.padH(this), Look.padV(this));
        int tc = out ? Look.tOut() : Look.tIn();
        String au = m.optString("au");
        // The author's name is shown only on incoming group messages that carry an author id.
        if (!out && group != null && !au.isEmpty()) b.addView(UI.tv(this, Store.display(this, au), 13, UI.ACC, true));
        // The quote appears only when the replied-to message is still in Store; a deleted original
        // leaves no quote.
        JSONObject q = Store.findMsgById(chat, m.optString("reply"));
        if (q != null) {
            // Own messages are quoted as "you"; messages without an author, as in a 1:1 chat, are
            // named after the chat.
            TextView qt = UI.tv(this, "↩ " + (q.optBoolean("out") ? getString(R.string.you) : Store.display(this, q.optString("au").isEmpty() ? chat : q.optString("au")))
                    + ": " + Store.label(q), 13, tc, false);
            qt.setSingleLine(true); qt.setAlpha(0.75f); qt.setBackground(UI.rr(this, 0x22000000, 6));
            qt.setPadding(UI.dp(this, 6), UI.dp(this, 2), UI.dp(this, 6), UI.dp(this, 2));
            b.addView(qt);
        }
        body(b, m, tc);
        // reactions, then the time, the edit mark, the views, the timer and the delivery state
        JSONObject rx = m.optJSONObject("rx");
        if (rx != null && rx.length() > 0) {
            Map<String, Integer> cnt = new LinkedHashMap<>();
            // rx maps user id to emoji; counts keep first-seen order, so {a:x, b:x, c:y} shows "x
            // 2" then "y".
            for (Iterator<String> it = rx.keys(); it.hasNext(); ) { String e = rx.optString(it.next()); cnt.put(e, cnt.containsKey(e) ? cnt.get(e) + 1 : 1); }
            LinearLayout rr = new LinearLayout(this);
            for (Map.Entry<String, Integer> e : cnt.entrySet()) {
                TextView c = UI.tv(this, e.getKey() + (e.getValue() > 1 ? " " + e.getValue() : ""), 14, tc, false);
                // The chip holding this user's own reaction is drawn lighter.
                boolean mine = e.getKey().equals(rx.optString(Store.id()));
                c.setBackground(UI.rr(this, mine ? 0x55FFFFFF : 0x22000000, 12));
                c.setPadding(UI.dp(this, 6), UI.dp(this, 1), UI.dp(this, 6), UI.dp(this, 1));
                // Tapping a chip reacts with that emoji; tapping the one already chosen takes the
                // reaction back through react().
                c.setOnClickListener(v -> react(m, e.getKey()));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = UI.dp(this, 4); lp.topMargin = UI.dp(this, 3);
                rr.addView(c, lp);
            }
            b.addView(rr);
        }
        StringBuilder f = new StringBuilder();
        if (m.optInt("ed") == 1) f.append(getString(R.string.edited)).append("  ");
        JSONObject vw = m.optJSONObject("vw");
        // View counts are shown only in channels and read the size of the message's vw object.
        if (group != null && group.optString("type").equals("c")) f.append("👁 ").append(vw == null ? 0 : vw.length()).append("  ");
        long xat = m.optLong("xat");
        // The time left is clamped at zero, so a message awaiting the next purge shows no negative
        // value.
        if (xat > 0) f.append("⏱ ").append(Store.remFmt(Math.max(0, xat - System.currentTimeMillis()))).append("  ");
        f.append(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(m.optLong("ts"))));
        // Outgoing messages outside Saved show a double tick when st is 1, a single tick when sn
        // is 1, and a clock otherwise.
        if (out && !chat.equals(Store.SAVED)) f.append(" ").append(m.optInt("st") == 1 ? "✓✓" : m.optInt("sn") == 1 ? "✓" : "🕓");
        TextView ft = UI.tv(this, f.toString(), 11, tc, false); ft.setAlpha(0.7f); ft.setGravity(Gravity.END);
        b.addView(ft, new LinearLayout.LayoutParams(-1, -2));
        b.setOnLongClickListener(v -> { msgMenu(m); return true; });
        b.setMinimumWidth(UI.dp(this, 60));
        r.addView(b, new LinearLayout.LayoutParams(-2, -2));
        return r;
    }

    /** the content of one bubble: text, picture, video, voice, file, or the view-once cover */
    void body(LinearLayout b, JSONObject m, int tc) {
        String k = m.optString("k"), id = m.optString("id");
        boolean out = m.optBoolean("out");
        // A view-once message shows only its cover and returns before any media or text, so its
        // content never reaches the list.
        if (m.optInt("once") == 1) {
            String t = m.optInt("burned") == 1 ? getString(R.string.once_opened) : out ? getString(R.string.once_sent) : getString(R.string.once_tap);
            TextView v = UI.tv(this, "🔥 " + t, Look.fs() + 6, tc, true);
            // Only an incoming, not yet burned message opens on tap; the sender's own cover does
            // nothing.
            if (!out && m.optInt("burned") != 1) v.setOnClickListener(x -> openOnce(m));
            b.addView(v);
            return;
        }
        File f = k.isEmpty() ? null : Store.mediaFile(id);
        // A media message whose file is not there yet shows its label with an hourglass until the
        // download pings the chat.
        if (f != null && !f.exists()) {
            // Net's blob download writes the file and pings this chat
            b.addView(UI.tv(this, Store.label(m) + "  ⏳", Look.fs() + 6, tc, false));
        } else if (k.equals("img")) {
            ImageView iv = new ImageView(this); iv.setAdjustViewBounds(true);
            // Whether the picture animates depends on the file name; if Gif.animated gives null, a
            // still thumbnail is used.
            Drawable d = Gif.isGif(m.optString("fn")) ? Gif.animated(this, f) : null;
            if (d != null) { iv.setImageDrawable(d); if (d instanceof Animatable) ((Animatable) d).start(); }
            else iv.setImageBitmap(thumb(f, 720));
            iv.setMaxHeight(UI.dp(this, 320)); iv.setMaxWidth(UI.dp(this, 260));
            iv.setOnClickListener(v -> showImage(m, f));
            iv.setOnLongClickListener(v -> { msgMenu(m); return true; });
            b.addView(iv);
        } else if (k.equals("vid")) {
            TextView v = UI.tv(this, "▶  🎬 " + getString(R.string.video), Look.fs() + 6, tc, true);
            v.setOnClickListener(x -> playVideo(f));
            b.addView(v);
        } else if (k.equals("aud")) {
            // The icon shows pause only for the message whose id matches playing.
            boolean on = id.equals(playing);
            // dur is stored in seconds, while clock takes milliseconds.
            TextView v = UI.tv(this, (on ? "⏸" : "▶") + "  🎤 " + getString(R.string.voice) + "  " + clock(m.optLong("dur") * 1000), Look.fs() + 6, tc, true);
            v.setOnClickListener(x -> play(m, f));
            b.addView(v);
        } else if (!k.isEmpty()) {
            // Any other non-empty kind is drawn as a file; pw 1 marks a password-locked file and
            // adds the locked badge.
            TextView v = UI.tv(this, (m.optInt("pw") == 1 ? "🔒 " : "📎 ") + m.optString("fn") + "\n" + size(f.length())
                    + (m.optInt("pw") == 1 ? " · " + getString(R.string.file_locked_badge) : ""), Look.fs() + 6, tc, false);
            v.setOnClickListener(x -> openFile(m, f));
            b.addView(v);
        }
        String text = m.optString("text");
        if (!text.isEmpty()) {
            TextView t = new TextView(this); t.setTextColor(tc); t.setTextSize(Look.fs() + 6); t.setLinkTextColor(out ? tc : UI.ACC);
            // RichText is keyed by chat and message id and redraws the list through the callback
            // when it needs to.
            t.setText(Icons.rich(this, RichText.parse(text, chat + "/" + id, () -> adapter.notifyDataSetChanged())));
            // LinkMovementMethod makes the link spans tappable; the text then handles touches
            // itself, so it gets its own long-press handler.
            t.setMovementMethod(LinkMovementMethod.getInstance());
            t.setOnLongClickListener(v -> { msgMenu(m); return true; });
            b.addView(t);
        }
    }

    /** a centred grey pill (day separators and system rows); the tag holds its text view */
    View pill(String t) {
        TextView v = UI.tv(this, t, 13, 0xFFFFFFFF, false); v.setGravity(Gravity.CENTER);
        v.setBackground(UI.rr(this, 0x66000000, 12)); v.setPadding(UI.dp(this, 10), UI.dp(this, 3), UI.dp(this, 10), UI.dp(this, 3));
        LinearLayout w = new LinearLayout(this); w.setGravity(Gravity.CENTER); w.setPadding(0, UI.dp(this, 6), 0, UI.dp(this, 6));
        // The tag gives the caller the inner text view without a search.
        w.addView(v); w.setTag(v);
        return w;
    }

    /** system rows: calls, timer changes, pins and secret-chat events */
    String sysText(String t) {
        if (t.startsWith("call:") || t.startsWith("vcall:")) {
            // A call row is "call:" or "vcall:" followed by seconds; "vcall:75" reads as a video
            // call of 1:15, and an unreadable number shows 0:00.
            long s = 0; try { s = Long.parseLong(t.substring(t.indexOf(':') + 1)); } catch (Exception ignored) {}
            return (t.startsWith("v") ? "📹 " + getString(R.string.video_call) : "📞 " + getString(R.string.call)) + " · " + clock(s * 1000);
        }
        if (t.equals("missed")) return "📞 " + getString(R.string.missed);
        if (t.equals("noans")) return "📞 " + getString(R.string.no_answer);
        // "ttl:" is followed by the timer in seconds, which Store.ttlLabel turns into text.
        if (t.startsWith("ttl:")) { int s = 0; try { s = Integer.parseInt(t.substring(4)); } catch (Exception ignored) {}
            return "⏱ " + getString(R.string.t_title) + ": " + Store.ttlLabel(this, s); }
        if (t.startsWith("pin:")) return "📌 " + getString(R.string.msg_pinned) + ": " + t.substring(4);
        if (t.equals("sec_started")) return "🔒 " + getString(R.string.sec_started);
        if (t.equals("sec_ended")) return "🔒 " + getString(R.string.sec_ended);
        if (t.equals("sec_shot_me")) return "📸 " + getString(R.string.sec_shot_me);
        if (t.equals("sec_shot_peer")) return "📸 " + getString(R.string.sec_shot_peer);
        // Unknown system texts are shown as they are.
        return t;
    }

    // ===== sending =====

    void clearCompose() {
        replyTo = null; editing = null;
        // The null check lets this run before the reply bar has been built.
        if (replyBar != null) replyBar.setVisibility(View.GONE);
    }

    void sendText() {
        String t = input.getText().toString().trim();
        if (t.isEmpty()) return;
        input.setText("");
        if (editing != null) {
            String id = editing.optString("id");
            // The edit goes out to the other side only when Store really changed the message.
            if (Store.editMsg(chat, id, t, null)) live(new String[]{"t", "ed", "id", id, "text", t});
            clearCompose(); load(); return;
        }
        // newMsg takes the pending reply and clears it, so a reply link goes with one message
        // only.
        try { Net.sendMessageAsync(chat, newMsg().put("text", t)); } catch (Exception ignored) {}
        load();
    }

    /** a new outgoing message with the reply link (Net adds the time and the chat's timer) */
    JSONObject newMsg() throws Exception {
        // The random UUID is the message id and also names its media file in Store.mediaFile.
        JSONObject m = new JSONObject().put("id", UUID.randomUUID().toString());
        if (replyTo != null) m.put("reply", replyTo.optString("id"));
        clearCompose();
        return m;
    }

    /** a change already made in Store, as key/value pairs, to the chat's other side */
    void live(String[] kv) {
        try {
            JSONObject ev = new JSONObject();
            // Even slots are keys and odd slots their values: {"t","del","id",x} becomes {t:"del",
            // id:x}.
            for (int i = 0; i < kv.length; i += 2) ev.put(kv[i], kv[i + 1]);
            Net.sendLiveAsync(chat, ev);
        } catch (Exception ignored) {}
    }

    /** Sends a media file: it is copied under the message id, and Net uploads it as a blob with the message. */
    void sendFile(File src, String k, String fn, boolean locked) { sendFile(src, k, fn, locked, 0); }

    void sendFile(File src, String k, String fn, boolean locked, long dur) {
        if (src == null || !src.exists()) return;
        // Files over MAX_MEDIA (16 MB) are refused with a toast and nothing is sent.
        if (src.length() > MAX_MEDIA) { Toast.makeText(this, R.string.too_big, Toast.LENGTH_SHORT).show(); return; }
        try {
            JSONObject m = newMsg().put("k", k).put("fn", fn);
            if (locked) m.put("pw", 1);
            // The view-once flag only ever applies to images and is reset after every send.
            if (nextOnce && k.equals("img")) m.put("once", 1);
            if (dur > 0) m.put("dur", dur);
            nextOnce = false;
            // The file is copied under the new message id before Net is handed the message, so Net
            // finds it there.
            copy(new FileInputStream(src), Store.mediaFile(m.optString("id")));
            Net.sendMessageAsync(chat, m);
        } catch (Exception e) { return; }
        load();
    }

    void attachMenu() {
        String[] items = {"🖼  " + getString(R.string.photo), "🔥  " + getString(R.string.once_title), "🎬  " + getString(R.string.video),
            "🎞  GIF", "📎  " + getString(R.string.file), "🔒  " + getString(R.string.file_pw_lock)};
        new AlertDialog.Builder(this).setItems(Icons.items(this, items), (d, w) -> {
            // Item 1 is the view-once photo, so the flag is set before the picker opens and is
            // false for every other item.
            nextOnce = w == 1;
            switch (w) {
                case 0: case 1: pickPhoto.launch("image/*"); break;
                case 2: pickVideo.launch("video/*"); break;
                case 3: pickGif.launch("image/gif"); break;
                case 4: pickFile.launch("*/*"); break;
                default: pickLocked.launch("*/*"); break;
            }
        }).show();
    }

    /** a picked photo is scaled down and opened in the photo editor, which hands back the file to send */
    void onPhotoPicked(Uri uri) {
        if (uri == null) return;
        // The photo is first scaled down to a cache file of at most 1600 pixels; a null result
        // means it could not be read.
        String in = UI.prepPhoto(this, uri, "chat_in.jpg", 1600);
        if (in == null) return;
        // A time-stamped output name keeps each edit apart from earlier ones.
        photoEdit.launch(new Intent(this, PhotoEditActivity.class).putExtra("in", in)
                .putExtra("out", new File(getCacheDir(), "chat_out_" + System.currentTimeMillis() + ".jpg").getPath()));
    }

    /** a picked video is copied to the cache and trimmed in VideoEditActivity */
    void onVideoPicked(Uri uri) {
        if (uri == null) return;
        // The fixed cache name is overwritten on every pick.
        File in = new File(getCacheDir(), "vid_in.mp4");
        try { copy(getContentResolver().openInputStream(uri), in); } catch (Exception e) { return; }
        videoEdit.launch(new Intent(this, VideoEditActivity.class).putExtra("in", in.getPath())
                .putExtra("out", new File(getCacheDir(), "vid_out_" + System.currentTimeMillis() + ".mp4").getPath()));
    }

    /** a GIF goes as it is, so it keeps its frames */
    void onGifPicked(Uri uri) {
        if (uri == null) return;
        File f = new File(getCacheDir(), "pick.gif");
        try { copy(getContentResolver().openInputStream(uri), f); } catch (Exception e) { return; }
        // The file name "animation.gif" is what Gif.isGif is given when the bubble is drawn, so
        // the GIF keeps its animation.
        sendFile(f, "img", "animation.gif", false);
    }

    /** any file; a locked one asks for a password twice and is sent encrypted with FileLock */
    void onFilePicked(Uri uri, boolean lock) {
        if (uri == null) return;
        String name = nameOf(uri);
        if (!lock) {
            // Plain files share one cache name, overwritten each time.
            File f = new File(getCacheDir(), "send.bin");
            try { copy(getContentResolver().openInputStream(uri), f); } catch (Exception e) { return; }
            sendFile(f, "file", name, false);
            return;
        }
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(UI.dp(this, 20), UI.dp(this, 8), UI.dp(this, 20), 0);
        box.addView(UI.tv(this, getString(R.string.file_pw_desc), 14, 0xFF9A9A9A, false));
        EditText p1 = pwField(R.string.file_pw_ph), p2 = pwField(R.string.file_pw_ph2);
        box.addView(p1); box.addView(p2);
        AlertDialog d = new AlertDialog.Builder(this).setTitle(Icons.rich(this, "🔒  " + name)).setView(box)
                .setPositiveButton(R.string.send, null).setNegativeButton(R.string.cancel, null).create();
        d.show();
        // Setting the button's listener after show() replaces the default one, so the dialog stays
        // open on an empty or mismatched password.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pw = p1.getText().toString();
            if (pw.isEmpty()) { p1.requestFocus(); return; }
            if (!pw.equals(p2.getText().toString())) { Toast.makeText(this, R.string.file_pw_mismatch, Toast.LENGTH_SHORT).show(); return; }
            d.dismiss();
            File enc = new File(getCacheDir(), "send.lock");
            // Encryption is capped 64 KB under MAX_MEDIA, leaving room for what FileLock adds; any
            // failure is reported as too big.
            try (InputStream in = getContentResolver().openInputStream(uri)) { FileLock.encryptStream(in, enc, pw, MAX_MEDIA - 65536); }
            catch (Exception e) { Toast.makeText(this, R.string.too_big, Toast.LENGTH_SHORT).show(); return; }
            sendFile(enc, "file", name, true);
        });
    }

    EditText pwField(int hint) {
        EditText e = new IncogEdit(this); e.setHint(hint);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    String nameOf(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            // The provider's display name is used when there is one; otherwise the part of the
            // last path segment after its last '/', or "file".
            if (c != null && c.moveToFirst()) { int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0 && c.getString(i) != null) return c.getString(i); }
        } catch (Exception ignored) {}
        String s = uri.getLastPathSegment();
        return s == null || s.isEmpty() ? "file" : s.substring(s.lastIndexOf('/') + 1);
    }

    // ===== voice messages =====

    void startRec() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // This tap only asks for the permission and returns; the user taps again to record.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 7); return;
        }
        try {
            // A time-stamped name gives every recording its own cache file.
            recFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
            rec = new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setOutputFile(recFile.getPath());
            rec.prepare(); rec.start();
            recStart = System.currentTimeMillis(); recPaused = 0; recPause = false;
        } catch (Exception e) { if (rec != null) rec.release(); rec = null; return; }
        recTime.setText("🔴 " + getString(R.string.recording));
        // The recording bar takes the composer's place until stopRec.
        recBar.setVisibility(View.VISIBLE); composer.setVisibility(View.GONE);
    }

    /**
     * While paused the value stays at recPaused - recStart; otherwise it grows with the clock.
     */
    long recElapsed() { return (recPause ? recPaused : System.currentTimeMillis()) - recStart; }

    /** pauses or resumes the recording; the clock stops meanwhile */
    void pauseRec() {
        if (rec == null) return;
        try {
            if (!recPause) { rec.pause(); recPaused = System.currentTimeMillis(); recPause = true; }
            else { rec.resume(); recStart += System.currentTimeMillis() - recPaused; recPause = false; }
        } catch (Exception ignored) {}
        recTime.setText((recPause ? "⏸ " + getString(R.string.rec_pause) : "🔴 " + getString(R.string.recording)) + " " + clock(recElapsed()));
    }

    void stopRec(boolean send) {
        if (rec == null) return;
        // The length is taken before stopping, since stopping does not change recElapsed but
        // release clears rec.
        long dur = recElapsed();
        // stop() can throw, for example on a very short recording; the file is still released and
        // handled below.
        try { rec.stop(); } catch (Exception ignored) {}
        rec.release(); rec = null;
        // banner() shows the composer again now that rec is null.
        recBar.setVisibility(View.GONE); banner();
        if (!send) { recFile.delete(); return; }
        try {
            if (!recFile.exists()) recFile.createNewFile();
            nextOnce = false;
            // The duration goes out in whole seconds, at least 1, so a 400 ms clip is sent as 1
            // second.
            sendFile(recFile, "aud", "voice.m4a", false, Math.max(1, dur / 1000));
        } catch (Exception ignored) {}
    }

    void play(JSONObject m, File f) {
        String id = m.optString("id");
        // Tapping the message that is playing only stops it; tapping another stops the current one
        // and starts the new one.
        if (player != null) { player.release(); player = null; if (id.equals(playing)) { playing = null; adapter.notifyDataSetChanged(); return; } }
        try {
            player = new MediaPlayer(); player.setDataSource(f.getPath()); player.prepare();
            // The completion handler clears the fields only while this player is still the current
            // one, so a newer playback is not reset.
            player.setOnCompletionListener(p -> { p.release(); if (player == p) { player = null; playing = null; } adapter.notifyDataSetChanged(); });
            player.start(); playing = id;
        } catch (Exception e) { if (player != null) player.release(); player = null; playing = null; }
        adapter.notifyDataSetChanged();
    }

    // ===== viewing media and files =====

    /** the picture scaled down to about max pixels on its longer side; null when it cannot be read */
    Bitmap thumb(File f, int max) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            // The sample size doubles until the longer side fits: 4000×3000 with max 720 gives 8,
            // so a 500×375 bitmap is decoded.
            int s = 1; while (Math.max(o.outWidth, o.outHeight) / s > max) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
            return BitmapFactory.decodeFile(f.getPath(), o2);
        } catch (Exception e) { return null; }
    }

    void showImage(JSONObject m, File f) {
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackgroundColor(0xFF000000);
        ImageView iv = new ImageView(this);
        Drawable g = Gif.isGif(m.optString("fn")) ? Gif.animated(this, f) : null;
        if (g != null) { iv.setImageDrawable(g); if (g instanceof Animatable) ((Animatable) g).start(); } else iv.setImageBitmap(thumb(f, 2048));
        iv.setOnClickListener(v -> d.dismiss());
        c.addView(iv, new LinearLayout.LayoutParams(-1, 0, 1));
        // View-once pictures get no save button.
        if (m.optInt("once") != 1) {
            TextView save = UI.tv(this, "📥  " + getString(R.string.save_media), 16, UI.ACC, true); save.setGravity(Gravity.CENTER);
            save.setPadding(0, UI.dp(this, 14), 0, UI.dp(this, 14));
            save.setOnClickListener(v -> save(f, m.optString("fn", "photo.jpg")));
            c.addView(save);
        }
        d.setContentView(c); d.show();
    }

    void playVideo(File f) {
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        VideoView vv = new VideoView(this); vv.setVideoPath(f.getPath());
        // Playback starts as soon as the video is prepared.
        vv.setOnPreparedListener(MediaPlayer::start);
        vv.setOnCompletionListener(p -> d.dismiss());
        FrameLayout fl = new FrameLayout(this); fl.setBackgroundColor(0xFF000000);
        fl.addView(vv, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        fl.setOnClickListener(v -> d.dismiss());
        // Dismissing the dialog in any way stops playback.
        d.setOnDismissListener(x -> vv.stopPlayback());
        d.setContentView(fl); d.show();
    }

    /** A received file: a locked one first asks for its password and is decrypted into the cache. */
    void openFile(JSONObject m, File f) {
        String fn = m.optString("fn", "file");
        // Asks for a password when the message says the file is locked or FileLock finds it
        // locked; otherwise the file dialog opens at once.
        if (m.optInt("pw") != 1 && !FileLock.isLocked(f)) { fileDialog(f, fn); return; }
        EditText pw = pwField(R.string.file_pw_ph);
        AlertDialog d = new AlertDialog.Builder(this).setTitle(R.string.file_pw_enter).setView(pw)
                .setPositiveButton("OK", null).setNegativeButton(R.string.cancel, null).create();
        d.show();
        // A wrong password deletes the partly written plain file and keeps the dialog open for
        // another try.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            File dir = new File(getCacheDir(), "open"); dir.mkdirs();
            // Slashes and backslashes become underscores, so the name cannot leave the open
            // folder.
            File plain = new File(dir, fn.replaceAll("[/\\\\]", "_"));
            try (OutputStream o = new FileOutputStream(plain)) { FileLock.decryptToStream(f, o, pw.getText().toString()); }
            catch (Exception e) { plain.delete(); Toast.makeText(this, R.string.file_pw_wrong, Toast.LENGTH_SHORT).show(); return; }
            d.dismiss();
            fileDialog(plain, fn);
        });
    }

    /** name and size of a file, with open (another app) and save */
    void fileDialog(File f, String fn) {
        new AlertDialog.Builder(this).setTitle(Icons.rich(this, "📎  " + fn)).setMessage(size(f.length()))
                .setPositiveButton(R.string.save_media, (d, w) -> save(f, fn))
                .setNeutralButton(Tx.s(this, "Відкрити", "Open"), (d, w) -> {
                    try {
                        File dir = new File(getCacheDir(), "open"); dir.mkdirs();
                        File c = new File(dir, fn.replaceAll("[/\\\\]", "_"));
                        // The file is copied into the open folder unless it already is that file,
                        // as with a decrypted one.
                        if (!c.equals(f)) copy(new FileInputStream(f), c);
                        // The content URI is built for the package name plus ".files", which has
                        // to be the authority declared for the FileProvider.
                        Uri u = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".files", c);
                        // The read grant lets the chosen app open the cache file through the URI.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(u, getContentResolver().getType(u))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), fn));
                    } catch (Exception e) { Toast.makeText(this, R.string.no_results, Toast.LENGTH_SHORT).show(); }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Saves a copy to Downloads (MediaStore), or to the app's own Downloads folder when that is not available. */
    void save(File f, String fn) {
        String name = fn.replaceAll("[/\\\\]", "_");
        try {
            Uri u = null;
            try {
                ContentValues cv = new ContentValues(); cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // A failing MediaStore insert leaves u null, which falls through to the app's own
                // folder.
                u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            } catch (Exception ignored) {}
            if (u != null) { try (OutputStream o = getContentResolver().openOutputStream(u)) { copyTo(new FileInputStream(f), o); } }
            else { File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); if (dir == null) dir = new File(getFilesDir(), "Download");
                dir.mkdirs(); copy(new FileInputStream(f), new File(dir, name)); }
            Toast.makeText(this, "📥 " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, R.string.too_big, Toast.LENGTH_SHORT).show(); }
    }

    /** Shows a view-once message; when it is closed the message burns here and at the sender. */
    void openOnce(JSONObject m) {
        String k = m.optString("k");
        File f = k.isEmpty() ? null : Store.mediaFile(m.optString("id"));
        // If the media file has not arrived, nothing opens and nothing burns.
        if (f != null && !f.exists()) return;
        Dialog d;
        // View-once images show full screen; otherwise a dialog shows the media label or the
        // message text.
        if (f != null && k.equals("img")) {
            d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView iv = new ImageView(this); iv.setImageBitmap(thumb(f, 2048)); iv.setBackgroundColor(0xFF000000);
            iv.setOnClickListener(v -> d.dismiss()); d.setContentView(iv);
        } else d = new AlertDialog.Builder(this).setTitle(Icons.rich(this, "🔥 " + getString(R.string.once_title)))
                .setMessage(f != null ? Store.label(m) : m.optString("text")).setPositiveButton("OK", null).create();
        // Dismissing in any way burns the message; the burn event goes to the other side only when
        // Store did burn it here.
        d.setOnDismissListener(x -> {
            if (Store.burn(chat, m.optString("id"), false)) live(new String[]{"t", "burn", "id", m.optString("id")});
            load();
        });
        d.show();
    }

    // ===== message actions =====

    /** the long-press menu: reactions and the actions this message allows */
    void msgMenu(JSONObject m) {
        // Day separators and system rows have no menu.
        if (m == null || m.has("day") || m.optBoolean("sys")) return;
        boolean out = m.optBoolean("out"), media = m.has("k"), once = m.optInt("once") == 1;
        boolean can = Store.canPost(chat);
        List<String> labels = new ArrayList<>(); List<Integer> acts = new ArrayList<>();
        // labels and acts are filled in step, so a menu position maps straight to its action code.
        if (can) { labels.add("↩  " + getString(R.string.reply)); acts.add(A_REPLY); }
        if (!m.optString("text").isEmpty() && !once) { labels.add("⧉  " + getString(R.string.copy)); acts.add(A_COPY); }
        if (out && !media && !once && can) { labels.add("✏  " + getString(R.string.edit)); acts.add(A_EDIT); }
        if (!once) { labels.add("📌  " + getString(Store.isMsgPinned(chat, m.optString("id")) ? R.string.unpin : R.string.pin)); acts.add(A_PIN); }
        if (!once) { labels.add("↪  " + getString(R.string.forward)); acts.add(A_FWD); }
        if (media && !once && Store.mediaFile(m.optString("id")).exists()) { labels.add("📥  " + getString(R.string.save_media)); acts.add(A_SAVE); }
        labels.add("🗑  " + getString(R.string.delete)); acts.add(A_DEL);
        // The first six EMO entries are the quick reactions; view-once messages allow no
        // reactions.
        MsgMenu.show(this, out, !once, java.util.Arrays.copyOf(EMO, 6), labels, acts, new MsgMenu.Cb() {
            public void act(int a) { onAct(m, a); }
            public void react(String e) { ChatActivity.this.react(m, e); }
        });
    }

    /** my reaction: the same emoji again takes it back */
    void react(JSONObject m, String e) {
        String id = m.optString("id"); JSONObject cur = Store.findMsgById(chat, id);
        JSONObject rx = cur == null ? null : cur.optJSONObject("rx");
        // Choosing the emoji already set becomes "", which removes the reaction.
        if (rx != null && e.equals(rx.optString(Store.id()))) e = "";
        // The reaction goes to the other side only when Store changed.
        if (Store.setReaction(chat, id, Store.id(), e)) live(new String[]{"t", "rx", "id", id, "e", e});
        load();
    }

    void onAct(JSONObject m, int a) {
        String id = m.optString("id");
        switch (a) {
            // Reply and edit exclude each other: choosing one clears the other.
            case A_REPLY: replyTo = m; editing = null; replyText.setText(Icons.rich(this, "↩ " + Store.label(m))); replyBar.setVisibility(View.VISIBLE); input.requestFocus(); break;
            case A_COPY:
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("msg", RichText.stripMarkers(m.optString("text"))));
                Toast.makeText(this, R.string.copy, Toast.LENGTH_SHORT).show(); break;
            // The cursor goes to the end of the loaded text.
            case A_EDIT: editing = m; replyTo = null; input.setText(m.optString("text")); input.setSelection(input.getText().length());
                replyText.setText(Icons.rich(this, "✏ " + getString(R.string.edit))); replyBar.setVisibility(View.VISIBLE); break;
            case A_PIN: pin(m); break;
            case A_FWD: forward(m); break;
            case A_SAVE: save(Store.mediaFile(id), m.optString("fn", "file")); break;
            case A_DEL: delete(m); break;
        }
    }

    /** deletes for me, or (own messages) for everyone */
    void delete(JSONObject m) {
        String id = m.optString("id");
        List<String> it = new ArrayList<>(); it.add("🗑  " + getString(R.string.delete_me));
        // Deleting for everyone is offered only for own messages outside Saved and official.
        boolean all = m.optBoolean("out") && !chat.equals(Store.SAVED) && !chat.equals("official");
        if (all) it.add("🗑  " + getString(R.string.delete_all));
        new AlertDialog.Builder(this).setItems(Icons.items(this, it), (d, w) -> {
            // The message is deleted here in every case; a delete event goes out only for the
            // second item and only if the local delete succeeded.
            if (Store.deleteMsg(chat, id, null) && w == 1) live(new String[]{"t", "del", "id", id});
            load();
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /** pin or unpin; in a chat with others, for both or only for me */
    void pin(JSONObject m) {
        String id = m.optString("id");
        boolean on = !Store.isMsgPinned(chat, id);
        // Saved and read-only chats pin locally without asking.
        if (chat.equals(Store.SAVED) || !Store.canPost(chat)) { pinDo(m, on, false); return; }
        String[] it = on ? new String[]{getString(R.string.pin_for_both), getString(R.string.pin_only_me)}
                : new String[]{getString(R.string.unpin_for_both), getString(R.string.unpin_only_me)};
        // Item 0 is the "for both" choice.
        new AlertDialog.Builder(this).setTitle(on ? R.string.pin_msg : R.string.unpin_q).setItems(it, (d, w) -> pinDo(m, on, w == 0)).show();
    }

    void pinDo(JSONObject m, boolean on, boolean both) {
        String id = m.optString("id");
        // If Store refuses the change, the screen just reloads and nothing is sent.
        if (!Store.setPinMsg(chat, id, on)) { load(); return; }
        if (both) {
            try { Net.sendLiveAsync(chat, new JSONObject().put("t", "pin").put("id", id).put("on", on)); } catch (Exception ignored) {}
            // A system row is added only when pinning for both sides.
            if (on) Store.addSys(chat, "pin:" + Store.pinPreview(m));
        }
        if (on) Toast.makeText(this, R.string.msg_pinned, Toast.LENGTH_SHORT).show();
        load();
    }

    /** the pinned messages; picking one scrolls to it, long-pressing the bar's entry unpins */
    void pinList() {
        List<JSONObject> p = Store.pinnedMessages(chat);
        if (p.isEmpty()) return;
        List<String> lbl = new ArrayList<>(); for (JSONObject m : p) lbl.add("📌  " + Store.pinPreview(m));
        new AlertDialog.Builder(this).setTitle(R.string.pin_list_title).setItems(Icons.items(this, lbl), (d, w) -> scrollTo(p.get(w).optString("id")))
                .setNeutralButton(R.string.unpin, (d, w) -> pin(p.get(0))).show();
    }

    void scrollTo(String id) {
        // The index counts day separators too, since it indexes rows, not messages.
        for (int i = 0; i < rows.size(); i++) if (id.equals(rows.get(i).optString("id"))) { list.setSelection(i); return; }
    }

    /** forwards a copy into another chat; media are uploaded again under the new message */
    void forward(JSONObject m) {
        List<String> ids = Store.allChats(); List<String> targets = new ArrayList<>(), lbl = new ArrayList<>();
        // targets and lbl are filled in step, so the chosen position picks the chat.
        for (String c : ids) if (Store.canPost(c) && !Store.isBlocked(c)) { targets.add(c); lbl.add(Store.display(this, c)); }
        new AlertDialog.Builder(this).setTitle(R.string.forward).setItems(Icons.items(this, lbl), (d, w) -> {
            String target = targets.get(w);
            try {
                JSONObject c = new JSONObject().put("id", UUID.randomUUID().toString());
                // Only content fields are copied; reply links, view-once and timers are not
                // carried over.
                for (String f : new String[]{"text", "k", "fn", "pw", "dur"}) if (m.has(f)) c.put(f, m.get(f));
                // The media file is copied under the new id so it is uploaded again with the new
                // message.
                if (c.has("k")) copy(new FileInputStream(Store.mediaFile(m.optString("id"))), Store.mediaFile(c.optString("id")));
                Net.sendMessageAsync(target, c);
                Toast.makeText(this, "↪ " + Store.display(this, target), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {}
            load();
        }).show();
    }

    // ===== chat settings =====

    void chatMenu() {
        List<String> it = new ArrayList<>(); List<Runnable> run = new ArrayList<>();
        boolean isG = group != null, sec = Store.isSecret(chat), special = chat.equals(Store.SAVED) || chat.equals("official");
        if (isG) { it.add("👥  " + getString(R.string.manage)); run.add(this::manage); }
        if (!special && !sec) { it.add("✏  " + getString(R.string.rename)); run.add(this::rename); }
        if (!special && !isG && !sec) { it.add("🖼  " + getString(R.string.change_photo)); run.add(() -> pickAvatar.launch("image/*")); }
        if (!special) { it.add((Store.isMuted(chat) ? "🔔  " + getString(R.string.unmute) : "🔕  " + getString(R.string.mute))); run.add(() -> { Store.toggleSet("mute", chat); load(); }); }
        if (Store.canPost(chat) && !chat.equals("official")) { it.add("⏱  " + getString(R.string.t_title) + ": " + Store.ttlLabel(this, Store.ttl(chat))); run.add(this::timer); }
        if (!peer.isEmpty() && !sec) { it.add("🛡  " + getString(R.string.safety_title)); run.add(this::safety); }
        if (sec) { it.add("🔑  " + getString(R.string.sec_key)); run.add(this::secKey); }
        if (!peer.isEmpty()) { boolean bl = Store.isBlocked(chat); it.add("🚫  " + getString(bl ? R.string.unblock_user : R.string.block_user)); run.add(() -> block(!bl)); }
        if (!Store.pinnedMessages(chat).isEmpty()) { it.add("📌  " + getString(R.string.pin_list_title)); run.add(this::pinList); }
        it.add("🧹  " + getString(R.string.clear_data)); run.add(this::clearChat);
        if (!special) { it.add("🗑  " + getString(sec ? R.string.sec_delete : R.string.delete)); run.add(this::deleteChat); }
        // it and run are filled in step, so the chosen position runs the matching action.
        new AlertDialog.Builder(this).setTitle(Icons.rich(this, Store.display(this, chat))).setItems(Icons.items(this, it), (d, w) -> run.get(w).run()).show();
    }

    void manage() { startActivity(new Intent(this, ManageActivity.class).putExtra("id", chat)); }

    void call(boolean video) { startActivity(new Intent(this, CallActivity.class).putExtra("peer", peer).putExtra("video", video)); }

    void rename() {
        EditText e = new IncogEdit(this); e.setText(Store.display(this, chat)); e.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this).setTitle(R.string.rename).setView(e)
                .setPositiveButton("OK", (d, w) -> { Store.renameChat(chat, e.getText().toString().trim()); load(); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** a picked picture becomes the chat's avatar (square PNG in Store.avatarFile) */
    void saveAvatar(Uri uri) {
        if (uri == null) return;
        // The picture is read before the file is opened, so one that is not a picture leaves the old avatar.
        try { Bitmap sq = UI.squareFrom(this, uri, 512);
            try (OutputStream o = new FileOutputStream(Store.avatarFile(chat))) { sq.compress(Bitmap.CompressFormat.PNG, 100, o); }
        } catch (Exception e) { return; }
        load();
    }

    /** the disappearing-message timer; both sides get a system row */
    void timer() {
        // Index 0 is "off" with value 0; each Store.TTL entry moves up by one, so the second item
        // picks TTL[0].
        int[] v = new int[Store.TTL.length + 1]; String[] lbl = new String[v.length];
        lbl[0] = getString(R.string.t_off);
        for (int i = 0; i < Store.TTL.length; i++) { v[i + 1] = Store.TTL[i]; lbl[i + 1] = Store.ttlLabel(this, Store.TTL[i]); }
        new AlertDialog.Builder(this).setTitle(R.string.t_title).setItems(lbl, (d, w) -> setTimer(v[w])).show();
    }

    void setTimer(int s) {
        Store.setTtl(chat, s);
        // The stored value is read back, so the system row and the event carry what Store actually
        // saved.
        Store.addSys(chat, "ttl:" + Store.ttl(chat));
        try { Net.sendLiveAsync(chat, new JSONObject().put("t", "ttl").put("s", Store.ttl(chat))); } catch (Exception ignored) {}
        load();
    }

    void block(boolean on) {
        // Unblocking happens at once; blocking asks for confirmation first.
        if (!on) { Store.setBlocked(chat, false); load(); return; }
        new AlertDialog.Builder(this).setMessage(R.string.block_confirm)
                .setPositiveButton("OK", (d, w) -> { Store.setBlocked(chat, true); load(); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** the safety code from both identity keys; it takes a moment, so it is worked out on a thread */
    void safety() {
        JSONObject c = Store.contacts().optJSONObject(peer);
        if (c == null) return;
        new Thread(() -> {
            try {
                // Both public keys are base64-decoded from Store: this user's own and the
                // contact's "sp".
                String code = Crypto.safety(Crypto.unb64(Store.sp()), Crypto.unb64(c.optString("sp")));
                runOnUiThread(() -> new AlertDialog.Builder(this).setTitle(R.string.safety_title)
                        .setMessage(code + "\n\n" + getString(R.string.safety_hint)).setPositiveButton("OK", null).show());
            } catch (Exception ignored) {}
        }).start();
    }

    /** the secret chat's key fingerprint, the same on both devices */
    void secKey() {
        byte[] fp = Store.secFp(Store.id(), peer);
        StringBuilder s = new StringBuilder();
        // The first 16 bytes are shown as hex in four lines of four bytes.
        for (int i = 0; i < 16; i++) { s.append(String.format("%02X", fp[i])); s.append(i % 4 == 3 ? "\n" : " "); }
        new AlertDialog.Builder(this).setTitle(R.string.sec_key).setMessage(s.toString().trim() + "\n\n" + getString(R.string.sec_key_info))
                .setPositiveButton("OK", null).show();
    }

    /** removes this chat's messages here (the chat itself stays) */
    void clearChat() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.clear_data) + "?").setPositiveButton("OK", (d, w) -> {
            JSONArray a = Store.msgs(chat);
            // Each message is deleted only here; no delete event goes to the other side.
            for (int i = 0; i < a.length(); i++) Store.deleteMsg(chat, a.optJSONObject(i).optString("id"), null);
            load();
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /** deletes the chat as the chat list does; a secret chat is ended first */
    void deleteChat() {
        boolean sec = Store.isSecret(chat);
        new AlertDialog.Builder(this).setMessage(Icons.rich(this, "🗑  " + getString(sec ? R.string.sec_delete : R.string.delete) + "?"))
                .setPositiveButton("OK", (d, w) -> { if (sec) Net.endSecretChat(chat); Store.deleteChat(chat); finish(); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // ===== small helpers =====

    static String clock(long ms) { long s = ms / 1000; return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60); }

    /**
     * 1536 bytes show as "1 KB" (integer division) and 5,242,880 as "5.0 MB".
     */
    static String size(long n) { return n < 1024 ? n + " B" : n < 1048576 ? (n / 1024) + " KB" : String.format(Locale.ROOT, "%.1f MB", n / 1048576.0); }

    /**
     * Both streams are closed: the output here, the input inside copyTo.
     */
    static void copy(InputStream in, File to) throws java.io.IOException { try (OutputStream o = new FileOutputStream(to)) { copyTo(in, o); } }

    static void copyTo(InputStream in, OutputStream o) throws java.io.IOException {
        // Reads 64 KB at a time until read returns -1 and closes the input stream, but not o.
        try (InputStream i = in) { byte[] b = new byte[65536]; int n; while ((n = i.read(b)) > 0) o.write(b, 0, n); }
    }
}
