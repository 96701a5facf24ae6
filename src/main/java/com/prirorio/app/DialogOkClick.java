/*
 * Carries the state of a dialog's confirm button into one of two static handlers: FileViewer for
 * the file-based form and ChatActivity for the Uri-based form. Each constructor fixes the code and
 * stores its arguments in shared, loosely typed fields. onClick casts the fields back to the types
 * that constructor stored, so what a field means depends on which constructor ran.
 */
package com.prirorio.app;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.json.JSONObject;

public final class DialogOkClick implements View.OnClickListener {
    public final CheckBox box;
    public final String label;
    public final AlertDialog dialog;
    public final ChatActivity activity;
    public final Object extra;
    public final Comparable fileOrUri;
    public final Object text;
    public final Object text1;
    public final Object text2;
    /**
     * The JSON and File constructor sets 0, and the EditText and Uri constructor sets 1. onClick
     * treats any non-zero value as the second form.
     */
    public final int classId;

    public DialogOkClick(CheckBox box, String label, AlertDialog dialog, ChatActivity activity,
                         JSONObject json, File file, String textOpt, String textPass,
                         String textConfirm) {
        this.classId = 0;
        this.box = box;
        this.label = label;
        this.dialog = dialog;
        this.activity = activity;
        this.extra = json;
        this.fileOrUri = file;
        this.text = textOpt;
        this.text1 = textPass;
        this.text2 = textConfirm;
    }

    /**
     * In this form the three text fields hold EditText views rather than strings, extra holds a
     * TextView, and label holds the caller's string.
     */
    public DialogOkClick(ChatActivity activity, EditText textOpt, CheckBox box,
                         EditText textPass, EditText textConfirm, TextView extra,
                         AlertDialog dialog, Uri uri, String text) {
        this.classId = 1;
        this.activity = activity;
        this.text = textOpt;
        this.box = box;
        this.text1 = textPass;
        this.text2 = textConfirm;
        this.extra = extra;
        this.dialog = dialog;
        this.fileOrUri = uri;
        this.label = text;
    }

    @Override
    public final void onClick(View view) {
        // The casts below match the field contents only because each constructor sets the code and
        // the field types together. Reading the fields under the other code would throw
        // ClassCastException.
        switch (this.classId) {
            case 0:
                FileViewer.$r8$lambda$dkzTi3th7RNcTqgXrkk5UgdGByU(this.box, this.label, this.dialog,
                        this.activity, (JSONObject) this.extra, (File) this.fileOrUri,
                        (String) this.text, (String) this.text1, (String) this.text2, view);
                break;
            default:
                ChatActivity.$r8$lambda$_GtIKwWZOgOyYPK_moQVOa2K4Bs(this.activity, (EditText) this.text,
                        this.box, (EditText) this.text1, (EditText) this.text2, (TextView) this.extra,
                        this.dialog, (Uri) this.fileOrUri, this.label, view);
                break;
        }
    }
}
