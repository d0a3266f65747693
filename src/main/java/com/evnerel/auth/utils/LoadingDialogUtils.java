/*
 * Shows and dismisses a single non-cancelable loading dialog, kept in a static field that is
 * touched only inside runnables posted to the main looper.
 */
package com.evnerel.auth.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evnerel.auth.R;

/**
 * One loading dialog at a time; both calls may come from any thread and run in order on the main thread.
 */
public class LoadingDialogUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Dialog dialog;

    public static void showLoadingDialog(final Activity activity) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Dismissing any earlier dialog first keeps a second show from leaving the first
                // on screen with no reference left to close it.
                hide();
                dialog = new Dialog(activity, R.style.loading_dialog);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_loading);
                // The text view is hidden, so the dialog shows without its label.
                dialog.findViewById(R.id.tv_loading_dialog).setVisibility(View.GONE);
                dialog.show();
            }
        });
    }

    public static void dismissLoadingDialog() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    private static void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later dismiss finds nothing to close.
        dialog = null;
    }
}
