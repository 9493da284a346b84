/*
 * Callback pair: an untyped result on success, or an error code and message.
 */
package com.alvenix.admin.engine.data;

public interface IAsyncResponse {

    void onResponse(Object response);

    void onError(int errorCode, String errorMessage);
}
