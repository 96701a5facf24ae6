/*
 * Routes a view click to one of two static PageActivity handlers, depending on which constructor
 * built the listener. f$2 and f$3 are typed Object so that both constructors can store different
 * types in the same slots. onClick casts them back to the types its branch expects.
 */
package com.prirorio.app;

import android.view.View;

import java.text.DateFormat;

import org.json.JSONObject;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda107 implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;

    /**
     * Sets kind to 0. f$2 holds a second string and f$3 a Pick callback.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda107(PageActivity pageActivity, String str, String str2, PageActivity.Pick pick) {
        this.kind = 0;
        this.f$0 = pageActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = pick;
    }

    /**
     * Sets kind to 1. f$2 holds a JSONObject, f$3 a DateFormat, and the string goes to f$1.
     */
    public /* synthetic */ PageActivity$$ExternalSyntheticLambda107(PageActivity pageActivity, JSONObject jSONObject, DateFormat dateFormat, String str) {
        this.kind = 1;
        this.f$0 = pageActivity;
        this.f$2 = jSONObject;
        this.f$3 = dateFormat;
        this.f$1 = str;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$3_TtkYlQze2F_Im9DhGm9Pmc1oM(this.f$0, this.f$1, (String) this.f$2, (PageActivity.Pick) this.f$3, view);
                return;
            // Only kind 1 reaches here, because the constructors set kind to 0 or 1 and nothing
            // else. The casts match what the second constructor stored, so putting other types in
            // those slots would throw ClassCastException.
            default:
                PageActivity.$r8$lambda$6__rjs2ZKYjwxgYDXBFiqjhrQkQ(this.f$0, (JSONObject) this.f$2, (DateFormat) this.f$3, this.f$1, view);
                return;
        }
    }
}
