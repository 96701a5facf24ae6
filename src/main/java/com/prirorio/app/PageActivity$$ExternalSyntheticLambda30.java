/*
 * Runnable that carries a PageActivity and a JSONObject and, when run, gives both to one of two
 * PageActivity static methods chosen by $r8$classId.
 */
package com.prirorio.app;

import org.json.JSONObject;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda30 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda30(PageActivity pageActivity, JSONObject jSONObject, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        // The object is kept by reference, so any change made to it between construction and run
        // is what the target receives.
        this.f$1 = jSONObject;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                PageActivity.$r8$lambda$MPTuKuD_XZ8FqExMN7nYBunYGVA(this.f$0, this.f$1);
                return;
            default:
                PageActivity.$r8$lambda$vBaA2Ll_2YJ2CqbRGy5q8fc_ehg(this.f$0, this.f$1);
                return;
        }
    }
}
