/*
 * Sends pharmacy requests to the server through NetworkManager and writes the returned records
 * into PharmaDb. These cover sales ledgers, suppliers, medicines, stock ledgers, report status
 * changes and summary reports; bulk sales, stock and medicine downloads are instead handed to
 * PharmaSyncService as Intents. Each request method looks up its URL, HTTP method and tag in
 * NetworkConstants.urlMap, builds a query string or a JSON body, and answers through an optional
 * IAsyncResponse from inside the network callback. Gson turns models into request bodies and the
 * reply's "data" field back into models, reading dates with the pattern
 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. The stored hospital id fills both hospId and pharmacyId, and init
 * must run once with a Context before getInstance returns a usable object.
 */
package com.alvenix.admin.Pharmacy.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.common.SyncTimer;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.sync.PharmaSyncService;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holder; the static methods further down use only NetworkManager and
 * LocalStorage, so they work whether or not init has run.
 */
public class PharmaManager {

    /**
     * Assigned once by init under the class lock and read by getInstance without one; it stays
     * null until init is first called.
     */
    static PharmaManager mInstance = null;
    /**
     * Context handed to init and kept for as long as the singleton lives; the service-starting
     * methods take their own Activity argument and start PharmaSyncService from it.
     */
    private final Context mContext;
    private String mBillAmount = "";
    private String mBillTableContent = "";

    /**
     * Private so that init is the only path that creates the instance.
     */
    private PharmaManager(Context context){
        mContext = context;
    }

    /**
     * Synchronized so two threads calling init together cannot both build an instance; every call
     * after the first is ignored, so the first Context passed is the one kept.
     */
    public static synchronized void init(Context context){
        if(mInstance == null) {
            mInstance = new PharmaManager(context);
        }
    }

    /**
     * Returns null until init has run, so code calling instance methods through here depends on
     * init having been called earlier, for example at application start.
     */
    public static PharmaManager getInstance(){
        return mInstance;
    }

    /**
     * Starts an open-ended sales sync and returns at once; the work and its result live in
     * PharmaSyncService, so there is no callback here.
     */
    public void getPharmaPatPurchase(Activity cur) {

        // The stored sale-bill sync point becomes the start of the run; getSyncTime() is
        // dereferenced directly, so a missing SyncTimer throws before any service is started.
        String syncFrom = LocalStorage.getInstance().getSyncTime().getSyncPharmaPatBillFrom();

        Intent intent = new Intent(cur, PharmaSyncService.class);
        // Intent extras are looked up by key and type on the receiving side, so the key names, the
        // action value and the boolean type of bFullsync must stay in step with what the service
        // reads.
        intent.putExtra("action","PHARMA_SALES_SYNC");
        intent.putExtra("syncFrom", syncFrom);
        intent.putExtra("syncTill","");
        // true marks the open-ended run with an empty syncTill, as opposed to the bounded range
        // sent by getPharmaPartialPatPurchaseForceSync with false.
        intent.putExtra("bFullsync", true);
        cur.startService(intent);
    }

    /**
     * Requests a sales sync for a fixed date range; both ends are cut to the day, so a Date in the
     * afternoon and one just after midnight of the same day produce the same yyyy-MM-dd text.
     */
    public void getPharmaPartialPatPurchaseForceSync(Activity cur, Date syncFrom, Date syncTill) {

        // Locale.US keeps the digits ASCII whatever the device language; no time zone is set, so
        // the day is taken in the device's default zone.
        SimpleDateFormat sdfformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Intent intent = new Intent(cur, PharmaSyncService.class);
        intent.putExtra("action","PHARMA_SALES_SYNC");
        intent.putExtra("syncFrom", Utils.sdfformat(sdfformat,syncFrom));
        intent.putExtra("syncTill", Utils.sdfformat(sdfformat,syncTill));
        intent.putExtra("bFullsync", false);
        cur.startService(intent);
    }

