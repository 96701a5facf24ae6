/*
 * A Runnable that acts only on a stored TextView and keeps no activity. Kind 0 passes the view to
 * a static ChatActivity method, and any other kind passes it to one in ChatActivity$7.
 */
package com.prirorio.app;

import android.widget.TextView;

/** TextView-arg Runnable over kind: ChatActivity (0) + its anonymous class ChatActivity$7 (other). */
public final class ChatActivityTextTask implements Runnable {
    public final int kind;
    public final TextView view;
    public ChatActivityTextTask(TextView t, int k) { kind = k; view = t; }
    @Override public final void run() {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$wHlFQfpK_3g_PPGRu3j8g57lWx4(view); break;
            default: ChatActivity$7.$r8$lambda$fsshr2IiQhTWNCdUUGVDt2MwHwg(view); break;
        }
    }
}
