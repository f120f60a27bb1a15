/*
 * Nests a userObject under "user" to form the server-list request body.
 */
package com.bradania.android.sdk.Public.Model;

/**
 * Body of the server-list request: {"user": {...}}.
 */
public class userObjectWrapper {
    public userObject user;

    public userObjectWrapper(userObject user) {
        this.user = user;
    }
}
