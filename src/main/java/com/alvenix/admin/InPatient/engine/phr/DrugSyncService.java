/*
 * Runs drug-template sync requests one intent at a time on the IntentService worker thread: each
 * intent's "action" extra selects a method that starts an asynchronous call on
 * IPPhrTemplateManager and then blocks until its callback reports back. Every such method follows
 * one pattern: a fresh one-element done flag, callbacks that set it and notify under the shared
 * monitor object, and awaitDone, which waits on that monitor for at most 30 seconds. Fetch actions
 * store the returned lists in IPPatientDb on a separate thread and release the wait only after the
 * store finishes. Success and error are treated alike.
 */
package com.alvenix.admin.InPatient.engine.phr;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.HashSet;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DrugSyncService extends IntentService {
    /**
     * Action values sent in the "action" extra; several values differ from their constant names
     * (GET_CS is "GET_OBS"), so callers must use the constants, not retype the strings.
     */
    public static final String GET_DRUGS = "GET_DRUGS";
    public static final String GET_CS = "GET_OBS";
    public static final String GET_FREQUENCIES = "GET_FREQUENCIES";
    public static final String GET_DURATIONS = "GET_DURATIONS";
    public static final String GET_PAT_NOTES = "GET_NOTES";
    public static final String GET_PRINT_OPTIONS = "GET_PRINT_OPTIONS";
    public static final String ADD_DRUG = "ADD_DRUG";
    public static final String ADD_PAT_NOTES = "ADD_NOTES";
    public static final String ADD_CS = "ADD_OBS";
    public static final String ADD_DURATION = "ADD_DURATION";
    public static final String ADD_FREQUENCY = "ADD_FREQUENCY";
    public static final String DELETE_FREQUENCY = "DELETE_FREQUENCY";
    public static final String DELETE_DURATION = "DELETE_DURATION";
    /**
     * Extra keys under which ADD and DELETE intents carry a parcelled DrugRef, DrugFrequency or
     * DrugDuration.
     */
    public static final String DRUG_DETAILS = "DRUG_DETAILS";
    public static final String DRUG_FREQUENCY = "DRUG_FREQUENCY";
    public static final String DRUG_DURATION = "DRUG_DURATION";
    /**
     * Local broadcast action used by sendResultBroadcast; receivers must register for this
     * constant's value.
     */
    public static final String DRUG_SYNC_FINISHED_EVENT = "DURG_SYNC_FINISHED_EVENT";
    public static final String OBS_SYNC_FINISHED_EVENT = "OBS_SYNC_FINISHED_EVENT";
    public static final String NOTES_SYNC_FINISHED_EVENT = "NOTES_SYNC_FINISHED_EVENT";

    public static final String DELETE_DRUG = "DELETE_DRUG";
    public static final String DELETE_CS = "DELETE_OBS";
    public static final String DELETE_PAT_NOTES = "DELETE_NOTES";
    static final String TAG = "DrugSyncService";

    /**
     * Single monitor shared by every request: the worker thread waits on it and each callback or
     * database thread notifies on it. Since IntentService delivers intents one at a time, only one
     * thread waits at once, but notifications from a request that already timed out can still
     * arrive; awaitDone rechecks its own flag, so such wake-ups just resume waiting.
     */
    private Object object = new Object();

    /** Waits on object, which the caller holds, until done[0] is set or 30000 ms have passed. */
    private void awaitDone(boolean[] done) throws InterruptedException {
        // The deadline is fixed once, so repeated wake-ups cannot stretch the total wait beyond
        // 30000 ms.
        long deadline = System.currentTimeMillis() + 30000;
        long left;
        // Checking done before waiting means a callback that fired before this loop ran is not
        // missed, and the left > 0 test matters because wait(0) would block with no time limit.
        // Example: woken by a stray notify after 12000 ms, left is 18000 and the loop waits again
        // for that long; at the deadline it returns with done still false.
        while (!done[0] && (left = deadline - System.currentTimeMillis()) > 0) {
            object.wait(left);
        }
    }

    private List<String> drugGuideList;
    private List<String> drugDaysList;
    private List<String> drugScheduleList;

    private HashSet<String> drugGuideSet;
    private HashSet<String> drugDaysSet;
    private HashSet<String> drugScheduleSet;
    boolean isSetModified;

    /**
     * No-argument constructor the platform uses to create the service; the string names the worker
     * thread.
     */
    public DrugSyncService() {
        super("DrugSyncService");
    }

    /**
     * Lets a caller choose the worker thread name; the platform itself instantiates services
     * through the no-argument constructor.
     */
    public DrugSyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Precondition: the intent carries an "action" string extra; without it action is null and
        // the first equals call throws.
        String action = intent.getStringExtra("action");
        if (action.equals(GET_DRUGS)) {
            // The hospital id may come with the intent; when absent, the one stored in
            // LocalStorage is used. The other fetch methods always use LocalStorage.
            String hospId = intent.getStringExtra("hospId");
            if (hospId == null) {
                hospId = LocalStorage.getInstance().getHospital().getHospId();
            }
            getAllDrugs(hospId);
        } else if (action.equals(GET_CS)) {
            getAllCaseSheet();
        } else if (action.equals(GET_FREQUENCIES)) {
            getAllFrequencies();
        } else if (action.equals(GET_DURATIONS)) {
            getAllDurations();
        } else if (action.equals(ADD_DRUG)) {
            // Rebuilt from the Parcel by DrugRef.CREATOR and sent whole to the server.
            DrugRef drugRef = intent.getParcelableExtra(DRUG_DETAILS);
            addDrug(drugRef);
        } else if (action.equals(ADD_DURATION)) {
            DrugDuration duration = intent.getParcelableExtra(DRUG_DURATION);
            addDuration(duration);
        } else if (action.equals(ADD_FREQUENCY)) {
            DrugFrequency freq = intent.getParcelableExtra(DRUG_FREQUENCY);
            addFrequency(freq);
        } else if (action.equals(ADD_CS)) {
            // Observation text and category arrive as plain strings under "cs" and "category";
            // addIPCS wraps them in a CSRef.
            String obs = intent.getStringExtra("cs");
            String cat = intent.getStringExtra("category");
            addIPCS(cat, obs);
        } else if (action.equals(DELETE_DRUG)) {
            DrugRef drugRef = intent.getParcelableExtra(DRUG_DETAILS);
            // Deletion needs only the id, so the parcelled DrugRef must be present and carry one.
            deleteDrug(drugRef.getDrugRefId());
        } else if (action.equals(DELETE_CS)) {
            String recordId = intent.getStringExtra("record_id");
            deleteIPCS(recordId);
        } else if (action.equals(DELETE_FREQUENCY)) {
            DrugFrequency freq = intent.getParcelableExtra(DRUG_FREQUENCY);
            // Frequency and duration deletes likewise send only the id of the parcelled object.
            deleteFrequency(freq.getId());
        } else if (action.equals(DELETE_DURATION)) {
            DrugDuration duration = intent.getParcelableExtra(DRUG_DURATION);
            deleteDuration(duration.getId());
        } else {
            // Actions without a branch, including the notes constants, end here and are only
            // logged.
            LogUtils.e(TAG, "Unknown action " + action);
        }
    }

    /**
     * Sends a DrugRef to the server for the stored hospital and blocks the worker thread until the
     * reply or 30 s; the outcome is only logged, and nothing is returned or broadcast.
     */
    void addDrug(DrugRef ref) {
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d(TAG, "Adding drug to server");
        // One-element array so the anonymous callbacks can set a flag local to this call; a new
        // one per call keeps a late callback from an earlier timed-out request from ending this
        // wait.
        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().addDrug(hospId, ref, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug added to server");
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int error, String message) {
                // Errors release the wait the same way as success, so a failed request blocks no
                // longer than its round trip.
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        // The monitor is held before awaitDone calls wait, which releases it; that release is what
        // lets the callbacks enter their synchronized blocks.
        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                // An interrupt is logged and the method returns without waiting further.
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Same blocking pattern as addDrug, but the request needs only the reference id and no
     * hospital id.
     */
    void deleteDrug(String drugRefId) {
        LogUtils.d(TAG, "Deleting drug in server");
        final boolean[] done = {false};
        // Callbacks mirror addDrug: both success and error set this call's flag and notify.
        IPPhrTemplateManager.getInstance().deleteDrug(drugRefId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug deleted server");
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Builds a CSRef holding just the category and text, then sends it and waits as addDrug does.
     */
    void addIPCS(String category, String obs) {
        LogUtils.d(TAG, "Adding observation to server");
        CSRef ref = new CSRef();
        ref.setCategory(category);
        ref.setCs(obs);

        final boolean[] done = {false};
        // The CSRef is sent without a hospital id, unlike the drug, frequency and duration adds.
        IPPhrTemplateManager.getInstance().addCS(ref, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Observation added to server");
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Deletes a case-sheet entry by wrapping the record id alone in a CSRef; the wait follows the
     * same pattern as the other requests.
     */
    void deleteIPCS(String recordId) {
        LogUtils.d(TAG, "Adding observation to server");
        CSRef ref = new CSRef();
        ref.set_id(recordId);

        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().deleteCS(ref, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Observation added to server");
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Fetches the drug references for the given hospital and stores them locally; the wait ends
     * only after the local store finishes, or after 30 s.
     */
    void getAllDrugs(String hospId) {
        LogUtils.d(TAG, "Getting drug list from server");
        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().getDrugs(hospId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Received drug list from server");
                // The manager's callback hands back an untyped Object; this method treats it as a
                // list of DrugRef, and a null list counts as nothing to store.
                final List<DrugRef> list = (List<DrugRef>) response;
                if (list != null) {
                    LogUtils.d("DevTrace", "Received drug list from server, total: " + list.size());
                    // Database writes run on a new thread so the callback returns at once; the
                    // flag is set at the end of run(), so the worker stays blocked for the whole
                    // write. If writing outlasts the 30 s limit, the worker moves on while this
                    // thread keeps writing.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            IPPatientDb ipPatientDb = IPPatientDb.getInstance();
                            // Each reference is written by its own updateDrugRef call, in list
                            // order; an empty list writes nothing and releases at once.
                            for (DrugRef ref : list) {
                                LogUtils.d("DevTrace", "ref id: " + ref.getDrugRefId() + " name: " + ref.getRefName());
                                ipPatientDb.updateDrugRef(ref);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            // release the lock
                            synchronized (object) {
                                // Reached only after every row is written; if updateDrugRef
                                // throws, this thread ends before the flag is set and the worker
                                // waits out the 30 s limit.
                                done[0] = true;
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    // release the lock
                    synchronized (object) {
                        done[0] = true;
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    // A failed fetch writes nothing, so the local data stays as it was.
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                // The timeout here bounds the fetch and the database write together, not the
                // network call alone.
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Same pattern as getAllDrugs.
     */
    void getAllCaseSheet() {
        // Unlike getAllDrugs, the hospital id always comes from LocalStorage, and each CSRef goes
        // through updateCSRef one at a time.
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d(TAG, "Getting obs list from server");
        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().getCaseSheets(hospId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                final List<CSRef> list = (List<CSRef>) response;
                LogUtils.d(TAG, "Received obs list from server");
                if (list != null) {
                    LogUtils.d(TAG, "Received obs list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            IPPatientDb ipPatientDb = IPPatientDb.getInstance();
                            for (CSRef ref : list) {
                                ipPatientDb.updateCSRef(ref);
                            }
                            LogUtils.d(TAG, "After inserting data to Database");
                            // release the lock
                            synchronized (object) {
                                done[0] = true;
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    // release the lock
                    synchronized (object) {
                        done[0] = true;
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Fetches frequencies for the stored hospital; unlike drugs, the whole list is handed to
     * IPPatientDb.addFrequencies in one call on the writer thread.
     */
    void getAllFrequencies() {
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d(TAG, "Getting frequencies list from server");
        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().getDrugFreqs(hospId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                final List<DrugFrequency> list = (List<DrugFrequency>) response;
                LogUtils.d(TAG, "Received freq list from server");
                if (list != null) {
                    LogUtils.d(TAG, "Received freq list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            // One batched call rather than a per-item loop; the wait covers it the
                            // same way.
                            IPPatientDb.getInstance().addFrequencies(list);
                            LogUtils.d(TAG, "After inserting data to Database");
                            // release the lock
                            synchronized (object) {
                                done[0] = true;
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    // release the lock
                    synchronized (object) {
                        done[0] = true;
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Mirror of getAllFrequencies for durations, storing the list through IPPatientDb.addDuraion
     * in one call.
     */
    void getAllDurations() {
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d(TAG, "Getting durations list from server");
        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().getDrugDurations(hospId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                final List<DrugDuration> list = (List<DrugDuration>) response;
                LogUtils.d(TAG, "Received dur list from server");
                if (list != null) {
                    LogUtils.d(TAG, "Received dur list from server, total: " + list.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");
                            IPPatientDb.getInstance().addDuraion(list);
                            LogUtils.d(TAG, "After inserting data to Database");
                            // release the lock
                            synchronized (object) {
                                done[0] = true;
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    // release the lock
                    synchronized (object) {
                        done[0] = true;
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Sends one DrugDuration for the stored hospital and waits for the reply or the 30 s limit;
     * success and error both just log.
     */
    void addDuration(DrugDuration drugDuration) {
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d(TAG, "Adding drug dur to server");
        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().addDuration(hospId, drugDuration, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug dur added to server");
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Same as addDuration but for a DrugFrequency and the manager's addFrequency call.
     */
    void addFrequency(DrugFrequency frequency) {
        // The hospital id is read from LocalStorage on the worker thread for each intent, so a
        // hospital change applies to the next request.
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LogUtils.d(TAG, "Adding drug freq to server");
        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().addFrequency(hospId, frequency, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug freq added to server");
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Deletes a frequency by id alone; no hospital id is sent.
     */
    void deleteFrequency(String frequencyId) {
        LogUtils.d(TAG, "Deleting drug freq to server");
        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().deleteFrequency(frequencyId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug freq deleted in server");
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Deletes a duration by id alone, with the same blocking wait.
     */
    void deleteDuration(String durationId) {
        LogUtils.d(TAG, "Deleting drug freq to server");
        final boolean[] done = {false};
        IPPhrTemplateManager.getInstance().deleteDuration(durationId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Drug freq deleted in server");
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }

            @Override
            public void onError(int error, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // release the lock
                synchronized (object) {
                    done[0] = true;
                    object.notifyAll();
                }
            }
        });

        synchronized (object) {
            try {
                awaitDone(done);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }


    /**
     * Posts DRUG_SYNC_FINISHED_EVENT through LocalBroadcastManager, so only receivers in this app
     * process see it; the boolean sits under the "result" extra.
     */
    void sendResultBroadcast(boolean result) {
        Intent intent = new Intent(DRUG_SYNC_FINISHED_EVENT);
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
