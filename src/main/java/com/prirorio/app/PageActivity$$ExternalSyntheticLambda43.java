/*
 * Handles a click by handing the held activity, two EditText fields, the AlertDialog and the view
 * to one of two static PageActivity handlers. Kind 0 selects the first handler and any other value
 * the second.
 */
package com.prirorio.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final /* synthetic */ class PageActivity$$ExternalSyntheticLambda43 implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ PageActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    /**
     * The fields and the dialog are held by reference. The handler therefore reads the text as
     * typed up to the moment of the click, not as it was at construction.
     */
    public final /* synthetic */ AlertDialog f$3;

    public /* synthetic */ PageActivity$$ExternalSyntheticLambda43(PageActivity pageActivity, EditText editText, EditText editText2, AlertDialog alertDialog, int i) {
        this.kind = i;
        this.f$0 = pageActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PageActivity.$r8$lambda$e1jdxacGFPdH6Mjsrnf4g6AEjPs(this.f$0, this.f$1, this.f$2, this.f$3, view);
                return;
            default:
                PageActivity.$r8$lambda$mOg5ZJjasofbPkjIvcqzEDrMuoI(this.f$0, this.f$1, this.f$2, this.f$3, view);
                return;
        }
    }
}
