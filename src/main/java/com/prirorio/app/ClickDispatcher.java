/*
 * Routes a dialog button click to one of two static handlers, chosen by the integer given at
 * construction: 0 forwards the dialog and button to DevSec, and any other value forwards them to
 * SettingsActivity.
 */
package com.prirorio.app;

import android.content.DialogInterface;

/** Dialog click listener that dispatches on classId to the matching handler. */
public final class ClickDispatcher implements DialogInterface.OnClickListener {
    public final int classId;
    public ClickDispatcher(int id) { classId = id; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (classId) {
            case 0:
                DevSec.$r8$lambda$YQzA2uqcK6Z3Q8SRE6oLby9uzOk(d, w);
                return;
            default:
                SettingsActivity.$r8$lambda$FaFxHHoVOshZUNMfP0JwQRAfOFU(d, w);
                return;
        }
    }
}
