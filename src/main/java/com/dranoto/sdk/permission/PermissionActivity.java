package com.dranoto.sdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.cache.ThemeManager;

/**
 * Asks the platform for the permissions in "extra_permissions". The screen ends with RESULT_OK only
 * when all of them are granted; a denial ends it with RESULT_CANCELED, which leaves
 * initialization waiting.
 */
public class PermissionActivity extends PangSdkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((PermissionTheme) ThemeManager.getInstance().getTheme(this, 11)).applyTo(this);
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("extra_permissions"), getRequestCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        setResultCode(granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected int getRequestCode() {
        return 3000;
    }

    static Intent createIntent(Activity activity, String[] permissions) {
        return createResultIntent(activity)
                .setClass(activity, PermissionActivity.class)
                .putExtra("extra_permissions", permissions);
    }
}
