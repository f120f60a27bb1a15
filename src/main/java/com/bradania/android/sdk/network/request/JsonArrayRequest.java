/*
 * A Volley request that sends a JSON object as its body and expects a JSON array back; ApiClient
 * uses it to post user data and receive the server list.
 */
package com.bradania.android.sdk.network.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonArrayRequest extends JsonRequest<JSONArray> {

    public JsonArrayRequest(int method, String url, JSONObject jsonRequest,
                            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null body is passed on as a null string, so the request goes out with no body.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    @Override
    public Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset from Content-Type, or UTF-8 if none is given;
            // an unknown encoding or text that isn't a JSON array becomes a ParseError, which
            // Volley passes to the error listener.
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
