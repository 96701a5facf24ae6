/*
 * The app's text field: an EditText that asks the keyboard for incognito input, with no
 * personalised learning and no suggestions.
 */
package com.prirorio.app;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class IncogEdit extends EditText {
    public IncogEdit(Context c) {
        super(c);
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        setInputType(getInputType());
    }

    /** Keeps suggestions off whatever text input type a caller sets later. */
    @Override public void setInputType(int type) {
        if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        super.setInputType(type);
    }
}
