package com.oblalix.djnamemixer.acitivity;

import android.app.ProgressDialog;
import android.content.Context;

/** One modal progress dialog shown while ffmpeg or text to speech works. */
public class LoadingDialog {
    private static ProgressDialog dialog;

    public static void show(Context context) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
