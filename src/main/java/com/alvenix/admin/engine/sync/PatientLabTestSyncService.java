/*
 * Keeps patient lab tests in step with the server on the IntentService worker thread, one intent
 * at a time. onHandleIntent dispatches on the "action" extra to a fetch by hospital, a fetch by
 * patient, an add or a delete through LabManager. Each method clears the volatile responded flag
 * and starts the asynchronous call. It then waits on object in awaitResponse until a callback sets
 * the flag and calls notifyAll, or until 30000 ms pass. The two fetches write each returned
 * PatientLabTestRef to Labdb on a separate thread and report the outcome in a
 * PAT_LAB_TEST_SYNC_FINISHED_EVENT local broadcast; adds and deletes only wait.
 */
package com.alvenix.admin.engine.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.engine.LabManager;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.List;

public class PatientLabTestSyncService  extends IntentService {

    static final String TAG = "PatLabTestSyncService";
    /**
     * Its value differs from LabTestSyncService's event of the same field name, so listeners can
     * tell the two syncs apart.
     */
    public static final String LAB_TEST_SYNC_FINISHED_EVENT = "PAT_LAB_TEST_SYNC_FINISHED_EVENT";
    /**
     * Same strings as in LabTestSyncService; which service handles them depends on the service the
     * intent targets.
     */
    public static final String ADD_LAB_TEST = "ADD_LAB_TEST";
    public static final String DELETE_LAB_TEST = "DELETE_LAB_TEST";
    public static final String GET_LAB_TESTS_HOSP = "GET_LAB_TESTS_HOSP";
    public static final String GET_LAB_TESTS_FOR_A_PATIENT = "GET_LAB_TESTS_FOR_A_PATIENT";

    public static final String LAB_TEST_DETAILS= "LAB_TEST_DETAILS";



    /**
     * Android creates the service through this no-argument constructor; the name labels the worker
     * thread.
     */
    public PatientLabTestSyncService() {

        super("PatLabTestSyncService");
    }

    public PatientLabTestSyncService(String name) {
        super(name);
    }

    /**
     * Monitor for the waits and the notifyAll calls; responded is also reset outside it, and
     * volatile makes that write visible to every thread.
     */
    private Object object = new Object();

    /** Set by the callback paths before notifyAll; the worker waits until it is true. */
    private volatile boolean responded;

