/*
 * Routes a dialog button click to one of several handlers, chosen by the integer $r8$classId given
 * at construction and applied to the one captured object f$0. Case 0 calls Store.reset and
 * Net.kick, clears Lock.showing and restarts the task at MainActivity, the same steps as the erase
 * button in LockActivity.forgot. The other cases pass the click to static methods of PageActivity,
 * CallActivity and LoginActivity.
 */
package com.prirorio.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

public final /* synthetic */ class LockActivity$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 4 falls to the default branch,
     * which casts f$0 to TextView.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * The cast in each branch must match the id it was built with, or onClick throws
     * ClassCastException.
     */
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LockActivity$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                LockActivity lockActivity = (LockActivity) this.f$0;
                Store.reset(); Net.kick(); Lock.showing = false;
                lockActivity.startActivity(new Intent(lockActivity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                lockActivity.finish();
                return;
            case 1:
                PageActivity.$r8$lambda$8xn1FV1INWhjHNKYECP9ICDRNMM((PageActivity.Pick) this.f$0, dialogInterface, i);
                return;
            case 2:
                CallActivity.$r8$lambda$GT9AKxuECUtf3nrziDR6FrwJJ4g((CallActivity) this.f$0, dialogInterface, i);
                return;
            case 3:
                LoginActivity.$r8$lambda$8S_ptef0DrQAYfYk8FWrE2Fv4Eg((LoginActivity) this.f$0, dialogInterface, i);
                return;
            case 4:
                PageActivity.$r8$lambda$tEYmQSZo9XNXZXqWHw18b0QgSoQ((EditText) this.f$0, dialogInterface, i);
                return;
            default:
                PageActivity.$r8$lambda$C2DKJ_Fdw2X2D8b7z7II_zv0DP0((TextView) this.f$0, dialogInterface, i);
                return;
        }
    }
}
