/*
 * Checked-change listener that captures no object, only an id. Each toggle passes the
 * CompoundButton and its new checked state straight to one of six PageActivity static methods.
 */
package com.prirorio.app;

import android.widget.CompoundButton;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda47 implements CompoundButton.OnCheckedChangeListener {
    /**
     * Ids 0 to 4 select the numbered branches, and 5 or any other value selects the default.
     */
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda47(int i) {
        this.$r8$classId = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // With no captured state, the target learns which switch changed only through the
        // compoundButton argument.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$LJ5NZfjaq7ewR5TasUk5dfZph0w(compoundButton, z);
                return;
            case 1:
                PageActivity.$r8$lambda$7Zz3nJFbkGbK4HYpZinZXR5y_Tg(compoundButton, z);
                return;
            case 2:
                PageActivity.$r8$lambda$kEZZndFhhgiLWlOlqVwQPD25ILY(compoundButton, z);
                return;
            case 3:
                PageActivity.$r8$lambda$1ttTZg6Yyhk0YPtfpN_Z9Av42WA(compoundButton, z);
                return;
            case 4:
                PageActivity.$r8$lambda$LUfRQ75rvZLW6Wxpszin2IF5h_g(compoundButton, z);
                return;
            default:
                PageActivity.$r8$lambda$00LesIa_CPiVLPnajYuz3FWk0s8(compoundButton, z);
                return;
        }
    }
}
