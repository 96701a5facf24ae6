/*
 * Forwards a dialog press together with the IncogEdit captured at construction, so the target
 * receives that same input view; kind 0 picks one method and any other value the second.
 */
package com.prirorio.app;

import android.content.DialogInterface;

// Dialog listener carrying a captured IncogEdit; kind selects the ChatActivity lambda body.
public final class ChatActivityDialog7 implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatActivity activity;
    public final IncogEdit edit;

    public ChatActivityDialog7(ChatActivity activity, IncogEdit edit, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.edit = edit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$izoHEK1gixj3scjDnVQtp1khwts(activity, edit, dialog, which); break;
            default: ChatActivity.$r8$lambda$AJ63wNbVzTC4AhkD2aGSqE67AOY(activity, edit, dialog, which); break;
        }
    }
}
