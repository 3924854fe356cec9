package com.jalrino.compass;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Network utility methods
 *
 */

public class NetworkUtils {
    /**
     * Determine the user's country from either their
     * SIM card, their device or the network. On failure an
     * empty string will be returned.
     *
     * @param context Activity context
     * @return Lowercase country code
     */
    static public String getCountryCode(Context context) {
        try {
            // based on SIM card
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception in this method, including a missing telephony service, ends in the
            // empty-string return.
            String simCountry = tm.getSimCountryIso();

            // Only a two-letter code is accepted, so empty or malformed values fall through.
            if (simCountry != null && simCountry.length() == 2) {
                    // SIM country code is available
                    return simCountry.toLowerCase(Locale.US);
            }
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // network country is unreliable on CDMA, use the device locale
                return context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US);
            }
            // Used only when there is no valid SIM country and the phone is not CDMA.
            String networkCountry = tm.getNetworkCountryIso();
            if (networkCountry != null && networkCountry.length() == 2) {
                    // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
            }
        } catch (Exception ignored) {

        }

        // Reached when no source yields a two-letter code.
        return "";
    }

    /**
     * Test whether another app is installed
     *
     * @param context Context for the current activity
     * @param packageName Android package name of the app to check
     * @return True if the package is installed on the device, otherwise false
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // Only NameNotFoundException maps to false. Any other exception reaches the caller.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /*!
     * Check whether there is a working connection to
     * the internet
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, for example in airplane mode, gives false.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
}
