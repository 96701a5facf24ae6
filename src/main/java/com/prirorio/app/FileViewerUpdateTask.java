/*
 * Runs one of two FileViewer handlers with the activity, JSON object, file, name and flag captured
 * at construction. The caller's code picks the handler.
 */
package com.prirorio.app;

import java.io.File;

import org.json.JSONObject;

public final class FileViewerUpdateTask implements Runnable {
    public final ChatActivity activity;
    public final JSONObject json;
    public final File file;
    public final String name;
    public final boolean flag;
    public final int classId;

    public FileViewerUpdateTask(ChatActivity activity, JSONObject json, File file,
                                String name, boolean flag, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.json = json;
        this.file = file;
        this.name = name;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Code 0 takes the first handler, and any other value takes the second, so an unexpected
        // code still runs rather than failing.
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$jeZWYvhIsKQDuGEXAwyRhpeyf2I(this.activity, this.json, this.file, this.name, this.flag);
                break;
            default:
                FileViewer.$r8$lambda$mo2BrUBOB2fLylsUoe_23_VQ6vo(this.activity, this.json, this.file, this.name, this.flag);
                break;
        }
    }
}
