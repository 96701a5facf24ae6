/*
 * Forwards a dialog press, carrying only the captured activity, to one of three ChatActivity
 * methods.
 */
package com.prirorio.app;

import android.content.DialogInterface;

// Dialog listener that forwards to one of ChatActivity's lambda bodies, chosen by kind.
public final class ChatActivityDialog6 implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatActivity activity;

    public ChatActivityDialog6(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0 and 1 are explicit; 2 and all other values reach the default, and dialog and
        // which are passed on exactly as delivered.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$_KrCZuxU0quj3Dedri1PinVtRFY(activity, dialog, which); break;
            case 1: ChatActivity.$r8$lambda$V3tYKJjG1Q7AkNOQR3Xcs6fjoas(activity, dialog, which); break;
            default: ChatActivity.$r8$lambda$UKbUG5qwu5TmLgC2oGyhihztWRA(activity, dialog, which); break;
        }
    }
}
