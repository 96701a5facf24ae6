/*
 * Click listener holding one Dialog and a selector set at construction. Selector 0 dismisses the
 * dialog; any other value passes the dialog and the clicked view to a ChatActivity or FileViewer
 * handler.
 */
package com.prirorio.app;

import android.app.Dialog;
import android.view.View;

public final class MsgMenu$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Dialog f$0;

    public /* synthetic */ MsgMenu$$ExternalSyntheticLambda3(Dialog dialog, int i) {
        this.$r8$classId = i;
        this.f$0 = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.dismiss();
                return;
            case 1:
                ChatActivity.$r8$lambda$RNv_0MkioD2gtwCe6DE8ICc21L0(this.f$0, view);
                return;
            // Any selector other than 0 or 1 ends up here.
            default:
                FileViewer.$r8$lambda$CblF9arlQpt3VDKrQZRr8r1m_Mc(this.f$0, view);
                return;
        }
    }
}
