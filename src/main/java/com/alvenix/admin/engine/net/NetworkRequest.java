/*
 * Wraps one CustomJsonRequest together with the caller's callback and session-expiry handling.
 * Successful responses go straight to onSuccess. HTTP 401 or 403 clears the stored token and sends
 * a local "SESSION_EXPIRY" broadcast instead of calling onError. Other HTTP errors report their
 * status, and failures with no response report -1. Each request times out after 100 seconds and is
 * never retried.
 */
package com.alvenix.admin.engine.net;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.util.LogUtils;

import org.json.JSONObject;

public class NetworkRequest {

    CustomJsonRequest mRequest;
    IResponseCallback mCallback;
    /**
     * These go to DefaultRetryPolicy: a 100000 ms timeout, 0 retries, and a backoff multiplier of
     * 1 that has no effect when there are no retries.
     */
    private static final int REQ_TIMEOUT_MS = 100000;
    private static final int REQ_MAX_RETRIES = 0;
    private static final int REQ_BACKOFF_MULT = 1;
    private static final String TAG = "NetworkRequest";

    public NetworkRequest(Context context, int method, String url, JSONObject requestJson, String tag, IResponseCallback callback) {
        mCallback = callback;
        final Context thisContext = context;
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mCallback.onSuccess(response);
            }
        };

        Response.ErrorListener listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    LogUtils.d(TAG, "Received http status " + error.networkResponse.statusCode);

                    // On 401 or 403 the callback gets neither onSuccess nor onError, so the caller
                    // learns of the failure only through the broadcast.
                    if (error.networkResponse.statusCode == 403 || error.networkResponse.statusCode == 401) {
                        LogUtils.d(TAG, "Received 403/401 status code.");
                        LocalStorage.getInstance().setToken("");
                        sendResultBroadcast(thisContext);
                    } else {
                        mCallback.onError(error.networkResponse.statusCode, error.toString());
                    }
                } else {
                    // A missing networkResponse means no HTTP status arrived, as with a timeout or
                    // no connection, and -1 marks that case.
                    mCallback.onError(-1, error.toString());
                }
            }
        };
        mRequest = new CustomJsonRequest(method, url, requestJson, responseListener, listener);
        mRequest.setRetryPolicy(new DefaultRetryPolicy(REQ_TIMEOUT_MS, REQ_MAX_RETRIES, REQ_BACKOFF_MULT));
        mRequest.setTag(tag);
    }

    public CustomJsonRequest getRequest() {
        return mRequest;
    }

    /**
     * The intent goes through LocalBroadcastManager, so only receivers registered inside this app
     * for the "SESSION_EXPIRY" action get it.
     */
    void  sendResultBroadcast(Context context){
        final String ACTION_FOR_DIALOG = "SESSION_EXPIRY";
        Intent intent = new Intent(ACTION_FOR_DIALOG);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }
}
