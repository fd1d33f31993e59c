// Stand-in for a material progress-dialog library (not served with its dependencies): hands on to
// the framework's horizontal ProgressDialog. e_2 is its builder.
package p0;

import android.app.ProgressDialog;
import android.content.Context;

public class f_2 extends ProgressDialog {

    private f_2(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    /** Sets the message. */
    public void a(String message) {
        setMessage(message);
    }

    /** Sets the progress. */
    public void a(int progress) {
        setProgress(progress);
    }

    public static class e_2 {
        private final Context context;
        private String message;
        private boolean indeterminate;
        private int max = 100;
        private boolean showMinMax;
        private boolean cancelable = true;

        public e_2(Context context) {
            this.context = context;
        }

        /** Sets the message. */
        public e_2 a(String message) {
            this.message = message;
            return this;
        }

        /** Sets the progress kind: indeterminate, or from 0 to max with or without the numbers. */
        public e_2 a(boolean indeterminate, int max, boolean showMinMax) {
            this.indeterminate = indeterminate;
            this.max = max;
            this.showMinMax = showMinMax;
            return this;
        }

        /** Sets whether back cancels the dialog. */
        public e_2 a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Builds the dialog. */
        public f_2 c() {
            f_2 dialog = new f_2(context);
            dialog.setMessage(message);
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
