// Stand-in for the Moxie data check SDK (a sign-in service, not rebuilt); see MoxieSDK.
package com.moxie.client.manager;

import android.content.Context;

public class MoxieContext {

    private final Context context;

    public MoxieContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Closes the SDK's screen; the stand-in opens none.
     */
    public void finish() {
    }
}
