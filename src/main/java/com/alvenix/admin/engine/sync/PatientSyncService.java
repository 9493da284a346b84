/*
 * Downloads the hospital's patients from the server on a background intent and writes them into
 * the local patient database, then reports progress and completion through local broadcasts.
 * onHandleIntent calls checkAndGetPatients, which picks either a paged full download
 * (getAllPatients) or a delta download (getUpdatedPatients) from the skip and sync-time values
 * kept in LocalStorage. Each fetch method starts an asynchronous server call and then blocks the
 * worker thread on the object monitor until a callback sets done or the timeout passes. A full
 * page makes the service restart itself for the next page, carrying the paging position through
 * LocalStorage.
 */
package com.alvenix.admin.engine.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.UserProfileManager;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.json.PatientResponse;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.List;

public class PatientSyncService extends IntentService {
    public static final String GET_PATIENTS = "GET_PATIENTS";
    public static final String SYNC_FINISHED_EVENT = "PATIENTS_SYNCED";

    static final String TAG = "PatientSyncService";

    /**
     * Page size for the paged full download; a page of exactly this many patients means more may
     * remain on the server.
     */
    static final int PATIENT_GET_LIMIT = 300;
    /**
     * 10 * 60 * 1000 = 600000 ms, so a worker waits at most ten minutes for one server call and
     * its database writes.
     */
    static final int SYNC_TIME_OUT = 10 * 60 * 1000;
    /**
     * Modes for syncPatientsAgain: ON_ERROR counts toward the retry limit, and FOR_NEXT_PACKET
     * resets the count.
     */
    static final int ON_ERROR = 1;
    static final int FOR_NEXT_PACKET = 2;
    /**
     * With a limit of 1, one restart after an error is allowed; a second consecutive error pushes
     * the count to 2 and stops the chain.
     */
    static final int RETRY_LIMIT = 1;
    private int patinetSyncRetryCount = 0;
    /**
     * Monitor shared by the worker thread, the server callbacks and the database thread; it guards
     * done and carries the wake-up notifications.
     */
    private Object object = new Object();

    /** Set under the monitor when the current server call has completed. */
    private boolean done;

    /** Waits on object, which the caller holds, until done is set or SYNC_TIME_OUT ms have passed. */
    private void awaitDone() throws InterruptedException {
        // The remaining time is recomputed on each pass, so spurious or unrelated wake-ups never
        // stretch the total wait past the deadline.
        long deadline = System.currentTimeMillis() + SYNC_TIME_OUT;
        long left;
        // Checking done before waiting covers a callback that finished before the worker reached
        // wait(); without it the worker would sleep the full timeout.
        while (!done && (left = deadline - System.currentTimeMillis()) > 0) {
            object.wait(left);
        }
    }

    public PatientSyncService() {
        super("PatientSyncService");
    }

