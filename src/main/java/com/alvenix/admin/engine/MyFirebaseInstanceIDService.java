/*
 * Forwards each non-empty refreshed push registration token to the backend under the stored user
 * id, and saves it locally only after the backend accepts it.
 */
package com.alvenix.admin.engine;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.alvenix.admin.engine.data.IAsyncResponse;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String recentToken = FirebaseInstanceId.getInstance().getToken();
        //Log the refresh without exposing the token
        Log.d(TAG, "Refreshed token");

        // A null or empty token is dropped without contacting the server.
        if (recentToken != null && !recentToken.isEmpty()) {
            sendRegistrationToServer(recentToken);
        }
    }

    private void sendRegistrationToServer(final String token) {
        //send the token to your server
        final String phone = LocalStorage.getInstance().getUserId();
        // Without a stored user id the token cannot be tied to an account, so the local copy is
        // blanked instead.
        if (phone != null && phone.length() > 0) {
            UserProfileManager.getInstance().setFcmToken(phone, token, new IAsyncResponse() {
                @Override
                public void onResponse(Object object) {
                    // The token is saved only in the success callback; on error the previous local
                    // value stays.
                    LocalStorage.getInstance().setFcmToken(token);
                    Log.d(TAG, "FCM_TOKEN set in server");
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    Log.e(TAG, "FCM  Token setting failed " + errorString);
                }
            });
        } else {
            LocalStorage.getInstance().setFcmToken("");
            Log.e(TAG, "Phone not found");
        }

    }

}
