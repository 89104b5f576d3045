/*
 * Decides which runtime Bluetooth permissions to ask for on the running Android version, and
 * checks whether every permission in a given set is granted; the Bluetooth fragment gets its array
 * from getRequiredBTPermissions and passes the same array to isPermissionOk.
 */
package com.braredex.client.settings.print.bt;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    /**
     * Returns true only if every permission is granted, so an empty array gives true and nothing
     * blocks.
     */
    static public boolean isPermissionOk(Context context, String[] permissions) {
        for (String p : permissions) {
            if (!testPermission(context, p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * On S and later the connect and scan permissions are needed; before S, fine location is
     * needed only when alternativePermission is true, and false gives an empty array.
     */
    static public String[] getRequiredBTPermissions(boolean alternativePermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
            return permissions;
        } else {
            if (alternativePermission) {
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                return permissions;
            } else {
                return new String[0];
            }
        }
    }


    static private boolean testPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
