/*
 * Gives Unity scripts static access to Android features through the current UnityPlayer activity:
 * permission checks, dialogs and toasts, launching, installing and removing other packages, store
 * pages, media playback, sharing, asset copying and unzipping, and device and network details.
 * Most launch methods branch on ShellCmdBuilder.isCmdStartActivity(). When it is true, they pass
 * the same action, flags, data URI, extras and component through the ShellCmdBuilder chain and
 * finish with execShellCmd. Otherwise they build an Intent and call startActivity. Methods that
 * use UnityPlayer.currentActivity read it at call time, so an activity must be current when they
 * are called. The only state kept between calls is the cached Toast.
 */
package com.ralbetec.jalnoren.plugins;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jalnoren.utils.ShellCmdBuilder;
import com.jalnoren.utils.StringUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class directly rather than an instance.
 */
public class PluginSystem {

    /**
     * Toast shared by every makeText call; it stays null until the first call and is reused
     * afterwards.
     */
    private static Toast toast;
    private static long lastCheckTime = -1;
    
    /**
     * Asks the package manager whether this app's own package holds the permission string that
     * StringUtil.getPermission returns for RECORD_AUDIO. This reads the grant state only; unlike
     * HasRecordPermission, it opens no microphone.
     */
    public static boolean hasRecordPermissionAuthorization() {
        return UnityPlayer.currentActivity.getPackageManager().checkPermission(StringUtil.getPermission("RECORD_AUDIO"), UnityPlayer.currentActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Same grant-state check as the record check, using the permission string for CAMERA.
     */
    public static boolean hasVideoAccessAuthorization() {
        return UnityPlayer.currentActivity.getPackageManager().checkPermission(StringUtil.getPermission("CAMERA"), UnityPlayer.currentActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static int getSDKVersion(){
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Shows a confirm dialog with the platform's yes/no labels. Yes finishes the current activity;
     * no only dismisses the dialog.
     */
    public static void showAlertDialog(String title){
        showAlertDialog(title,UnityPlayer.currentActivity.getText(android.R.string.yes), UnityPlayer.currentActivity.getText(android.R.string.no), new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                UnityPlayer.currentActivity.finish();
            }});
    }

    public static void showAlertDialog(final String title, final CharSequence positiveText, final CharSequence negativeText, final android.view.View.OnClickListener listener) {
        // The dialog is built inside runOnUiThread because dialogs need the UI thread and Unity
        // may call in from its own thread. The method therefore returns before the dialog appears.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(positiveText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The wrapped listener is a View.OnClickListener, so it is handed
                                // null as its view. With a null listener, the positive button only
                                // dismisses the dialog.
                                if(listener != null) listener.onClick(null);
                            }
                        })
                .setNegativeButton(negativeText, null)
                .show();
            }
        });
    }

    public static boolean isAppInstalled(String pkgName){
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        PackageInfo info = null;
        // getPackageInfo throws NameNotFoundException for a package that isn't installed. The
        // empty catch leaves info null, which the check below turns into false.
        try {
            info = pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (info == null) { // not installed
            return false;
        } else {
            return true;
        }
    }

    public static void installApp(String apkPath){
        if(ShellCmdBuilder.isCmdStartActivity()) {
            ShellCmdBuilder.get().setAction(Intent.ACTION_INSTALL_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataUri(Uri.parse("file://"+apkPath).toString()).addParam(Intent.EXTRA_RETURN_RESULT, false).addParam(Intent.EXTRA_NOT_UNKNOWN_SOURCE,true).addParam(Intent.EXTRA_INSTALLER_PACKAGE_NAME, UnityPlayer.currentActivity.getApplicationInfo().packageName).execShellCmd();
        } else {
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(Uri.parse("file://"+apkPath));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE,true);
            intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, UnityPlayer.currentActivity.getApplicationInfo().packageName);
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    public static void uninstallApp(String pkgName){
        // The target is given as a package: URI; for example, com.example.app becomes
        // package:com.example.app.
        if(ShellCmdBuilder.isCmdStartActivity()) {
            ShellCmdBuilder.get().setAction(Intent.ACTION_UNINSTALL_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataUri(Uri.parse("package:"+pkgName).toString()).addParam(Intent.EXTRA_RETURN_RESULT, false).execShellCmd();
        } else {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:"+pkgName));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    public static void launchApp(String package_name) {
        // The package manager's launch intent supplies the activity to open. The shell branch
        // keeps only that intent's class name and pairs it with the given package name.
        Intent intent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(package_name);
        if(ShellCmdBuilder.isCmdStartActivity()) {
            ComponentName cn = intent.getComponent();
            ShellCmdBuilder.get().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(package_name, cn.getClassName()).execShellCmd();
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    // 打开应用市场详情页
    private static void openMarketDetails(String pkgName){

        if(ShellCmdBuilder.isCmdStartActivity()) {
            ShellCmdBuilder.get().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataUri(Uri.parse("market://details?id="+pkgName).toString()).execShellCmd();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkgName));
            UnityPlayer.currentActivity.startActivity(intent);
        }

    }

    /**
     * Public entry for the generic store page; it only delegates to the private helper.
     */
    public static void launchMarket(String pkgName){
        openMarketDetails(pkgName);
    }

    public static void launchSamsungMarket(String pkgName){
        if(ShellCmdBuilder.isCmdStartActivity()) {
            if(isAppInstalled("com.sec.android.app.samsungapps")) {
                ShellCmdBuilder.get().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataUri(Uri.parse("market://details?id="+pkgName).toString()).setComponent("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main").execShellCmd();
            } else {
                ShellCmdBuilder.get().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataUri(Uri.parse("market://details?id="+pkgName).toString()).execShellCmd();
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkgName));
            if(isAppInstalled("com.sec.android.app.samsungapps")){
                intent.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
            }
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    public static void launchXiaoMiMarket(String pkgName){
        if(ShellCmdBuilder.isCmdStartActivity()) {
            if(isAppInstalled("com.xiaomi.market")) {
                ShellCmdBuilder.get().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataUri(Uri.parse("market://details?id="+pkgName).toString()).setComponent("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity").execShellCmd();
            } else {
                ShellCmdBuilder.get().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataUri(Uri.parse("market://details?id="+pkgName).toString()).execShellCmd();
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkgName));
            if(isAppInstalled("com.xiaomi.market")){
                intent.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity");
            }
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    /**
     * Returns the Wi-Fi address in the packed int form that WifiInfo gives, so callers must unpack
     * its four bytes themselves.
     */
    public static int getIpAddress() {
        WifiManager wifiManager = (WifiManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getIpAddress();
    }

    /**
     * Read from the current Wi-Fi connection info. getDeviceInfo and getDeviceInfoJson both start
     * from this value.
     */
    public static String getMacAddress() {
        WifiManager wifiManager = (WifiManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    public static void playMedia(String videoPath) {
        if(ShellCmdBuilder.isCmdStartActivity()) {
            ShellCmdBuilder.get().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataUri(Uri.parse("file:///"+videoPath).toString()).setMimeType("video/mp4").execShellCmd();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file:///"+videoPath);
            intent.setDataAndType(uri, "video/mp4");
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    /**
     * Sizes the buffer from available() on the asset stream, fills it with a single read, and
     * returns it. Returns null when the asset can't be opened or read.
     */
    public static byte[] readFormAssetsFile(String fileName) {
        try {
            InputStream is = UnityPlayer.currentActivity.getAssets().open(fileName);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void copyAssetsFile(String assetsFile, String filePath) {
        // The parent folder is everything before the last '/'; for example, /data/x/a.db gives
        // /data/x. A path with no '/' makes lastIndexOf return -1, and substring then throws
        // before the try block.
        String newPath = filePath.substring(0, filePath.lastIndexOf("/"));
        File ff = new File( newPath );
        // A folder that can't be created is only logged. The copy is still attempted, and opening
        // the output then fails into the catch below.
        if( !ff.exists() && !ff.mkdirs() )
        {
            Log.e("--CopyAssets--","cannot create directory.");
        }
        try {
            File file = new File(filePath);
            // Any existing file is removed before the asset is written in its place.
            if(file.exists())
            {
                file.delete();
            }
            InputStream myInput = UnityPlayer.currentActivity.getAssets().open(assetsFile);
            OutputStream myOutput = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns 0 or less.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            System.out.println("write file"+assetsFile);
            myInput.close();
            myOutput.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the zip asset's entries in stream order and writes each one to desFolder + separator +
     * entry name. Unlike the other asset helpers, it lets every exception reach the caller.
     */
    public static void unzipToFolder(String assetName, String desFolder) throws Exception {
        InputStream inputStream = UnityPlayer.currentActivity.getAssets().open(assetName);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = null;
        while ((zipEntry = zipInputStream.getNextEntry())!= null){
            String fileName  = zipEntry.getName();
            if (zipEntry.isDirectory()){
                // Directory entry names end in '/', which is trimmed before mkdirs. For example,
                // img/ becomes desFolder/img.
                fileName = fileName.substring(0,fileName.length()-1);
                File fileDir = new File(desFolder + File.separator + fileName);
                fileDir.mkdirs();
            }else {
                File target = new File(desFolder + File.separator + fileName);
                // createNewFile makes no parent folders. A file entry whose folder did not come
                // from an earlier directory entry therefore fails here with an IOException.
                target.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(target);
                byte[] bytes = new byte[1024];
                int n = 0;
                // read returns -1 at the end of the current entry, not the whole archive, so this
                // loop copies exactly one entry.
                while ((n = zipInputStream.read(bytes)) != -1){
                    fileOutputStream.write(bytes,0,n);
                    fileOutputStream.flush();
                }
                fileOutputStream.close();
            }
        }
        zipInputStream.close();
    }

    public static void shareTo(String text, String imgPath)
    {
        // The intent is only started at the bottom when no shell branch has returned early.
        Intent intent = new Intent(Intent.ACTION_SEND);

        String mimeType = "text/plain";
        // Handles three cases. A null or empty imgPath shares text only. A path naming an existing
        // regular file shares that file plus the text. Any other path falls back to text only.
        if (imgPath == null || imgPath.equals("")) {
            if(ShellCmdBuilder.isCmdStartActivity()) {
                ShellCmdBuilder.get().setAction(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addParam(Intent.EXTRA_TEXT, text).setMimeType(mimeType).execShellCmd();
                return;
            }
            intent.setType(mimeType);
        } else {
            File file = new File(imgPath);
            // The type is the text after the last '.'. For example, pic.png gives image/png, and
            // photo.jpg is mapped to image/jpeg. With no '.', lastIndexOf is -1, so the whole path
            // becomes the subtype.
            String type = imgPath.substring(imgPath.lastIndexOf(".")+1,imgPath.length());
            mimeType = "jpg".equals(type) ? "image/jpeg" : "image/" + type;
            System.out.println(" imgPath   " + imgPath);
            System.out.println(" exists   " + file.exists());
            System.out.println(" isFile   "+ file.isFile());
            if (file != null && file.exists() && file.isFile()) {
                intent.setType(mimeType);
                Uri u = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, u);

                if(ShellCmdBuilder.isCmdStartActivity()) {
                    // The shell branch passes the file URI as the data URI, whereas the Intent
                    // branch puts it in EXTRA_STREAM.
                    ShellCmdBuilder.get().setAction(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setDataUri(u.toString()).addParam(Intent.EXTRA_TEXT, text).setMimeType(mimeType).execShellCmd();
                    return;
                }
            } else {
                intent.setType("text/plain");
                if(ShellCmdBuilder.isCmdStartActivity()) {
                    ShellCmdBuilder.get().setAction(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addParam(Intent.EXTRA_TEXT, text).setMimeType("text/plain").execShellCmd();
                    return;
                }
            }
        }
        // Shared tail for the Intent path: adds the text and starts the chooser-less send in a new
        // task.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static String getVersionName(){
        // Starts as an empty string, which is returned when this app's own package lookup fails.
        String versionName = "";
        try {
            versionName = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getDeviceInfo(){
        // Builds a pipe-separated string. It begins with six unlabeled fields: MAC, app version,
        // model, the literal android, OS release and brand. Many Build fields follow as 'NAME
        // value', each ending in '|', so the result ends with a separator and repeats some values.
        StringBuilder builder = new StringBuilder();

        builder.append(getMacAddress()).append("|");
        builder.append(getVersionName()).append("|");
        builder.append(android.os.Build.MODEL).append("|android|");
        builder.append(android.os.Build.VERSION.RELEASE).append("|");
        builder.append(android.os.Build.BRAND).append("|");

        builder.append("PRODUCT ").append(android.os.Build.PRODUCT).append("|");
        builder.append("BOARD ").append(android.os.Build.BOARD).append("|");
        builder.append("BOOTLOADER ").append(android.os.Build.BOOTLOADER).append("|");
        builder.append("BRAND ").append(android.os.Build.BRAND).append("|");
        builder.append("CPU_ABI ").append(android.os.Build.CPU_ABI).append("|");
        builder.append("CPU_ABI2 ").append(android.os.Build.CPU_ABI2).append("|");
        builder.append("DEVICE ").append(android.os.Build.DEVICE).append("|");
        builder.append("DISPLAY ").append(android.os.Build.DISPLAY).append("|");
        builder.append("FINGERPRINT ").append(android.os.Build.FINGERPRINT).append("|");
        builder.append("HARDWARE ").append(android.os.Build.HARDWARE).append("|");
        builder.append("HOST ").append(android.os.Build.HOST).append("|");
        builder.append("ID ").append(android.os.Build.ID).append("|");
        builder.append("MANUFACTURER ").append(android.os.Build.MANUFACTURER).append("|");
        builder.append("MODEL ").append(android.os.Build.MODEL).append("|");
        builder.append("PRODUCT ").append(android.os.Build.PRODUCT).append("|");
        builder.append("RADIO ").append(android.os.Build.RADIO).append("|");
        builder.append("SERIAL ").append(android.os.Build.SERIAL).append("|");
        builder.append("TAGS ").append(android.os.Build.TAGS).append("|");
        builder.append("TIME ").append(android.os.Build.TIME).append("|");
        builder.append("TYPE ").append(android.os.Build.TYPE).append("|");
        builder.append("USER ").append(android.os.Build.USER).append("|");
        return builder.toString();
    }

    public static String getDeviceInfoJson(){
        String macAddress = getMacAddress();
        String version = getVersionName();
        String model = android.os.Build.MODEL;
        String system = "android";
        String systemVersion = android.os.Build.VERSION.RELEASE;
        // Resolution is the default display's width and height in pixels, joined by a comma, e.g.
        // 1080,1920.
        String resolution = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getWidth()+","+UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getHeight();
        String all = getDeviceInfo();

        JSONObject json = new JSONObject();
        try {
            // The MAC is stored under the key mask. The all key carries the whole getDeviceInfo
            // string, so model, version and MAC appear twice in the JSON.
            json.put("mask", macAddress);
            json.put("model", model);
            json.put("version", version);
            json.put("system", system);
            json.put("systemVersion", systemVersion);
            json.put("resolution", resolution);
            json.put("all", all);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Keeps one Toast and rewrites its text and duration, so a new message replaces the visible
     * one instead of queueing behind it. The Toast stays tied to the activity current at the first
     * call. Like the dialog, it is made on the UI thread because Unity may call in from a non-UI
     * thread.
     */
    public static void makeText(final String msg, final int length){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (toast == null) {
                    // The Toast is created with whichever activity is current on the first call;
                    // length is handed straight to Toast, as with Toast.LENGTH_SHORT or
                    // LENGTH_LONG.
                    toast = Toast.makeText(UnityPlayer.currentActivity, msg, length);
                } else {
                    toast.setText(msg);
                    toast.setDuration(length);
                }
                toast.show();
            }
        });
    }

    public static void insertImageToMedia(String path, String name, String desc){
        UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+path)));
    }

    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits and compares them. The size constants rise from SMALL
        // through XLARGE, so LARGE and XLARGE count as tablet while SMALL and NORMAL don't.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /*获取麦克风权限*/
    public static boolean HasRecordPermission() {

        int frequency = 44100;
        int channelConfiguration = AudioFormat.CHANNEL_IN_STEREO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

        // 检测是否有录音权限
        int buffersize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        // Unlike the checkPermission helpers, this actually opens the microphone, at 44100 Hz
        // stereo 16-bit PCM with the minimum buffer size.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, buffersize);

        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Checking the state after the try catches both a thrown IllegalStateException and a start
        // that fails silently. Either way, the recorder is released and false is returned.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            return false;
        }
        // On success the recorder is stopped and released as well, so the microphone is freed in
        // both outcomes.
        audioRecord.stop();
        audioRecord.release();

        return true;
    }

    public static String getSystemModel() {
        // Returns the same Build.MODEL value that the device-info methods report.
        return android.os.Build.MODEL;
    }
}
