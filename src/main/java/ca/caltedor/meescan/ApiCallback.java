/*
 * Receives an API reply: parsed JSON on success, or the status code, message and body on failure.
 */
package ca.caltedor.meescan;

import org.json.JSONObject;

interface ApiCallback {
    void onSuccess(JSONObject response);
    void onFailure(int code, String message, JSONObject response);
}
