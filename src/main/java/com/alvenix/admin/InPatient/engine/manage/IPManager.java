/*
 * Wraps the hospital server's in-patient endpoints: room templates, reservation lists, room
 * availability, admissions, room allocation, attending staff, insurance tasks, record parameters,
 * patient and PHR records, and HRMS staff. Each public call looks up a UrlParams entry in
 * NetworkConstants.urlMap. It then builds either a query string with the current hospital id from
 * LocalStorage or a JSON body that Gson makes from a model object, and passes it to
 * NetworkManager.request. The reply arrives through an IResponseCallback, where a status of 200
 * leads to Gson parsing of the data field with one shared date pattern. Some handlers write the
 * parsed result into IPPatientDb before reporting to the caller's IAsyncResponse. init must run
 * before getInstance returns anything but null.
 */
package com.alvenix.admin.InPatient.engine.manage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.HRMS;
import com.alvenix.admin.InPatient.engine.IPPHRData;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.RoomReserveInfo;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps no per-request state of its own: each method builds its own Gson, URL and
 * callback, and the only shared state is the singleton plus whatever LocalStorage and IPPatientDb
 * hold.
 */
public class IPManager {
    /**
     * The Context from the first init call; later init calls do not replace it.
     */
    private final Context mContext;

    // singleton instance, created once by init()
    static IPManager mInstance;
    /**
     * Builds the instance on the first call only, and is synchronized so two threads calling init
     * together still create one instance. A later call with another Context changes nothing.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new IPManager(context);
        }
    }

    /**
     * Returns null until init has run; nothing here checks for that, so callers must call init
     * first.
     */
    public static IPManager getInstance() {
        return mInstance;
    }

    /**
     * Private, so init is the only way an instance comes into being.
     */
    private IPManager(Context context) {
        mContext = context;
    }
    //Template
    public boolean IP_getHospRoomTemplate(IAsyncResponse callback) {
        // Fetches the room template list for the current hospital, sending the hospital id as a
        // query parameter and no body. The reply goes through
        // handleRoomTemplateResponseFromServer, so on success the caller gets a fixed string
        // rather than the list, and the parsed room info is written into IPPatientDb. There is no
        // false path. callback must be non-null here because onError below calls it without a
        // check.
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_IP_HOSP_ROOM_TEMPLATE_LIST_URL);

        String urlquery = "?hospId=" +LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d("DevLog33", "request :" + urlParams.url + urlquery + urlParams.method + null);
        nm.request(urlParams.url + urlquery, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("DevLog33","JSON On Success :" + response.toString());
                handleRoomTemplateResponseFromServer(response, callback);
            }

