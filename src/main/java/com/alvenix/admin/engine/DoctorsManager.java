/*
 * Wraps the doctor and print-template REST calls in one app-wide object. Each method looks up its
 * URL, HTTP method and tag in NetworkConstants.urlMap and sends the request through the
 * NetworkManager singleton. An anonymous IResponseCallback then parses the JSON reply with Gson
 * and hands either the result or an error code and message to the caller's IAsyncResponse.
 * init(context) must run before getInstance() returns anything but null. Login also writes the
 * doctor, token and user id to LocalStorage, and clears LocalStorage and PatientDb first when a
 * different phone number signs in.
 */
package com.alvenix.admin.engine;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorsManager {

    /**
     * Holds the shared instance and stays null until init runs, so calling getInstance earlier
     * returns null and the caller's next call throws a NullPointerException.
     */
    static DoctorsManager mInstance;

    private final Context mContext;

    /**
     * Synchronized so that two threads calling it for the first time create only one instance.
     * Later calls are ignored, so the first context passed in is the one kept.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new DoctorsManager(context);
        }
    }

    public static DoctorsManager getInstance() {
        return mInstance;
    }

    private DoctorsManager(Context context) {
        this.mContext = context;
    }

    /**
     * Requests the doctor list and delivers a List<Doctor> built from the reply's "data" array.
     * The request is sent with no headers and no body.
     */
    public void getDoctors(String locationCode, String doctorId, String speciality, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_DOCTOR_LIST_URL);
        networkManager.request(params.url, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONArray jsonArray;
                try {
                    jsonArray = jsonObject.getJSONArray("data");
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Reads timestamps such as "...T10:15:30.123Z". The quoted 'Z' is matched as a
                    // literal character, not as a zone, so each instant is interpreted in the
                    // device's default time zone.
                    gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    Gson gson = gsonBuilder.create();
                    // The anonymous TypeToken subclass captures the full generic type
                    // List<Doctor>, so Gson builds Doctor objects rather than generic maps.
                    List<Doctor> doctors = gson.fromJson(jsonArray.toString(), new TypeToken<List<Doctor>>() {
                    }.getType());
                    callback.onResponse(doctors);

                } catch (JSONException e) {
                    // Fires when "data" is missing or is not an array. The caller then gets -1 as
                    // the error code and the exception text as the message.
                    callback.onError(-1, e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Maps the whole reply object onto a Doctor. Login, by contrast, reads only its "data" field.
     */
    public void getDoctor(String phoneNumber, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_DOCTOR_URL);
        // Percent-escapes the number so reserved characters survive the query string. For example,
        // a leading '+' becomes "%2B" instead of being read by the server as a space.
        String phoneParam = "?phone=" + Uri.encode(phoneNumber);
        networkManager.request(params.url + phoneParam, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Gson gson = new Gson();
                LogUtils.d("Namaz", "JSON :" + jsonObject.toString());
                Doctor doctor = gson.fromJson(jsonObject.toString(), Doctor.class);
                callback.onResponse(doctor);

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Reports success only when the reply's "status" field equals 200. Any other status is passed
     * on as the error code, together with the server's "message".
     */
    public void removeUnApprovedDoctor(String docId, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams rmvUnregisteredDoc = NetworkConstants.urlMap.get(NetworkConstants.REMOVE_UNAPPROVED_DOCTOR_URL);
        String remvToken = "?docId=" + docId;
        networkManager.request(rmvUnregisteredDoc.url + remvToken, rmvUnregisteredDoc.method, null, null, rmvUnregisteredDoc.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        callback.onResponse("success");
                    } else {
                        // If "message" is absent, getString throws and the catch below reports -1
                        // instead of the server status.
                        callback.onError(status, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.onError(-1, e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Returns true as soon as the request has been handed to NetworkManager, and false only when
     * building the body throws. The login result itself arrives later through the callback.
     */
    public boolean loginDoctor(final String phoneNumber, String password, String tokenType, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams loginDoctor = NetworkConstants.urlMap.get(NetworkConstants.LOGIN_DOCTOR_URL);
        JSONObject loginBody;
        try {
            loginBody = new JSONObject();
            loginBody.put("user", phoneNumber);
            loginBody.put("password", password);
            loginBody.put("app", tokenType);
            networkManager.request(loginDoctor.url, loginDoctor.method, null, loginBody, loginDoctor.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("Namaz", "JSON :" + jsonObject.toString());
                    try {
                        // Both "token" and "data" must be present in the reply. If either is
                        // missing, the catch reports error code 500.
                        String jwtToken = jsonObject.getString("token");
                        Gson gson = new Gson();
                        Doctor doctor = gson.fromJson(jsonObject.getString("data"), Doctor.class);

                        // A different user is logging in: drop the previous user's local data
                        String userId = LocalStorage.getInstance().getUserId();
                        // A null or empty stored id counts as a different user. For example,
                        // stored "A" with login "B" wipes all stored patients and local storage,
                        // while a second login as "A" keeps them.
                        if (userId == null || userId.isEmpty() || !userId.equals(phoneNumber)) {
                            PatientDb.getInstance().clearAllPaitents();
                            LocalStorage.getInstance().clearAll();
                        }

                        // These writes must come after clearAll so the new doctor, token and user
                        // id are not erased with the old data.
                        LocalStorage.getInstance().setDoctor(doctor);
                        LocalStorage.getInstance().setToken(jwtToken);
                        LocalStorage.getInstance().setUserId(phoneNumber);
                        callback.onResponse(doctor);
                    } catch (JSONException e) {
                        callback.onError(500, "Error getting token");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);

                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends docId, hospId and tempType as query parameters with an empty JSON body, and maps the
     * reply's "data" object to one PrintTemplate. Returns true in every case; the outcome arrives
     * through the callback.
     */
    public boolean getPrintTemplate(String hospId, String docId, String type, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PRINT_TEMPLATE_URL);
        final Gson gson = new Gson();
        String text = "?docId=" + docId + "&hospId=" + hospId + "&tempType=" + type;
        JSONObject body = new JSONObject();

        networkManager.request(params.url + text, params.method, null, body, params.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Namaz", "JSON :" + jsonObject.toString());
                JSONObject mainObject = null;

                try {
                    // A missing or non-object "data" throws here and is reported as -1.
                    mainObject = jsonObject.getJSONObject("data");
                    PrintTemplate template = gson.fromJson(mainObject.toString(), PrintTemplate.class);
                    callback.onResponse(template);
                } catch (JSONException e) {
                    callback.onError(-1, e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });

        return true;
    }

    /**
     * Same request shape as getPrintTemplate without tempType. It expects a "data" array and
     * delivers it as a List<PrintTemplate>.
     */
    public boolean getPrintTemplateAll(String hospId, String docId, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PRINT_TEMPLATE_ALL_URL);
        final Gson gson = new Gson();
        String text = "?docId=" + docId + "&hospId=" + hospId;
        JSONObject body = new JSONObject();

        networkManager.request(params.url + text, params.method, null, body, params.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Namaz", "JSON :" + jsonObject.toString());

                try {
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    List<PrintTemplate> templates = gson.fromJson(dataArray.toString(), new TypeToken<List<PrintTemplate>>() {
                    }.getType());
                    callback.onResponse(templates);
                } catch (JSONException e) {
                    callback.onError(-1, e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });

        return true;
    }

    /**
     * Serialises the template to JSON with the same date pattern that getDoctors reads. The Gson
     * output is reparsed into a JSONObject because NetworkManager.request takes its body as a
     * JSONObject.
     */
    public boolean setPrintTemplate(PrintTemplate template, final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.SET_PRINT_TEMPLATE_URL);
        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        String body = gson.toJson(template);
        JSONObject printTemplate = null;
        try {
            // If reparsing throws, no request is sent and the callback is never invoked.
            printTemplate = new JSONObject(body);

            networkManager.request(params.url, params.method, null, printTemplate, params.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("Namaz", "JSON :" + jsonObject.toString());

                    try {
                        int status = jsonObject.getInt("status");

                        // A 200 status delivers "Success"; any other status reports that code with
                        // the fixed message "Error", and the server's own message is not read.
                        if (status == 200) {
                            callback.onResponse("Success");
                        } else {
                            callback.onError(status, "Error");
                        }
                    } catch (JSONException e) {
                        callback.onError(-1, e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returned on every path, including when no request was sent, so callers cannot learn the
        // outcome from this value.
        return true;

    }
}
