/*
 * Wraps a call to one of two static PageActivity methods as a Runnable that passes the stored
 * activity and flag when run. Kind 0 picks the first method and any other kind the second.
 */
package com.prirorio.app;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda18 implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ PageActivity f$0;
    /**
     * The flag is fixed when the Runnable is created, so a later run uses that value rather than
     * any newer state.
     */
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda18(PageActivity pageActivity, boolean z, int i) {
        this.kind = i;
        this.f$0 = pageActivity;
        this.f$1 = z;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$gkp_siL3Q_Pj6G7f8M08P2UtPbc(this.f$0, this.f$1);
                return;
            default:
                PageActivity.$r8$lambda$GHO_y7ALa7fGCXRhXOxRVX_q_b4(this.f$0, this.f$1);
                return;
        }
    }
}
