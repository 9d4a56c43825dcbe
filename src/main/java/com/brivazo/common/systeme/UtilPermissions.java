/*
 * Reports whether every listed runtime permission is granted. It returns true below Android M,
 * where permissions are granted at install, and also when context or permissions is null.
 */
package com.brivazo.common.systeme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class UtilPermissions {

    public static boolean hasPermissions(Context context, String... permissions) {
        // permission accordée pour le système android < M
        boolean hasPermissions = true;
        // The first denied permission ends the loop with false; an empty list returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = false;
                    break;
                }
            }
        }
        return hasPermissions;
    }
}
