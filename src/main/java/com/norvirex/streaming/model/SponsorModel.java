/*
 * Reads the logo value out of a JSON object once, at construction, and exposes it read-only.
 */
package com.norvirex.streaming.model;

import org.json.JSONObject;

/**
 * A tournament sponsor or ground logo shown in the banner rotation.
 */
public class SponsorModel {
    private final String logo;

    public SponsorModel(JSONObject json) {
        // A missing "logo" key gives optString's fallback value instead of throwing.
        logo = json.optString("logo");
    }

    public String getLogo() { return logo; }
}
