/*
 * Single app-wide data layer: it keeps small strings in the private "bird" SharedPreferences and
 * turns each server endpoint into a cold Observable. Every endpoint method goes through post,
 * which sends form fields with the saved "token" header, unwraps the answer envelope and delivers
 * the data, typed by the given class, on the main thread. Nothing is sent until the Observable is
 * subscribed, and each subscription sends its own request.
 */
package com.pelvelin.bird.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelvelin.bird.App
import com.pelvelin.bird.Config
import com.pelvelin.bird.data.entity.AppName
import com.pelvelin.bird.data.entity.AuthTask
import com.pelvelin.bird.data.entity.BankCardAuthResult
import com.pelvelin.bird.data.entity.BaseBean
import com.pelvelin.bird.data.entity.ECommerceAuthResp
import com.pelvelin.bird.data.entity.EmergencyContact
import com.pelvelin.bird.data.entity.LoginResp
import com.pelvelin.bird.data.entity.UserInfo
import com.pelvelin.bird.data.entity.Version
import com.pelvelin.bird.data.remote.ServerException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class DataManager private constructor() {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the first access from any thread creates the
         * only instance.
         */
        val INSTANCE by lazy { DataManager() }
    }

    private val mGson = Gson()

    /**
     * One OkHttpClient serves every call, so all requests share its connection pool.
     */
    private val mClient = OkHttpClient()

    /**
     * A getter, not a field: it reads App.getInstance() on each use, so App.onCreate must have run
     * first.
     */
    private val mSP: SharedPreferences get() = App.getInstance().getSharedPreferences("bird", Context.MODE_PRIVATE)

    fun saveToSP(key: String, value: String) = mSP.edit().putString(key, value).apply()

    /**
     * A missing key, or a stored null, gives an empty string, so post sends an empty token header
     * before any login has saved one.
     */
    fun getFromSP(key: String): String = mSP.getString(key, "") ?: ""

    fun removeInSP(key: String) = mSP.edit().remove(key).apply()

    fun fastLogin(token: String) = post("app/login/fast", LoginResp::class.java, "token" to token)

    fun sendCode(phone: String) = post("app/login/code/send", JsonObject::class.java, "phone" to phone)

    fun codeLogin(phone: String, code: String) =
            post("app/login/code", LoginResp::class.java, "phone" to phone, "code" to code)

    fun getUserInfo() = post("app/user/info", UserInfo::class.java)

    fun getAppName() = post("app/name", AppName::class.java)

    fun getLatestVersion() = post("app/version/latest", Version::class.java, "platform" to "android")

    fun realNameTask() = post("app/auth/realname/task", AuthTask::class.java)

    fun eCommerceAuthTask() = post("app/auth/ecommerce/task", ECommerceAuthResp::class.java)

    fun saveEmergencyContact(contact: EmergencyContact) = post("app/auth/emergency/contact", JsonObject::class.java,
            "name" to contact.name, "mobile" to contact.mobile, "relation" to contact.relation)

    fun bankCardAuth(name: String, idCard: String, cardNo: String, phone: String) =
            post("app/auth/bankcard", BankCardAuthResult::class.java,
                    "name" to name, "idCard" to idCard, "cardNo" to cardNo, "phone" to phone)

    /**
     * Posts the form with the saved token and gives the answer's data on the main thread; an answer whose
     * code is not 0 ends in a ServerException with the server's message.
     */
    private fun <T> post(path: String, type: Class<T>, vararg params: Pair<String, String>): Observable<T> =
            Observable.fromCallable {
                val form = FormBody.Builder()
                // Each pair becomes one form field, in order; with no pairs the form body is
                // empty.
                params.forEach { form.add(it.first, it.second) }
                val request = Request.Builder()
                        .url(Config.BASE_URL + path)
                        .header("token", getFromSP("token"))
                        .post(form.build())
                        .build()
                // use closes the response even when parsing or the code check throws; any
                // exception thrown here reaches the subscriber's onError rather than the caller.
                mClient.newCall(request).execute().use { response ->
                    val bean = mGson.fromJson(response.body()!!.string(), BaseBean::class.java)
                    if (bean.code != 0) throw ServerException(bean.message)
                    // The raw data element is parsed a second time into the requested class, for
                    // example LoginResp for fastLogin.
                    mGson.fromJson(bean.data, type)
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
