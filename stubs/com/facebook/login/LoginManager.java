// Stand-in for the Facebook SDK's LoginManager: logs in against the Graph stand-in's /login (no dialog) and keeps the token in memory.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.LoginStatusCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The CallbackManager is ignored and one field holds the callback, so a later call replaces
     * the earlier one; in the SDK the result reaches the callback only through
     * CallbackManager.onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Asks the Graph stand-in for a user token with these permissions; the registered callback hears the outcome. */
    public void logIn(Activity activity, Collection<String> permissions) {
        // The activity is not used, and no login screen is started.
        Bundle params = new Bundle();
        params.putString("permissions", String.join(",", permissions));
        new GraphRequest(null, "/login", params, HttpMethod.POST, response -> {
            FacebookCallback<LoginResult> cb = callback;
            JSONObject json = response.getJSONObject();
            if (response.getError() != null || json == null) {
                if (cb != null) cb.onError(new FacebookException(String.valueOf(response.getError())));
                return;
            }
            Set<String> granted = toSet(json.optJSONArray("granted_permissions"));
            Set<String> declined = toSet(json.optJSONArray("declined_permissions"));
            AccessToken token = new AccessToken(json.optString("access_token"), FacebookSdk.getApplicationId(),
                    json.optString("user_id"), granted, declined, null, AccessTokenSource.WEB_VIEW, null, null, null);
            AccessToken.setCurrentAccessToken(token);
            if (cb != null) cb.onSuccess(new LoginResult(token, granted, declined));
        }).executeAsync();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Without the Facebook app there is no other login to take over: the current token, if any. */
    public void retrieveLoginStatus(Context context, LoginStatusCallback responseCallback) {
        if (AccessToken.isCurrentAccessTokenActive()) {
            responseCallback.onCompleted(AccessToken.getCurrentAccessToken());
        } else {
            responseCallback.onFailure();
        }
    }

    private static Set<String> toSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) set.add(array.optString(i));
        return set;
    }
}
