/*
 * One View.OnClickListener type serves 27 different click handlers on PageActivity. Each instance
 * holds the activity and an id, and onClick sends the activity and the clicked view to the static
 * method that id selects. The id never changes after construction, so a listener attached to a
 * view routes to the same handler for its whole life.
 */
package com.prirorio.app;

import android.view.View;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda11 implements View.OnClickListener {
    /**
     * Selects the target handler: ids 0 through 25 reach the numbered branches, and 26 or any
     * other value lands in the default branch.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * The activity is passed as the first argument to every handler, and this strong reference
     * keeps it reachable for as long as the listener is.
     */
    public final /* synthetic */ PageActivity f$0;

    /**
     * The activity comes first and the id second, and passing the wrong id does not fail; clicks
     * are silently routed to another handler.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda11(PageActivity pageActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
    }

    @Override
    public final void onClick(View view) {
        // Each case makes exactly one call and returns, so no case falls through into the next.
        // For example, id 3 calls only the fourth listed method, with this.f$0 and the view.
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$iSNJqW7smMf0aSrRZkmjHRPG1Pk(this.f$0, view);
                return;
            case 1:
                PageActivity.$r8$lambda$bB4YMxWB4EW4q33Mk1AVwG0_Ak4(this.f$0, view);
                return;
            case 2:
                PageActivity.$r8$lambda$YxWFTXCVwSkQvnm1nPZKeBFvE34(this.f$0, view);
                return;
            case 3:
                PageActivity.$r8$lambda$1qUtI99RAvYqfWa_IzGgiytz56A(this.f$0, view);
                return;
            case 4:
                PageActivity.$r8$lambda$oovyfTKgBNDbmt4f2ttRKE2v_hU(this.f$0, view);
                return;
            case 5:
                PageActivity.$r8$lambda$tZTXxxuRYZB7mlulns0YOyG7b1c(this.f$0, view);
                return;
            case 6:
                PageActivity.$r8$lambda$KCOp7AVyaFnMZE3YWFl3Ho1pSDA(this.f$0, view);
                return;
            case 7:
                PageActivity.$r8$lambda$hTKCgonvX0z_aLxTyY2zhRe09MI(this.f$0, view);
                return;
            case 8:
                PageActivity.$r8$lambda$iUvb_3K8de34fJ9zmK03GsTmbjI(this.f$0, view);
                return;
            case 9:
                PageActivity.$r8$lambda$A8CcQP6X3sz05d4gWfjOLR77L0s(this.f$0, view);
                return;
            case 10:
                PageActivity.$r8$lambda$PZRt_tNsJM34FeuvMMSX_ebI_ac(this.f$0, view);
                return;
            case 11:
                PageActivity.$r8$lambda$jm3zqbEjcOYww_Oowq7XTwrplMc(this.f$0, view);
                return;
            case 12:
                PageActivity.$r8$lambda$cZjNpTKTytbT9VUvKoRYFlF4j6U(this.f$0, view);
                return;
            case 13:
                PageActivity.$r8$lambda$uyCSBCx4FQ9VkP4APTtq5ki4U5k(this.f$0, view);
                return;
            case 14:
                PageActivity.$r8$lambda$aTfcIk3rogTvNGqLcFMC82K_xrU(this.f$0, view);
                return;
            case 15:
                PageActivity.$r8$lambda$F80IohRxikHR7B8HZZ7gZNpiIls(this.f$0, view);
                return;
            case 16:
                PageActivity.$r8$lambda$PCHL1s3GYVXrW3m6JC3BxMG3Kpk(this.f$0, view);
                return;
            case 17:
                PageActivity.$r8$lambda$aOiMPRiCTzyzxt9Yzk70yhIRhFs(this.f$0, view);
                return;
            case 18:
                PageActivity.$r8$lambda$KcvWDpy70SXckmxuev9DzXslFf0(this.f$0, view);
                return;
            case 19:
                PageActivity.$r8$lambda$gMly3X0fkcTlVNq8raAN6njtYVU(this.f$0, view);
                return;
            case 20:
                PageActivity.$r8$lambda$Ed2kks9ZDrSYBYvVti03ltDBjtI(this.f$0, view);
                return;
            case 21:
                PageActivity.$r8$lambda$j2hxz_s5ksA9KjH7DvvBGKPKlNo(this.f$0, view);
                return;
            case 22:
                PageActivity.$r8$lambda$zZwgrvOR6O5KbJ3x0lRQMU97ClI(this.f$0, view);
                return;
            case 23:
                PageActivity.$r8$lambda$66D1Fry4oDLr8LUJsMv1F3xhq_o(this.f$0, view);
                return;
            case 24:
                PageActivity.$r8$lambda$GS_O4sHHkH8hWZnSZlrryiWFFik(this.f$0, view);
                return;
            case 25:
                PageActivity.$r8$lambda$MtA6FqZN6a6ifo2LqCD25dEetS0(this.f$0, view);
                return;
            // Catches id 26 and also any id outside 0 to 26, so a bad id runs this handler instead
            // of throwing.
            default:
                PageActivity.$r8$lambda$kua8kg5vXH4d3eS1wQwV1FNmnLM(this.f$0, view);
                return;
        }
    }
}
