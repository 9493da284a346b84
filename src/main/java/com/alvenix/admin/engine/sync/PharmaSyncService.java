/*
 * Downloads pharmacy sales ledgers, stock purchase ledgers, medicine records and available-stock
 * records from the server page by page, and writes them into the local pharmacy database. Each
 * recognised intent, handled on the service's worker thread, sends one page request. The thread
 * then blocks on a shared lock until the response callback sets a done flag or five minutes pass.
 * The callback saves the next skip and the sync times in the stored SyncTimer and hands the rows
 * to a new writer thread. That thread broadcasts progress and, after a full page, queues another
 * intent for the next page. Network errors queue a retry for every kind except available stock, up
 * to a retry limit.
 */
package com.alvenix.admin.engine.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.Pharmacy.data.PharmaAvailableStock;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.data.PharmacyPatientPurchaseLedger;
import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.common.SyncTimer;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent for queued intents one at a time on a single worker thread. So
 * only one page request is waited on at a time, while writer threads from earlier pages may still
 * be running.
 */
public class PharmaSyncService extends IntentService {

    /**
     * Values carried in the action extra; onHandleIntent dispatches on them, and the sync-again
     * methods set them on follow-up intents.
     */
    public static final String PHARMA_SALES_SYNC = "PHARMA_SALES_SYNC";
    public static final String PHARMA_STOCK_SYNC = "PHARMA_STOCK_SYNC";
    public static final String PHARMA_MEDICINE_SYNC = "PHARMA_MEDICINE_SYNC";
    public static final String PHARMA_AVAILABLE_STOCK_SYNC = "PHARMA_AVAILABLESTOCK_SYNC";
    /**
     * Broadcast actions for progress. Each carries result, true only on a run's last page, and
     * syncCount, the skip plus the rows in the current page.
     */
    public static final String PHARMA_SALES_DATA_SYNC_FINISHED_EVENT = "PHARMA_SALES_SYNCED";
    public static final String PHARMA_STOCK_DATA_SYNC_FINISHED_EVENT = "PHARMA_STOCK_SYNCED";
    public static final String PHARMA_MEDICINE_DATA_SYNC_FINISHED_EVENT = "PHARMA_MEDICINE_SYNCED";
    public static final String PHARMA_AVAILABLE_STOCK_DATA_SYNC_FINISHED_EVENT = "PHARMA_AVAILABLE_STOCK_SYNCED";

    /**
     * 5 * 60 * 1000 = 300000 ms, the longest the worker thread waits for one response.
     */
    static final int PHARMA_SYNC_TIME_OUT = (5 * 60 * 1000);
    /**
     * The counter is checked after it is incremented, so errors one to five in a row each queue a
     * retry and the sixth stops the chain.
     */
    static final int RETRY_LIMIT = 5;
    /**
     * Page sizes sent as the limit parameter; a page with exactly this many rows means another
     * page may follow.
     */
    static final int PHARMA_SALES_LIMIT = 100;
    static final int PHARMA_STOCK_LIMIT = 100;
    static final int PHARMA_MEDICINE_LIMIT = 300;
    static final int PHARMA_AVAILABLE_STOCK_LIMIT = 300;
    /**
     * Modes for the sync-again methods: ON_ERROR counts toward the retry limit, and
     * FOR_NEXT_PACKET resets the counter to 0.
     */
    static final int ON_ERROR = 1;
    static final int FOR_NEXT_PACKET = 2;

    /**
     * Also the worker thread name that the no-argument constructor passes to IntentService.
     */
    static final String TAG = "PharmaSyncSerive";
    /**
     * The lock the worker thread waits on and the callbacks and writer threads notify. The wait
     * ends when the callback sets done and notifies, just after starting the writer thread.
     * So the wait is bounded by the response, not by the database writes.
     */
    private Object syncObject = new Object();

    /** Set under the monitor when the current server call has completed. */
    private boolean done;

