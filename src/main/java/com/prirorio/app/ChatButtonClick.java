/*
 * Adapts a view click into a call on one of four static handlers in FileViewer or ChatActivity,
 * chosen by an integer code fixed at construction. The activity, JSON object and clicked view are
 * passed through unchanged.
 */
package com.prirorio.app;

import android.view.View;

import org.json.JSONObject;

public final class ChatButtonClick implements View.OnClickListener {
    public final ChatActivity activity;
    public final JSONObject json;
    public final int classId;

    public ChatButtonClick(ChatActivity activity, JSONObject json, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.json = json;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 2 pick explicit targets, and any other code, negative ones included, reaches
        // the default FileViewer handler.
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$9LVvGNQcr3FEFU2HfIhfGssep9U(this.activity, this.json, view);
                break;
            case 1:
                ChatActivity.$r8$lambda$QUgDGd4zsQtvOJMwrcGbJJZMO50(this.activity, this.json, view);
                break;
            case 2:
                ChatActivity.$r8$lambda$5yDH3HwcMHLY8WfRlkb3JRLq9Qk(this.activity, this.json, view);
                break;
            default:
                FileViewer.$r8$lambda$_gHNM9a707iKSSCRFhKfle15QVk(this.activity, this.json, view);
                break;
        }
    }
}