    /**
     * Starts the medicine sync in the service with only an action extra; the callback-based
     * download of the same data is getPharmaMedicineOld.
     */
    public void getPharmaMedicine(Activity cur) {


        Intent intent = new Intent(cur, PharmaSyncService.class);
        intent.putExtra("action","PHARMA_MEDICINE_SYNC");
        cur.startService(intent);
    }

    /**
     * Searches patient purchases by a name substring and stores every match through
     * updatePatPurchase. The name is URL-encoded into the query.
     */
    public boolean getPharmaPatPurchasewithPatIdSubSearch(String patName, final IAsyncResponse callback) {
        // Always returns true, because the request is asynchronous and its outcome arrives only
        // through callback.
        NetworkManager NetInstance = NetworkManager.getInstance();
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        // The pharmacy id is the hospital id, and the server receives the same value under both
        // names.
        String pharmaId = hospId;
        // Uri.encode keeps the name as one parameter value: a name such as "A & B" is sent as
        // A%20%26%20B instead of ending the substring value at the ampersand.
        String URLQuery = "?hospId=" + hospId +
                "&pharmacyId=" + pharmaId +
                "&substring=" + Uri.encode(patName);
        // urlMap.get gives null for a key with no entry, which would throw at urlParams.url on the
        // next line.
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PHARMA_PAT_PUR__FORCED_SEARCH_URL);
        LogUtils.d("pharma222","NET Query :"+(urlParams.url+URLQuery));
        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {

                        LogUtils.d("pharma222","JSON :"+json.toString());

                        try {
                            // A reply without a "data" array throws JSONException, which is caught
                            // below; the callback then still receives "success" with nothing
                            // stored.
                            JSONArray auserJSON = json.getJSONArray("data");
                            // Reply dates must match this pattern exactly, including the literal
                            // Z, for Gson to fill the ledger's Date fields.
                            Gson aGson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            // The TypeToken keeps the List element type at runtime, so Gson builds
                            // PharmacyPatientPurchaseLedger objects instead of generic maps.
                            List<PharmacyPatientPurchaseLedger> ledgers = aGson.fromJson(auserJSON.toString(), new TypeToken<List<PharmacyPatientPurchaseLedger>>() {
                            }.getType());

                            // Rows are stored on the thread that delivers onSuccess, one
                            // updatePatPurchase call each in reply order; an empty array stores
                            // nothing and still reports success.
                            for(PharmacyPatientPurchaseLedger ledger : ledgers){
                                PharmaDb.getInstance().updatePatPurchase(ledger);
                                LogUtils.d("Pharma22","Updating:"+ledger.getPatName());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(callback != null){
                            callback.onResponse("success");
                        }
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
        return true;
    }

    /**
     * Posts a new sale ledger and, when the body's status is 200, stores the ledger the server
     * sends back rather than the one passed in, so the local row is the server's copy. Returns
     * false only when the request body cannot be built, in which case nothing is sent; otherwise
     * true before any reply.
     */
    public boolean addNewPatPurcEntry(PharmacyPatientPurchaseLedger ledger, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_PHARMA_PAT_PUR_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        // This Gson has no date pattern, so Date fields go out in Gson's default date form, while
        // modifyPatPurcEntry sends them in the Z pattern.
        Gson g = new Gson();
        String itemJson = g.toJson(ledger);

        try {
            // Parsing the Gson text into a JSONObject lets the two id fields be added; put
            // replaces any hospId or pharmacyId already in the serialized ledger.
            JSONObject jsonBody = new JSONObject(itemJson);
            jsonBody.put("hospId",hospId);
            jsonBody.put("pharmacyId",hospId);

            // The callback runs later on the network layer's delivery thread; this method has
            // already returned true by then.
            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma1","JSON :"+json.toString());
                            try {
                                // The transport reporting success is not enough: the body carries
                                // its own status, and a missing "status" throws JSONException,
                                // which falls through to the "success" callback.
                                int status = json.getInt("status");
                                // Any body status other than 200 goes to onError with the server's
                                // message; the return keeps the "success" call below from also
                                // firing.
                                if(status != 200){
                                    if(callback != null){
                                        callback.onError(status,json.getString("message"));
                                    }
                                    return;
                                }
                                // The stored row comes from the reply's "data" object, so fields
                                // the server adds or changes are kept locally.
                                JSONObject auserJSON = json.getJSONObject("data");
                                Gson aGson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                PharmacyPatientPurchaseLedger ledger = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacyPatientPurchaseLedger>() {
                                }.getType());

                                PharmaDb.getInstance().updatePatPurchase(ledger);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Also reached after a caught JSONException, so "success" does not by
                            // itself show that a row was stored.
                            if(callback != null){
                                callback.onResponse("success");
                            }
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            LogUtils.d("Pharma1","Error received:"+error_msg+" Error:"+error);
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same flow as addNewPatPurcEntry against the modify URL, with the same 200 status check; the
     * one difference is that the outgoing body uses the Z date pattern.
     */
    public boolean modifyPatPurcEntry(PharmacyPatientPurchaseLedger ledger, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.MODIFY_PHARMA_PAT_PUR_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        // Dates in the body go out in the same pattern the replies are read with.
        GsonBuilder gsonBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Gson g = gsonBuilder.create();
        String itemJson = g.toJson(ledger);

        try {
            JSONObject jsonBody = new JSONObject(itemJson);
            jsonBody.put("hospId",hospId);
            jsonBody.put("pharmacyId",hospId);

            // Returns true once the request is handed to NetworkManager; the outcome reaches the
            // caller only through callback.
            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma7","JSON :"+json.toString());
                            try {
                                int status = json.getInt("status");
                                if(status != 200){
                                    if(callback != null){
                                        callback.onError(status,json.getString("message"));
                                    }
                                    return;
                                }
                                JSONObject auserJSON = json.getJSONObject("data");
                                Gson aGson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                PharmacyPatientPurchaseLedger ledger = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacyPatientPurchaseLedger>() {
                                }.getType());

                                PharmaDb.getInstance().updatePatPurchase(ledger);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(callback != null){
                                callback.onResponse("success");
                            }
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Incremental supplier download: sends the saved supplier sync time as lastSyncTime when there
     * is one, stores the server's new syncTime once the reply parses, then writes the rows on a
     * background thread.
     */
    public boolean getPharmaSupplier(final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String pharmaId = hospId;
        String URLQuery = "?hospId=" + hospId +
                "&pharmacyId=" + pharmaId;

        // SyncTimer may be null before anything has been saved; a null object and an empty
        // timestamp both lead to a request without lastSyncTime.
        SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
        String syncTimestamp = null;
        if(syncTime != null){
            syncTimestamp = syncTime.getLastSyncSupplier();
        }
        if(syncTimestamp != null && !syncTimestamp.isEmpty()){
            // The timestamp is appended as stored, which is the exact string an earlier reply
            // carried in its syncTime field.
            URLQuery += "&lastSyncTime=" + syncTimestamp;
        }

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PHARMA_SUPPLIER_URL);
        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        LogUtils.d("pharma7","JSON :"+json.toString());

                        try {
                            // A reply with no "data" array throws here before anything is saved,
                            // and the catch below reports it through onError.
                            JSONArray auserJSON = json.getJSONArray("data");
                            // If "syncTime" is missing, the JSONException skips both the timestamp
                            // update and the supplier writes, and onError is called below.
                            String currentSyncTime = json.getString("syncTime");

                            Gson aGson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            // Parsing happens on the callback thread before the writer thread
                            // exists, so a JsonParseException is caught below and neither the sync
                            // time nor any row is changed.
                            final List<PharmacySupplier> suppliers = aGson.fromJson(auserJSON.toString(), new TypeToken<List<PharmacySupplier>>() {
                            }.getType());

                            // Writes run on a new thread so onSuccess returns without waiting for
                            // the database; suppliers is final so the Runnable can capture it.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each supplier is passed to updateSupplier in reply order; an
                                    // empty list writes nothing but still moves the sync time
                                    // forward.
                                    for(PharmacySupplier supplier : suppliers){
                                        PharmaDb.getInstance().updateSupplier(supplier);
                                    }
                                }
                            });
                            // The server's sync time is saved once the rows are parsed, so a reply
                            // that does not parse is asked for again.
                            SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
                            // This local shadows the syncTime read before the request, so the
                            // latest stored SyncTimer is used; null is replaced with a new one so
                            // the supplier time can be set.
                            if(syncTime == null){
                                syncTime = new SyncTimer();
                            }
                            syncTime.setLastSyncSupplier(currentSyncTime);
                            LocalStorage.getInstance().setSyncTime(syncTime);
                            // Started after the sync time is stored, so the new time is already
                            // saved while rows are still being written in the background.
                            t.start();
                        } catch (JSONException | JsonParseException e) {
                            e.printStackTrace();
                            if(callback != null){
                                // -1 marks a failure found while reading the reply here, as
                                // opposed to a code passed up from the network layer's onError.
                                callback.onError(-1, e.getMessage());
                            }
                            return;
                        }

                        // Reached only after a normal parse. "success" means the rows were parsed,
                        // not that they are stored yet.
                        if(callback != null){
                            callback.onResponse("success");
                        }
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
        return true;
    }

    /**
     * Posts a new supplier and stores the server's returned copy with updateSupplier; there is no
     * status check, so any reply carrying a "data" object is stored.
     */
    public boolean addNewSupplier(PharmacySupplier pharmacySupplier, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_PHARMA_SUPPLIER_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        // Plain Gson, so any Date fields of the supplier go out in Gson's default date form.
        Gson g = new Gson();
        String itemJson = g.toJson(pharmacySupplier);

        try {

            JSONObject jsonBody = new JSONObject(itemJson);
            jsonBody.put("hospId",hospId);
            jsonBody.put("pharmacyId",hospId);
            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma7","JSON :"+json.toString());
                            try {

                                // A reply without a "data" object throws JSONException, which is
                                // logged, and the "success" callback still follows.
                                JSONObject auserJSON = json.getJSONObject("data");
                                Gson aGson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                PharmacySupplier supplier = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacySupplier>() {
                                }.getType());

                                PharmaDb.getInstance().updateSupplier(supplier);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(callback != null){
                                callback.onResponse("success");
                            }
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same request and reply handling as addNewSupplier, sent to the modify URL; the body is built
     * with plain Gson, without the Z date pattern.
     */
    public boolean modifySupplier(PharmacySupplier pharmacySupplier, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.MODIFY_PHARMA_SUPPLIER_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        Gson g = new Gson();
        String itemJson = g.toJson(pharmacySupplier);


        try {
            JSONObject jsonBody = new JSONObject(itemJson);
            jsonBody.put("hospId",hospId);
            jsonBody.put("pharmacyId",hospId);
            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma7","JSON :"+json.toString());
                            try {

                                // The returned supplier, not the argument, is what reaches
                                // PharmaDb.
                                JSONObject auserJSON = json.getJSONObject("data");
                                Gson aGson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                PharmacySupplier supplier = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacySupplier>() {
                                }.getType());

                                PharmaDb.getInstance().updateSupplier(supplier);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(callback != null){
                                callback.onResponse("success");
                            }
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes by id through a query parameter and reports "success" for any reply that reaches
     * onSuccess, without reading its body; PharmaDb is not changed here.
     */
    public boolean deleteSupplier(String supplierId, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        // supplierId is concatenated without encoding, so it must already be safe to place in a
        // URL.
        String URLQuery = "?id=" + supplierId;
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.DELETE_PHARMA_SUPPLIER_URL);
        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if(callback != null){
                            callback.onResponse("success");
                        }
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
        return true;
    }

    /**
     * Callback-based medicine download using the same lastSyncTime handshake as getPharmaSupplier,
     * except that here the new sync time is stored before the rows are parsed.
     */
    public boolean getPharmaMedicineOld(final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String pharmaId = hospId;
        String URLQuery = "?hospId=" + hospId +
                "&pharmacyId=" + pharmaId;

        // A null SyncTimer or an empty medicine timestamp both lead to a request without
        // lastSyncTime.
        SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
        String syncTimestamp = null;
        if(syncTime != null){
            syncTimestamp = syncTime.getLastSyncMedicine();
        }
        if(syncTimestamp != null && !syncTimestamp.isEmpty()){
            URLQuery += "&lastSyncTime=" + syncTimestamp;
        }

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PHARMA_MEDICINE_URL);
        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        LogUtils.d("pharma7","JSON :"+json.toString());

                        try {
                            JSONArray auserJSON = json.getJSONArray("data");
                            // If "data" or "syncTime" is missing, JSONException skips the
                            // timestamp update and all writes, and "success" is still reported
                            // after the catch.
                            String currentSyncTime = json.getString("syncTime");
                            // A null SyncTimer is replaced with a new one so the medicine time can
                            // be recorded.
                            SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
                            if(syncTime == null){
                                syncTime = new SyncTimer();
                            }
                            syncTime.setLastSyncMedicine(currentSyncTime);
                            LocalStorage.getInstance().setSyncTime(syncTime);

                            Gson aGson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            final List<PharmacyMedicine> medicines = aGson.fromJson(auserJSON.toString(), new TypeToken<List<PharmacyMedicine>>() {
                            }.getType());

                            // Rows are written off the callback thread, so the "success" callback
                            // below can fire before any medicine is stored.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for(PharmacyMedicine medicine : medicines){
                                        PharmaDb.getInstance().updateMedicine(medicine);
                                    }
                                }
                            });
                            t.start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(callback != null){
                            callback.onResponse("success");
                        }
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
        return true;
    }

    /**
     * Posts a new medicine with hospId and pharmacyId added and stores the reply's "data" object
     * with updateMedicine; no body status is checked. Returns false only when the body cannot be
     * built.
     */
    public boolean addNewMedicine(PharmacyMedicine pharmacyMedicine, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_PHARMA_MEDICINE_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        Gson g = new Gson();
        String itemJson = g.toJson(pharmacyMedicine);


        try {
            JSONObject jsonBody = new JSONObject(itemJson);
            jsonBody.put("hospId",hospId);
            jsonBody.put("pharmacyId",hospId);

            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma7","JSON :"+json.toString());
                            try {

                                // A reply without "data" ends in the catch below, which logs and
                                // then lets "success" be reported.
                                JSONObject auserJSON = json.getJSONObject("data");
                                Gson aGson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                PharmacyMedicine medicine = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacyMedicine>() {
                                }.getType());

                                PharmaDb.getInstance().updateMedicine(medicine);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(callback != null){
                                callback.onResponse("success");
                            }
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Modify counterpart of addNewMedicine; its body is serialized with the Z date pattern, and
     * the stored row is the server's returned medicine.
     */
    public boolean modifyMedicine(PharmacyMedicine pharmacyMedicine, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.MODIFY_PHARMA_MEDICINE_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        GsonBuilder gsonBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Gson g = gsonBuilder.create();
        String itemJson = g.toJson(pharmacyMedicine);


        try {
            JSONObject jsonBody = new JSONObject(itemJson);
            jsonBody.put("hospId",hospId);
            jsonBody.put("pharmacyId",hospId);
            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                       public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma7","JSON :"+json.toString());
                            try {

                                JSONObject auserJSON = json.getJSONObject("data");
                                Gson aGson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                // The parsed reply, not the argument, is passed to updateMedicine.
                                PharmacyMedicine medicine = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacyMedicine>() {
                                }.getType());

                                PharmaDb.getInstance().updateMedicine(medicine);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(callback != null){
                                callback.onResponse("success");
                            }
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes a medicine by id through the query string and reports "success" for any delivered
     * reply without reading it; no local medicine row is removed here.
     */
    public boolean deleteMedicine(String medicineId, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        // medicineId is concatenated without encoding, so it must already be safe to place in a
        // URL.
        String URLQuery = "?id=" + medicineId;
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.DELETE_PHARMA_MEDICINE_URL);
        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if(callback != null){
                            callback.onResponse("success");
                        }
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
        return true;
    }

    /**
     * Open-ended stock sync starting from the stored stock sync point; filter is passed unchanged
     * as the "status" extra.
     */
    public void getPharmaStock(Activity cur, String filter) {

        // getSyncTime() is dereferenced directly, so a missing SyncTimer throws before the service
        // is started.
        String syncFrom = LocalStorage.getInstance().getSyncTime().getSyncPharmaStockFrom();

        Intent intent = new Intent(cur, PharmaSyncService.class);
        intent.putExtra("action","PHARMA_STOCK_SYNC");
        intent.putExtra("syncFrom", syncFrom);
        intent.putExtra("status", filter);
        intent.putExtra("syncTill","");
        intent.putExtra("bFullsync", true);
        cur.startService(intent);

    }
    /**
     * Starts the available-stock sync with no date range.
     */
    public void getPharmaAvailableStock(Activity cur) {


        Intent intent = new Intent(cur, PharmaSyncService.class);
        // skip is put as an int, so the service has to read it with getIntExtra for the value to
        // arrive.
        intent.putExtra("skip",0);
        intent.putExtra("action","PHARMA_AVAILABLESTOCK_SYNC");
        cur.startService(intent);

    }
    /**
     * Bounded counterpart of getPharmaStock: both ends are cut to yyyy-MM-dd in the device's
     * default zone and bFullsync is false.
     */
    public void getPharmaStockPartialSync(Activity cur, String filter, Date syncFrom, Date syncTill) {

        SimpleDateFormat sdfformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Intent intent = new Intent(cur, PharmaSyncService.class);
        intent.putExtra("action","PHARMA_STOCK_SYNC");
        intent.putExtra("status", filter);
        intent.putExtra("syncFrom", Utils.sdfformat(sdfformat,syncFrom));
        intent.putExtra("syncTill", Utils.sdfformat(sdfformat,syncTill));
        intent.putExtra("bFullsync", false);
        cur.startService(intent);

    }

    /**
     * Posts a stock purchase and passes the returned ledger to updateStock; unlike modifyStock
     * there is no body status check. Returns false only when the body cannot be built.
     */
    public boolean addNewStock(PharmacyStockPurchaseLedger ledger, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.ADD_PHARMA_STOCK_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        // Plain Gson, so the ledger's Date fields go out in Gson's default date form.
        Gson g = new Gson();
        String itemJson = g.toJson(ledger);


        try {
            JSONObject jsonBody = new JSONObject(itemJson);
            jsonBody.put("hospId",hospId);
            jsonBody.put("pharmacyId",hospId);
            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma7","JSON :"+json.toString());
                            try {

                                // A reply without "data" is logged in the catch below and still
                                // reported as "success".
                                JSONObject auserJSON = json.getJSONObject("data");
                                Gson aGson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                PharmacyStockPurchaseLedger ledger = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacyStockPurchaseLedger>() {
                                }.getType());

                                PharmaDb.getInstance().updateStock(ledger);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(callback != null){
                                callback.onResponse("success");
                            }
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Body status other than 200 goes to onError with the server's message and nothing is stored;
     * otherwise the returned ledger is passed to updateStock. The outgoing body uses the Z date
     * pattern.
     */
    public boolean modifyStock(PharmacyStockPurchaseLedger ledger, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.MODIFY_PHARMA_STOCK_URL);
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        GsonBuilder gsonBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Gson g = gsonBuilder.create();
        String itemJson = g.toJson(ledger);

        try {
            JSONObject jsonBody = new JSONObject(itemJson);
            jsonBody.put("hospId",hospId);
            jsonBody.put("pharmacyId",hospId);
            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma7","JSON :"+json.toString());
                            try {
                                // A missing "status" throws JSONException here, which falls
                                // through to the "success" callback.
                                int status = json.getInt("status");
                                if(status != 200){
                                    if(callback != null){
                                        callback.onError(status,json.getString("message"));
                                    }
                                    return;
                                }

                                JSONObject auserJSON = json.getJSONObject("data");
                                Gson aGson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                        .create();
                                PharmacyStockPurchaseLedger ledger = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacyStockPurchaseLedger>() {
                                }.getType());

                                PharmaDb.getInstance().updateStock(ledger);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(callback != null){
                                callback.onResponse("success");
                            }
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Changes the report status of one stock ledger using query parameters only, then reads the
     * reply's "data" as a PharmacyStockPurchaseLedger and stores it with updateStock.
     */
    public boolean modifyStockReportStatus(String id, String reportType, String reportStatus, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.MODIFY_REPORT_STATUS_URL);

        // id, reportType and reportStatus are concatenated without encoding, so values with spaces
        // or & must be encoded by the caller.
        String URLQuery = "?_id=" + id +
                "&reportType=" + reportType +
                "&reportStatus=" + reportStatus;


        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        LogUtils.d("pharma7","JSON :"+json.toString());
                        try {

                            JSONObject auserJSON = json.getJSONObject("data");
                            Gson aGson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            PharmacyStockPurchaseLedger ledger = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacyStockPurchaseLedger>() {
                            }.getType());

                            PharmaDb.getInstance().updateStock(ledger);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(callback != null){
                            callback.onResponse("success");
                        }
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
        return true;
    }

    /**
     * Sends the same MODIFY_REPORT_STATUS_URL query as modifyStockReportStatus; only the reply is
     * read as a sale ledger and stored with updatePatPurchase, so the caller must pick the method
     * that matches the kind of record.
     */
    public boolean modifySaleReportStatus(String id, String reportType, String reportStatus, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.MODIFY_REPORT_STATUS_URL);

        String URLQuery = "?_id=" + id +
                "&reportType=" + reportType +
                "&reportStatus=" + reportStatus;


        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        LogUtils.d("pharma7","JSON :"+json.toString());
                        try {

                            JSONObject auserJSON = json.getJSONObject("data");
                            Gson aGson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            PharmacyPatientPurchaseLedger ledger = aGson.fromJson(auserJSON.toString(), new TypeToken<PharmacyPatientPurchaseLedger>() {
                            }.getType());

                            PharmaDb.getInstance().updatePatPurchase(ledger);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(callback != null){
                            callback.onResponse("success");
                        }
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
        return true;
    }

    /**
     * Builds a report query and hands the raw reply JSONObject to the callback instead of a
     * "success" string, so the caller parses it; nothing is stored in PharmaDb.
     */
    public static void getPharmaSummaryReport(String hospitalId, String docId, String reportstatus, Date from, Date to, String reportType, String reportSubType, String frequency, String custom, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        // The hospitalId argument goes into hospId while the stored hospital id goes into
        // pharmacyId, so here the two parameters can differ.
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        // from and to are sent as full timestamps with milliseconds, formatted in the zone set on
        // the next line rather than the device zone.
        SimpleDateFormat newSdfFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        newSdfFormat.setTimeZone(TimeZone.getTimeZone("GMT+5.30"));

        // None of these values are URL-encoded, and a null String argument is concatenated as the
        // text "null".
        String URLQuery = "?hospId=" + hospitalId +
                "&docId=" + docId +
                "&pharmacyId=" + hospId +
                "&from=" + Utils.sdfformat(newSdfFormat,from) +
                "&to=" + Utils.sdfformat(newSdfFormat,to) +
                "&reportType=" + reportType+
                "&reportSubType=" + reportSubType +
                "&frequency=" + frequency +
                "&reportStatus=" + reportstatus +
                "&custom=" + custom;

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_PHARMA_SUMMARY_REPORT_URL);
        LogUtils.d("Pharmaz",urlParams.url+URLQuery);

        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {

                        LogUtils.d("pharma7","JSON :"+json.toString());

                        if(callback != null){
                            callback.onResponse(json);
                        }
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
    }

    /**
     * Sends a month timestamp to the bill-id update URL and reports "SUCCESS" for any delivered
     * reply without reading it; nothing local is updated. The upper-case "SUCCESS" differs from
     * the "success" sent by the instance methods, so callers comparing strings must match the
     * case.
     */
    public static void updatePatPurchaseBillId(Date monthYear, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        SimpleDateFormat newSdfFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        newSdfFormat.setTimeZone(TimeZone.getTimeZone("GMT+5.30"));

        // monthYear is sent as a full timestamp in the zone set above; the query carries only
        // hospId and no pharmacyId.
        String URLQuery = "?hospId=" + hospId +
                "&month=" + Utils.sdfformat(newSdfFormat,monthYear);
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.PHARMA_PAT_PURCHASE_UPDATE_BILL_ID);
        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        LogUtils.d("pharma7","JSON :"+json.toString());
                        callback.onResponse("SUCCESS");
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
    }

    /**
     * Sends a medicine name with hospital and pharmacy ids to the batch-id URL and reports
     * "SUCCESS" for any delivered reply; PharmaDb is not touched.
     */
    public static void recreateBatchId(String medicineName, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String pharmacyId = hospId;
        SimpleDateFormat newSdfFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        newSdfFormat.setTimeZone(TimeZone.getTimeZone("GMT+5.30"));

        // medicineName is concatenated without encoding, so a name containing spaces or & reaches
        // the server as given.
        String URLQuery = "?hospId=" + hospId +
                "&pharmacyId=" + pharmacyId +
                "&medicineName=" + medicineName;
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.PHARMA_RECREATE_BATCHID_INFO);
        NetInstance.request(urlParams.url+URLQuery, urlParams.method, null,
                null, urlParams.tag, new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        LogUtils.d("pharma7","JSON :"+json.toString());
                        callback.onResponse("SUCCESS");
                    }

                    @Override
                    public void onError(int error, String error_msg) {
                        if(callback != null){
                            callback.onError(error,error_msg);
                        }
                    }
                });
    }

    /**
     * Sends the old and new names in a JSON body, so they need no URL encoding; the reply is not
     * read and PharmaDb is not changed here.
     */
    public static void renamePharmaMedicine(String oldName, String newName, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.PHARMA_RENAME_MEDICINE_NAME);
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("hospId",hospId);
            jsonBody.put("pharmacyId",hospId);
            jsonBody.put("oldName",oldName);
            jsonBody.put("newName",newName);

            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma7","JSON :"+json.toString());
                            callback.onResponse("SUCCESS");
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            // If building the body fails, no request is sent and the callback is never called.
            e.printStackTrace();
        }
    }

