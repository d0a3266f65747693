/*
 * Base observer for server calls that leaves onNext to subclasses and turns any error into a
 * single toast.
 */
package com.pelvelin.bird.data.remote

import com.pelvelin.bird.R
import com.pelvelin.bird.base.IBaseView
import com.pelvelin.bird.utils.SingleToast
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Shows a failed call's error: the server's message, else the network error.
 */
abstract class RemoteDataObserver<T>(protected val view: IBaseView?) : Observer<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onError(e: Throwable) {
        // A ServerException shows its own message, or an empty one if that is null; any other
        // error, such as an IOException, shows the generic network string.
        if (e is ServerException) SingleToast.showToast(e.message ?: "") else SingleToast.showToast(R.string.error_network)
    }

    override fun onComplete() {
    }
}

/**
 * Thrown by DataManager.post for a non-zero code, which is how onError tells server refusals apart
 * from network failures.
 */
class ServerException(message: String) : RuntimeException(message)
