package com.dranoto.sdk.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks permissions, and asks for the missing ones on the SDK's permission screen, whose result
 * comes back under request code 3000.
 */
public class PermissionChecker {

    private static final PermissionChecker instance = new PermissionChecker();

    public static PermissionChecker getInstance() {
        return instance;
    }

    private PermissionChecker() {
    }

    /**
     * @return true when every permission is granted; otherwise the permission screen is started
     * for the missing ones and false is returned.
     */
    public boolean checkPermissions(Activity activity, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        activity.startActivity(PermissionActivity.createIntent(activity, missing.toArray(new String[0])));
        return false;
    }
}
