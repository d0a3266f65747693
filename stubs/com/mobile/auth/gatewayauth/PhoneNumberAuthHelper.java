// Stand-in for the carrier one-tap login SDK (a sign-in service, not rebuilt). There is no carrier here, so
// getLoginToken fails with a JSON code and the app falls back to code login; only a test's own call to
// setLoginToken hands the next request a token.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public class PhoneNumberAuthHelper {

    public static final String NO_CARRIER = "{\"code\":-1,\"msg\":\"no carrier network\"}";

    private static String loginToken;

    private final TokenResultListener listener;

    public static void setLoginToken(String token) {
        loginToken = token;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    /**
     * Ignores timeout and answers at once, on this thread; the SDK answers later.
     */
    public void getLoginToken(int timeout) {
        String token = loginToken;
        loginToken = null;
        if (token == null) {
            listener.onTokenFailed(NO_CARRIER);
        } else {
            listener.onTokenSuccess(token);
        }
    }

    public void quitAuthActivity() {
    }

    public void onDestroy() {
    }
}
