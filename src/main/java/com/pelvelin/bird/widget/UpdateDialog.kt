/*
 * Offers an update with cancel and confirm buttons. When force is true, the cancel button is
 * hidden and neither the back key nor an outside touch closes the dialog. Confirm passes 0 as
 * which to the supplied listener, then sets the content to the download-progress string at 0.
 * setProgress replaces that text afterwards.
 */
package com.pelvelin.bird.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.pelvelin.bird.R

class UpdateDialog(
    context: Context,
    force: Boolean,
    onSureClickListener: DialogInterface.OnClickListener
) : Dialog(context) {
    private lateinit var tvContent: TextView

    init {
        setContentView(R.layout.dialog_update)
        tvContent = findViewById(R.id.tv_update_dialog_content)
        val cancel = findViewById<TextView>(R.id.tv_update_dialog_cancel)
        val sure = findViewById<TextView>(R.id.tv_update_dialog_sure)
        if (force) {
            cancel.visibility = View.GONE
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }

        cancel.setOnClickListener {
            dismiss()
        }

        sure.setOnClickListener {
            onSureClickListener.onClick(this, 0)
            tvContent.text = context.getString(R.string.version_download_now, 0)
        }
    }

    fun setProgress(progress: Int) {
        // Posting onto the view's queue runs the update on the UI thread, so callers on other
        // threads can report progress.
        tvContent.post { tvContent.text = context.getString(R.string.version_download_now, progress) }
    }
}
