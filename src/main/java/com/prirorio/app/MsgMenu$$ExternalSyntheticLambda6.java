/*
 * Item-click listener that stores a list and two untyped objects and reads them according to a
 * selector. With selector 0 they are emoji strings, a Dialog and a MsgMenu.Cb. With any other
 * value they are cast to Activity and File and passed, with every click argument, to a FileViewer
 * handler.
 */
package com.prirorio.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;

public final /* synthetic */ class MsgMenu$$ExternalSyntheticLambda6 implements AdapterView.OnItemClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ArrayList f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ MsgMenu$$ExternalSyntheticLambda6(ArrayList list, Object owner, Object target, int i) {
        this.$r8$classId = i;
        this.f$0 = list;
        this.f$1 = owner;
        this.f$2 = target;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long id) {
        switch (this.$r8$classId) {
            case 0:
                {
                    Dialog dialog = (Dialog) this.f$1;
                    MsgMenu.Cb cb = (MsgMenu.Cb) this.f$2;
                    // The clicked position indexes the stored list directly, so the list must keep
                    // the same order as the adapter's items.
                    String emoji = (String) this.f$0.get(i);
                    MsgMenu.remember(emoji);
                    // The emoji is recorded first. The tapped cell then grows to 1.7 times its
                    // size over 110 ms, and the dialog, callback and emoji are handed on only when
                    // that animation ends.
                    view.animate().scaleX(1.7f).scaleY(1.7f).setDuration(110).setInterpolator(new DecelerateInterpolator()).withEndAction(new Net$$ExternalSyntheticLambda7(dialog, cb, emoji, 1)).start();
                    return;
                }
            default:
                FileViewer.$r8$lambda$wfOi7qAilJ5F2kJwKn1nnOQ1jY0(this.f$0, (Activity) this.f$1, (File) this.f$2, adapterView, view, i, id);
                return;
        }
    }
}
