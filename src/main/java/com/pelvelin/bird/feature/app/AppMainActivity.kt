/*
 * Hosts a full-screen bridge web view that loads the app home page and lets page scripts call
 * native actions through named handlers. initView builds and configures the web view, registers
 * the handlers, starts a user-info fetch and then loads the page. A successful user-info fetch
 * triggers the version check, which may show an update dialog that downloads and installs an APK.
 * Certification requests from the page go to the e-commerce, operator, bank-card or real-name
 * flows, and the operator and real-name flows first ask for runtime permissions whose
 * subscriptions are kept in one disposable set. Returning results, new intents and finished
 * liveness checks reload the page so it can show the new state.
 */
package com.pelvelin.bird.feature.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.ArrayMap
import android.view.ViewGroup
import android.widget.FrameLayout

import com.pelvelin.bird.App
import com.pelvelin.bird.Config
import com.pelvelin.bird.R
import com.pelvelin.bird.Skip
import com.pelvelin.bird.base.BaseActivity
import com.pelvelin.bird.data.CoreData
import com.pelvelin.bird.data.DataManager
import com.pelvelin.bird.data.entity.AuthTask
import com.pelvelin.bird.feature.auth.AuthContract
import com.pelvelin.bird.feature.auth.ECommerceAuthPresenter
import com.pelvelin.bird.feature.auth.RealNameAuthPresenter
import com.pelvelin.bird.feature.pay.PayHandler
import com.pelvelin.bird.feature.pay.PayRunnable
import com.pelvelin.bird.feature.version.VersionContract
import com.pelvelin.bird.feature.version.VersionPresenter
import com.pelvelin.bird.feature.webview.IRefresh
import com.pelvelin.bird.utils.LocationUtils
import com.pelvelin.bird.utils.RCInfoUtils
import com.pelvelin.bird.utils.SingleToast
import com.pelvelin.bird.widget.UpdateDialog
import com.pelvelin.bridgewebview.BridgeHandler
import com.pelvelin.bridgewebview.BridgeWebView
import com.pelvelin.bridgewebview.CallBackFunction
import com.pelvelin.bridgewebview.DefaultHandler
import com.google.gson.Gson
import com.jaeger.library.StatusBarUtil
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.sdk.WebChromeClient
import com.evnerel.auth.base.interfaces.NotifyT
import com.evnerel.auth.data.entity.AuthStatus
import com.evnerel.auth.output.EvnerelAuth

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the presenters' view callbacks and IRefresh so results from presenters and other
 * components can drive reloads of the page.
 */
class AppMainActivity : BaseActivity() , AuthContract.RealNameAuthView, AuthContract.ECommerceAuthView, VersionContract.View, IRefresh {

    /**
     * The web view is created in code and added here rather than inflated, so onDestroy empties
     * this container before destroying the view.
     */
    private lateinit var flContainer: FrameLayout

    /**
     * Assigned only in initView, so lifecycle methods that touch it must not run before initView.
     */
    private lateinit var mWebView: BridgeWebView

    /**
     * Created lazily on first use, with this activity as the view that receives its callbacks.
     */
    private val mRealNameAuthPresenter: AuthContract.RealNameAuthPresenter by lazy { RealNameAuthPresenter(this) }

    private val mECommerceAuthPresenter: AuthContract.ECommerceAuthPresenter by lazy { ECommerceAuthPresenter(this) }

    /**
     * Internal rather than private, so other classes in the module can reach the version
     * presenter.
     */
    internal val mVersionPresenter: VersionContract.Presenter by lazy { VersionPresenter(this) }

    private val mRxPermissions by lazy { RxPermissions(this) }

    /**
     * Collects the permission-request subscriptions so onDestroy can cancel all pending ones
     * together.
     */
    private val mDisposables by lazy { CompositeDisposable() }

    override fun getLayoutId() = R.layout.activity_webview

