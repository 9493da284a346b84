/*
 * Keeps the hospital's in-patient service-type catalogue, and the service list of a single
 * admission record, in step with the server. init creates one shared instance and getInstance
 * returns it, giving null until init has run. The three template methods send the current
 * hospital's id, read from LocalStorage, to a template endpoint. Each one replaces the stored
 * service types with the "services" array in the reply. The two record methods post a serialized
 * InPatientAppointment and pass the reply to handleServiceListResponseFromServer, which stores the
 * returned list under the reply's record_id. Each public method returns before its reply arrives,
 * and the callback delivers the result later.
 */
package com.alvenix.admin.InPatient.engine.manage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.InPatientAppointment.IPService;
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

public class IPServiceTypeManager {
    /**
     * Shared instance that stays null until init is called, so callers of getInstance depend on
     * init having run first.
     */
    static IPServiceTypeManager mInstance=null;
    private final Context mContext;
    /**
     * Synchronized so that concurrent first calls create only one instance; later calls keep the
     * first Context and ignore ctx.
     */
    public synchronized static void init(Context ctx) {
        if (mInstance == null) {
            mInstance = new IPServiceTypeManager(ctx);
        }
    }
    public static IPServiceTypeManager getInstance() {
        return mInstance;
    }
    private IPServiceTypeManager(Context ctx) {
        this.mContext= ctx;
    }
    public boolean getServiceTemplates(final IAsyncResponse callback){
        NetworkManager networkManager = NetworkManager.getInstance();

        // The hospital id is read at call time, so the request follows whichever hospital
        // LocalStorage holds at that moment.
        String hospId =  LocalStorage.getInstance().getHospital().getHospId();

        // The endpoint's url, method and tag come from NetworkConstants.urlMap, and the hospital
        // id is appended as a query string. For example, hospId H1 gives params.url +
        // "?hospId=H1".
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_IPSERVICETYPE_TEMPLATE_URL);

        String url = "?hospId=" + hospId;

