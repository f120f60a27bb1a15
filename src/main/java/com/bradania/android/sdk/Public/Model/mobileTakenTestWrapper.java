/*
 * Nests one mobileTakenTest under the key "test" to form the results request body.
 */
package com.bradania.android.sdk.Public.Model;

/**
 * Body of SaveMobileTakenTest: {"test": {...}}.
 */
public class mobileTakenTestWrapper {
    public mobileTakenTest test;

    public mobileTakenTestWrapper(mobileTakenTest test) {
        this.test = test;
    }
}
