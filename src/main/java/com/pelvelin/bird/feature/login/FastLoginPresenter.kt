/*
 * Carries out login for the login view. One-tap and code login both send one request, and on a
 * reply the token is stored and two follow-up requests start, for user info and for the app name.
 * Only the user info reply decides the outcome: it stores the user in CoreData and calls
 * loginSuccess. An error from either the login or the user info request calls loginFailed. The app
 * name reply only sets up Evnerel auth.
 */
package com.pelvelin.bird.feature.login

import com.pelvelin.bird.App
import com.pelvelin.bird.base.BasePresenter
import com.pelvelin.bird.data.CoreData
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.data.entity.AppName
import com.pelvelin.bird.data.entity.LoginResp
import com.pelvelin.bird.data.entity.UserInfo
import com.pelvelin.bird.data.remote.RemoteDataObserver
import com.evnerel.auth.output.EvnerelAuth
import com.google.gson.JsonObject
import com.pelvelin.bird.R
import com.pelvelin.bird.utils.SingleToast
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class FastLoginPresenter(view: FastLoginContract.View) :
        BasePresenter<FastLoginContract.View>(view),
        FastLoginContract.Presenter {

    override fun fastLogin(token: String) {
        login(DataManager.INSTANCE.fastLogin(token))
    }

    override fun codeLogin(phone: String, code: String) {
        login(DataManager.INSTANCE.codeLogin(phone, code))
    }

    override fun sendCode(phone: String) {
        // On success only a toast is shown; errors are left to the shared RemoteDataObserver
        // handling.
        DataManager.INSTANCE.sendCode(phone).subscribe(object : RemoteDataObserver<JsonObject>(mView) {
            override fun onSubscribe(disposable: Disposable) {
                addDisposable(disposable)
            }

            override fun onNext(t: JsonObject) {
                SingleToast.showToast(R.string.code_sent)
            }
        })
    }

    /**
     * One-tap and code login end the same way once the server has answered with a token.
     */
    private fun login(request: Observable<LoginResp>) {
        request
                .subscribe(object : RemoteDataObserver<LoginResp>(mView) {
                    override fun onSubscribe(disposable: Disposable) {
                        addDisposable(disposable)
                    }

                    override fun onNext(loginResp: LoginResp) {
                        // The token is written first, and then both follow-up requests start
                        // without waiting on each other.
                        DataManager.INSTANCE.saveToSP("token", loginResp.token)
                        getUserInfo()
                        // Runs alongside the user info request, and its result never triggers
                        // loginSuccess or loginFailed.
                        getAppName()
                    }

                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        // The shared error handling runs first, and then the view is sent to the
                        // code login path. If mView is null, nothing is reported.
                        mView?.loginFailed()
                    }
                })
    }

    private fun getAppName() {
        DataManager.INSTANCE.getAppName().subscribe(object : RemoteDataObserver<AppName>(mView) {
            override fun onNext(appName: AppName) {
                // Evnerel auth is set up with the server-provided app name, and device info is
                // uploaded only after that setup.
                EvnerelAuth.init(App.instance, appName.appName)
                EvnerelAuth.uploadDeviceInfo(App.instance)
            }
        })
    }

    private fun getUserInfo() {
        DataManager.INSTANCE.getUserInfo()
                .subscribe(object : RemoteDataObserver<UserInfo>(mView) {
                    override fun onSubscribe(disposable: Disposable) {
                        addDisposable(disposable)
                    }

                    override fun onNext(userInfo: UserInfo) {
                        CoreData.INSTANCE.userInfo = userInfo
                        // Success is reported only here, after the user is stored, so CoreData
                        // already holds the user when the main screen opens.
                        mView?.loginSuccess()
                    }

                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        // A failed user info fetch counts as a failed login, even though the token
                        // has already been saved.
                        mView?.loginFailed()
                    }
                })
    }
}
