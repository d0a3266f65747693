/*
 * Declares the view, presenter and progress-listener roles for checking the latest app version and
 * for downloading and installing the update APK.
 */
package com.pelvelin.bird.feature.version

import com.pelvelin.bird.base.IBasePresenter
import com.pelvelin.bird.base.IBaseView

interface VersionContract {
    interface View : IBaseView {

        fun versionUpdate(url: String, force: Boolean)

    }

    interface Presenter : IBasePresenter<View> {

        fun getLatestVersion()

        fun downloadAndInstallApk(url: String, apkProgressListener: ApkProgressListener?)

    }

    interface ApkProgressListener {
        fun onApkDownloadProgressChanged(progress: Int)
    }
}
