/*
 * Wraps the lab and vitals web endpoints behind one process-wide object that must be created by
 * init before getInstance returns anything but null. Each public method looks up its endpoint in
 * NetworkConstants.urlMap, builds a query string or a JSON body, and passes the request to
 * NetworkManager along with an anonymous IResponseCallback. That callback unpacks the reply,
 * usually the "data" array, into model objects with Gson and hands them to the caller's
 * IAsyncResponse. The boolean results only report whether the request was handed over, not whether
 * the server accepted it. Lab-test fetches also read and write a last-sync time in LocalStorage,
 * keyed by hospital or patient id, so that later calls ask only for newer records.
 */
package com.alvenix.admin.engine;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.LabSystem.PatTests.LabPatWIthTestListAdapter;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.LabTestRef;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;
import com.alvenix.admin.vitals.patVitals;
import com.alvenix.admin.vitals.vitalTemplate;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state: apart from the singleton fields, every request builds its own Gson,
 * JSON body and callback, so calls may overlap freely.
 */
public class LabManager {


    private static final String TAG = "DrugManager";
    private final Context mContext;
    /**
     * Set once by init and never cleared; callers that run before init get null from getInstance.
     */
    static LabManager mInstance;

    /**
     * Synchronized so two threads racing through the first init cannot create two instances; later
     * calls keep the first instance and ignore their context.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new LabManager(context);
        }
    }

    /**
     * Not synchronized; it returns whatever init has stored so far, which is null until init has
     * run.
     */
    public static LabManager getInstance() {
        return mInstance;
    }

    private LabManager(Context context) {
        this.mContext = context;
    }


    /**
     * Fetches the test templates of one lab and delivers a List<LabTestRef> to
     * callback.onResponse, or an error through callback.onError.
     */
    public boolean getLabTestTemplates(String labId, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_LAB_TEST_TEMPLATES_URL);
        String queries;

        // The id is appended as it stands, so labId "L1" gives "?labId=L1"; no encoding is done
        // here.
        queries = "?labId=" + labId;

