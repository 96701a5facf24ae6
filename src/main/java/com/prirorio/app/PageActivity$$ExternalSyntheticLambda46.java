/*
 * Forwards a checked-state change to one of six static PageActivity handlers chosen by kind. No
 * object is captured, so each handler gets only the button and its new checked value as arguments.
 */
package com.prirorio.app;

import android.widget.CompoundButton;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda46 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ int kind;

    /**
     * The kind is the listener's sole state, so two instances with the same kind behave
     * identically.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda46(int i) {
        this.kind = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$oG4VRpa1WpgSEm0W9OTuCm3f3jo(compoundButton, z);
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
                PageActivity.$r8$lambda$om0h2JqJab2ytm4dZD7PNCkOUjo(compoundButton, z);
                return;
            // Kind 5 ends up here, and so does any value outside 0 to 4.
            default:
                PageActivity.$r8$lambda$LUfRQ75rvZLW6Wxpszin2IF5h_g(compoundButton, z);
                return;
        }
    }
}
