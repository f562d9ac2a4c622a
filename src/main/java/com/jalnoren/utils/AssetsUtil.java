/*
 * Tests whether an asset exists by opening and closing it; any IOException counts as absent.
 */
package com.jalnoren.utils;

import android.content.Context;

import java.io.IOException;

public class AssetsUtil {

    public static boolean checkFileExist(Context context, String assetPath) {
        try {
            context.getAssets().open(assetPath).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
