/*
 * Multi-choice dialog listener that holds only a boolean array and is shared by two activities. Id
 * 0 routes each item toggle to a PageActivity static method, and any other id routes it to a
 * ManageActivity one.
 */
package com.prirorio.app;

import android.content.DialogInterface;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda115 implements DialogInterface.OnMultiChoiceClickListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * The same array object is passed on every click, so any change a target makes to it is seen
     * by later clicks and by the code that supplied the array.
     */
    public final /* synthetic */ boolean[] f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda115(boolean[] zArr, int i) {
        this.$r8$classId = i;
        this.f$0 = zArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$6GHipg5MQ7kigU8bBJsq7lK556U(this.f$0, dialogInterface, i, z);
                return;
            default:
                ManageActivity.$r8$lambda$Kg6QmObzr3KwB42AuPvcq_8p8i0(this.f$0, dialogInterface, i, z);
                return;
        }
    }
}
