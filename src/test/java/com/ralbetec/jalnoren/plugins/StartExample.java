package com.ralbetec.jalnoren.plugins;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command runs this; the plain test run does not. It plays the Unity engine's
 * part: Robolectric starts the app from its manifest and an activity, and Unity's scripts call
 * PluginSystem on that activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        System.out.println("started app: " + activity.getApplication().getClass().getName());
        System.out.println("getVersionName: " + PluginSystem.getVersionName());
        System.out.println("getSystemModel: " + PluginSystem.getSystemModel());
        System.out.println("getDeviceInfoJson: " + PluginSystem.getDeviceInfoJson());
        PluginSystem.makeText("Hello from Unity", Toast.LENGTH_SHORT);
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
    }
}
