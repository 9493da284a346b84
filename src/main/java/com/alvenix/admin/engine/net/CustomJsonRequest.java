/*
 * Volley JSON request that attaches session headers to every call except the doctor login. It
 * compares the request URL with the login entry of NetworkConstants.urlMap. The login call goes
 * out with Volley's default headers, and all other calls carry the stored access token, the app
 * type and the version code.
 */
package com.alvenix.admin.engine.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alvenix.admin.engine.LocalStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomJsonRequest extends JsonObjectRequest {
    public CustomJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The login URL is sent without the session headers
        if (!TextUtils.equals(getUrl(), NetworkConstants.urlMap.get(NetworkConstants.LOGIN_DOCTOR_URL).url)) {
            // The comparison is exact, so the login URL in urlMap must equal the URL after
            // NetworkManager.request has turned spaces into %20. A fresh map is built on each call
            // and replaces Volley's default headers rather than adding to them.
            HashMap<String, String> params = new HashMap<>();
            params.put("x-access-token", LocalStorage.getInstance().getToken());
            params.put("x-app-type", "admin");
            params.put("x-app-version-code", String.valueOf(95));
            return params;
        } else {
            return super.getHeaders();
        }
    }
}
