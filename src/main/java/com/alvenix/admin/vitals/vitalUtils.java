/*
 * Moves vital-sign templates and patient readings between the server, the PatientDb cache and a
 * data-entry dialog. Templates are fetched, added and removed over the network and mirrored into
 * PatientDb under a doctor or hospital id, the key vitalDialog later reads them back by.
 * vitalDialog shows a VitalSignListAdapter seeded with today's cached readings. Its OK button
 * turns the entered values into either an outpatient patVitals sent through LabManager, whose
 * server echo onServerUpdateResponse caches, or an inpatient IPVitals sent through addIPVitals.
 */
package com.alvenix.admin.vitals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alvenix.admin.InPatient.engine.IPPHRData;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.InPatient.engine.phr.IPPhrManager;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LabManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class vitalUtils {

     /**
      * Fetches the templates for id and caches them in PatientDb under that id on a background
      * thread, then reports DONE on the main thread through onPostExecute; callback may be null.
      */
     public static void getVitalTemplatesFromServer(final String id, final IAsyncResponse callback) {
         LabManager.getInstance().getVitalTemplate(id, new IAsyncResponse() {
             @Override
             public void onResponse(Object response) {
                 LogUtils.d("VitalLog3", "Received response from server, total: ");
                 final List<vitalTemplate> mvitalTemplates = (List<vitalTemplate>) response;
                 // With a null or empty list nothing is stored and callback is not called.
                 if ((mvitalTemplates != null) && (mvitalTemplates.size() > 0)) {
                     LogUtils.d("VitalLog3", "Received V/S list from server, total: " + mvitalTemplates.size() + " STring: " + mvitalTemplates.get(0).getVitalName());

                     new AsyncTask<Void, Void, Void>() {
                         @Override
                         protected Void doInBackground(Void... params) {
                             PatientDb.getInstance().addVitalTemplates(mvitalTemplates, id);
                             return null;
                         }

                         @Override
                         protected void onPostExecute(Void aVoid) {

                             super.onPostExecute(aVoid);
                             if (callback != null) {
                                 // DONE is sent only after the database write has finished.
                                 callback.onResponse("DONE");
                             }
                         }
                     }.execute();
                 }
             }

             @Override
             public void onError(int errorCode, String message) {
                 LogUtils.d("VitalLog3", "error from server, on vital template retrieval ");
                 if (callback != null) {
                     // The server's code and message are replaced by 0 and Failed.
                     callback.onError(0,"Failed");
                 }
             }
         });
     }

     /**
      * Writes the server's returned patVitals to PatientDb off the main thread; a null response
      * stores nothing.
      */
     public static void onServerUpdateResponse(Object response) {
         final  patVitals vs = (patVitals)response;

         if (vs != null) {
             new AsyncTask<Void, Void, Void>() {
                 @Override
                 protected Void doInBackground(Void... params) {
                     PatientDb.getInstance().addVitalSign(vs);
                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void aVoid) {
                     super.onPostExecute(aVoid);
                 }
             }.execute();
         }
     }

     /**
      * Sends an outpatient reading set for docId; on success the response object, not vs, is what
      * gets cached, and failures are only logged.
      */
     public static void setVitalSignsServer(final patVitals vs, String docId) {
             LabManager.getInstance().updatePatVitalSign(vs, docId, new IAsyncResponse() {
                 @Override
                 public void onResponse(Object response) {
                     onServerUpdateResponse(response);
                     LogUtils.d("VitalLog6", " Vital set in server " + response.toString());
                 }

                 @Override
                 public void onError(int errorCode, String message) {
                     LogUtils.d("VitalLog6", " error in Vital set in server " + message);
                 }
             });
         }

         /**
          * Sends IP vitals for recordId; success reloads the admission's PHR into IPPatientDb (where
          * the vitals trend reads them) and dismisses the shared progress dialog, and errors are
          * only logged.
          */
         public static void addIPVitals(final String recordId, IPPHRData.IPVitals vitals) {
             IPPhrManager.getInstance().IP_addVital(recordId, vitals, new IAsyncResponse() {
                 @Override
                 public void onResponse(Object response) {
                     LogUtils.d("VitalLog3", "Received response from server, total: ");
                     // The shared progress dialog closes as soon as the send succeeds, before the
                     // PHR reload finishes.
                     com.alvenix.admin.engine.util.Utils.dismissProgressDialog();
                     IPManager.getInstance().IP_getIPPHRDataForPatient(recordId, new IAsyncResponse() {
                         @Override
                         public void onResponse(Object data) {
                         }

                         @Override
                         public void onError(int errorCode, String message) {
                             LogUtils.d("VitalLog6", " error reloading the PHR " + message);
                         }
                     });
                 }

                 @Override
                 public void onError(int errorCode, String message) {
                     LogUtils.d("VitalLog6", " error in Vital set in server " + message);
                 }
             });
         }

         public static void vitalDialog( final Activity activity,final String patType, final String docId, final String record_id) {
             String vitalSetupId = null;

             // Outpatient templates are looked up under the doctor's id and all others under the
             // current hospital's id, which must match the id the templates were cached under by
             // getVitalTemplatesFromServer or addVitalTemplate.
             if (patType.equals("OP")) {
                 vitalSetupId = docId;
             } else {
                 vitalSetupId = LocalStorage.getInstance().getHospital().getHospId();
             }

             // Templates come only from the local cache and nothing is fetched here, so an empty
             // cache ends the call with a toast.
             final List<vitalTemplate> mvitalTemplates = PatientDb.getInstance().getVitalTemplate(vitalSetupId);

                 if (mvitalTemplates== null || (mvitalTemplates.size() == 0)) {
                     Toast.makeText(activity, "No Vital template found. Go to Settings->Vital Template to create new template.", Toast.LENGTH_LONG).show();
                     return;
             }

             final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
             final LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_vitals, null);
             final ListView list_view  = (ListView)linearLayout.findViewById(R.id.vs_list);
             final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
             final VitalSignListAdapter mVitalAdapter = new VitalSignListAdapter(activity);

             // Today's date in yyyy-MM-dd form selects the current patient's cached readings for
             // today, which seed the fields.
             String dateString = Utils.sdfformat(new SimpleDateFormat("yyyy-MM-dd"), new Date());
             final List<patVitals> vitals = PatientDb.getInstance().getPatVitalSigns(LocalStorage.getInstance().getPatient().getId(), dateString);

             builder.setView(linearLayout);
             builder.setTitle("Vitals");
             builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     // take focus off the edited field so its value is stored
                     list_view.requestFocus();

                     patVitals vs = new patVitals();
                     vs.setPatId(LocalStorage.getInstance().getPatient().getId());

                     Date date = new Date();
                     vs.setMeasuredDate(Utils.sdfformat(new SimpleDateFormat("yyyy-MM-dd"),date));

                     // vmap is the adapter's live map, so it includes the value just saved by the
                     // focus change above.
                     HashMap<String, String> vmap = mVitalAdapter.getData();
                     // This list shadows the outer list of today's readings and holds only the
                     // values being submitted.
                     List<vitalTemplate> vitals = new ArrayList<>();
                     // Only template names with a non-blank value are sent, in template order:
                     // with templates Pulse, BP, Temp holding 72, a blank and nothing, only Pulse
                     // 72 goes out.
                     for (vitalTemplate vit : mvitalTemplates) {
                         String vitName = vit.getVitalName();
                         String vitValue = vmap.get(vitName);
                         if ((vitValue!= null) && (!vitValue.trim().isEmpty())) {
                             vitalTemplate vvit = new vitalTemplate();
                             vvit.setVitalName(vitName);
                             vvit.setVitalValue(vitValue);
                             vitals.add(vvit);
                         }
                     }
                     vs.setVitals(vitals);

                     // Outpatients go to LabManager with the patVitals as built; for inpatients
                     // the same pairs are copied into IPVital entries stamped with the current
                     // time and sent under record_id.
                     if (patType.equals("OP"))
                        vitalUtils.setVitalSignsServer(vs, docId);
                     else {
                         IPPHRData.IPVitals vs1 = new IPPHRData.IPVitals();
                         vs1.setEtime(new Date());
                         List<IPPHRData.IPVital> vitals1 = new ArrayList<>();
                         for (vitalTemplate vt : vitals) {
                             IPPHRData.IPVital vital1 = new IPPHRData.IPVital();
                             vital1.setName(vt.getVitalName());
                             vital1.setValue(vt.getVitalValue());
                             vitals1.add(vital1);
                         }
                         vs1.setVital(vitals1);
                         vitalUtils.addIPVitals(record_id, vs1);

                     }

                     // Toggles the soft keyboard again, undoing the toggle made when the dialog
                     // opened; Cancel does the same.
                     imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                 }
             });
             builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                     // Cancel dismisses without building or sending anything.
                     dialog.cancel();
                 }
             });


             final Dialog dialog = builder.create();

             dialog.show();
             // allow the soft keyboard for the list's edit fields
             dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
             imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
             // The adapter is attached after the dialog is shown, and setData then seeds the map
             // and refreshes the rows.
             list_view.setAdapter(mVitalAdapter);
             mVitalAdapter.setData(mvitalTemplates,vitals);

    }

         /**
          * Sends the template as Gson JSON with an added id field. Only a body status of 200
          * caches it in PatientDb under id and reports DONE, while any other status or a missing
          * status reports -1. callback must not be null, since the response handlers call it
          * without a check.
          */
         public static void addVitalTemplate(final String id, final vitalTemplate vital, final IAsyncResponse callback) {
             NetworkManager nm = NetworkManager.getInstance();
             NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.ADD_VITAL_TEMPLATE_URL);
             String s = new Gson().toJson(vital);
             JSONObject json = null;
             try {
                 json = new JSONObject(s);
                 // The id key joins the template's serialized fields in one request body.
                 json.put("id", id);
                 LogUtils.d("VitalLog3", "request :" + urlParam.url + " method :" + urlParam.method + " ptag " + urlParam.tag + " Json " + json.toString());
                 nm.request(urlParam.url, urlParam.method, null, json, urlParam.tag, new IResponseCallback() {
                     @Override
                     public void onSuccess(JSONObject response) {
                         LogUtils.d("VitalLog3", "JSON :" + response.toString());
                         try {
                             int status = response.getInt("status");
                             // Success is judged by the status field in the body, not just by
                             // onSuccess being called.
                             if ((status == 200)) {
                                 PatientDb.getInstance().addVitalTemplate(vital, id);
                                 callback.onResponse("DONE");
                                 return;
                             }
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                         callback.onError(-1, "failure while parsing json");
                     }

                     @Override
                     public void onError(int errorCode, String message) {
                         callback.onError(errorCode, message);
                     }
                 });
             } catch (JSONException e) {
                 // If building the request JSON fails, the error is only printed and callback is
                 // never called.
                 e.printStackTrace();

             }

         }

         /**
          * Mirrors addVitalTemplate for removal with the same request shape and status check; on
          * 200 the template is removed from the PatientDb cache under id.
          */
         public static void removeVitalTemplate(final String id, final vitalTemplate vital, final IAsyncResponse callback) {
             NetworkManager nm = NetworkManager.getInstance();
             NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.REMOVE_VITAL_TEMPLATE_URL);
             String s = new Gson().toJson(vital);
             JSONObject json = null;
             try {
                 json = new JSONObject(s);
                 json.put("id", id);
                 LogUtils.d("VitalLog3", "request :" + urlParam.url + " method :" + urlParam.method + " ptag " + urlParam.tag + " Json " + json.toString());
                 nm.request(urlParam.url, urlParam.method, null, json, urlParam.tag, new IResponseCallback() {
                     @Override
                     public void onSuccess(JSONObject response) {
                         LogUtils.d("VitalLog3", "JSON :" + response.toString());
                         try {
                             int status = response.getInt("status");
                             if ((status == 200)) {
                                 PatientDb.getInstance().removeVitalTemplate(vital, id);
                                 callback.onResponse("DONE");
                                 return;
                             }
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                         callback.onError(-1, "failure while parsing json");
                     }

                     @Override
                     public void onError(int errorCode, String message) {
                         callback.onError(errorCode, message);
                     }
                 });
             } catch (JSONException e) {
                 // As in addVitalTemplate, a failure building the JSON leaves callback uncalled.
                 e.printStackTrace();

             }
         }
}
