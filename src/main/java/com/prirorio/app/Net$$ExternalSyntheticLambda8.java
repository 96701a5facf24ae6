/*
 * Runnable with three untyped slots that run casts to the types its id expects before calling one
 * of eight targets in Net, MsgMenu, ChatActivity, Mesh or PageActivity. The types are checked only
 * by those casts at run time, so a wrong id and argument pairing shows up as a ClassCastException
 * when the task runs, not when it is built. Each constructor lays out the slots for a different
 * group of ids.
 */
package com.prirorio.app;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.LinearLayout;

import java.io.File;
import java.text.DateFormat;

import org.json.JSONObject;

public final /* synthetic */ class Net$$ExternalSyntheticLambda8 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    /**
     * This constructor fixes the id at 2 and stores the activity in f$2, which is the slot case 2
     * casts to ChatActivity.
     */
    public /* synthetic */ Net$$ExternalSyntheticLambda8(ChatActivity activity, String str, String str2) {
        this.$r8$classId = 2;
        this.f$2 = activity;
        this.f$0 = str;
        this.f$1 = str2;
    }

    /**
     * Stores the arguments in order in f$0, f$1 and f$2. This is the layout that cases 0, 4, 5 and
     * 7 read.
     */
    public /* synthetic */ Net$$ExternalSyntheticLambda8(Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    /**
     * Rotates the arguments: the first goes to f$1, the second to f$2 and the string to f$0. This
     * matches cases 1, 3 and 6, where the String is the last argument of the target.
     */
    public /* synthetic */ Net$$ExternalSyntheticLambda8(Object obj, Object obj2, String str, int i) {
        this.$r8$classId = i;
        this.f$1 = obj;
        this.f$2 = obj2;
        this.f$0 = str;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                Net.$r8$lambda$3eQ19W1XUCbBg2h5COTujZBHzWg((String) this.f$0, (String) this.f$1, (String) this.f$2);
                return;
            case 1:
                MsgMenu.$r8$lambda$c_SwX3_oDENg9cVboK6lU2WvUEs((Dialog) this.f$1, (MsgMenu.Cb) this.f$2, (String) this.f$0);
                return;
            case 2:
                ChatActivity.$r8$lambda$bhgpPVXe7YVWMjH60CU9029kgys((ChatActivity) this.f$2, (String) this.f$0, (String) this.f$1);
                return;
            case 3:
                Mesh.$r8$lambda$R0RHtwsPc_1AG0ci3b8v99KoLcg((BluetoothAdapter) this.f$1, (BluetoothDevice) this.f$2, (String) this.f$0);
                return;
            case 4:
                Net.$r8$lambda$Gq9jsi7Z_XoZtzzthGxrTUuGg6A((String) this.f$0, (String) this.f$1, (JSONObject) this.f$2);
                return;
            case 5:
                Net.$r8$lambda$6wppGX9IaWz7xLdOItcUH2rof8o((String) this.f$0, (String) this.f$1, (File) this.f$2);
                return;
            case 6:
                PageActivity.$r8$lambda$X5b7KiL1Vd6wIEN9TE70np4KK2s((PageActivity) this.f$1, (byte[]) this.f$2, (String) this.f$0);
                return;
            default:
                PageActivity.$r8$lambda$XwJ4QoOOxbo8_kK0CKXkesQ5ols((PageActivity) this.f$0, (LinearLayout) this.f$1, (DateFormat) this.f$2);
                return;
        }
    }
}
