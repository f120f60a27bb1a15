/*
 * Reduces an Android network type to a generation number so that two types can be compared by
 * generation alone.
 */
package com.bradania.android.sdk.telephony;

import com.bradania.android.sdk.utils.SdkUtils;

/**
 * A network type seen by its technology generation (2G, 3G, 4G, 5G); types of one generation are
 * the same technology.
 */
public class NetworkTechnology {

    private final int generation;

    /**
     * Checks run from newest to oldest and the first match wins; Integer.MAX_VALUE becomes -1 and
     * any other unmatched type becomes 0.
     */
    public NetworkTechnology(int networkType) {
        if (SdkUtils.isNrNetworkType(networkType)) {
            generation = 5;
        } else if (SdkUtils.isLteNetwork(networkType)) {
            generation = 4;
        } else if (SdkUtils.is3gNetwork(networkType)) {
            generation = 3;
        } else if (SdkUtils.isGsmNetwork(networkType)) {
            generation = 2;
        } else {
            generation = networkType == Integer.MAX_VALUE ? -1 : 0;
        }
    }

    /**
     * Two unmatched types compare equal, since both hold 0; null is never the same.
     */
    public boolean sameAs(NetworkTechnology other) {
        return other != null && other.generation == generation;
    }
}
