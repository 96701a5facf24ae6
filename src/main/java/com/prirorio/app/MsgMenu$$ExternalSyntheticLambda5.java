/*
 * Click listener holding a selection array, an index and a runnable array, with $r8$classId
 * choosing its behaviour. With id 0, a click stores the index in the selection array and then runs
 * the first runnable, the same step MsgMenu uses for its emoji tabs. Any other id passes the three
 * values and the clicked view to a ChatActivity method.
 */
package com.prirorio.app;

import android.view.View;

public final /* synthetic */ class MsgMenu$$ExternalSyntheticLambda5 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ int[] f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Runnable[] f$2;

    public /* synthetic */ MsgMenu$$ExternalSyntheticLambda5(int[] selection, int index, Runnable[] actions, int classId) {
        this.$r8$classId = classId;
        this.f$0 = selection;
        this.f$1 = index;
        this.f$2 = actions;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.$r8$classId != 0) {
            ChatActivity.$r8$lambda$HeKpaXp74IJyQLji5xMy1uaRD20(this.f$0, this.f$1, this.f$2, view);
            return;
        }
        int[] selection = this.f$0;
        // The selection is written before the runnable runs, so the runnable reads the new index.
        selection[0] = this.f$1;
        this.f$2[0].run();
    }
}
