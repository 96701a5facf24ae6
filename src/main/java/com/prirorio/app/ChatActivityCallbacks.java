/*
 * One object serves as a Net.L listener, a ChatActivity.SecCb picker and an
 * ActivityResultCallback, and each forwards to the stored ChatActivity. Only onActivityResult
 * reads kind, which decides how the untyped result is cast and which handler receives it.
 */
package com.prirorio.app;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.List;

/**
 * Shared callback for ChatActivity: Net change listener, SecCb picker and
 * activity results. For activity results, kind selects the handler.
 */
public final class ChatActivityCallbacks implements Net.L, ChatActivity.SecCb, ActivityResultCallback {
    public final int kind;
    public final ChatActivity activity;
    public ChatActivityCallbacks(ChatActivity a, int k) { kind = k; activity = a; }
    /**
     * Ignores kind: every instance sends payload to the same static ChatActivity method.
     */
    @Override public void changed(String payload) { ChatActivity.$r8$lambda$6BaavDHNeGYsSu0DvlAgjjB5eqc(activity, payload); }
    @Override public void pick(int selected) { ChatActivity.$r8$lambda$BSZcGpPHivxZSQF_45FCx0plZMU(activity, selected); }
    /**
     * The result is cast to the type the chosen handler expects, so kind must match the launcher
     * this callback was registered with, or the cast throws ClassCastException. A null result
     * passes any of these casts unchanged.
     */
    @Override public void onActivityResult(Object result) {
        switch (kind) {
            case 2: activity.onPhotos((List) result); break;
            case 3: activity.onVideoPicked((Uri) result); break;
            case 4: ChatActivity.$r8$lambda$XDU_svhsHi525lVtQn12kHdYZho(activity, (ActivityResult) result); break;
            case 5: ChatActivity.$r8$lambda$6tzfGCiy_n_OKyDALyYYzdAs9uo(activity, (Uri) result); break;
            case 6: activity.onGifPicked((Uri) result); break;
            case 7: activity.saveTo((Uri) result); break;
            case 8: ChatActivity.$r8$lambda$6s1Ad5i8ZKfW5FpbcYLsHOzlKD8(activity, (ActivityResult) result); break;
            case 9: ChatActivity.$r8$lambda$fo3wS_CNf6oqx39EqN2uSMTCdmg(activity, (Boolean) result); break;
            // Any kind outside 2 to 9, including 0 and 1, ends here, and its result is treated as
            // a Uri for saveAvatar.
            default: activity.saveAvatar((Uri) result); break;
        }
    }
}
