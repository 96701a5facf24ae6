/*
 * Stores the views and strings a click handler needs and forwards them, plus the clicked button,
 * to ChatActivity or PageActivity. The constructor used fixes kind, and the fields' broad types
 * let both argument shapes share one set of slots that the casts in onClick recover.
 */
package com.prirorio.app;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

// Click listener carrying captured views and values; the constructor used decides the ChatActivity or PageActivity target.
public final class ChatActivityClick28 implements View.OnClickListener {
    public final int kind;
    public final BaseAct act;
    public final EditText text;
    /**
     * Holds a TextView for kind 0 and an EditText for kind 1, which works because EditText extends
     * TextView.
     */
    public final TextView view;
    public final Object value;
    /**
     * Both Dialog and View implement KeyEvent.Callback, so this slot can hold the AlertDialog of
     * kind 0 and the Button of kind 1.
     */
    public final KeyEvent.Callback dialog;
    public final Object text2;

    public ChatActivityClick28(ChatActivity act, EditText text, TextView view, String value, AlertDialog dialog, String text2) {
        this.kind = 0;
        this.act = act;
        this.text = text;
        this.view = view;
        this.value = value;
        this.dialog = dialog;
        this.text2 = text2;
    }

    /**
     * Here text2 arrives before dialog, unlike the other constructor, so each is assigned by name
     * rather than by position.
     */
    public ChatActivityClick28(PageActivity act, EditText text, EditText view, EditText value, EditText text2, Button dialog) {
        this.kind = 1;
        this.act = act;
        this.text = text;
        this.view = view;
        this.value = value;
        this.text2 = text2;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View button) {
        switch (kind) {
            // The clicked view is passed last, after all the captured fields.
            case 0: ChatActivity.$r8$lambda$GJ8WC16epy0jo4vwvLe_0Dah2Vw((ChatActivity) act, text, view, (String) value, (AlertDialog) dialog, (String) text2, button); break;
            default: PageActivity.$r8$lambda$08tFGJihGfW7vn_UnemDtRrCXzM((PageActivity) act, text, (EditText) view, (EditText) value, (EditText) text2, (Button) dialog, button); break;
        }
    }
}
