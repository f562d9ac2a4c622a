package com.jalnoren.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class UIUtil {

    /**
     * The default locale's language code: "zh", "en", ...
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Runs the task on the main thread after the delay.
     */
    public static void postTaskDelay(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
