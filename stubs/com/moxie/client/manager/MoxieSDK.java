// Stand-in for the Moxie Alipay/carrier data check SDK (a sign-in service, not rebuilt). start, which opens the SDK's
// screen and so must be called on the main thread, reports on that thread result code 0 (the task was not done);
// only a test's own call to setResultCode or setErrorCode gives the next check another result or an error.
package com.moxie.client.manager;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.moxie.client.model.MxParam;

public class MoxieSDK {

    private static final MoxieSDK INSTANCE = new MoxieSDK();

    private static int resultCode = 0;
    private static int errorCode = 0;

    public static MoxieSDK getInstance() {
        return INSTANCE;
    }

    public static void setResultCode(int code) {
        resultCode = code;
    }

    public static void setErrorCode(int code) {
        errorCode = code;
    }

    public void start(final Activity activity, final MxParam param, final MoxieCallBack callBack) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("start must be called on the main thread");
        }
        final int code = resultCode;
        final int error = errorCode;
        resultCode = 0;
        errorCode = 0;
        Log.d("MoxieSDK", "start " + param);
        // Called from the main thread, this runs before start returns; the SDK reports only after
        // its screen closes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoxieContext context = new MoxieContext(activity);
                if (error != 0) {
                    callBack.onError(context, error, new IllegalStateException("data check error " + error));
                } else {
                    callBack.callback(context, new MoxieCallBackData(code));
                }
            }
        });
    }
}
