/*
 * Bundles the widgets and data of a dialog button into generic fields, then on click casts them
 * back and calls a FileViewer handler or a MainActivity handler. The first constructor serves a
 * ChatActivity flow built around a file, a preference key and an entry label. The second serves a
 * MainActivity form with a name field, two check boxes and two lists. Field roles differ between
 * the two forms, so each field reads correctly only under the code its constructor set.
 */
package com.prirorio.app;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public final class FileViewerDialogButton implements View.OnClickListener {
    /**
     * Typed as KeyEvent.Callback because both an EditText and an activity implement it, so one
     * field can hold either.
     */
    public final KeyEvent.Callback source;
    public final TextView target;
    public final Object extra;
    public final Object holder;
    public final AlertDialog dialog;
    public final Serializable data;
    public final Object option;
    public final int classId;

    /**
     * The argument named source is stored in target, and status is stored in source. onClick casts
     * them back in that same arrangement.
     */
    public FileViewerDialogButton(EditText status, TextView source, File file, ChatActivity activity,
                                  AlertDialog dialog, String prefKey, String entryLabel) {
        this.classId = 0;
        this.source = status;
        this.target = source;
        this.extra = file;
        this.holder = activity;
        this.dialog = dialog;
        this.data = prefKey;
        this.option = entryLabel;
    }

    public FileViewerDialogButton(MainActivity activity, IncogEdit fileName, CheckBox optionView,
                                  ArrayList exclude, ArrayList status, AlertDialog dialog,
                                  CheckBox downloadUpdate) {
        this.classId = 1;
        this.source = activity;
        this.target = fileName;
        this.extra = optionView;
        this.holder = exclude;
        this.data = status;
        this.dialog = dialog;
        this.option = downloadUpdate;
    }

    @Override
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$XXu46wjInGkQj1oV8wJG3WAvro8((EditText) this.source, this.target,
                        (File) this.extra, (ChatActivity) this.holder, this.dialog,
                        (String) this.data, (String) this.option, view);
                break;
            default:
                MainActivity.$r8$lambda$UlkG8GTJXt4NdZ6vtCN18p0O7F4((MainActivity) this.source,
                        (IncogEdit) this.target, (CheckBox) this.extra, (ArrayList) this.holder,
                        (ArrayList) this.data, this.dialog, (CheckBox) this.option, view);
                break;
        }
    }
}
