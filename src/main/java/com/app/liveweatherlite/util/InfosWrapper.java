package com.app.liveweatherlite.util;

import android.content.Context;

public class InfosWrapper {

    public static void rate(final Context context) {
        // Uses a fixed package id rather than the running package name.
        UtilInfos.launchMarketLink(context, "com.app.liveweatherlite");
    }

    /**
     * Lauch the other apps
     * @param context
     */
    public static void otherApps(Context context) {
        UtilInfos.searchMarketLink(context);
    }

    /**
     * Is google version
     * @return
     */
    public static boolean isGoogle() {
        // These return fixed answers, so callers that branch on them always take the same path.
        return true;
    }

    /**
     * Is google pro
     * @return
     */
    public static boolean isGooglePro() {
        return false;
    }
}
