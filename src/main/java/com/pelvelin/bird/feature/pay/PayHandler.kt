/*
 * Turns a payment result posted as a message into a toast and a view refresh. PayRunnable sends
 * the raw result map with what set to 1. handleMessage wraps that map in PayResult. It shows
 * pay_success only when the status equals ALIPAY_SUCCESS and pay_failed for every other status,
 * then refreshes the view if it can still be reached.
 */
package com.pelvelin.bird.feature.pay

import android.os.Handler
import android.os.Message
import android.text.TextUtils

import com.pelvelin.bird.R
import com.pelvelin.bird.feature.webview.IRefresh
import com.pelvelin.bird.utils.SingleToast

import java.lang.ref.WeakReference

/**
 * The no-argument Handler constructor binds to the Looper of the thread that creates the instance,
 * so handleMessage runs on that thread.
 */
class PayHandler(refreshView: IRefresh) : Handler() {

    /**
     * The view is held weakly, so this handler does not keep it alive after it is gone.
     */
    private val mRefreshViewRef = WeakReference(refreshView)

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            1 -> {
                val payResult = PayResult(msg.obj as Map<String, String>)
                val resultStatus = payResult.resultStatus
                if (TextUtils.equals(resultStatus, ALIPAY_SUCCESS)) {
                    SingleToast.showToast(R.string.pay_success)
                } else {
                    if (TextUtils.equals(resultStatus, ALIPAY_CANCEL)) {
                        SingleToast.showToast(R.string.pay_failed)
                    } else if (TextUtils.equals(resultStatus, ALIPAY_NET_ERROR)) {
                        SingleToast.showToast(R.string.pay_failed)
                    } else {
                        SingleToast.showToast(R.string.pay_failed)
                    }
                }
                // If the view has been collected, the refresh is skipped, but the toast has
                // already been shown.
                val refresh = mRefreshViewRef.get()
                refresh?.onRefresh()
            }
        }
    }

    companion object {
        private const val ALIPAY_SUCCESS = "9000"
        private const val ALIPAY_FAILED = "4000"
        private const val ALIPAY_CANCEL = "6001"
        private const val ALIPAY_NET_ERROR = "6002"
    }
}
