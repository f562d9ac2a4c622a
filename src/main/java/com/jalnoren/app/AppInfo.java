package com.jalnoren.app;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    private final Context context;

    AppInfo(Context context) {
        this.context = context;
    }

    /**
     * The app's own versionCode, 0 when its package info cannot be read.
     */
    public int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
