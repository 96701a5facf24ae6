/*
 * Forwards a view click, together with the held JSONObject, to one of two static PageActivity
 * handlers picked by kind. Kind 0 selects the first handler and any other value the second.
 */
package com.prirorio.app;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda16 implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ PageActivity f$0;
    /**
     * Stored by reference, so the handler sees the object's contents as they are at click time,
     * including any changes made after this listener was built.
     */
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda16(PageActivity pageActivity, JSONObject jSONObject, int i) {
        this.kind = i;
        this.f$0 = pageActivity;
        this.f$1 = jSONObject;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$r9fBXLij8ZLhP8MWLHDD2X_OBx8(this.f$0, this.f$1, view);
                return;
            default:
                PageActivity.$r8$lambda$HQhDQ7czTuAJdFuEYgrB5lBgVic(this.f$0, this.f$1, view);
                return;
        }
    }
}
