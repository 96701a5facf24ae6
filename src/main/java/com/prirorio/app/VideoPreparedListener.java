/*
 * Receives the media player's prepared event for a VideoView. It passes both the view and the
 * MediaPlayer to a FileViewer handler when the code is 0, or to a ChatActivity handler for any
 * other code.
 */
package com.prirorio.app;

import android.media.MediaPlayer;
import android.widget.VideoView;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoView video;
    public final int classId;

    public VideoPreparedListener(VideoView video, int classId) {
        this.classId = classId;
        this.video = video;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$IrGYsT9bZYTNne9xK4J_gBVjt8U(this.video, mediaPlayer);
                break;
            default:
                ChatActivity.$r8$lambda$lVMVZRAODJLRJDQFvgHCxHEzv3I(this.video, mediaPlayer);
                break;
        }
    }
}
