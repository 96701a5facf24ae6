/*
 * Routes a view click to one of three static handlers, chosen by the integer given at
 * construction, passing each the stored activity, the stored string and the clicked view.
 */
package com.prirorio.app;

import android.app.Activity;
import android.view.View;

public final class Qr$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ int switching_field;
    public final /* synthetic */ Activity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ Qr$$ExternalSyntheticLambda0(Activity activity, String str, int i) {
        this.switching_field = i;
        this.f$0 = activity;
        this.f$1 = str;
    }

    @Override
    public final void onClick(View view) {
        switch (this.switching_field) {
            case 0:
                Qr.copyText(this.f$0, this.f$1, view);
                return;
            case 1:
                FileViewer.$r8$lambda$bN24Iez7ntQewGrE0FR5_HJ2tfU(this.f$0, this.f$1, view);
                return;
            // Any value other than 0 or 1 lands here, so both 2 and -1 call Qr.shareText.
            default:
                Qr.shareText(this.f$0, this.f$1, view);
                return;
        }
    }
}
