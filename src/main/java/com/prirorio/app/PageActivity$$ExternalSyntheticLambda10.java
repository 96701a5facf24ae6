/*
 * Dialog button listener that binds a PageActivity and a String. On each click it forwards them,
 * with the dialog and the clicked button index, to one of two PageActivity static methods selected
 * by $r8$classId.
 */
package com.prirorio.app;

import android.content.DialogInterface;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda10 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda10(PageActivity pageActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Id 0 picks the first target and any other id reaches the default target, so an
        // unexpected id still runs a handler rather than throwing.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$wE7ONry1YjxpZ_DqFmYA3LMvDwY(this.f$0, this.f$1, dialogInterface, i);
                return;
            default:
                PageActivity.$r8$lambda$cj62tTsyxRmsPuXUGgabdQPbHmM(this.f$0, this.f$1, dialogInterface, i);
                return;
        }
    }
}
