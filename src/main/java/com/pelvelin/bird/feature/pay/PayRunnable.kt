/*
 * Runs a payment for the given order info through PayTask and posts the result map to PayHandler
 * as a message with what set to 1, the only code that handler reacts to.
 */
package com.pelvelin.bird.feature.pay

import android.app.Activity
import android.os.Message

import com.alipay.sdk.app.PayTask

import java.lang.ref.WeakReference

class PayRunnable(
        activity: Activity,
        private val mPayHandler: PayHandler,
        private val mOrderInfo: String
) : Runnable {
    private val mActivityRef = WeakReference(activity)

    override fun run() {
        val activity = mActivityRef.get()
        // If the activity has been collected, no payment starts and no message is sent.
        if (activity != null) {
            // 构造PayTask 对象
            val alipay = PayTask(activity)
            // 调用支付接口，获取支付结果
            val result = alipay.payV2(mOrderInfo, true)
            val msg = Message()
            msg.what = 1
            msg.obj = result
            mPayHandler.sendMessage(msg)
        }
    }
}
