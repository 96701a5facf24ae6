/*
 * Implements both PageActivity.Pick and ActivityResultCallback, so one class serves as a
 * string-pick callback and as an activity result callback. Each interface method switches on
 * $r8$classId independently.
 */
package com.prirorio.app;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda69 implements PageActivity.Pick, ActivityResultCallback {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda69(PageActivity pageActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
    }

    @Override
    public void on(String str) {
        // In on, id 0 picks the first handler and any other id, including 2, picks the second.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$hxIEGhwm39Nb0xDtf2rWOswpeLE(this.f$0, str);
                return;
            default:
                PageActivity.$r8$lambda$ffzuBxpGxwG9Sw8ZXaDRLt_kq2s(this.f$0, str);
                return;
        }
    }

    @Override
    public void onActivityResult(Object obj) {
        // Here id 2 goes to saveWall and every other id, including 0 and 1, goes to impPicked. The
        // result is cast to Uri, and a null result passes the cast unchanged.
        switch (this.$r8$classId) {
            case 2:
                this.f$0.saveWall((Uri) obj);
                return;
            default:
                this.f$0.impPicked((Uri) obj);
                return;
        }
    }
}
