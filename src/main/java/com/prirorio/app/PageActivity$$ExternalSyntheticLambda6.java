/*
 * Dialog button listener holding a PageActivity and an id, serving seven separate dialog handlers.
 * Each click passes the activity, the dialog and the button index to the PageActivity static
 * method the id selects. Ids 0 to 5 each have their own branch, and 6 or any other value takes the
 * default.
 */
package com.prirorio.app;

import android.content.DialogInterface;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda6 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda6(PageActivity pageActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // No branch inspects the dialog or the index i; both are forwarded as received, so any
        // per-button or per-item logic lives in the target method.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$TgfIdXtLXMbYi3AHAhVmxmEV29g(this.f$0, dialogInterface, i);
                return;
            case 1:
                PageActivity.$r8$lambda$y4ozY4e_56y2OEnz3_I7BEgCNIg(this.f$0, dialogInterface, i);
                return;
            case 2:
                PageActivity.$r8$lambda$bkCaDPPymtB0qZ63w2AuO6dBhTQ(this.f$0, dialogInterface, i);
                return;
            case 3:
                PageActivity.$r8$lambda$fXH_iiemxijbDr8yredMYcHt1IY(this.f$0, dialogInterface, i);
                return;
            case 4:
                PageActivity.$r8$lambda$C_RWv57EbFaedSTHRqF5YnQf2AQ(this.f$0, dialogInterface, i);
                return;
            case 5:
                PageActivity.$r8$lambda$CwKynasHYqUM_Akyg5rvV8MPsaQ(this.f$0, dialogInterface, i);
                return;
            default:
                PageActivity.$r8$lambda$LEBmZXVZVQNULgx_Pv37RJuYf_I(this.f$0, dialogInterface, i);
                return;
        }
    }
}
