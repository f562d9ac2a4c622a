/*
 * Builds paths under the external storage root and checks whether a path exists on disk.
 */
package com.jalnoren.utils;

import android.os.Environment;

import java.io.File;

public class SDCardUtil {

    /**
     * The external storage root, ending in "/".
     */
    public static String getSDPATH() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public static boolean checkFileExist(String path) {
        return new File(path).exists();
    }
}
