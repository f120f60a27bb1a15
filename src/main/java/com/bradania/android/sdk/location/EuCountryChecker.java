/*
 * Decides whether the device counts as being in one of a fixed set of country codes, either
 * resolving the code from a location through LocationTracker or taking it from the caller. Both
 * public entry points share one static cached answer, so the first definite result from either
 * method is returned by every later call for the life of the process, whatever location or code is
 * passed then. One hard-coded package and a disabled check in UniqueIdProvider return false before
 * the cache is read.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.utils.UniqueIdProvider;

import java.util.HashSet;

public final class EuCountryChecker {

    /**
     * Codes are stored upper case and input is upper-cased before matching, so "fr" and "FR" both
     * match.
     */
    private static HashSet<String> hashSet = new HashSet<>();

    static {
        hashSet.add("KR");
        hashSet.add("JP");
        hashSet.add("BR");
        hashSet.add("AT");
        hashSet.add("BE");
        hashSet.add("BG");
        hashSet.add("HR");
        hashSet.add("CY");
        hashSet.add("CZ");
        hashSet.add("DK");
        hashSet.add("EE");
        hashSet.add("FI");
        hashSet.add("FR");
        hashSet.add("DE");
        hashSet.add("GR");
        hashSet.add("HU");
        hashSet.add("IE");
        hashSet.add("IT");
        hashSet.add("LV");
        hashSet.add("LT");
        hashSet.add("LU");
        hashSet.add("MT");
        hashSet.add("NL");
        hashSet.add("PL");
        hashSet.add("PT");
        hashSet.add("RO");
        hashSet.add("SK");
        hashSet.add("SI");
        hashSet.add("ES");
        hashSet.add("SE");
        hashSet.add("GB");
        hashSet.add("IS");
        hashSet.add("NO");
        hashSet.add("GP");
        hashSet.add("GF");
        hashSet.add("MQ");
        hashSet.add("YT");
        hashSet.add("RE");
        hashSet.add("MF");
        hashSet.add("LI");
    }

    /**
     * Null until a result is known, and shared by isEuCountryAt and isEuCountryCode; a disabled
     * check also writes false here.
     */
    private static Boolean isEuCountry = null;

    public static boolean isEuCountryAt(Context context, Location loc) {
        context = context.getApplicationContext();
        // this app is never treated as being in a listed country
        String packageName = context.getPackageName();
        if (packageName.contentEquals("com.example.partnerapp")) {
            return false;
        }
        if (!UniqueIdProvider.getInstance(context).isEuCheckEnabled()) {
            isEuCountry = false;
            return false;
        }
        // Only a resolved, non-empty code fills the cache, so an unresolved lookup is tried again
        // on the next call.
        if (isEuCountry != null) {
            return isEuCountry;
        }
        try {
            LocationTracker tracker = new LocationTracker(context);
            String countryCode = tracker.getCountryCode(loc);
            if (countryCode != null && !countryCode.isEmpty()) {
                isEuCountry = hashSet.contains(countryCode.toUpperCase());
                return isEuCountry;
            }
        } catch (Exception e) {
            // a failed resolution counts as unresolved, as below
            return true;
        }
        // Reached when the resolved code is null or empty, so an unknown country is treated as
        // inside the set.
        return true;
    }

    public static boolean isEuCountry(Context context) {
        // Delegates with a null location to the shared lookup and cache.
        return isEuCountryAt(context, null);
    }

    public static boolean isEuCountryCode(Context context, String countryCode) {
        context = context.getApplicationContext();
        // this app is never treated as being in a listed country
        String packageName = context.getPackageName();
        if (packageName.contentEquals("com.example.partnerapp")) {
            return false;
        }
        if (!UniqueIdProvider.getInstance(context).isEuCheckEnabled()) {
            isEuCountry = false;
            return false;
        }
        if (isEuCountry != null) {
            return isEuCountry;
        }
        isEuCountry = hashSet.contains(countryCode.toUpperCase());
        return isEuCountry;
    }
}
