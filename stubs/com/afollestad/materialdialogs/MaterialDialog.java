// Stand-in for the material-dialogs library's dialog (not served with its dependencies): hands on
// to the framework's horizontal ProgressDialog, whose setProgress(int) it keeps. Builder builds it.
package com.afollestad.materialdialogs;

import android.app.ProgressDialog;
import android.content.Context;

public class MaterialDialog extends ProgressDialog {

    private MaterialDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    /** Sets the message. */
    public void setContent(CharSequence content) {
        setMessage(content);
    }

    public static class Builder {
        private final Context context;
        private CharSequence content;
        private boolean indeterminate;
        private int max = 100;
        private boolean showMinMax;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** Sets the message. */
        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /** Sets the progress kind: indeterminate, or from 0 to max with or without the numbers. */
        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            this.indeterminate = indeterminate;
            this.max = max;
            this.showMinMax = showMinMax;
            return this;
        }

        /** Sets whether back cancels the dialog. */
        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MaterialDialog build() {
            MaterialDialog dialog = new MaterialDialog(context);
            dialog.setMessage(content);
            dialog.setIndeterminate(indeterminate);
            dialog.setMax(max);
            if (!showMinMax) {
                dialog.setProgressNumberFormat(null);
                dialog.setProgressPercentFormat(null);
            }
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
