/*
 * Hosts nine report tabs over one fragment container. Picking a tab, or picking it again, calls
 * configureReport with the tab's index, which sets the toolbar title from TABS, builds the
 * matching fragment and swaps it in through show. Indexes 0 to 7 build report fragments that are
 * refreshed before display. Index 8 shows a patient list, and a selection there comes back through
 * onGenPatSelected and opens a detail view in the same container. Each swap is pushed on the back
 * stack, but onBackPressed closes the screen on the first press.
 */
package com.alvenix.admin.ReportSystem;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.alvenix.admin.R;
import com.alvenix.admin.ReportSystem.BILLING.ReportBillingCategoryWiseFragment;
import com.alvenix.admin.ReportSystem.BILLING.ReportBillingDetailsFragment;
import com.alvenix.admin.ReportSystem.BILLING.ReportBillingSummaryFragment;
import com.alvenix.admin.ReportSystem.GENERAL.ReportEventSummaryFragment;
import com.alvenix.admin.ReportSystem.MedicalCertificate.PatMedReportDetailView;
import com.alvenix.admin.ReportSystem.Summary.ReportLedgerSummaryFragment;
import com.alvenix.admin.ReportSystem.Summary.ReportOPDConsultSummaryFragment;
import com.alvenix.admin.ReportSystem.Summary.ReportOPDMedicineSummaryFragment;
import com.alvenix.admin.ReportSystem.Summary.ReportPharmaSummaryFragment;
import com.alvenix.admin.common.genPatientListViewFragment;

import java.util.Date;

/**
 * The reports screen: one tab per report, each shown in the one container; the medical-reports tab
 * lists the patients with stored medical reports and opens the one picked.
 */
@SuppressWarnings("ConstantConditions")
public class HospReportActivity extends AppCompatActivity implements genPatientListViewFragment.OnGenPatSelectListener {

    /**
     * Tab labels, in the same order as the cases of configureReport's switch: a label's index is
     * both the tab position and the case number, so adding or reordering a label means moving its
     * case too. The newline wraps the label over two lines in the tab, and the title replaces it
     * with a space.
     */
    private static final String[] TABS = {"BILLING\nCATEGORY", "BILLING\nDETAILS", "BILLING\nSUMMARY", "EVENTS",
            "LEDGER", "OPD\nCONSULT", "OPD\nMEDICINE", "PHARMACY", "MEDICAL\nREPORTS"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosp_report);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        TabLayout mainTab = (TabLayout) findViewById(R.id.maintabs);
        // One tab per label, added in array order so each tab's getPosition matches its TABS
        // index.
        for (String t : TABS) {
            mainTab.addTab(mainTab.newTab().setText(t));
        }
        mainTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                configureReport(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the shown tab builds its report again from scratch, which acts as a
            // reload.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        });
        // The first tab added is selected before the listener is attached, so no callback fires
        // for it; this call shows the first report at start.
        configureReport(0);
    }

    void configureReport(int position) {
        // Example: position 0 gives "BILLING CATEGORY REPORT". A position outside 0 to 8 throws
        // here, before any fragment is built.
        getSupportActionBar().setTitle(TABS[position].replace('\n', ' ') + " REPORT");
        Fragment f;
        switch (position) {
            // Each case builds a new fragment with an empty module name and calls refresh on it
            // before the fragment is attached to the activity.
            case 0: { ReportBillingCategoryWiseFragment r = ReportBillingCategoryWiseFragment.newInstance(""); r.refresh(); f = r; break; }
            case 1: { ReportBillingDetailsFragment r = ReportBillingDetailsFragment.newInstance(""); r.refresh(); f = r; break; }
            case 2: { ReportBillingSummaryFragment r = ReportBillingSummaryFragment.newInstance(""); r.refresh(); f = r; break; }
            case 3: { ReportEventSummaryFragment r = ReportEventSummaryFragment.newInstance(""); r.refresh(); f = r; break; }
            case 4: { ReportLedgerSummaryFragment r = ReportLedgerSummaryFragment.newInstance(""); r.refresh(); f = r; break; }
            case 5: { ReportOPDConsultSummaryFragment r = ReportOPDConsultSummaryFragment.newInstance(""); r.refresh(); f = r; break; }
            case 6: { ReportOPDMedicineSummaryFragment r = ReportOPDMedicineSummaryFragment.newInstance(""); r.refresh(); f = r; break; }
            case 7: { ReportPharmaSummaryFragment r = ReportPharmaSummaryFragment.newInstance(""); r.refresh(); f = r; break; }
            // Reached for position 8; the list is keyed by the MED_REPORTS module and the current
            // date.
            default: f = genPatientListViewFragment.newInstance("MED_REPORTS", new Date());
        }
        show(f);
    }

    /** A patient picked in the medical-reports list: recordId holds the stored report's JSON. */
    @Override
    public void onGenPatSelected(String module, String patId, String recordId, Date date) {
        // The detail view is built from recordId alone; it replaces the patient list in the
        // container and is pushed on the back stack like any report.
        show(PatMedReportDetailView.newInstance(recordId));
    }

    private void show(Fragment f) {
        // replace drops whatever fragment the container holds, and addToBackStack uses the same
        // name on every call, so every tab change adds one entry.
        getSupportFragmentManager().beginTransaction().replace(R.id.reportContainer, f)
                .addToBackStack("HOSP_REPORTS").commit();
    }

    @Override
    public void onBackPressed() {
        // super pops the top back-stack entry, or finishes when the stack is empty, and finish
        // then closes the activity, so one press always leaves the reports screen.
        super.onBackPressed();
        finish();
    }
}
