/*
 * Defers one media send. A single Uri goes through Net.sendMediaAsync, and a list of Uris goes
 * through MediaSendActivity.launchSend. Neither constructor takes kind as a parameter; each sets
 * it itself. The values in attach and chatApp therefore always match the casts in the branch run
 * takes.
 */
package com.prirorio.app;

import android.net.Uri;

import java.util.ArrayList;

public final class UriSendTask implements Runnable {
    public final String mode, attachMime, host, tag, privateKey;
    // attach is a Uri for kind 0 and a list for kind 1; chatApp is a String for kind 0 and the activity for kind 1.
    public final Object attach, chatApp;
    public final int kind;

    public UriSendTask(MediaSendActivity owner, String mode, ArrayList uris, String attachMime, String host, String tag, String privateKey) {
        // Kind 1 stores the activity in chatApp. Run casts it back and passes it the list as a raw
        // ArrayList.
        this.kind = 1; this.chatApp = owner; this.mode = mode; this.attach = uris; this.attachMime = attachMime; this.host = host; this.tag = tag; this.privateKey = privateKey;
    }

    public UriSendTask(String mode, Uri uri, String attachMime, String host, String tag, String privateKey, String timer) {
        // Kind 0 keeps the timer string in chatApp, and run passes it as the last argument of
        // sendMediaAsync.
        this.kind = 0; this.mode = mode; this.attach = uri; this.attachMime = attachMime; this.host = host; this.tag = tag; this.privateKey = privateKey; this.chatApp = timer;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Net.sendMediaAsync(mode, (Uri) attach, attachMime, host, tag, privateKey, (String) chatApp);
                break;
            default:
                MediaSendActivity.launchSend((MediaSendActivity) chatApp, mode, (ArrayList) attach, attachMime, host, tag, privateKey);
        }
    }
}
