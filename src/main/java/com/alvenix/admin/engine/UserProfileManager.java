/*
 * Wraps the backend calls for patients, appointments, reward point transactions and the device
 * push token behind one shared instance, which init creates from a Context and getInstance
 * returns. Each request method looks up its URL, HTTP method and tag in NetworkConstants.urlMap by
 * a constant key. It then builds either a query string or a JSON body and passes it to
 * NetworkManager.request. The anonymous IResponseCallback reads the reply, usually with Gson, and
 * reports to the caller's IAsyncResponse through onResponse or onError. Some replies also replace
 * the shared mPatients or mPatientAppointments fields, write to LocalStorage, or start
 * PatientSyncService.
 */
package com.alvenix.admin.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.data.PointTransaction;
import com.alvenix.admin.engine.data.Profile;
import com.alvenix.admin.engine.json.AddFavDoctorRequest;
import com.alvenix.admin.engine.json.PatientAppointmentResponse;
import com.alvenix.admin.engine.json.PatientRegisterResponse;
import com.alvenix.admin.engine.json.PatientResponse;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.sync.PatientSyncService;
import com.alvenix.admin.engine.util.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {

    /**
     * Stays null until init runs, and getInstance returns it without creating one, so any call
     * made before init gets null.
     */
    static UserProfileManager mInstance;
    /**
     * Holds the latest patient list from getPatientsServer, searchPatientServer or addFavDoctor;
     * each successful reply replaces it whole, and it is null until one of them succeeds.
     */
    List<Patient> mPatients;
    /**
     * Kept for the life of the instance and used by syncPatients to start the service.
     */
    private final Context mContext;
    private List<Doctor> mDoctors;
    /**
     * Holds the hospital-filtered list built by getPatientAppointmentsServer; null until that call
     * succeeds.
     */
    private List<PatientAppointment> mPatientAppointments;
    private Profile mProfile;
    private boolean mIsAppointmentSynced;
    private boolean mIsDoctorSynced;

    private UserProfileManager(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that two threads calling at once still create only one instance; later calls
     * do nothing, so the first Context passed is the one kept.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new UserProfileManager(context);
        }
    }

    public static UserProfileManager getInstance() {
        return mInstance;
    }

    /**
     * Returns the field itself, so callers share the list the last appointment fetch stored, or
     * get null before any fetch.
     */
    public List<PatientAppointment> getPatientAppointments() {
        return mPatientAppointments;
    }



    /**
     * Sends a new patient together with the current patient sync time. It then either starts a
     * full patient sync or stores the returned sync time, and finally passes the registered
     * patient to async.
     */
    public void registerUser(final Patient patient, final Doctor doctor,
                             Patient.PatHospital hospital, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.REGISTER_PATIENT_URL);

        // The quoted 'Z' is a literal character, not a zone offset, so Gson writes and reads dates
        // without any time zone field in the string.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        try {
            // The patient's Gson JSON becomes the body root; doctor and hospital are nested under
            // their own keys only when non-null, so a null one leaves its key out.
            JSONObject data = new JSONObject(gson.toJson(patient));
            if (doctor != null) {
                JSONObject docJSON = new JSONObject(gson.toJson(doctor));
                data.put("doctor", docJSON);
            }
            if (hospital != null) {
                JSONObject hospJSON = new JSONObject(gson.toJson(hospital));
                data.put("hospital", hospJSON);
            }

            // The sync time read from LocalStorage goes with the request; the reply's dirty count
            // and new sync time are handled in onSuccess.
            data.put("lastSyncTime", LocalStorage.getInstance().getPatientsSyncTime());

            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    LogUtils.d("Namaz", "JSON :" + response.toString());
                    try {
                        // get throws JSONException when the reply has no data key, and that path
                        // reports error code -1 to async.
                        Object dataObj = response.get("data");
                        PatientRegisterResponse registerResponse = gson.fromJson(dataObj.toString(), PatientRegisterResponse.class);

                        // Pending changes on the server trigger a full patient sync
                        if (registerResponse.getDirtyCount() > 0) {
                            syncPatients();
                        } else {
                            // The sync time is stored only when nothing is pending; when a sync
                            // was started instead, the stored value is left as it was.
                            LocalStorage.getInstance().setPatientsSyncTime(registerResponse.getSyncTime());
                        }

                        // Runs in both branches without waiting for the started sync, since
                        // startService returns at once.
                        async.onResponse(registerResponse.getCurrent());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        async.onError(-1, e.toString());
                    }
                }

                @Override
                public void onError(int status, String message) {
                    async.onError(status, message);
                }
            });

        } catch (JSONException e) {
            // If the body cannot be built, the trace is printed and no request is sent, so async
            // gets neither callback.
            e.printStackTrace();
        }
    }

    /**
     * Asks PatientSyncService to fetch patients by passing the action extra GET_PATIENTS; it runs
     * outside this call, which returns at once.
     */
    void syncPatients() {
        Intent intent = new Intent(mContext, PatientSyncService.class);
        intent.putExtra("action", "GET_PATIENTS");
        mContext.startService(intent);
    }

    /**
     * Sends the same body shape as registerUser but to the save URL and without lastSyncTime; the
     * reply is judged by its status field instead of a dirty count.
     */
    public void saveUser(final Patient patient, final Doctor doctor,
                         Patient.PatHospital hospital, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.SAVE_PATIENT_URL);

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        try {
            JSONObject data = new JSONObject(gson.toJson(patient));
            if (doctor != null) {
                JSONObject docJSON = new JSONObject(gson.toJson(doctor));
                data.put("doctor", docJSON);
            }
            if (hospital != null) {
                JSONObject hospJSON = new JSONObject(gson.toJson(hospital));
                data.put("hospital", hospJSON);
            }
            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {

                    try {

                        LogUtils.d("Namaz", "JSON :" + response.toString());

                        // A reply with no status, or a non-200 reply with no message, throws
                        // JSONException and becomes error 500. For example, status 404 with a
                        // message reaches onError(404, message).
                        int status = response.getInt("status");
                        if (status == 200) {
                            // Uses the outer gson captured by the callback, so the returned
                            // patient is read with the same date format it was sent with.
                            Patient patient = gson.fromJson(response.getString("data"), Patient.class);
                            async.onResponse(patient);
                        } else {
                            async.onError(status, response.getString("message"));
                        }

                    } catch (JSONException e) {
                        async.onError(500, "Invalid data from server");
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(int status, String message) {
                    async.onError(status, message);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Fetches the patient list for the given id; the first patient in the reply also goes to
     * LocalStorage.
     */
    public void getPatientsServer(String mobile, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PATIENT_LIST_URL);

        String url = urlParams.url;
        String params = "?id=" + mobile;

        networkManager.request(url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("Namaz", "JSON :" + response.toString());
                // The whole reply, not just its data field, is parsed as PatientResponse, and its
                // list replaces mPatients.
                PatientResponse patientResponse = gson.fromJson(response.toString(), PatientResponse.class);
                mPatients = patientResponse.getData();
                // Only the first patient is handed to LocalStorage; an empty list leaves
                // LocalStorage alone while mPatients still becomes the empty list.
                if (mPatients.size() > 0) {
                    Patient patient = mPatients.get(0);
                    LocalStorage.getInstance().setPatient(patient);
                }
                async.onResponse(patientResponse.getData());
            }

            @Override
            public void onError(int status, String message) {
                async.onError(status, message);
            }
        });

    }

    public void searchPatientServer(String mobile, String phone, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PATIENT_SEARCH_LIST_URL);

        String url = urlParams.url;
        // Both values are URI-encoded, so characters such as + or & stay inside the parameter
        // value.
        String params = "?id=" + Uri.encode(mobile);
        params += "&phone=" + Uri.encode(phone);

        networkManager.request(url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("Namaz", "JSON :" + response.toString());
                PatientResponse patientResponse = gson.fromJson(response.toString(), PatientResponse.class);
                // Replaces mPatients the same way getPatientsServer does, but sends nothing to
                // LocalStorage.
                mPatients = patientResponse.getData();
                async.onResponse(patientResponse.getData());
            }

            @Override
            public void onError(int status, String message) {
                async.onError(status, message);
            }
        });

    }


    /**
     * Pages through a hospital's patients. query and the stored sync time must be non-null, since
     * isEmpty is called on both; an empty query adds no search parameter.
     */
    public void getPatientsForHospital(String hospId, int skip, int limit,
                                       String query, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        String params = "?hospId=" + hospId;
        if (!query.isEmpty()) {
            params += "&search=" + Uri.encode(query);
        }
        // Paging is added only when both values are non-negative. For example, hospId H1, skip 20
        // and limit 10 give ?hospId=H1&skip=20&limit=10, while passing -1 for either leaves paging
        // out.
        if (skip >= 0 && limit >= 0) {
            params += "&skip=" + skip + "&limit=" + limit;
        }

        String lastSyncTime = LocalStorage.getInstance().getPatientsSyncTime();
        // The sync time is appended as stored, without encoding; an empty value sends no
        // lastSyncTime at all.
        if (!lastSyncTime.isEmpty()) {
            params += "&lastSyncTime=" + lastSyncTime;
        }

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PATIENT_LIST_FOR_HOSP_URL);

        String url = urlParams.url;

        networkManager.request(url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("Namaz", "JSON :" + response.toString());
                PatientResponse patientResponse = gson.fromJson(response.toString(), PatientResponse.class);
                // The callback gets the whole PatientResponse rather than its list, and mPatients
                // is not changed.
                async.onResponse(patientResponse);
            }

            @Override
            public void onError(int status, String message) {
                async.onError(status, message);
            }
        });

    }

    /**
     * Builds the same query as getPatientsForHospital but without paging, and sends it to the
     * updated-list URL key.
     */
    public void getUpdatedPatientsForHospital(String hospId,
                                              String query, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        String params = "?hospId=" + hospId;
        if (!query.isEmpty()) {
            params += "&search=" + Uri.encode(query);
        }

        String lastSyncTime = LocalStorage.getInstance().getPatientsSyncTime();
        if (!lastSyncTime.isEmpty()) {
            params += "&lastSyncTime=" + lastSyncTime;
        }

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PATIENT_LIST_FOR_HOSP_UPD_URL);

        String url = urlParams.url;

        networkManager.request(url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("Namaz", "JSON :" + response.toString());
                PatientResponse patientResponse = gson.fromJson(response.toString(), PatientResponse.class);
                async.onResponse(patientResponse);
            }

            @Override
            public void onError(int status, String message) {
                async.onError(status, message);
            }
        });

    }

    /**
     * Searches by hospital and query without sending any sync time.
     */
    public void getPatientBySearchQuery(String hospId,
                                        String query, boolean isAll, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        String params = "?hospId=" + hospId;
        if (!query.isEmpty()) {
            params += "&search=" + Uri.encode(query);
        }

        // isAll picks the SU list key; otherwise it uses the same updated-list key as
        // getUpdatedPatientsForHospital.
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(isAll ? NetworkConstants.GET_PATIENT_LIST_FOR_SU_URL : NetworkConstants.GET_PATIENT_LIST_FOR_HOSP_UPD_URL);

        String url = urlParams.url;

        networkManager.request(url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("Namaz", "JSON :" + response.toString());
                PatientResponse patientResponse = gson.fromJson(response.toString(), PatientResponse.class);
                async.onResponse(patientResponse);
            }

            @Override
            public void onError(int status, String message) {
                async.onError(status, message);
            }
        });

    }


    /**
     * Posts the favourite-doctor request and handles the patient list in the reply exactly as
     * getPatientsServer does.
     */
    public void addFavDoctor(AddFavDoctorRequest request,
                             final IAsyncResponse async) {

        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_FAV_DOC_URL);

        // Plain Gson with no date format is used for the request body, unlike the reply parsing
        // below.
        Gson gson = new Gson();

        try {
            JSONObject jsonData = new JSONObject(gson.toJson(request));

            networkManager.request(urlParams.url, urlParams.method, null, jsonData, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    LogUtils.d("Namaz", "JSON :" + response.toString());
                    PatientResponse patientResponse = gson.fromJson(response.toString(), PatientResponse.class);
                    // Replaces mPatients, and a non-empty list hands its first patient to
                    // LocalStorage.
                    mPatients = patientResponse.getData();
                    if (mPatients.size() > 0) {
                        Patient patient = mPatients.get(0);
                        LocalStorage.getInstance().setPatient(patient);
                    }
                    async.onResponse(patientResponse.getData());
                }

                @Override
                public void onError(int status, String message) {
                    async.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Fetches a patient's appointments, stores a filtered copy, and passes the unfiltered list to
     * async.
     */
    public void getPatientAppointmentsServer(String mobile, boolean allAppointments, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_MY_APPOINTMENTS_URL);

        Hospital hospital = LocalStorage.getInstance().getHospital();
        // getHospId is called even when allAppointments is true, so a stored hospital must be
        // present for every call.
        String hospitalId = hospital.getHospId();

        // For example, patient P1 with allAppointments true sends ?patId=P1&hospId=ANY; with false
        // it sends the stored hospital's id.
        String params = "?patId=" + mobile + "&hospId=" + (allAppointments ? "ANY" : hospitalId);

        networkManager.request(urlParams.url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("Namaz", "JSON :" + response.toString());
                PatientAppointmentResponse appointmentResponse = gson.fromJson(response.toString(), PatientAppointmentResponse.class);

                List<PatientAppointment> appointmentList = new ArrayList<>();
                // The hospital is read again when the reply arrives, so the filter uses whatever
                // is stored then, not what was sent.
                Hospital hospital = LocalStorage.getInstance().getHospital();
                for (PatientAppointment appointment : appointmentResponse.getData()) {
                    if (!allAppointments) {
                        // Appointments with a null hospId, or with an id that differs from the
                        // stored hospital's, are dropped from the kept list. Given stored H1 and
                        // replies for H1, H2 and null, only the H1 appointment is kept.
                        if (appointment.getHospId() == null || !appointment.getHospId().equals(hospital.getHospId())) {
                            continue;
                        }
                    }
                    appointmentList.add(appointment);
                }

                mPatientAppointments = appointmentList;
                LocalStorage.getInstance().setAppointments(mPatientAppointments);

                // The callback gets all returned appointments, while the field and LocalStorage
                // hold only the filtered list built above.
                async.onResponse(appointmentResponse.getData());
            }

            @Override
            public void onError(int status, String message) {
                async.onError(status, message);
            }
        });
    }


    /**
     * Fetches a user's point transactions and returns them as a typed list.
     */
    public void getUserTransactions(String userId, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_POINTS_TXNS_URL);

        String url = urlParams.url;
        String params = "?userId=" + userId;

        networkManager.request(url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("Namaz", "JSON :" + response.toString());
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        String data = response.getString("data");
                        // A TypeToken subclass carries the generic element type, which a plain
                        // List.class cannot express, so Gson builds PointTransaction objects.
                        Type type = new TypeToken<List<PointTransaction>>() {
                        }.getType();
                        List<PointTransaction> transactions = gson.fromJson(data, type);
                        async.onResponse(transactions);
                        // Returning here keeps success from falling through to the error call
                        // below.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached on any non-200 status or parse failure; the server's own status and
                // message are replaced by -1 and a fixed text.
                async.onError(-1, "Error receiving transactions");
            }

            @Override
            public void onError(int status, String message) {
                async.onError(status, message);
            }
        });
    }


    /**
     * Sends the given category to the restart URL and reports completion.
     */
    public void restartProcess(String category, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.RESTART_PROCESS_URL);

        String url = urlParams.url;
        String params = "?category=" + category;

        networkManager.request(url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The reply body is not read at all, so any successful transport response reports
                // DONE.
                async.onResponse("DONE");
            }

            @Override
            public void onError(int status, String message) {
                async.onError(status, message);
            }
        });
    }


    /**
     * Looks up patients by phone number and returns the whole PatientResponse without touching
     * mPatients.
     */
    public void getPatientByPhone(String phone, final IAsyncResponse async) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PATIENT_BYPHONE);

        String url = urlParams.url;
        String params = "?phone=" + Uri.encode(phone);

        // Logs the full query URL before sending, including the encoded phone number.
        LogUtils.d("devtrace7788", "QUERY :" + url + params);

        networkManager.request(url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("devtrace7788", "JSON :" + response.toString());
                PatientResponse patientResponse = gson.fromJson(response.toString(), PatientResponse.class);
                async.onResponse(patientResponse);
            }

            @Override
            public void onError(int status, String message) {
                async.onError(status, message);
            }
        });

    }

    /**
     * Registers a push token for a user and reports success or the server's message.
     */
    public void setFcmToken(String userId, String fcmToken, final IAsyncResponse async) {

        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.SET_FCM_URL);

        try {
            // The body has exactly two keys, user and fcmId.
            JSONObject data = new JSONObject();
            data.put("user", userId);
            data.put("fcmId", fcmToken);
            networkManager.request(urlParams.url, urlParams.method, null, data, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Namaz", "FCM_TOKEN JSON :" + response.toString());
                    try {
                        // A 200 status reports the fixed string success; any other status forwards
                        // the server's message.
                        int status = response.getInt("status");
                        if (status == 200) {
                            async.onResponse("success");
                        } else {
                            async.onError(status, response.getString("message"));
                        }

                    } catch (JSONException e) {
                        // A missing status, or a non-200 reply without message, ends here with
                        // code -1.
                        async.onError(-1, "Parse error");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int status, String message) {
                    async.onError(status, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

}
