// Stand-in for Play services' GoogleSignInAccount: a device Google account, named by its email.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() { return email; }

    /**
     * The email before the @, not the account's profile name.
     */
    public String getDisplayName() { return email.contains("@") ? email.substring(0, email.indexOf('@')) : email; }

    /** Device accounts carry no photo. */
    public Uri getPhotoUrl() { return null; }
}
