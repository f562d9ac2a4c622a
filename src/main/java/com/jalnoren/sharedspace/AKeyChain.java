/*
 * Keeps the shared-space entries as one JSONObject, guarded by the instance lock through
 * synchronized methods, and mirrors it to a single file. load replaces the whole in-memory object
 * with the file's content and save writes the whole object back, so entries put since the last
 * save are lost if load runs first. The app lifecycle sets the order: init loads once, onStop
 * saves, and onForeground loads again.
 */
package com.jalnoren.sharedspace;

import android.app.Application;

import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.SDCardUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Key-value store of the shared space: the entries live in memory and in one JSON file on external
 * storage, which the platform's other apps and games read and write too.
 */
public class AKeyChain {

    private static final String TAG = "====AKeyChain====";
    private static final AKeyChain instance = new AKeyChain();

    /**
     * Replaced wholesale by load, never merged.
     */
    private JSONObject data = new JSONObject();
    /**
     * Only widens logging; no call turns it off again.
     */
    private boolean debug;

    private AKeyChain() {
    }

    public static AKeyChain get() {
        return instance;
    }

    private static File getFile() {
        return new File(SDCardUtil.getSDPATH() + "com.ralbetec.jalnoren/sharedspace/keychain.json");
    }

    /**
     * The application argument is not used.
     */
    public synchronized void init(Application application) {
        load();
    }

    /**
     * 退到后台时写入文件
     */
    public synchronized void onStop() {
        save();
    }

    /**
     * 回到前台时重新读取文件，其他应用可能已经修改过
     */
    public synchronized void onForeground() {
        load();
    }

    public synchronized void putExtra(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            LogUtil.e(TAG, "putExtra()-->" + e);
        }
    }

    public synchronized String getExtra(String key, String defaultValue) {
        // has is checked first because optString returns "" for an absent key, which would hide
        // the default.
        return data.has(key) ? data.optString(key) : defaultValue;
    }

    public synchronized void removeKey(String key) {
        data.remove(key);
    }

    public synchronized String getAllData() {
        return data.toString();
    }

    public synchronized void setDebug() {
        debug = true;
    }

    /**
     * A missing or unreadable file is an empty key chain.
     */
    private void load() {
        File file = getFile();
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Invalid JSON throws here and lands in the catch, so a corrupt file also reads as
            // empty.
            data = new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            data = new JSONObject();
            if (debug) LogUtil.e(TAG, "load()-->" + file + "  " + e);
        }
        if (debug) LogUtil.e(TAG, "load()-->" + data);
    }

    private void save() {
        File file = getFile();
        try {
            // If the folders cannot be made, the FileOutputStream below throws and the failure is
            // only logged.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (debug) LogUtil.e(TAG, "save()-->" + data);
        } catch (IOException e) {
            // Save failures are logged even without debug, unlike load failures.
            LogUtil.e(TAG, "save()-->" + file + "  " + e);
        }
    }
}
