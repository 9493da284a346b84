/*
 * Fetches hospital statistics from the backend: per-patient consultation bills and per-doctor
 * consultation counts over a date range. A single instance is created by init and then reached
 * through getInstance. Each method builds a JSON body with the ids and formatted dates, sends it
 * through NetworkManager using a URL entry looked up in NetworkConstants.urlMap, and on success
 * turns the response's data array into a typed list with Gson before handing it to the caller's
 * IAsyncResponse. Results arrive only through the callback.
 */
package com.alvenix.admin.engine;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientConsultBill;
import com.alvenix.admin.engine.json.DoctorConsultStatsResponse;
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

public class StatsManager {

    static StatsManager mInstance;
    private final Context mContext;

    /**
     * Only the first call creates the instance; later calls keep it and ignore their context.
     * getInstance returns null until this has run.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) mInstance = new StatsManager(context);
    }

    public static StatsManager getInstance() {
        return mInstance;
    }

    private StatsManager(Context context) {
        this.mContext = context;
    }

    public boolean getConsultBillStats(String hospitalId,final Date fromDate,final Date toDate,final IAsyncResponse callback){
        NetworkManager mgr = NetworkManager.getInstance();

        // Looks up the request's URL, method and tag by the fixed key 50.
        NetworkConstants.UrlParams params = NetworkConstants.urlMap
                .get(50);

        JSONObject jsonData = new JSONObject();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            jsonData.put("hospId", hospitalId);
            jsonData.put("fromDate", Utils.sdfformat(dateFormat,fromDate));
            jsonData.put("toDate", Utils.sdfformat(dateFormat, toDate));

            mgr.request(params.url, params.method, null, jsonData, params.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Namaz", "JSON :" + response.toString());
                    try {
                        JSONArray data = response.getJSONArray("data");
                        // The TypeToken subclass keeps the element type that erasure would drop,
                        // so Gson builds PatientConsultBill objects; Date fields are parsed with
                        // the quoted-Z timestamp pattern.
                        final List<PatientConsultBill> bills = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create()
                                .fromJson(data.toString(),new TypeToken<List<PatientConsultBill>>() {}.getType());
                        callback.onResponse(bills);
                    } catch (JSONException e) {
                        // A response without a data array reaches the caller as error code -1.
                        e.printStackTrace();
                        callback.onError(-1,"failure");
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    // Network failures pass through with their original code and message.
                    callback.onError(errorCode,errorString);
                }
            });

        } catch (JSONException e) {
            // If building the body fails, no request is made and the callback is not invoked; the
            // method returns true on every path.
            e.printStackTrace();
        }

        return true;
    }

    public boolean getConsultStats(String doctorId,String hospitalId,final Date fromDate,final Date toDate,int isPerDay,final IAsyncResponse callback){
         NetworkManager mgr = NetworkManager.getInstance();

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_CONSULT_COUNT_STATS_URL);

        final JSONObject jsonData = new JSONObject();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        try {
            jsonData.put("docId", doctorId);
            jsonData.put("hospId", hospitalId);
            jsonData.put("fromDate", dateFormat.format(fromDate));
            // fromDate is formatted day-only, while toDate uses the timestamp pattern, whose Z is
            // quoted literal text rather than a zone offset.
            jsonData.put("toDate", Utils.sdfformat(dateTimeFormat, toDate));
            jsonData.put("isPerDay", isPerDay);

            mgr.request(params.url, params.method, null, jsonData, params.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("Namaz", "JSON :" + response.toString());
                    try {
                        // Parsing mirrors getConsultBillStats but yields
                        // DoctorConsultStatsResponse items; a missing data array again becomes
                        // error -1.
                        JSONArray data = response.getJSONArray("data");
                        final List<DoctorConsultStatsResponse> stats = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                .create()
                                .fromJson(data.toString(),new TypeToken<List<DoctorConsultStatsResponse>>() {}.getType());
                        callback.onResponse(stats);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(-1,"failure");
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    callback.onError(errorCode,errorString);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }
}
