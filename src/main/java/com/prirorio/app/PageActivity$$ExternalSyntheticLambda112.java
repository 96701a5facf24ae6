/*
 * Forwards the toggle of an item in a multi-choice dialog, with its index and new checked state,
 * to a static handler that also receives the held boolean array. Kind 0 goes to a PageActivity
 * handler and any other kind goes to a ManageActivity handler.
 */
package com.prirorio.app;

import android.content.DialogInterface;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda112 implements DialogInterface.OnMultiChoiceClickListener {
    public final /* synthetic */ int kind;
    /**
     * The array is stored by reference, so the handler and whoever built this listener read and
     * write the same entries.
     */
    public final /* synthetic */ boolean[] f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda112(boolean[] zArr, int i) {
        this.kind = i;
        this.f$0 = zArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$NeWSM0Dp4I1_7ensF2boMYVHHUk(this.f$0, dialogInterface, i, z);
                return;
            default:
                ManageActivity.$r8$lambda$Kg6QmObzr3KwB42AuPvcq_8p8i0(this.f$0, dialogInterface, i, z);
                return;
        }
    }
}
