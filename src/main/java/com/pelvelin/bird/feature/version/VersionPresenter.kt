/*
 * Checks the server for a newer app version and, on request, downloads the update APK and opens
 * the system installer for it. getLatestVersion asks the view to offer an update when the remote
 * version is higher than the installed one. downloadAndInstallApk streams the APK to
 * Config.APK_PATH on an io thread and reports percent progress through a network interceptor.
 * installUpdateApk runs once the progress listener reports done. mDownloading and mProgress are
 * shared by the download call, the listener and the error handler.
 */
package com.pelvelin.bird.feature.version

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import android.util.Log

import com.pelvelin.bird.App
import com.pelvelin.bird.Config
import com.pelvelin.bird.R
import com.pelvelin.bird.base.BasePresenter
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.data.download.ProgressListener
import com.pelvelin.bird.data.download.ProgressResponseBody
import com.pelvelin.bird.data.entity.Version
import com.pelvelin.bird.data.remote.RemoteDataObserver
import com.pelvelin.bird.utils.FileUtils
import com.pelvelin.bird.utils.SingleToast

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream

import okhttp3.OkHttpClient
import okhttp3.Request

class VersionPresenter(view: VersionContract.View) : BasePresenter<VersionContract.View>(view), VersionContract.Presenter {

    /**
     * Set before the request goes out, so later calls return early even if the first request
     * failed.
     */
    private var mHasRequest: Boolean = false
    /**
     * True while a download is running and blocks overlapping downloads; it is cleared when the
     * listener reports done or the stream fails.
     */
    var mDownloading = false

    /**
     * Highest percent reported so far for the current download.
     */
    var mProgress = 0

    override fun getLatestVersion() {
        // the latest version is requested only once
        if (mHasRequest) {
            return
        }
        mHasRequest = true

        DataManager.INSTANCE.getLatestVersion()
                .subscribe(object : RemoteDataObserver<Version>(mView) {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(t: Version) {
                        val androidVersion = t.androidVersion

                        androidVersion?.let {
                            // compared part by part with the installed version; a missing part counts as 0
                            fun parts(version: String) = version.toUpperCase().replace("V", "").split(".").map { part -> part.toInt() }
                            val latest = parts(it.version)
                            val installed = parts(App.instance.packageManager.getPackageInfo(App.instance.packageName, 0).versionName)
                            // Example: latest "v1.10" becomes "1.10" and then [1, 10]; installed
                            // "1.9.3" gives [1, 9, 3]. The per-part differences are 0, 1 and -3,
                            // and the first nonzero one is 1, so an update is offered.
                            val difference = (0 until maxOf(latest.size, installed.size))
                                    .map { i -> latest.getOrElse(i) { 0 } - installed.getOrElse(i) { 0 } }
                                    .firstOrNull { d -> d != 0 } ?: 0
                            // Equal versions give 0 and an older remote version gives a negative
                            // value, so neither one prompts.
                            if (difference > 0) {
                                mView?.versionUpdate(it.url, it.isForceUpdate)
                            }
                        }
                    }
                })
    }

    override fun downloadAndInstallApk(url: String, apkProgressListener: VersionContract.ApkProgressListener?) {
        if (mDownloading) {
            return
        }
        mDownloading = true

        val request = Request.Builder()
                .url(url)
                .build()

        // Reset so the new download reports each percent from the start.
        mProgress = 0

        val progressListener = object : ProgressListener {
            override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                // Integer percent, for example 512 of 2048 bytes gives 25. An unknown or zero
                // content length yields 0, so no progress is reported.
                val percent: Int = if (contentLength > 0) (bytesRead * 100 / contentLength).toInt() else 0
                // Only increases are passed on, so the listener never sees the same value or a
                // lower one twice.
                if (percent > mProgress) {
                    mProgress = percent
                    apkProgressListener?.onApkDownloadProgressChanged(mProgress)

                    Log.i("ApkDownload", "progress: " + mProgress)
                }

                // Clearing the flag here lets a new download start once this one has finished.
                if (done) {
                    mDownloading = false
                    installUpdateApk()
                }
            }
        }

        val client = OkHttpClient.Builder()
                .addNetworkInterceptor { chain ->
                    val originalResponse = chain.proceed(chain.request())
                    // Replaces each response body with a ProgressResponseBody bound to
                    // progressListener, so reading the stream below drives the progress updates.
                    originalResponse.newBuilder()
                            .body(ProgressResponseBody(originalResponse.body(), progressListener))
                            .build()
                }
                .build()

        // Emits no items and only writes the file and completes, so the success callback is empty
        // and only errors are handled.
        val disposable = Observable.create(ObservableOnSubscribe<Boolean> {
            val response = client.newCall(request).execute()

            val body = response.body()
            // With a null body no file is written, but the stream still completes.
            if (body != null) {
                val input = body.byteStream()
                val file = File(Config.APK_PATH)
                FileUtils.delete(file)
                FileUtils.createOrExistsFile(file)
                val bis = BufferedInputStream(input)
                val fos = FileOutputStream(file)
                val data = ByteArray(1024)
                var count = bis.read(data)
                while (count != -1) {
                    fos.write(data, 0, count)
                    count = bis.read(data)
                }

                fos.flush()
                fos.close()
                bis.close()
            }
            it.onComplete()
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {
                    // Errors clear the flag so a retry can start, and they show the network error
                    // toast on the main thread.
                    mDownloading = false
                    SingleToast.showToast(R.string.error_network)
                })
        // Registered through addDisposable in the same way as the version request's subscription.
        addDisposable(disposable)
    }

    internal fun installUpdateApk() {
        val file = File(Config.APK_PATH)

        val intent = Intent(Intent.ACTION_VIEW)
        val currentActivity = App.instance.topActivity()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val contentUri = FileProvider.getUriForFile(
                    currentActivity, "com.pelvelin.bird.provider", file)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")

        } else {
            // Older versions accept a plain file URI for the installer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        }

        // The installer is started from the top activity, and NEW_TASK is set in both branches.
        currentActivity.startActivity(intent)
    }

}
