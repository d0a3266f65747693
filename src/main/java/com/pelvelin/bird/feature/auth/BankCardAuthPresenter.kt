/*
 * Sends the bank card check and passes the server's result to the view; RemoteDataObserver shows
 * any error as a toast.
 */
package com.pelvelin.bird.feature.auth

import com.pelvelin.bird.base.BasePresenter
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.data.entity.BankCardAuthResult
import com.pelvelin.bird.data.remote.RemoteDataObserver
import io.reactivex.disposables.Disposable

class BankCardAuthPresenter(view: AuthContract.BankCardAuthView) :
        BasePresenter<AuthContract.BankCardAuthView>(view),
        AuthContract.BankCardAuthPresenter {

    override fun bankCardAuth(name: String, idCard: String, cardNo: String, phone: String) {
        DataManager.INSTANCE.bankCardAuth(name, idCard, cardNo, phone)
                .subscribe(object : RemoteDataObserver<BankCardAuthResult>(mView) {
                    override fun onSubscribe(d: Disposable) {
                        // Registering the Disposable with the base presenter lets this request be
                        // disposed together with the presenter's other subscriptions.
                        addDisposable(d)
                    }

                    override fun onNext(result: BankCardAuthResult) {
                        // Runs on the main thread, because DataManager observes there, so the view
                        // may touch its widgets.
                        mView?.onBankCardAuthResult(result)
                    }
                })
    }
}
