// Stand-in for the carrier one-tap login SDK (a sign-in service, not rebuilt); see PhoneNumberAuthHelper.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
