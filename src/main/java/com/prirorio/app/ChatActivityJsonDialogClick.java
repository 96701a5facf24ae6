/*
 * A dialog click listener holding a ChatActivity, a String and a JSONObject. On a press it
 * forwards all three, plus the dialog and the button index, to one of two static ChatActivity
 * methods chosen by kind.
 */
package com.prirorio.app;

import android.content.DialogInterface;

import org.json.JSONObject;

/** DialogInterface.OnClickListener with (String, JSONObject) captures (ChatActivity kinds 0-1). */
public final class ChatActivityJsonDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatActivity activity;
    public final String text;
    public final JSONObject object;
    public ChatActivityJsonDialogClick(ChatActivity a, String t, JSONObject o, int k) { kind = k; activity = a; text = t; object = o; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$ywCwsktQ6xAbUqPiOMF8JhpIDkw(activity, text, object, d, w); break;
            // All kinds except 0 use this second handler.
            default: ChatActivity.$r8$lambda$WTI5K0ZUNQ1N_VCu0UEZlAix8gg(activity, text, object, d, w); break;
        }
    }
}
