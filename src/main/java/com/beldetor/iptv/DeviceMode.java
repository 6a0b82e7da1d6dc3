package com.beldetor.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Decides whether the app runs as TV/box (remote control) or mobile (touch). The mode the user
 * chose on the startup screen wins; until then the device's own type decides.
 */
final class DeviceMode {
    private DeviceMode() {
    }

    /**
     * Works with a plain or base Context (Ui.dp calls it before an Activity is attached) and
     * writes nothing.
     */
    static boolean isMobile(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE);
        String mode = isSelected(prefs)
                ? prefs.getString(AppConfig.PREF_DEVICE_MODE, AppConfig.DEVICE_MODE_TV)
                : autoMode(context);
        return AppConfig.DEVICE_MODE_MOBILE.equals(mode);
    }

    /**
     * There are only two modes, so anything that is not mobile is TV.
     */
    static boolean isTv(Context context) {
        return !isMobile(context);
    }

    static boolean isSelected(SharedPreferences prefs) {
        return prefs.getBoolean(AppConfig.PREF_DEVICE_MODE_SELECTED, false);
    }

    /**
     * "tv" for a television UI mode or a leanback device, otherwise "mobile".
     */
    static String autoMode(Context context) {
        int type = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        boolean tv = type == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        return tv ? AppConfig.DEVICE_MODE_TV : AppConfig.DEVICE_MODE_MOBILE;
    }

    /**
     * Stores the chosen token and marks the choice as made, so the startup chooser is not shown
     * again.
     */
    static void save(SharedPreferences prefs, String mode) {
        prefs.edit()
                .putString(AppConfig.PREF_DEVICE_MODE, mode)
                .putBoolean(AppConfig.PREF_DEVICE_MODE_SELECTED, true)
                .apply();
    }
}
