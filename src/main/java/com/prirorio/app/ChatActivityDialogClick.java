/*
 * Routes a dialog button press to one of three static ChatActivity handlers, passing the stored
 * activity, the dialog and the button index w unchanged. kind, fixed at construction, picks the
 * handler.
 */
package com.prirorio.app;

import android.content.DialogInterface;

/** DialogInterface.OnClickListener for ChatActivity dialogs; kind selects the handler. */
public final class ChatActivityDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatActivity activity;
    public ChatActivityDialogClick(ChatActivity a, int k) { kind = k; activity = a; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$UKbUG5qwu5TmLgC2oGyhihztWRA(activity, d, w); break;
            case 1: ChatActivity.$r8$lambda$eQZGlkDkK98JjDK65mW9zuR3w44(activity, d, w); break;
            // Every kind other than 0 and 1 lands here.
            default: ChatActivity.$r8$lambda$6pI6sSC6tW0RSv9EM_h9lTLBJTY(activity, d, w); break;
        }
    }
}
