/*
 * Runs billing as a master-detail flow. A tab picks a patient-list module, and the chosen patient
 * opens either the due items (a PAYMENT module) or the bills already paid (a VIEW module). Chosen
 * due items open the payment pane, and a finished payment refreshes the billing data and shows the
 * paid bills. mModule, mPatId and mRecordId carry the current module and patient between these
 * steps. Panes are fragments swapped into four containers, of which one is visible, or two on
 * tablets.
 */
package com.alvenix.admin.BillingSystem;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alvenix.admin.InPatient.engine.manage.IPUtils;
import com.alvenix.admin.R;
import com.alvenix.admin.common.genPatientListViewFragment;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * Hosts hospital billing for general patients, today's OPD patients and in-patients: the patient
 * list of each module, the due items, the payment and the bills paid, in the manner of the lab
 * host's billing tabs.
 */
public class HospBillingActivity extends AppCompatActivity
        implements genPatientListViewFragment.OnGenPatSelectListener, billsDueFragment.OnBillsSelectListener,
        billsPaymentFragment.OnPaymentCompletionListener {

    /** The patient-list module of each tab, by position. */
    private static final String[] MODULES = {"GEN_PAYMENT", "GEN_VIEW", "OPD_PAYMENT", "OPD_VIEW", "IPD_PAYMENT", "IPD_VIEW"};

    private TabLayout mainTab;
    private View billPatListContainer, billDueItemListContainer, billsPaymentItemListContainer, billsViewContainer;
    /**
     * Set by a tab that passes its access check and by a patient pick; every detail pane reads
     * them.
     */
    private String mRecordId, mPatId, mModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosp_billing_system);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("BILLING SYSTEM");
        IPUtils.IP_GetBillingData(this);

        billPatListContainer = findViewById(R.id.billPatListContainer);
        billDueItemListContainer = findViewById(R.id.billDueItemListContainer);
        billsPaymentItemListContainer = findViewById(R.id.billsPaymentItemListContainer);
        billsViewContainer = findViewById(R.id.billsViewContainer);
        mainTab = (TabLayout) findViewById(R.id.maintabs);
        for (String module : MODULES) {
            // Tab labels are the module names with spaces, for example OPD PAYMENT; tabs are added
            // in array order, so a tab's position indexes MODULES.
            mainTab.addTab(mainTab.newTab().setText(module.replace('_', ' ')));
        }
        mainTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                configurePatientListTab(MODULES[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the current tab again reloads its list, and for OPD and IPD repeats the
                // sync.
                onTabSelected(tab);
            }
        });
        // Shows the first module's list at start, subject to the same access check.
        configurePatientListTab(MODULES[0]);
    }

    /** "GEN", "OPD" or "IPD": the module a bill of the current list is written and read under. */
    private String billModule() {
        // For example IPD_VIEW gives IPD; mModule must already be set, which happens only in
        // configurePatientListTab.
        return mModule.substring(0, 3);
    }

    public void onGenPatSelected(String pModule, String pPatId, String pRecordId, Date pDate) {
        mRecordId = pRecordId;
        mPatId = pPatId;
        // The module's suffix decides the pane: GEN_PAYMENT opens the due items, GEN_VIEW the paid
        // bills.
        if (pModule.endsWith("_PAYMENT"))
            configureDueTab();
        else
            configureBillViewTab();
    }

    public void onDueBillsSelected(List<HospBilling.HospBillItem> selectedItems, Hospital.Staff mBiller) {
        configurePaymentTab(selectedItems, mBiller);
    }

    /** After a payment the bills are fetched again and the bills of the record just paid open. */
    public void onBillsPaidCompletion() {
        IPUtils.IP_GetBillingData(this);
        configureBillViewTab();
    }

    void disableAllTabs() {
        billPatListContainer.setVisibility(View.GONE);
        billDueItemListContainer.setVisibility(View.GONE);
        billsPaymentItemListContainer.setVisibility(View.GONE);
        billsViewContainer.setVisibility(View.GONE);
    }

    /** OPD and IPD lists are shown once today's appointments or the admissions are synced, as the lab host does. */
    void configurePatientListTab(final String pModule) {
        // The module prefix picks the access right, so OPD_VIEW needs BILLINGOPD; a refused check
        // returns before mModule changes, so the previous list stays current.
        int access = pModule.startsWith("GEN") ? Utils.BILLINGGEN : pModule.startsWith("OPD") ? Utils.BILLINGOPD : Utils.BILLINGIPD;
        if (!Utils.accessCheck(this, access))
            return;
        mModule = pModule;
        // Success and failure of the sync both show the list, so a failed sync still shows it.
        IAsyncResponse show = new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                showPatientList(pModule);
            }

            @Override
            public void onError(int errCode, String errDetails) {
                showPatientList(pModule);
            }
        };
        if (pModule.startsWith("OPD"))
            Utils.getAllOPDAppointmentsFromServer(this, show);
        else if (pModule.startsWith("IPD"))
            IPUtils.getHospAllReservationList(this, show);
        else
            showPatientList(pModule);
    }

    void showPatientList(String pModule) {
        // A sync can finish after another tab was chosen or after the screen closed; its list is
        // then dropped, so a late OPD reply cannot replace the IPD list.
        if (!pModule.equals(mModule) || isFinishing())
            return;
        disableAllTabs();
        billPatListContainer.setVisibility(View.VISIBLE);
        genPatientListViewFragment fragment = genPatientListViewFragment.newInstance(pModule, new Date());
        replace(R.id.billPatListContainer, fragment);
    }

    void configureDueTab() {
        showDetail(billDueItemListContainer);
        // The due pane gets the full module name, for example GEN_PAYMENT, while the payment and
        // view panes get only its prefix.
        billsDueFragment fragment = billsDueFragment.newInstance(mRecordId, mModule, mPatId);
        replace(R.id.billDueItemListContainer, fragment);
    }

    void configurePaymentTab(List<HospBilling.HospBillItem> selectedItems, Hospital.Staff mBiller) {
        showDetail(billsPaymentItemListContainer);
        billsPaymentFragment fragment = billsPaymentFragment.newInstance(mRecordId, billModule(), mPatId,
                mBiller.getStaffId(), mBiller.getStaffName());
        // The chosen items are handed over before the fragment is attached.
        fragment.refresh(selectedItems);
        replace(R.id.billsPaymentItemListContainer, fragment);
    }

    void configureBillViewTab() {
        showDetail(billsViewContainer);
        billsViewFragment fragment = billsViewFragment.newInstance(mRecordId, billModule(), mPatId);
        replace(R.id.billsViewContainer, fragment);
    }

    /** Shows one detail pane; on tablets the patient list stays beside it. */
    void showDetail(View container) {
        disableAllTabs();
        container.setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.isTablet))
            billPatListContainer.setVisibility(View.VISIBLE);
    }

    void replace(int containerId, Fragment fragment) {
        FragmentTransaction trnx = getSupportFragmentManager().beginTransaction();
        trnx.replace(containerId, fragment).addToBackStack("Hosp_Billing");
        // The patient lists come after a sync, which may end once the screen's state is saved.
        trnx.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // super pops the last pane if there is one, but finish then closes the screen regardless,
        // so Back always leaves billing.
        super.onBackPressed();
        finish();
    }
}
