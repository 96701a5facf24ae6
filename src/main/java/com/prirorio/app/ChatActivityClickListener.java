/*
 * Lets one listener class stand for ten click actions on a ChatActivity. The constructor fixes
 * kind, and onClick passes the stored activity and the clicked View to the static ChatActivity
 * method for that kind. Both fields are final, so a listener's action cannot change after
 * construction.
 */
package com.prirorio.app;

import android.view.View;

/** Shared View.OnClickListener for ChatActivity; kind selects the handler. */
public final class ChatActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final ChatActivity activity;
    public ChatActivityClickListener(ChatActivity a, int k) { kind = k; activity = a; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: ChatActivity.$r8$lambda$i68BljqMvi_zB08FNpy0ZwbArwk(activity, v); break;
            case 1: ChatActivity.$r8$lambda$sdOCk2ds9zz3QuY_C_nL4YwwPWE(activity, v); break;
            case 2: ChatActivity.$r8$lambda$YhxR_1yDNBUP_uC8OMqL24hyouo(activity, v); break;
            case 3: ChatActivity.$r8$lambda$ymORogzW0Zcli6wttumHXRsSIfg(activity, v); break;
            case 4: ChatActivity.$r8$lambda$Xt4NJOU4PewKKQPlNy7n43Gq5zk(activity, v); break;
            case 5: ChatActivity.$r8$lambda$uaU6655su7w7zRV_e3HngLcSZc4(activity, v); break;
            case 6: ChatActivity.$r8$lambda$fFqvtBCJMW3crMVNnGhMb2dkRew(activity, v); break;
            case 7: ChatActivity.$r8$lambda$hygAI1rBcMvbUYYRzfEQhmTFkjc(activity, v); break;
            case 8: ChatActivity.$r8$lambda$2Tw4p_SeEZGF__68MDcb3Av5Krk(activity, v); break;
            // Kind 9 and any value not matched above run this handler, so an out-of-range kind
            // silently reuses it rather than failing.
            default: ChatActivity.$r8$lambda$wEdsUga7z9QVwc9xsdCD6u4wNcQ(activity, v); break;
        }
    }
}
