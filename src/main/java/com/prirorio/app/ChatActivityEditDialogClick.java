/*
 * A dialog click listener that keeps a ChatActivity and an IncogEdit. Pressing a button passes
 * both, with the dialog and the button index, to one of two static ChatActivity methods: kind 0 to
 * the first, any other kind to the second.
 */
package com.prirorio.app;

import android.content.DialogInterface;

/** DialogInterface.OnClickListener with single IncogEdit capture (Chat kinds 0-1). */
public final class ChatActivityEditDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatActivity activity;
    public final IncogEdit edit;
    public ChatActivityEditDialogClick(ChatActivity a, IncogEdit e, int k) { kind = k; activity = a; edit = e; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$SRowTO9ynjhTMiBBngS2lCnxj0Y(activity, edit, d, w); break;
            default: ChatActivity.$r8$lambda$L_AlRlf7q2xyrsvUVC3OZ01nzpE(activity, edit, d, w); break;
        }
    }
}
