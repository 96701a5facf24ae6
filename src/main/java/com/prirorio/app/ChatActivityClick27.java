/*
 * Forwards a click together with the int fixed at construction to a ChatActivity or LoginActivity
 * method, passing the value through unchanged.
 */
package com.prirorio.app;

import android.view.View;

// Click listener carrying an extra int argument; kind picks the ChatActivity or LoginActivity target.
public final class ChatActivityClick27 implements View.OnClickListener {
    public final int kind;
    public final BaseAct act;
    public final int value;

    public ChatActivityClick27(BaseAct act, int value, int kind) {
        this.kind = kind;
        this.act = act;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        // Only kind 0 goes to ChatActivity; any other kind casts act to LoginActivity, so a
        // mismatched pairing throws ClassCastException on click.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$_daO7sRJt4_LW6HUB2vyZvjfouw((ChatActivity) act, value, v); break;
            default: LoginActivity.$r8$lambda$zdE69pL_xXuBmxnar8B7ZKbNCEU((LoginActivity) act, value, v); break;
        }
    }
}
