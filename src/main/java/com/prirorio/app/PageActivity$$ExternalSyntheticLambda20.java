/*
 * Click listener that binds a PageActivity and an int and forwards both, plus the clicked view, to
 * one of two PageActivity static methods chosen by $r8$classId.
 */
package com.prirorio.app;

import android.view.View;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda20 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ int f$1;

    /**
     * The captured int comes second and the selector id comes last. For example, (activity, 5, 0)
     * stores f$1 = 5 and routes clicks to the first method.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda20(PageActivity pageActivity, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = pageActivity;
        this.f$1 = i;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$hKdNlYUPF9hsQERfsGd0kCLuOTQ(this.f$0, this.f$1, view);
                return;
            default:
                PageActivity.$r8$lambda$XIb1hgNyVEfskEqX2pUQI0lNPlg(this.f$0, this.f$1, view);
                return;
        }
    }
}
