/*
 * Answers the SDK's server addresses and two on/off switches from JVM system properties, each with
 * a built-in default. Every getter reads its property afresh on each call, so a property set later
 * applies from the next call.
 */
package com.bradania.android.sdk.network;

import android.content.Context;

/**
 * Where the SDK's own servers are. The measurement back end can't be had, so the addresses are
 * settings (system properties) that default to the stand-in on this machine.
 */
public class DomainProvider {
    /**
     * The partner id an integrating app sets; 0 means unset and the server lookup refuses to run.
     */
    public static int clientId;

    private static DomainProvider instance;

    /**
     * The context is not kept; the first call creates the one instance and later calls return it.
     */
    public static synchronized DomainProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DomainProvider();
        }
        return instance;
    }

    /**
     * Scheme and host of the SDK back end (logs).
     */
    public String getDomain() {
        return System.getProperty("bradania.sdk.domain", "http://127.0.0.1:8090");
    }

    /**
     * Base of the passive records upload (/logPM): the config/logPM stand-in on this machine
     * (setting bradania.sdk.passiveUrl).
     */
    public String getBaseUrl() {
        return System.getProperty("bradania.sdk.passiveUrl", "http://127.0.2.1:8092");
    }

    /**
     * Built on getDomain, so changing bradania.sdk.domain also moves the server list address.
     */
    public String getServerListUrl() {
        return getDomain() + "/servers";
    }

    public boolean isSaveResultsEnabled() {
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other value set
        // for the property turns the switch off.
        return Boolean.parseBoolean(System.getProperty("bradania.sdk.saveResults", "true"));
    }

    public boolean isPassiveWorkerEnabled() {
        return Boolean.parseBoolean(System.getProperty("bradania.sdk.passiveWorker", "true"));
    }
}
