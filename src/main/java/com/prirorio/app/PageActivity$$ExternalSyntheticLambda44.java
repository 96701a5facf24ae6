/*
 * Click listener whose three captured values are stored as plain Object and cast on use, so one
 * class serves handlers with different argument types. Ids 0 and 1 expect two EditText fields and
 * an AlertDialog, and any other id expects two Strings and a PageActivity.Pick.
 */
package com.prirorio.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda44 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    /**
     * The constructor does not check types, so a non-null value of the wrong kind for the chosen
     * id fails with ClassCastException only when the view is clicked.
     */
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda44(PageActivity pageActivity, Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = obj;
        this.f$2 = obj2;
        this.f$3 = obj3;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$hWuzxPc9PcFVwfoDhKd3Do2WMiQ(this.f$0, (EditText) this.f$1, (EditText) this.f$2, (AlertDialog) this.f$3, view);
                return;
            case 1:
                PageActivity.$r8$lambda$tPFdHjdaB7alIJV495bl7_f5jOw(this.f$0, (EditText) this.f$1, (EditText) this.f$2, (AlertDialog) this.f$3, view);
                return;
            default:
                PageActivity.$r8$lambda$v5EUdY5ToiG8212_Dvxaqd0OHEg(this.f$0, (String) this.f$1, (String) this.f$2, (PageActivity.Pick) this.f$3, view);
                return;
        }
    }
}
