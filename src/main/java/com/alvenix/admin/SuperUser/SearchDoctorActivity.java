/*
 * Shows the doctor list fetched through DoctorsManager, filtered by approval state and a name
 * search, and lets the user call a doctor, send a WhatsApp summary of unapproved doctors, or copy
 * approved doctors into the local PatientDb. onCreate wires the views, creates the adapter and
 * starts the fetch. The fetch response stores mDoctorList, which every later handler reads, so
 * actions taken before it arrives see null and do nothing. Each trigger (search text, radio
 * button, fetch result) re-runs setData on the adapter with the current list, approval flag and
 * search text. requestDocAccess sends an access request for the stored nurse and closes the screen
 * with RESULT_OK on success.
 */
package com.alvenix.admin.SuperUser;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.DoctorsManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

public class SearchDoctorActivity extends AppCompatActivity {

    private SearchDoctorListAdapter mAdapter;
    /**
     * Full list from the last fetch; the adapter keeps this same reference and removes deleted
     * doctors from it, so sendinWhatapp and updateDocDB also see those removals.
     */
    private List<Doctor> mDoctorList;
    /**
     * The logged-in nurse from LocalStorage, whose id and phone requestDocAccess sends.
     */
    private Nurse mNurse;
    private static final int SEARCH_DCOTOR = 9;

    //Default shows doctors pending approval
    private boolean bapprovalStatus = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_doctor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mNurse =  LocalStorage.getInstance().getNurse();

        ImageView sendButton = (ImageView) findViewById(R.id.whatsappButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendinWhatapp();
            }
        });
        ImageView save = (ImageView) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDocDB();
            }
        });
        final EditText patSearch = (EditText)findViewById(R.id.patSearch);
        patSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-filters from the full list on every keystroke; before the fetch returns
                // mDoctorList is null and setData leaves the list empty.
                String str =  patSearch.getText().toString();
                mAdapter.setData(mDoctorList,bapprovalStatus, str);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        RadioGroup rgroup = (RadioGroup) findViewById(R.id.approvalStatus);
        rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The pending button sets false; any other checked button counts as approved, so
                // the list then shows only approved doctors.
                if (checkedId ==  R.id.pending) {
                    bapprovalStatus = false;
                }else {
                    bapprovalStatus = true;
                }
                String str =  patSearch.getText().toString();
                mAdapter.setData(mDoctorList,bapprovalStatus, str);
                mAdapter.notifyDataSetChanged();
            }
        });

        // mAdapter must exist before the fetch response or any listener runs, since each of them
        // calls it.
        mAdapter = new SearchDoctorListAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Dials the tapped row's phone with a +91 prefix, e.g. phone 5550100 becomes
                // +915550100; position indexes the filtered list, so getItem returns the doctor
                // actually shown.
                Utils.launchCallingApp(SearchDoctorActivity.this, "+91"+((Doctor) mAdapter.getItem(position)).getPhone());
            }
        });

        String pidFilter = "";
        String fnameFilter = "";
        String lnameFilter = "";
        DoctorsManager.getInstance().getDoctors(pidFilter, fnameFilter, lnameFilter,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        // The response is cast to List<Doctor>, and the current search text is
                        // applied so text typed while loading is honoured.
                        mDoctorList = (List<Doctor>) response;
                        String str =  patSearch.getText().toString();
                        mAdapter.setData(mDoctorList, bapprovalStatus, str);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int code, String errorMsg) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(SearchDoctorActivity.this, "Error:" + errorMsg,
                                Toast.LENGTH_LONG).show();

                    }
                });
        // The progress dialog is shown after the request is issued; both callbacks dismiss it.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Loading...", "Loading doctors...");
    }

    /**
     * Sends the stored nurse's id and phone with the doctor's id, name and speciality; on success
     * the screen finishes with RESULT_OK, on error it stays open and shows a toast.
     */
    void requestDocAccess(Doctor doctor) {
        AdminManager.getInstance().requestDocAccess(
                mNurse.getNurId(), mNurse.getPhone(),
                doctor.getDocId(), doctor.getName(), doctor.getSpeciality(),
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int code, String errorMsg) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(SearchDoctorActivity.this, "Error:" + errorMsg,
                                Toast.LENGTH_LONG).show();

                    }
                });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Requesting...", "Requesting doctor access...");
    }
    /**
     * Builds one block per unapproved doctor from the full list, ignoring the search text and
     * radio filter: name, user, phone and last-updated date as dd-MM-yyyy, with blocks separated
     * by a blank line. With no unapproved doctors an empty message is sent; before the fetch
     * returns nothing is sent.
     */
    void sendinWhatapp(){
        if (mDoctorList == null) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        StringBuilder sb = new StringBuilder();
        for (Doctor doc : mDoctorList) {
            if (!doc.isApproved()) {
                sb.append(doc.getName() + "\n" + doc.getUser() + "\n" + doc.getPhone() + "\n" + "Registered: " + Utils.sdfformat(sdf, doc.getLastUpdated()) + "\n\n");
            }
        }
        String whatsAppphone = "910000000000";
        Utils.sendWhatsAppTo(this, whatsAppphone, sb.toString() );
    }
    /**
     * Adds each approved doctor in the full list to PatientDb as staff of type doctor, using its
     * id, name and speciality. It runs synchronously between showing and dismissing the progress
     * dialog, and does nothing before the list has loaded.
     */
    void updateDocDB(){
        Hospital.Staff staff = new Hospital.Staff();
        if (mDoctorList == null) {
            return;
        }
        Utils.showProgressDialog(this, "DB", "Updating doctorDB");
        LogUtils.d("Debug2", "updating doc db") ;
        for (Doctor doc : mDoctorList) {
            if (doc.isApproved()) {
                staff.setStaffId(doc.getDocId());
                staff.setSpeciality(doc.getSpeciality());
                staff.setStaffName(doc.getName());
                staff.setStaffType("doctor");
                PatientDb.getInstance().addStaff(staff);
            }
        }
        Utils.dismissProgressDialog();
        Toast.makeText(SearchDoctorActivity.this, "updating doctor db",
                Toast.LENGTH_LONG).show();
    }
}