        // The request is asynchronous: this method returns true straight away, and the reply
        // arrives later in onSuccess or onError.
        networkManager.request(params.url+url, params.method, null,null,params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtils.d("tarlo7","JSON :" + result.toString());

                try {
                    // The reply must have the shape {data: {services: [...]}}. A missing key
                    // throws JSONException and skips the database update.
                    JSONArray jsonArray = result.getJSONObject("data").getJSONArray("services");

                    // Date fields are parsed as ISO-8601 text with milliseconds and a literal
                    // trailing Z.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                    // The TypeToken keeps the List element type, so Gson builds IPService objects
                    // rather than maps. The whole list is then handed to updateServiceType.
                    List<IPService> chargeServices = gson.fromJson(jsonArray.toString(), new TypeToken<List<IPService>>(){}.getType());
                    IPPatientDb.getInstance().updateServiceType(chargeServices);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(callback != null)
                    callback.onResponse("success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if(callback != null)
                    callback.onError(errorCode,errorMessage);
            }
        });
        return true;
    }
    /**
     * Serializes service with Gson, adds the hospital id to that JSON and sends the result as the
     * request body. The reply carries the full service list, which replaces the stored one.
     */
    public boolean addNewServiceTypeToTemplate(final IPService service, final IAsyncResponse callback)
    {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams  params = NetworkConstants.urlMap.get(NetworkConstants.ADD_IPSERVICETYPE_TEMPLATE_URL);

        String hospId =  LocalStorage.getInstance().getHospital().getHospId();
        Gson gson = new Gson();

        String postData = gson.toJson(service);

        try {
            // Gson's output is parsed back into a JSONObject so that hospId can be added as an
            // extra top-level field beside the service's own fields.
            JSONObject jsonObj = new JSONObject(postData);
            jsonObj.put("hospId",hospId);

            networkManager.request(params.url, params.method, null,jsonObj,params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    LogUtils.d("tarlo7","JSON :" + result.toString());

                    try {
                        JSONArray jsonArray = result.getJSONObject("data").getJSONArray("services");

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                        List<IPService> chargeServices = gson.fromJson(jsonArray.toString(), new TypeToken<List<IPService>>(){}.getType());
                        IPPatientDb.getInstance().updateServiceType(chargeServices);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Here a parse failure reports error -1 and returns before the success
                        // callback, so the callback receives only one of the two outcomes.
                        if(callback != null)
                            callback.onError(-1,"failure while parsing json");
                        return;
                    }
                    if(callback != null)
                        callback.onResponse("success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if(callback != null)
                        callback.onError(errorCode,errorMessage);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Follows the same flow as addNewServiceTypeToTemplate, but against the delete endpoint. The
     * service JSON plus hospId is sent, and the returned list replaces the stored service types.
     */
    public boolean deleteServiceTypeFromTemplate(final IPService service, final IAsyncResponse callback)
    {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams  params = NetworkConstants.urlMap.get(NetworkConstants.DELETE_IPSERVICETYPE_TEMPLATE_URL);
        String hospId =  LocalStorage.getInstance().getHospital().getHospId();
        Gson gson = new Gson();
        String postData = gson.toJson(service);
        try {
            JSONObject jsonObj = new JSONObject(postData);
            jsonObj.put("hospId",hospId);

            networkManager.request(params.url, params.method, null,jsonObj,params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    LogUtils.d("tarlo7","JSON :" + result.toString());

                    try {
                        JSONArray jsonArray = result.getJSONObject("data").getJSONArray("services");

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                        List<IPService> chargeServices = gson.fromJson(jsonArray.toString(), new TypeToken<List<IPService>>(){}.getType());
                        IPPatientDb.getInstance().updateServiceType(chargeServices);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(callback != null)
                            callback.onError(-1,"failure while parsing json");
                        return;
                    }
                    if(callback != null)
                        callback.onResponse("success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if(callback != null)
                        callback.onError(errorCode, errorMessage);
                }
            });
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }
    /**
     * Shared success handler for addNewServiceType and deleteServiceType. Only status 200 is
     * accepted; then "data" holds the service array and "record_id" names the appointment it
     * belongs to.
     */
    void handleServiceListResponseFromServer(JSONObject result, IAsyncResponse ipStatus)
    {
        LogUtils.d("Tarlo3","JSON :" + result.toString());
        try {
            int status = result.getInt("status");
            if(status == 200)
            {
                String strJson = result.getString("data");

                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                String record_id = result.getString("record_id");

                List<IPService> services = gson.fromJson(strJson.toString(), new TypeToken<List<IPService>>(){}.getType());

                // A fresh appointment holding only the id and the service list is passed to
                // updateIPService, so the database receives just these two values for that record.
                InPatientAppointment inPatientAppointment = new InPatientAppointment();
                inPatientAppointment.setId(record_id);
                inPatientAppointment.setServiceList(services);

                IPPatientDb.getInstance().updateIPService(inPatientAppointment);

                ipStatus.onResponse("Sucess");
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on a non-200 status or on any JSON error. ipStatus is called here without a null
        // check, so callers of the record methods must pass a non-null callback.
        ipStatus.onError(-1,"failure while parsing json");
    }
    /**
     * Posts the whole appointment as JSON. handleServiceListResponseFromServer then saves the
     * service list from the reply against the record.
     */
    public boolean addNewServiceType(InPatientAppointment ipp, final IAsyncResponse ipStatus)
    {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams  params = NetworkConstants.urlMap.get(NetworkConstants.ADD_IPSERVICES_URL);

        Gson gson = new Gson();
        String postData = gson.toJson(ipp);

        try {
            JSONObject jsonObj = new JSONObject(postData);
            LogUtils.d("Tarlo3","request :" +  params.url + " method :" + params.method + " ptag " + params.tag + " Json " + jsonObj.toString());

            networkManager.request(params.url, params.method, null,jsonObj,params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    handleServiceListResponseFromServer(result,ipStatus);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    ipStatus.onError(errorCode,errorMessage);

                }
            });

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }
    /**
     * Works like addNewServiceType but against the delete endpoint; the service list in the reply
     * is stored for the record.
     */
    public boolean deleteServiceType(InPatientAppointment ipp, final IAsyncResponse ipStatus)
    {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams  params = NetworkConstants.urlMap.get(NetworkConstants.DELETE_IPSERVICS_URL);

        Gson gson = new Gson();
        String postData = gson.toJson(ipp);

        try {
            JSONObject jsonObj = new JSONObject(postData);

            LogUtils.d("Tarlo3","request :" +  params.url + " method :" + params.method + " ptag " + params.tag + " Json " + jsonObj.toString());

            networkManager.request(params.url, params.method, null,jsonObj,params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    handleServiceListResponseFromServer(result, ipStatus);

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    ipStatus.onError(errorCode, errorMessage);
                }
            });

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
