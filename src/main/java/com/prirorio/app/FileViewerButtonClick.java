/*
 * Forwards a click on a file-viewer control to one of two FileViewer handlers, passing the dialog,
 * activity, JSON object, file, name and clicked view. The caller chooses the handler through the
 * code argument.
 */
package com.prirorio.app;

import android.app.Dialog;
import android.view.View;

import java.io.File;

import org.json.JSONObject;

public final class FileViewerButtonClick implements View.OnClickListener {
    public final Dialog dialog;
    public final ChatActivity activity;
    public final JSONObject json;
    public final File file;
    public final String name;
    public final int classId;

    public FileViewerButtonClick(Dialog dialog, ChatActivity activity, JSONObject json,
                                 File file, String name, int classId) {
        this.classId = classId;
        this.dialog = dialog;
        this.activity = activity;
        this.json = json;
        this.file = file;
        this.name = name;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 selects the first handler, and every other code, including values above 1,
        // selects the second.
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$0G_BQc_SlUsODPXiUswUw5Th5nY(this.dialog, this.activity, this.json, this.file, this.name, view);
                break;
            default:
                FileViewer.$r8$lambda$Bge_YBsGSshvzM3DdDYA94IzEMc(this.dialog, this.activity, this.json, this.file, this.name, view);
                break;
        }
    }
}
