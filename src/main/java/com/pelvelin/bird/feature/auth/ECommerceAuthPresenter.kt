/*
 * Asks the server for an e-commerce auth token and opens the auth page in the web view screen for
 * a result.
 */
package com.pelvelin.bird.feature.auth

import com.pelvelin.bird.Config
import com.pelvelin.bird.Skip
import com.pelvelin.bird.base.BasePresenter
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.data.entity.ECommerceAuthResp
import com.pelvelin.bird.data.remote.RemoteDataObserver
import io.reactivex.disposables.Disposable

class ECommerceAuthPresenter(view: AuthContract.ECommerceAuthView) :
        BasePresenter<AuthContract.ECommerceAuthView>(view),
        AuthContract.ECommerceAuthPresenter {

    /**
     * Opens the server's e-commerce auth page for the token; the page ends on a bird URL.
     */
    override fun eCommerceAuthTask() {
        DataManager.INSTANCE.eCommerceAuthTask()
                .subscribe(object : RemoteDataObserver<ECommerceAuthResp>(mView) {
                    override fun onSubscribe(d: Disposable) {
                        // Kept with the presenter's disposables, like every other request.
                        addDisposable(d)
                    }

                    override fun onNext(resp: ECommerceAuthResp) {
                        // For token abc the address is BASE_URL followed by
                        // auth/ecommerce?token=abc, so BASE_URL must end with a slash for the path
                        // to join.
                        Skip.toWebView(Config.BASE_URL + "auth/ecommerce?token=" + resp.token)
                    }
                })
    }
}
