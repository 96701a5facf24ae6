/*
 * Turns a click on a view into a call to one of four static PageActivity handlers. Each handler
 * receives the stored activity, the stored string and the clicked view. The int passed at
 * construction picks the handler, and onClick switches on it at every click.
 */
package com.prirorio.app;

import android.view.View;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda101 implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ String f$1;

    /**
     * The kind argument comes last. The activity and string are kept as given and passed unchanged
     * to whichever handler runs.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda101(PageActivity pageActivity, String str, int i) {
        this.kind = i;
        this.f$0 = pageActivity;
        this.f$1 = str;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$NPuxGOKI6_RyXRnKIX7AcRJpS1E(this.f$0, this.f$1, view);
                return;
            case 1:
                PageActivity.$r8$lambda$NyKJIj_37yrPz_dXJZbleDGyQ_M(this.f$0, this.f$1, view);
                return;
            case 2:
                PageActivity.$r8$lambda$HJC7JBsBK7QWHLtX51Y1o0QeMy8(this.f$0, this.f$1, view);
                return;
            // Kind 3 lands here, and so does any value other than 0, 1 or 2, negatives included.
            // An out-of-range kind still calls the fourth handler rather than failing.
            default:
                PageActivity.$r8$lambda$kdQ_KCVX47_NZs7ZJ_gzmBJmG_c(this.f$0, this.f$1, view);
                return;
        }
    }
}
