/*
 * Runs on a background thread to find the startup video, preferring an SD-card copy and falling
 * back to a bundled asset. It hashes the video's contents to name a PNG in the external cache's
 * "cacheframe" folder, and when that PNG is missing it extracts the first sync frame and saves it.
 * A three-second delayed task always notifies the listener and increments an attempt counter keyed
 * by version code. This releases the caller even if extraction stalls, and stops further attempts
 * once three are counted. getCacheBitmap reads the PNG back from the cachePath set by the last
 * run.
 */
package com.jalnoren.plugin.videoview.cache;

import android.Manifest;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.listeners.CreateCacheFrameListener;
import com.jalnoren.managers.ThreadManager;
import com.jalnoren.utils.AssetsUtil;
import com.jalnoren.utils.BBFileUtil;
import com.jalnoren.utils.BitmapUtil;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.SDCardUtil;
import com.jalnoren.utils.SpUtil;
import com.jalnoren.utils.UIUtil;
import com.jalnoren.utils.permissionsutils.PermissionUtil;

import java.io.File;

public class CacheFrameGenerator {

    private boolean fromAssets;
    private String cachePath;
    private static final String TAG = "处理缓存帧";
    private static CacheFrameGenerator instance;
    /**
     * Guards notifyComplete so the listener fires at most once, although the timeout task, the
     * finished extraction and the error path can each call it.
     */
    private boolean notified;
    private static final int MAX_FRAME_TIMES = 3;
    private static final String FRAME_TIME_KEY = "CREATE_CACHE_FRAME_TIME";

    public static CacheFrameGenerator getInstance() {
        if (instance == null) {
            synchronized (CacheFrameGenerator.class) {
                // Created lazily on first request.
                instance = new CacheFrameGenerator();
            }
        }
        return instance;
    }

    /**
     * 创建缓存帧
     */
    public void createCacheFrame(final CreateCacheFrameListener listener) {

        ThreadManager.getInstance().run(new Runnable() {
            @Override
            public void run() {
                try {
                    String movPath = getMovPath();
                    // An empty path means neither an SD-card nor an asset video exists, so this
                    // completes directly without going through notifyComplete.
                    if (TextUtils.isEmpty(movPath) && listener != null) {
                        listener.onCreateComplete();
                        return;
                    }
                    LogUtil.e(TAG, "获取md5开始");
                    String fileMD5;

                    // getMovPath returns asset paths relative and starting with "res", while
                    // SD-card paths are absolute.
                    if (movPath.startsWith("res")) {
                        fromAssets = true;
                        fileMD5 = BBFileUtil.getInputStreamMD5(App.get().getAssets().open(movPath));
                    } else {
                        fromAssets = false;
                        fileMD5 = BBFileUtil.getFileMD5(new File(movPath));

                    }
                    LogUtil.e(TAG, "获取md5结束");
                    if (listener != null && TextUtils.isEmpty(fileMD5)) {
                        notifyComplete(listener);
                        return;
                    }

                    // Naming by content MD5 means an unchanged video reuses its PNG, while a
                    // replaced video gets a new file.
                    cachePath = App.get().getExternalCacheDir() + "/cacheframe/" + fileMD5 + ".png";
                    // Extraction is skipped when the PNG already exists or three attempts are
                    // already counted for this version code.
                    if (listener != null && (BBFileUtil.checkFile(cachePath) || hasExceededMaxTimes())) {
                        notifyComplete(listener);
                        return;
                    }

                    extractFrame(listener, movPath);
                } catch (Exception e) {
                    // Any failure, such as an unreadable asset, still notifies so the caller is
                    // not left waiting.
                    e.printStackTrace();
                    notifyComplete(listener);
                }
            }
        });

    }

    private boolean hasExceededMaxTimes() {
        // Including the version code in the key restarts the count from 0 after an update.
        return SpUtil.getInt(FRAME_TIME_KEY + App.getAppInfo().getVersionCode(), 0) >= MAX_FRAME_TIMES;
    }

    /**
     * 提取缓存帧
     */
    private void extractFrame(final CreateCacheFrameListener listener, String movPath) throws Exception {

        // Runs 3000 ms later whether or not extraction finished, so every attempt is counted,
        // successful ones included.
        UIUtil.postTaskDelay(new Runnable() {
            @Override
            public void run() {
                String frameTimeKey = FRAME_TIME_KEY + App.getAppInfo().getVersionCode();
                int frameTimes = SpUtil.getInt(frameTimeKey, 0);
                if (frameTimes < MAX_FRAME_TIMES) {
                    SpUtil.putInt(frameTimeKey, frameTimes + 1);
                }
                notifyComplete(listener);
            }
        }, 3 * 1000);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (fromAssets) {
            LogUtil.e("assets = " + movPath);
            AssetFileDescriptor assetFileDescriptor = App.get().getAssets().openFd(movPath);
            retriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            // The descriptor is closed once the retriever has been given its data source.
            assetFileDescriptor.close();
        } else {
            LogUtil.e("sdcard = " + movPath);
            retriever.setDataSource(movPath);
        }
        // Time 0 with OPTION_CLOSEST_SYNC picks the sync frame nearest the start of the video.
        Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        retriever.release();
        BBFileUtil.savePNG(bitmap, cachePath);
        // If the timeout has already fired, this call does nothing.
        notifyComplete(listener);
    }


    private synchronized void notifyComplete(CreateCacheFrameListener listener) {
        if (listener != null && !notified) {
            notified = true;
            listener.onCreateComplete();
        }
    }

    public String getMovPath() {
        String moviePath = "";
        String language = UIUtil.getLanguage();
        // SD-card copies are checked only with write-storage permission, trying mov2.mp4 before
        // mov.mp4 under the language folder.
        if (PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            String movPath = SDCardUtil.getSDPATH() + "com.ralbetec.jalnoren/mov/" + language + "/mov.mp4";
            String movPath2 = SDCardUtil.getSDPATH() + "com.ralbetec.jalnoren/mov/" + language + "/mov2.mp4";

            if (SDCardUtil.checkFileExist(movPath2)) {
                return movPath2;
            } else if (SDCardUtil.checkFileExist(movPath)) {
                return movPath;
            }

        }
        // The Chinese asset is used for "zh" only if it exists; otherwise the English asset is
        // used, and an empty string is returned when neither exists.
        if (TextUtils.equals("zh", language) && AssetsUtil.checkFileExist(App.get(), "res/mov/jalnoren_start_zh.mp4")) {
            moviePath = "res/mov/jalnoren_start_zh.mp4";
        } else if (AssetsUtil.checkFileExist(App.get(), "res/mov/jalnoren_start_en.mp4")) {
            moviePath = "res/mov/jalnoren_start_en.mp4";
        }
        return moviePath;
    }


    public Bitmap getCacheBitmap() {
        // Stays empty until a createCacheFrame run has computed the path.
        if (TextUtils.isEmpty(cachePath)) {
            return null;
        }
        return BitmapUtil.getBitmapFromPath(cachePath);
    }
}
