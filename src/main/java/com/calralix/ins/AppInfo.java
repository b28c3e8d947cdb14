package com.calralix.ins;

import android.content.Context;
import android.content.pm.PackageManager;

/** Facts about the installed app. */
public final class AppInfo {
    private AppInfo() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The app's accent colour; screens keep it only to pass it to getAppName. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getColorAttr(context, R.attr.colorAccent);
    }

    /** The app's name, as the launcher shows it. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
