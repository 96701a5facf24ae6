/*
 * Checked-change listener whose single captured object is typed as KeyEvent.Callback, so it can
 * hold either a PageActivity or an IncogEdit. Ids 0 to 2 cast it to PageActivity and call
 * PageActivity static methods, and any other id casts it to IncogEdit and calls a MainActivity
 * static method.
 */
package com.prirorio.app;

import android.view.KeyEvent;
import android.widget.CompoundButton;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda58 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ KeyEvent.Callback f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda58(KeyEvent.Callback callback, int i) {
        this.$r8$classId = i;
        // The stored object must match the id: one that is not the type its id casts to throws
        // ClassCastException on the first toggle, not at construction.
        this.f$0 = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$nFfL4e6csbtIhd_4Be4TIlwhdY8((PageActivity) this.f$0, compoundButton, z);
                return;
            case 1:
                PageActivity.$r8$lambda$iXfLqmY1Axf5hCuXgWwZaISr69M((PageActivity) this.f$0, compoundButton, z);
                return;
            case 2:
                PageActivity.$r8$lambda$QVWWlvaCh_5zvQGA0MIT7OmS_xk((PageActivity) this.f$0, compoundButton, z);
                return;
            default:
                MainActivity.$r8$lambda$yznolzFGADNelCeq9o6JWI4dIBU((IncogEdit) this.f$0, compoundButton, z);
                return;
        }
    }
}
