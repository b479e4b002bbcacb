/*
 * Lists the permissions that the app's manifest requests but that are not granted yet, checking
 * each one against the given context. A failed lookup of the package is logged and also yields an
 * empty array.
 */
package com.example.moniapplication;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class CheckPermissionUtils {
    /** The manifest's requested permissions that are not granted yet; empty when all are. */
    public static String[] checkPermission(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // The field is null when the manifest requests no permission at all.
            if (requested != null) {
                for (String permission : requested) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return missing.toArray(new String[0]);
    }
}
