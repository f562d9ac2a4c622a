/*
 * Holds the running Application and its AppInfo in static fields, which stay null until onCreate
 * runs, and ties the key chain proxy to the app lifecycle. A count of started activities tells the
 * proxy onStop when it falls to zero, and onForeground when an activity starts again after that.
 */
package com.jalnoren.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class App extends Application {

    private static App app;
    private static AppInfo appInfo;

    public static App get() {
        return app;
    }

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        appInfo = new AppInfo(this);
        KeyChainProxy.get().init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            private int startedCount;
            private boolean inBackground;

            @Override
            public void onActivityStarted(Activity activity) {
                // At launch inBackground is still false, so the first start does not reload; only
                // a return from the background does, since init already covered the launch.
                if (startedCount++ == 0 && inBackground) {
                    inBackground = false;
                    KeyChainProxy.get().onForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedCount == 0) {
                    inBackground = true;
                    KeyChainProxy.get().onStop();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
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
