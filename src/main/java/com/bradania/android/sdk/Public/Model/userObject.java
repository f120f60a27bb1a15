/*
 * Groups user id, client and location as the "user" object of the server-list request; the boxed
 * Long lets the user id be null.
 */
package com.bradania.android.sdk.Public.Model;

public class userObject {
    public Long UserId;
    public Client Client;
    public Location Location;

    public userObject(Long userId, Client client, Location location) {
        UserId = userId;
        Client = client;
        Location = location;
    }
}
