/*
 * Packages one of two FileViewer jobs to run as a Runnable. Code 0 carries an AlertDialog with the
 * activity, JSON object, file, name and flag, and code 1 carries a second File in place of the
 * dialog. The shared target field holds whichever of the two the constructor received, and run
 * casts it to match.
 */
package com.prirorio.app;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.json.JSONObject;

public final class FileViewerTask implements Runnable {
    public final Object target;
    public final ChatActivity activity;
    public final JSONObject json;
    public final File file;
    public final String name;
    public final boolean flag;
    public final int classId;

    public FileViewerTask(AlertDialog dialog, ChatActivity activity, JSONObject json,
                          File file, String name, boolean flag) {
        this.classId = 0;
        this.target = dialog;
        this.activity = activity;
        this.json = json;
        this.file = file;
        this.name = name;
        this.flag = flag;
    }

    /**
     * In this code 1 form, file holds the first argument and target the second, and run passes
     * them to the handler in that order.
     */
    public FileViewerTask(File file, File destFile, ChatActivity activity, JSONObject json,
                          String name, boolean flag) {
        this.classId = 1;
        this.file = file;
        this.target = destFile;
        this.activity = activity;
        this.json = json;
        this.name = name;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$LJkkM6Nftd2MivnL5Kbf5Imkswc((AlertDialog) this.target, this.activity,
                        this.json, this.file, this.name, this.flag);
                break;
            default:
                FileViewer.$r8$lambda$suFZJOT3AcCp28e5vmts0_rf1Zc(this.file, (File) this.target,
                        this.activity, this.json, this.name, this.flag);
                break;
        }
    }
}
