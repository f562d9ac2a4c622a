/*
 * Drives a real activity through stop and start to check that the app's lifecycle counter saves
 * and then reloads the shared key chain file.
 */
package com.jalnoren.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.jalnoren.utils.SDCardUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void backgroundSavesTheKeyChainAndForegroundReloadsIt() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        KeyChainProxy.get().putExtra("coins", "42");

        // Stopping the only activity drops the started count to zero, which saves the file.
        controller.pause().stop();
        File file = new File(SDCardUtil.getSDPATH() + "com.ralbetec.jalnoren/sharedspace/keychain.json");
        assertEquals("42", new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getString("coins"));

        // Overwrites the file as another app would; the restart then reloads it, replacing "42"
        // with "7".
        Files.write(file.toPath(), "{\"coins\":\"7\"}".getBytes("UTF-8"));
        controller.start();
        assertEquals("7", KeyChainProxy.get().getExtra("coins", ""));
    }
}
