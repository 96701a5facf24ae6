/*
 * Runnable that keeps a PageActivity and an AlertDialog and, when run, passes both to one of two
 * PageActivity static methods picked by $r8$classId.
 */
package com.prirorio.app;

import androidx.appcompat.app.AlertDialog;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda110 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ AlertDialog f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda110(PageActivity pageActivity, AlertDialog alertDialog, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = alertDialog;
    }

    @Override
    public final void run() {
        // Id 0 takes the first branch and every other id takes the default, and both branches
        // receive the same activity and dialog references.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$Ou_BBMsna7sXRvITpNeggniZlvY(this.f$0, this.f$1);
                return;
            default:
                PageActivity.$r8$lambda$qg55j8ypCzRI4I53CJciQkk1g4c(this.f$0, this.f$1);
                return;
        }
    }
}
