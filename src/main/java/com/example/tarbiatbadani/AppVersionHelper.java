/*
 * Reads the installed app's version code and name and compares a version code with the one the
 * server publishes.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * نسخه نصب‌شده برنامه و مقایسه آن با نسخه منتشرشده روی سرور.
 */
public final class AppVersionHelper {

    /**
     * Only static members; instances are never needed.
     */
    private AppVersionHelper() {}

    public static class AppVersion {
        public final int code;
        public final String name;

        public AppVersion(int code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /**
     * نسخه نصب‌شده از PackageManager؛ در صورت خطا همان پیش‌فرض VersionChecker (۱ و "1.0").
     */
    public static AppVersion getCurrentVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String name = info.versionName != null ? info.versionName : "1.0";
            // The long version code is cast to int, so only its low 32 bits are kept.
            return new AppVersion((int) PackageInfoCompat.getLongVersionCode(info), name);
        } catch (Exception e) {
            return new AppVersion(1, "1.0");
        }
    }

    /**
     * Strictly greater: equal codes mean no update, and version names are never compared.
     */
    public static boolean isUpdateAvailable(int currentCode, int serverCode) {
        return serverCode > currentCode;
    }

    public static String getDisplayLabel(Context context) {
        // Uses the version name, not the code, inside the app_version_format string.
        return context.getString(R.string.app_version_format, getCurrentVersion(context).name);
    }
}
