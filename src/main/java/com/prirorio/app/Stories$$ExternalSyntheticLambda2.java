/*
 * One View.OnClickListener type is shared by several screens. It picks its behavior by $r8$classId
 * and casts its two captured objects per case. Case 0 handles the stories row's own-story item,
 * and case 7 opens the viewer at an author. The remaining cases forward the clicked view to
 * handlers on LockActivity, LoginActivity, MainActivity, PageActivity, PhotoEditActivity and
 * StoriesActivity.
 */
package com.prirorio.app;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.json.JSONObject;

public final /* synthetic */ class Stories$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ Stories$$ExternalSyntheticLambda2(Object first, Object second, int classId) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
    }

    /**
     * Stores its arguments swapped: the BaseAct goes into f$1 and the other value into f$0, the
     * layout that cases 3, 7 and 8 read, taking their activity from f$1.
     */
    public /* synthetic */ Stories$$ExternalSyntheticLambda2(BaseAct baseAct, Object captured, int classId) {
        this.$r8$classId = classId;
        this.f$1 = baseAct;
        this.f$0 = captured;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                {
                    List list = (List) this.f$0;
                    MainActivity activity = (MainActivity) this.f$1;
                    if (list.isEmpty()) {
                        Stories.addMenu(activity);
                    } else {
                        new AlertDialog.Builder(activity).setItems(Icons.items(activity, new String[]{
                                "\uD83D\uDC41  " + activity.getString(R.string.story_view),
                                "\uD83D\uDCF7  " + activity.getString(R.string.story_photo),
                                "\u270D  " + activity.getString(R.string.story_text)}),
                                new Stories$$ExternalSyntheticLambda4(activity, 0)).show();
                    }
                    return;
                }
            case 1:
                LockActivity.$r8$lambda$GUx9pNcsklDSwkGpCvno7fiMrUU((LockActivity) this.f$0, (String) this.f$1, view);
                return;
            case 2:
                LoginActivity.$r8$lambda$XNIwxu7xoMBSFQkmcvP_CYXDxyA((LoginActivity) this.f$0, (String) this.f$1, view);
                return;
            case 3:
                MainActivity.$r8$lambda$JZqQUdqFmQsvq0sGZZpgKBPQCcQ((MainActivity) this.f$1, (FrameLayout) this.f$0, view);
                return;
            case 4:
                PageActivity.$r8$lambda$UnOrbZSkcgkqLz89041xun8caDs((PageActivity) this.f$0, (JSONObject) this.f$1, view);
                return;
            case 5:
                PageActivity.$r8$lambda$A6ib_bxuyNp5Ozr9a2ipYiyW5yo((PageActivity) this.f$0, (EditText) this.f$1, view);
                return;
            case 6:
                PhotoEditActivity.$r8$lambda$Gp00VGNFpaq8bvDtLB6os48Q_Eo((PhotoEditActivity) this.f$0, (String) this.f$1, view);
                return;
            case 7:
                // Opens the viewer starting at the author id held in f$0, within the MainActivity
                // held in f$1.
                Stories.open((MainActivity) this.f$1, (String) this.f$0);
                return;
            case 8:
                StoriesActivity.$r8$lambda$ZzNxbgAwQyubabeCAedm9tery2o((StoriesActivity) this.f$1, (List) this.f$0, view);
                return;
            // Any id not listed above falls through to the StoriesActivity handler, which casts
            // f$0 to the activity.
            default:
                StoriesActivity.$r8$lambda$ZdoK3LgIG_r_06kKLq8LdKoszCE((StoriesActivity) this.f$0, (String) this.f$1, view);
                return;
        }
    }
}
