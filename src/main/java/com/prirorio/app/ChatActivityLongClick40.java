/*
 * Forwards a long press with the list captured at construction to one of two ChatActivity methods
 * and returns its boolean, which tells the view whether the press was consumed. The constructor
 * keeps the list reference rather than a copy, so later changes to the list reach the target.
 */
package com.prirorio.app;

import android.view.View;

import java.util.List;

// Long-click listener carrying a captured list; kind selects the ChatActivity lambda body.
public final class ChatActivityLongClick40 implements View.OnLongClickListener {
    public final int kind;
    public final ChatActivity activity;
    public final List list;

    public ChatActivityLongClick40(ChatActivity activity, List list, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0: return ChatActivity.$r8$lambda$RITn30mucUIiFPOB06gr7475b54(activity, list, v);
            default: return ChatActivity.$r8$lambda$_9_4zG2hy1uM0cTRLnwKlzYEkuU(activity, list, v);
        }
    }
}
