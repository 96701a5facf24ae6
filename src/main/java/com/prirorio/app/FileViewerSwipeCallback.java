/*
 * Serves as both a swipe callback and an activity result callback. The swipe answer comes from one
 * of two FileViewer handlers chosen by the code.
 */
package com.prirorio.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class FileViewerSwipeCallback implements ChatActivity.SwipeCb, ActivityResultCallback {
    public final int classId;

    public FileViewerSwipeCallback(int classId) {
        this.classId = classId;
    }

    @Override
    public void onActivityResult(Object obj) {
        // Ignores the code and always forwards to the MainActivity handler, casting the raw result
        // to ActivityResult.
        MainActivity.$r8$lambda$5DMJqgfv6SknJ_5QbQMnjSOJi5A((ActivityResult) obj);
    }

    @Override
    public boolean onSwipe(int i) {
        switch (this.classId) {
            case 0:
                return FileViewer.$r8$lambda$41rVsIesKIxv_aA8ezn4gMUHd40(i);
            default:
                return FileViewer.$r8$lambda$xt7W_jn57uY_FGx09WoaiClRRZ4(i);
        }
    }
}
