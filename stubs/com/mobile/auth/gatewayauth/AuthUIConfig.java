// Stand-in for the carrier one-tap login SDK (a sign-in service, not rebuilt): its page's look, which no page
// here shows.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {

    /**
     * Setters drop their values, unlike the SDK's builder.
     */
    public static class Builder {

        public Builder setNavColor(int color) {
            return this;
        }

        public Builder setNavText(String text) {
            return this;
        }

        public Builder setNavReturnImgPath(String path) {
            return this;
        }

        public Builder setLogBtnBackgroundPath(String path) {
            return this;
        }

        public Builder setNavTextColor(int color) {
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
