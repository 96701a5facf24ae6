/*
 * A click listener that pairs a ChatActivity with one String so that the same class can serve five
 * actions. On a click it passes the activity, the string and the clicked View to the static
 * ChatActivity method chosen by kind.
 */
package com.prirorio.app;

import android.view.View;

/** Shared View.OnClickListener with single String capture (ChatActivity kinds 0-4). */
public final class ChatActivityStringClick implements View.OnClickListener {
    public final int kind;
    public final ChatActivity activity;
    public final String text;
    public ChatActivityStringClick(ChatActivity a, String s, int k) { kind = k; activity = a; text = s; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$DPiWJ_fjzDMXVzcgIvS6v_4PWkM(activity, text, v); break;
            case 1: ChatActivity.$r8$lambda$zzwmcu3yYfn8cy_X_kJRdA9ebi4(activity, text, v); break;
            case 2: ChatActivity.$r8$lambda$KAIp8psjoWXagkrPTJgMtMOUx4U(activity, text, v); break;
            case 3: ChatActivity.$r8$lambda$WJFHaoLWYliZaOMpyHFYus1eKZY(activity, text, v); break;
            // Kind 4, and any other unmatched value, reaches this handler.
            default: ChatActivity.$r8$lambda$tGPircgKYafRTbsBD_YmPhTJBv4(activity, text, v); break;
        }
    }
}
