/*
 * Runnable that holds a string, a flag and one untyped slot, and at run time sends them to one of
 * two Net methods or to a PageActivity method, chosen by the id. Each constructor decides which
 * target the object can reach.
 */
package com.prirorio.app;

public final /* synthetic */ class Net$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ String f$0;
    public final /* synthetic */ boolean f$1;

    /**
     * This constructor fixes the id at 2, so run always takes the default branch and casts f$2
     * back to PageActivity.
     */
    public /* synthetic */ Net$$ExternalSyntheticLambda7(PageActivity activity, String str, boolean z) {
        this.$r8$classId = 2;
        this.f$2 = activity;
        this.f$0 = str;
        this.f$1 = z;
    }

    /**
     * For ids 0 and 1, f$2 holds a String, which run casts back. Any other id sends run to the
     * PageActivity branch, and the cast there fails with ClassCastException because f$2 holds a
     * String.
     */
    public /* synthetic */ Net$$ExternalSyntheticLambda7(String str, String str2, int i, boolean z) {
        this.$r8$classId = i;
        this.f$0 = str;
        this.f$1 = z;
        this.f$2 = str2;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                Net.$r8$lambda$dz0QJ8qW0N1Cy_1Z_VJlEnm0q4Y(this.f$0, this.f$1, (String) this.f$2);
                return;
            case 1:
                Net.$r8$lambda$s_17pPb7p80K0DPjJDM7V3anEwk(this.f$0, this.f$1, (String) this.f$2);
                return;
            default:
                PageActivity.$r8$lambda$K5M75hGJHoIFpUMYCWXth7_S9iY((PageActivity) this.f$2, this.f$0, this.f$1);
                return;
        }
    }
}
