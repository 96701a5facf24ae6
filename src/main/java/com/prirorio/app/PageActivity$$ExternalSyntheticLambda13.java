/*
 * Dispatches a view click to one of twenty-nine static PageActivity handlers, each taking only the
 * held activity and the clicked view. One class serves many buttons: each instance carries its own
 * kind number, and onClick maps that number to a handler. The handlers receive no other arguments.
 * They therefore work from the activity and the view as they stand when the click happens.
 */
package com.prirorio.app;

import android.view.View;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda13 implements View.OnClickListener {
    /**
     * Set once at construction and never changed. Values 0 to 27 each pick their own case, and
     * every other value selects the last handler.
     */
    public final /* synthetic */ int kind;
    /**
     * The activity handed as the first argument to whichever handler runs.
     */
    public final /* synthetic */ PageActivity f$0;

    /**
     * The kind argument comes last, after the activity the handlers act on.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda13(PageActivity pageActivity, int i) {
        this.kind = i;
        this.f$0 = pageActivity;
    }

    @Override
    public final void onClick(View view) {
        // Each matching case calls its handler and returns at once, so no case falls through into
        // the next.
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$UqtdSpDDPmKK2udVb57bensHXN8(this.f$0, view);
                return;
            case 1:
                PageActivity.$r8$lambda$P_OkFphXNzwyk2l4oOkW3UxIssc(this.f$0, view);
                return;
            case 2:
                PageActivity.$r8$lambda$Cm29017Wr7NsvZB7nWl6Q2_nd0w(this.f$0, view);
                return;
            case 3:
                PageActivity.$r8$lambda$4w4Otqs8xvdsjLa7ydOlI3wkqIE(this.f$0, view);
                return;
            case 4:
                PageActivity.$r8$lambda$cpSyx_phx4LpNOlCrCD6Md5Zc0U(this.f$0, view);
                return;
            case 5:
                PageActivity.$r8$lambda$DCWuMXRqnlLRFU_TGCJ82BFDENw(this.f$0, view);
                return;
            case 6:
                PageActivity.$r8$lambda$3F17HJBXs7e2xz4jvTvSgNO0XmQ(this.f$0, view);
                return;
            case 7:
                PageActivity.$r8$lambda$m1Q7E9w6n7tqDUftQAV8bX_iK9I(this.f$0, view);
                return;
            case 8:
                PageActivity.$r8$lambda$ODQaCrQALEbTNKl_8_D4VPFr1n8(this.f$0, view);
                return;
            case 9:
                PageActivity.$r8$lambda$Za9L0MQmH2AHp5B1WhLHewmCltk(this.f$0, view);
                return;
            case 10:
                PageActivity.$r8$lambda$PGHn1asKYiY2exi9_KByHEEGaPM(this.f$0, view);
                return;
            case 11:
                PageActivity.$r8$lambda$83r43uRXBGxgeh5hZ3fsmAILHCU(this.f$0, view);
                return;
            case 12:
                PageActivity.$r8$lambda$AOApfHrpf7YS6T_a7doYKSp_Q5w(this.f$0, view);
                return;
            case 13:
                PageActivity.$r8$lambda$A6uQPXCSaTM_Qz4McWYgcsDx1iA(this.f$0, view);
                return;
            case 14:
                PageActivity.$r8$lambda$GAFmkG_O3GKYRbNuUMrUBSQokSE(this.f$0, view);
                return;
            case 15:
                PageActivity.$r8$lambda$CC9XNhZmN_euTeQXSKhfGXUmUh4(this.f$0, view);
                return;
            case 16:
                PageActivity.$r8$lambda$cZjNpTKTytbT9VUvKoRYFlF4j6U(this.f$0, view);
                return;
            case 17:
                PageActivity.$r8$lambda$aTfcIk3rogTvNGqLcFMC82K_xrU(this.f$0, view);
                return;
            case 18:
                PageActivity.$r8$lambda$F80IohRxikHR7B8HZZ7gZNpiIls(this.f$0, view);
                return;
            case 19:
                PageActivity.$r8$lambda$PCHL1s3GYVXrW3m6JC3BxMG3Kpk(this.f$0, view);
                return;
            case 20:
                PageActivity.$r8$lambda$aOiMPRiCTzyzxt9Yzk70yhIRhFs(this.f$0, view);
                return;
            case 21:
                PageActivity.$r8$lambda$KcvWDpy70SXckmxuev9DzXslFf0(this.f$0, view);
                return;
            case 22:
                PageActivity.$r8$lambda$gMly3X0fkcTlVNq8raAN6njtYVU(this.f$0, view);
                return;
            case 23:
                PageActivity.$r8$lambda$yE5ouSQr5E__dg3XsjzlVXDaYI0(this.f$0, view);
                return;
            case 24:
                PageActivity.$r8$lambda$wppyD9VUfil_Vd7M9HogiJxLfaI(this.f$0, view);
                return;
            case 25:
                PageActivity.$r8$lambda$zZwgrvOR6O5KbJ3x0lRQMU97ClI(this.f$0, view);
                return;
            case 26:
                PageActivity.$r8$lambda$66D1Fry4oDLr8LUJsMv1F3xhq_o(this.f$0, view);
                return;
            case 27:
                PageActivity.$r8$lambda$GS_O4sHHkH8hWZnSZlrryiWFFik(this.f$0, view);
                return;
            // Covers kind 28 and also any value outside 0 to 27, for example 40 or -1. A mistyped
            // kind therefore runs this handler instead of throwing. Adding a new case numbered 28
            // would take that value away from this handler.
            default:
                PageActivity.$r8$lambda$7ezPRRYJ4jMha_VxzfgCB5Ufp_A(this.f$0, view);
                return;
        }
    }
}
