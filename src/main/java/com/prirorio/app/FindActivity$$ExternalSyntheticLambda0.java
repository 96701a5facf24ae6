/*
 * Click listener that holds a selector and up to five captured values. On click it forwards them,
 * together with the clicked view, to one of several handlers in FindActivity, ChatActivity or
 * PageActivity. Each constructor fixes the selector, and onClick casts the fields back to the
 * types that the selected handler takes, so the stored values must match the chosen case or the
 * cast fails.
 */
package com.prirorio.app;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;

import org.json.JSONObject;

public final class FindActivity$$ExternalSyntheticLambda0 implements View.OnClickListener {
    /**
     * Picks the case in onClick; any value other than 0 to 3 goes to the PageActivity handler.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * Typed as KeyEvent.Callback, which both activities and views implement, so it can hold a
     * FindActivity, ChatActivity or PageActivity target as well as an IncogEdit.
     */
    public final /* synthetic */ KeyEvent.Callback f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ Object f$4;

    /**
     * General form: the caller supplies the selector and all five values in field order.
     */
    public /* synthetic */ FindActivity$$ExternalSyntheticLambda0(KeyEvent.Callback callback, Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.$r8$classId = i;
        this.f$0 = callback;
        this.f$1 = obj;
        this.f$2 = obj2;
        this.f$3 = obj3;
        this.f$4 = obj4;
    }

    /**
     * Selector 0: the activity plus the id, profile, name and bio that case 0 passes to openChat.
     */
    public /* synthetic */ FindActivity$$ExternalSyntheticLambda0(FindActivity activity, String str, JSONObject jsonObject, String str2, String str3) {
        this.$r8$classId = 0;
        this.f$0 = activity;
        this.f$1 = str;
        this.f$2 = jsonObject;
        this.f$3 = str2;
        this.f$4 = str3;
    }

    /**
     * Selector 1: the string goes into f$1 and the first IncogEdit into f$0, the order in which
     * case 1 reads them back.
     */
    public /* synthetic */ FindActivity$$ExternalSyntheticLambda0(String str, IncogEdit incogEdit, IncogEdit incogEdit2, LinearLayout linearLayout, Runnable runnable) {
        this.$r8$classId = 1;
        this.f$1 = str;
        this.f$0 = incogEdit;
        this.f$2 = incogEdit2;
        this.f$3 = linearLayout;
        this.f$4 = runnable;
    }

    public final void onClick(View v) {
        switch (this.$r8$classId) {
            case 0:
                ((FindActivity) this.f$0).openChat((String) this.f$1, (JSONObject) this.f$2, (String) this.f$3, (String) this.f$4);
                break;
            case 1:
                ChatActivity.$r8$lambda$CBXTCXulIxy3batkOCcGGmDAfkw((String) this.f$1, (IncogEdit) this.f$0, (IncogEdit) this.f$2, (LinearLayout) this.f$3, (Runnable) this.f$4, v);
                break;
            case 2:
                ChatActivity.$r8$lambda$2q_bMtPNCAk7xnX8XpQ23qZ2XYw((IncogEdit) this.f$0, (IncogEdit) this.f$1, (IncogEdit) this.f$2, (LinearLayout) this.f$3, (Runnable) this.f$4, v);
                break;
            case 3:
                ChatActivity.$r8$lambda$ac4xUVpQpLuZDFhwy3f0CdWgyCI((ChatActivity) this.f$0, (String) this.f$1, (String) this.f$2, (File) this.f$3, (JSONObject) this.f$4, v);
                break;
            default:
                PageActivity.$r8$lambda$Pbm6o035yLwShpbtmJZBGYDMS_k((PageActivity) this.f$0, (String) this.f$1, (String) this.f$2, (String) this.f$3, (String) this.f$4, v);
                break;
        }
    }
}
