/*
 * Runs lab test template work for the hospital in LocalStorage on the IntentService worker thread,
 * one intent at a time. onHandleIntent dispatches on the "action" extra to a fetch, an add or a
 * delete through LabManager, whose callbacks run on another thread. Each method clears done under
 * the monitor of object, starts the call, then blocks in awaitDone until a callback sets done and
 * calls notifyAll, or until 30000 ms pass. So the next intent starts only after the previous call
 * has finished or timed out. Only the template fetch writes to Labdb and sends a
 * LAB_TEST_SYNC_FINISHED_EVENT broadcast.
 */
package com.alvenix.admin.engine.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.engine.LabManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.LabTestRef;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.List;

/**
 * Synchronizes the lab test templates with the server
 * and stores them in the local database.
 */
public class LabTestSyncService extends IntentService {

    static final String TAG = "LabTestSyncService";
    public static final String LAB_TEST_SYNC_FINISHED_EVENT = "LAB_TEST_SYNC_FINISHED_EVENT";
    public static final String ADD_LAB_TEST = "ADD_LAB_TEST";
    public static final String DELETE_LAB_TEST = "DELETE_LAB_TEST";
    public static final String GET_LAB_TEST_TEMPLATES = "GET_LAB_TEST_TEMPLATES";

    public static final String LAB_TEST_DETAILS= "LAB_TEST_DETAILS";



    /**
     * Android creates the service through this no-argument constructor; the name labels the worker
     * thread.
     */
    public LabTestSyncService() {

        super("LabTestSyncService");
    }

    public LabTestSyncService(String name) {
        super(name);
    }

    /**
     * Monitor shared by the worker thread and the callback threads; every read and write of done
     * happens while holding it.
     */
    private Object object = new Object();

    /** Set under the monitor when the current server call has completed. */
    private boolean done;

    /** Waits on object, which the caller holds, until done is set or 30000 ms have passed. */
    private void awaitDone() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        long left;
        // The loop copes with spurious wakeups and with a callback that came before the wait; left
        // is checked to be above zero first because wait(0) would block with no timeout.
        while (!done && (left = deadline - System.currentTimeMillis()) > 0) {
            object.wait(left);
        }
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Matched against the constants above; ADD and DELETE also need a LabTestRef parcel under
        // LAB_TEST_DETAILS.
        String action = workIntent.getStringExtra("action");
        if (action.equals(GET_LAB_TEST_TEMPLATES)) {
            getAllLabTestTemplates();
        }
        else if (action.equals(ADD_LAB_TEST)){

            LabTestRef labTestRef =  workIntent.getParcelableExtra(LAB_TEST_DETAILS);
            addLabTestRef(labTestRef);

        }
        else if (action.equals(DELETE_LAB_TEST)){
            LabTestRef labTestRef =  workIntent.getParcelableExtra(LAB_TEST_DETAILS);
            deleteLabTestRef(labTestRef);
        }
        else LogUtils.e(TAG, "Unknown action " + action);
    }

    void addLabTestRef(LabTestRef labTestRef) {
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d(TAG, "Adding lab test to server");
        // Cleared before the request starts, so a quick callback's true comes after the reset and
        // is not lost.
        synchronized (object) {
            done = false;
        }

        // Success and error end the wait the same way; adds and deletes send no result broadcast.
        LabManager.getInstance().addLabTest(hospId, labTestRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                LogUtils.d(TAG, "Lab test added to server");
                synchronized (object) {
                    done = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                LogUtils.e(TAG, "Error: " + message);
                synchronized (object) {
                    done = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }
        });

        // If done is already true, awaitDone returns without waiting; an interrupt is only logged,
        // and the intent counts as handled.
        synchronized (object) {
            try {
                awaitDone(); // Wait for 30 seconds
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    void deleteLabTestRef(LabTestRef labTestRef) {
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d(TAG, "Deleting lab test in server");
        synchronized (object) {
            done = false;
        }

        // Follows the same pattern as addLabTestRef, with LabManager.deleteLabTest as the call.
        LabManager.getInstance().deleteLabTest(hospId, labTestRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                LogUtils.d(TAG, "Lab test deleted server");
                synchronized (object) {
                    done = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                LogUtils.e(TAG, "Error: " + message);
                synchronized (object) {
                    done = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(); // Wait for 30 seconds
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }


    void getAllLabTestTemplates() {
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d(TAG, "Getting lab test list from server");
        synchronized (object) {
            done = false;
        }

        LabManager.getInstance().getLabTestTemplates(hospId, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                LogUtils.d(TAG, "Received lab test list from server");

                // A null result is not treated as an error and still reports success.
                final List<LabTestRef>  list = (List<LabTestRef>) result;
                if (list != null) {
                    LogUtils.d(TAG, "Received lab test list from server, total: " + list.size());
                    // Rows are written on a separate thread, and done is set only after the last
                    // row and the broadcast, so the worker stays blocked through the whole write,
                    // up to 30000 ms.
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {

                            LogUtils.d(TAG, "Before inserting data to Database");

                            Labdb labdb = Labdb.getInstance();
                            for (LabTestRef labTestRef : list) {
                                labdb.updateLabTestRef(labTestRef, 1);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            sendResultBroadcast(true);

                            synchronized (object) {
                                done = true;
                                object.notifyAll(); // Wake up the waiting worker thread
                            }
                        }
                    });
                    thread.start();
                }
                else  {
                    sendResultBroadcast(true);
                    synchronized (object) {
                        done = true;
                        object.notifyAll(); // Wake up the waiting worker thread
                    }

                }
            }

            @Override
            public void onError(int statusCode, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // false tells listeners the fetch failed; nothing is written to Labdb.
                sendResultBroadcast(false);

                synchronized (object) {
                    done = true;
                    object.notifyAll(); // Wake up the waiting worker thread
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(); // Wait for 30 seconds
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Sends a local broadcast with the boolean under "result": true after a finished write or a
     * null list, false after an error.
     */
    void sendResultBroadcast(boolean result) {
        Intent intent = new Intent(LAB_TEST_SYNC_FINISHED_EVENT);
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
