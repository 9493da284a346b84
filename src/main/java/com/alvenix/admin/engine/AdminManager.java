/*
 * Turns admin-side operations into JSON requests and delivers parsed results through
 * IAsyncResponse. The operations cover nurses, doctor access, passwords, patient credit and
 * hospital info. Each method looks up the URL, method and tag in NetworkConstants.urlMap and hands
 * the body or query to NetworkManager.request. An anonymous IResponseCallback then reads the reply
 * with org.json and Gson and answers with onResponse or onError. Some replies are also written to
 * LocalStorage, PatientDb or IPPatientDb. init must run before getInstance is used, because the
 * single instance is created only there.
 */
package com.alvenix.admin.engine;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.engine.data.HospPatCredit;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.json.NurseRegistrationResquest;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminManager {

    /**
     * Single shared instance, assigned once by init; until then it is null.
     */
    static AdminManager mInstance;
    /**
     * Context given to init, held for the lifetime of the instance.
     */
    private final Context mContext;

    /**
     * Synchronized so that racing first calls create just one instance; any later call keeps the
     * existing instance and ignores its context argument.
     */
    public static synchronized void init(Context context) {
        if(mInstance == null) {
            mInstance = new AdminManager(context);
        }
    }

    /**
     * Neither synchronized nor lazy: it returns null if init has not run yet, so callers depend on
     * init having been called earlier.
     */
    public static AdminManager getInstance() {
        return mInstance;
    }

    private AdminManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Asks for the nurse's data newer than date. A reply with status 200 and avail true is parsed
     * into a Nurse, cached in LocalStorage and passed to onResponse. A reply with avail false
     * yields onResponse(null). Other statuses reach onError with the server's message.
     */
    public void getNurse(String nurId, Date date, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_NURSE_URL);
        JSONObject requestJson = new JSONObject();
        // The quoted 'Z' is printed as a literal letter rather than derived from a zone offset;
        // Gson uses the same pattern below to read dates in the reply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        try {
            requestJson.put("nurId", nurId);
            // Only the year is replaced and month, day and time stay those of the current moment;
            // for example, a call made on 5 March at 10:00 sends a 1970-03-05 10:00 timestamp.
            if(date == null) { //If null, set year to 1970
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, 1970);
                date = c.getTime();
            }
            requestJson.put("lastUpdated", Utils.sdfformat(sdf, date));
            // The reply is handled by the anonymous callback below, which maps every outcome onto
            // the caller's IAsyncResponse.
            networkManager.request(urlParams.url,
                    urlParams.method,
                    null /*headers*/,
                    requestJson,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // A Gson configured with the same timestamp pattern as the request, so
                            // Date fields in the Nurse JSON can be parsed.
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            LogUtils.d("Tester55: AdminManager", "JSON :"+ response.toString());
                            try {
                                // getInt throws JSONException when status is missing or not
                                // numeric, which lands in the catch and reports onError(-1, "JSON
                                // parse error").
                                int status = response.getInt("status");
                                if(status != 200) {
                                    callback.onError(status, response.getString("message"));
                                    return;
                                }
                                // When avail is false the result is null and LocalStorage keeps
                                // its current nurse, so callers must accept a null response.
                                if(!response.getBoolean("avail")) {
                                    callback.onResponse(null);
                                    return;
                                }
                                String jstr = response.getJSONObject("data").toString();
                                Nurse nurse = gson.fromJson(jstr, Nurse.class);
                                // Stored before the callback runs, so code reacting to onResponse
                                // already finds the new nurse in LocalStorage.
                                LocalStorage.getInstance().setNurse(nurse);
                                callback.onResponse(nurse);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(-1, "JSON parse error");
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            // Transport-level failures are passed through with their original code
                            // and message.
                            callback.onError(code, message);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a nurse on the server and, after a status 200 reply, also from PatientDb, then
     * reports the string "success".
     */
    public void removeNurse(final String nurId, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.REMOVE_HOSP_NURSE_URL);
        JSONObject requestJson = new JSONObject();
        // Unlike getNurse, the request below is sent even when this put throws, because the
        // request call sits outside the try.
        try {
            requestJson.put("nurId", nurId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        networkManager.request(urlParams.url,
                urlParams.method,
                null /*headers*/,
                requestJson,
                urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            int status = response.getInt("status");
                            if(status != 200) {
                                callback.onError(status, response.getString("message"));
                                return;
                            }
                            // The local row is dropped only after the server confirmed with status
                            // 200, so a rejected or failed call leaves PatientDb as it was.
                            PatientDb.getInstance().removeHospNurse(nurId);
                            callback.onResponse("success");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "JSON parse error");
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        callback.onError(code, message);
                    }
                });
    }

    /**
     * Fetches the unapproved nurses with no body and no query. The data array goes straight to the
     * callback; unlike getNurseListForHosp, nothing is written to PatientDb.
     */
    public void getUnapprovedNurseListForHosp(final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_HOSP_NURSE_UNAPPROVED_URL);
        networkManager.request(urlParams.url,
                urlParams.method,
                null /*headers*/,
                null,
                urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();
                        LogUtils.d("Tester55", "JSON :"+ response.toString());
                        try {
                            // A missing or non-array data field throws here and is reported as
                            // onError(-1, "JSON parse error").
                            String jstr = response.getJSONArray("data").toString();
                            // The anonymous TypeToken subclass keeps the List<Nurse> element type
                            // at runtime, so Gson builds Nurse objects instead of generic maps.
                            List<Nurse> nurseList = gson.fromJson(jstr, new TypeToken<List<Nurse>>(){}.getType());
                            callback.onResponse(nurseList);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "JSON parse error");
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        callback.onError(code, message);
                    }
                });
    }

    /**
     * hospId is appended to the query as given, without encoding; for example, "H2" turns the base
     * URL into base + "?hospId=H2".
     */
    public void getNurseListForHosp(final String hospId, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_HOSP_NURSE_URL);
        String url = "?hospId="+hospId;
        networkManager.request(urlParams.url+url,
                urlParams.method,
                null /*headers*/,
                null,
                urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();
                        LogUtils.d("Tester55", "JSON :"+ response.toString());
                        try {
                            String jstr = response.getJSONArray("data").toString();
                            List<Nurse> nurseList = gson.fromJson(jstr, new TypeToken<List<Nurse>>(){}.getType());
                            // Store every nurse in the database
                            for(Nurse n: nurseList) {
                                // Each nurse is written through updateHospNurse before the whole
                                // list is handed back; an empty data array writes nothing and
                                // returns an empty list.
                                PatientDb.getInstance().updateHospNurse(n);
                            }
                            callback.onResponse(nurseList);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "JSON parse error");
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        callback.onError(code, message);
                    }
                });
    }

    /**
     * Sends the user, the password and the fixed app value "admin". It returns false only when
     * building the body throws; otherwise it returns true before any reply arrives.
     */
    public boolean loginNurse(String user, String password, final IAsyncResponse callback) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.LOGIN_DOCTOR_URL);
        JSONObject requestJson = null;
        try {
            requestJson = new JSONObject();
            requestJson.put("user", user);
            requestJson.put("password", password);
            requestJson.put("app", "admin");
            networkManager.request(urlParams.url,
                    urlParams.method,
                    null /*headers*/,
                    requestJson,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // The response holds the session token, so only the status is logged
                            LogUtils.d("Namaz", "JSON status :" + response.optInt("status"));
                            try {
                                int status = response.getInt("status");
                                if (status != 200) {
                                    callback.onError(status, response.getString("message"));
                                    return;
                                }
                                // Both token and data must be present: a missing one throws into
                                // the catch, which reports onError(500, "Error getting token")
                                // instead of the generic parse error.
                                String token = response.getString("token");
                                String jstr = response.getString("data");
                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                Nurse nurse = gson.fromJson(jstr, Nurse.class);
                                // Clear local state if user id changed
                                String curUserId = LocalStorage.getInstance().getUserId();
                                // A null, empty or different stored user id wipes PatientDb,
                                // IPPatientDb and LocalStorage. For example, stored "u1" with
                                // login "u2" clears everything, while logging in again as "u1"
                                // keeps the cached data.
                                if (curUserId == null || curUserId.isEmpty() || !curUserId.equals(user)) {
                                    PatientDb.getInstance().clearAll(); //Clear persistent state
                                    IPPatientDb.getInstance().clearAll();
                                    LocalStorage.getInstance().clearAll();
                                }
                                // These writes must follow the clearing above; in the opposite
                                // order clearAll would erase the new nurse, token and user id.
                                LocalStorage.getInstance().setNurse(nurse);
                                LocalStorage.getInstance().setToken(token);
                                LocalStorage.getInstance().setUserId(user);
                                callback.onResponse(nurse);
                            } catch (JSONException e) {
                                callback.onError(500, "Error getting token");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends the whole Nurse, serialized by a plain Gson without the date pattern, as the body. It
     * returns false only if that JSON text cannot be turned back into a JSONObject.
     */
    public boolean updateNursePermissions(Nurse nurse, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.UPDATE_NURSE_PERMISSIONS_URL);
        Gson gson = new Gson();
        String regstr = gson.toJson(nurse);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(regstr);
            networkManager.request(urlParams.url,
                    urlParams.method,
                    null /*headers*/,
                    jsonObject,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                LogUtils.d("Namaz", "JSON :" + response.toString());
                                // A missing data field throws and ends in onError(-1, "JSON parse
                                // error").
                                String jstr = response.getString("data");
                                Nurse nurse = gson.fromJson(jstr, Nurse.class);
                                // Gson returns null when data holds JSON null, so the database
                                // write is skipped, but the callback still receives the null.
                                if(nurse!=null) {
                                    PatientDb.getInstance().updateHospNurse(nurse);
                                }
                                callback.onResponse(nurse);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(-1, "JSON parse error");
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The self flag decides whether the registered nurse also becomes the current nurse in
     * LocalStorage; PatientDb is updated in both cases.
     */
    public boolean registerNurse(NurseRegistrationResquest regRequest, final boolean self, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.REGISTER_NURSE_URL);
        Gson gson = new Gson();
        // The request object is turned into JSON text by Gson and reparsed as a JSONObject,
        // because NetworkManager.request takes a JSONObject body.
        String regstr = gson.toJson(regRequest);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(regstr);
            networkManager.request(urlParams.url,
                    urlParams.method,
                    null /*headers*/,
                    jsonObject,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            LogUtils.d("Namaz", "JSON :"+ response.toString());
                            // A body carrying a non-200 status is reported as an error. Otherwise
                            // the whole response body is mapped onto Nurse.
                            int status = response.optInt("status", 200);
                            if(status != 200) {
                                callback.onError(status, response.optString("message"));
                                return;
                            }
                            Nurse nurse = gson.fromJson(response.toString(), Nurse.class);
                            // Only a self-registration replaces the cached current nurse;
                            // registering someone else leaves LocalStorage unchanged.
                            if(self) {
                                LocalStorage.getInstance().setNurse(nurse);
                            }
                            PatientDb.getInstance().updateHospNurse(nurse);

                            callback.onResponse(nurse);
                        }

                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends the nurse and doctor details. Whatever reaches onSuccess is mapped onto Nurse and
     * stored in LocalStorage as the current nurse before onResponse.
     */
    public boolean requestDocAccess(String nurId, String nurPhone, String docId, String docName, String docSpeciality,
                                    final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.REQUEST_DOC_ACCESS_URL);
        JSONObject requestJson = null;
        try {
            requestJson = new JSONObject();
            requestJson.put("nurId", nurId);
            requestJson.put("nurPhone", nurPhone);
            requestJson.put("docId", docId);
            requestJson.put("docName", docName);
            requestJson.put("docSpeciality", docSpeciality);
            networkManager.request(urlParams.url,
                    urlParams.method,
                    null /*headers*/,
                    requestJson,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            // No status field is checked here, so any body that reaches onSuccess
                            // is treated as the updated nurse.
                            Nurse nurse = gson.fromJson(response.toString(), Nurse.class);
                            LocalStorage.getInstance().setNurse(nurse);
                            callback.onResponse(nurse);
                        }

                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Like requestDocAccess but sends only nurId and docId; the reply likewise replaces the
     * current nurse in LocalStorage.
     */
    public boolean removeDocAccess(String nurId, String docId,
                                   final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.REMOVE_DOC_ACCESS_URL);
        JSONObject requestJson = null;
        try {
            requestJson = new JSONObject();
            requestJson.put("nurId", nurId);
            requestJson.put("docId", docId);
            networkManager.request(urlParams.url,
                    urlParams.method,
                    null /*headers*/,
                    requestJson,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            // The full reply body, not a data field, is mapped onto Nurse.
                            Nurse nurse = gson.fromJson(response.toString(), Nurse.class);
                            LocalStorage.getInstance().setNurse(nurse);
                            callback.onResponse(nurse);
                        }

                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns nothing, so a failure while building the body is only printed and the callback is
     * never called.
     */
    public void changePassword(String user, String password, String newPassword,
                             final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.CHANGE_PASSWORD_URL);
        JSONObject requestJson = null;
        try {
            requestJson = new JSONObject();
            requestJson.put("user", user);
            requestJson.put("password", password);
            requestJson.put("newPassword", newPassword);
            networkManager.request(urlParams.url,
                    urlParams.method,
                    null /*headers*/,
                    requestJson,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            LogUtils.d("Namaz", "JSON :"+ response.toString());
                            // A body carrying a non-200 status is reported as an error. Any other
                            // response that reaches onSuccess counts as success.
                            int status = response.optInt("status", 200);
                            if(status != 200) {
                                callback.onError(status, response.optString("message"));
                                return;
                            }
                            callback.onResponse("success");
                        }

                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * No body is built, so nothing here can throw JSONException and the method returns true
     * whenever it returns.
     */
    public boolean getCreditInfo(String nurId, String hospId, String patPhone,
                             final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_HOSP_PAT_CREDIT_URL);
        // nurId and hospId are joined into the query as given; patPhone is URL encoded. For example,
        // nurId "N1", hospId "H2" and patPhone "555" give "?nurId=N1&hospId=H2&patPhone=555".
        String reqUrl = "?nurId="+nurId+"&hospId="+hospId+"&patPhone="+Uri.encode(patPhone);
        networkManager.request(urlParams.url+reqUrl,
                urlParams.method,
                null /*headers*/,
                null,
                urlParams.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create();
                        try {
                            // A missing status lands in the catch and then in the same generic
                            // error below.
                            int status = response.getInt("status");
                            // Only status 200 with a data string produces a HospPatCredit. Any
                            // other status, or a parse failure, falls through to onError(-1,
                            // "Unknown Server Error!") and the server's own message is dropped.
                            if(status == 200) {
                                String jstr = response.getString("data");
                                HospPatCredit hospPatCredit =
                                        gson.fromJson(jstr, HospPatCredit.class);
                                callback.onResponse(hospPatCredit);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onError(-1, "Unknown Server Error!");
                    }

                    @Override
                    public void onError(int code, String message) {
                        callback.onError(code, message);
                    }
                });
        return true;
    }

    /**
     * Sends a credit transfer for the patient and answers with the updated HospPatCredit. It
     * returns false only if building the body throws.
     */
    public boolean transferCredit(String nurId, String hospId, String patPhone, float amount,
                                  String remarks,
                                  final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.TRANSFER_HOSP_CREDIT_URL);
        JSONObject requestJson = null;
        try {
            requestJson = new JSONObject();
            requestJson.put("nurId", nurId);
            requestJson.put("hospId", hospId);
            requestJson.put("patPhone", patPhone);
            // The float amount is widened to double by put; for example, 2.5f is sent as 2.5.
            requestJson.put("amount", amount);
            requestJson.put("remarks", remarks);
            networkManager.request(urlParams.url,
                    urlParams.method,
                    null /*headers*/,
                    requestJson,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            try {
                                // Same outcome mapping as getCreditInfo: only status 200 with a
                                // data string produces a result, and everything else becomes the
                                // generic unknown server error.
                                int status = response.getInt("status");
                                if(status == 200) {
                                    String jstr = response.getString("data");
                                    HospPatCredit hospPatCredit =
                                            gson.fromJson(jstr, HospPatCredit.class);
                                    callback.onResponse(hospPatCredit);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "Unknown Server Error!");
                        }

                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Requests hospital info incrementally. It sends the last stored sync time so that a reply
     * with avail false can mean nothing to refresh.
     */
    public void getHospital(String hospId, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_HOSPITAL_URL);
        JSONObject requestJson = new JSONObject();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        try {
            requestJson.put("id", hospId);
            // On the first call no sync time is stored, so only the id is sent; the syncTime from
            // a successful reply is saved for the next call.
            String lastSyncTime = LocalStorage.getInstance().getLastHospitalSyncTime();
            if(lastSyncTime != null) {
                requestJson.put("lastSyncTime", lastSyncTime);
            }
            networkManager.request(urlParams.url,
                    urlParams.method,
                    null /*headers*/,
                    requestJson,
                    urlParams.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            LogUtils.d("Namaz", "JSON :"+ response.toString());
                            try {
                                // With avail false the callback gets null and the stored sync time
                                // is left unchanged.
                                if(!response.getBoolean("avail")) {
                                    callback.onResponse(null); // No change in hospital info
                                    return;
                                }
                                String jstr = response.getJSONObject("data").toString();
                                Hospital hospital =
                                        gson.fromJson(jstr,
                                                new TypeToken<Hospital>(){}.getType());
                                LogUtils.d("Namaz", "Hospital not null");
                                // Read after the hospital has been parsed; a missing syncTime
                                // throws into the catch, so the callback gets an error and the
                                // stored sync time does not advance.
                                String syncTime = response.getString("syncTime");
                                // Saved only after data and syncTime were both read, so a partial
                                // reply never moves the sync point.
                                LocalStorage.getInstance().setLastHospitalSyncTime(syncTime);
                                callback.onResponse(hospital);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(-1, "JSON parse error");
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }
                    });

        } catch (JSONException e) {
            // If the body cannot be built, the trace is printed and neither a request nor a
            // callback happens.
            e.printStackTrace();
        }

    }

}