    override fun onResume() {
        super.onResume()
        // The listener starts only if coarse location is already granted, because this class never
        // requests that permission itself.
        if (mRxPermissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationUtils.INSTANCE.addLocationListener()
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume so the listener runs only while the activity is in the foreground.
        if (mRxPermissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationUtils.INSTANCE.removeLocationListener()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        flContainer.removeAllViews()
        mWebView.removeAllViews()
        mWebView.destroy()
        // Disposing here stops pending permission results from calling presenters or showing
        // toasts after the activity is destroyed.
        mDisposables.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads for every returning result, whatever requestCode or resultCode, so the page
        // reflects what the launched screen changed.
        mWebView.reload()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mWebView.reload()
    }

    override fun onBackPressed() {
        // Back steps through web history first; the activity handles back only when no history is
        // left.
        if (mWebView.canGoBack())
            mWebView.goBack()
        else
            super.onBackPressed()
    }

    override fun initView() {
        flContainer = findViewById(R.id.fl_webview_container)
        mWebView = BridgeWebView(this)
        flContainer.addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mWebView.setDefaultHandler(DefaultHandler())
        // Turns on scripts, DOM storage and automatic image loading, and lets scripts open windows
        // without a user gesture.
        mWebView.settings.run {
            domStorageEnabled = true
            javaScriptEnabled = true
            blockNetworkImage = false
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
        }
        mWebView.webChromeClient = WebChromeClient()
        // Handlers are registered before loadUrl so they already exist when the page's scripts
        // first call them.
        registerJsHandler()
        // Runs alongside the page load; its success leads to the version check in
        // onGetUserInfoSuccess.
        mRealNameAuthPresenter.getUserInfo()
        mWebView.loadUrl(Config.APP_HOME_PAGE)
    }

    override fun onRefresh() {
        mWebView.reload()
    }

    override fun onRealNameTaskCallback(authTask: AuthTask) {
        // Initialises the auth SDK with the task's app name, then starts the liveness check with
        // the user id as a string and the task's nonce.
        EvnerelAuth.init(App.instance, authTask.appName, false)
        EvnerelAuth.startAuthLiving(this, object : NotifyT<AuthStatus> {
            override fun notifyT(status: AuthStatus?) {
                status?.let {
                    // Success and failure are handled the same way, with a page reload and a fresh
                    // user-info fetch; any other status does nothing.
                    when (status) {
                        AuthStatus.AUTH_SUCCESS -> {
                            mWebView.reload()
                            mRealNameAuthPresenter.getUserInfo()
                        }
                        AuthStatus.AUTH_FAIL -> {
                            mWebView.reload()
                            mRealNameAuthPresenter.getUserInfo()
                        }
                        else -> return@let
                    }
                }
            }
        }, CoreData.INSTANCE.userId.toString(), authTask.nonce)
    }

    override fun onGetUserInfoSuccess() {
        // The version check is chained after user info, so the update prompt only appears once
        // user info has loaded.
        mVersionPresenter.getLatestVersion()
    }

    override fun versionUpdate(url: String, force: Boolean) {
        // Clicking the dialog starts the download, and each progress callback casts the clicked
        // dialog back to UpdateDialog to update its progress, which relies on the listener
        // receiving that same dialog.
        UpdateDialog(this, force, DialogInterface.OnClickListener { dialog, _ ->
            mVersionPresenter.downloadAndInstallApk(url, object : VersionContract.ApkProgressListener {
                override fun onApkDownloadProgressChanged(progress: Int) {
                    (dialog as UpdateDialog).setProgress(progress)
                }
            })
        }).show()
    }

    /**
     * Apart from bridgeDeviceInfo, these handlers reply with an empty string once their work is
     * done or a caught exception has been logged, so the page learns nothing about the outcome.
     */
    private fun registerJsHandler() {
        mWebView.registerHandler("bridgeDeviceInfo", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                function.onCallBack(getDeviceInfoJson())
            }
        })
        mWebView.registerHandler("bridgeOpenUrl", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                try {
                    val url = JSONObject(data).optString("url")
                    if (!TextUtils.isEmpty(url)) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }

                function.onCallBack("")
            }
        })
        mWebView.registerHandler("bridgeOpenAliPay", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                try {
                    val url = JSONObject(data).optString("url")
                    // Opens the given page inside the Alipay app
                    val uri = "alipays://platformapi/startApp?appId=10000011&url=" + URLEncoder.encode(url, "UTF-8")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(uri)
                    // Checks that some installed app handles the scheme before launching it;
                    // otherwise the user sees a toast instead of a crash.
                    if (intent.resolveActivity(this@AppMainActivity.packageManager) != null) {
                        startActivity(intent)
                    } else {
                        SingleToast.showToast(R.string.error_alipay_not_install)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                function.onCallBack("")
            }
        })
        mWebView.registerHandler("bridgeOpenAliPayNative", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {

                try {
                    val orderInfo = JSONObject(data).optString("url")
                    // The "url" field holds the order info here, and payment runs on a new plain
                    // thread, so the reply below is sent before payment finishes.
                    val aliPayRunnable = PayRunnable(this@AppMainActivity, PayHandler(this@AppMainActivity), orderInfo)
                    Thread(aliPayRunnable).start()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                function.onCallBack("")
            }
        })
        mWebView.registerHandler("bridgeToLoginPage", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                // The stored token is removed before the login screen opens, so the old token is
                // gone when login begins.
                DataManager.INSTANCE.removeInSP("token")
                Skip.toFastLogin()
                function.onCallBack("")
            }
        })
        mWebView.registerHandler("bridgeChangeColor", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                try {
                    // Reads the colour from the "msg" key, for example {"msg":"#FF0000"}; bad
                    // colour strings are handled in changeStatusBarColor.
                    val color = JSONObject(data).optString("msg")
                    changeStatusBarColor(color)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                function.onCallBack("")
            }
        })
        mWebView.registerHandler("bridgeToCertificationPage", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                try {
                    // The "msg" value chooses the flow ("alipay", "operator", "bank" or "name"),
                    // and any other value does nothing.
                    val bridgeMsg = JSONObject(data).optString("msg")
                    if (bridgeMsg != null) {
                        when (bridgeMsg) {
                            "alipay" -> mECommerceAuthPresenter.eCommerceAuthTask()
                            "operator" -> operatorAuth()
                            "bank" -> {
                                val userInfo = CoreData.INSTANCE.getUserInfo()
                                // Bank-card auth needs the cached name and ID card number, so
                                // without cached user info this request is silently ignored.
                                if (userInfo != null) {
                                    Skip.toBankCardAuth(userInfo.userName, userInfo.userIdCard)
                                }
                            }
                            "name" -> realNameAuth()
                            else -> {
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                function.onCallBack("")
            }
        })
    }

    private fun getDeviceInfoJson(): String {
        // Builds a flat map that Gson writes as one JSON object, such as
        // {"AppName":"cnyq","DeviceType":"<model>",...}, with uid and mobile added only when user
        // info is cached.
        val map = ArrayMap<String, Any>()
        val info = CoreData.INSTANCE.getUserInfo()
        val gson = Gson()
        map["AppName"] = "cnyq"
        map["DeviceType"] = Build.MODEL
        map["IMEI"] = RCInfoUtils.getImei()
        map["Token"] = DataManager.INSTANCE.getFromSP("token")
        if (info != null) {
            map["uid"] = info.id
            map["mobile"] = info.phone
        }
        return gson.toJson(map)
    }

    private fun realNameAuth() {
        // RxPermissions emits one combined result, which is true only if both camera and storage
        // are granted.
        mRxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(Consumer { granted ->
                    if (granted) {
                        mRealNameAuthPresenter.realNameTask()
                    } else {
                        SingleToast.showToast(R.string.permission_camera_storage_denied)
                    }
                })
                .run {
                    // Adds the subscription to the shared set so onDestroy can dispose it.
                    mDisposables.add(this)
                }
    }

    private fun operatorAuth() {
        // Contacts access is required before the operator auth screen opens; if it is denied, a
        // toast is shown instead.
        mRxPermissions.request(Manifest.permission.READ_CONTACTS)
                .subscribe(Consumer { granted ->
                    if (granted) {
                        Skip.toOperatorAuth()
                    } else {
                        SingleToast.showToast(R.string.permission_read_contacts_denied)
                    }
                })
                .run {
                    mDisposables.add(this)
                }
    }

    private fun changeStatusBarColor(colorString: String) {
        try {
            // Accepts forms such as "#RRGGBB" or "#AARRGGBB"; "#FF0000" becomes opaque red
            // 0xFFFF0000, and an unparseable string throws an exception that is logged, leaving
            // the status bar unchanged.
            val color = Color.parseColor(colorString)
            StatusBarUtil.setColorNoTranslucent(this, color)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }
}
