/*
 * Reads the app's own label, package name and version name from the Context passed in at
 * construction.
 */
package com.galravio.mail;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 本软件的名称、包名、版本
 */
public class Tools {
    private Context context;

    public Tools(Context context) {
        this.context = context;
    }

    // 软件名称
    public String getSoftName() {
        PackageManager pm = context.getPackageManager();
        return context.getApplicationInfo().loadLabel(pm).toString();
    }

    // 软件包名
    public String getSoftPackage() {
        return context.getPackageName();
    }

    // 软件版本
    public String getSoftVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
