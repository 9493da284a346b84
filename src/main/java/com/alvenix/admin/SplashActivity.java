/*
 * Shows the splash screen and then routes the user either to AdminAuthActivity or to
 * DashboardActivity, each after a SPLASH_TIME_OUT delay. Stored data is cleared first when an
 * update is flagged. With a network connection getNurse runs at once; offline, only user types
 * "SU" and "OPS" reach getNurse, and other types close the screen. getNurse needs a stored nurse
 * and token, then compares the server's doctor list with the stored one to choose between the
 * dashboard and re-authentication. While alive it also listens for a local "SESSION_EXPIRY"
 * broadcast that sends the user to the auth screen.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.ErrorUtils;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        TextView txtversion = (TextView) findViewById(R.id.version);
        txtversion.setText("Version 1.3.64");
        PatientDb.getInstance().isPatientsEmpty();

        // Registered here and unregistered in onDestroy, so the receiver only acts while this
        // activity exists.
        IntentFilter filter = new IntentFilter("SESSION_EXPIRY");
        LocalBroadcastManager.getInstance(this).registerReceiver(onEvent, filter);

        // Runs before postprocess so that any clearAll happens before getNurse reads the stored
        // nurse and token.
        updatePreferences();

        postprocess();
    }

    private BroadcastReceiver onEvent=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Close splash
            SplashActivity.this.finish();
            LogUtils.d("Jordan987", "Broadcast received in Splash Actvity");

            //Start Login Activity
            Intent regIntent = new Intent(SplashActivity.this, AdminAuthActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an AdminAuthActivity already in the task and
            // removes the activities above it, rather than stacking a new copy.
            regIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(regIntent);
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEvent);
        super.onDestroy();
    }

    void postprocess() {
        // Check for a valid network connection

        boolean networkConnected;
        NetworkManager manager = NetworkManager.getInstance();
        networkConnected = manager.isNetworkConnected();
        if (networkConnected == false) {
            Toast.makeText(this, "No available network connection!", Toast.LENGTH_LONG).show();

            //Decide after SPLASH_TIME_OUT milliseconds
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Offline "SU" or "OPS" users go through getNurse after this delay, and
                    // getNurse then delays again, so reaching the next screen takes about 2000 ms.
                    // Any other type just closes the splash.
                    switch (Utils.getUserType()) {
                        case "SU":
                        case "OPS": {
                            // if NO network available then get the nurse from local
                            getNurse();
                        }
                            break;

                        default:
                            finish();
                    }
                }
            }, SPLASH_TIME_OUT);

        } else {
            //All is fine  - get the nurse profile
            getNurse();
        }

    }

    void getNurse() {
        Nurse nurse = LocalStorage.getInstance().getNurse();
        String token = LocalStorage.getInstance().getToken();
        // A missing nurse or a null or empty token skips the server call and goes to the auth
        // screen.
        if (nurse == null || token == null || token.isEmpty()) {
            // Show registration activity
            showRegn();
        }
        else {
            AdminManager.getInstance().getNurse(nurse.getNurId(), nurse.getLastUpdated(), new IAsyncResponse() {

                @Override
                public void onResponse(Object response) {
                    // A null response is taken to mean the stored nurse needs no refresh, so the
                    // dashboard opens.
                    if (response == null)
                        showDashboard();
                    else {
                        Gson gson = new Gson();
                        Nurse nurseFromServer = (Nurse) response;
                        // The doctor lists are compared as Gson JSON strings, so the same doctors
                        // in a different order, or with any field changed, count as different.
                        boolean docListSame = gson.toJson(nurse.getDocs()).
                                compareTo(gson.toJson(nurseFromServer.getDocs()))
                                == 0 ? true : false;

                        if (!docListSame) {
                            // Force re sync
                            LocalStorage.getInstance().setToken("");
                            showRegn();
                        } else {
                            showDashboard();
                        }
                    }
                }

                @Override
                public void onError(int code, String errorMsg) {
                    LogUtils.d("Namaz", "Error: " + errorMsg);
                    ErrorUtils.handleError(SplashActivity.this, code, errorMsg, "Login failed:" + code + " error:" + errorMsg);

                    // For code 8100 only ErrorUtils.handleError acts: no toast is shown and this
                    // screen does not navigate.
                    if (code == 8100)
                        return;

                    Toast.makeText(getApplicationContext(), "Check your network! Error:" + errorMsg + " Code:" + code, Toast.LENGTH_LONG).show();

                    // For other errors "SU" and "OPS" users still go to the dashboard, while any
                    // other user type closes the splash.
                    switch (Utils.getUserType()) {
                        case "SU":
                        case "OPS": {
                            // if network issue - take to dashboard
                            showDashboard();
                        }
                        break;

                        default:
                            finish();
                    }

                }
            });
        }
    }

    private void showRegn() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                Intent regIntent = new Intent(SplashActivity.this, AdminAuthActivity.class);
                SplashActivity.this.startActivity(regIntent);
                SplashActivity.this.finish();
            }
        }, SPLASH_TIME_OUT);
    }

    private void showDashboard() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // This method will be executed once the timer is over
                Intent i = null;

                String token = LocalStorage.getInstance().getToken();
                // The token and nurse are checked again when the delay ends, and the auth screen
                // is used if either is missing; templates are loaded only on the dashboard path.
                if(token == null || token.isEmpty() || LocalStorage.getInstance().getNurse() == null ) {
                    i = new Intent(SplashActivity.this, AdminAuthActivity.class);
                } else {
                    //All is fine-  start Dashboard Activity
                    i = new Intent(SplashActivity.this, DashboardActivity.class);
                    Utils.loadTemplateList(getApplicationContext());
                }


                // And close this activity
                startActivity(i);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }


    void updatePreferences(){
        // The flag is reset right after clearing, so the clear happens once for each flagged
        // update.
        if (LocalStorage.getInstance().isUpdateRequired()) {
            LocalStorage.getInstance().clearAll();
            LocalStorage.getInstance().setUpdateRequired(false);
        }
    }

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 1000;


}
