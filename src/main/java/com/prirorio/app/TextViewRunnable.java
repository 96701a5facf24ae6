/*
 * Runs one of four static handlers on a single TextView, chosen by the code passed in. The
 * handlers are spread across FileViewer, ChatActivity and ChatActivity$8.
 */
package com.prirorio.app;

import android.widget.TextView;

public final class TextViewRunnable implements Runnable {
    public final TextView view;
    public final int classId;

    public TextViewRunnable(TextView view, int classId) {
        this.classId = classId;
        this.view = view;
    }

    @Override
    public final void run() {
        // Codes 0, 1 and 2 are explicit, and all others default to the second FileViewer handler.
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$aNo9PNyCs6NU_q0rcL6rSKD145o(this.view);
                break;
            case 1:
                ChatActivity$8.$r8$lambda$JbNNj3jyJk3hWRanvNgSo_DAw0s(this.view);
                break;
            case 2:
                ChatActivity.$r8$lambda$QTRKjfaENh6N85KpeCU_onEq9zM(this.view);
                break;
            default:
                FileViewer.$r8$lambda$LQKsM9SvAl1mZLASFJyGgH_uq6Y(this.view);
                break;
        }
    }
}
