/*
 * Hands a dialog's dismissal, together with the VideoView it was built with, to a FileViewer
 * handler for code 0 or to a ChatActivity handler for any other code.
 */
package com.prirorio.app;

import android.content.DialogInterface;
import android.widget.VideoView;

public final class VideoDismissListener implements DialogInterface.OnDismissListener {
    public final VideoView video;
    public final int classId;

    public VideoDismissListener(VideoView video, int classId) {
        this.classId = classId;
        this.video = video;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$GbTOEPnCpZ87Kj14lDlOAgcpft0(this.video, dialogInterface);
                break;
            default:
                ChatActivity.$r8$lambda$1purZkQZsytKTA6hkOd5qPbQFsw(this.video, dialogInterface);
                break;
        }
    }
}