    // Used to name the worker thread, important only for debugging.
    public PatientSyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The action comes from the "action" string extra, which syncPatientsAgain also sets when
        // it restarts the service.
        String action = intent.getStringExtra("action");
        LogUtils.d(TAG, "Received intent action " + action);
        if (action.equals(GET_PATIENTS)) {
            checkAndGetPatients();
        } else {
            LogUtils.e(TAG, "Unknown action " + action);
        }
    }

    /**
     * The full download resumes when a paging position is stored, or starts from scratch when no
     * sync time exists yet; otherwise only changes since the stored sync time are fetched.
     */
    void checkAndGetPatients() {
        String lastSyncTime = LocalStorage.getInstance().getPatientsSyncTime();
        if (LocalStorage.getInstance().getLastPatientsSkip() != -1 || lastSyncTime.isEmpty()) {
            LogUtils.d(TAG, "Patients Sync: Getting all patients");
            getAllPatients();
        } else {
            LogUtils.d(TAG, "Patients Sync: Getting updated patitents");
            getUpdatedPatients();
        }
    }

    void getAllPatients() {
        Hospital hospital = LocalStorage.getInstance().getHospital();
        if (hospital == null) {
            LogUtils.e(TAG, "getAllPatients(): Hospital is null");
            sendResultBroadcast(false);
            synchronized (object) {
                object.notifyAll();
            }
            return;
        }

        // Get all patients of hospital from the server and put it in the database.
        int skip;
        // Becomes true only for a fresh download from skip 0 with no stored sync time, so the
        // local table is wiped once before the first page.
        boolean clearPatients = false;
        String lastSyncTime = LocalStorage.getInstance().getPatientsSyncTime();

        skip = LocalStorage.getInstance().getLastPatientsSkip();
        int limit = PATIENT_GET_LIMIT;
        // Example: a stored skip of 0 gives a request with skip 300 and limit 300. With no stored
        // skip and no sync time, the request starts at skip 0 with the default limit. A skip and
        // limit of -1 are sent only when no skip is stored but a sync time exists.
        if(skip != -1){
            skip += PATIENT_GET_LIMIT;
            LogUtils.d(TAG, "Patients Sync: request Skip " + skip);
        } else{
            if(!lastSyncTime.isEmpty()) {
                skip = -1;
                limit = -1;
                LogUtils.d(TAG, "Patients Sync: request Skip " + skip);
            }else {
                skip = 0;
                clearPatients = true;
                LogUtils.d(TAG, "Patients Sync: clearPatients setting true");
            }
        }

        // Copies for the anonymous callback and thread, which can capture only effectively final
        // locals.
        final int finalSkip = skip;
        final boolean finalClearPatients = clearPatients;
        final int finalLimit = limit;
        // done is cleared before the request goes out, so a fast callback that sets it to true
        // cannot be overwritten afterwards.
        synchronized (object) {
            done = false;
        }
        // The reply arrives through IAsyncResponse, possibly on another thread, and every callback
        // path ends by setting done and notifying the monitor.
        UserProfileManager.getInstance().getPatientsForHospital(hospital.getHospId(), skip,
                limit, "", new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                // The parameter named object shadows the monitor field, which is why the
                // synchronized blocks below use PatientSyncService.this.object.
                final PatientResponse response = (PatientResponse) object;
                final List<Patient> patients = response.getData();
                // If there are no patients received then return.
                if (patients == null) {
                    sendResultBroadcast(true);
                    synchronized (PatientSyncService.this.object) {
                        done = true;
                        PatientSyncService.this.object.notifyAll();
                    }
                    return;
                }
                // Database writes run on a separate thread rather than on the callback's thread;
                // the worker stays blocked until this thread sets done.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d(TAG, "Before inserting data to Database");
                        final PatientDb db = PatientDb.getInstance();
                        LogUtils.d(TAG, "Current count in DB " + db.getPatientCount());
                        // Only the first page of a fresh download clears the table, so later pages
                        // add to the rows already stored.
                        if (finalClearPatients) {
                            LogUtils.d(TAG, "Clearing patients ");
                            db.clearAllPaitents();
                        }
                        // Insert the patients into DB.
                        LogUtils.d(TAG, "Received count from server " + patients.size());
                        for (Patient patient : patients) {
                            db.updatePatient(patient, 1, getContentResolver());
                        }
                        // Without a server sync time all paging and sync-time bookkeeping is
                        // skipped, and the code falls through to the plain success broadcast.
                        if (response.getLastSyncTime() != null) {
                            LogUtils.d(TAG, "Patients Sync: response Skip " + finalSkip + " pat size " + patients.size());

                            if (finalSkip >= 0) {
                                // The first page's server time goes into the skip-sync slot, not
                                // the main sync time, so a delta sync cannot start before paging
                                // completes.
                                if (finalSkip == 0) {
                                    // Store Server Last Sync time of Patitents in LocalStore
                                    LocalStorage.getInstance().setPatientsSkipSyncTime(response.getLastSyncTime());
                                    LocalStorage.getInstance().setLastPatientSkip(finalSkip);
                                }
                                // Example: skip 0 returning 300 patients stores skip 0 and
                                // restarts; the next run asks for skip 300, and if 120 arrive, the
                                // else branch ends paging with a syncCount of 420.
                                if (patients.size() == finalLimit) {
                                    // whenever we get all patients and limit has been reached which we provided, once again call getallpatients
                                    LocalStorage.getInstance().setLastPatientSkip(finalSkip);
                                    LogUtils.d(TAG, "Patients Sync: Getting patients again to get next set");
                                    // The syncCount extra is the number of patients fetched so
                                    // far: the page offset plus this page's size.
                                    sendResultBroadcast(false, finalSkip + patients.size());
                                    // Queues a new intent for the next page; it runs only after
                                    // this onHandleIntent returns, because IntentService handles
                                    // its intents one at a time.
                                    syncPatientsAgain(FOR_NEXT_PACKET);
                                    synchronized (PatientSyncService.this.object) {
                                        done = true;
                                        PatientSyncService.this.object.notifyAll();
                                    }
                                    return;
                                } else {
                                    // Now call getUpdated patients
                                    LocalStorage.getInstance().setLastPatientSkip(-1);
                                    LocalStorage.getInstance().setPatientsSyncTime(LocalStorage.getInstance().getPatientsSkipSyncTime());
                                    LogUtils.d(TAG, "Patients Sync: Getting patients again to get latest");
                                    sendResultBroadcast(false, finalSkip + patients.size());
                                    syncPatientsAgain(FOR_NEXT_PACKET);
                                    synchronized (PatientSyncService.this.object) {
                                        done = true;
                                        PatientSyncService.this.object.notifyAll();
                                    }
                                    return;
                                }

                            } else {
                                // Store Server Last Sync time of Patitents in LocalStore
                                LocalStorage.getInstance().setPatientsSyncTime(response.getLastSyncTime());
                            }
                        }
                        LogUtils.d(TAG, "After inserting data to Database");
                        // Broadcast the sync finished intent
                        sendResultBroadcast(true);
                        synchronized (PatientSyncService.this.object) {
                            done = true;
                            PatientSyncService.this.object.notifyAll();
                        }

                    }
                });
                thread.start();
            }

            @Override
            public void onError(int errorCode, String errorString) {
                // A failed fetch reports failure and queues one more attempt, subject to the retry
                // count.
                sendResultBroadcast(false);
                syncPatientsAgain(ON_ERROR);
                synchronized (PatientSyncService.this.object) {
                    done = true;
                    PatientSyncService.this.object.notifyAll();
                }
            }

        });
        synchronized (object) {
            try {
                // Blocking here keeps onHandleIntent from returning until the async work finishes,
                // since IntentService stops itself once its queued intents are handled.
                awaitDone();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Fetches only the changes for the hospital and stores them, blocking the worker the same way
     * getAllPatients does.
     */
    void getUpdatedPatients() {
        Hospital hospital = LocalStorage.getInstance().getHospital();
        if (hospital == null) {
            LogUtils.e(TAG, "getAllPatients(): Hospital is null");
            sendResultBroadcast(false);
            synchronized (object) {
                object.notifyAll();
            }
            return;
        }

        // Get updated patients of hospital from the server and put them in the database.
        synchronized (object) {
            done = false;
        }
        // Unlike the full download, no skip or limit is sent, so the whole delta comes back in one
        // reply.
        UserProfileManager.getInstance().getUpdatedPatientsForHospital(hospital.getHospId(), "", new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                PatientResponse response = (PatientResponse) object;
                List<Patient> patients = response.getData();
                // If there are no patients received then return.
                if (patients == null) {
                    sendResultBroadcast(true);
                    synchronized (PatientSyncService.this.object) {
                        done = true;
                        PatientSyncService.this.object.notifyAll();
                    }
                    return;
                }
                // Final copies let the database thread capture the response and its list.
                final List<Patient> finalPatients = patients;
                final PatientResponse finalResponse = response;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d(TAG, "Before inserting data to Database");
                        final PatientDb db = PatientDb.getInstance();
                        LogUtils.d(TAG, "Current count in DB " + db.getPatientCount());
                        // Insert the patients into DB.
                        LogUtils.d(TAG, "Received count from server " + finalPatients.size());
                        for (Patient patient : finalPatients) {
                            db.updatePatient(patient, 1, getContentResolver());
                        }
                        // Store Server Last Sync time of Patitents
                        LocalStorage.getInstance().setPatientsSyncTime(finalResponse.getLastSyncTime());
                        LogUtils.d(TAG, "After inserting data to Database");
                        // Broadcast the sync finished intent
                        sendResultBroadcast(true);
                        synchronized (PatientSyncService.this.object) {
                            done = true;
                            PatientSyncService.this.object.notifyAll();
                        }

                    }
                });
                thread.start();
            }

            @Override
            public void onError(int errorCode, String errorString) {
                // A failed delta only reports failure; unlike getAllPatients, it does not restart
                // the service.
                sendResultBroadcast(false);
                synchronized (PatientSyncService.this.object) {
                    done = true;
                    PatientSyncService.this.object.notifyAll();
                }
            }

        });
        synchronized (object) {
            try {
                awaitDone();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Used for paging progress: it carries both the result flag and the running count of patients
     * fetched.
     */
    void sendResultBroadcast(boolean result, int count) {
        Intent intent = new Intent(SYNC_FINISHED_EVENT);
        intent.putExtra("result", result);
        intent.putExtra("syncCount",count);

        // Broadcast the sync finished intent
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Used for final outcomes; receivers find no syncCount extra in these broadcasts.
     */
    void sendResultBroadcast(boolean result) {
        Intent intent = new Intent(SYNC_FINISHED_EVENT);
        intent.putExtra("result", result);

        // Broadcast the sync finished intent
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The retry count lives in this service instance's field, so it holds across restarts only
     * while the same instance handles the queued intents.
     */
    void syncPatientsAgain(int mode) {

        Intent intent = null;

        if (mode == ON_ERROR) {
            patinetSyncRetryCount = patinetSyncRetryCount + 1;
        } else {
            patinetSyncRetryCount = 0; //reset
        }

        // Example: a first error raises the count to 1 and restarts; a second consecutive error
        // makes it 2, which is past RETRY_LIMIT, so nothing is queued.
        if (patinetSyncRetryCount > RETRY_LIMIT) {
            return;
        }

        intent = new Intent(this, PatientSyncService.class);
        intent.putExtra("action", GET_PATIENTS);

        startService(intent);

    }

}
