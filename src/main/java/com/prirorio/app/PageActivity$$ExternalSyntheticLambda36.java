/*
 * Runnable holding only a PageActivity and an id, used to run one of ten no-argument actions on
 * it. Ids 0 and 3 call the activity's build and exportDialog instance methods directly. The other
 * ids call PageActivity static methods with the activity as their only argument, and id 9 or any
 * unknown id takes the default.
 */
package com.prirorio.app;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda36 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda36(PageActivity pageActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
    }

    @Override
    public final void run() {
        // Each branch returns at once, so exactly one action runs per call, and running the same
        // instance twice repeats that action.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.build();
                return;
            case 1:
                PageActivity.$r8$lambda$mJcIJgJ0kwX2Qgm6BtT6oTycI5k(this.f$0);
                return;
            case 2:
                PageActivity.$r8$lambda$3Qq7TWu82HqRNoWbIi0Gxy3UzzM(this.f$0);
                return;
            case 3:
                this.f$0.exportDialog();
                return;
            case 4:
                PageActivity.$r8$lambda$0W_NFzd6pPr5z6w2hUazpsIpZrU(this.f$0);
                return;
            case 5:
                PageActivity.$r8$lambda$IVONyPrEnMFS8PIwUKv3ih65Kfc(this.f$0);
                return;
            case 6:
                PageActivity.$r8$lambda$KfwMUzl_zR67DP_4zQkob7ckmGc(this.f$0);
                return;
            case 7:
                PageActivity.$r8$lambda$i7Y8JZVTS57HDfh8uOS7QaAGK4A(this.f$0);
                return;
            case 8:
                PageActivity.$r8$lambda$_wRAjDBvUVE56_eonF05TA6oZiY(this.f$0);
                return;
            default:
                PageActivity.$r8$lambda$_Yz4t4YgNo2f81OSnE23v5_Vu08(this.f$0);
                return;
        }
    }
}
