/*
 * Defers one of three unrelated calls that all fit into the same four fields. Each constructor
 * sets kind to 0, 1 or 2, and run casts the fields back to the types that constructor accepted.
 */
package com.prirorio.app;

import android.app.Dialog;

import java.io.Serializable;

import org.json.JSONObject;

public final class DialogTask implements Runnable {
    /**
     * text holds a JSONObject, CreateCallback or Dialog, and name holds a String or MsgMenu.Cb,
     * depending on kind.
     */
    public final Object text, name;
    public final int rv;
    /**
     * pt is a String for kinds 0 and 1 and a String array for kind 2; Serializable is a type both
     * values have.
     */
    public final Serializable pt;
    public final int kind;

    public DialogTask(JSONObject text, int rv, String pt, String name) {
        this.text = text; this.rv = rv; this.pt = pt; this.name = name; this.kind = 0;
    }

    public DialogTask(CallActivity.CreateCallback text, String pt, String name, int rv) {
        this.text = text; this.pt = pt; this.name = name; this.rv = rv; this.kind = 1;
    }

    public DialogTask(Dialog text, String[] pt, int rv, MsgMenu.Cb name) {
        this.text = text; this.pt = pt; this.rv = rv; this.name = name; this.kind = 2;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Net.sendReadAsync((JSONObject) text, rv, (String) pt, (String) name);
                break;
            case 1:
                CallActivity.CreateCallback.onCreated((CallActivity.CreateCallback) text, (String) pt, (String) name, rv);
                break;
            default:
                MsgMenu.onPicked((Dialog) text, (String[]) pt, rv, (MsgMenu.Cb) name);
        }
    }
}
