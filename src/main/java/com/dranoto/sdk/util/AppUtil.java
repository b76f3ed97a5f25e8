/*
 * Static helpers with no shared state: reading BuildConfig values by reflection, getting resources
 * for the SDK locale, ending the process, classifying a package name by its last segment and
 * opening the system app-details screen.
 */
package com.dranoto.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.dranoto.sdk.PangSdk;

import java.util.Locale;

public class AppUtil {

    /**
     * Returns null only when the BuildConfig class cannot be loaded; if a field lookup fails after
     * that, the partly filled object is returned with a null type or a false debug flag.
     */
    public static BuildInfo readBuildInfo(Context context) {
        BuildInfo buildInfo = null;
        try {
            Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
            buildInfo = new BuildInfo();
            buildInfo.buildType = (String) buildConfigClass.getField("BUILD_TYPE").get(null);
            buildInfo.debug = buildConfigClass.getField("DEBUG").getBoolean(null);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return buildInfo;
    }

    @NonNull
    public static Resources getLocalizedResources(Context context) {
        // The locale is applied to the context's own configuration and to a new configuration
        // context, and that new context's resources are returned.
        Locale locale = PangSdk.getInstance().getLocale();

        Configuration conf = context.getResources().getConfiguration();
        conf.setLocale(locale);
        context.getResources().getConfiguration().updateFrom(conf);

        Context localizedContext = context.createConfigurationContext(conf);

        return localizedContext.getResources();
    }

    public static void exitApp(Activity activity) {
        // With a null activity no activities are finished, but the process still exits with status
        // 0.
        if(activity != null) {
            ActivityCompat.finishAffinity(activity);
        }
        System.runFinalization();
        System.exit(0);
    }

    public static class BuildInfo {
        private String buildType;
        private boolean debug;

        public boolean isDebug() {
            return debug;
        }

        public String getBuildType() {
            return buildType;
        }
    }

    public static final class StoreChecker {
        public static  int detectStore(String pkgName){

            // The index points just past the last dot, or to 0 when there is no dot, so only the
            // final segment's prefix counts: "com.a.googleplay" gives 1, "com.a.onestore" gives 2
            // and anything else gives 0.
            int index = pkgName.lastIndexOf(".") + 1;
            if (pkgName.startsWith("google" , index)) {
                LogUtil.info("Utils"," 플레이스토어 패키지명");
                return 1;
            }else if(pkgName.startsWith("onestore", index)){
                LogUtil.info("Utils","원스토어 패키지명");
                return 2;
            }
            LogUtil.forceError("Utils","패키지명이 잘못됨");
            return 0;
        }
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-activity context start the screen; the next two flags keep it out of
        // history and out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
