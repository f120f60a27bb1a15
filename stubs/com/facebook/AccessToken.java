// Stand-in for the Facebook SDK's AccessToken: a token kept in memory, with the current one and its trackers.
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    /**
     * Keeps null IDs, which the Facebook SDK rejects, and drops the expired permissions, the
     * source and the refresh and data-access times.
     */
    public AccessToken(String accessToken, String applicationId, String userId,
                       Collection<String> permissions, Collection<String> declinedPermissions,
                       Collection<String> expiredPermissions, AccessTokenSource accessTokenSource,
                       Date expirationTime, Date lastRefreshTime, Date dataAccessExpirationTime) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = permissions == null ? Collections.emptySet() : new HashSet<>(permissions);
        this.declinedPermissions = declinedPermissions == null ? Collections.emptySet() : new HashSet<>(declinedPermissions);
        this.expires = expirationTime;
    }

    public String getToken() { return token; }
    public String getApplicationId() { return applicationId; }
    public String getUserId() { return userId; }
    public Set<String> getPermissions() { return permissions; }
    public Set<String> getDeclinedPermissions() { return declinedPermissions; }

    /** A token without an expiration time never expires. */
    public boolean isExpired() { return expires != null && new Date().after(expires); }

    public static AccessToken getCurrentAccessToken() { return currentAccessToken; }

    public static boolean isCurrentAccessTokenActive() {
        return currentAccessToken != null && !currentAccessToken.isExpired();
    }

    /** Replaces the current token; the trackers hear of it only when it changes. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Compares tokens by identity and calls trackers inline, whereas the SDK compares with
        // equals and broadcasts the change.
        AccessToken old = currentAccessToken;
        currentAccessToken = accessToken;
        if (old == accessToken) return;
        for (AccessTokenTracker tracker : new ArrayList<>(AccessTokenTracker.TRACKERS)) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }
}
