/*
 * Checks the key chain proxy's behaviour: plain and per-platform entries, the off switch read from
 * the app's prefs, the round trip through the shared file, and debug logging. All tests use the
 * one proxy instance, and the file path is the same one AKeyChain writes.
 */
package com.jalnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalnoren.utils.SDCardUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KeyChainProxyTest {

    private final KeyChainProxy proxy = KeyChainProxy.get();

    private static File keyChainFile() {
        return new File(SDCardUtil.getSDPATH() + "com.ralbetec.jalnoren/sharedspace/keychain.json");
    }

    @Test
    public void storesReadsRemovesAndLists() throws Exception {
        proxy.putExtra("name", "li");
        proxy.putExtra("level", "3");
        assertEquals("li", proxy.getExtra("name", "none"));
        // A key never put gives back the caller's default.
        assertEquals("none", proxy.getExtra("missing", "none"));

        proxy.removeKey("name");
        assertEquals("none", proxy.getExtra("name", "none"));
        // getAllData is the JSON text of every entry, so only "level" is left after the removal.
        JSONObject all = new JSONObject(proxy.getAllData());
        assertEquals(1, all.length());
        assertEquals("3", all.getString("level"));
    }

    @Test
    public void platformsKeepTheSameKeyApart() {
        // The same key under each platform constant is stored apart, so the four values do not
        // overwrite each other.
        proxy.platformPutExtra("score", "2d", KeyChainProxy.PLATFORM_GAME_2D);
        proxy.platformPutExtra("score", "3d", KeyChainProxy.PLATFORM_GAME_3D);
        proxy.platformPutExtra("score", "web", KeyChainProxy.PLATFORM_WEB);
        proxy.platformPutExtra("score", "app", KeyChainProxy.PLATFORM_APP);
        assertEquals("2d", proxy.platformGetExtra("score", "", KeyChainProxy.PLATFORM_GAME_2D));
        assertEquals("3d", proxy.platformGetExtra("score", "", KeyChainProxy.PLATFORM_GAME_3D));
        assertEquals("web", proxy.platformGetExtra("score", "", KeyChainProxy.PLATFORM_WEB));
        // A null or unknown platform falls back to the app platform's entry.
        assertEquals("app", proxy.platformGetExtra("score", "", null));
        assertEquals("app", proxy.platformGetExtra("score", "", "9"));

        proxy.platformRemoveKey("score", KeyChainProxy.PLATFORM_GAME_3D);
        assertEquals("gone", proxy.platformGetExtra("score", "gone", KeyChainProxy.PLATFORM_GAME_3D));
        assertEquals("2d", proxy.platformGetExtra("score", "", KeyChainProxy.PLATFORM_GAME_2D));
    }

    @Test
    public void switchedOffSkipsEveryCall() {
        proxy.putExtra("kept", "yes");
        // Sets "sharedspace_state" to "0" in the prefs file SpUtil reads; commit makes it visible
        // before the next call.
        App.get().getSharedPreferences("jalnoren", Context.MODE_PRIVATE).edit().putString("sharedspace_state", "0").commit();

        proxy.putExtra("new", "1");
        proxy.removeKey("kept");
        proxy.platformPutExtra("score", "1", KeyChainProxy.PLATFORM_WEB);
        assertEquals("def", proxy.getExtra("kept", "def"));
        assertEquals("def", proxy.platformGetExtra("score", "def", KeyChainProxy.PLATFORM_WEB));
        // When off, getAllData gives "" rather than "{}", and onStop writes no file.
        assertEquals("", proxy.getAllData());
        proxy.onStop();
        assertFalse(keyChainFile().exists());

        App.get().getSharedPreferences("jalnoren", Context.MODE_PRIVATE).edit().putString("sharedspace_state", "1").commit();
        // Switching back on finds the entry kept from before and nothing from the calls made while
        // off.
        assertEquals("yes", proxy.getExtra("kept", "def"));
        assertEquals("def", proxy.getExtra("new", "def"));
    }

    @Test
    public void lastsInTheSharedFileAndReadsOtherAppsChanges() throws Exception {
        proxy.putExtra("mine", "1");
        proxy.onStop();
        assertEquals("1", new JSONObject(new String(Files.readAllBytes(keyChainFile().toPath()), "UTF-8")).getString("mine"));

        // Overwrites the file as another app would; the reload drops "mine" because load replaces
        // the whole map.
        Files.write(keyChainFile().toPath(), "{\"theirs\":\"2\"}".getBytes("UTF-8"));
        proxy.onForeground();
        assertEquals("2", proxy.getExtra("theirs", ""));
        assertEquals("", proxy.getExtra("mine", ""));

        Files.write(keyChainFile().toPath(), "not json".getBytes("UTF-8"));
        proxy.onForeground();
        // Text that is not JSON reloads as an empty key chain.
        assertEquals("{}", proxy.getAllData());
    }

    @Test
    public void debugLogsWhatTheKeyChainSaves() {
        proxy.putExtra("a", "1");
        proxy.onStop();
        // Without debug, a successful save logs nothing under the AKeyChain tag.
        assertTrue(ShadowLog.getLogsForTag("====AKeyChain====").isEmpty());

        proxy.setDebug();
        proxy.onStop();
        // After setDebug the same save logs the saved JSON.
        assertTrue(ShadowLog.getLogsForTag("====AKeyChain====").get(0).msg.contains("\"a\":\"1\""));
    }
}
