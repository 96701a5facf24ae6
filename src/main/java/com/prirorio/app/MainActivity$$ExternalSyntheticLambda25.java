/*
 * A dialog click listener that holds a BaseAct and a boolean. Each click casts the BaseAct to
 * ManageActivity and passes it, the boolean, the dialog and the clicked index to a static
 * ManageActivity method.
 */
package com.prirorio.app;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda25 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ BaseAct f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda25(BaseAct baseAct, boolean z, int i) {
        this.$r8$classId = i;
        this.f$0 = baseAct;
        this.f$1 = z;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The switch has only a default branch, so every stored $r8$classId takes the same path.
        switch (this.$r8$classId) {
            default:
                ManageActivity.$r8$lambda$lH7gjiwm__kO5I3_p_VhjodzsXg((ManageActivity) this.f$0, this.f$1, dialogInterface, i);
                return;
        }
    }
}
