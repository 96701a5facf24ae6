/*
 * Runs one of eighteen deferred calls chosen by kind, each taking up to two values held as plain
 * Objects in text and cs. Most calls hand an activity or view, plus data, to a static helper on
 * that activity; the rest go to Net, LanMesh or WifiDirect. Every branch casts both fields, so
 * values must sit in the field that branch reads. Kinds 6, 9 and 15 read the activity from cs and
 * the string from text, while most others read text first.
 */
package com.prirorio.app;

import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class ViewTask implements Runnable {
    public final Object text;
    public final Object cs;
    public final int kind;

    /**
     * Puts the activity in cs and the string in text, the layout that kinds 6, 9 and 15 read. kind
     * is not checked against the arguments.
     */
    public ViewTask(BaseAct act, String text, int kind) {
        this.kind = kind; this.cs = act; this.text = text;
    }

    /**
     * Callers must place each value in the field that its kind casts; otherwise run throws
     * ClassCastException.
     */
    public ViewTask(Object text, Object cs, int kind) {
        this.text = text; this.cs = cs; this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Net.applyResolved((String) text, (Collection) cs);
                break;
            case 1:
                CallActivity.IceObserver.onIceState((CallActivity.IceObserver) text, (PeerConnection.IceConnectionState) cs);
                break;
            case 2:
                ChatActivity.applyList((ChatActivity) text, (ArrayList) cs);
                break;
            case 3:
                ChatActivity.scrollToReaction((HorizontalScrollView) text, (View) cs);
                break;
            case 4:
                ChatActivity.runPending((ChatActivity) text, (List) cs);
                break;
            case 5:
                FindActivity.showResults((FindActivity) text, (JSONArray) cs);
                break;
            case 6:
                FindActivity.runSearch((FindActivity) cs, (String) text);
                break;
            case 7:
                LanMesh.broadcastTo((String) text, (String) cs);
                break;
            case 8:
                MainActivity.openMedia((MainActivity) text, (Uri) cs);
                break;
            case 9:
                MainActivity.openFind((MainActivity) cs, (String) text);
                break;
            case 10:
                MainActivity.consumeUpdate((MainActivity) text, (JSONObject) cs);
                break;
            case 11:
                ManageActivity.applyActions((ManageActivity) text, (JSONObject) cs);
                break;
            case 12:
                Net.attachLanData((String) text, (byte[]) cs);
                break;
            case 13:
                PageActivity.consumeBytes((PageActivity) text, (byte[]) cs);
                break;
            case 14:
                PageActivity.consumeLayout((PageActivity) text, (LinearLayout) cs);
                break;
            case 15:
                StoriesActivity.showNotice((StoriesActivity) cs, (String) text);
                break;
            case 16:
                StoriesActivity.applyStoryPhoto((StoriesActivity) text, (Uri) cs);
                break;
            default:
                // Every kind from 17 upward, and any negative kind, ends here. Unless text is a
                // WifiP2pManager and cs is a Channel, the casts throw.
                WifiDirect.startDiscovery((WifiP2pManager) text, (WifiP2pManager.Channel) cs);
        }
    }
}
