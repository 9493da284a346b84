package com.alvenix.admin.InPatient;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.alvenix.admin.BillingSystem.billsViewFragment;
import com.alvenix.admin.InPatient.engine.HRMS;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.InPatient.engine.manage.IPUtils;
import com.alvenix.admin.InPatient.insurance.addInsuranceTaskFragment;
import com.alvenix.admin.InPatient.insurance.viewInsuranceTaskListFragment;
import com.alvenix.admin.InPatient.manage.IPAdmissionActivity;
import com.alvenix.admin.InPatient.manage.IPManageRoomListAdapter;
import com.alvenix.admin.InPatient.manage.serviceFragment;
import com.alvenix.admin.InPatient.manage.staffFragment;
import com.alvenix.admin.R;
import com.alvenix.admin.common.genPatientListViewFragment;
import com.alvenix.admin.engine.data.IAsyncResponse;

import java.util.Date;
import java.util.List;

/**
 * Hosts the in-patient screens: the list of admissions, and for the chosen one its rooms,
 * services, staff, insurance requests and bills. The patient list stores the chosen patient in
 * LocalStorage; the admission's record id is kept here for the other tabs.
 */
public class InPatientListActivity extends AppCompatActivity
        implements genPatientListViewFragment.OnGenPatSelectListener, addInsuranceTaskFragment.OnInsAddTaskListener {

    private TabLayout mainTab;
    private View patListContainer;
    private View roomsView;
    private View detailContainer;
    private View insViewContainer;
    private String mRecordId;
    private String mPatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_patient_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("IN PATIENTS");
        initMainTab();
        configPatientList();

        // The HRMS list the staff tab picks from, and the bills the bill tab shows.
        IPManager.getInstance().IP_getHRMSStaff(new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                for (HRMS staff : (List<HRMS>) response) {
                    IPPatientDb.getInstance().addHRMSStaff(staff);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        IPUtils.IP_GetBillingData(this);
        IPUtils.getHospAllReservationList(this, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                if (mainTab.getSelectedTabPosition() == 0)
                    configPatientList();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(InPatientListActivity.this, "Error syncing in-patients " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    void initMainTab() {
        mainTab = (TabLayout) findViewById(R.id.maintabs);
        for (String tab : new String[]{"PATIENTS", "ROOMS", "SERVICES", "STAFF", "INSURANCE", "BILLS"}) {
            mainTab.addTab(mainTab.newTab().setText(tab));
        }
        mainTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        });
        patListContainer = findViewById(R.id.ipPatListContainer);
        roomsView = findViewById(R.id.ipRoomsView);
        detailContainer = findViewById(R.id.ipDetailContainer);
        insViewContainer = findViewById(R.id.ipInsViewContainer);
        findViewById(R.id.ipAddRoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InPatientListActivity.this, IPAdmissionActivity.class).putExtra("RECORD_ID", mRecordId));
            }
        });
    }

    void disableAllTabs() {
        patListContainer.setVisibility(View.GONE);
        roomsView.setVisibility(View.GONE);
        detailContainer.setVisibility(View.GONE);
        insViewContainer.setVisibility(View.GONE);
    }

    void showTab(int position) {
        if (position == 0) {
            configPatientList();
            return;
        }
        if (mRecordId == null) {
            Toast.makeText(this, "Select an in-patient", Toast.LENGTH_LONG).show();
            configPatientList();
            return;
        }
        switch (position) {
            case 1:
                configRooms();
                break;
            case 2:
                configDetail(serviceFragment.newInstance(mRecordId));
                break;
            case 3:
                configDetail(staffFragment.newInstance(mRecordId));
                break;
            case 4:
                configInsurance();
                break;
            case 5:
                configDetail(billsViewFragment.newInstance(mRecordId, "IPD", mPatId));
                break;
        }
    }

    void configPatientList() {
        disableAllTabs();
        patListContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ipPatListContainer, genPatientListViewFragment.newInstance("IPD_VIEW", new Date())).commit();
    }

    void configRooms() {
        disableAllTabs();
        roomsView.setVisibility(View.VISIBLE);
        IPManageRoomListAdapter adapter = new IPManageRoomListAdapter(this);
        adapter.setData(mRecordId, IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getRoomInfo());
        ((ListView) findViewById(R.id.ipRoomList)).setAdapter(adapter);
    }

    void configDetail(Fragment fragment) {
        disableAllTabs();
        detailContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.ipDetailContainer, fragment).commit();
    }

    void configInsurance() {
        configDetail(addInsuranceTaskFragment.newInstance(mRecordId));
        insViewContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ipInsViewContainer, viewInsuranceTaskListFragment.newInstance(mRecordId)).commit();
    }

    @Override
    public void onGenPatSelected(String mod, String patId, String recId, Date date) {
        mRecordId = recId;
        mPatId = patId;
        mainTab.getTabAt(1).select();
    }

    @Override
    public void onInsTaskAdded() {
        configInsurance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from an admission or a room allocation: show the stored state again.
        showTab(mainTab.getSelectedTabPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inpatient, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.newAdmission) {
            startActivity(new Intent(this, IPAdmissionActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
