/*
 * One View click listener built by three constructors, each of which fixes kind: 0 for
 * ChatActivity, and 1 or 2 for PageActivity. The slots first to fourth hold different values for
 * each constructor, and onClick casts them back in the order that constructor filled them.
 */
package com.prirorio.app;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** Dialog-button listener with dialog + captures (ChatActivity kind 0; PageActivity kinds 1-2). */
public final class ChatActivityDialogButton implements View.OnClickListener {
    public final int kind;
    public final BaseAct owner;
    public final EditText first;
    /**
     * These are untyped, so their meaning depends on kind; only the casts in onClick give their
     * types.
     */
    public final Object second, third;
    public final AlertDialog dialog;
    public final Object fourth;
    /**
     * second holds the TextView, third the chat id and fourth the original label; kind 0 reads
     * them in that order.
     */
    public ChatActivityDialogButton(ChatActivity a, EditText lbl, TextView note, String chatId, AlertDialog d, String origLabel) {
        kind = 0; owner = a; first = lbl; second = note; third = chatId; dialog = d; fourth = origLabel;
    }
    public ChatActivityDialogButton(PageActivity a, EditText f, EditText s, EditText t, EditText q, AlertDialog d) {
        kind = 1; owner = a; first = f; second = s; third = t; fourth = q; dialog = d;
    }
    /**
     * Fills the slots out of parameter order: intent goes to second, pageId to third and currency
     * to fourth. The default branch reads them back in the original parameter order when it calls
     * PageActivity.
     */
    public ChatActivityDialogButton(PageActivity a, IncogEdit lbl, String pageId, String currency, String intent, AlertDialog d) {
        kind = 2; owner = a; first = lbl; third = pageId; fourth = currency; second = intent; dialog = d;
    }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0:
                ChatActivity.$r8$lambda$dYUmkqtox53CQHpce2OOjztrDAA((ChatActivity) owner, first, (TextView) second,
                    (String) third, dialog, (String) fourth, v); break;
            case 1:
                PageActivity.$r8$lambda$EsRLS4X1I_yoEis9Bi1OspWnD9o((PageActivity) owner, first, (EditText) second,
                    (EditText) third, (EditText) fourth, dialog, v); break;
            default:
                PageActivity.$r8$lambda$kNvgPfW24J4C_7fLRywrXvK4_QE((PageActivity) owner, (IncogEdit) first,
                    (String) third, (String) fourth, (String) second, dialog, v); break;
        }
    }
}
