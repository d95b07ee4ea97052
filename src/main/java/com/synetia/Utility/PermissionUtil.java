/*
 * Static checks of runtime permission state. One reads a permission-request result array; the
 * others query the context for Bluetooth and location grants, with rules that depend on the
 * Android version. The class is abstract and holds no state, so it is used only through its static
 * methods.
 */
package com.synetia.Utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionUtil {
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as not granted, as does any single denied entry.
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean isBluetoothGranted(Context ctx) {
        // Before Android 12 BLUETOOTH_CONNECT and BLUETOOTH_SCAN are not runtime permissions, so
        // there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        // From Android 12 both CONNECT and SCAN must be granted; if either is missing the result
        // is false.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    public static boolean isLocationGranted(Context ctx) {
        boolean coarseGranted = false;
        boolean fineGranted = false;
        // Starts as granted because background location is a separate permission only from Android
        // 10.
        boolean backgroundGranted = true;
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            coarseGranted = true;
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fineGranted = true;
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            backgroundGranted = false;
        }
        // Example: fine granted and background denied on Android 10 gives false; coarse only on
        // Android 9 gives true.
        return (coarseGranted || fineGranted) && backgroundGranted;
    }
}
