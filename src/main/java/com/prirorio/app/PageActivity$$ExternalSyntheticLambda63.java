/*
 * Routes a view click, with a stored flag, to a static handler on either PageActivity (kind 0) or
 * LoginActivity (kind 1, 2 or any other value). The same class thus serves buttons on two activity
 * types, and kind also fixes which type the stored object must be.
 */
package com.prirorio.app;

import android.view.View;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda63 implements View.OnClickListener {
    public final /* synthetic */ int kind;
    /**
     * Held as BaseAct and cast in each branch. A PageActivity must be paired with kind 0 and a
     * LoginActivity with any other kind, or the cast throws.
     */
    public final /* synthetic */ BaseAct f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda63(BaseAct baseAct, boolean z, int i) {
        this.kind = i;
        this.f$0 = baseAct;
        this.f$1 = z;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$EcvnlixO_V0ri_JSJu9w37emjA4((PageActivity) this.f$0, this.f$1, view);
                return;
            case 1:
                LoginActivity.$r8$lambda$txgVEW8HSOCOZS_OMerzDkqltmE((LoginActivity) this.f$0, this.f$1, view);
                return;
            case 2:
                LoginActivity.$r8$lambda$mKQjFjgArUwgr4SblNd4SsVC_kA((LoginActivity) this.f$0, this.f$1, view);
                return;
            default:
                LoginActivity.$r8$lambda$ktwCgA9RM7tG0Axx1KN_BJFeEVA((LoginActivity) this.f$0, this.f$1, view);
                return;
        }
    }
}
