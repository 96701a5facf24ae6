/*
 * A single OnPreparedListener shared by three screens: kind decides whether the prepared
 * MediaPlayer goes to a ChatActivity, MediaSendActivity or VideoEditActivity method.
 */
package com.prirorio.app;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.VideoView;

/** MediaPlayer.OnPreparedListener (Chat kind 0; MediaSend kind 1; VideoEdit otherwise). */
public final class ChatActivityPrepared implements MediaPlayer.OnPreparedListener {
    public final int kind;
    /**
     * Typed as KeyEvent.Callback, which both View and Activity implement, so one field can hold
     * the VideoView for kind 0 or an activity for the other kinds.
     */
    public final KeyEvent.Callback target;
    public ChatActivityPrepared(KeyEvent.Callback t, int k) { kind = k; target = t; }
    @Override public final void onPrepared(MediaPlayer p) {
        switch (kind) {
            // For kind 0 only the VideoView is passed on, never an activity.
            case 0: ChatActivity.$r8$lambda$aXojgTAgwUN4V6YvINajyFv3TO4((VideoView) target, p); break;
            case 1: MediaSendActivity.$r8$lambda$qsQpIuuLi62w69bkUTb2U_B7sXM((MediaSendActivity) target, p); break;
            default: VideoEditActivity.$r8$lambda$imUfdwUZXslQjf56GXzgmr3VCZ4((VideoEditActivity) target, p); break;
        }
    }
}
