// Stand-in for the Facebook SDK's GraphResponse: the body of a Graph stand-in answer, or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final String rawResponse;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(String rawResponse, JSONObject jsonObject, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public String getRawResponse() { return rawResponse; }
    public JSONObject getJSONObject() { return jsonObject; }
    public FacebookRequestError getError() { return error; }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error == null ? 200 : error.getRequestStatusCode())
                + ", graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
