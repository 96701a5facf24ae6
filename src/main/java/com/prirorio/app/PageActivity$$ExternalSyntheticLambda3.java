/*
 * Runnable binding a PageActivity and a String. Run passes both to one of four PageActivity static
 * methods chosen by $r8$classId: 0, 1 and 2 have their own branches, and any other value takes the
 * last.
 */
package com.prirorio.app;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda3(PageActivity pageActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = str;
    }

    @Override
    public final void run() {
        // Cases 0 and 1 copy f$1 into a local before the call, while case 2 and the default read
        // it directly; the value passed is the same in all four.
        switch (this.$r8$classId) {
            case 0:
                String str = this.f$1;
                PageActivity.$r8$lambda$4Pcg_iH8X8vCtxdEDEKmj0Vd6Sc(this.f$0, str);
                return;
            case 1:
                String str2 = this.f$1;
                PageActivity.$r8$lambda$tKkqUl2QdOMnN600xnOPl3AaHMI(this.f$0, str2);
                return;
            case 2:
                PageActivity.$r8$lambda$vJ7rULkLdCC2Q5ZQXYBH6fmb8dY(this.f$0, this.f$1);
                return;
            default:
                PageActivity.$r8$lambda$8NjcchMbGXgwH6hFELDy40jUEZs(this.f$0, this.f$1);
                return;
        }
    }
}
