/*
 * Passes a view click plus a stored int to one of two static PageActivity handlers: the first for
 * kind 0 and the second for any other kind.
 */
package com.prirorio.app;

import android.view.View;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda27 implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ int f$1;

    /**
     * The payload int comes before the kind, so f$1 = i and kind = i2. Swapping these arguments
     * would both route to the wrong handler and pass the wrong value.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda27(PageActivity pageActivity, int i, int i2) {
        this.kind = i2;
        this.f$0 = pageActivity;
        this.f$1 = i;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$NBLzHqsiMiNjfcTO0b7c2RfgDqs(this.f$0, this.f$1, view);
                return;
            default:
                PageActivity.$r8$lambda$NvXaVemXWJ7TaytwGnu65XJNFu4(this.f$0, this.f$1, view);
                return;
        }
    }
}
