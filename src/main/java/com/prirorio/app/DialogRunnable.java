/*
 * Defers work on a dialog and an activity, with three strings, to a static handler in FileViewer
 * or ChatActivity when run. The two constructors take the same values, but the first two
 * parameters come in swapped order, and that order alone decides the code and so the handler.
 */
package com.prirorio.app;

import androidx.appcompat.app.AlertDialog;

public final class DialogRunnable implements Runnable {
    public final AlertDialog dialog;
    public final ChatActivity activity;
    public final String text;
    public final String label;
    public final String detail;
    public final int classId;

    public DialogRunnable(AlertDialog dialog, ChatActivity activity, String text,
                          String label, String detail) {
        this.classId = 0;
        this.dialog = dialog;
        this.activity = activity;
        this.text = text;
        this.label = label;
        this.detail = detail;
    }

    /**
     * Putting the activity first selects code 1, which routes run to the ChatActivity handler. The
     * stored values are otherwise the same as with the other constructor.
     */
    public DialogRunnable(ChatActivity activity, AlertDialog dialog, String text,
                          String label, String detail) {
        this.classId = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.text = text;
        this.label = label;
        this.detail = detail;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$Zr1ukImIsR0ZCQu__T9pPkQdyoE(this.dialog, this.activity, this.text, this.label, this.detail);
                break;
            default:
                ChatActivity.$r8$lambda$a961Kg9SwVdKRCtQLcEiMTgr8CM(this.dialog, this.activity, this.text, this.label, this.detail);
                break;
        }
    }
}
