/*
 * File helpers: MD5 fingerprints of streams or files as 32 lower-case hex digits, existence
 * checks, and PNG export of a bitmap. Hashing reports failure as "" and a log line, while savePNG
 * lets IOException through to the caller.
 */
package com.jalnoren.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BBFileUtil {

    /**
     * MD5 of the stream's content as lower-case hex, "" when it cannot be read. Closes the stream.
     */
    public static String getInputStreamMD5(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x on a byte prints its unsigned value, so -1 becomes "ff" and 10 becomes
                // "0a", always two digits.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.e("getInputStreamMD5: " + e);
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LogUtil.e("getInputStreamMD5: " + e);
            }
        }
    }

    public static String getFileMD5(File file) {
        try {
            // A missing file throws FileNotFoundException, caught here as an IOException, giving
            // "".
            return getInputStreamMD5(new FileInputStream(file));
        } catch (IOException e) {
            LogUtil.e("getFileMD5: " + e);
            return "";
        }
    }

    public static boolean checkFile(String path) {
        return new File(path).exists();
    }

    /**
     * Writes the bitmap as PNG, making the parent folders first.
     */
    public static void savePNG(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        // The path must include a folder, since getParentFile is null for a bare file name.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
