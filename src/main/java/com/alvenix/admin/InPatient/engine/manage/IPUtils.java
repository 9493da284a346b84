/*
 * Static helpers that fetch in-patient data from the server, show progress dialogs on the given
 * Activity while they work, and copy the results into the local databases. Most of them go through
 * IPManager and receive its result as an IAsyncResponse. IP_GetBillingData instead calls
 * NetworkManager directly and keeps a sync time for each hospital, which later calls send as the
 * "from" parameter. Database writes run off the calling thread in an AsyncTask or a plain Thread.
 * Each dialog a helper opens is dismissed when the write finishes or the request fails.
 */
package com.alvenix.admin.InPatient.engine.manage;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.internal.zzahf;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.BillingSystem.HospBilling;
import com.alvenix.admin.BillingSystem.db.HospBillingDb;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPUtils {
    /**
     * Requests the room template through IPManager and reports only completion. The callback gets
     * "DONE", or error code 0 with "FAILED", never the server's data or error text.
     */
    public static void getRoomTemplateFromServer(final IAsyncResponse callback){
        IPManager.getInstance().IP_getHospRoomTemplate(new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                if(callback != null)
                    callback.onResponse("DONE");
            }

            @Override
            public void onError(int respCode, String error) {
              LogUtils.d("Tarlo3","error from server, getRoomTemplateFromServer ");

                if(callback != null)
                    callback.onError(0,"FAILED");
            }
        });
    }




    /** Shows the local DB progress dialog, from a background thread, on the activity's UI thread. */
    private static void showLocalDbUpdate(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showProgressDialog(activity, "LocalDB Update", "Updating Local DB");
            }
        });
    }

    /**
     * Syncs the open reservations. A sync dialog is shown, and the returned appointments are added
     * one by one to IPPatientDb in the background. The dialog is dismissed after the last insert
     * or when the request fails.
     */
    public static void getHospAllOpenReservationList(final Activity activity){
        Utils.showProgressDialog(activity, "sync", "syncing reservation List from Server");
        IPManager.getInstance().IP_getHospAllOpenReservationList(new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                LogUtils.d("Tarlo3","Received response from server, total: " + obj);
                List<InPatientAppointment> appointments = (List<InPatientAppointment>) obj;
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        IPPatientDb ipPatientDb = IPPatientDb.getInstance();
                        // The local-update dialog is requested before the inserts start.
                        // onPostExecute, which AsyncTask runs after doInBackground returns,
                        // dismisses it.
                        showLocalDbUpdate(activity);

                        for(InPatientAppointment inPatientAppointment : appointments)
                        {

                            LogUtils.d("Tarlo3","inpatatient ID" + inPatientAppointment.getPatId());
                            ipPatientDb.addIPPatient(inPatientAppointment);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        Utils.dismissProgressDialog();
                        super.onPostExecute(o);
                    }
                }.execute();
            }

            @Override
            public void onError(int respCode, String error) {
                LogUtils.d("Tarlo3","error from server, on vital template retrieval ");
                Utils.dismissProgressDialog();
                Toast.makeText(activity, "Reservation sync failed: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Works like getHospAllOpenReservationList but for all reservations, writing on a plain Thread
     * and then reporting "DONE" to callback. Errors are passed on with code 0 and the server's
     * message.
     */
    public static void getHospAllReservationList(final Activity activity, final IAsyncResponse callback){
        Utils.showProgressDialog(activity, "sync", "syncing reservation List from Server");
        IPManager.getInstance().IP_getHospAllReservationList(new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                LogUtils.d("Tarlo3213","Received response from server, total: " + obj);
                final List<InPatientAppointment> appointments = (List<InPatientAppointment>) obj;
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        IPPatientDb ipPatientDb = IPPatientDb.getInstance();
                        for(InPatientAppointment inPatientAppointment : appointments)
                        {
                            ipPatientDb.addIPPatient(inPatientAppointment);
                            LogUtils.d("Tarlo3","inPatient : " + inPatientAppointment.getPatId());
                        }
                        // The callback and the dismissal are posted only after every appointment
                        // has been added, so a caller that receives "DONE" can read the complete
                        // list from the database.
                        zzahf.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onResponse("DONE");
                                Utils.dismissProgressDialog();
                            }
                        });

                    }
                }).start();
            }

            @Override
            public void onError(int respCode, String error) {
                Utils.dismissProgressDialog();
                LogUtils.d("Tarlo3","error from server, on vital template retrieval ");
                if (callback != null)
                    callback.onError(0, error);

            }
        });
    }
    /**
     * Sends a new admission. When the reply is non-null, the returned appointment is stored
     * locally and the activity is finished after the write. A null reply or an error leaves the
     * activity open and shows a toast.
     */
    public static void IpnewAdmission(final Activity activity, final InPatientAppointment appo){
        Utils.showProgressDialog(activity, "sync", "syncing reservation List from Server");
        IPManager.getInstance().IP_newAdmission(appo, new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                LogUtils.d("Tarlo3","Received response from server, total: ");
                final InPatientAppointment appo = (InPatientAppointment)obj;
                if(appo != null)
                {
                    LogUtils.d("Tarlo3","Received rooms from server, total: ");
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            showLocalDbUpdate(activity);
                            IPPatientDb ipPatientDb = IPPatientDb.getInstance();
                            ipPatientDb.addIPPatient(appo);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            Utils.dismissProgressDialog();
                            // finish runs only after the insert has completed, so the screen
                            // closes once the admission is saved locally.
                            activity.finish();
                            super.onPostExecute(o);
                        }
                    }.execute();
                }
                else
                {
                    Utils.dismissProgressDialog();
                    Toast.makeText(activity, "Admission failed", Toast.LENGTH_LONG).show();
                }


            }

            @Override
            public void onError(int respCode, String error) {
                LogUtils.d("Tarlo3","error from server, on iproom allocation retrieval " + error);
                Utils.dismissProgressDialog();
                Toast.makeText(activity, "Admission failed: " + error, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Fetches the billing records for the current hospital, writes them to HospBillingDb and then
     * stores the server's syncTime. The fetch is incremental when a previous sync time is stored.
     * The method returns true regardless of outcome; results show only in the database and the
     * dialog.
     */
    public static boolean IP_GetBillingData(final Activity activity)
    {
        // The sync time is read and saved under the hospital the request is made for.
        final String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String lastIPBillDataSync = LocalStorage.getInstance().getLastIPBillDataSyncTime(hospId);

        NetworkManager networkManager = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_IP_BILLING_URL);
        // For example, hospId H1 with a stored time T gives "?hospId=H1&from=T". With no stored
        // time (null or empty), the from part is left off and every bill is requested.
        String url = "?hospId=" + hospId;
        if(lastIPBillDataSync != null && !lastIPBillDataSync.isEmpty())
        {
            url = url + "&from="+ lastIPBillDataSync ;
        }
        LogUtils.d("Tarlo33","request :" +  params.url + url);

        // Any dialog already showing is dismissed first, before the fetch dialog is shown.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(activity,"Getting Data...","from server...");
        networkManager.request(params.url + url, params.method, null ,null,params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtils.d("Tarlo33","On Success :" + result.toString());

                try {
                    int status = result.getInt("status");

                    LogUtils.d("Tarlo33","On Success status :" + status);
                    if(status == 200)
                    {
                        // Here "data" must be a JSON array of bills, and "syncTime" is required; a
                        // missing key throws and skips both the write and the sync-time update.
                        JSONArray jsonArray = result.getJSONArray("data");
                        LogUtils.d("Tarlo33","JSON :" + jsonArray.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        final List<HospBilling> billsOut = gson.fromJson(jsonArray.toString(), new TypeToken<List<HospBilling>>(){}.getType());
                        final String lastsyncTime = result.getString("syncTime");
                        // The new sync time is saved only after the bills are written locally, so
                        // bills from an unfinished write are requested again.
                        LogUtils.d("Tarlo33","Sync time :" + lastsyncTime);

                        // With no bills the sync time still advances at once, because there is
                        // nothing to write first.
                        if(billsOut != null && billsOut.size() > 0) {
                            LogUtils.d("Tarlo3", "Received rooms from server, total: ");
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    HospBillingDb handler = HospBillingDb.getInstance();
                                    for (HospBilling bills : billsOut) {
                                        handler.addBillingData(bills);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);
                                    LocalStorage.getInstance().setLastIPBillDataSyncTime(hospId,lastsyncTime);
                                    Utils.dismissProgressDialog();
                                }
                            }.execute();
                        }
                        else{
                            LocalStorage.getInstance().setLastIPBillDataSyncTime(hospId,lastsyncTime);
                            Utils.dismissProgressDialog();
                        }
                        return;
                    }

                } catch (JSONException e) {
                    LogUtils.d("Tarlo33","On exception error status :" + e.toString());
                    e.printStackTrace();
                }

                // Reached only for a non-200 status or a parse failure; both are logged and close the dialog.
                LogUtils.d("Tarlo33","On success but throwing exception :");
                Utils.dismissProgressDialog();
            }



            @Override
            public void onError(int errorCode, String errorMessage) {

                LogUtils.d("Tarlo33","On error :" + errorMessage);
                // A network error leaves the stored sync time unchanged, so the next call asks
                // from the same point.
                Utils.dismissProgressDialog();

            }
        });



        return true;

    }
    /**
     * Fetches one admission record by its id and stores it in IPPatientDb. Unlike IpnewAdmission,
     * the activity stays open afterwards, and a null result shows a not-found toast instead.
     */
    public static void getIPRecordForPatient(final Activity activity, String IPRecord_id){
        Utils.showProgressDialog(activity, "sync", "syncing reservation List from Server");
        IPManager.getInstance().IP_getIPRDataForPatient(IPRecord_id, new IAsyncResponse() {
            @Override
            public void onResponse(Object obj) {
                LogUtils.d("Tarlo3","Received response from server, total: ");
                final InPatientAppointment appo = (InPatientAppointment)obj;
                if(appo != null)
                {
                    LogUtils.d("Tarlo3","Received rooms from server, total: ");
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            showLocalDbUpdate(activity);
                            IPPatientDb ipPatientDb = IPPatientDb.getInstance();
                            ipPatientDb.addIPPatient(appo);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            Utils.dismissProgressDialog();
                            super.onPostExecute(o);
                        }
                    }.execute();
                }
                else
                {
                    Utils.dismissProgressDialog();
                    Toast.makeText(activity, "Admission record not found", Toast.LENGTH_LONG).show();
                }


            }

            @Override
            public void onError(int respCode, String error) {
                LogUtils.d("Tarlo3","error from server, on iproom allocation retrieval " + error);
                Utils.dismissProgressDialog();
                Toast.makeText(activity, "Admission record fetch failed: " + error, Toast.LENGTH_LONG).show();
            }
        });

    }
}
