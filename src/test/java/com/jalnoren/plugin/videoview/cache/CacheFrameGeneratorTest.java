/*
 * Exercises the cache-frame generator with a shadowed metadata retriever. The tests cover which
 * movie it picks by locale, storage permission and file presence, and where it writes the first
 * frame, as a PNG named by the movie's MD5. They also cover when it counts, skips or gives up an
 * extraction. Each test rebuilds the singleton through create, and awaitComplete expects the
 * listener to be told exactly once. The attempts counter lives in the app's prefs under
 * CREATE_CACHE_FRAME_TIME1.
 */
package com.jalnoren.plugin.videoview.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.jalnoren.app.App;
import com.jalnoren.listeners.CreateCacheFrameListener;
import com.jalnoren.utils.SDCardUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CacheFrameGeneratorTest.StallingRetriever.class)
public class CacheFrameGeneratorTest {

    private static final String ASSET_MOVIE = "res/mov/jalnoren_start_zh.mp4";
    private static final String ATTEMPTS_KEY = "CREATE_CACHE_FRAME_TIME1";

    private final Locale locale = Locale.getDefault();
    private final Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
    private final AtomicInteger told = new AtomicInteger();
    private CountDownLatch complete;

    /**
     * Holds the frame extraction until the test lets it go, as a stalled decoder would.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class StallingRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static so the test can reach the shadow Robolectric creates; release left null lets
         * frames return at once.
         */
        static CountDownLatch stalled;
        static CountDownLatch release;

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            if (release != null) {
                // Signals the test that extraction has reached the decoder, then blocks that
                // worker thread until release opens.
                stalled.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return super.getFrameAtTime(timeUs, option);
        }
    }

    @Before
    public void setUp() {
        // Every file descriptor, as used when a movie is opened from assets, maps to the key
        // "asset-movie", so the 4x3 frame below is found for the asset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset-movie";
            }
        });
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("asset-movie"), 0, frame);
    }

    @After
    public void tearDown() {
        // Restores the locale and clears release so later tests do not stall in the shadow.
        Locale.setDefault(locale);
        StallingRetriever.release = null;
    }

    private CacheFrameGenerator create() throws Exception {
        // Clears the singleton through reflection so each call starts with fresh state.
        ReflectionHelpers.setStaticField(CacheFrameGenerator.class, "instance", null);
        CacheFrameGenerator generator = CacheFrameGenerator.getInstance();
        complete = new CountDownLatch(1);
        told.set(0);
        generator.createCacheFrame(new CreateCacheFrameListener() {
            @Override
            public void onCreateComplete() {
                told.incrementAndGet();
                complete.countDown();
            }
        });
        return generator;
    }

    private void awaitComplete() throws Exception {
        // Waits up to five seconds for the callback from the worker, then runs main-looper tasks
        // due within three seconds, so a late timeout that told the listener a second time would
        // fail the count of 1.
        assertTrue(complete.await(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, told.get());
    }

    private static File sdMovie(String name) {
        return new File(SDCardUtil.getSDPATH() + "com.ralbetec.jalnoren/mov/zh/" + name);
    }

    private static File cacheFile(byte[] movie) throws Exception {
        // Signum 1 reads the digest as positive and %032x restores leading zeros, so a digest
        // whose first byte is 10 still starts with "0a".
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(movie)));
        return new File(App.get().getExternalCacheDir() + "/cacheframe/" + md5 + ".png");
    }

    private static byte[] assetMovie() throws Exception {
        InputStream in = App.get().getAssets().open(ASSET_MOVIE);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return bytes;
    }

    private static int attempts() {
        return App.get().getSharedPreferences("jalnoren", Context.MODE_PRIVATE).getInt(ATTEMPTS_KEY, 0);
    }

    @Test
    public void findsTheMovie() throws Exception {
        CacheFrameGenerator generator = CacheFrameGenerator.getInstance();
        Locale.setDefault(Locale.ENGLISH);
        // An English locale has no movie, so the path is empty.
        assertEquals("", generator.getMovPath());
        Locale.setDefault(Locale.CHINESE);
        assertEquals(ASSET_MOVIE, generator.getMovPath());

        sdMovie("mov.mp4").getParentFile().mkdirs();
        sdMovie("mov.mp4").createNewFile();
        // The external movie is ignored until the storage permission is granted.
        assertEquals(ASSET_MOVIE, generator.getMovPath());
        shadowOf(App.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(sdMovie("mov.mp4").getPath(), generator.getMovPath());
        sdMovie("mov2.mp4").createNewFile();
        // Once it exists, mov2.mp4 is preferred over mov.mp4.
        assertEquals(sdMovie("mov2.mp4").getPath(), generator.getMovPath());
    }

    @Test
    public void cachesTheFirstFrameOfAnAssetOrExternalMovie() throws Exception {
        Locale.setDefault(Locale.CHINESE);
        CacheFrameGenerator generator = create();
        awaitComplete();
        assertTrue(cacheFile(assetMovie()).exists());
        assertEquals(4, generator.getCacheBitmap().getWidth());
        assertEquals(3, generator.getCacheBitmap().getHeight());

        shadowOf(App.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] movie = "external movie".getBytes("UTF-8");
        sdMovie("mov.mp4").getParentFile().mkdirs();
        Files.write(sdMovie("mov.mp4").toPath(), movie);
        // Registers a 6x5 frame under the external file's path, so the width shows which movie was
        // used.
        ShadowMediaMetadataRetriever.addFrame(sdMovie("mov.mp4").getPath(), 0, Bitmap.createBitmap(6, 5, Bitmap.Config.ARGB_8888));
        generator = create();
        awaitComplete();
        assertTrue(cacheFile(movie).exists());
        assertEquals(6, generator.getCacheBitmap().getWidth());
    }

    @Test
    public void skipsWhatItNeedNotExtract() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        create();
        awaitComplete();
        // Without a movie nothing is attempted, so the counter stays 0.
        assertEquals(0, attempts());

        Locale.setDefault(Locale.CHINESE);
        StallingRetriever.stalled = new CountDownLatch(1);
        StallingRetriever.release = new CountDownLatch(1);
        create();
        // Waits until the worker is held inside the decoder, before any callback.
        assertTrue(StallingRetriever.stalled.await(5, TimeUnit.SECONDS));
        assertEquals(0, told.get());
        // Advancing the main looper three seconds must tell the listener while extraction is still
        // held, and the attempt is already counted.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, told.get());
        assertEquals(1, attempts());
        StallingRetriever.release.countDown();
        StallingRetriever.release = null;

        File cache = cacheFile(assetMovie());
        // Polls up to five times 200 ms, one second in all, for the released worker to write the
        // PNG.
        for (int i = 0; i < 5 && !cache.exists(); i++) {
            Thread.sleep(200);
        }
        assertTrue(cache.exists());
        create();
        awaitComplete();
        // An existing cache file skips extraction, so the counter stays at 1.
        assertEquals(1, attempts());

        cache.delete();
        // At three attempts with no cache file, the generator gives up: no PNG is written and the
        // counter stays 3.
        App.get().getSharedPreferences("jalnoren", Context.MODE_PRIVATE).edit().putInt(ATTEMPTS_KEY, 3).commit();
        create();
        awaitComplete();
        assertFalse(cache.exists());
        assertEquals(3, attempts());
    }
}
