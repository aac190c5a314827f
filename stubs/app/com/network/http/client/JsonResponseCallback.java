// Stand-in for the HTTP client library's response callback, which is not available from any
// registry. Written from the app's own call sites; both methods run on the main thread.
package com.network.http.client;

import org.json.JSONObject;

public interface JsonResponseCallback {

    /**
     * A 2xx answer. response is the body parsed as a JSON object, or null when the body is not
     * one; body is the raw text.
     */
    void onSuccess(JSONObject response, String body);

    /**
     * Any other status, with its body, or status 0 with the error message when the request
     * could not be made.
     */
    void onFailure(int statusCode, String body);
}
