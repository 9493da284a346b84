/*
 * Sends ledger transactions to the server and pulls changed ones back, keeping LedgerDb as the
 * local copy that the rest of the app reads. Both requests go through NetworkManager and reach the
 * caller only through IAsyncResponse. The boolean each method returns says whether the request was
 * sent, not whether it succeeded. Server rows are parsed with one fixed date format and upserted
 * through LedgerDb.updateTxn before the caller hears success. The pull is incremental: the sync
 * time the server returns is stored in LocalStorage and sent back on the next call. init must run
 * before getInstance returns anything but null.
 */
package com.alvenix.admin.Ledger.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.common.SyncTimer;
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

public class LedgerManager
{

    /**
     * Set once by init and null until then, so every getInstance caller depends on init having run
     * first.
     */
    static LedgerManager mInstance = null;
    private final Context mContext;

    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new LedgerManager(context);
        }
    }

    public static LedgerManager getInstance() {

        return mInstance;
    }

    private LedgerManager(Context context)
    {

        mContext = context;
    }

    /**
     * insertType is sent as the modify query parameter, and the body is the Gson form of txn plus
     * the current hospital's hospId. Returns false only when that body can't be built; then no
     * request is made and the callback never fires. Otherwise it returns true, and the outcome
     * reaches iAsyncResponse later.
     */
    public boolean addNewTxn(final LedgerTxn txn, int insertType, final IAsyncResponse iAsyncResponse)
    {

        NetworkManager mNetworkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_LEDGER_STOCK_URL);
        String hospitalId = LocalStorage.getInstance().getHospital().getHospId();
        String param = "?modify=" + insertType;

        String jsonInString = new Gson().toJson(txn);
        JSONObject mJSONObject = null;
        try {
            mJSONObject = new JSONObject(jsonInString);
            mJSONObject.put("hospId",hospitalId);
            mNetworkManager.request(urlParams.url + param, urlParams.method, null, mJSONObject, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {

                    LogUtils.d("ledger7", "JSON :" + response.toString());
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = response.getJSONObject("data");
                       // What gets stored is the server's copy under data, not the txn that was
                       // sent. A JSON error here reports -1 and skips onResponse.
                       final LedgerTxn txn = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().fromJson(jsonObject.toString(),
                                new TypeToken<LedgerTxn>() {}.getType());
                       // The row is written before onResponse, so the screen the host shows next
                       // holds the saved txn.
                       LedgerDb.getInstance().updateTxn(txn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(iAsyncResponse!= null) iAsyncResponse.onError(-1, e.getMessage());
                        return;
                    }
                    if(iAsyncResponse!= null) iAsyncResponse.onResponse("success");

                }

                @Override
                public void onError(int statusCode, String message) {

                    if(iAsyncResponse!= null) iAsyncResponse.onError(statusCode,message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }

    /**
     * Fetches the hospital's ledger rows changed since the last saved sync time, stores them
     * locally and then calls onResponse. Always returns true; errors arrive only through
     * iAsyncResponse.
     */
    public  boolean getLedgerTxns(final IAsyncResponse iAsyncResponse)
    {

        NetworkManager mNetworkManager = NetworkManager.getInstance();
        String hospitalId = LocalStorage.getInstance().getHospital().getHospId();
        String param ;
        // Example: hospital H1 with a saved sync time T gives ?hospId=H1&lastSyncTime=T. With no
        // SyncTimer, or an empty saved time, only ?hospId=H1 is sent.
        param = "?hospId=" + hospitalId;
        String lastSyncDate = null;
        SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
        if(syncTime != null)
        {
            lastSyncDate = syncTime.getLastSyncLedgerTxn();
        }
        if(lastSyncDate != null && !lastSyncDate.isEmpty())
        {
            param += "&lastSyncTime=" + lastSyncDate ;
        }
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_LEDGER_STOCK_URL);
        mNetworkManager.request(urlParams.url + param, urlParams.method, null,null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                LogUtils.d("ledger7", "JSON :" + response.toString());

                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    // This is read before any row is written, so a response without syncTime fails
                    // with no local change.
                    String syncTime = response.getString("syncTime");

                    final List<LedgerTxn> list = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().fromJson(jsonArray.toString(),
                            new TypeToken<List<LedgerTxn>>() {}.getType());
                    // Written before onResponse, which rebuilds the summary from LedgerDb.
                    for(LedgerTxn ledgerTxn : list) {
                        LedgerDb.getInstance().updateTxn(ledgerTxn);
                    }
                    // The server's syncTime is saved after the rows are parsed and written, and
                    // the next call sends it as lastSyncTime.
                    SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
                    if (syncTimer == null ) syncTimer = new SyncTimer();
                    syncTimer.setLastSyncLedgerTxn(syncTime);
                    LocalStorage.getInstance().setSyncTime(syncTimer);

                } catch (JSONException | JsonParseException e) {
                    e.printStackTrace();
                    if(iAsyncResponse!= null) iAsyncResponse.onError(-1, e.getMessage());
                    return;
                }
                if(iAsyncResponse!= null) iAsyncResponse.onResponse("success");

            }

            @Override
            public void onError(int statusCode, String message) {

                if(iAsyncResponse!= null) iAsyncResponse.onError(statusCode,message);

            }
        });

        return true;
    }
}
