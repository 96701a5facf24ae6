/*
 * Popup menu listener binding a PageActivity and one Object, which is cast according to the id: a
 * JSONObject for id 0, or a String for any other id. The cast value then goes, with the clicked
 * item, to a PageActivity static method.
 */
package com.prirorio.app;

import android.view.MenuItem;
import android.widget.PopupMenu;

import org.json.JSONObject;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda9 implements PopupMenu.OnMenuItemClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda9(PageActivity pageActivity, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = pageActivity;
        this.f$1 = obj;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // The target's boolean is returned unchanged, and PopupMenu takes it as whether the click
        // was handled.
        switch (this.$r8$classId) {
            case 0:
                return PageActivity.$r8$lambda$WDSJgzOEB5HRO6NglVHdjYNT4kg(this.f$0, (JSONObject) this.f$1, menuItem);
            default:
                return PageActivity.$r8$lambda$qoIiglmxFu7swfFioKMW1RJA9p4(this.f$0, (String) this.f$1, menuItem);
        }
    }
}
