/*
 * Static entry point of the auth module: init stores the app key and debug flag in Config, and
 * each other method forwards its arguments unchanged to a single shared Auth instance.
 */
package com.evnerel.auth.output;

import android.app.Activity;
import android.app.Application;

import com.evnerel.auth.base.Config;
import com.evnerel.auth.base.interfaces.IAuth;
import com.evnerel.auth.base.interfaces.NotifyT;
import com.evnerel.auth.data.Auth;
import com.evnerel.auth.data.entity.AuthStatus;

/**
 * The auth module's front: every check runs through the one IAuth it creates.
 */
public class EvnerelAuth {

    private static final IAuth AUTH = new Auth();

    public static void init(Application application, String appName) {
        // The short form always turns request logging on, since it passes true for debug.
        init(application, appName, true);
    }

    /**
     * @param debug whether requests and their answers are logged
     */
    public static void init(Application application, String appName, Boolean debug) {
        // These static fields are what Config's key getter and the logging interceptor read, so
        // init has to run before any check starts, or requests go out with the fields' initial
        // values.
        Config.APP_KEY = appName;
        Config.DEBUG = debug;
    }

    public static void startAuthLiving(Activity activity, NotifyT<AuthStatus> callback, String userId,
                                       String randomString) {
        AUTH.startAuthLivingAli(activity, callback, userId, randomString);
    }

    public static void startAuthOperator(Activity activity, NotifyT<AuthStatus> callback, String userId,
                                         String name, String idCard, String phone, String randomString) {
        AUTH.startAuthOperator(activity, callback, userId, name, idCard, phone, randomString);
    }

    public static void uploadDeviceInfo(Application application) {
        AUTH.uploadRCInfo(application);
    }
}
