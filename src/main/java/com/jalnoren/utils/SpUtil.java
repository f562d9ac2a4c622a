/*
 * Reads and writes the prefs file "jalnoren" through the running App, so none of these may run
 * before App.onCreate. putInt uses apply, which updates memory at once and writes to disk later.
 */
package com.jalnoren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnoren.app.App;

/**
 * The app's stored settings and counters, in one SharedPreferences file.
 */
public class SpUtil {

    private static final String SP_NAME = "jalnoren";

    private static SharedPreferences getSp() {
        return App.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return getSp().getString(key, def);
    }

    public static int getInt(String key, int def) {
        return getSp().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        getSp().edit().putInt(key, value).apply();
    }
}
