/*
 * Forwards an item long press with its parent, view, position and row id to a ChatActivity,
 * ContactsActivity or MainActivity method and returns that method's result, which tells the
 * AdapterView whether the press was consumed.
 */
package com.prirorio.app;

import android.view.View;
import android.widget.AdapterView;

// Item long-click listener; kind picks the ChatActivity, ContactsActivity or MainActivity target.
public final class ChatActivityItemLongClick78 implements AdapterView.OnItemLongClickListener {
    public final int kind;
    public final BaseAct act;

    public ChatActivityItemLongClick78(BaseAct act, int kind) {
        this.kind = kind;
        this.act = act;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View v, int pos, long id) {
        // Kinds 0 and 1 are explicit; any other value casts act to MainActivity, which throws
        // ClassCastException if act is a different activity.
        switch (kind) {
            case 0: return ChatActivity.$r8$lambda$FkUK7Y3oLXirAYQxP9ghzYQ5TqY((ChatActivity) act, parent, v, pos, id);
            case 1: return ContactsActivity.$r8$lambda$t1jzpzhN4Nq6ml1vlcP9Gj84v0I((ContactsActivity) act, parent, v, pos, id);
            default: return MainActivity.$r8$lambda$VJ7yRvYWmAjpGSfTfaeMU0dGxdU((MainActivity) act, parent, v, pos, id);
        }
    }
}
