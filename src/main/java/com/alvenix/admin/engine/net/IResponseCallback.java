/*
 * Callback pair for a network call: onSuccess gets the parsed JSON body, and onError gets an HTTP
 * status (or -1 when there was no response) with the error text.
 */
package com.alvenix.admin.engine.net;

import org.json.JSONObject;

public interface IResponseCallback {
    void onSuccess(JSONObject json);
    void onError(int status, String error);
}
