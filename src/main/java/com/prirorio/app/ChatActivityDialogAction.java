/*
 * A dialog click listener shared by five activities that stores an owner and two untyped values.
 * On a press, kind selects the target method and also the types the two values are cast back to. A
 * listener built with values that do not fit its kind fails only when the button is pressed, with
 * a ClassCastException.
 */
package com.prirorio.app;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * DialogInterface.OnClickListener with two captures; kinds 0-3 are ChatActivity,
 * 4 ContactsActivity, 5 ManageActivity, 6-7 PageActivity, otherwise SettingsActivity.
 */
public final class ChatActivityDialogAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final BaseAct owner;
    public final Object second;
    public final Object first;
    /**
     * Puts the IncogEdit in second and the String in first, which is the order kinds 4 and 5 read
     * them.
     */
    public ChatActivityDialogAction(BaseAct a, IncogEdit e, String n, int k)   { kind = k; owner = a; second = e; first = n; }
    /**
     * v goes to first and e to second, as kinds 0 to 3 and 6 onward expect. A call with an
     * IncogEdit then a String binds to the more specific constructor above instead.
     */
    public ChatActivityDialogAction(BaseAct a, Object v, Object e, int k)      { kind = k; owner = a; first = v; second = e; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$fNgyXYgU1h16XID5G8ZIPexVMvM((ChatActivity) owner, (String) first, (String) second, d, w); break;
            case 1: ChatActivity.$r8$lambda$OFVNxE3lnotot_pAiB2ebnYGqsk((ChatActivity) owner, (IncogEdit) first, (CheckBox) second, d, w); break;
            case 2: ChatActivity.$r8$lambda$bnB_Evqs9r0bal23RrTpD_HDoa8((ChatActivity) owner, (ArrayList) first, (JSONObject) second, d, w); break;
            case 3: ChatActivity.$r8$lambda$chyZN0QWeI6HFIubxNwKrR_Ombs((ChatActivity) owner, (IncogEdit) first, (JSONObject) second, d, w); break;
            case 4: ContactsActivity.$r8$lambda$gYrWyFCDNqfS7vjunAARjWlteTY((ContactsActivity) owner, (IncogEdit) second, (String) first, d, w); break;
            case 5: ManageActivity.$r8$lambda$Qo6TU4EMPV7YVdkC_6kQ_ZWUMvU((ManageActivity) owner, (IncogEdit) second, (String) first, d, w); break;
            case 6: PageActivity.$r8$lambda$PlJEIz6gc6YBFV7HEkCHJvMbGWo((PageActivity) owner, (EditText) first, (byte[]) second, d, w); break;
            case 7: PageActivity.$r8$lambda$YgiNeskQZOdoDq0eMj46NY0jYmQ((PageActivity) owner, (EditText) first, (Runnable) second, d, w); break;
            // Kind 8 and any unmatched kind reach here and need two IncogEdit values.
            default: SettingsActivity.$r8$lambda$WR3lZSY3xIaBvGgHsb_L4wZoglo((SettingsActivity) owner, (IncogEdit) first, (IncogEdit) second, d, w); break;
        }
    }
}
