/*
 * Decides when to ask the user to rate the app, and shows that prompt. onStart must run first on
 * each launch. It stores the first-launch time in private SharedPreferences, bumps a stored launch
 * counter, and copies both values and the opt-out flag into static fields. showRateDialogIfNeeded
 * reads only those static fields and the static Config. The dialog's buttons write back to
 * preferences, either opting out or resetting the counters.
 */
package com.app.liveweatherlite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.liveweatherlite.R;

import java.util.Date;

public class AppRater {

    /**
     * Every preference read or write in this class uses this file name, so renaming it loses the
     * stored install date, count and opt-out.
     */
    private static final String PREF_NAME = "AppRaterLiveWeather";

    private final static String KEY_INSTALL_DATE = "LiveWeather_install_date";
    private final static String KEY_LAUNCH_TIMES = "LiveWeather_launch_times";
    private final static String KEY_OPT_OUT = "LiveWeather_opt_out";

    /**
     * In-memory copies filled by onStart. Until then they hold class-load values (now, 0, false),
     * and the button handlers change only the stored values, not these.
     */
    private static Date mInstallDate = new Date();
    private static int mLaunchTimes = 0;
    private static boolean mOptOut = false;

    //Default config
    private static Config sConfig = new Config(3, 5);

    /**
     * Initialize custom Config.
     *
     * @param config custom config.
     */
    public static void init(Config config) {
        sConfig = config;
    }

    /**
     * Call this method to initialize data and settings.
     *
     * @param context
     */
    public static void onStart(final Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        // A stored value of zero means no install date yet, so only the first run writes one and
        // later runs keep it.
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L) {
            editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
        }

        int launchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        launchTimes++;
        editor.putInt(KEY_LAUNCH_TIMES, launchTimes);

        // commit is synchronous, so the values are stored before they are read back below.
        editor.commit();

        mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
        mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        mOptOut = pref.getBoolean(KEY_OPT_OUT, false);
    }

    /**
     * Show dialog if needed.
     *
     * @param context
     */
    public static boolean showRateDialogIfNeeded(final Context context) {
        boolean result = false;

        if (shouldShowRateDialog()) {
            result = true;
            showRateDialog(context);
        }

        return result;
    }

    private static boolean shouldShowRateDialog() {
        if (mOptOut) {
            return false;
        } else {
            // Either criterion alone is enough. With the default Config(3, 5), the fifth launch
            // qualifies, and so does any launch at least 3 days after install.
            if (mLaunchTimes >= sConfig.mCriteriaLaunchTimes) {
                return true;
            }

            // For 3 days this gives 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. The trailing 1000L
            // makes the final product a long.
            long threshold = sConfig.mCriteriaInstallDays * 24 * 60 * 60 * 1000L;  // msec
            if (new Date().getTime() - mInstallDate.getTime() >= threshold) {
                return true;
            }

            return false;
        }
    }

    public static void showRateDialog(final Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.rate_title)
                .content(R.string.rate_msg)
                .positiveText(R.string.rate_yes)
                .neutralText(R.string.rate_later)
                .negativeText(R.string.rate_no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        UtilInfos.launchMarketLink(context, context.getPackageName());

                        // The opt-out is only stored here; mOptOut keeps its value until the next
                        // onStart reads it.
                        setOptOut(context, true);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        setOptOut(context, true);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // Later removes the install date and launch count but keeps the opt-out
                        // flag. The next onStart then stores a new install date and counts from 1.
                        clearSharedPreferences(context);
                    }
                }).show();
    }

    private static void clearSharedPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_INSTALL_DATE);
        editor.remove(KEY_LAUNCH_TIMES);
        editor.commit();
    }

    private static void setOptOut(final Context context, boolean optOut) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_OPT_OUT, optOut);
        editor.commit();
    }

    public static class Config {
        /**
         * Whole days since the stored install date after which the dialog becomes due.
         */
        private int mCriteriaInstallDays;       // default 7 days
        private int mCriteriaLaunchTimes;       // default 10 times

        /**
         * The no-argument form gives 7 days and 10 launches, while the static default above uses 3
         * days and 5 launches.
         */
        public Config() {
            this(7, 10);
        }

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            mCriteriaInstallDays = criteriaInstallDays;
            mCriteriaLaunchTimes = criteriaLaunchTimes;
        }
    }

}
