/*
 * Asks the package manager whether this process's own pid and uid hold a permission; App.onCreate
 * must have run first.
 */
package com.jalnoren.utils.permissionsutils;

import android.content.pm.PackageManager;
import android.os.Process;

import com.jalnoren.app.App;

public class PermissionUtil {

    /**
     * Whether the app holds the permission now.
     */
    public static boolean hasPermission(String permission) {
        return App.get().checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
