/*
 * Two static lookup tables keyed by the same colo codes, filled once in the static initializer
 * when the class loads. Both maps are public HashMaps, and looking up a code that is not listed
 * returns null.
 */
package com.bradania.android.sdk.network.request;

import java.util.HashMap;
import java.util.Map;

/**
 * City and ISO country code of a CDN data centre, by its colo (IATA airport) code.
 */
public class ColoLocations {
    public static final Map<String, String> cityByColo = new HashMap<>();
    public static final Map<String, String> countryCodeByColo = new HashMap<>();

    /**
     * Writes both maps together so they keep the same key set; a new colo goes through here rather
     * than into one map alone.
     */
    private static void add(String colo, String city, String countryCode) {
        cityByColo.put(colo, city);
        countryCodeByColo.put(colo, countryCode);
    }

    static {
        // Keys are upper case and lookups are case-sensitive: "LHR" finds London, "lhr" finds
        // nothing.
        add("LHR", "London", "GB");
        add("MAN", "Manchester", "GB");
        add("EDI", "Edinburgh", "GB");
        add("DUB", "Dublin", "IE");
        add("AMS", "Amsterdam", "NL");
        add("FRA", "Frankfurt", "DE");
        add("CDG", "Paris", "FR");
        add("MAD", "Madrid", "ES");
        add("MXP", "Milan", "IT");
        add("WAW", "Warsaw", "PL");
        add("ARN", "Stockholm", "SE");
        add("IAD", "Ashburn", "US");
        add("EWR", "Newark", "US");
        add("ORD", "Chicago", "US");
        add("LAX", "Los Angeles", "US");
        add("SJC", "San Jose", "US");
        add("YYZ", "Toronto", "CA");
        add("BOM", "Mumbai", "IN");
        add("DEL", "New Delhi", "IN");
        add("MAA", "Chennai", "IN");
        add("SIN", "Singapore", "SG");
        add("HKG", "Hong Kong", "HK");
        add("NRT", "Tokyo", "JP");
        add("SYD", "Sydney", "AU");
        add("JNB", "Johannesburg", "ZA");
        add("DXB", "Dubai", "AE");
        add("KHI", "Karachi", "PK");
        add("CMB", "Colombo", "LK");
        add("GRU", "Sao Paulo", "BR");
    }
}
