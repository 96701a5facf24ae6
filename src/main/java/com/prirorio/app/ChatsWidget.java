/*
 * Home-screen widget of chats: the chats with messages from Store, pinned first, then newest
 * first, each with its name, last message and unread count; a row opens that chat. Store calls
 * refresh(ctx) on every change: it only schedules one coalesced update on a background thread.
 * ChatsWidget4 is the same widget as four tiles.
 */
package com.prirorio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatsWidget extends AppWidgetProvider {
    /**
     * A single daemon thread named "widget" runs every widget update, so two updates never
     * overlap, and a pending update does not keep the process alive.
     */
    static final ExecutorService BG = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "widget"); t.setDaemon(true); return t; });
    /**
     * True from the moment refresh schedules an update until that update's 200 ms wait ends. While
     * it is true, further refresh calls return at once.
     */
    static volatile boolean queued;

    /** Rows shown and whether they are tiles; ChatsWidget4 overrides these. */
    int max() { return 8; }
    boolean tiles() { return false; }

    /**
     * Store.init runs first because update returns early while Store.p is null, as it would be
     * when the system starts the process only to update the widget.
     */
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        Store.init(c);
        refresh(c);
    }

    /** Schedules one update of every instance; changes made while it waits are included. */
    public static void refresh(Context c) {
        // This is the coalescing step. Calls that arrive during the 200 ms wait see queued set and
        // are dropped, since the update they would schedule reads the same Store. Example: changes
        // at 0, 50 and 150 ms give one update at about 200 ms.
        if (c == null || queued) return;
        queued = true;
        // The queued task runs later on another thread, so it keeps the application context rather
        // than the context passed in. It falls back to c when there is none.
        final Context app = c.getApplicationContext() == null ? c : c.getApplicationContext();
        BG.execute(() -> {
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
            // Clearing the flag after the wait but before building the views means a change made
            // during the build schedules another update, so it is not lost.
            queued = false;
            // Both providers are rebuilt on every change. Each one returns early when it has no
            // placed instances, and a failure leaves the widgets as they were.
            try { new ChatsWidget().update(app); new ChatsWidget4().update(app); } catch (Throwable ignored) {}
        });
    }

    void update(Context app) {
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        // getClass() picks the instances of this provider only, so ChatsWidget4 updates its own
        // tiles and not the list widgets.
        int[] ids = m == null ? null : m.getAppWidgetIds(new ComponentName(app, getClass()));
        if (ids == null || ids.length == 0 || Store.p == null) return;
        Context c = BaseAct.loc(app);
        RemoteViews v = new RemoteViews(app.getPackageName(), R.layout.widget_chats);
        v.setTextViewText(R.id.title, c.getString(tiles() ? R.string.widget_latest_name : R.string.chats));
        // In tile mode the list container is given two columns, which lays out four tiles as 2 x
        // 2.
        if (tiles()) v.setInt(R.id.list, "setColumnCount", 2);
        v.setOnClickPendingIntent(R.id.title, PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        v.removeAllViews(R.id.list);
        int total = 0;
        List<Object[]> rows = Auth.loggedIn() ? chats(c) : new ArrayList<>();
        // The header total counts unread messages over all chats, not only the rows shown.
        // Example: ten chats with one unread each show eight rows and a total of 10.
        for (Object[] r : rows) total += (Integer) r[3];
        for (int i = 0; i < rows.size() && i < max(); i++) {
            Object[] r = rows.get(i);
            String id = (String) r[0], name = (String) r[1];
            int un = (Integer) r[3];
            RemoteViews row = new RemoteViews(app.getPackageName(), tiles() ? R.layout.widget_tile : R.layout.widget_item);
            // The avatar letter is the first code point, so a name that starts with an emoji or
            // another surrogate pair is not cut in half. An empty name shows "?".
            row.setTextViewText(R.id.av, name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase());
            row.setTextViewText(R.id.name, name);
            if (!tiles()) row.setTextViewText(R.id.prev, (String) r[2]);
            row.setTextViewText(R.id.badge, un > 99 ? "99+" : String.valueOf(un));
            row.setViewVisibility(R.id.badge, un > 0 ? View.VISIBLE : View.GONE);
            // Each chat's id.hashCode() is used as the request code so that each row gets its own
            // PendingIntent. With one shared code, FLAG_UPDATE_CURRENT would overwrite the "id"
            // extra and every row would open the same chat.
            row.setOnClickPendingIntent(tiles() ? R.id.tile : R.id.row, PendingIntent.getActivity(app, id.hashCode(),
                    new Intent(app, ChatActivity.class).putExtra("id", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            v.addView(R.id.list, row);
        }
        v.setTextViewText(R.id.count, total > 0 ? String.valueOf(total) : "");
        v.setViewVisibility(R.id.count, total > 0 ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.empty, Tx.s(c, "Чатів поки немає", "No chats yet"));
        // The empty text shows when there are no rows at all, which is also the case while signed
        // out.
        v.setViewVisibility(R.id.empty, rows.isEmpty() ? View.VISIBLE : View.GONE);
        m.updateAppWidget(ids, v);
    }

    /** {id, name, preview, unread} of the visible chats with messages, pinned first, then newest first. */
    static List<Object[]> chats(Context c) {
        List<Object[]> out = new ArrayList<>();
        List<long[]> keys = new ArrayList<>();
        // The archived set is read once, outside the loop, rather than once for each chat.
        java.util.Set<String> arch = Store.archived();
        for (String k : Store.allChats()) {
            if (Store.isHidden(k) || arch.contains(k)) continue;
            JSONArray a = Store.msgs(k);
            // The last element of the message array gives both the preview and the sort time.
            // Chats with no messages are skipped.
            JSONObject last = a.length() == 0 ? null : a.optJSONObject(a.length() - 1);
            if (last == null) continue;
            out.add(new Object[]{k, Store.display(c, k), Store.label(last), Store.unread(k)});
            // The sort key is the last message time plus 2^60 for pinned chats, so any pinned chat
            // ranks above any unpinned one. The second element is the chat's index in out.
            // Example: pinned with ts 1000 gives 2^60+1000, which beats unpinned with ts 5000.
            keys.add(new long[]{last.optLong("ts") + (Store.isPinned(k) ? 0x1000000000000000L : 0), out.size() - 1});
        }
        // Keys are sorted in descending order. The sort is stable, so chats with equal keys keep
        // the order of Store.allChats.
        Collections.sort(keys, (x, y) -> Long.compare(y[0], x[0]));
        List<Object[]> sorted = new ArrayList<>();
        for (long[] k : keys) sorted.add(out.get((int) k[1]));
        return sorted;
    }
}
