/*
 * Keeps at most one loading dialog open at a time, tracked through a weak reference in the
 * companion object. Each show overload first hides any previous dialog and then builds a new one
 * from the loading layout. One overload hides the tip text and the other fills it with the given
 * message. hideLoadingDialog dismisses the dialog and clears the reference.
 */
package com.pelvelin.bird.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.pelvelin.bird.R
import java.lang.ref.WeakReference

class LoadingDialog {
    companion object {
        private var mDialogReference: WeakReference<Dialog>? = null

        fun show(context: Context) {
            // Dismisses any earlier dialog first, so repeated calls do not stack dialogs.
            hideLoadingDialog()
            val dia = Dialog(context, R.style.loading_dialog)
            mDialogReference = WeakReference(dia)
            // Not cancelable, so the back key leaves it open until hideLoadingDialog or the next
            // show call.
            dia.setCancelable(false)
            dia.setContentView(R.layout.dialog_loading)
            val tipContent = dia.findViewById<View>(R.id.tv_loading_dialog)
            tipContent.visibility = View.GONE
            dia.show()
        }

        fun show(context: Context, content: String) {
            hideLoadingDialog()
            val dia = Dialog(context, R.style.loading_dialog)
            mDialogReference = WeakReference(dia)
            dia.setCancelable(false)
            dia.setContentView(R.layout.dialog_loading)
            val tipContent = dia.findViewById<TextView>(R.id.tv_loading_dialog)
            tipContent.text = content
            dia.show()
        }

        fun hideLoadingDialog() {
            // The reference may already be empty if the dialog was collected, and then nothing is
            // dismissed.
            mDialogReference?.get()?.let {
                if (it.isShowing) it.dismiss()
            }
            mDialogReference?.clear()
        }
    }
}
