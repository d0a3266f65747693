/*
 * Declares the login presenter's token login, code sending and code login, and the two view
 * callbacks that report the outcome.
 */
package com.pelvelin.bird.feature.login

import com.pelvelin.bird.base.IBasePresenter
import com.pelvelin.bird.base.IBaseView

interface FastLoginContract {

    interface Presenter : IBasePresenter<View> {
        fun fastLogin(token: String)
        fun sendCode(phone: String)
        fun codeLogin(phone: String, code: String)
    }

    interface View : IBaseView {
        fun loginSuccess()
        fun loginFailed()
    }
}
