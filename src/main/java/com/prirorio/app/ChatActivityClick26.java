/*
 * Routes a view click to one of eight static ChatActivity methods, passing the activity captured
 * at construction and the clicked view. Kind, also fixed at construction, alone picks the method,
 * so each button gets its own instance.
 */
package com.prirorio.app;

import android.view.View;

// Click listener that forwards to one of ChatActivity's lambda bodies, chosen by kind.
public final class ChatActivityClick26 implements View.OnClickListener {
    public final int kind;
    public final ChatActivity activity;

    public ChatActivityClick26(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 to 6 map one to one; 7 and any other value, negatives included, reach the
        // default method.
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$4rySgJQBCwlrhvw1K8vx36dJ_G8(activity, v); break;
            case 1: ChatActivity.$r8$lambda$Adjnt188zZPkpv7FsRqBGtDfiZ4(activity, v); break;
            case 2: ChatActivity.$r8$lambda$wEdsUga7z9QVwc9xsdCD6u4wNcQ(activity, v); break;
            case 3: ChatActivity.$r8$lambda$ymORogzW0Zcli6wttumHXRsSIfg(activity, v); break;
            case 4: ChatActivity.$r8$lambda$bs7W5TxYmRuOUlXcrFqwF8OWLL8(activity, v); break;
            case 5: ChatActivity.$r8$lambda$sdOCk2ds9zz3QuY_C_nL4YwwPWE(activity, v); break;
            case 6: ChatActivity.$r8$lambda$sLMwy8yKXDV7FSqSZ_pbTsRU6Oo(activity, v); break;
            default: ChatActivity.$r8$lambda$ekaIP9x8Gtclg_yOscUfCnkg63I(activity, v); break;
        }
    }
}
