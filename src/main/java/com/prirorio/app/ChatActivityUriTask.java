/*
 * Wraps a ChatActivity and a Uri so that a two-argument call can run later as a Runnable. run
 * forwards the stored pair to one of two static ChatActivity methods, chosen by kind.
 */
package com.prirorio.app;

import android.net.Uri;

/** Runnable bound to a ChatActivity and a Uri; kind selects the target. */
public final class ChatActivityUriTask implements Runnable {
    public final int kind;
    public final ChatActivity activity;
    public final Uri uri;
    public ChatActivityUriTask(ChatActivity a, Uri u, int k) { kind = k; activity = a; uri = u; }
    @Override public final void run() {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$vIRYdcbrwrnQZkNy7gQCrCKu6_w(activity, uri); break;
            // Every kind other than 0, including negatives, takes this branch.
            default: ChatActivity.$r8$lambda$zEAW4XsNye0i2p68JdkpFakKBc8(activity, uri); break;
        }
    }
}
