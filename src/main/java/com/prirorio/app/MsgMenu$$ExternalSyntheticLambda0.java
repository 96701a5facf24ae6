/*
 * Runnable that holds one target, one boolean flag and a $r8$classId chosen at construction, and
 * on run picks one of five actions by that id. Id 0 sets a LinearLayout to GONE when the flag is
 * true and to VISIBLE otherwise. The other ids pass the target, cast to the named activity type,
 * and the flag to static methods on those classes.
 */
package com.prirorio.app;

import android.view.View;
import android.widget.LinearLayout;

public final /* synthetic */ class MsgMenu$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ boolean f$1;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ((LinearLayout) this.f$0).setVisibility(this.f$1 ? View.GONE : View.VISIBLE);
                return;
            case 1:
                CallActivity$16.$r8$lambda$ss9F9P18tslxdx_k8gAttyPzbNc((CallActivity$16) this.f$0, this.f$1);
                return;
            case 2:
                MainActivity.$r8$lambda$WWK1a_vX_HRZLad1RA6BfOfI5kE((MainActivity) this.f$0, this.f$1);
                return;
            case 3:
                ManageActivity.$r8$lambda$AvMUpElONdOrVU2bMdDsAgI5vks((ManageActivity) this.f$0, this.f$1);
                return;
            // Any id other than 0 to 3 lands here, so f$0 must then be a VideoEditActivity or the
            // cast throws.
            default:
                VideoEditActivity.$r8$lambda$2_PNNlNhZ_LrKs8m2dybkwvk1W0((VideoEditActivity) this.f$0, this.f$1);
                return;
        }
    }

    public /* synthetic */ MsgMenu$$ExternalSyntheticLambda0(Object target, boolean flag, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = flag;
    }
}
