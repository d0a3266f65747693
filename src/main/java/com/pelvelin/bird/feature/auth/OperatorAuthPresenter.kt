/*
 * Saves the chosen emergency contact on the server and, once that succeeds, tells the view to
 * start the operator check.
 */
package com.pelvelin.bird.feature.auth

import com.google.gson.JsonObject
import com.pelvelin.bird.base.BasePresenter
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.data.entity.EmergencyContact
import com.pelvelin.bird.data.remote.RemoteDataObserver
import io.reactivex.disposables.Disposable

class OperatorAuthPresenter(view: AuthContract.OperatorAuthView) :
        BasePresenter<AuthContract.OperatorAuthView>(view),
        AuthContract.OperatorAuthPresenter {

    override fun saveEmergencyContact(contact: EmergencyContact) {
        DataManager.INSTANCE.saveEmergencyContact(contact)
                .subscribe(object : RemoteDataObserver<JsonObject>(mView) {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    // The answer's content is not used, and any successful answer counts as saved;
                    // a server or network failure only shows a toast, so the check never starts.
                    override fun onNext(t: JsonObject) {
                        mView?.onEmergencyContactSaved()
                    }
                })
    }
}
