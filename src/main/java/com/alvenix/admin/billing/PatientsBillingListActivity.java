/*
 * Shows billing entries in an expandable list, one group per doctor for unbilled slots plus a
 * final "PAID" group. On creation it either builds the groups from PatientDb or, when PatientDb
 * has no patients, fetches today's consulted appointments from the server. Those appointments are
 * written into PatientDb on a background task before the list is rebuilt. Typing in the search
 * box, returning from billing, and the "AppointmentsFromServer" local broadcast all re-query
 * PatientDb and rebuild the groups through createHashMap. refreshData reads patSearch and
 * mAdapter, so it needs onCreate to have assigned them.
 */
package com.alvenix.admin.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PatientsBillingListActivity extends AppCompatActivity {

    private static final String TAG = "PatientsBillingListActivity";

    ExpandableListView billingListView;

    private PatientBillingListAdapter mAdapter;

    private EditText patSearch;

    private String directoryName;

    /**
     * Maps each group key (a doctor name or "PAID") to its entries; mPositionList holds the same
     * keys in display order, so group position N in the adapter is mPositionList.get(N).
     */
    private HashMap<String, ArrayList<BillingData>> mBillingMap = new HashMap<>();

    private ArrayList<String> mPositionList = new ArrayList<>();

    private Date mFromDate;

    private Date mToDate;

    Hospital mHosp;

    private List<BillingData> billingList;

    /**
     * Registered in onResume and unregistered in onPause, so server-update broadcasts only refresh
     * the list while the activity is in the foreground.
     */
    private BroadcastReceiver onEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
            LogUtils.d("Tracer66", "refresh data in BroadcastReceiver");
        }
    };

    /**
     * Stores each fetched appointment through PatientDb.updatePatAppo off the main thread, then
     * dismisses the progress dialog and rebuilds the list on the main thread once all writes
     * finish.
     */
    class AppoListUpdateTask extends AsyncTask {

        private final List<PatientAppointment> appointments;

        AppoListUpdateTask(List<PatientAppointment> appointments) {
            this.appointments = appointments;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            LogUtils.d(TAG, "AppoListUpdateTask:doInBackground");


            if (appointments != null) {
                LogUtils.d(TAG, "AppoListUpdateTask: total appos " + appointments.size());
                for (PatientAppointment appo1 : appointments) {
                    PatientDb.getInstance().updatePatAppo(appo1);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            Utils.dismissProgressDialog();
            refreshData();
            super.onPostExecute(o);
        }

        @Override
        protected void onCancelled() {
            Utils.dismissProgressDialog();
            super.onCancelled();
        }
    }

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));


        mHosp = LocalStorage.getInstance().getHospital();


        // With no local patients the list starts empty and is filled later by the server callback;
        // otherwise billing data for the current date is read from PatientDb straight away.
        if (PatientDb.getInstance().isPatientsEmpty())
            getPatientApposServer("");
        else {
            billingList = PatientDb.getInstance().getBillingData("", new Date());
            createHashMap(billingList);
        }

        // The range runs from now to 1000 days ahead and is only used by the refresh menu item.
        Calendar fromDate = Calendar.getInstance();
        fromDate.add(Calendar.DATE, 0);

        mFromDate = fromDate.getTime();

        Calendar toDate = Calendar.getInstance();
        toDate.add(Calendar.DATE, 1000);
        mToDate = toDate.getTime();

        billingListView = (ExpandableListView) findViewById(R.id.lstPatients);
        mAdapter = new PatientBillingListAdapter(PatientsBillingListActivity.this);
        billingListView.setAdapter(mAdapter);

        // The map is created at declaration and never reassigned, so this branch always runs;
        // billingList is still null on the server path, which gives a title count of 0.
        if (mBillingMap != null) {
            mAdapter.setData(mBillingMap, mPositionList);
            mAdapter.notifyDataSetChanged();
            int listCount = billingList != null ? billingList.size() : 0;
            setTitleWithCount(listCount);
        }

        Utils.getAllOPDAppointmentsFromServer(this, null);


        patSearch = (EditText) findViewById(R.id.patSearch);
        // Re-queries PatientDb on every text change and rebuilds the groups, but unlike
        // refreshData it leaves the title count unchanged.
        patSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String key = patSearch.getText().toString();
                billingList = PatientDb.getInstance().getBillingData(key, new Date());
                createHashMap(billingList);
                mAdapter.setData(mBillingMap, mPositionList);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        billingListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                LogUtils.d(TAG, "List clicked " + groupPosition + " - " + childPosition);
                v.setSelected(true);
                // The group position is turned back into a key through mPositionList, which relies
                // on the adapter showing groups in the order createHashMap built them.
                String key1 = mPositionList.get(groupPosition);
                ArrayList<BillingData> bDataList = mBillingMap.get(key1);
                DoctorAppointment appo = bDataList.get(childPosition).getAppo();
                DoctorAppointment.Slot slot = bDataList.get(childPosition).getSlot();

                handleConsBill(slot, appo);
                refreshData();

                return false;
            }
        });

        // Makes the list an accordion: clicking an open group closes it, and clicking a closed one
        // first collapses every group. Returning true stops the default expand handling from
        // toggling the group a second time.
        billingListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (parent.isGroupExpanded(groupPosition)) {
                    billingListView.collapseGroup(groupPosition);
                } else {
                    LogUtils.d(TAG, "Group List clicked " + groupPosition);
                    collapsedAllGroups();
                    billingListView.expandGroup(groupPosition);

                }

                return true;
            }
        });

        patSearch.requestFocus();

    }

    /**
     * A slot whose bill id is null or empty opens BillSlotActivity for result with request code 2;
     * a slot that already has a bill id only shows its details in a dialog.
     */
    void handleConsBill(DoctorAppointment.Slot slot, DoctorAppointment appo) {
        String billId = slot.getBillId();
        // first check if the bill is already exist for the slot
        if (billId == null || billId.isEmpty()) {
            Intent intent = new Intent(this, BillSlotActivity.class);
            intent.putExtra("slot", slot);
            intent.putExtra("appo", appo);
            startActivityForResult(intent, 2);
        } else {
            BillDetailsDialog.show(this, slot, appo);
        }
    }

    /**
     * Re-fetches OPD appointments for any request or result code. When the finished activity
     * returned an intent, its "slot" and "appo" extras are shown in the bill details dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Utils.getAllOPDAppointmentsFromServer(this, null);

        if (intent != null) {
            DoctorAppointment.Slot closedSlot = intent.getParcelableExtra("slot");
            DoctorAppointment dappo = intent.getParcelableExtra("appo");
            BillDetailsDialog.show(this, closedSlot, dappo);
        }
        LogUtils.d("Tracer67", "refresh after onActivityResult");


    }

    // Groups unbilled entries by doctor name; entries that already have a bill go under "PAID".
    void createHashMap(List<BillingData> billingList) {
        mBillingMap.clear();
        mPositionList.clear();
        // i counts the doctor groups added so far, so each new key goes after the previous ones,
        // and "PAID" is placed last.
        int i = 0;
        ArrayList<BillingData> pArray = new ArrayList<>();
        for (BillingData pa : billingList) {
            DoctorAppointment appo = pa.getAppo();
            String key = appo.getDocName();
            ArrayList<BillingData> billingDatas = mBillingMap.get(key);
            // A doctor group is created only by an entry with a null bill id. For example, entries
            // A(docX, unbilled), B(docY, billed) and C(docX, unbilled) give docX=[A,C] and
            // PAID=[B], with positions [docX, PAID], and no docY group.
            if (billingDatas == null && pa.getSlot().getBillId() == null) {
                billingDatas = new ArrayList<>();
                mBillingMap.put(key, billingDatas);
                mPositionList.add(i, key);
                i++;
            }
            if (billingDatas != null && pa.getSlot().getBillId() == null)
                billingDatas.add(pa);
            else
                pArray.add(pa);
        }

        // "PAID" is always added as the last group, even when it has no entries.
        mBillingMap.put("PAID", pArray);
        mPositionList.add(i, "PAID");
    }


    private void collapsedAllGroups() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            billingListView.collapseGroup(i);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_consultations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Requests appointments for the mFromDate to mToDate range; the list itself is updated
        // when the resulting broadcast reaches onEvent.
        if (id == R.id.refresh) {
            Utils.getAppointmentsFromServer(this, mFromDate, mToDate, true, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filters = new IntentFilter("AppointmentsFromServer");
        LocalBroadcastManager.getInstance(this).registerReceiver(onEvent, filters);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEvent);
    }


    /**
     * Rebuilds the list using the current search text and the current date, then shows the total
     * number of entries (unbilled plus paid) in the title.
     */
    void refreshData() {
        String key = patSearch.getText().toString();
        billingList = PatientDb.getInstance().getBillingData(key, new Date());
        createHashMap(billingList);
        mAdapter.setData(mBillingMap, mPositionList);
        mAdapter.notifyDataSetChanged();
        int listCount = billingList.size();
        setTitleWithCount(listCount);
    }

    void setTitleWithCount(int count) {
        String title = "Billing ( " + count + " )";
        getSupportActionBar().setTitle(title);
    }

    /**
     * The request date is set to 00:00:00 today in local time through the Date setters.
     */
    void getPatientApposServer(String key) {
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        AppointmentManager.getInstance().getConsultedAppointments(mHosp.getHospId(), date, new IAsyncResponse() {

            @Override
            public void onResponse(Object object) {
                List<PatientAppointment> patientAppos = (List<PatientAppointment>) object;
                // A non-empty result is written to PatientDb first, and AppoListUpdateTask then
                // refreshes the list; an empty or null result dismisses the dialog and refreshes
                // right away.
                if (patientAppos != null && patientAppos.size() > 0) {
                    new PatientsBillingListActivity.AppoListUpdateTask(patientAppos).execute();
                } else {
                    Utils.dismissProgressDialog();
                    refreshData();
                }
            }

            @Override
            public void onError(int erroCode, String message) {
            }
        });

        // The dialog is shown after the request is issued, and it is dismissed in both onResponse
        // branches.
        Utils.showProgressDialog(this, "Loading...", "Loading patient consultations...");
    }
}
