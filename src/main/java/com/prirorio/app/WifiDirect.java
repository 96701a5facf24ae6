/*
 * Wi-Fi Direct discovery for the mesh. start() looks for nearby devices every minute and connects
 * to the ones it finds; once a P2P group forms, both sides sit on one small LAN, where LanMesh's
 * beacon and sweep find each other and link them into the mesh.
 */
package com.prirorio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

final class WifiDirect {
    private WifiDirect() {}

    static WifiP2pManager mgr;
    static WifiP2pManager.Channel ch;
    static volatile boolean grouped;
    static boolean started;

    static synchronized void start(Context ctx) {
        if (started) return;
        try {
            mgr = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
            if (mgr == null) return;
            ch = mgr.initialize(ctx, ctx.getMainLooper(), null);
            if (ch == null) return;
            started = true;
            IntentFilter f = new IntentFilter();
            f.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            f.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            ctx.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    try {
                        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(i.getAction())) {
                            mgr.requestConnectionInfo(ch, info -> {
                                grouped = info != null && info.groupFormed;
                                if (grouped) LanMesh.kickScan(); // the group's LAN is up: find the peer on it
                            });
                        } else if (!grouped && Mesh.enabled) {
                            mgr.requestPeers(ch, peers -> {
                                for (WifiP2pDevice d : peers.getDeviceList()) {
                                    if (d.status != WifiP2pDevice.AVAILABLE) continue;
                                    WifiP2pConfig cfg = new WifiP2pConfig();
                                    cfg.deviceAddress = d.deviceAddress;
                                    mgr.connect(ch, cfg, null);
                                    break;
                                }
                            });
                        }
                    } catch (Exception ignored) {} // no permission for nearby devices
                }
            }, f);
            Thread t = new Thread(() -> {
                while (true) {
                    try { if (Mesh.enabled && !grouped) mgr.discoverPeers(ch, null); } catch (Exception ignored) {}
                    try { Thread.sleep(60_000); } catch (InterruptedException e) { return; }
                }
            }, "wifi-direct");
            t.setDaemon(true);
            t.start();
        } catch (Exception ignored) {}
    }
}
