/*
 * A DialogInterface.OnClickListener bound to one MainActivity, whose $r8$classId chooses the menu
 * logic. Id 0 serves the three-entry own-story menu and the default case serves the two-entry add
 * menu; ids 1 and 2 forward to MainActivity handlers.
 */
package com.prirorio.app;

import android.content.DialogInterface;

public final /* synthetic */ class Stories$$ExternalSyntheticLambda4 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ Stories$$ExternalSyntheticLambda4(MainActivity mainActivity, int classId) {
        this.$r8$classId = classId;
        this.f$0 = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            // Index 0 opens the viewer at the user's own stories, 1 launches pickStory for images,
            // and any other index opens textStory.
            case 0:
                if (i == 0) {
                    Stories.open(this.f$0, Store.id());
                } else if (i == 1) {
                    this.f$0.pickStory.launch("image/*");
                } else {
                    Stories.textStory(this.f$0);
                }
                return;
            case 1:
                MainActivity.$r8$lambda$g6EPHYIVeHIpnoGM7txgAQaQdP8(this.f$0, dialogInterface, i);
                return;
            case 2:
                MainActivity.$r8$lambda$1V5NMtTLOZGqGj3XWljJw5MBotk(this.f$0, dialogInterface, i);
                return;
            default:
                // Two-entry menu: index 0 picks an image, anything else composes text. Any id
                // other than 0, 1 or 2 lands here.
                if (i == 0) {
                    this.f$0.pickStory.launch("image/*");
                } else {
                    Stories.textStory(this.f$0);
                }
                return;
        }
    }
}
