// Stand-in for Play services' sign-in screen: signs in with the device's first Google account, or cancels when there is none.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            Auth.GoogleSignInApi.onSignedIn(accounts[0].name);
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, accounts[0].name));
        }
        finish();
    }
}
