// Stand-in for the Moxie data check SDK (a sign-in service, not rebuilt); see MoxieSDK.
package com.moxie.client.manager;

public class MoxieCallBackData {

    private final int code;

    public MoxieCallBackData(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isLoginDone() {
        return code == 1;
    }

    @Override
    public String toString() {
        return "code=" + code;
    }
}