        // A GET-style call with no headers and no body; the method and tag come from the urlParams
        // entry.
        manager.request(urlParams.url + queries,
                urlParams.method,
                null,
                null, urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObj) {

                        LogUtils.d("Namaz", "JSON :" + responseObj.toString());

                        try {
                            // Read data array
                            JSONArray dataNode = responseObj.getJSONArray("data");
                            // Dates in the payload are parsed with a pattern whose T and Z are
                            // quoted literals, so the text is read as a local time and the Z is
                            // only matched, not treated as a zone.
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            Type type = new TypeToken<List<LabTestRef>>() {
                            }.getType();
                            // The TypeToken keeps the List element type that erasure would
                            // otherwise lose, so Gson builds LabTestRef objects rather than
                            // generic maps.
                            List<LabTestRef> result = gson.fromJson(dataNode.toString(), type);

                            // A missing "data" key throws before this line, so the caller gets
                            // either the list or an error, never both.
                            callback.onResponse(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // -1 marks a local parse failure, as opposed to the result codes
                            // NetworkManager passes through onError.
                            callback.onError(-1, "failure while parsing json");
                        }
                    }
                    @Override
                    public void onError(int resultCode, String message) {
                        callback.onError(resultCode, message);
                    }
                });
    return true;
}

    /**
     * Sends the sequence-number update object as JSON; the caller gets the plain string "success"
     * on reply, and the callback may be null.
     */
    public boolean updateSequenceNumber(LabPatWIthTestListAdapter.seqUpdateRequest seqUpdReq, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.PATLAB_UPDATE_SEQ_NUMBER);

        // The request object is serialized by Gson and then reparsed into an org.json object,
        // because NetworkManager takes a JSONObject body.
        String jsonReq = new Gson().toJson(seqUpdReq);
        LogUtils.d("Dev5", "JSON input:" + jsonReq);
        try {
            // If this reparse throws, the failure is only logged, no request is sent and the
            // callback is never called, yet the method still returns true.
            final org.json.JSONObject jsonOb = new org.json.JSONObject(jsonReq);
            manager.request(urlParams.url,
                    urlParams.method,
                    null,
                    jsonOb, urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject responseObj) {

                            LogUtils.d("Namaz", "JSON :" + responseObj.toString());

                            // The null checks here let callers fire the update without listening
                            // for the result.
                            IAsyncResponse response = callback;
                            if (response != null) {
                                response.onResponse("success");
                            }
                        }
                        @Override
                        public void onError(int resultCode, String message) {
                            IAsyncResponse response = callback;

                            if (response != null) {
                                response.onError(resultCode, message);
                            }
                        }
                    });
        } catch (JSONException e) {
            // The method returns true on every path, so its result cannot tell a caller whether
            // the request went out.
            LogUtils.d("Dev5", "JSON exception:" + e.toString());

        }
        return true;
    }




    /**
     * Adds a lab test template: the LabTestRef fields are sent as the body, with labId added
     * beside them.
     */
    public boolean addLabTest(String labId, LabTestRef labTest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_LAB_TEST_URL);

        String jsonReq = new Gson().toJson(labTest);

        try {
            final org.json.JSONObject jsonOb = new org.json.JSONObject(jsonReq);

            // put overwrites any "labId" key that Gson may already have written from the
            // LabTestRef, so the argument always wins.
            jsonOb.put("labId",labId);

            manager.request(urlParams.url,
                    urlParams.method,
                    null,
                    jsonOb, urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject responseObj) {

                            LogUtils.d("Namaz", "JSON :" + responseObj.toString());
                            // The reply body is logged but not parsed; any server success is
                            // reported as the string "success".
                            callback.onResponse("success");
                        }
                        @Override
                        public void onError(int resultCode, String message) {
                            callback.onError(resultCode, message);

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Mirrors addLabTest with the delete endpoint: the same body shape of serialized test plus
     * labId, and the same "success" or pass-through error.
     */
    public boolean deleteLabTest(String labId, LabTestRef labTest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.DELETE_LAB_TEST_URL);


        String jsonReq = new Gson().toJson(labTest);

        try {
            final org.json.JSONObject jsonOb = new org.json.JSONObject(jsonReq);
            // As in addLabTest, a JSONException here makes the method return false before any
            // request is made.
            jsonOb.put("labId",labId);

            manager.request(urlParams.url,
                    urlParams.method,
                    null,
                    jsonOb, urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject responseObj) {

                            LogUtils.d("Namaz", "JSON :" + responseObj.toString());
                            callback.onResponse("success");
                        }
                        @Override
                        public void onError(int resultCode, String message) {
                            callback.onError(resultCode, message);

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }



    /**
     * Fetches a hospital's patient lab tests incrementally, sending the stored last sync time for
     * hospId when one exists, then saving the server's new syncTime under the same key.
     */
    public boolean getPatLabTestsForHosp(String hospId, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_HOSP_PAT_LAB_TESTS_URL);
        String queries;

        queries = "?hospId=" + hospId;
        // LocalStorage holds one sync mark per key; hospital ids and the patient ids used by
        // getPatLabTests share the same getter and setter.
        String lastSyncTime = LocalStorage.getInstance().getLastLabSyncTime(hospId);
        // A null, empty or blank stored value omits the parameter, so the server is asked for
        // everything: "?hospId=H1" on a first run, "?hospId=H1&lastSyncTime=T" afterwards.
        if (null != lastSyncTime && !lastSyncTime.trim().isEmpty()) {
            queries = queries + "&lastSyncTime=" + lastSyncTime;
        }
        manager.request(urlParams.url + queries,
                urlParams.method,
                null,
                null, urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObj) {

                        LogUtils.d("Namaz", "JSON :" + responseObj.toString());

                        try {
                            JSONArray dataNode = responseObj.getJSONArray("data");
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            Type type = new TypeToken<List<PatientLabTestRef>>() {}.getType();
                            List<PatientLabTestRef> result = gson.fromJson(dataNode.toString(), type);
                            // getString throws if "syncTime" is absent, which sends the catch
                            // branch to onError, so the sync mark only moves after both data and
                            // syncTime have been read.
                            String syncTime = responseObj.getString("syncTime");
                            String hosptId = hospId;
                            // Stored under the hospId argument, the same key the request above
                            // read it by.
                            LocalStorage.getInstance().setLastLabSyncTime(hosptId, syncTime);
                            callback.onResponse(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure while parsing json");
                        }
                    }

                    @Override
                    public void onError(int resultCode, String message) {
                        callback.onError(resultCode, message);
                    }
                });
        // true means only that the request was queued; results arrive later through the callback.
        return true;
    }




    /**
     * The per-patient version of the incremental fetch, reading and writing the sync mark under
     * patId.
     */
    public boolean getPatLabTests(String patId, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PAT_LAB_TESTS_URL);
        String queries;

        queries = "?patId=" + patId;
        // Any non-null stored value is appended here, even an empty one, so
        // "?patId=P1&lastSyncTime=" is sent when the stored mark is "".
        String lastSyncTime = LocalStorage.getInstance().getLastLabSyncTime(patId);
        // A null value means no sync has been stored for this patient, so the request fetches all
        // of the patient's tests.
        if (null != lastSyncTime) {
            queries = queries + "&lastSyncTime=" + lastSyncTime;
        }
        manager.request(urlParams.url + queries,
                urlParams.method,
                null,
                null, urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObj) {

                        LogUtils.d("Namaz", "JSON :" + responseObj.toString());

                        try {
                            JSONArray dataNode = responseObj.getJSONArray("data");
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            Type type = new TypeToken<List<PatientLabTestRef>>() {}.getType();
                            List<PatientLabTestRef> result = gson.fromJson(dataNode.toString(), type);
                            String syncTime = responseObj.getString("syncTime");
                            // The new mark is stored before the callback runs, so a fetch started
                            // from inside the callback already asks only for later changes.
                            LocalStorage.getInstance().setLastLabSyncTime(patId, syncTime);
                            callback.onResponse(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure while parsing json");
                        }
                    }

                    @Override
                    public void onError(int resultCode, String message) {
                        callback.onError(resultCode, message);
                    }
                });
        return true;
    }

    /**
     * Creates a patient lab test on the server and writes the server's copy, including any fields
     * it assigned, into the local Labdb.
     */
    public boolean addPatLabTest(PatientLabTestRef patLabTest, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_PAT_LAB_TEST_URL);

        String jsonReq = new Gson().toJson(patLabTest);
        LogUtils.d("Devaaa", " SEQ:" + patLabTest.getTestSeqNumber());

        try {
            final org.json.JSONObject jsonOb = new org.json.JSONObject(jsonReq);

            manager.request(urlParams.url,
                    urlParams.method,
                    null,
                    jsonOb, urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject responseObj) {

                            try {
                                LogUtils.d("Namaz", "JSON :" + responseObj.toString());

                                    // The "data" object of the reply is parsed with the same date
                                    // pattern as the fetch methods, so the stored row matches what
                                    // the sync calls would return.
                                    PatientLabTestRef ref = new GsonBuilder()
                                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                            .create()
                                            .fromJson(responseObj.getJSONObject("data").toString(), new TypeToken<PatientLabTestRef>() {
                                            }.getType());
                                    // The record goes into the local database straight away rather
                                    // than waiting for the next incremental fetch to bring it in.
                                    Labdb.getInstance().updatePatLabTestRef(ref, 1);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // This runs after the try block, so "success" is reported whether or
                            // not the reply could be parsed and stored locally.
                            callback.onResponse("success");
                        }
                        @Override
                        public void onError(int resultCode, String message) {
                            callback.onError(resultCode, message);

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes a patient lab test; the whole serialized record is sent, with its patient id and its
     * own id also copied under the patId and labTestId keys.
     */
    public boolean deletePatLabTest(PatientLabTestRef patLabTestRef, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.DELETE_PAT_LAB_TEST_URL);


        String jsonReq = new Gson().toJson(patLabTestRef);

        try {
            final org.json.JSONObject jsonOb = new org.json.JSONObject(jsonReq);
            // These puts replace any keys of the same names from the Gson output with the values
            // from the getters.
            jsonOb.put("patId",patLabTestRef.getPatId());
            jsonOb.put("labTestId",patLabTestRef.getId());

            manager.request(urlParams.url,
                    urlParams.method,
                    null,
                    jsonOb, urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject responseObj) {

                            LogUtils.d("Namaz", "JSON :" + responseObj.toString());
                            callback.onResponse("success");
                        }
                        @Override
                        public void onError(int resultCode, String message) {
                            callback.onError(resultCode, message);

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Fetches vital-sign templates for a doctor and delivers a List<vitalTemplate>.
     */
    public boolean getVitalTemplate(String docId,
                                    final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_VITAL_TEMPLATE_URL);
        String queries;

        queries = "?docId=" + docId;

        manager.request(urlParams.url + queries,
                urlParams.method,
                null,
                null, urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObj) {

                        try {
                            // Unlike the lab fetches, the body's own "status" field is checked;
                            // any value other than 200, or a missing field, falls through to the
                            // error below.
                            if (responseObj.getInt("status") == 200) {
                                JSONArray dataNode = responseObj.getJSONArray("data");
                                LogUtils.d("Dev23", "JSON :" + dataNode.toString());
                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                Type type = new TypeToken<List<vitalTemplate>>() {
                                }.getType();
                                List<vitalTemplate> result = gson.fromJson(dataNode.toString(), type);
                                callback.onResponse(result);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached both on a non-200 status and after a JSONException, so both
                        // cases give the caller the same -1 error.
                        callback.onError(-1, "failure while parsing json");
                    }

                    @Override
                    public void onError(int resultCode, String message) {
                        callback.onError(resultCode, message);

                    }
                });
        return true;

    }


    /**
     * Sends a patVitals record with docId in the query string and delivers the server's updated
     * patVitals from the reply.
     */
    public boolean updatePatVitalSign(patVitals vitals, String docId,
                                      final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.UPDATE_PAT_VITAL_SIGNS_URL);
        String queries;

        String jsonReq = new Gson().toJson(vitals);
        // docId goes in the URL, not the body, so the body holds only the serialized vitals.
        queries = "?docId=" + docId;
        try {
            final org.json.JSONObject jsonOb = new org.json.JSONObject(jsonReq);

            manager.request(urlParams.url + queries,
                    urlParams.method,
                    null,
                    jsonOb, urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject responseObj) {

                            LogUtils.d("Namaz", "JSON :" + responseObj.toString());

                            try {
                                if (responseObj.getInt("status") == 200) {
                                    // getString returns the "data" value as text; if it is a JSON
                                    // object, this is its serialized form, which Gson then parses
                                    // directly.
                                    String dataNode = responseObj.getString("data");
                                    Gson gson = new GsonBuilder()
                                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                            .create();
                                    Type type = new TypeToken<patVitals>() {
                                    }.getType();
                                    // The result is a new object built from the reply; the vitals
                                    // argument that was sent is not changed.
                                    patVitals result = gson.fromJson(dataNode, type);
                                    callback.onResponse(result);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "failure while parsing json");
                        }
                        @Override
                        public void onError(int resultCode, String message) {
                            callback.onError(resultCode, message);

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Asks whether a piece of equipment is reserved and returns the raw "data" JSONArray without
     * mapping it to model objects.
     */
    public boolean getLabEquipReservationStatus(String equipmentId, String type, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_LAB_EQUIP_RESERVE_STATUS_URL);
        String queries;

        // The hospital id comes from the hospital saved in LocalStorage, so one must be stored
        // before this call, or getHospital may yield nothing to read the id from.
        queries = "?hospId=" + LocalStorage.getInstance().getHospital().getHospId();
        queries += "&equipmentId=" + equipmentId;
        queries += "&type=" + type;

        manager.request(urlParams.url + queries,
                urlParams.method,
                null,
                null, urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObj) {
                        LogUtils.d("Namaz", "JSON :" + responseObj.toString());
                        try {
                            if (responseObj.getInt("status") == 200) {
                                JSONArray dataNode = responseObj.getJSONArray("data");
                                // The caller receives an org.json JSONArray here, not a list, and
                                // must parse the entries itself.
                                callback.onResponse(dataNode);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onError(-1, "failure while parsing json");
                    }
                    @Override
                    public void onError(int resultCode, String message) {
                        callback.onError(resultCode, message);
                    }
                });
        return true;
    }

    /**
     * Fetches a hospital's patient lab tests for a single calendar day; it uses the same endpoint
     * as getPatLabTestsForHosp but leaves the stored sync mark untouched.
     */
    public boolean getPatLabTestsForHospForTheDate(String hospId, Date date, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_HOSP_PAT_LAB_TESTS_URL);
        String queries;

        // A new formatter per call, with no time zone set, so times are written in the device's
        // default zone as "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Same day and time in the year 2000, sent as the last sync time
        Calendar lastSyncCal = Calendar.getInstance();
        lastSyncCal.setTime(date);
        // Only the year is replaced: a date at 14:30:00 becomes the same month, day and 14:30:00
        // in 2000, a mark early enough to cover the whole requested day.
        lastSyncCal.set(Calendar.YEAR, 2000);
        queries = "?hospId=" + hospId;
        queries += "&lastSyncTime=" + Utils.sdfformat(sdf, lastSyncCal.getTime());

        // from and to come from Utils.beginOfDay and Utils.endOfDay for the given date, and set
        // the day window the server is asked for.
        Date from = Utils.beginOfDay(date);
        Date to = Utils.endOfDay(date);
        // The formatted times contain a space, and they are appended as they stand, with no URL
        // encoding here.
        queries += "&from=" + Utils.sdfformat(sdf,from);
        queries += "&to=" + Utils.sdfformat(sdf,to);

        manager.request(urlParams.url + queries,
                urlParams.method,
                null,
                null, urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObj) {

                        LogUtils.d("Namaz", "JSON :" + responseObj.toString());

                        try {
                            JSONArray dataNode = responseObj.getJSONArray("data");
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            Type type = new TypeToken<List<PatientLabTestRef>>() {}.getType();
                            List<PatientLabTestRef> result = gson.fromJson(dataNode.toString(), type);
                            // Nothing is written to LocalStorage here, so a date-range query does
                            // not move the incremental sync mark.
                            callback.onResponse(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure while parsing json");
                        }
                    }

                    @Override
                    public void onError(int resultCode, String message) {
                        callback.onError(resultCode, message);
                    }
                });
        return true;
    }

    /**
     * Returns nothing and does no parsing: the whole reply object is handed to the caller, and the
     * callback may be null.
     */
    public void getLabPendingPayment(String hospId, Date from, Date to, final IAsyncResponse callback ){
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_LAB_PENDING_PAYMENT_URL);
        // The 'Z' is a quoted literal, so it is printed as a fixed letter and does not show the
        // formatter's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // With this zone, an instant of 00:00 UTC is written as 05:30:00.000 followed by the
        // literal Z.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
        String queries = "?hospId=" + hospId;
        queries += "&from=" + Utils.sdfformat(sdf, from);
        queries += "&to=" + Utils.sdfformat(sdf, to);
        manager.request(urlParams.url + queries,
                urlParams.method,
                null,
                null, urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObj) {
                        LogUtils.d("dev7", "JSON :" + responseObj.toString());
                        // Both branches check for null, so the request can be made with no
                        // listener attached.
                        if (callback != null) {
                            callback.onResponse(responseObj);
                        }
                    }

                    @Override
                    public void onError(int resultCode, String message) {
                        if (callback != null) {
                            callback.onError(resultCode, message);
                        }
                    }
                });
    }


}
