/*
 * Presenter for the real-name step with two independent requests: one fetches the auth task and
 * passes it to the view, the other fetches the user's info and stores it in CoreData.
 */
package com.pelvelin.bird.feature.auth

import com.pelvelin.bird.base.BasePresenter
import com.pelvelin.bird.data.CoreData
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.data.entity.AuthTask
import com.pelvelin.bird.data.entity.UserInfo
import com.pelvelin.bird.data.remote.RemoteDataObserver
import io.reactivex.disposables.Disposable

class RealNameAuthPresenter(view: AuthContract.RealNameAuthView) :
        BasePresenter<AuthContract.RealNameAuthView>(view),
        AuthContract.RealNameAuthPresenter {

    override fun realNameTask() {
        DataManager.INSTANCE.realNameTask()
                .subscribe(object : RemoteDataObserver<AuthTask>(mView) {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(authTask: AuthTask) {
                        // Delivered on the main thread; a failed request shows a toast and never
                        // calls the view.
                        mView?.onRealNameTaskCallback(authTask)
                    }
                })
    }

    override fun getUserInfo() {
        DataManager.INSTANCE.getUserInfo()
                .subscribe(object : RemoteDataObserver<UserInfo>(mView) {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(userInfo: UserInfo) {
                        // Stored before the view is notified, so onGetUserInfoSuccess and later
                        // screens such as OperatorAuthActivity find it in CoreData; it replaces
                        // any earlier user.
                        CoreData.INSTANCE.userInfo = userInfo
                        mView?.onGetUserInfoSuccess()
                    }
                })
    }
}
