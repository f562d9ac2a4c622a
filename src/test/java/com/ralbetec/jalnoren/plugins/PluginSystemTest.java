/*
 * Robolectric tests for the static PluginSystem entry points. They cover starting installs,
 * launches, stores, media and shares either as intents or as am commands, reading and unpacking
 * assets, permission probes, dialogs and a toast, device facts, and a media scan request. setUp
 * makes a resumed activity the UnityPlayer.currentActivity, and the tests read what it started
 * through its shadow. The am route is switched by the cmd_start_activity preference and checked
 * through ShellCmdBuilder's last log line.
 */
package com.ralbetec.jalnoren.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioRecord;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginSystemTest {

    /**
     * Gives each test its own files for sharing, copying and unzipping, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Started intents are recorded on this activity's shadow, where nextStarted finds them.
        UnityPlayer.currentActivity = activity;
    }

    private Intent nextStarted() {
        // Removes and returns the oldest recorded intent, or null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void setCmdStartActivity(String value) {
        // The switch ShellCmdBuilder.isCmdStartActivity reads; "1" sends later starts through am,
        // and commit makes it visible at once.
        activity.getSharedPreferences("jalnoren", Context.MODE_PRIVATE).edit().putString("cmd_start_activity", value).commit();
    }

    /**
     * What the am stand-in printed for the last command, one argument a line.
     */
    private static String lastAmOutput() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShellCmdBuilder");
        // Takes the newest log line under that tag, the one execShellCmd writes after the process
        // ends, so each check sees the latest command.
        return logs.get(logs.size() - 1).msg;
    }

    private void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A bare PackageInfo is enough for the package manager to report the package installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void startsActivitiesByIntentOrByAmCommand() {
        PluginSystem.installApp("/sdcard/game.apk");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals(Uri.parse("file:///sdcard/game.apk"), intent.getData());
        // The installer name is the app's own package.
        assertEquals("com.ralbetec.jalnoren", intent.getStringExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME));

        PluginSystem.uninstallApp("com.example.game");
        assertEquals(Uri.parse("package:com.example.game"), nextStarted().getData());

        ComponentName game = new ComponentName("com.example.game", "com.example.game.MainActivity");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Registering the activity with a MAIN and LAUNCHER filter lets the package's launch
        // intent resolve to it.
        packageManager.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(game, launcher);
        PluginSystem.launchApp("com.example.game");
        intent = nextStarted();
        assertEquals(game, intent.getComponent());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with nothing else added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());

        PluginSystem.playMedia("sdcard/intro.mp4");
        intent = nextStarted();
        assertEquals(Uri.parse("file:///sdcard/intro.mp4"), intent.getData());
        assertEquals("video/mp4", intent.getType());

        PluginSystem.launchMarket("com.example.game");
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The generic store link is a market details URI with the package as id.
        assertEquals(Uri.parse("market://details?id=com.example.game"), intent.getData());

        PluginSystem.launchSamsungMarket("com.example.game");
        // Before the store's package is installed, the intent carries no component.
        assertNull(nextStarted().getComponent());
        installPackage("com.sec.android.app.samsungapps");
        PluginSystem.launchSamsungMarket("com.example.game");
        // Once that package is installed, the intent targets the store's own activity by class
        // name.
        assertEquals("com.sec.android.app.samsungapps.Main", nextStarted().getComponent().getClassName());
        installPackage("com.xiaomi.market");
        PluginSystem.launchXiaoMiMarket("com.example.game");
        assertEquals("com.xiaomi.market.ui.AppDetailActivity", nextStarted().getComponent().getClassName());

        setCmdStartActivity("1");
        PluginSystem.installApp("/sdcard/game.apk");
        // With the switch on, no intent is started; the command goes through am instead.
        assertNull(nextStarted());
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, 0x10000000, in decimal; the extras follow -f in the
        // order added, two booleans and then the installer name as a string.
        assertTrue(lastAmOutput().contains("\nstart\n-a\nandroid.intent.action.INSTALL_PACKAGE\n-d\nfile:///sdcard/game.apk\n-f\n268435456\n"
                + "--ez\nandroid.intent.extra.RETURN_RESULT\nfalse\n--ez\nandroid.intent.extra.NOT_UNKNOWN_SOURCE\ntrue\n"
                + "--es\nandroid.intent.extra.INSTALLER_PACKAGE_NAME\ncom.ralbetec.jalnoren\n"));
        PluginSystem.launchApp("com.example.game");
        // The launch command names the resolved activity as package/class after -n.
        assertTrue(lastAmOutput().contains("\n-n\ncom.example.game/com.example.game.MainActivity\n"));
        PluginSystem.launchXiaoMiMarket("com.example.game");
        // The vendor store command orders -d, -f and -n as ShellCmdBuilder builds them.
        assertTrue(lastAmOutput().contains("\n-d\nmarket://details?id=com.example.game\n-f\n268435456\n-n\ncom.xiaomi.market/com.xiaomi.market.ui.AppDetailActivity\n"));
        PluginSystem.launchMarket("com.example.game");
        // The generic store command ends after -f, with no component and no extras.
        assertTrue(lastAmOutput().endsWith("\n-d\nmarket://details?id=com.example.game\n-f\n268435456\n"));
    }

    @Test
    public void sharesTextOrAnImage() throws Exception {
        // An empty image path shares plain text only.
        PluginSystem.shareTo("hello big world", "");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("hello big world", intent.getStringExtra(Intent.EXTRA_TEXT));

        File image = folder.newFile("shot.jpg");
        PluginSystem.shareTo("look", image.getPath());
        intent = nextStarted();
        assertEquals("image/jpeg", intent.getType());
        // An existing .jpg is sent as a file URI stream with image/jpeg, and the text is kept.
        assertEquals(Uri.fromFile(image), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("look", intent.getStringExtra(Intent.EXTRA_TEXT));

        PluginSystem.shareTo("gone", folder.getRoot() + "/missing.png");
        intent = nextStarted();
        assertEquals("text/plain", intent.getType());
        // A path to no file falls back to a plain text share without a stream.
        assertNull(intent.getParcelableExtra(Intent.EXTRA_STREAM));

        setCmdStartActivity("1");
        PluginSystem.shareTo("hello big world", null);
        // The spaced text must reach am as a single argument, so it shows up whole on one line.
        assertTrue(lastAmOutput().contains("\n--es\nandroid.intent.extra.TEXT\nhello big world\n"));
    }

    @Test
    public void readsCopiesAndUnzipsAssets() throws Exception {
        assertArrayEquals("hello assets\n".getBytes("UTF-8"), PluginSystem.readFormAssetsFile("hello.txt"));
        // A missing asset reads as null, not an empty array.
        assertNull(PluginSystem.readFormAssetsFile("missing.txt"));

        File copy = new File(folder.getRoot(), "new/copy.txt");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), "an older and longer file\n".getBytes("UTF-8"));
        PluginSystem.copyAssetsFile("hello.txt", copy.getPath());
        // The copy must replace the longer old file completely, not just overwrite its start.
        assertEquals("hello assets\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        PluginSystem.unzipToFolder("folder.zip", folder.getRoot().getPath());
        // Entries keep their folder paths from the zip, under the target folder.
        assertEquals("inside zip\n", new String(Files.readAllBytes(new File(folder.getRoot(), "folder/sub/a.txt").toPath()), "UTF-8"));
    }

    /**
     * A microphone for the probe: Robolectric's own AudioRecord shadow gives a minimum buffer that
     * does not fit whole stereo frames, which a device never does.
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * Result that native_start gives; the default 0 equals AudioRecord.SUCCESS.
         */
        static int startResult;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // 4096 divides into whole frames, for example 1024 frames of four bytes for 16-bit
            // stereo.
            return 4096;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return startResult;
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void checksPermissions() {
        // With the default grants, both permission checks hold.
        assertTrue(PluginSystem.hasRecordPermissionAuthorization());
        assertTrue(PluginSystem.hasVideoAccessAuthorization());
        Microphone.startResult = AudioRecord.SUCCESS;
        assertTrue(PluginSystem.HasRecordPermission());
        Microphone.startResult = AudioRecord.ERROR;
        // The record probe must report failure when starting the microphone fails.
        assertFalse(PluginSystem.HasRecordPermission());

        // Robolectric grants its app every permission that the app's package requests.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.ralbetec.jalnoren");
        info.requestedPermissions = new String[]{Manifest.permission.CAMERA};
        // Requesting only CAMERA turns the record check off but keeps the video check.
        assertFalse(PluginSystem.hasRecordPermissionAuthorization());
        assertTrue(PluginSystem.hasVideoAccessAuthorization());
        info.requestedPermissions = new String[0];
        // With nothing requested, the video check fails too.
        assertFalse(PluginSystem.hasVideoAccessAuthorization());
    }

    @Test
    public void showsDialogsAndOneToast() throws Exception {
        PluginSystem.showAlertDialog("Quit?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the dialog and leaves the activity running; idleMainLooper
        // runs what the click posted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        PluginSystem.showAlertDialog("Quit?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button finishes the activity.
        assertTrue(activity.isFinishing());

        // Unity calls in from its own thread, which has no looper.
        ReflectionHelpers.setStaticField(PluginSystem.class, "toast", null);
        Thread unity = new Thread(new Runnable() {
            @Override
            public void run() {
                PluginSystem.makeText("one", Toast.LENGTH_SHORT);
            }
        });
        unity.start();
        unity.join();
        // Runs whatever the thread posted to the main looper, so the first toast is shown before
        // the second call.
        ShadowLooper.idleMainLooper();
        PluginSystem.makeText("two", Toast.LENGTH_LONG);
        List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
        assertEquals(2, shown.size());
        // Both entries are the same Toast object: later calls reuse it with new text and duration.
        assertTrue(shown.get(0) == shown.get(1));
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void tellsDeviceFacts() throws Exception {
        // Builds a WifiInfo through reflection with a fixed MAC and IP address and makes it the
        // Wi-Fi manager's connection info.
        WifiInfo wifiInfo = ReflectionHelpers.callConstructor(WifiInfo.class);
        shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55");
        ReflectionHelpers.callInstanceMethod(wifiInfo, "setInetAddress",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName("127.0.0.2")));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        assertEquals("02:11:22:33:44:55", PluginSystem.getMacAddress());
        assertEquals(0x0200007f, PluginSystem.getIpAddress());

        assertEquals("1.0", PluginSystem.getVersionName());
        String info = PluginSystem.getDeviceInfo();
        // Device info joins its fields with "|": MAC, version name, model, "android", release,
        // brand, then labelled fields starting with PRODUCT and BOARD.
        assertTrue(info.startsWith("02:11:22:33:44:55|1.0|" + Build.MODEL + "|android|" + Build.VERSION.RELEASE + "|"
                + Build.BRAND + "|PRODUCT " + Build.PRODUCT + "|BOARD "));
        // The string ends with the USER field and a trailing bar.
        assertTrue(info.endsWith("|USER " + Build.USER + "|"));

        JSONObject json = new JSONObject(PluginSystem.getDeviceInfoJson());
        // Exactly seven keys; "mask" carries the MAC address and "all" the whole pipe string.
        assertEquals(7, json.length());
        assertEquals("02:11:22:33:44:55", json.getString("mask"));
        assertEquals("1.0", json.getString("version"));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Resolution is width and height in pixels joined by a comma.
        assertEquals(metrics.widthPixels + "," + metrics.heightPixels, json.getString("resolution"));
        assertEquals(Build.MODEL, json.getString("model"));
        assertEquals("android", json.getString("system"));
        assertEquals(Build.VERSION.RELEASE, json.getString("systemVersion"));
        assertEquals(info, json.getString("all"));

        assertFalse(PluginSystem.isTablet(RuntimeEnvironment.getApplication()));
        // Adding the large screen qualifier makes the device count as a tablet.
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(PluginSystem.isTablet(RuntimeEnvironment.getApplication()));
        // The app's own package is installed under Robolectric, so it serves as the positive case.
        assertTrue(PluginSystem.isAppInstalled("com.ralbetec.jalnoren"));
        assertFalse(PluginSystem.isAppInstalled("com.example.none"));
        assertEquals(Build.VERSION.SDK_INT, PluginSystem.getSDKVersion());
        assertEquals(Build.MODEL, PluginSystem.getSystemModel());
    }

    @Test
    public void asksTheMediaScannerForAnImage() {
        PluginSystem.insertImageToMedia("/sdcard/shot.png", "shot", "");
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast, since others may have been sent earlier.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The scan request carries the image path as a file URI.
        assertEquals(Uri.parse("file:///sdcard/shot.png"), scan.getData());
    }
}
