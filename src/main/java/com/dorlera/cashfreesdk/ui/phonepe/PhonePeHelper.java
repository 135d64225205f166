package com.dorlera.cashfreesdk.ui.phonepe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.dorlera.cashfreesdk.data.local.prefs.ParamStore;

import java.util.List;

public class PhonePeHelper {
    /**
     * "TEST" in any letter case selects the preprod package. A missing package is logged and
     * returns false.
     */
    public static boolean isPhonePeAvailable(Context context, String environment, ParamStore paramStore) {
        String packageName;
        if (environment.equalsIgnoreCase("TEST")) {
            packageName = "com.phonepe.app.preprod";
        } else {
            packageName = "com.phonepe.app";
        }

        PackageInfo phonePePackageInfo = null;
        long cVersionCode = -1;

        try {
            phonePePackageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            cVersionCode = phonePePackageInfo.versionCode;
            Log.d("phonePeVersionCode", String.valueOf(cVersionCode));
            // Saved before the version check, so a build that is too old still leaves its code in
            // paramStore.
            paramStore.put("phonePeVersionCode", String.valueOf(cVersionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PHONEPE :", String.format("failed to get package info for package name = {%s}, exception message = {%s}", packageName, e.getMessage()));
        }

        if (phonePePackageInfo == null) {
            return false;
        }

        // only PhonePe builds newer than 94033 are accepted
        boolean isAppVersionCorrect = (cVersionCode > 94033);

        // For example, 94033 fails and 94034 goes on to the intent check.
        if (isAppVersionCorrect) {
            Uri uri = Uri.parse(String.format("%s://%s", "upi", "pay"));
            Intent intent = new Intent();

            intent.setData(uri);
            List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (apps != null) {

                for (ResolveInfo resolveInfo : apps) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    String packageNameFromIntent = activityInfo.packageName;

                    if (packageNameFromIntent != null && !packageNameFromIntent.isEmpty() && packageName.equals(packageNameFromIntent)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only the exact string "TEST" maps to preprod. Lowercase "test" gets the production package
     * here, unlike in isPhonePeAvailable.
     */
    static String packageForEnvironment(String environment) {
        if (environment.equals("TEST")) {
            return "com.phonepe.app.preprod";
        }
        return "com.phonepe.app";
    }
}
