/*
 * Sends appointment, slot, consultation, print-option and common-data requests to the server
 * through the shared NetworkManager, and turns each reply into a result for the caller's
 * IAsyncResponse. Each public method looks up its endpoint in NetworkConstants.urlMap and builds
 * either a query string or a JSON body. Request objects are turned into text by Gson, then
 * reparsed into an org.json JSONObject, because that is what NetworkManager.request takes. An
 * anonymous IResponseCallback then checks the reply and calls onResponse or onError, so results
 * only ever arrive through the callback. Several reads keep incremental sync times in
 * LocalStorage, and common data is also written into PatientDb; init must run once before
 * getInstance returns a usable object.
 */
package com.alvenix.admin.engine;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.calender.CalenderActivity;
import com.alvenix.admin.engine.data.CommonData;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.DoctorSlot;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.json.AppointmentCreateRequest;
import com.alvenix.admin.engine.json.AppointmentDeleteRequest;
import com.alvenix.admin.engine.json.BookSlotRequest;
import com.alvenix.admin.engine.json.DoctorAppointmentMessageRequest;
import com.alvenix.admin.engine.json.DoctorAppointmentResponse;
import com.alvenix.admin.engine.json.DoctorConsFeesRequest;
import com.alvenix.admin.engine.json.PatientAppointmentCancelRequest;
import com.alvenix.admin.engine.json.PatientArrivalStatusRequest;
import com.alvenix.admin.engine.json.PatientNotesStatusRequest;
import com.alvenix.admin.engine.json.UpdateConsultationRequest;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.print.PrintOptions;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentManager {
    /**
     * Set only by init and never replaced afterwards, so every caller shares the one manager and
     * the context it was built with.
     */
    static AppointmentManager mInstance;

    /**
     * Synchronized so two threads calling init at once cannot both see null and build two
     * managers; any later call is ignored and the first context is kept.
     */
    public static synchronized void init(Context applicationContext) {
        if (mInstance == null) {
            mInstance = new AppointmentManager(applicationContext);
        }
    }

    /**
     * @return The singleton instance for AppointmentManager.
     */
    public static AppointmentManager getInstance() {
        // Not synchronized and does no lazy creation: it returns null until init has run, so init
        // belongs early in application start-up.
        return mInstance;
    }

    private final Context mContext;
    /**
     * Replaced wholesale by the list from each successful getDoctorAppointmentServer reply; the
     * getAppointments overloads deliver their lists to the callback without touching this field.
     */
    private List<DoctorAppointment> mDocAppointments;
    private Map<String, List<DoctorSlot>> mDoctorSlots;

    /**
     * Constructor
     */
    private AppointmentManager(Context applicationContext) {
        mContext = applicationContext;
    }

    /**
     * Get the appointment list, including slots, for the given id and date range
     */
    public void getDoctorAppointmentServer(final String hospId, Date fromDate, Date toDate,
                                           final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_DOCTOR_APPOINTMENTS_URL);
        // Both bounds use the full timestamp pattern; the quoted 'Z' is written as a literal
        // letter rather than a zone offset, so the text itself carries no offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // includeSlots=1 is always sent here, unlike getAppointments where it is optional, and no
        // lastSyncTime is added, so the whole range is asked for on every call.
        String queryParams = "?id=" + hospId +
                "&fromDate=" + Utils.sdfformat(sdf, fromDate) +
                "&toDate=" + Utils.sdfformat(sdf, toDate) + "&includeSlots=1";

        String urlQueryString = params.url + queryParams;
        JSONObject req = null;
        // The body is null because everything the server needs travels in the query string.
        manager.request(urlQueryString, params.method, null, req, params.tag,
                new IResponseCallback() {
                    @Override
                    public void onError(int code, String message) {
                        callback.onError(code, message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // The reply is parsed with the same pattern the query used, so Date fields
                        // in the reply are read from the same text shape.
                        final Gson gson = new GsonBuilder().setDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        LogUtils.d("Namaz", "JSON :" + response.toString());
                        // The whole reply, not just a data array, is mapped onto
                        // DoctorAppointmentResponse; its getData list is both cached and passed
                        // on.
                        final DoctorAppointmentResponse res = gson.fromJson(response.toString(),
                                DoctorAppointmentResponse.class);
                        // Cached before the callback fires, so code run from onResponse already
                        // sees the new list in mDocAppointments.
                        mDocAppointments =
                                res.getData();
                        callback.onResponse(res.getData());
                    }
                });

    }

    /**
     * Books a slot and reports only success or failure; a successful reply also updates the stored
     * credit balance before the caller hears about it.
     */
    public void bookSlot(BookSlotRequest req, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.BOOK_SLOT_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        JSONObject json = null;
        // Reparsing the Gson text can throw, and in that case the method returns here before any
        // network call is made.
        try {
            json = new JSONObject(gson.toJson(req));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        manager.request(params.url, params.method, null, json, params.tag, new IResponseCallback() {
            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Raghu8787", "JSON 123 :" + response.toString());
                try {
                    // getInt throws when status is missing or not numeric; that lands in the catch
                    // below and is reported as code -1 with a fixed message.
                    int status = response.getInt("status");
                    if (status == 200) {
                        // credit is read only on status 200 and must be present then. The value -1
                        // leaves the stored credit alone, so credit 12 stores 12 while -1 keeps
                        // whatever LocalStorage already held.
                        int credit = response.getInt("credit");
                        if (credit != -1) {
                            LocalStorage.getInstance().setCredit(credit);
                        }
                        // Success carries only the string "success"; unlike bookQuickSlot, no slot
                        // data comes back from this call.
                        callback.onResponse("success");
                        return;
                    }
                    // Any other status passes the server's own code and message through, so status
                    // 409 with a message becomes onError(409, message); a missing message throws
                    // and becomes code -1 instead.
                    callback.onError(status, response.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "Error: registering slot ......");
                }

            }
        });
    }

    /**
     * Same flow as bookSlot against BOOK_QUICK_SLOT_URL, with more logging, but a successful reply
     * also carries the booked slot, which is handed to the caller.
     */
    public void bookQuickSlot(BookSlotRequest req, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.BOOK_QUICK_SLOT_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        JSONObject json = null;
        try {
            json = new JSONObject(gson.toJson(req));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        manager.request(params.url, params.method, null, json, params.tag, new IResponseCallback() {
            @Override
            public void onError(int code, String message) {
                LogUtils.d("Raghu8787", "returning  error.  :" + code + message);
                callback.onError(code, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Raghu8787", "JSON 1234 :" + response.toString());
                try {
                    int status = response.getInt("status");
                    LogUtils.d("Raghu8787", "Status :" + status);
                    if (status == 200) {
                        int credit = response.getInt("credit");
                        if (credit != -1) {
                            LocalStorage.getInstance().setCredit(credit);
                        }
                        LogUtils.d("Raghu8787", "returning Success. Status :" + status + " Credit:" +
                                credit);

                        // The slot is parsed with the same Gson so its dates follow the shared
                        // pattern. The credit is stored first, so a status-200 reply without a
                        // slot object still updates the credit even though the caller then
                        // receives onError(-1, ...).
                        DoctorAppointment.Slot slot = gson.fromJson(response.getJSONObject("slot")
                                .toString(), DoctorAppointment.Slot.class);
                        callback.onResponse(slot);
                        return;
                    }
                    LogUtils.d("Raghu8787", "returning error. Status :" + status + " message:" +
                            response.getString("message"));
                    callback.onError(status, response.getString("message"));
                } catch (JSONException e) {
                    LogUtils.d("Raghu8787", "returning JSON excelption error.  :" + e.getMessage());
                    e.printStackTrace();
                    callback.onError(-1, "Error: registering slot ......");
                }
            }
        });
    }

    /**
     * Returns true once the request is handed to NetworkManager and false only when the request
     * object cannot be reparsed as JSON; the server's verdict arrives later through the callback.
     */
    public boolean createAppointments(AppointmentCreateRequest createReq,
                                      final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.CREATE_APPOINTMENTS_URL);

        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonString = gson.toJson(createReq);
        LogUtils.d("Namaz", "req json " + jsonString);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            // The request call sits inside the try, so a reparse failure skips it entirely and
            // reaches the false return without touching the callback.
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            int status;
                            try {
                                // Only status 200 counts as success. Any other status, or a
                                // missing one, falls through to onError(-1, "failure"), so the
                                // server's own code and message are not passed on by this method.
                                status = settings.getInt("status");
                                if (status == 200) {
                                    callback.onResponse("success");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "failure");
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as createAppointments, posting the calendar delete request to
     * DELETE_ALL_APPOINTMENTS_URL; success is the string "success" and every other outcome is
     * onError(-1, "failure").
     */
    public boolean deleteAppointments(CalenderActivity.CalDeleteReq calDeleteReq,
                                      final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.DELETE_ALL_APPOINTMENTS_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonString = gson.toJson(calDeleteReq);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            int status;
                            try {
                                status = settings.getInt("status");
                                if (status == 200) {
                                    callback.onResponse("success");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "failure");
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern again, sending an AppointmentDeleteRequest to DELETE_CANCL_APPOINTMENTS_URL;
     * the boolean only reflects whether the request object could be turned into JSON.
     */
    public boolean deleteAndCancelAppointments(AppointmentDeleteRequest deleteReq,
                                               final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.DELETE_CANCL_APPOINTMENTS_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonString = gson.toJson(deleteReq);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            int status;
                            try {
                                status = settings.getInt("status");
                                if (status == 200) {
                                    callback.onResponse("success");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "failure");
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Posts a patient cancellation; as with the other status-only calls, a reply of status 201 or
     * a reply with no status are both reported as onError(-1, "failure"), since only 200 passes.
     */
    public boolean cancelPatientAppointment(PatientAppointmentCancelRequest cancelReq,
                                            final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.CANCEL_PATIENT_APPOINTMENT_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonString = gson.toJson(cancelReq);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            int status;
                            try {
                                status = settings.getInt("status");
                                if (status == 200) {
                                    callback.onResponse("success");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "failure");
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Posts a patient's arrival status; the request fields are serialised as Gson produces them,
     * with any Date fields in the shared timestamp pattern.
     */
    public boolean setPatientArrivalStatus(PatientArrivalStatusRequest req,
                                           final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.SET_PATIENT_ARRIVAL_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonString = gson.toJson(req);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            int status;
                            try {
                                status = settings.getInt("status");
                                if (status == 200) {
                                    callback.onResponse("success");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "failure");
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Posts a doctor's appointment message; the reply is only checked for status 200, and any body
     * the server sends back is logged and otherwise ignored.
     */
    public boolean setAppointmentMessage(DoctorAppointmentMessageRequest appMessageReq,
                                         final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.SET_DOC_APPOINTMENT_MESSAGE_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonString = gson.toJson(appMessageReq);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            int status;
                            try {
                                status = settings.getInt("status");
                                if (status == 200) {
                                    callback.onResponse("success");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "failure");
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Posts the consultation fees for a doctor using the same serialise, reparse and status-200
     * check as the other update calls.
     */
    public boolean setDocConsFees(DoctorConsFeesRequest req, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.SET_DOC_CONS_FEES_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonString = gson.toJson(req);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            int status;
                            try {
                                status = settings.getInt("status");
                                if (status == 200) {
                                    callback.onResponse("success");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "failure");
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }
    /**
     * This API shall set the status of notes
     */
    public boolean setPatientNoteStatus(PatientNotesStatusRequest req, final IAsyncResponse
            callback) {
        // Sends a notes-status update; on success the callback receives "success", and every
        // non-200 or unreadable reply collapses to code -1.
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.SET_PATIENT_NOTES_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonString = gson.toJson(req);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            int status;
                            try {
                                status = settings.getInt("status");
                                if (status == 200) {
                                    callback.onResponse("success");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(-1, "failure");
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Get all appointments for the doctor in the given date range
     */
    public boolean getAppointments(String docId, Date fromDate, Date toDate, boolean includeSlots, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_APPOINTMENTS_URL);
        // fromDate is formatted as a date only while toDate uses the full timestamp pattern, so
        // the two bounds reach the server in different text shapes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        String queryParams = "?id=" + docId +
                "&fromDate=" + Utils.sdfformat(sdf, fromDate) +
                "&toDate=" + Utils.sdfformat(sdf1, toDate);
        if (includeSlots) {
            queryParams +=  "&includeSlots=1";
        }


        // Only ask for changes since the last stored sync time
        String appointmentSyncTime = LocalStorage.getInstance().getLastAppointmentsSyncTime(docId);
        // Incremental fetching applies only with slots. With includeSlots false the full range is
        // sent even if a sync time is stored, and a null or empty stored value also sends the full
        // range.
        if (includeSlots && appointmentSyncTime != null && !appointmentSyncTime.isEmpty()) {
            queryParams +=  "&lastSyncTime=" + appointmentSyncTime;
        }


        String urlQueryString = params.url + queryParams;
        JSONObject req = null;
        manager.request(urlQueryString, params.method, null, req, params.tag,
                new IResponseCallback() {
                    @Override
                    public void onError(int code, String message) {
                        callback.onError(code, message);
                    }

                    @Override
                    public void onSuccess(JSONObject settings) {
                        LogUtils.d("Namaz", "JSON :" + settings.toString());
                        List<DoctorAppointment> appointments = null;
                        try {
                            JSONArray dataArray = settings.getJSONArray("data");
                            // The returned syncTime is stored under the doctor id only when slots
                            // were requested, matching the query condition. With slots on, a reply
                            // without syncTime throws here, and the caller gets onError(-1,
                            // "failure") even though the data array was read.
                            if (includeSlots) {
                                String syncTime = settings.getString("syncTime");
                                LocalStorage.getInstance().setLastAppointmentsSyncTime(docId, syncTime);
                            }
                            final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            // The TypeToken keeps the List element type at run time, so Gson
                            // builds DoctorAppointment objects rather than generic maps.
                            appointments =
                                    gson.fromJson(dataArray.toString(),
                                            new TypeToken<List<DoctorAppointment>>() {
                                            }.getType());
                            callback.onResponse(appointments);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure");
                        }
                    }
                });
        // Always true, because there is no request body to convert and so nothing before the
        // network call can fail.
        return true;
    }
    /**
     * Hospital-wide variant: the id comes from the stored hospital, and applyLastTimeSyncFlag lets
     * a caller force a full fetch. With includeSlots true and the flag false, no lastSyncTime is
     * sent and the stored time is left alone; with both true it is sent when present and then
     * replaced.
     */
    public boolean getAppointments(Date fromDate, Date toDate, boolean applyLastTimeSyncFlag, boolean includeSlots, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_APPOINTMENTS_URL_HOSP);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // getHospital must return a hospital here, so a hospital has to be stored in LocalStorage
        // before this overload is called.
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String queryParams = "?id=" + hospId +
                "&fromDate=" + Utils.sdfformat(sdf, fromDate) +
                "&toDate=" + Utils.sdfformat(sdf1, toDate);
        if (includeSlots) {
            queryParams +=  "&includeSlots=1";
        }


        // Only ask for changes since the last stored sync time
        String appointmentSyncTime = LocalStorage.getInstance().getLastAppointmentsSyncTime(hospId);
        // Reads the same getLastAppointmentsSyncTime store as the doctor overload, keyed here by
        // hospital id.
        if (includeSlots && appointmentSyncTime != null && !appointmentSyncTime.isEmpty() && applyLastTimeSyncFlag) {
            queryParams +=  "&lastSyncTime=" + appointmentSyncTime;
        }


        String urlQueryString = params.url + queryParams;
        JSONObject req = null;
        manager.request(urlQueryString, params.method, null, req, params.tag,
                new IResponseCallback() {
                    @Override
                    public void onError(int code, String message) {
                        LogUtils.d("Namaz", "JSON : error from server");
                        callback.onError(code, message);
                    }

                    @Override
                    public void onSuccess(JSONObject settings) {
                        LogUtils.d("Namaz4", "JSON :" + settings.toString());
                        List<DoctorAppointment> appointments = null;
                        try {
                            JSONArray dataArray = settings.getJSONArray("data");
                            // The save condition matches the query condition on both flags but
                            // does not need a stored value. The first fetch with both flags on
                            // therefore seeds the sync time for later incremental calls.
                            if (includeSlots && applyLastTimeSyncFlag) {
                                String syncTime = settings.getString("syncTime");
                                // The sync time is saved under the hospital the request was
                                // made for.
                                LocalStorage.getInstance().setLastAppointmentsSyncTime(hospId, syncTime);
                            }
                            final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            appointments =
                                    gson.fromJson(dataArray.toString(),
                                            new TypeToken<List<DoctorAppointment>>() {
                                            }.getType());
                            callback.onResponse(appointments);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure");
                        }
                    }
                });
        return true;
    }

    /**
     * Fetches patient appointments for one day. Unlike the doctor calls, it always sends the
     * stored patient-appointment sync time when one exists, with no flag to turn that off, and
     * keeps the time in a separate LocalStorage entry.
     */
    public boolean getConsultedAppointments(String hospId, Date fromDate,
                                            final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PAT_APPOINTMENTS_URL);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String queryParams = "?hospId=" + hospId +
                "&forDay=" + Utils.sdfformat(sdf, fromDate);
        String appointmentSyncTime =
                LocalStorage.getInstance().getLastPatAppointmentsSyncTime(hospId);
        if (appointmentSyncTime != null && !appointmentSyncTime.isEmpty()) {
            queryParams +=  "&lastSyncTime=" + appointmentSyncTime;
        }


        String urlQueryString = params.url + queryParams;
        JSONObject req = null;
        manager.request(urlQueryString, params.method, null, req, params.tag,
                new IResponseCallback() {
                    @Override
                    public void onError(int code, String message) {
                        callback.onError(code, message);
                    }

                    @Override
                    public void onSuccess(JSONObject settings) {
                        LogUtils.d("Namaz", "JSON :" + settings.toString());
                        List<PatientAppointment> appointments = null;
                        try {
                            JSONArray dataArray = settings.getJSONArray("data");
                            // syncTime is required here: a reply without it becomes onError(-1,
                            // "failure") and the list is not delivered. The time is stored before
                            // the list is parsed, so it advances as soon as it is read.
                            String syncTime = settings.getString("syncTime");
                            LocalStorage.getInstance().setLastPatAppointmentsSyncTime(hospId,
                                    syncTime);
                            final Gson gson = new GsonBuilder().setDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            appointments =
                                    gson.fromJson(dataArray.toString(),
                                            new TypeToken<List<PatientAppointment>>() {
                                            }.getType());
                            callback.onResponse(appointments);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, "failure");
                        }
                    }
                });
        return true;
    }

    /**
     * Posts a consultation update and, unlike the other update calls, passes the server's status
     * and message through on failure.
     */
    public boolean updateConsultation(UpdateConsultationRequest req, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.UPDATE_CONSULTATION_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonString = gson.toJson(req);
        JSONObject jsonObject = null;
        try {
            LogUtils.d("Namaz", "JSON request :" + jsonString);
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            int status;
                            try {
                                status = settings.getInt("status");
                                if (status == 200) {
                                    callback.onResponse("success");
                                    return;
                                }
                                // A non-200 status such as 400 reaches the caller as onError(400,
                                // message); only a missing status or message turns into code -1
                                // with "failure".
                                callback.onError(status, settings.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(-1, "failure");
                            }

                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Set the print option to server.
     */
    public boolean setPrintOption(PrintOptions options, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.SET_PRINT_OPTION_URL);
        // A plain Gson with no date pattern is used, so any Date fields in PrintOptions are
        // written in Gson's default format rather than the shared timestamp pattern.
        final Gson gson = new Gson();
        String jsonString = gson.toJson(options);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onSuccess(JSONObject settings) {
                            LogUtils.d("Namaz", "JSON :" + settings.toString());
                            // A reply with a "status" other than 200 is reported as an error.
                            int status = settings.optInt("status", 200);
                            if (status != 200) {
                                callback.onError(status, settings.optString("message", "failure"));
                                return;
                            }
                            callback.onResponse("success");
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }


    /**
     * docCode and pageName go into the query string as given; the reply's data object is mapped to
     * PrintOptions and handed to the caller.
     */
    public boolean getPrintOption(String docCode, String pageName, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PRINT_OPTION_URL);
        final Gson gson = new Gson();
        String queryParams = "?docId=" + docCode + "&optionFor=" + pageName;
        String reqUrl = params.url + queryParams;
        // An empty JSONObject is sent as the body, where the other query-only calls here pass
        // null.
        JSONObject jsonObject = new JSONObject();
        manager.request(reqUrl, params.method, null, jsonObject, params.tag,
                new IResponseCallback() {
                    @Override
                    public void onError(int code, String message) {
                        callback.onError(code, message);
                    }

                    @Override
                    public void onSuccess(JSONObject settings) {
                        LogUtils.d("Namaz", "JSON :" + settings.toString());
                        try {
                            JSONObject data = settings.getJSONObject("data");
                            PrintOptions options = gson.fromJson(data.toString(),
                                    PrintOptions.class);
                            callback.onResponse(options);
                        } catch (JSONException e) {
                            // Here the exception text itself becomes the error message, so callers
                            // see the JSON error instead of a fixed word.
                            callback.onError(-1, e.toString());
                            e.printStackTrace();
                        }
                    }
                });
        return true;
    }

    /**
     * Gets the common data from hospital
     */
    public boolean getCommonData(String dataType, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_COMMON_DATA);
        // The stored hospital id is sent as userId, so a hospital must already be stored; dataType
        // both filters the request and picks which local rows are replaced.
        String queryParams = "?userId="+ LocalStorage.getInstance().getHospital()
                .getHospId() + "&datatype=" +dataType;

        String urlQueryString = params.url + queryParams;
        JSONObject req = null;
        manager.request(urlQueryString, params.method, null, req, params.tag,
                new IResponseCallback() {
                    @Override
                    public void onError(int code, String message) {
                        callback.onError(code, message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        LogUtils.d("Raghu" , "JSON :getting common data" + response.toString());
                        final Gson gson = new GsonBuilder().setDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        try {
                            final List<CommonData> list = gson.fromJson(response.getJSONArray("data").toString(), new TypeToken<List<CommonData>>(){}.getType());
                            // Old rows for this dataType are cleared on the reply thread before
                            // the insert thread is started, so the clear always finishes before
                            // any new row is added.
                            if(list != null) {
                                LogUtils.d("Raghu4545", "Common Data Size:" + list.size());
                                PatientDb.getInstance().clearCommonDBForDataType(dataType);
                            } else {
                                LogUtils.d("Raghu4545", "NO Common Data Size:");
                            }
                            // Inserts run on a new thread and start does not wait for it.
                            // onResponse therefore receives the list while rows may still be being
                            // written, and a PatientDb read made straight after may not see them
                            // yet.
                            Thread t = new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    PatientDb patientDb = PatientDb.getInstance();
                                    for(CommonData cd: list){
                                        patientDb.addCommonData(cd);
                                    }
                                }
                            });
                            t.start();
                            callback.onResponse(list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(-1, e.toString());
                        }
                    }
                });
        return true;
    }

    /**
     * Sends one common-data record and, on success, stores the record the server returns rather
     * than the one that was sent.
     */
    public boolean addCommonData(CommonData data, final IAsyncResponse callback) {
        NetworkManager manager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.ADD_COMMON_DATA);
        final Gson gson = new Gson();
        String jsonString = gson.toJson(data);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            manager.request(params.url, params.method, null, jsonObject, params.tag,
                    new IResponseCallback() {
                        @Override
                        public void onError(int code, String message) {
                            callback.onError(code, message);
                        }
                        @Override
                        public void onSuccess(JSONObject response) {
                            LogUtils.d("Namaz", "JSON :" + response.toString());
                            try {
                                // Parsing and the PatientDb insert happen on the callback's own
                                // thread, unlike the bulk load in getCommonData. A reply without a
                                // data object throws and reaches the caller as onError(-1, ...)
                                // with nothing stored.
                                CommonData commonData  = gson.fromJson(response.getJSONObject("data").toString(), CommonData.class);
                                PatientDb.getInstance().addCommonData(commonData);
                                callback.onResponse("success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(-1, e.toString());
                            }
                        }
                    });
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }



}
