/*
 * Stand-in for androidx.appcompat.app.AlertDialog and its Builder (androidx is not served by the
 * registries here). The dialog is a framework android.app.AlertDialog; the Builder fills the
 * framework's own AlertController parameters and applies them to it, exactly as the framework's
 * Builder does, so the dialog looks and behaves like a framework one (and Robolectric's
 * ShadowAlertDialog / ShadowDialog see it).
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import com.android.internal.app.AlertController;
import java.lang.reflect.Field;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) { super(context); }

    public static class Builder {
        private final AlertController.AlertParams p;

        /**
         * Unlike the androidx Builder, which wraps the context in a ContextThemeWrapper with the
         * resolved alert-dialog theme, this one keeps the given context, so no dialog theme is
         * applied.
         */
        public Builder(Context context) { p = new AlertController.AlertParams(context); p.mCancelable = true; }

        public Context getContext() { return p.mContext; }
        public Builder setTitle(int titleId) { p.mTitle = p.mContext.getText(titleId); return this; }
        public Builder setTitle(CharSequence title) { p.mTitle = title; return this; }
        public Builder setMessage(int messageId) { p.mMessage = p.mContext.getText(messageId); return this; }
        public Builder setMessage(CharSequence message) { p.mMessage = message; return this; }
        public Builder setView(View view) { p.mView = view; p.mViewLayoutResId = 0; p.mViewSpacingSpecified = false; return this; }
        public Builder setCancelable(boolean cancelable) { p.mCancelable = cancelable; return this; }
        public Builder setOnDismissListener(DialogInterface.OnDismissListener l) { p.mOnDismissListener = l; return this; }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener l) { return setPositiveButton(p.mContext.getText(textId), l); }
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) { p.mPositiveButtonText = text; p.mPositiveButtonListener = l; return this; }
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener l) { return setNegativeButton(p.mContext.getText(textId), l); }
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) { p.mNegativeButtonText = text; p.mNegativeButtonListener = l; return this; }
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener l) { return setNeutralButton(p.mContext.getText(textId), l); }
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) { p.mNeutralButtonText = text; p.mNeutralButtonListener = l; return this; }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener l) { p.mItems = items; p.mOnClickListener = l; return this; }
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener l) {
            p.mItems = items; p.mOnClickListener = l; p.mCheckedItem = checkedItem; p.mIsSingleChoice = true; return this;
        }
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener l) {
            p.mItems = items; p.mOnCheckboxClickListener = l; p.mCheckedItems = checkedItems; p.mIsMultiChoice = true; return this;
        }

        public AlertDialog create() {
            AlertDialog d = new AlertDialog(p.mContext);
            try {
                Field f = android.app.AlertDialog.class.getDeclaredField("mAlert");
                f.setAccessible(true);
                p.apply((AlertController) f.get(d));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            d.setCancelable(p.mCancelable);
            if (p.mCancelable) d.setCanceledOnTouchOutside(true);
            // No method here fills mOnCancelListener, so it stays as AlertParams left it; the
            // androidx Builder offers setOnCancelListener.
            d.setOnCancelListener(p.mOnCancelListener);
            d.setOnDismissListener(p.mOnDismissListener);
            return d;
        }

        public AlertDialog show() { AlertDialog d = create(); d.show(); return d; }
    }
}