    /**
     * The caller must hold object's monitor. Returns at once if responded is already true, loops
     * over spurious wakeups, and checks left above zero first because wait(0) would wait without
     * limit; a reply after 2000 ms ends the wait with about 28000 ms unused.
     */
    private void awaitResponse() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        long left;
        while (!responded && (left = deadline - System.currentTimeMillis()) > 0) {
            object.wait(left);
        }
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String action = workIntent.getStringExtra("action");
        if (action.equals(GET_LAB_TESTS_HOSP)) {
            // The hospital id comes from the intent, not from LocalStorage as in
            // LabTestSyncService.
            String hospId = workIntent.getStringExtra("hospId");
            getAllLabTestsForHosp(hospId);
        }
        else if (action.equals(GET_LAB_TESTS_FOR_A_PATIENT)){
            String patId = workIntent.getStringExtra("patId");
            getAllLabTestsForPatient(patId);
        }
        else if (action.equals(ADD_LAB_TEST)){

            PatientLabTestRef labTestRef =  workIntent.getParcelableExtra(LAB_TEST_DETAILS);
            addLabTestRef(labTestRef);

        }
        else if (action.equals(DELETE_LAB_TEST)){
            PatientLabTestRef labTestRef =  workIntent.getParcelableExtra(LAB_TEST_DETAILS);
            deleteLabTestRef(labTestRef);
        }
        else LogUtils.e(TAG, "Unknown action " + action);
    }

    void addLabTestRef(PatientLabTestRef labTestRef) {
        LogUtils.d(TAG, "Adding lab test to server");

        // The callback is built before responded is cleared; only the call below can trigger it.
        IAsyncResponse callback = new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                LogUtils.d(TAG, "Lab test added to server");
                synchronized (object) {
                    responded = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                LogUtils.e(TAG, "Error: " + message);
                synchronized (object) {
                    responded = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }
        };

        // Reset before the request so a fast callback's true is not overwritten; awaitResponse
        // then skips waiting.
        responded = false;
        LabManager.getInstance().addPatLabTest(labTestRef, callback);
        synchronized (object) {
            try {
                awaitResponse(); // Wait for up to 30 seconds
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    void deleteLabTestRef(PatientLabTestRef labTestRef) {
        LogUtils.d(TAG, "Deleting lab test in server");

        // Same order as in addLabTestRef: the flag is reset before deletePatLabTest can call back.
        responded = false;
        LabManager.getInstance().deletePatLabTest(labTestRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                LogUtils.d(TAG, "Lab test deleted server");
                synchronized (object) {
                    responded = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                LogUtils.e(TAG, "Error: " + message);
                synchronized (object) {
                    responded = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }
        });

        // On timeout or interrupt the method just returns, and the next queued intent is handled.
        synchronized (object) {
            try {
                awaitResponse(); // Wait for up to 30 seconds
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }


    /**
     * Fetches one patient's lab tests and stores them with the same write-then-signal steps as
     * getAllLabTestsForHosp.
     */
    void getAllLabTestsForPatient(String patId) {
        LogUtils.d(TAG, "Getting lab test list from server");

        responded = false;
        LabManager.getInstance().getPatLabTests(patId , new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                LogUtils.d(TAG, "Received lab test list from server");

                // A null list is reported as success with nothing written; only onError reports
                // false.
                final List<PatientLabTestRef>  list = (List<PatientLabTestRef>) result;
                if (list != null) {
                    LogUtils.d(TAG, "Received lab test list from server, total: " + list.size());
                    // The write runs on a new thread, but responded is set only after the last row
                    // and the broadcast, so the worker keeps waiting until the write ends or 30000
                    // ms pass.
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {

                            LogUtils.d(TAG, "Before inserting data to Database");

                            Labdb labdb = Labdb.getInstance();
                            for (PatientLabTestRef labTestRef : list) {
                                labdb.updatePatLabTestRef(labTestRef, 1);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            sendResultBroadcast(true);

                            synchronized (object) {
                                responded = true;
                                object.notifyAll(); // Wake up the waiting worker thread
                            }
                        }
                    });
                    thread.start();
                }
                else  {
                    sendResultBroadcast(true);
                    synchronized (object) {
                        responded = true;
                        object.notifyAll(); // Wake up the waiting worker thread
                    }

                }
            }

            @Override
            public void onError(int statusCode, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // false marks a failed fetch; Labdb is left untouched.
                sendResultBroadcast(false);

                synchronized (object) {
                    responded = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }
        });

        synchronized (object) {
            try {
                awaitResponse(); // Wait for up to 30 seconds
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }


    /**
     * Fetches every patient lab test of one hospital and stores them as getAllLabTestsForPatient
     * does, with getPatLabTestsForHosp as the source.
     */
    void getAllLabTestsForHosp(String hospId) {
        LogUtils.d(TAG, "Getting lab test list from server");

        responded = false;
        LabManager.getInstance().getPatLabTestsForHosp(hospId , new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                LogUtils.d(TAG, "Received lab test list from server");

                final List<PatientLabTestRef>  list = (List<PatientLabTestRef>) result;
                if (list != null) {
                    LogUtils.d(TAG, "Received lab test list from server, total: " + list.size());
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {

                            LogUtils.d(TAG, "Before inserting data to Database");

                            Labdb labdb = Labdb.getInstance();
                            // An empty list writes nothing but still broadcasts true.
                            for (PatientLabTestRef labTestRef : list) {
                                labdb.updatePatLabTestRef(labTestRef, 1);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            sendResultBroadcast(true);

                            synchronized (object) {
                                responded = true;
                                object.notifyAll(); // Wake up the waiting worker thread
                            }
                        }
                    });
                    thread.start();
                }
                else  {
                    sendResultBroadcast(true);
                    synchronized (object) {
                        responded = true;
                        object.notifyAll(); // Wake up the waiting worker thread
                    }

                }
            }

            @Override
            public void onError(int statusCode, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // On error, listeners get false and the worker is released at once.
                sendResultBroadcast(false);

                synchronized (object) {
                    responded = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }
        });

        synchronized (object) {
            try {
                awaitResponse(); // Wait for up to 30 seconds
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }


    /**
     * Sends the outcome under "result" to in-process receivers of
     * PAT_LAB_TEST_SYNC_FINISHED_EVENT.
     */
    void sendResultBroadcast(boolean result) {
        Intent intent = new Intent(LAB_TEST_SYNC_FINISHED_EVENT);
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
