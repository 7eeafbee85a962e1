package com.obbevik.marshmello;

import android.content.Context;

/**
 * The app's name, for texts such as the share text when nothing plays.
 */
public class AppInfo {
    private AppInfo() {
    }

    /**
     * The string id of the app's label.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from that string id; the package manager's label when the id is not a string.
     */
    static String getAppName(Context context, int resId) {
        if (resId != 0 && resId != -1) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
