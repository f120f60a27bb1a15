/*
 * Static slot for one UserInfoListener shared across the process. Setting it replaces the previous
 * listener, and the getter returns null until one is set, so callers check before calling it.
 */
package com.bradania.android.sdk.network;

/**
 * Holds the listener that receives the user's IP and provider once a result is saved.
 */
public class SpeedTestCallbacks {
    public interface UserInfoListener {
        void getUserInfoCallback(String ip, String providerTitle);
    }

    private static UserInfoListener userInfoListener;

    public static UserInfoListener getUserInfoListener() {
        return userInfoListener;
    }

    public static void setUserInfoListener(UserInfoListener listener) {
        userInfoListener = listener;
    }
}
