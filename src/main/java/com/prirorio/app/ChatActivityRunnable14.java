package com.prirorio.app;

import android.net.Uri;

// Runnable that passes the captured Uri to one of ChatActivity's lambda bodies, chosen by kind.
public final class ChatActivityRunnable14 implements Runnable {
    public final int kind;
    public final ChatActivity activity;
    public final Uri uri;

    public ChatActivityRunnable14(ChatActivity activity, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void run() {
        // Only kind 0 selects the first body; every other value, including negatives, runs the
        // second with the same captured Uri.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$FPD8ub0Gm71kxApsQUfVhpCDHj8(activity, uri); break;
            default: ChatActivity.$r8$lambda$zdw_U_nvS8pbfCHDuTee_wg3CoY(activity, uri); break;
        }
    }
}