    /**
     * Waits on syncObject, which the caller holds, until done is set or PHARMA_SYNC_TIME_OUT ms
     * have passed.
     */
    private void awaitDone() throws InterruptedException {
        long deadline = System.currentTimeMillis() + PHARMA_SYNC_TIME_OUT;
        long left;
        while (!done && (left = deadline - System.currentTimeMillis()) > 0) {
            syncObject.wait(left);
        }
    }

    /**
     * Per-kind counts of consecutive errors, kept on this service instance; available stock has no
     * counter.
     */
    private int pharmaStockRetryCount = 0, pharmaSalesRetryCount = 0, pharmaMedicineRetryCount = 0;

    /**
     * Android needs this no-argument constructor to create the service from an intent.
     */
    public PharmaSyncService() {
        super(TAG);
    }

    public PharmaSyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every intent built in this class sets action; the other extras are optional, and absent
        // strings arrive as null. bFullsync defaults to true when the extra is missing.
        String action = intent.getStringExtra("action");
        String syncFrom = intent.getStringExtra("syncFrom");
        String syncTill = intent.getStringExtra("syncTill");
        boolean bFullsync = intent.getBooleanExtra("bFullsync", true);
        LogUtils.d(TAG, "Received intent action " + action);
        if (action.equals(PHARMA_SALES_SYNC)) {
            downloadSalesData(syncFrom, syncTill, bFullsync);
        } else if (action.equals(PHARMA_STOCK_SYNC)) {
            String status = intent.getStringExtra("status");
            downloadStockData(status, syncFrom, syncTill, bFullsync);
        } else if (action.equals(PHARMA_MEDICINE_SYNC)) {
            downloadMedicineData();
        } else if (action.equals(PHARMA_AVAILABLE_STOCK_SYNC)) {
            // The available-stock page offset travels in the intent rather than in SyncTimer; 0
            // starts a new run.
            int skip = intent.getIntExtra("skip", 0);
            getPharmaAvailableStock(skip);
        } else {
            LogUtils.e(TAG, "Unknown action " + action);
        }
    }

    /**
     * Picks the resume point for a sales run from SyncTimer. Full and partial runs keep separate
     * skip counters. Only a full run sends lastSyncTime, so a partial run asks only by the
     * syncFrom and syncTill range.
     */
    void downloadSalesData(String syncFrom, String syncTill, boolean bFullsync) {
        int skip = 0;
        String lastSyncTime = null;
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
        if (bFullsync) {
            skip = syncTime.getPharmaFullSyncSalesSkip();
            lastSyncTime = syncTime.getLastSyncPharmaSales();
        } else {
            skip = syncTime.getPharmaPartialSyncSalesSkip();
        }
        // -1 is stored after a run's final page and means no run is in progress, so the next
        // request starts again at offset 0.
        if (skip == -1) {
            LogUtils.d("Tester222", "Initial SK is -1 :");
            skip = 0;
        }

        // The hospital id is sent as both hospId and pharmacyId.
        getPharmaPatPurchaseFromServer(hospId, hospId, syncFrom, syncTill, lastSyncTime, bFullsync, skip);

    }

    /**
     * Builds the query, sends one page request and blocks the worker thread until a callback ends
     * the wait. It returns true whatever the outcome; results are reported through broadcasts and
     * SyncTimer.
     */
    public boolean getPharmaPatPurchaseFromServer(final String hospId, String pharId, final String syncFrom, final String syncTill, String lastSyncTime, final boolean bFullsync, final int skip) {
        NetworkManager networkManager = NetworkManager.getInstance();

        // Example: skip 200 gives ?hospId=H&pharmacyId=H&skip=200&limit=100. The optional
        // parameters are appended only when they are non-empty.
        String parameters = "?hospId=" + hospId + "&pharmacyId=" + pharId + "&skip=" + skip + "&limit=" + PHARMA_SALES_LIMIT;
        if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
            parameters += "&lastSyncTime=" + lastSyncTime;
        }
        if (syncFrom != null && !syncFrom.isEmpty()) {
            parameters += "&syncFrom=" + syncFrom;
        }
        if (syncTill != null && !syncTill.isEmpty()) {
            parameters += "&syncTill=" + syncTill;
        }
        // The map entry supplies the URL, HTTP method and request tag for this endpoint.
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PHARMA_PAT_PUR_URL);
        LogUtils.d("Tester222", "NET Query :" + params.url + parameters);
        // Cleared before the request, so a done left true by the previous request cannot end this
        // wait at once.
        synchronized (syncObject) {
            done = false;
        }
        networkManager.request(params.url + parameters, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Tester222", "JSON :" + jsonObject.toString());
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // Dates in the rows are parsed from timestamps with milliseconds and a literal
                    // trailing Z.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    final List<PharmacyPatientPurchaseLedger> list = gson.fromJson(jsonArray.toString(), new TypeToken<List<PharmacyPatientPurchaseLedger>>() {
                    }.getType());
                    // The server time of a full run's first page is kept in the intermediate field. It is
                    // promoted to lastSyncTime only when the run finishes. If the run is cut
                    // short, it resumes from the stored skip with the old lastSyncTime, and
                    // records changed during the run are asked for again next time.
                    if (skip == 0 && bFullsync) {
                        // getString throws JSONException when syncTime is absent. That skips this
                        // page's writes and its skip update, but the wait still ends.
                        String syncTime = jsonObject.getString("syncTime");
                        SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
                        syncTimer.setLastSkipSyncPharmaSales(syncTime);
                        LocalStorage.getInstance().setSyncTime(syncTimer);
                    }

                    // Read again so that, on a one-page run, the promotion below sees the
                    // intermediate time saved just above.
                    SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
                    int newSkip = -1;
                    // A page shorter than the limit, an empty one included, ends the run. Example:
                    // skip 300 returning 40 rows sets the skip to -1 and, for a full run, promotes
                    // the intermediate time. If 100 rows come back instead, 400 is stored for the
                    // next intent to read.
                    if (list.size() < PHARMA_SALES_LIMIT) {
                        if (bFullsync) {
                            String syncTime = syncTimer.getLastSkipSyncPharmaSales();
                            syncTimer.setLastSyncPharmaSales(syncTime);
                            syncTimer.setPharmaFullSyncSalesSkip(-1);
                            LogUtils.d("Tester222", "Sync time updated:" + syncTime);
                        } else {
                            syncTimer.setPharmaPartialSyncSalesSkip(-1);
                        }
                    } else {
                        newSkip = skip + PHARMA_SALES_LIMIT;
                        if (bFullsync) {
                            syncTimer.setPharmaFullSyncSalesSkip(newSkip);
                        } else {
                            syncTimer.setPharmaPartialSyncSalesSkip(newSkip);
                        }
                    }
                    // Saved before the rows are written, so the next run resumes after this page
                    // even if the writes have not finished.
                    LocalStorage.getInstance().setSyncTime(syncTimer);
                    LogUtils.d("Tester222", "Purchase list size:" + list.size() + " new sk:" + newSkip);

                    // Rows are written on a separate thread. The callback sets done right after
                    // starting it, so the worker thread is released while the writes continue.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int i = 0;
                            for (PharmacyPatientPurchaseLedger ppp : list) {
                                PharmaDb.getInstance().updatePatPurchase(ppp);
                                i++;
                            }
                            LogUtils.d("Tester222", "Updated record size:" + i + " total:" + (skip + list.size()));
                            // Example: skip 200 with 100 rows broadcasts result false with
                            // syncCount 300 and queues the next page; 40 rows broadcast true with
                            // 240. The next intent is queued only after this page's writes, so its
                            // request follows them.
                            if (list.size() == PHARMA_SALES_LIMIT) {
                                sendResultBroadcast(false, skip + list.size(), PHARMA_SALES_DATA_SYNC_FINISHED_EVENT);
                                syncPharmaSalesAgain(FOR_NEXT_PACKET, bFullsync, syncFrom, syncTill);
                            } else {
                                sendResultBroadcast(true, skip + list.size(), PHARMA_SALES_DATA_SYNC_FINISHED_EVENT);
                            }
                            // done was set by the callback; this notify cannot end a later request's wait.
                            synchronized (syncObject) {
                                syncObject.notifyAll();
                            }
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This is outside the try, so the wait also ends when the response fails to parse
                // as JSON.
                synchronized (syncObject) {
                    done = true;
                    syncObject.notifyAll();
                }
            }

            @Override
            public void onError(int error, String errorMessage) {
                LogUtils.d("Tester222", "Network Erro" + errorMessage + " Error code: re-triggering ..." + error);
                // Queues the same run again. The resume offset comes from SyncTimer, which onError
                // leaves unchanged, so the failed page is requested again.
                syncPharmaSalesAgain(ON_ERROR, bFullsync, syncFrom, syncTill);
                synchronized (syncObject) {
                    done = true;
                    syncObject.notifyAll();
                }
            }
        });
        // The wait ends once a callback has set done, or after 300000 ms. An interrupt is only
        // logged.
        synchronized (syncObject) {
            try {
                awaitDone();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Sends an in-process broadcast through LocalBroadcastManager, so only receivers registered in
     * this app get the progress.
     */
    void sendResultBroadcast(boolean status, int completed, String event) {
        Intent intent = new Intent(event);
        intent.putExtra("result", status);
        intent.putExtra("syncCount", completed);
        LocalBroadcastManager.getInstance(PharmaSyncService.this).sendBroadcast(intent);
    }

    /**
     * Queues another sales intent on this service. Example: after three errors in a row the count
     * is 3 and a retry is queued, and a later full page resets it to 0. The intent carries no
     * skip, so downloadSalesData resumes from the offset in SyncTimer.
     */
    void syncPharmaSalesAgain(int mode, boolean bFullsync, String syncFrom, String syncTill) {
        if (mode == ON_ERROR) {
            pharmaSalesRetryCount++;
        } else {
            pharmaSalesRetryCount = 0;
        }
        if (pharmaSalesRetryCount > RETRY_LIMIT) {
            return;
        }
        Intent intent = new Intent(this, PharmaSyncService.class);
        intent.putExtra("action", PharmaSyncService.PHARMA_SALES_SYNC);
        intent.putExtra("syncFrom", syncFrom);
        intent.putExtra("syncTill", syncTill);
        intent.putExtra("bFullsync", bFullsync);
        startService(intent);
    }


    /**
     * Same resume logic as downloadSalesData, but with the stock counters in SyncTimer. status is
     * passed through to the query and to every follow-up intent.
     */
    void downloadStockData(String status, String syncFrom, String syncTill, boolean bFullsync) {
        int skip = 0;
        String lastSyncTime = null;
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
        if (bFullsync) {
            skip = syncTime.getPharmaFullSyncStockSkip();
            lastSyncTime = syncTime.getLastSyncPharmaStock();
        } else {
            skip = syncTime.getPharmaPartialSyncStockSkip();
        }
        if (skip == -1) {
            LogUtils.d("Tester222", "Initial SK is -1 :");
            skip = 0;
        }

        getPharmaStockFromServer(hospId, hospId, status, syncFrom, syncTill, lastSyncTime, bFullsync, skip);

    }

    /**
     * Mirrors getPharmaPatPurchaseFromServer for stock purchase ledgers, adding status to the
     * query and writing rows with updateStock. It returns true whatever the outcome.
     */
    public boolean getPharmaStockFromServer(final String hospId, String pharId, final String status, final String syncFrom, final String syncTill, String lastSyncTime, final boolean bFullsync, final int skip) {
        NetworkManager networkManager = NetworkManager.getInstance();

        String parameters = "?hospId=" + hospId + "&pharmacyId=" + pharId + "&status=" + status + "&skip=" + skip + "&limit=" + PHARMA_STOCK_LIMIT;
        if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
            parameters += "&lastSyncTime=" + lastSyncTime;
        }
        if (syncFrom != null && !syncFrom.isEmpty()) {
            parameters += "&syncFrom=" + syncFrom;
        }
        if (syncTill != null && !syncTill.isEmpty()) {
            parameters += "&syncTill=" + syncTill;
        }
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PHARMA_STOCK_URL);
        LogUtils.d("Tester222", "NET Query :" + params.url + parameters);
        // Reset before sending, as in the sales request, so a stale done cannot end this wait.
        synchronized (syncObject) {
            done = false;
        }
        networkManager.request(params.url + parameters, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Tester222", "JSON :" + jsonObject.toString());
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    final List<PharmacyStockPurchaseLedger> list = gson.fromJson(jsonArray.toString(), new TypeToken<List<PharmacyStockPurchaseLedger>>() {
                    }.getType());
                    // A full run's first page server time is stored as intermediate and promoted
                    // only when the final short page arrives.
                    if (skip == 0 && bFullsync) {
                        // As with sales, a missing syncTime throws here and skips this page's
                        // writes and its skip update.
                        String syncTime = jsonObject.getString("syncTime");
                        SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
                        syncTimer.setLastSkipSyncPharmaStock(syncTime);
                        LocalStorage.getInstance().setSyncTime(syncTimer);
                    }

                    // Example: skip 0 returning 100 rows stores 100 as the next skip. If 30 rows
                    // come back, -1 is stored and, for a full run, the first page's server time
                    // becomes the new lastSyncTime.
                    SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
                    int newSkip = -1;
                    if (list.size() < PHARMA_SALES_LIMIT) {
                        if (bFullsync) {
                            String syncTime = syncTimer.getLastSkipSyncPharmaStock();
                            syncTimer.setLastSyncPharmaStock(syncTime);
                            syncTimer.setPharmaFullSyncStockSkip(-1);
                            LogUtils.d("Tester222", "Sync time updated:" + syncTime);
                        } else {
                            syncTimer.setPharmaPartialSyncStockSkip(-1);
                        }
                    } else {
                        newSkip = skip + PHARMA_SALES_LIMIT;
                        if (bFullsync) {
                            syncTimer.setPharmaFullSyncStockSkip(newSkip);
                        } else {
                            syncTimer.setPharmaPartialSyncStockSkip(newSkip);
                        }
                    }
                    // Saved before the writer thread starts, so the resume point already points
                    // past this page.
                    LocalStorage.getInstance().setSyncTime(syncTimer);

                    LogUtils.d("Tester222", "stock list size:" + list.size() + " new sk:" + newSkip);
                    // Writes run off the callback's thread, and the follow-up intent is queued
                    // only after the loop.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int i = 0;
                            for (PharmacyStockPurchaseLedger sp : list) {
                                PharmaDb.getInstance().updateStock(sp);
                                i++;
                            }
                            LogUtils.d("Tester222", "Updated record size:" + i + " total:" + (skip + list.size()));
                            if (list.size() == PHARMA_STOCK_LIMIT) {
                                sendResultBroadcast(false, skip + list.size(), PHARMA_STOCK_DATA_SYNC_FINISHED_EVENT);
                                syncPharmaStockAgain(FOR_NEXT_PACKET, bFullsync, status, syncFrom, syncTill);
                            } else {
                                sendResultBroadcast(true, skip + list.size(), PHARMA_STOCK_DATA_SYNC_FINISHED_EVENT);
                            }
                            // done was set by the callback; this notify cannot end a later request's wait.
                            synchronized (syncObject) {
                                syncObject.notifyAll();
                            }
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Set after a JSONException too, so a response that fails to parse still ends the
                // wait.
                synchronized (syncObject) {
                    done = true;
                    syncObject.notifyAll();
                }
            }

            @Override
            public void onError(int error, String errorMessage) {
                LogUtils.d("Tester222", "Network Erro" + errorMessage + " Error code: re-triggering ..." + error);
                // Offsets stay as stored, so the retry asks for the same page.
                syncPharmaStockAgain(ON_ERROR, bFullsync, status, syncFrom, syncTill);
                synchronized (syncObject) {
                    done = true;
                    syncObject.notifyAll();
                }
            }
        });
        synchronized (syncObject) {
            try {
                awaitDone();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Works like syncPharmaSalesAgain with its own counter. It also copies status into the new
     * intent, so later pages use the same filter.
     */
    void syncPharmaStockAgain(int mode, boolean bFullsync, String status, String syncFrom, String syncTill) {
        if (mode == ON_ERROR) {
            pharmaStockRetryCount++;
        } else {
            pharmaStockRetryCount = 0;
        }
        if (pharmaStockRetryCount > RETRY_LIMIT) {
            return;
        }
        Intent intent = new Intent(this, PharmaSyncService.class);
        intent.putExtra("action", PharmaSyncService.PHARMA_STOCK_SYNC);
        intent.putExtra("status", status);
        intent.putExtra("syncFrom", syncFrom);
        intent.putExtra("syncTill", syncTill);
        intent.putExtra("bFullsync", bFullsync);
        startService(intent);
    }

    /**
     * Medicine runs have no full or partial split and no date range. They use one skip counter and
     * one lastSyncTime, which is sent whenever it is non-empty.
     */
    void downloadMedicineData() {
        int skip = 0;
        String lastSyncTime = null;
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        SyncTimer syncTime = LocalStorage.getInstance().getSyncTime();
        skip = syncTime.getPharmaMedicineSkipCount();
        lastSyncTime = syncTime.getLastSyncMedicine();
        if (skip == -1) {
            LogUtils.d("Tester222", "Initial SK is -1 :");
            skip = 0;
        }

        // The hospital id doubles as the pharmacy id.
        getPharmaMedicineFromServer(hospId, hospId, lastSyncTime, skip);

    }

    /**
     * Same request, wait and callback pattern as the sales request, with pages of 300 and rows
     * written by updateMedicine. It returns true whatever the outcome.
     */
    public boolean getPharmaMedicineFromServer(final String hospId, String pharId, String lastSyncTime, final int skip) {
        NetworkManager networkManager = NetworkManager.getInstance();

        String parameters = "?hospId=" + hospId + "&pharmacyId=" + pharId + "&skip=" + skip + "&limit=" + PHARMA_MEDICINE_LIMIT;
        if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
            parameters += "&lastSyncTime=" + lastSyncTime;
        }
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PHARMA_MEDICINE_URL);
        LogUtils.d("Tester222", "NET Query :" + params.url + parameters);
        synchronized (syncObject) {
            done = false;
        }
        networkManager.request(params.url + parameters, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtils.d("Tester222", "JSON :" + jsonObject.toString());
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    final List<PharmacyMedicine> list = gson.fromJson(jsonArray.toString(), new TypeToken<List<PharmacyMedicine>>() {
                    }.getType());

                    // Every run's first page records the server time as the intermediate value,
                    // which is promoted below once a short page ends the run.
                    if (skip == 0) {
                        String syncTime = jsonObject.getString("syncTime");
                        SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
                        syncTimer.setLastSkipSyncMedicine(syncTime);
                        LocalStorage.getInstance().setSyncTime(syncTimer);
                    }

                    SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
                    int newSkip = -1;
                    // Example: skip 600 with 120 rows promotes the time and stores -1; 300 rows
                    // store 900.
                    if (list.size() < PHARMA_MEDICINE_LIMIT) {
                        String syncTime = syncTimer.getLastSkipSyncMedicine();
                        syncTimer.setLastSyncMedicine(syncTime);
                        LogUtils.d("Tester222", "Sync time updated:" + syncTime);
                    } else {
                        newSkip = skip + PHARMA_MEDICINE_LIMIT;
                    }
                    // Stored on every page, so the -1 left after the last page makes the next
                    // intent start at 0.
                    syncTimer.setPharmaMedicineSkipCount(newSkip);

                    LocalStorage.getInstance().setSyncTime(syncTimer);

                    LogUtils.d("Tester222", "med list size:" + list.size() + " new sk:" + newSkip);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int i = 0;
                            for (PharmacyMedicine med : list) {
                                PharmaDb.getInstance().updateMedicine(med);
                                i++;
                            }
                            LogUtils.d("Tester222", "Updated record size:" + i + " total:" + (skip + list.size()));
                            // A full page broadcasts false with skip plus 300 and queues the next
                            // medicine intent, which reads its offset from SyncTimer.
                            if (list.size() == PHARMA_MEDICINE_LIMIT) {
                                sendResultBroadcast(false, skip + list.size(), PHARMA_MEDICINE_DATA_SYNC_FINISHED_EVENT);
                                syncPharmaMedicineAgain(FOR_NEXT_PACKET);
                            } else {
                                sendResultBroadcast(true, skip + list.size(), PHARMA_MEDICINE_DATA_SYNC_FINISHED_EVENT);
                            }
                            // done was set by the callback; this notify cannot end a later request's wait.
                            synchronized (syncObject) {
                                syncObject.notifyAll();
                            }
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                synchronized (syncObject) {
                    done = true;
                    syncObject.notifyAll();
                }
            }

            @Override
            public void onError(int error, String errorMessage) {
                LogUtils.d("Tester222", "Network Erro" + errorMessage + " Error code: re-triggering ..." + error);
                // Queues the same medicine run; the stored offset is untouched, so the same page
                // is asked for again.
                syncPharmaMedicineAgain(ON_ERROR);
                synchronized (syncObject) {
                    done = true;
                    syncObject.notifyAll();
                }
            }
        });
        synchronized (syncObject) {
            try {
                awaitDone();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Medicine follow-up intents carry only the action, since the offset and time come from
     * SyncTimer.
     */
    void syncPharmaMedicineAgain(int mode) {
        if (mode == ON_ERROR) {
            pharmaMedicineRetryCount++;
        } else {
            pharmaMedicineRetryCount = 0;
        }
        if (pharmaMedicineRetryCount > RETRY_LIMIT) {
            return;
        }
        Intent intent = new Intent(this, PharmaSyncService.class);
        intent.putExtra("action", PharmaSyncService.PHARMA_MEDICINE_SYNC);
        startService(intent);
    }

    /**
     * Unlike the other kinds, the offset comes from the intent, and the server echoes skip and
     * limit back. SyncTimer changes are made on the writer thread after the rows are stored. The
     * method waits on the shared lock like the others.
     */
    public void getPharmaAvailableStock(final int skip) {
        NetworkManager networkManager = NetworkManager.getInstance();
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String pharId = hospId;
        String parameters = "?hospId=" + hospId + "&pharmacyId=" + pharId + "&skip=" + skip + "&limit=" + PHARMA_AVAILABLE_STOCK_LIMIT;
        String lastSyncTime = null;

        // With no SyncTimer stored, the request goes out without lastSyncTime.
        SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
        if (syncTimer != null)
            lastSyncTime = syncTimer.getLastPharmaStockAvailableSyncTime();


        if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
            parameters = parameters + "&lastSyncTime=" + lastSyncTime;
        }

        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.GET_PHARMA_AVAILABLE_STOCK_URL);

        synchronized (syncObject) {
            done = false;
        }
        networkManager.request(params.url + parameters, params.method, null, null, params.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                LogUtils.d("tester7", "JSON :" + jsonObject.toString());
                try {

                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // syncTime, skip and limit must all be present. If any is missing, a
                    // JSONException is thrown, so no rows are written and no follow-up is queued,
                    // but the wait still ends.
                    final String syncTime = jsonObject.getString("syncTime");
                    final int skip_r = jsonObject.getInt("skip");
                    final int limit_r = jsonObject.getInt("limit");

                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    final List<PharmaAvailableStock> list = gson.fromJson(jsonArray.toString(), new TypeToken<List<PharmaAvailableStock>>() {
                    }.getType());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int written = 0;
                            for (int i = 0; i < list.size(); i++) {
                                PharmaAvailableStock thisStock = list.get(i);
                                PharmaDb.getInstance().updatePharmaAvailableDB(thisStock);
                                written++;
                            }

                            // Read on the writer thread after the rows are stored. A new SyncTimer
                            // is made when none is stored, so the times below can still be kept.
                            SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
                            if (syncTimer == null) {
                                syncTimer = new SyncTimer();
                            }
                            // Only the run's first page keeps its server time, as the intermediate
                            // value.
                            if (skip_r == 0) {
                                syncTimer.setLastPharmaStockAvailableSyncTimeIntermediate(syncTime);
                                LocalStorage.getInstance().setSyncTime(syncTimer);
                            }


                            // A page as long as the echoed limit may be followed by more. Example:
                            // skip 300, limit 300 and 300 rows broadcast false with 600 and queue
                            // skip 600. If 120 rows come back instead, the broadcast is true with
                            // 420 and the intermediate time is promoted.
                            if (limit_r == list.size()) {
                                LogUtils.d("Tester7", "Repeating the Download with skip:" + skip_r + limit_r);
                                sendResultBroadcast(false, skip_r + list.size(), PHARMA_AVAILABLE_STOCK_DATA_SYNC_FINISHED_EVENT);
                                syncPharmaAvailableAgain(skip_r + limit_r);
                            } else {
                                // The time taken from the run's first page becomes the one sent as
                                // lastSyncTime on later runs.
                                syncTimer.setLastPharmaStockAvailableSyncTime(syncTimer.getLastPharmaStockAvailableSyncTimeIntermediate());
                                LocalStorage.getInstance().setSyncTime(syncTimer);

                                //Persist only at last download transaction.
                                //Intermediate packet's timer will be persisted in the intermediate variable.
                                sendResultBroadcast(true, skip_r + list.size(), PHARMA_AVAILABLE_STOCK_DATA_SYNC_FINISHED_EVENT);
                            }

                            LogUtils.d("tester7", "JSON List size:" + written);
                            // done was set by the callback; this notify cannot end a later request's wait.
                            synchronized (syncObject) {
                                syncObject.notifyAll();
                            }
                        }
                    }).start();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Set right after the writer thread starts, before that thread touches SyncTimer.
                synchronized (syncObject) {
                    done = true;
                    syncObject.notifyAll();
                }


            }

            @Override
            public void onError(int error, String errorMessage) {
                // An available-stock error only ends the wait. No follow-up intent is queued, so a
                // new run needs a fresh intent.
                LogUtils.d("Tester222", "Network Erro" + errorMessage + " Error code: re-triggering ..." + error);
                synchronized (syncObject) {

                    done = true;
                    syncObject.notifyAll();
                }
            }
        });
        synchronized (syncObject) {
            try {
                awaitDone();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Queues the next available-stock page with its offset in the intent; this kind keeps no retry
     * count.
     */
    void syncPharmaAvailableAgain(int skip) {
        Intent intent = new Intent(this, PharmaSyncService.class);
        intent.putExtra("skip", skip);
        intent.putExtra("action", PharmaSyncService.PHARMA_AVAILABLE_STOCK_SYNC);
        startService(intent);
    }
}
