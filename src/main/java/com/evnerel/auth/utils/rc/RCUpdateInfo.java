/*
 * Builds a JSON object of app and device details (app key, Android ID, brand, model, OS version,
 * package, screen size, locale, time zone) on a new thread and sends it with one synchronous call;
 * failures are only logged.
 */
package com.evnerel.auth.utils.rc;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evnerel.auth.base.Config;
import com.evnerel.auth.data.DataManager;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Gathers the device's information off the main thread and posts it to the auth server.
 */
public class RCUpdateInfo {

    public static void uploadInfoAsync(final Application application) {
        // A fresh thread per call, since execute blocks until the server answers, which the main
        // thread must not do.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject info = new JsonObject();
                    info.addProperty("appkey", Config.APP_KEY);
                    info.addProperty("deviceId", Settings.Secure.getString(application.getContentResolver(),
                            Settings.Secure.ANDROID_ID));
                    info.addProperty("brand", Build.BRAND);
                    info.addProperty("model", Build.MODEL);
                    info.addProperty("osVersion", Build.VERSION.RELEASE);
                    info.addProperty("sdkInt", Build.VERSION.SDK_INT);
                    // Any exception thrown while gathering, such as from getPackageInfo, skips the
                    // upload and is caught below.
                    PackageInfo packageInfo = application.getPackageManager()
                            .getPackageInfo(application.getPackageName(), 0);
                    info.addProperty("packageName", packageInfo.packageName);
                    info.addProperty("versionName", packageInfo.versionName);
                    DisplayMetrics metrics = application.getResources().getDisplayMetrics();
                    // For example, a display 1080 pixels wide and 2340 high is sent as
                    // "1080x2340".
                    info.addProperty("screen", metrics.widthPixels + "x" + metrics.heightPixels);
                    info.addProperty("language", Locale.getDefault().toString());
                    info.addProperty("timeZone", TimeZone.getDefault().getID());
                    // OkHttp encodes the string as UTF-8 because this media type names no charset.
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), info.toString());
                    Response response = DataManager.getInstance().uploadDeviceInfo(body).execute();
                    // The answer body is never read; closing the response releases its connection.
                    response.close();
                } catch (Exception e) {
                    // Catching Exception keeps a failed upload from crashing the app; nothing is
                    // retried.
                    Log.w("RCUpdateInfo", "device info not uploaded", e);
                }
            }
        }).start();
    }
}
