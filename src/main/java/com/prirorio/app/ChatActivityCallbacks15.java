/*
 * Receives a chat-address change, a pick request and activity results, and hands each to
 * ChatActivity. Only the result path reads kind, so each registered launcher needs its own
 * instance, whose kind fixes which handler runs and which cast the delivered object must survive.
 */
package com.prirorio.app;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.List;

// Network, security and activity-result callbacks that forward to the activity; kind selects the result handler.
public final class ChatActivityCallbacks15 implements Net.L, ChatActivity.SecCb, ActivityResultCallback {
    /**
     * Set once in the constructor and read only by onActivityResult; changed and pick behave the
     * same for every kind.
     */
    public final int kind;
    public final ChatActivity activity;

    public ChatActivityCallbacks15(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void changed(String jid) {
        ChatActivity.$r8$lambda$D_Wt3jZQPnurcWfDxewVC7JPKpU(activity, jid);
    }

    /**
     * The parameter shadows the field, so the caller's value, not this.kind, is what gets
     * forwarded.
     */
    @Override
    public void pick(int kind) {
        ChatActivity.$r8$lambda$mdOBCpT8tJjTfPjFepx_at_RZ8E(activity, kind);
    }

    @Override
    public void onActivityResult(Object o) {
        // Kinds 0, 1 and anything above 8 fall to saveAvatar; a result of the wrong type for its
        // case throws ClassCastException, e.g. kind 4 handed a Uri instead of an ActivityResult.
        switch (kind) {
            case 2: activity.onPhotos((List) o); break;
            case 3: activity.onVideoPicked((Uri) o); break;
            case 4: ChatActivity.$r8$lambda$XDU_svhsHi525lVtQn12kHdYZho(activity, (ActivityResult) o); break;
            case 5: ChatActivity.$r8$lambda$6tzfGCiy_n_OKyDALyYYzdAs9uo(activity, (Uri) o); break;
            case 6: activity.saveTo((Uri) o); break;
            case 7: ChatActivity.$r8$lambda$6s1Ad5i8ZKfW5FpbcYLsHOzlKD8(activity, (ActivityResult) o); break;
            case 8: ChatActivity.$r8$lambda$fo3wS_CNf6oqx39EqN2uSMTCdmg(activity, (Boolean) o); break;
            default: activity.saveAvatar((Uri) o); break;
        }
    }
}
