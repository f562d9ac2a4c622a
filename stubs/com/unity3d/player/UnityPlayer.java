package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here: it only holds the running
 * activity that Unity sets and PluginSystem's static calls use. The example or a test sets it.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
