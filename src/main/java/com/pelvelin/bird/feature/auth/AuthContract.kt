/*
 * Groups the view callbacks and presenter calls that each screen and presenter pair implements for
 * every certification step: real name, e-commerce, operator and bank card.
 */
package com.pelvelin.bird.feature.auth

import com.pelvelin.bird.base.IBasePresenter
import com.pelvelin.bird.base.IBaseView
import com.pelvelin.bird.data.entity.AuthTask
import com.pelvelin.bird.data.entity.BankCardAuthResult
import com.pelvelin.bird.data.entity.EmergencyContact

interface AuthContract {

    interface RealNameAuthView : IBaseView {
        /**
         * Called with the task the server returns for a real-name check.
         */
        fun onRealNameTaskCallback(authTask: AuthTask)
        /**
         * Called after the user info has been stored in CoreData, so the view reads it from there.
         */
        fun onGetUserInfoSuccess()
    }

    /**
     * No callbacks: the presenter opens the web page itself.
     */
    interface ECommerceAuthView : IBaseView

    interface OperatorAuthView : IBaseView {
        fun onEmergencyContactSaved()
    }

    interface BankCardAuthView : IBaseView {
        fun onBankCardAuthResult(result: BankCardAuthResult)
    }

    interface RealNameAuthPresenter : IBasePresenter<RealNameAuthView> {
        fun realNameTask()
        fun getUserInfo()
    }

    interface ECommerceAuthPresenter : IBasePresenter<ECommerceAuthView> {
        fun eCommerceAuthTask()
    }

    interface OperatorAuthPresenter : IBasePresenter<OperatorAuthView> {
        fun saveEmergencyContact(contact: EmergencyContact)
    }

    interface BankCardAuthPresenter : IBasePresenter<BankCardAuthView> {
        fun bankCardAuth(name: String, idCard: String, cardNo: String, phone: String)
    }
}
