/*
 * Forwards a checked-state change from a CompoundButton to a static handler chosen by kind. Kinds
 * 0 and 1 go to PageActivity handlers and any other kind goes to a MainActivity handler.
 */
package com.prirorio.app;

import android.view.KeyEvent;
import android.widget.CompoundButton;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda45 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ int kind;
    /**
     * Typed as KeyEvent.Callback so it can hold either a PageActivity or an IncogEdit. Each branch
     * casts it, so the object must be a PageActivity for kinds 0 and 1 and an IncogEdit otherwise,
     * or a ClassCastException is thrown.
     */
    public final /* synthetic */ KeyEvent.Callback f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda45(KeyEvent.Callback callback, int i) {
        this.kind = i;
        this.f$0 = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$pDM_FeUan57K3Sw_mwknYeQg4X8((PageActivity) this.f$0, compoundButton, z);
                return;
            case 1:
                PageActivity.$r8$lambda$nFfL4e6csbtIhd_4Be4TIlwhdY8((PageActivity) this.f$0, compoundButton, z);
                return;
            default:
                MainActivity.$r8$lambda$yznolzFGADNelCeq9o6JWI4dIBU((IncogEdit) this.f$0, compoundButton, z);
                return;
        }
    }
}
