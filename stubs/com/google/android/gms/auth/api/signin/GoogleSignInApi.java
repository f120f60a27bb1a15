// Stand-in for Play services' GoogleSignInApi: the signed-in account is kept in memory; sign-in picks a device Google account (SignInHubActivity).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /**
     * Held in memory only, so silentSignIn in a new process needs a fresh sign-in; Play services
     * keeps the last sign-in across restarts.
     */
    private String signedInEmail;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        return new GoogleSignInResult(new GoogleSignInAccount(email), Status.RESULT_SUCCESS);
    }

    /** Done at once: the account of an earlier sign-in still on the device, else SIGN_IN_REQUIRED (no user signed in), as Play services answers. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        OptionalPendingResult<GoogleSignInResult> result = new OptionalPendingResult<>();
        if (signedInEmail != null && onDevice(client, signedInEmail)) {
            result.setResult(new GoogleSignInResult(new GoogleSignInAccount(signedInEmail), Status.RESULT_SUCCESS));
        } else {
            result.setResult(new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return result;
    }

    private static boolean onDevice(GoogleApiClient client, String email) {
        for (Account account : AccountManager.get(client.getContext()).getAccountsByType("com.google")) {
            if (account.name.equals(email)) return true;
        }
        return false;
    }

    /** Called by SignInHubActivity when the user has picked an account. */
    public void onSignedIn(String email) {
        signedInEmail = email;
    }
}
