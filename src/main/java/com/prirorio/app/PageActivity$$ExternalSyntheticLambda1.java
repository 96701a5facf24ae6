/*
 * Runnable that carries a PageActivity and a boolean. When run, it passes both to one of two
 * PageActivity static methods, and $r8$classId, fixed at construction, picks which one.
 */
package com.prirorio.app;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda1(PageActivity pageActivity, boolean z, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = z;
    }

    @Override
    public final void run() {
        // Id 0 goes to the first method, and every other value, not only 1, falls to the default
        // branch, so no id leaves run doing nothing.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$dtQ8n_knLsMr8DB_H2ipBd85_hY(this.f$0, this.f$1);
                return;
            default:
                PageActivity.$r8$lambda$zysBgAGAtNkrXEOwmCqVY0Mx_pQ(this.f$0, this.f$1);
                return;
        }
    }
}
