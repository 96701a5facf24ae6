/*
 * A long-click listener that forwards the stored ChatActivity, the captured list and the pressed
 * View to one of two static ChatActivity methods chosen by kind.
 */
package com.prirorio.app;

import android.view.View;

import java.util.List;

/** View.OnLongClickListener over a captured List (kinds 0-1). */
public final class ChatActivityLongClick implements View.OnLongClickListener {
    public final int kind;
    public final ChatActivity activity;
    public final List items;
    public ChatActivityLongClick(ChatActivity a, List items, int k) { kind = k; activity = a; this.items = items; }
    /**
     * The handler's boolean is returned as is; true tells Android that the long press was
     * consumed.
     */
    @Override public final boolean onLongClick(View v) {
        switch (kind) {
            case 0: return ChatActivity.$r8$lambda$KwAm5l8REQ5b3HxYXj9BvxeUZxY(activity, items, v);
            default: return ChatActivity.$r8$lambda$dyH2PByK0uVpAQNp_6tLBfmniWM(activity, items, v);
        }
    }
}
