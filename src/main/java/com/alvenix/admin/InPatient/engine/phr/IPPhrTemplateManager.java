/*
 * Reads and edits a hospital's in-patient templates on the server: drugs, case sheets, drug
 * frequencies and drug durations. Some edits are copied into IPPatientDb. It is a singleton: init
 * builds it once and getInstance returns it. Each method looks up URL, method and tag in
 * NetworkConstants.urlMap and sends through NetworkManager, with hospId in the query string or the
 * body. Results come back through IAsyncResponse: fetches return parsed lists and edits return
 * "success". Drug fetches are incremental: the server's syncTime is saved in LocalStorage and sent
 * back as lastSyncTime on the next call.
 */
package com.alvenix.admin.InPatient.engine.phr;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPPhrTemplateManager {
    /**
     * Used only for the request log in addFrequency.
     */
    private static final String TAG ="IPPhrTemplateManager";
    static IPPhrTemplateManager mInstance = null;
    private final Context mContext;

    /**
     * Synchronized so only one instance is built; a context passed on a later call is ignored.
     */
    public static synchronized void init(Context context) {
        if(mInstance == null) {
            mInstance = new IPPhrTemplateManager(context);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static IPPhrTemplateManager getInstance ()
    {
        return mInstance;
    }

    private IPPhrTemplateManager(Context context) {
        mContext = context;
    }

    /**
     * With hospId "h1" and a stored sync time "t", the query is "?hospId=h1&lastSyncTime=t"; with
     * no stored time it is just "?hospId=h1". Values are concatenated without URL encoding.
     */
    public boolean getDrugs(String hospId, final IAsyncResponse callback) {
        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.GET_IP_HOSP_DRUG_TEMPLATES_URL);

        // Built once and captured by the callback. The quotes around T and Z in the pattern make
        // both match as literal letters.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String urlParams = "?hospId="+hospId;

        String syncTime = LocalStorage.getInstance().getLastDrugSyncTime();
        // A null or empty stored time sends no lastSyncTime, so the server is asked for the whole
        // list.
        if(syncTime != null && !syncTime.isEmpty())
        {
            urlParams += "&lastSyncTime="+syncTime;
        }

        nwmgr.request(params.url+urlParams, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Raghu3", "JSON :" + jsonObject.toString());
                try {
                    JSONArray array = jsonObject.getJSONArray("data");
                    // A missing "data" array or "syncTime" throws before anything is saved, so the
                    // stored sync time is left unchanged and the caller gets onError(-1, ...).
                    String syncTime = jsonObject.getString("syncTime");
                    // The new sync time is stored before the list is parsed and before the
                    // callback runs.
                    LocalStorage.getInstance().setLastDrugSyncTime(syncTime);
                    // The anonymous TypeToken subclass keeps the List<DrugRef> element type at
                    // runtime, so Gson builds DrugRef objects instead of maps.
                    List<DrugRef> drugs = gson.fromJson(array.toString(), new TypeToken<List<DrugRef>>(){}.getType());
                    callback.onResponse(drugs);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1,"failure while parsing json");
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        // Always true, because this method has no body to serialize and so no local failure path.
        return true;
    }
    /**
     * Fetches every case sheet for hospId on each call, with no sync time. Any reply that has a
     * "data" array counts as success, whatever its status field says.
     */
    public boolean getCaseSheets(String hospId, final IAsyncResponse callback) {
        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.GET_IPCS_TEMPLATE_URL);
        String urlParams = "?hospId="+hospId;
        nwmgr.request(params.url+urlParams, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Raghu51", "JSON :" + jsonObject.toString());

                try {
                    // If "data" is missing or not an array, the caller gets onError(-1,
                    // "failure").
                    JSONArray array = jsonObject.getJSONArray("data");

                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    List<CSRef> caseSheets = gson.fromJson(array.toString(), new TypeToken<List<CSRef>>(){}.getType());
                    callback.onResponse(caseSheets);
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * Returns true even when add_Delete_CS returns false because serialization failed.
     */
    public boolean addCS(CSRef cs, final IAsyncResponse callback) {
        add_Delete_CS(cs, NetworkConstants.ADD_IPCS_TEMPLATE_URL, true, callback);
        return true;
    }

    /**
     * Like addCS, but uses the delete endpoint with the add flag false, so a 200 reply removes cs
     * from IPPatientDb.
     */
    public boolean deleteCS(CSRef cs, final IAsyncResponse callback) {
        add_Delete_CS(cs, NetworkConstants.DELETE_IPCS_TEMPLATE_URL, false, callback);
        return true;
    }

    /**
     * Sends cs plus hospId. On status 200 an add stores the server's returned CSRef, and a delete
     * removes the local cs. callback.onResponse("success") runs only after a status 200 reply; a
     * non-200 status or a parse error goes to onError.
     */
    public boolean add_Delete_CS(final CSRef cs, int urlId, final boolean addrequest, final IAsyncResponse callback)
    {
        // getHospId is called directly on getHospital's result, so a hospital must already be
        // stored in LocalStorage.
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        NetworkManager nwmgr = NetworkManager.getInstance ();
        // urlId selects the add or delete endpoint; the HTTP method and tag come from the same map
        // entry.
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(urlId);

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(cs);
        try {
            JSONObject jobj = new JSONObject(jsonRequest);
            // Added after serialization, and JSONObject.put replaces any existing key, so this
            // hospId wins over a same-named field in cs.
            jobj.put("hospId", hospId);
            nwmgr.request(params.url, params.method, null, jobj, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("Raghu9", "JSON :" + jsonObject.toString());
                    try {
                        int status = jsonObject.getInt("status");
                        if(status == 200) {
                            if(addrequest) {
                                String data = jsonObject.getString("data");
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                CSRef savedCaseSheet =  gson.fromJson(data, CSRef.class);
                                // The server's saved copy, not the caller's cs, is written to the
                                // local DB, so any fields the server fills in are kept.
                                IPPatientDb.getInstance().updateCSRef(savedCaseSheet);
                            }
                            else {
                                // A delete uses the caller's cs object, because the reply's data
                                // is not read on this path.
                                IPPatientDb.getInstance().deleteCSRef(cs);
                            }
                        }
                        else {
                            callback.onError(status, "failure");
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-1, "failure");
                        return;
                    }

                    // Reached only after a status 200 reply and the local DB change.
                    callback.onResponse("success");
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
     * Expects a reply shaped as {"data": {"freq": [...]}}. There is no status check, so any reply
     * with that shape counts as success.
     */
    public boolean getDrugFreqs(String hospId, final IAsyncResponse callback) {
        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.GET_IPFREQS_URL);
        String urlParams = "?hospId="+hospId;
        nwmgr.request(params.url+urlParams, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Raghu51", "JSON :" + jsonObject.toString());
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray freq = data.getJSONArray("freq");

                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    List<DrugFrequency> frequencies = gson.fromJson(freq.toString(), new TypeToken<List<DrugFrequency>>(){}.getType());
                    callback.onResponse(frequencies);
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * Same as getDrugFreqs, but reads data.dur into DrugDuration objects.
     */
    public boolean getDrugDurations(String hospId, final IAsyncResponse callback) {
        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.GET_IPDURATIONS_URL);
        String urlParams = "?hospId="+hospId;
        nwmgr.request(params.url+urlParams, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Raghu51", "JSON :" + jsonObject.toString());
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray durArray = data.getJSONArray("dur");

                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    List<DrugDuration> duration = gson.fromJson(durArray.toString(), new TypeToken<List<DrugDuration>>(){}.getType());
                    callback.onResponse(duration);
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * hospId comes from the caller here, while the delete methods read it from LocalStorage. On
     * status 200 the server's copy of the drug is stored via updateDrugRef. The callback gets
     * "success" only after a status 200 reply.
     */
    public boolean addDrug(String hospId, DrugRef drug, final IAsyncResponse callback) {

        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.ADD_IPNEW_DRUG_TO_TEMPLATE_URL);

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(drug);
        try {
            JSONObject jobj = new JSONObject(jsonRequest);
            // hospId comes from the parameter and goes in the body next to the drug's own fields,
            // replacing any hospId key already there.
            jobj.put("hospId",hospId);
            nwmgr.request(params.url, params.method, null, jobj, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("Namaz", "JSON :" + jsonObject.toString());
                    try {
                        int status = jsonObject.getInt("status");
                        if(status == 200) {
                            String drug = jsonObject.getString("data");
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            DrugRef savedDrug = gson.fromJson(drug, DrugRef.class);
                            // The parsed server copy replaces the local entry; the caller's drug
                            // object is not stored.
                            IPPatientDb.getInstance().updateDrugRef(savedDrug);
                        }
                        else {
                            callback.onError(status, "failure");
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-1, "failure");
                        return;
                    }

                    callback.onResponse("success");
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
     * id and hospId go in the query string with no body. The local DB is not changed here, and only
     * a reply with status 200 is reported as "success".
     */
    public boolean deleteDrug(String id, final IAsyncResponse callback) {
        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.DELETE_IPDRUGS_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        // For id "42" and stored hospId "h1" the query is "?id=42&hospId=h1", built without URL
        // encoding.
        String urlParams = "?id="+id+"&hospId="+hospId;
        nwmgr.request(params.url+urlParams, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Namaz", "JSON :" + jsonObject.toString());
                try {
                    int status = jsonObject.getInt("status");
                    if(status != 200) {
                        callback.onError(status, "failure");
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                    return;
                }
                callback.onResponse("success");

            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        return true;
    }

    /**
     * hospId goes in the query string, not the body. The reply must carry the full frequency list
     * under data.freq; its status field is not checked.
     */
    public boolean addFrequency(String hospId, DrugFrequency freq, final IAsyncResponse callback) {

        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.ADD_IPFREQUENCY_URL);
        String urlParams = "?hospId="+hospId;
        Gson gson = new Gson();
        String json = gson.toJson(freq);
        // Logs the outgoing JSON before it is reparsed.
        LogUtils.d(TAG, json);
        try {
            JSONObject jobj = new JSONObject(json);
            nwmgr.request(params.url+urlParams, params.method, null, jobj, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("Namaz", "JSON :" + jsonObject.toString());
                    try {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray freq = data.getJSONArray("freq");

                        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        List<DrugFrequency> frequencies = gson.fromJson(freq.toString(), new TypeToken<List<DrugFrequency>>(){}.getType());
                        // The whole returned list, not just the new entry, is passed to
                        // addFrequencies.
                        IPPatientDb.getInstance().addFrequencies(frequencies);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-1, "failure");
                        return;
                    }

                    callback.onResponse("success");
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
     * The reply's frequency list, under data.freq, is passed to addFrequencies just as in
     * addFrequency; the deleted id is not removed locally by itself.
     */
    public boolean deleteFrequency(String id, final IAsyncResponse callback) {
        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.DELETE_IPFREQUENCY_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String urlParams = "?id="+id+"&hospId="+hospId;
        nwmgr.request(params.url+urlParams, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Namaz", "JSON :" + jsonObject.toString());
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray freq = data.getJSONArray("freq");

                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    List<DrugFrequency> frequencies = gson.fromJson(freq.toString(), new TypeToken<List<DrugFrequency>>(){}.getType());
                    IPPatientDb.getInstance().addFrequencies(frequencies);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                    return;
                }
                callback.onResponse("success");


            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        // Returns false even though the request has been sent; the outcome arrives only through
        // the callback.
        return false;
    }

    /**
     * Mirrors addFrequency, but for durations: hospId in the query, the reply list under data.dur,
     * and storage through addDuraion.
     */
    public boolean addDuration(String hospId, DrugDuration dur, final IAsyncResponse callback) {

        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.ADD_IPDURATION_URL);

        String urlParams = "?hospId="+hospId;
        Gson gson = new Gson();
        String json = gson.toJson(dur);
        try {
            JSONObject jobj = new JSONObject(json);
            nwmgr.request(params.url+urlParams, params.method, null, jobj, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("Namaz", "JSON :" + jsonObject.toString());
                    try {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray durArray = data.getJSONArray("dur");

                        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        List<DrugDuration> durations = gson.fromJson(durArray.toString(), new TypeToken<List<DrugDuration>>(){}.getType());
                        // The local DB gets the whole duration list returned by the server.
                        IPPatientDb.getInstance().addDuraion(durations);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-1, "failure");
                        return;
                    }

                    callback.onResponse("success");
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
     * Sends id and the stored hospId in the query. The reply's remaining durations under data.dur
     * go to addDuraion, so the deleted entry is not dropped here by id.
     */
    public boolean deleteDuration(String id, final IAsyncResponse callback) {
        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.DELETE_IPDURATION_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String urlParams = "?id="+id+"&hospId="+hospId;
        nwmgr.request(params.url+urlParams, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Namaz", "JSON :" + jsonObject.toString());

                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray durArray = data.getJSONArray("dur");
                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    List<DrugDuration> durations = gson.fromJson(durArray.toString(), new TypeToken<List<DrugDuration>>(){}.getType());
                    IPPatientDb.getInstance().addDuraion(durations);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "failure");
                    return;
                }
                callback.onResponse("success");
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onError(statusCode, message);
            }
        });
        // Returns false even after the request is sent, the same as deleteFrequency.
        return false;
    }
}