    /**
     * Sends a bulk status change for a date range and amount in a JSON body and reports "SUCCESS"
     * for any delivered reply without reading it.
     */
    public static void modifyBulkStatus(Date syncFrom, Date syncTill, int amount, String status, final IAsyncResponse callback) {
        NetworkManager NetInstance = NetworkManager.getInstance();
        String hospId = LocalStorage.getInstance().getHospital().getHospId();

        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.UPDATE_BULK_PHARMA_STATUS);
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("hospId",hospId);
            // Date objects go into the body as they are; org.json writes a value of a type it does
            // not know using its toString text, so these dates do not reach the server in the Z
            // pattern used elsewhere.
            jsonBody.put("from",syncFrom);
            jsonBody.put("to",syncTill);
            // amount is an int and goes out as a JSON number.
            jsonBody.put("amount",amount);
            jsonBody.put("status",status);

            NetInstance.request(urlParams.url, urlParams.method, null,
                    jsonBody, urlParams.tag, new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("pharma7","JSON :"+json.toString());
                            callback.onResponse("SUCCESS");
                        }

                        @Override
                        public void onError(int error, String error_msg) {
                            if(callback != null){
                                callback.onError(error,error_msg);
                            }
                        }
                    });
        } catch (JSONException e) {
            // A failure while building the body sends nothing and leaves the callback uncalled.
            e.printStackTrace();
        }
    }
}
