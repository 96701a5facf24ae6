/*
 * Runs one of two static PageActivity methods with the held activity and JSONObject when executed
 * as a Runnable. Kind 0 picks the first method and any other kind the second.
 */
package com.prirorio.app;

import org.json.JSONObject;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda72 implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ PageActivity f$0;
    /**
     * Stored by reference at construction, so the run sees whatever the object holds at the moment
     * it executes.
     */
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda72(PageActivity pageActivity, JSONObject jSONObject, int i) {
        this.kind = i;
        this.f$0 = pageActivity;
        this.f$1 = jSONObject;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$B95rrX8IlLX8xhwFNM5KJWCbeIw(this.f$0, this.f$1);
                return;
            default:
                PageActivity.$r8$lambda$69lv23JZKYLyVvrxI7BXN_Jb9ZY(this.f$0, this.f$1);
                return;
        }
    }
}
