/*
 * A dialog click listener that holds a ContactsActivity, an int, a String and a boolean. On every
 * click it passes them, with the dialog and the clicked index, to a static ContactsActivity
 * method.
 */
package com.prirorio.app;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda8 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ BaseAct f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ int f$3;

    /**
     * This constructor always sets $r8$classId to 1, and the switch has only a default branch, so
     * the value never changes the path.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda8(ContactsActivity activity, int i, String str, boolean z) {
        this.$r8$classId = 1;
        this.f$0 = activity;
        this.f$3 = i;
        this.f$1 = str;
        this.f$2 = z;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            default:
                ContactsActivity.$r8$lambda$Ge2XyJJ25BMoEJfMsOQR7nv_nxQ((ContactsActivity) this.f$0, this.f$3, this.f$1, this.f$2, dialogInterface, i);
                return;
        }
    }
}
