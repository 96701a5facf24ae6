/*
 * Runnable that stores six values and a $r8$classId, and on run casts them back and calls the static
 * method chosen by the id. Id 0 is the one MsgMenu.show builds: the values arrive in
 * showCategory's own order (list, selection array, adapter, grid, tab views, activity), so running
 * it refills the emoji grid. The declared slot types are wide enough for those values: the arrays
 * go through Serializable slots and the Activity through the KeyEvent.Callback slot. No other id
 * is built in this version.
 */
package com.prirorio.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public final /* synthetic */ class MsgMenuCategoryTask implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Serializable f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ Serializable f$4;
    public final /* synthetic */ KeyEvent.Callback f$5;

    public /* synthetic */ MsgMenuCategoryTask(Object first, Serializable second, Object third, Object fourth, Serializable fifth, KeyEvent.Callback sixth, int classId) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
        this.f$2 = third;
        this.f$3 = fourth;
        this.f$4 = fifth;
        this.f$5 = sixth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                MsgMenu.showCategory((ArrayList) this.f$0, (int[]) this.f$1, (BaseAdapter) this.f$2, (GridView) this.f$3, (TextView[]) this.f$4, (Activity) this.f$5);
                return;
        }
    }
}
