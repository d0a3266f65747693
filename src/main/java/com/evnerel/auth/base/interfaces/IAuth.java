/*
 * Declares the auth entry points: three start methods that take an Activity, a user id and a
 * NotifyT callback for the resulting AuthStatus, plus clear and an upload that takes only an
 * Application.
 */
package com.evnerel.auth.base.interfaces;

import android.app.Activity;
import android.app.Application;

import com.evnerel.auth.data.entity.AuthStatus;

public interface IAuth {

    void clear();

    void startAuthLivingAli(Activity activity, NotifyT<AuthStatus> callback, String userId, String randomString);

    void startAuthZhifubao(Activity activity, NotifyT<AuthStatus> callback, String userId);

    void startAuthOperator(Activity activity, NotifyT<AuthStatus> callback, String userId,
                           String name, String idCard, String phone, String randomString);

    void uploadRCInfo(Application application);

}
