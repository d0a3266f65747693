/*
 * Application subclass that keeps a static reference to itself and uses activity lifecycle
 * callbacks to record the most recently resumed activity, which Skip uses to start every screen.
 */
package com.pelvelin.bird;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class App extends Application {

    /**
     * Set in onCreate, so callers that run before it get null.
     */
    public static App instance;

    /**
     * Null until the first activity resumes; only onActivityResumed writes it, so after that
     * activity finishes it still points to it until another one resumes.
     */
    private Activity mTopActivity;

    public static App getInstance() {
        return instance;
    }

    /**
     * The activity last resumed.
     */
    public Activity topActivity() {
        return mTopActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mTopActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
