/*
 * Answers a dialog button press by forwarding the activity, the captured string and JSON object,
 * the dialog and the which code to ChatActivity; kind 0 selects one method and any other value the
 * second.
 */
package com.prirorio.app;

import android.content.DialogInterface;

import org.json.JSONObject;

// Dialog listener carrying captured text and JSON; kind selects the ChatActivity lambda body.
public final class ChatActivityDialog44 implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatActivity activity;
    public final String text;
    public final JSONObject json;

    public ChatActivityDialog44(ChatActivity activity, String text, JSONObject json, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.json = json;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which code is passed as delivered, so the target can tell which button or list item
        // was pressed.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$7o0_3uvm6En_cEOmJuZlHxa4fqA(activity, text, json, dialog, which); break;
            default: ChatActivity.$r8$lambda$OM1BZzSpFbodBSiwiqRy5phON0M(activity, text, json, dialog, which); break;
        }
    }
}