            @Override
            public void onError(int statusCode, String message) {
                LogUtils.d("DevLog33","On error :" + message);
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * Sends the room as a JSON body: Gson turns mroom into text, which is parsed again into a
     * JSONObject so hospId can be added. put replaces any hospId key the room already carried.
     * Returns false only if that parse throws, in which case no request is sent and callback is
     * never called. callback may be null, since both reply paths check it.
     */
    public boolean IP_addRoomtemplate(IPPatientRoom mroom, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_IPROOM_TEMPLATE_URL);
        Gson gson = new Gson();
        String isObjectJSon = gson.toJson(mroom);

        try {
            JSONObject obj = new JSONObject(isObjectJSon);
            obj.put("hospId",LocalStorage.getInstance().getHospital().getHospId());
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + obj.toString());

            nm.request(urlParams.url, urlParams.method, null, obj, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    handleRoomTemplateResponseFromServer(response, callback);
                }
                @Override
                public void onError(int statusCode, String message) {
                    if (callback != null) callback.onError(statusCode, message);
                }
            });
            // true only means the request was handed to NetworkManager; success or failure arrives
            // later through callback.
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same body-building and reply handling as IP_addRoomtemplate, against the modify URL; only
     * the success path here also logs the raw reply.
     */
    public boolean IP_modifyRoomtemplate(IPPatientRoom mroom, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.MODIFY_IPROOM_TEMPLATE_URL);
        Gson gson = new Gson();
        String isObjectJSon = gson.toJson(mroom);

        try {
            JSONObject obj = new JSONObject(isObjectJSon);
            obj.put("hospId",LocalStorage.getInstance().getHospital().getHospId());

            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + obj.toString());

            nm.request(urlParams.url, urlParams.method, null, obj, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("DevLog33","JSON On Success :" + response.toString());
                    handleRoomTemplateResponseFromServer(response, callback);
                }
                @Override
                public void onError(int statusCode, String message) {
                    if (callback != null) callback.onError(statusCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as add and modify, against the delete URL. The reply still goes through
     * handleRoomTemplateResponseFromServer, so any room info returned in data is passed to
     * addIPRoomTemplate after a delete as well.
     */
    public boolean IP_deleteRoomtemplate(IPPatientRoom mroom, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.DELETE_IPROOM_TEMPLATE_URL);
        Gson gson = new Gson();
        String isObjectJSon = gson.toJson(mroom);

        try {
            JSONObject obj = new JSONObject(isObjectJSon);
            obj.put("hospId",LocalStorage.getInstance().getHospital().getHospId());
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + obj.toString());

            nm.request(urlParams.url, urlParams.method, null, obj, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("DevLog33","JSON On Success :" + response.toString());
                    handleRoomTemplateResponseFromServer(response, callback);
                }
                @Override
                public void onError(int statusCode, String message) {
                    if (callback != null) callback.onError(statusCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches reservations for the current hospital as an incremental sync: the query carries
     * lastSyncTime only when LocalStorage holds a non-empty value for this hospital. Example: with
     * nothing stored the URL ends in ?hospId=H; if the reply's syncTime is S, the next call ends
     * in ?hospId=H&lastSyncTime=S. The caller receives a List of InPatientAppointment.
     */
    public boolean IP_getHospAllReservationList(final IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_IP_HOSP_ALL_RESERVATION_URL);

        // The sync time is read and saved under the hospital the request is made for.
        final String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String urlquery = "?hospId="+hospId;
        String lastsynctime = LocalStorage.getInstance().getLastIPSyncTime(hospId);
        // A null or empty stored time means no sync has been saved yet, so the parameter is left
        // out entirely.
        if(lastsynctime != null && !lastsynctime.isEmpty()) {
            urlquery = urlquery +"&lastSyncTime="+ lastsynctime;
        }

        nm.request(urlParams.url + urlquery, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Any status other than 200 falls through to the same -1 error as a
                    // JSONException, so the caller cannot tell a server refusal from a malformed
                    // reply.
                    if (response.getInt("status") == 200) {
                        JSONArray datalist = response.getJSONArray("data");
                        LogUtils.d("DevLog33 all IP patient", "JSON :" + datalist.toString());
                        // T and Z are quoted, so they are matched as literal characters. The same
                        // pattern is used by every Gson parser in this class and by the formatter
                        // in IP_CheckRoomAvailability.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        List<InPatientAppointment> reservationlist = gson.fromJson(datalist.toString(), new TypeToken<List<InPatientAppointment>>() {}.getType());

                        // syncTime is read and stored before the callback runs. If the key is
                        // missing, getString throws, the parsed list is dropped, the stored time
                        // stays as it was, and the caller gets the -1 error.
                        String synctime = response.getString("syncTime");
                        LocalStorage.getInstance().setLastIPSyncTime(hospId,synctime);
                        LogUtils.d("DevLog3","Sync time :" + synctime);
                        callback.onResponse(reservationlist);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * Fetches the open reservations for the current hospital in full: no lastSyncTime is sent, and
     * the stored one is neither read nor changed.
     */
    public boolean IP_getHospAllOpenReservationList(final IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_IP_HOSP_ALL_OPEN_RESERVATION_URL);

        final String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String urlquery = "?hospId=" +hospId;

        nm.request(urlParams.url + urlquery, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONArray datalist = response.getJSONArray("data");
                        LogUtils.d("DevLog3 Open Reservation", "JSON :" + datalist.toString());
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        List<InPatientAppointment> reservationlist = gson.fromJson(datalist.toString(), new TypeToken<List<InPatientAppointment>>() {}.getType());

                        // The key is still required: a reply without syncTime throws and is
                        // reported as an error even though the list has already parsed.
                        String synctime = response.getString("syncTime");
                        LogUtils.d("DevLog3","Sync time :" + synctime);
                        // The open list holds no closed reservations, so its sync time is not the
                        // one IP_getHospAllReservationList sends: that fetch still starts from its
                        // own last sync.
                        callback.onResponse(reservationlist);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * Queries room availability for the current hospital over the given date range and hands the
     * caller the data array parsed as a List of RoomReserveInfo. Non-200 replies and parse
     * failures both end in the -1 error.
     */
    public boolean IP_CheckRoomAvailability(Date fromDate, Date Todate,final IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_IP_ROOM_AVAILABILITY_URL);

        // Locale.US keeps digits and separators the same on any device locale, and the pattern
        // matches the one Gson uses to read replies.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        String urlquery = "?hospId=" +LocalStorage.getInstance().getHospital().getHospId();
        urlquery = urlquery + "&fromDate=" + Utils.sdfformat(format, fromDate);
        urlquery = urlquery + "&toDate=" + Utils.sdfformat(format, Todate);

        LogUtils.d("DevLog3", "Query  :" + urlParams.url + urlquery);
        nm.request(urlParams.url+ urlquery, urlParams.method, null, null,urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONArray datalist = response.getJSONArray("data");
                        LogUtils.d("DevLog3", "JSON :" + datalist.toString());

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        List<RoomReserveInfo> reservationlist = gson.fromJson(datalist.toString(), new TypeToken<List<RoomReserveInfo>>() {}.getType());

                        callback.onResponse(reservationlist);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }
            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        return true;
    }
    /**
     * Sends the whole appointment as JSON and returns the server's copy of the new admission as an
     * InPatientAppointment. Unlike the template, staff and insurance calls, nothing is stored in
     * IPPatientDb here. Returns false, without calling callback, only if the Gson output cannot be
     * parsed into a JSONObject.
     */
    public boolean IP_newAdmission(InPatientAppointment patient, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.SET_IP_NEW_ADMISSION_URL);
        Gson gson = new Gson();
        String reservation = gson.toJson(patient);
        try {
            JSONObject requestBody = new JSONObject(reservation);
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + requestBody.toString());

            nm.request(urlParams.url, urlParams.method, null, requestBody, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("DevLog3","JSON :" + response.toString());
                    try {
                        if (response.getInt("status") == 200) {
                            // data is read as text: on Android getString turns a nested object
                            // into its JSON string, which Gson then parses with the shared date
                            // pattern.
                            String reservation =  response.getString("data");
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            InPatientAppointment appointment = gson.fromJson(reservation, InPatientAppointment.class);
                            callback.onResponse(appointment);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onError(-1, "failure while parsing json");
                }
                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shared by allocate, deallocate and end-date change. On success the callback receives the
     * record the server returns (InPatientAppointment). Nothing is written to the local database
     * here.
     */
    void handleRoomResponseFromServer(JSONObject response, IAsyncResponse callback) {
        LogUtils.d("DevLog3","JSON :" + response.toString());
        try {
            if (response.getInt("status") == 200)
            {
                // A missing "data" key throws and is reported as an error, even with status 200.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                callback.onResponse(gson.fromJson(response.getString("data"), InPatientAppointment.class));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onError(-1, "failure while parsing json");
    }

    /**
     * Sends the appointment to the allocate URL and passes the reply to
     * handleRoomResponseFromServer. The caller therefore receives the server's
     * InPatientAppointment on success. callback must be non-null, because both reply paths call it
     * directly.
     */
    public boolean IP_AllocateRoom(InPatientAppointment patient, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.SET_IP_ALLOCATE_ROOM_URL);
        Gson gson = new Gson();
        String reservation = gson.toJson(patient);
        try {
            JSONObject requestBody = new JSONObject(reservation);
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + requestBody.toString());

            nm.request(urlParams.url, urlParams.method, null, requestBody, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    handleRoomResponseFromServer(response, callback);
                }
                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same request shape and reply handling as IP_AllocateRoom, against the deallocate URL. The
     * appointment is sent whole; this method picks no fields out of it.
     */
    public boolean IP_DeAllocateRoom(InPatientAppointment patient, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.SET_IP_DEALLOCATE_ROOM_URL);
        Gson gson = new Gson();
        String reservation = gson.toJson(patient);
        try {
            JSONObject requestBody = new JSONObject(reservation);
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + requestBody.toString());
            nm.request(urlParams.url, urlParams.method, null, requestBody, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    handleRoomResponseFromServer(response, callback);
                }
                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The body is only the Gson serialization of patient, so the new end date must already be set
     * on it before this call. The reply is handled as in allocate and deallocate.
     */
    public boolean IP_ChangeRoomEndDate(InPatientAppointment patient, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.UPDATE_IP_ROOM_END_DATE_URL);
        Gson gson = new Gson();
        String reservation = gson.toJson(patient);
        try {
            JSONObject requestBody = new JSONObject(reservation);
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + requestBody.toString());
            nm.request(urlParams.url, urlParams.method, null, requestBody, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    handleRoomResponseFromServer(response, callback);
                }
                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Request body for IP_UpdateParam. Gson names the JSON keys after these fields, so the server
     * sees Id, Param and Type exactly as spelled, and renaming a field changes what is sent.
     */
    class ServerRequest {
        String Id;
        String Param;
        String Type;
    }

    /**
     * Sends the whole appointment to the add-staff URL. handleStaffResponseFromServer reads the
     * staff list from the reply and passes it to IPPatientDb.updateIPStaff. callback must be
     * non-null.
     */
    public boolean addNewStaff(InPatientAppointment patient, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_IPSTAFF_URL);
        Gson gson = new Gson();
        String reservation = gson.toJson(patient);
        try {
            JSONObject requestBody = new JSONObject(reservation);
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + requestBody.toString());

            nm.request(urlParams.url, urlParams.method, null, requestBody, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                   handleStaffResponseFromServer(response, callback);
                }
                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as addNewStaff, against the delete URL. After a delete the local update also comes
     * from whatever staff list the server returns in data.
     */
    public boolean deleteStaff(InPatientAppointment patient, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.DELETE_IPSTAFF_URL);
        Gson gson = new Gson();
        String reservation = gson.toJson(patient);
        try {
            JSONObject requestBody = new JSONObject(reservation);
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + requestBody.toString());

            nm.request(urlParams.url, urlParams.method, null, requestBody, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    handleStaffResponseFromServer(response, callback);
                }
                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns a 200 reply into a local staff update: data is parsed as a list of IPStaff, and
     * record_id names the record. A new InPatientAppointment carrying only that id and list goes
     * to updateIPStaff, so no other field of the record is sent from here. Both keys are read
     * before the database call, so a reply missing either one reports the -1 error and changes
     * nothing locally. On success the caller gets the literal string Sucess, not the list.
     */
    void handleStaffResponseFromServer(JSONObject response, IAsyncResponse callback) {
        LogUtils.d("DevLog3","JSON :" + response.toString());
        try {
            if (response.getInt("status") == 200)
            {
                String string =  response.getString("data");
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                String recordId = response.getString("record_id");
                List<InPatientAppointment.IPStaff> staff = gson.fromJson(string.toString(), new TypeToken<List<InPatientAppointment.IPStaff>>() {}.getType());
                InPatientAppointment patient = new InPatientAppointment();
                patient.setId(recordId);
                patient.setAttendingStaffs(staff);
                IPPatientDb.getInstance().updateIPStaff(patient);
                callback.onResponse("Sucess");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onError(-1, "failure while parsing json");
    }

    /**
     * Shared by all four room-template calls. On status 200 the data text is parsed as a single
     * InPatientAppointment, and only its room info goes to addIPRoomTemplate; the caller then gets
     * the string Sucess, not the parsed object. Each use of callback here is guarded, so a null
     * callback is allowed.
     */
    void handleRoomTemplateResponseFromServer(JSONObject response, IAsyncResponse callback) {
        LogUtils.d("DevLog3","JSON :" + response.toString());
        try {
            if (response.getInt("status") == 200)
            {
                String string =  response.getString("data");
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                InPatientAppointment patient = gson.fromJson(string.toString(), new TypeToken<InPatientAppointment>() {}.getType());
                // Gson returns null when data is empty text or the JSON null literal. In that case
                // nothing is stored, but the caller is still told of success.
                if(patient != null) {
                    IPPatientDb.getInstance().addIPRoomTemplate(patient.getRoomInfo());
                }
                if(callback != null) {
                    callback.onResponse("Sucess");
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(callback != null) {
            callback.onError(-1, "failure while parsing json");
        }
    }

    /**
     * Sends ipId, type and param in a ServerRequest body to the update-param URL. On a 200 reply
     * the record returned in data is passed to addIPPatient and the caller gets DONE. Unlike the
     * other calls, a non-200 reply forwards the server's own status and message, and a parse
     * failure reports code 0 with the exception text. callback may be null on every path.
     */
    public boolean IP_UpdateParam(String ipId, String type, String param, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.UPDATE_IP_PARAM_STATUS_URL);

        ServerRequest sReq = new ServerRequest();
        sReq.Id = ipId;
        sReq.Type = type;
        sReq.Param = param;

        Gson gson = new Gson();
        String reservation = gson.toJson(sReq);
        LogUtils.d("DevLog3", "orig JSON:" + reservation);
        try {
            JSONObject requestBody = new JSONObject(reservation);
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + requestBody.toString());
            nm.request(urlParams.url, urlParams.method, null, requestBody, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("DevLog3","JSON :" + response.toString());
                    try {
                        if (response.getInt("status") == 200)
                        {
                            String string =  response.getString("data");
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            InPatientAppointment patient = gson.fromJson(string, InPatientAppointment.class);
                            // The server's version of the record, not the three values sent, is
                            // what reaches addIPPatient.
                            IPPatientDb.getInstance().addIPPatient(patient);
                            if(callback != null) {
                                callback.onResponse("DONE");
                            }
                            return;
                        }
                        if(callback != null) {
                            // optString yields an empty string when the reply has no message, so
                            // the caller may get the real status with a blank message.
                            callback.onError(response.getInt("status"), response.optString("message"));
                        }
                    } catch (JSONException e) {
                        if(callback != null) {
                            // Code 0 here, where the other handlers in this class use -1 for parse
                            // failures.
                            callback.onError(0, e.getMessage());
                        }
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(int statusCode, String message) {
                    if(callback != null) {
                        callback.onError(statusCode, message);
                    }
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The three insurance wrappers differ only in the urlMap key they pass to
     * processInsuranceTaskRequest; the reply is parsed the same way for each.
     */
    public boolean addInsuranceTask(InPatientAppointment response, IAsyncResponse callback) {
        return processInsuranceTaskRequest(response, NetworkConstants.ADD_IP_INS_TASK_URL, callback);
    }

    public boolean deleteInsurance(InPatientAppointment response, IAsyncResponse callback) {
        return processInsuranceTaskRequest(response, NetworkConstants.DELETE_IP_INS_TASK_URL, callback);
    }

    public boolean updateInsurance(InPatientAppointment response, IAsyncResponse callback) {
        return processInsuranceTaskRequest(response, NetworkConstants.UPDATE_IP_INS_TASK_URL, callback);
    }

    /**
     * operation is a key into NetworkConstants.urlMap, not a URL. For a key with no entry, get
     * returns null and reading urlParams.url throws NullPointerException before any request is
     * made. Whatever key is passed, the reply is always read by
     * handleInsuranceTaskResponseFromServer. Returns false without calling callback only if the
     * Gson output cannot be parsed into a JSONObject.
     */
    public boolean processInsuranceTaskRequest(InPatientAppointment patient, int operation, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(operation);
        Gson gson = new Gson();
        String reservation = gson.toJson(patient);
        try {
            JSONObject requestBody = new JSONObject(reservation);
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + requestBody.toString());

            nm.request(urlParams.url, urlParams.method, null, requestBody, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    handleInsuranceTaskResponseFromServer(response, callback);
                }
                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mirrors handleStaffResponseFromServer: data is a list of IPInsuranceTasks for the record
     * named by record_id. Both are wrapped in a new InPatientAppointment that holds only those two
     * values and passed to updateIPInsuranceTask. The same parsing runs after add, delete and
     * update alike. A missing key throws before the database call and ends in the -1 error.
     */
    void handleInsuranceTaskResponseFromServer(JSONObject response, IAsyncResponse callback) {
        LogUtils.d("DevLog3","JSON :" + response.toString());
        try {
            if (response.getInt("status") == 200)
            {
                String string =  response.getString("data");
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                String recordId = response.getString("record_id");
                List<InPatientAppointment.IPInsuranceTasks> taskslist = gson.fromJson(string.toString(), new TypeToken<List<InPatientAppointment.IPInsuranceTasks>>() {}.getType());

                InPatientAppointment patient = new InPatientAppointment();
                patient.setId(recordId);
                patient.setInsurance_requests(taskslist);
                IPPatientDb.getInstance().updateIPInsuranceTask(patient);
                callback.onResponse("Sucess");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onError(-1, "failure while parsing json");
    }

    /**
     * Fetches one in-patient record, sending the id as the _id query parameter alongside hospId.
     * It returns the record parsed as an InPatientAppointment without storing it locally.
     */
    public boolean IP_getIPRDataForPatient(String recordId, final IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_IP_PAT_RECORD_URL);

        String urlquery = "?hospId="+LocalStorage.getInstance().getHospital().getHospId();
        urlquery = urlquery + "&_id=" + recordId;

        LogUtils.d("DevLog33", "request :" + urlParams.url + urlquery + urlParams.method + null);
        nm.request(urlParams.url + urlquery, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("DevLog3","JSON :" + response.toString());
                try {
                    if (response.getInt("status") == 200)
                    {
                        String string =  response.getString("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        InPatientAppointment patient = gson.fromJson(string, InPatientAppointment.class);
                        callback.onResponse(patient);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }
            @Override
            public void onError(int statusCode, String message) {
                LogUtils.d("DevLog33","On error :" + message);
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * Stores the PHR data in IPPatientDb under recordId, then returns it as an IPPHRData object.
     */
    public boolean IP_getIPPHRDataForPatient(String recordId, final IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_IPPHR_URL);

        // Unlike IP_getIPRDataForPatient, the record id goes out under the name recordId, not _id.
        String urlquery = "?hospId="+LocalStorage.getInstance().getHospital().getHospId();
        urlquery = urlquery + "&recordId=" + recordId;

        LogUtils.d("DevLog33", "request :" + urlParams.url + urlquery + urlParams.method + null);
        nm.request(urlParams.url + urlquery, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("DevLog3PHR","JSON :" + response.toString());
                try {
                    if (response.getInt("status") == 200)
                    {
                        String string =  response.getString("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        IPPHRData patient = gson.fromJson(string, IPPHRData.class);
                        // addIPPHRData is called before the callback runs, and under the recordId
                        // the caller passed in rather than any id read from the reply.
                        IPPatientDb.getInstance().addIPPHRData(recordId, patient);
                        callback.onResponse(patient);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }
            @Override
            public void onError(int statusCode, String message) {
                LogUtils.d("DevLog33","On error :" + message);
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * Fetches the hospital's HRMS staff and returns them as a List of HRMS. Nothing is written to
     * IPPatientDb, unlike in HRMSAddStaffToServer, which stores the record the server returns.
     */
    public boolean IP_getHRMSStaff(final IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_HRMS_STAFF_URL);

        String urlquery = "?hospId="+LocalStorage.getInstance().getHospital().getHospId();

        LogUtils.d("DevLog33", "request :" + urlParams.url + urlquery + urlParams.method + null);
        nm.request(urlParams.url + urlquery, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("DevLog3PHR","JSON :" + response.toString());
                try {
                    if (response.getInt("status") == 200)
                    {
                        String string =  response.getString("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        List<HRMS> stafflist = gson.fromJson(string.toString(), new TypeToken<List<HRMS>>() {}.getType());
                        callback.onResponse(stafflist);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "failure while parsing json");
            }
            @Override
            public void onError(int statusCode, String message) {
                LogUtils.d("DevLog33","On error :" + message);
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * Sends staff as JSON. On a 200 reply the server's copy, not the object passed in, is parsed
     * and stored with addHRMSStaff, and then the caller gets the string DONE. Returns false
     * without calling callback only when the Gson output cannot be parsed into a JSONObject.
     */
    public boolean HRMSAddStaffToServer(HRMS staff, IAsyncResponse callback) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_HRMS_STAFF_URL);

        Gson gson = new Gson();
        String reservation = gson.toJson(staff);
        try {
            JSONObject requestBody = new JSONObject(reservation);
            LogUtils.d("DevLog3", "request :" + urlParams.url + " method :" + urlParams.method + " ptag " + urlParams.tag +" Json " + requestBody.toString());

            nm.request(urlParams.url, urlParams.method, null, requestBody, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("DevLog3","JSON :" + response.toString());
                    try {
                        if (response.getInt("status") == 200) {
                            String string =  response.getString("data");
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            HRMS staff = gson.fromJson(string, HRMS.class);
                            IPPatientDb.getInstance().addHRMSStaff(staff);
                            callback.onResponse("DONE");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after a non-200 status as well as after a JSONException; in either
                    // case nothing is stored.
                    callback.onError(-1, "failure while parsing json");
                }
                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
