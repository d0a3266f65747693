/*
 * Shows short app-wide toasts while keeping only one visible. Each new message cancels the
 * previous toast before showing its own.
 */
package com.pelvelin.bird.utils

import android.widget.Toast
import com.pelvelin.bird.App

class SingleToast {
    companion object {
        private var mToast: Toast? = null

        fun showToast(resId: Int) {
            val text = App.getInstance().getString(resId)
            showToast(text)
        }

        fun showToast(msg: String) {
            // Cancelling first stops queued toasts from piling up when messages arrive quickly.
            if (mToast != null) mToast!!.cancel()
            mToast = Toast.makeText(App.getInstance(), msg, Toast.LENGTH_SHORT)
            mToast?.show()
        }
    }
}
