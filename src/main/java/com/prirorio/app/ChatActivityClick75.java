/*
 * Passes a click, the activity and the string fixed at construction to one of four ChatActivity
 * methods picked by kind. The string goes out exactly as stored, so a null given to the
 * constructor reaches the target unchanged.
 */
package com.prirorio.app;

import android.view.View;

// Click listener carrying a captured String; kind selects the ChatActivity lambda body.
public final class ChatActivityClick75 implements View.OnClickListener {
    public final int kind;
    public final ChatActivity activity;
    public final String text;

    public ChatActivityClick75(ChatActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0, 1 and 2 are explicit; every other value runs the default method.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$SzfnhMLNCCFFGY9mcSIaGd9wtuk(activity, text, v); break;
            case 1: ChatActivity.$r8$lambda$AOyGJdOEXKgMqwXrMQ85Gp49F2Q(activity, text, v); break;
            case 2: ChatActivity.$r8$lambda$KAIp8psjoWXagkrPTJgMtMOUx4U(activity, text, v); break;
            default: ChatActivity.$r8$lambda$WJFHaoLWYliZaOMpyHFYus1eKZY(activity, text, v); break;
        }
    }
}
