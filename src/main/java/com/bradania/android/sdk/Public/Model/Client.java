/*
 * Wraps the partner id that the server-list request body carries as its Client object.
 */
package com.bradania.android.sdk.Public.Model;

/**
 * The SDK client (partner) id sent with the server-list request.
 */
public class Client {
    public int Id;

    public Client(int id) {
        Id = id;
    }
}
