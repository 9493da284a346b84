/*
 * Sends in-patient PHR entries and vitals for a record to the server. The class is a singleton:
 * init creates it once and getInstance hands it out. Each public method copies its arguments into
 * a vitalreq object, turns that into JSON with Gson, and reparses it as a JSONObject. It then
 * passes that JSONObject to NetworkManager along with the URL, method and tag that
 * NetworkConstants.urlMap holds for the method's endpoint id. The server reply reaches the
 * caller's IAsyncResponse as "SUCCESS" for status 200 and as onError otherwise. The boolean result
 * only says whether a request was issued.
 */
package com.alvenix.admin.InPatient.engine.phr;

import android.content.Context;

import com.google.gson.Gson;
import com.alvenix.admin.InPatient.engine.IPPHRData;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IPPhrManager {

    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    static IPPhrManager mInstance = null;
    private final Context mContext;

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls keep the
     * first context and ignore their argument.
     */
    public static synchronized void init(Context context) {
        if(mInstance == null) {
            mInstance = new IPPhrManager(context);
        }
    }

    public static IPPhrManager getInstance ()
    {
        return mInstance;
    }

    private IPPhrManager(Context context) {
        mContext = context;
    }

    /**
     * Only recordId and phr are set on the request object, and Gson's default settings leave null
     * fields out of the JSON.
     */
    public boolean IP_addNewPhrEntry(String recordId, IPPHRData.IPPHR phr, final IAsyncResponse callback) {
        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.SET_IP_NEW_PHR_URL);

        vitalreq ph = new vitalreq();
        ph.recordId = recordId;
        ph.phr = phr;

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(ph);

        try {
            // If reparsing fails, no request is sent, the callback is never called and the method
            // returns false.
            JSONObject jobj = new JSONObject(jsonRequest);
            LogUtils.d("Raghu3", "request :"+params.url+" method :"+params.method+" ptag "+params.tag+" Json "+jobj.toString());
            nwmgr.request(params.url, params.method, null, jobj, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("Raghu3", "JSON :"+jsonObject.toString());
                    try {
                        // A missing or non-numeric status throws here and falls through to the
                        // onError below. A status other than 200 also ends there, reported as -1
                        // rather than the server's status.
                        int status = jsonObject.getInt("status");
                        if(status == 200) {
                            callback.onResponse("SUCCESS");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callback.onError(-1,"failure while parsing json");
                }

                @Override
                public void onError(int statusCode, String message) {
                    callback.onError(statusCode, message);
                }
            });
            // True means only that the request was handed to NetworkManager; the real outcome
            // comes later through the callback.
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as IP_addNewPhrEntry, but the request object carries vital instead of phr and goes
     * to the vitals endpoint.
     */
    public boolean IP_addVital(String recordId, IPPHRData.IPVitals vital, final IAsyncResponse callback) {
        NetworkManager nwmgr = NetworkManager.getInstance ();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get (NetworkConstants.ADD_IPVITAL_URL);

        vitalreq ph = new vitalreq();
        ph.recordId = recordId;
        ph.vital = vital;

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(ph);

        try {
            JSONObject jobj = new JSONObject(jsonRequest);
            LogUtils.d("Raghu3", "request :"+params.url+" method :"+params.method+" ptag "+params.tag+" Json "+jobj.toString());
            nwmgr.request(params.url, params.method, null, jobj, params.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LogUtils.d("Raghu3", "JSON :"+jsonObject.toString());
                    try {
                        int status = jsonObject.getInt("status");
                        if(status == 200) {
                            callback.onResponse("SUCCESS");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callback.onError(-1,"failure while parsing json");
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
