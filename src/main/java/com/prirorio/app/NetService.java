/*
 * Foreground service that keeps the networking running. Each start initialises Store, creates the
 * notification channels, goes foreground and starts Net. Once per process it registers a callback
 * that reconnects and tells the active call when a network appears, and when the mesh setting
 * allows it, it starts the LAN mesh and the BLE mesh. Static helpers post and cancel the message
 * and call notifications on the same channels, so other code can use them without the service.
 */
package com.prirorio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;

// Foreground service: tiene accese le reti in background, anche ad app chiusa.
// Sticky: al riavvio riparte da solo
public class NetService extends Service {
    /**
     * Background channel, created at minimum importance, that carries only the ongoing foreground
     * notification.
     */
    static final String CH = "mnm_bg";
    static final String CM = "mnm_msg";
    static final String CC = "mnm_call";
    /**
     * Static, so the network callback is registered once per process even though onStartCommand
     * runs on every start. It stays false if registration throws, so a later start tries again.
     */
    static boolean netReg = false;

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // Store must be ready before Net starts and before the mesh preference is read further
        // down.
        Store.init(this);
        // Creates the channels before the foreground notification is built, because a notification
        // posted to a channel that does not exist is not shown.
        channels(this);
        Notification n = new Notification.Builder(this, CH)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_notify_chat).setOngoing(true).build();
        // The typed startForeground overload exists only from API 29, where the service declares
        // the connected-device type. Older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(1, n);
        Net.checkRotation();
        Net.start();
        // Alla rinascita delle reti (es. risale il Wifi) riconnetti subito
        if (!netReg) {
            try {
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                    .registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                        // withdrawIfNobody runs on its own thread so this callback returns quickly.
                        // CallManager.cur is read once into a local, so the null check and the
                        // call use the same value even if another thread clears it in between.
                        @Override public void onAvailable(Network network) { Net.kick(); new Thread(Net::withdrawIfNobody).start();
                            CallActivity call = CallManager.cur; if (call != null) call.netChanged(); }
                    });
                netReg = true;
            } catch (Exception ignored) {}
        }
        // Mesh: il scan BLE parte solo col permesso posizione concesso
        Mesh.enabled = Store.b("mesh", true);
        // The LAN mesh is not gated on the location permission. Only the BLE mesh below needs it.
        if (Mesh.enabled) LanMesh.start(getApplicationContext());   // mesh offline nelle LAN
        if (Mesh.enabled && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) Mesh.start(getApplicationContext());
        // START_STICKY lets the system restart the service with a null intent. This method never
        // reads the intent, so that case needs no handling.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    // Notifica in arrivo: canale ad alta priorità, tap apre la chat
    public static void notify(Context ctx, String title, String text, String peer) {
        try {
            channels(ctx);
            Intent open = new Intent(ctx, ChatActivity.class).putExtra("id", peer)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code and the notification id are both peer.hashCode(), so each peer gets
            // its own PendingIntent and a new message replaces that peer's earlier notification. A
            // null peer throws here, and the catch drops the notification without any error.
            PendingIntent pi = PendingIntent.getActivity(ctx, peer.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = nb(ctx, CM)
                .setContentTitle(title).setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentIntent(pi).setAutoCancel(true).build();
            ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE))
                .notify(peer.hashCode(), n);
        } catch (Exception ignored) {}
    }

    /**
     * Single place where notification builders are created, so every channel goes through the same
     * constructor.
     */
    public static Notification.Builder nb(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    // Chiamata in arrivo: full-screen (lock-screen) ad alta priorità, tap apre la ringing
    public static void callNotify(Context ctx, String peer) { callNotify(ctx, peer, false); }

    // chiamata in arrivo, audio o video
    public static void callNotify(Context ctx, String peer, boolean video) {
        try {
            channels(ctx);
            Intent open = new Intent(ctx, CallActivity.class).putExtra("peer", peer)
                .putExtra("in", true).putExtra("video", video).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The fixed id 42 is used for both the request code and the notification, so only one
            // incoming-call notification exists at a time and callCancel can remove it by the same
            // id.
            PendingIntent pi = PendingIntent.getActivity(ctx, 42, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The same PendingIntent serves as the tap action and the full-screen intent. On a
            // locked screen this opens CallActivity directly with the extras "in" and "video".
            Notification n = nb(ctx, CC)
                .setContentTitle(Store.display(ctx, peer))
                .setContentText(ctx.getString(video ? R.string.incoming_video : R.string.incoming))
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentIntent(pi).setFullScreenIntent(pi, true)
                .setOngoing(true).setCategory(Notification.CATEGORY_CALL).setAutoCancel(true).build();
            ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).notify(42, n);
        } catch (Exception ignored) {}
    }
    /**
     * Must cancel id 42, the id callNotify posts with. Failures are dropped, like the other
     * helpers.
     */
    public static void callCancel(Context ctx) {
        try { ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).cancel(42); } catch (Exception ignored) {}
    }

    /**
     * Called by every notify path, so the channels also exist when the service itself never
     * started.
     */
    public static void channels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CH, "mNm",
            NotificationManager.IMPORTANCE_MIN));
        nm.createNotificationChannel(new NotificationChannel(CM, "Messages",
            NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(CC, "Calls",
            NotificationManager.IMPORTANCE_HIGH));
    }
}
