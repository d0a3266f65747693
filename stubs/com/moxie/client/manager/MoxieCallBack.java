// Stand-in for the Moxie data check SDK (a sign-in service, not rebuilt); see MoxieSDK.
package com.moxie.client.manager;

public abstract class MoxieCallBack {

    public abstract boolean callback(MoxieContext moxieContext, MoxieCallBackData moxieCallBackData);

    public boolean onError(MoxieContext moxieContext, int errorCode, Throwable throwable) {
        return false;
    }
}
