/*
 * Runnable binding a PageActivity and three Strings. Run forwards all four, in the order they were
 * given to the constructor, to one of two PageActivity static methods chosen by $r8$classId.
 */
package com.prirorio.app;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;

    /**
     * String order matters: str lands in f$1, str2 in f$2 and str3 in f$3, and they are passed on
     * in that same order, so swapping arguments here swaps them at the target.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda4(PageActivity pageActivity, String str, String str2, String str3, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$QyxwNDSvkUDeo908cfHFKDNmYps(this.f$0, this.f$1, this.f$2, this.f$3);
                return;
            default:
                PageActivity.$r8$lambda$m_p6bAplKIKiD8BlM1c7kWvHPPE(this.f$0, this.f$1, this.f$2, this.f$3);
                return;
        }
    }
}
