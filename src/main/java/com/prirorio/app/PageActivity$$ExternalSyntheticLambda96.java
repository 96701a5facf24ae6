/*
 * Click listener binding a PageActivity and a String. Each click passes them and the clicked view
 * to one of four PageActivity static methods selected by $r8$classId, with 3 or any unknown id
 * going to the default.
 */
package com.prirorio.app;

import android.view.View;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda96 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda96(PageActivity pageActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = str;
    }

    @Override
    public final void onClick(View view) {
        // Cases 1 and 2 read f$1 into a local first, while case 0 and the default read it inline;
        // the string reaching each target is the same reference either way.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$XySTy2fHMNj_emdj5yRFNa07sgE(this.f$0, this.f$1, view);
                return;
            case 1:
                String str = this.f$1;
                PageActivity.$r8$lambda$hk2go295BjWokA1_5DmX3ANJwNQ(this.f$0, str, view);
                return;
            case 2:
                String str2 = this.f$1;
                PageActivity.$r8$lambda$uHC9j0ug9IcTOVR2SNtI2EQmlNI(this.f$0, str2, view);
                return;
            default:
                PageActivity.$r8$lambda$NLSIF16HtbyRcmY4qU_G3bywvQo(this.f$0, this.f$1, view);
                return;
        }
    }
}
