/*
 * One DialogInterface.OnClickListener type serves many dialogs across the app. Each instance holds
 * two captured objects and an integer $r8$classId, and onClick switches on that id to run the
 * matching handler. Cases 0 and 4 carry their Stories logic inline: posting a text story and
 * confirming a story deletion. The other cases forward both captured objects, plus the dialog and
 * clicked index, to static methods on ChatActivity, PhotoEditActivity, MainActivity,
 * ManageActivity, PageActivity and SettingsActivity. Each id must be paired with captured values
 * of the types its case casts to, or onClick throws ClassCastException.
 */
package com.prirorio.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final /* synthetic */ class Stories$$ExternalSyntheticLambda1 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ Stories$$ExternalSyntheticLambda1(Object first, Object second, int classId) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
    }

    /**
     * Stores its arguments swapped: the first goes into f$1 and the TextView into f$0. Case 15
     * reads them back in that layout.
     */
    public /* synthetic */ Stories$$ExternalSyntheticLambda1(Object captured, TextView textView, int classId) {
        this.$r8$classId = classId;
        this.f$1 = captured;
        this.f$0 = textView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            // f$0 must be an IncogEdit and f$1 the int array holding the chosen color. The trimmed
            // text is posted with that color, and nothing happens when the text is empty.
            case 0:
                {
                    IncogEdit edit = (IncogEdit) this.f$0;
                    String text = edit.getText().toString().trim();
                    if (!text.isEmpty()) {
                        Net.postStory(text, ((int[]) this.f$1)[0], null);
                    }
                    return;
                }
            case 1:
                // Every case from here on forwards to a handler on another activity, casting f$0
                // and f$1 to that handler's parameter types.
                ChatActivity.$r8$lambda$V96rj_4g4ExNTv14KtqTz7cbNxA((ChatActivity.SecCb) this.f$0, (ArrayList) this.f$1, dialogInterface, i);
                return;
            case 2:
                PhotoEditActivity.$r8$lambda$DbqMfBxCY_1YJWDuc3PkatbYfSE((PhotoEditActivity) this.f$0, (EditorView.TextItem) this.f$1, dialogInterface, i);
                return;
            case 3:
                PhotoEditActivity.$r8$lambda$ziW9TeEZ7YaLQsHo1WKr_hOULC0((PhotoEditActivity) this.f$0, (EditorView.Sticker) this.f$1, dialogInterface, i);
                return;
            // f$0 is the Viewer and f$1 the story being deleted. After removal, the same idx
            // points at the following story, which is shown; when nothing follows, the viewer
            // closes.
            case 4:
                {
                    JSONObject object = (JSONObject) this.f$1;
                    Stories.Viewer viewer = (Stories.Viewer) this.f$0;
                    Net.deleteStory(object.optString("id"));
                    viewer.seq.remove(viewer.idx);
                    viewer.resume();
                    if (viewer.seq.isEmpty() || viewer.idx >= viewer.seq.size()) {
                        viewer.close();
                    } else {
                        viewer.show(viewer.idx);
                    }
                    return;
                }
            case 5:
                ChatActivity.$r8$lambda$ZRqZ7RSMMpDPQMiwb9tTFQMjfes((ChatActivity) this.f$0, (JSONObject) this.f$1, dialogInterface, i);
                return;
            case 6:
                ChatActivity.$r8$lambda$e4MDtWUahE5uaKY9ixWFFwjfpPw((ChatActivity) this.f$0, (List) this.f$1, dialogInterface, i);
                return;
            case 7:
                ChatActivity.$r8$lambda$5ugaJy33CWuEq7biTPxsuUp69vQ((ChatActivity) this.f$0, (ArrayList) this.f$1, dialogInterface, i);
                return;
            case 8:
                MainActivity.$r8$lambda$H437G7aeOFQpnIn_m4_fgnVe0Sc((MainActivity) this.f$1, (IncogEdit) this.f$0, dialogInterface, i);
                return;
            case 9:
                ManageActivity.$r8$lambda$tDF1_Vsrci_RTX3t42KtTs16oJ0((ManageActivity) this.f$0, (List) this.f$1, dialogInterface, i);
                return;
            case 10:
                ManageActivity.$r8$lambda$ECa8ib3grgSB5NrKCzOHMJ5DTC4((ManageActivity) this.f$0, (ArrayList) this.f$1, dialogInterface, i);
                return;
            case 11:
                ManageActivity.$r8$lambda$NO0PSzSBo7x6_cej_TaeTsxLOwc((ManageActivity) this.f$0, (String) this.f$1, dialogInterface, i);
                return;
            case 12:
                ManageActivity.$r8$lambda$8r5TiDE29e5bWZbBo_HIhRDe9p4((ManageActivity) this.f$0, (JSONObject) this.f$1, dialogInterface, i);
                return;
            case 13:
                PageActivity.$r8$lambda$53a_wF2F2_0vZXSfCZKVDAdlU0g((boolean[]) this.f$0, (ArrayList) this.f$1, dialogInterface, i);
                return;
            case 14:
                PageActivity.$r8$lambda$aChEYgfgRPWPzoJhecaBgCSsnmU((PageActivity) this.f$0, (int[]) this.f$1, dialogInterface, i);
                return;
            case 15:
                PageActivity.$r8$lambda$trJ0mCf6LKRCjhybNRvjsIm0x2s((int[]) this.f$1, (TextView) this.f$0, dialogInterface, i);
                return;
            case 16:
                PageActivity.$r8$lambda$gHGL3h6_TDK1suKAuQxpHteRg1E((PageActivity) this.f$1, (IncogEdit) this.f$0, dialogInterface, i);
                return;
            case 17:
                PageActivity.$r8$lambda$lm2dObbddNBGqmgC9YdohcQWBXY((PageActivity) this.f$0, (List) this.f$1, dialogInterface, i);
                return;
            // Any id not listed above, including out-of-range ones, falls through to the
            // SettingsActivity handler.
            default:
                SettingsActivity.$r8$lambda$_O2hWeXnPDoI2vIIp9Uni9fJbqM((String[]) this.f$0, (Activity) this.f$1, dialogInterface, i);
                return;
        }
    }
}
