package com.evnerel.auth.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message replaces the one before it.
 */
public class SingleToast {

    private static Toast toast;

    public static void showToast(Context context, String msg) {
        if (toast != null) {
            // Cancelling the old toast first keeps quick messages from queuing one after another.
            toast.cancel();
        }
        // Uses the application context, so the toast holds no reference to the calling activity.
        toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToastResId(Context context, int resId) {
        showToast(context, context.getString(resId));
    }
}
