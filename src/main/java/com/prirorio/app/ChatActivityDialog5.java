/*
 * Forwards a dialog press with the activity and the string captured at construction to
 * ChatActivity; kind 0 chooses the first method and any other value the second.
 */
package com.prirorio.app;

import android.content.DialogInterface;

// Dialog listener carrying a captured String; kind selects the ChatActivity lambda body.
public final class ChatActivityDialog5 implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatActivity activity;
    public final String text;

    public ChatActivityDialog5(ChatActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which code is passed on as received, so the target can tell which button or item was
        // pressed.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$4B3YqgfOd45myYxFddAuNOz73s8(activity, text, dialog, which); break;
            default: ChatActivity.$r8$lambda$b5Km_LzSJIU_35g1RmzzFwmczxU(activity, text, dialog, which); break;
        }
    }
}
