/*
 * Acts as two kinds of callback for PageActivity. As a Pick, it hands a chosen string to one of
 * two static handlers. As an ActivityResultCallback, it passes the returned Uri to saveWall or
 * impPicked. Kind selects the branch in both methods.
 */
package com.prirorio.app;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda67 implements PageActivity.Pick, ActivityResultCallback {
    public final /* synthetic */ int kind;
    public final /* synthetic */ PageActivity f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda67(PageActivity pageActivity, int i) {
        this.kind = i;
        this.f$0 = pageActivity;
    }

    @Override
    public void on(String str) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$ffzuBxpGxwG9Sw8ZXaDRLt_kq2s(this.f$0, str);
                return;
            default:
                PageActivity.$r8$lambda$QmAWhkxUuD2286erDb0qUdjgZbA(this.f$0, str);
                return;
        }
    }

    @Override
    public void onActivityResult(Object obj) {
        // This switch is separate from the one in on. Here kind 2 goes to saveWall and every other
        // kind, including 0 and 1, goes to impPicked. In on, kind 2 falls to the default handler.
        switch (kind) {
            case 2:
                // The result object is cast to Uri without a check, so the result delivered must
                // be a Uri or the cast throws.
                this.f$0.saveWall((Uri) obj);
                return;
            default:
                this.f$0.impPicked((Uri) obj);
                return;
        }
    }
}
