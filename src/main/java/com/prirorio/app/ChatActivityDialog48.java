/*
 * Handles dialog presses for several activities, storing the activity, two captured objects and
 * kind, then casting them per kind in onClick. Which constructor ran decides which field holds
 * which argument, so each case's casts succeed only when the instance was built with matching
 * types through the matching constructor.
 */
package com.prirorio.app;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

// Dialog listener carrying two captured objects; kind selects the activity and lambda body to call.
public final class ChatActivityDialog48 implements DialogInterface.OnClickListener {
    public final int kind;
    public final BaseAct act;
    public final Object second;
    public final Object first;

    /**
     * Puts value into second and text into first, reversing the parameter order; cases 4 and 5
     * rely on this by reading the IncogEdit from second and the String from first.
     */
    public ChatActivityDialog48(BaseAct act, IncogEdit value, String text, int kind) {
        this.kind = kind;
        this.act = act;
        this.second = value;
        this.first = text;
    }

    /**
     * Keeps argument order; a call passing an IncogEdit then a String binds to the more specific
     * constructor above instead.
     */
    public ChatActivityDialog48(BaseAct act, Object first, Object second, int kind) {
        this.kind = kind;
        this.act = act;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0 to 3 go to ChatActivity, 4 to ContactsActivity, 5 to ManageActivity, 6 and 7 to
        // PageActivity, and 8 or any other value to SettingsActivity; casting act to the wrong
        // activity throws ClassCastException.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$1YlRlGyEZ2joKlz1d2sRxgKJpvI((ChatActivity) act, (String) first, (String) second, dialog, which); break;
            case 1: ChatActivity.$r8$lambda$bZlRABdd9nahSJ3SdUkJcIzODHU((ChatActivity) act, (IncogEdit) first, (CheckBox) second, dialog, which); break;
            case 2: ChatActivity.$r8$lambda$fuQVENwZAXMOZalwSzVaxHy_H_I((ChatActivity) act, (ArrayList) first, (JSONObject) second, dialog, which); break;
            case 3: ChatActivity.$r8$lambda$z9jkNEqUCqbGiibUdv1dDSaSdhE((ChatActivity) act, (IncogEdit) first, (JSONObject) second, dialog, which); break;
            case 4: ContactsActivity.$r8$lambda$gYrWyFCDNqfS7vjunAARjWlteTY((ContactsActivity) act, (IncogEdit) second, (String) first, dialog, which); break;
            case 5: ManageActivity.$r8$lambda$Qo6TU4EMPV7YVdkC_6kQ_ZWUMvU((ManageActivity) act, (IncogEdit) second, (String) first, dialog, which); break;
            // Case 6 expects a byte array in second, while case 7 expects a Runnable there.
            case 6: PageActivity.$r8$lambda$l_C0hFEDRNSiL6j0_kQyXbwgtMA((PageActivity) act, (EditText) first, (byte[]) second, dialog, which); break;
            case 7: PageActivity.$r8$lambda$XPFvo_wseI0gX_6Jj4Ck1vk0fjQ((PageActivity) act, (EditText) first, (Runnable) second, dialog, which); break;
            default: SettingsActivity.$r8$lambda$WR3lZSY3xIaBvGgHsb_L4wZoglo((SettingsActivity) act, (IncogEdit) first, (IncogEdit) second, dialog, which); break;
        }
    }
}
