/*
 * Wraps the input method service to show or hide the soft keyboard. The hide methods target a
 * window token: either that of a given view or that of an activity's decor view. The show method
 * asks for the keyboard for a specific view, which normally needs to be focused.
 */
package com.pelvelin.bird.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class SoftKeyboardUtils {
    companion object {
        /**
         * 隐藏键盘
         */
        fun hideKeyboardFrom(context: Context, view: View) {
            // If the service is unavailable, the cast yields null and the call is skipped.
            val imm =
                context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * 显示键盘
         */
        fun showKeyboard(context: Context, view: View) {
            val imm =
                context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }

        /**
         * Uses the decor view's token, so it hides the keyboard without needing a reference to the
         * focused field.
         */
        fun hideSoft(activity: Activity) {
            val imm =
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            (imm ?: return).hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        }
    }
}
