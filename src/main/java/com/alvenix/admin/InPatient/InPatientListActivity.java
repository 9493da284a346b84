/*
 * Builds eleven fixed tabs over six containers and keeps one admission selected. A patient pick
 * sets mRecordId and mPatId, gives the admission a fresh case-sheet and drug-list pair with their
 * template searches, reloads its PHR and jumps to the rooms tab. Every tab but the first refuses
 * to open without that selection. onCreate starts background syncs of staff, billing, vital and
 * PHR templates and the admissions list. The menu saves the written case sheet and drugs as a PHR
 * entry, printing it when it is a discharge summary.
 */
package com.alvenix.admin.InPatient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alvenix.admin.BillingSystem.billsViewFragment;
import com.alvenix.admin.InPatient.engine.HRMS;
import com.alvenix.admin.InPatient.engine.IPPHRData;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.InPatient.engine.manage.IPUtils;
import com.alvenix.admin.InPatient.engine.phr.DrugDuration;
import com.alvenix.admin.InPatient.engine.phr.DrugFrequency;
import com.alvenix.admin.InPatient.engine.phr.DrugRef;
import com.alvenix.admin.InPatient.engine.phr.DrugSyncService;
import com.alvenix.admin.InPatient.engine.phr.IPPhrManager;
import com.alvenix.admin.InPatient.engine.phr.PrescriptionConfig;
import com.alvenix.admin.InPatient.engine.print.IPPrintBuilder;
import com.alvenix.admin.InPatient.insurance.addInsuranceTaskFragment;
import com.alvenix.admin.InPatient.insurance.viewInsuranceTaskListFragment;
import com.alvenix.admin.InPatient.manage.IPAdmissionActivity;
import com.alvenix.admin.InPatient.manage.IPManageRoomListAdapter;
import com.alvenix.admin.InPatient.manage.serviceFragment;
import com.alvenix.admin.InPatient.manage.staffFragment;
import com.alvenix.admin.InPatient.phr.DrugDurationDialog;
import com.alvenix.admin.InPatient.phr.DrugFrequencyDialog;
import com.alvenix.admin.InPatient.phr.caseSheet.SearchOBSFragment;
import com.alvenix.admin.InPatient.phr.caseSheet.phrObsFragment;
import com.alvenix.admin.InPatient.phr.drugs.SearchDrugFragment;
import com.alvenix.admin.InPatient.phr.drugs.phrDrugListFragment;
import com.alvenix.admin.InPatient.phr.labTest.IPDLabTestDetailsFragment;
import com.alvenix.admin.InPatient.phr.labTest.IPDLabTestListFragment;
import com.alvenix.admin.InPatient.phr.patLabTestFragment;
import com.alvenix.admin.InPatient.phr.phrViewHistoryFragment;
import com.alvenix.admin.InPatient.phr.phrVitalFragment;
import com.alvenix.admin.LabSystem.HospLabSystemActivity;
import com.alvenix.admin.R;
import com.alvenix.admin.common.genPatientListViewFragment;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DrugDetails;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.vitals.vitalUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the in-patient screens: the list of admissions, and for the chosen one its rooms,
 * services, staff, insurance requests, bills, case sheet and drugs (written into its PHR), vitals,
 * PHR history and lab tests. The patient list stores the chosen patient in LocalStorage; the
 * admission's record id is kept here for the other tabs.
 */
public class InPatientListActivity extends AppCompatActivity
        implements genPatientListViewFragment.OnGenPatSelectListener, addInsuranceTaskFragment.OnInsAddTaskListener,
        SearchOBSFragment.OnOBSSearchedListener, SearchDrugFragment.OnDrugSearchedListener,
        phrDrugListFragment.OnDrugEditSelectedListener, IPDLabTestListFragment.LabTestListFragmentListener {

    private TabLayout mainTab;
    private View patListContainer;
    private View roomsView;
    private View detailContainer;
    private View sideContainer;
    private View caseSheetView;
    private View drugsView;
    /**
     * Null until a patient is picked; showTab, the add-room button and the menu all depend on it.
     */
    private String mRecordId;
    private String mPatId;
    /**
     * Both are recreated on each patient pick and stay null before the first one; the search
     * callbacks, the schedule editor and addPhrEntry write into whichever pair is current.
     */
    private phrObsFragment mObsFragment;
    private phrDrugListFragment mDrugListFragment;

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
                // Each staff entry returned is added to IPPatientDb one by one; an error leaves
                // the stored list as it was.
                for (HRMS staff : (List<HRMS>) response) {
                    IPPatientDb.getInstance().addHRMSStaff(staff);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        IPUtils.IP_GetBillingData(this);
        // The hospital's vital templates the vitals dialog lists, when none are stored.
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        // Fetched only when nothing is stored for this hospital, and with no callback, so nothing
        // here waits for it.
        if (PatientDb.getInstance().getVitalTemplate(hospId).isEmpty())
            vitalUtils.getVitalTemplatesFromServer(hospId, null);
        // The PHR templates: drugs, case sheets, frequencies and durations.
        for (String action : new String[]{DrugSyncService.GET_DRUGS, DrugSyncService.GET_CS,
                DrugSyncService.GET_FREQUENCIES, DrugSyncService.GET_DURATIONS}) {
            // One service start per action, four in all, each carrying its action in the action
            // extra.
            startService(new Intent(this, DrugSyncService.class).putExtra("action", action));
        }
        IPUtils.getHospAllReservationList(this, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                // The list is rebuilt only if the patients tab is still selected, so a late sync
                // does not pull the user off another tab.
                if (mainTab.getSelectedTabPosition() == 0)
                    configPatientList();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A failed admissions sync only shows a toast and leaves the current pane as it
                // is.
                Toast.makeText(InPatientListActivity.this, "Error syncing in-patients " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    void initMainTab() {
        mainTab = (TabLayout) findViewById(R.id.maintabs);
        // Tab order fixes the positions showTab switches on: 0 is PATIENTS and 10 is LAB TESTS.
        for (String tab : new String[]{"PATIENTS", "ROOMS", "SERVICES", "STAFF", "INSURANCE", "BILLS",
                "CASE SHEET", "DRUGS", "VITALS", "HISTORY", "LAB TESTS"}) {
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
                // Tapping the selected tab again rebuilds its pane with a new fragment.
                onTabSelected(tab);
            }
        });
        patListContainer = findViewById(R.id.ipPatListContainer);
        roomsView = findViewById(R.id.ipRoomsView);
        detailContainer = findViewById(R.id.ipDetailContainer);
        sideContainer = findViewById(R.id.ipSideContainer);
        caseSheetView = findViewById(R.id.ipCaseSheetView);
        drugsView = findViewById(R.id.ipDrugsView);
        findViewById(R.id.ipAddRoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current record id, which is still null if no patient has been picked.
                startActivity(new Intent(InPatientListActivity.this, IPAdmissionActivity.class).putExtra("RECORD_ID", mRecordId));
            }
        });
    }

    /**
     * Each tab's setup hides all six containers first; configSide alone does not, so the side pane
     * appears beside the detail pane shown just before it.
     */
    void disableAllTabs() {
        patListContainer.setVisibility(View.GONE);
        roomsView.setVisibility(View.GONE);
        detailContainer.setVisibility(View.GONE);
        sideContainer.setVisibility(View.GONE);
        caseSheetView.setVisibility(View.GONE);
        drugsView.setVisibility(View.GONE);
    }

    void showTab(int position) {
        if (position == 0) {
            configPatientList();
            return;
        }
        // Without a picked admission, any other tab falls back to the patient list with a toast,
        // while the tab bar keeps the tapped tab selected.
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
            case 6:
                // The case sheet and drugs are prebuilt at the patient pick and only shown here,
                // so their text survives tab switches until the next pick or a saved entry.
                disableAllTabs();
                caseSheetView.setVisibility(View.VISIBLE);
                break;
            case 7:
                disableAllTabs();
                drugsView.setVisibility(View.VISIBLE);
                break;
            case 8:
                configDetail(phrVitalFragment.newInstance(mRecordId));
                break;
            case 9:
                configDetail(phrViewHistoryFragment.newInstance(mRecordId));
                break;
            case 10:
                // The test list fills the detail pane and the patient's tests the side pane, which
                // onLabTestItemSelected later replaces with one test's details.
                configDetail(IPDLabTestListFragment.newInstance(mRecordId));
                configSide(patLabTestFragment.newInstance(mRecordId));
                break;
        }
    }

    void configPatientList() {
        disableAllTabs();
        patListContainer.setVisibility(View.VISIBLE);
        // A new list fragment each time, for the IPD_VIEW module and today's date.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ipPatListContainer, genPatientListViewFragment.newInstance("IPD_VIEW", new Date())).commit();
    }

    void configRooms() {
        disableAllTabs();
        roomsView.setVisibility(View.VISIBLE);
        IPManageRoomListAdapter adapter = new IPManageRoomListAdapter(this);
        // Room data comes from the admission stored in IPPatientDb under the record id and goes
        // into a new adapter on each call.
        adapter.setData(mRecordId, IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getRoomInfo());
        ((ListView) findViewById(R.id.ipRoomList)).setAdapter(adapter);
    }

    void configDetail(Fragment fragment) {
        disableAllTabs();
        detailContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.ipDetailContainer, fragment).commit();
    }

    /** A second pane below the detail one. */
    void configSide(Fragment fragment) {
        sideContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.ipSideContainer, fragment).commit();
    }

    void configInsurance() {
        // The detail pane holds the add form and the side pane the task list; onInsTaskAdded
        // rebuilds both so the new task appears.
        configDetail(addInsuranceTaskFragment.newInstance(mRecordId));
        configSide(viewInsuranceTaskListFragment.newInstance(mRecordId));
    }

    /**
     * A new admission gets an empty case sheet and drug list with their template searches, and
     * its PHR is loaded.
     */
    @Override
    public void onGenPatSelected(String mod, String patId, String recId, Date date) {
        mRecordId = recId;
        mPatId = patId;
        // Replacing both fragments drops any unsaved observation and drugs written for the
        // previous patient.
        mObsFragment = phrObsFragment.newInstance(recId, "");
        mDrugListFragment = phrDrugListFragment.newInstance(null, "IPD");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ipObsContainer, mObsFragment)
                .replace(R.id.ipObsSearchContainer, SearchOBSFragment.newInstance("", "IPD", ""))
                .replace(R.id.ipDrugListContainer, mDrugListFragment)
                .replace(R.id.ipDrugSearchContainer, SearchDrugFragment.newInstance("", "IPD")).commit();
        syncPhr();
        // Selecting tab 1 fires the tab listener, as selected or reselected, which shows the rooms
        // through showTab.
        mainTab.getTabAt(1).select();
    }

    /** Reloads the admission's PHR into IPPatientDb; an open history is redrawn. */
    void syncPhr() {
        // The record id is captured so a reply arriving after another patient was picked does not
        // redraw that patient's history.
        final String recordId = mRecordId;
        IPManager.getInstance().IP_getIPPHRDataForPatient(recordId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.ipDetailContainer);
                // Only an open history pane is redrawn.
                if (shown instanceof phrViewHistoryFragment && recordId.equals(mRecordId))
                    ((phrViewHistoryFragment) shown).refreshView();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(InPatientListActivity.this, "Error loading the PHR " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A case-sheet template picked: it is added to the observation being written. */
    @Override
    public void onOBSSearchResult(String obs, String module) {
        String current = mObsFragment.getObservation();
        // A picked template is appended on a new line, so Fever plus Cough gives Fever, a line
        // break, then Cough; an empty or null observation takes the template alone.
        mObsFragment.setObservation(current == null || current.isEmpty() ? obs : current + "\n" + obs);
    }

    /** A drug template picked: its drugs join the drug list. */
    @Override
    public void onDrugSearchResult(DrugRef refDrug, String moduleName) {
        // All drugs of the template are added at once.
        mDrugListFragment.addDrug(refDrug.getDrugs());
    }

    /**
     * A drug's schedule is set from a frequency and then a duration, each picked from the
     * prescription lists, which the hospital's stored templates join; {Custom} defines a new one,
     * which joins the lists and, when ticked to keep, the hospital's templates.
     */
    @Override
    public void onDrugScheduleEditRequest(final DrugDetails drug, String moduleName) {
        final PrescriptionConfig config = LocalStorage.getInstance().getPrescriptionConfig();
        // One schedule is filled across both dialogs: a frequency here, then a duration in
        // pickDuration.
        final DrugDetails.Schedule schedule = new DrugDetails.Schedule();
        Map<String, Parcelable> stored = new HashMap<>();
        // Each stored frequency is added to the configured list and kept by name, so the
        // long-press handler can tell which entries are deletable templates.
        for (DrugFrequency frequency : IPPatientDb.getInstance().getFrequencies()) {
            config.addDrugSchedule(frequency.getName());
            stored.put(frequency.getName(), frequency);
        }
        // The list offered is the configured one, now holding the stored frequencies too; a click
        // indexes this same list.
        final List<String> frequencies = config.getListDrugDaySchedule();
        AlertDialog picker = new AlertDialog.Builder(this).setTitle("Frequency of " + drug.getName())
                .setItems(frequencies.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A listed entry sets only the frequency name; {Custom} opens the
                        // frequency dialog, whose result also sets the daily and total counts,
                        // cast to int.
                        if (!frequencies.get(which).equals("{Custom}")) {
                            schedule.setFrequency(frequencies.get(which));
                            pickDuration(drug, schedule, config);
                            return;
                        }
                        DrugFrequencyDialog.show(InPatientListActivity.this, "Frequency of " + drug.getName(), true, new DrugFrequencyDialog.OnFrequencyAddListener() {
                            @Override
                            public void onFrequencyAdd(DrugFrequency frequency, boolean isAlways) {
                                schedule.setFrequency(frequency.getName());
                                schedule.setDailyCount((int) frequency.getDailyCount());
                                schedule.setTotalCount((int) frequency.getTotalCount());
                                config.addDrugSchedule(frequency.getName());
                                // Saved so the custom frequency stays in the local list; ticking
                                // isAlways also sends it to the hospital's templates through
                                // DrugSyncService.
                                LocalStorage.getInstance().setPresConfig(config);
                                if (isAlways)
                                    startService(new Intent(InPatientListActivity.this, DrugSyncService.class)
                                            .putExtra("action", DrugSyncService.ADD_FREQUENCY).putExtra(DrugSyncService.DRUG_FREQUENCY, frequency));
                                pickDuration(drug, schedule, config);
                            }

                            // Cancelling ends the edit, and the drug keeps its previous schedule.
                            @Override
                            public void onCancelled() {
                            }
                        });
                    }
                }).show();
        // The long-press handler is attached after show, once the dialog's list view exists.
        deleteOnLongPress(picker, frequencies, stored, config, DrugSyncService.DELETE_FREQUENCY, DrugSyncService.DRUG_FREQUENCY);
    }

    void pickDuration(final DrugDetails drug, final DrugDetails.Schedule schedule, final PrescriptionConfig config) {
        Map<String, Parcelable> stored = new HashMap<>();
        // Stored durations join the configured day list and the name map in the same way as
        // frequencies.
        for (DrugDuration duration : IPPatientDb.getInstance().getDurations()) {
            config.addDrugDays(duration.getName());
            stored.put(duration.getName(), duration);
        }
        final List<String> durations = config.getDrugDays();
        AlertDialog picker = new AlertDialog.Builder(this).setTitle("Duration of " + drug.getName())
                .setItems(durations.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A listed entry sets only the duration name; a custom one also sets its
                        // day count and goes through the same save and optional template upload.
                        if (!durations.get(which).equals("{Custom}")) {
                            schedule.setDuration(durations.get(which));
                            setSchedule(drug, schedule);
                            return;
                        }
                        DrugDurationDialog.show(InPatientListActivity.this, "Duration of " + drug.getName(), new DrugDurationDialog.OnDurationAddListener() {
                            @Override
                            public void onDurationAdded(DrugDuration duration, boolean alwaysRef) {
                                schedule.setDuration(duration.getName());
                                schedule.setDays(duration.getDays());
                                config.addDrugDays(duration.getName());
                                LocalStorage.getInstance().setPresConfig(config);
                                if (alwaysRef)
                                    startService(new Intent(InPatientListActivity.this, DrugSyncService.class)
                                            .putExtra("action", DrugSyncService.ADD_DURATION).putExtra(DrugSyncService.DRUG_DURATION, duration));
                                setSchedule(drug, schedule);
                            }

                            // Cancelling leaves the drug's schedule unchanged even though a
                            // frequency was chosen, since setSchedule is never reached.
                            @Override
                            public void onCancelled() {
                            }
                        });
                    }
                }).show();
        deleteOnLongPress(picker, durations, stored, config, DrugSyncService.DELETE_DURATION, DrugSyncService.DRUG_DURATION);
    }

    /**
     * A long press on a listed entry that is one of the hospital's stored templates deletes that
     * template and takes it off the list.
     */
    void deleteOnLongPress(final AlertDialog picker, final List<String> names, final Map<String, Parcelable> stored,
                           final PrescriptionConfig config, final String action, final String extra) {
        picker.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Names with no stored template return false, which leaves the press unconsumed.
                Parcelable entry = stored.get(names.get(position));
                if (entry == null)
                    return false;
                // The deletion is sent through DrugSyncService with the stored object under the
                // given extra key; the entry is then removed from the dialog's names and the
                // config is saved.
                startService(new Intent(InPatientListActivity.this, DrugSyncService.class).putExtra("action", action).putExtra(extra, entry));
                Toast.makeText(InPatientListActivity.this, "Deleted " + names.remove(position), Toast.LENGTH_LONG).show();
                LocalStorage.getInstance().setPresConfig(config);
                // The picker closes, so the drug being edited gets no new schedule from this
                // press.
                picker.dismiss();
                return true;
            }
        });
    }

    void setSchedule(DrugDetails drug, DrugDetails.Schedule schedule) {
        // Any earlier schedules are replaced by a list holding this single one.
        List<DrugDetails.Schedule> schedules = new ArrayList<>();
        schedules.add(schedule);
        drug.setSchedule(schedules);
        // Passing the fragment its own list back redraws it with the new schedule.
        mDrugListFragment.setDrugList(mDrugListFragment.getDrugList());
    }

    @Override
    public void onLabTestItemSelected(String labtests) {
        // The chosen test's details replace the patient's test list in the side pane.
        configSide(IPDLabTestDetailsFragment.newInstance(labtests, mRecordId));
    }

    /** Tests are requested in the lab screen, for the patient stored in LocalStorage. */
    @Override
    public void onAddNewTestRequest() {
        startActivity(new Intent(this, HospLabSystemActivity.class));
    }

    /**
     * The observation and drugs written become a PHR entry of the admission (a discharge summary
     * when asked); the case sheet and drug list are then cleared and the PHR reloaded.
     */
    void addPhrEntry(final boolean dischargeSummary) {
        IPPHRData.IPPHR phr = new IPPHRData.IPPHR();
        // The entry is stamped with the current time and the logged-in nurse's id.
        phr.setEtime(new Date());
        phr.setDischargeSummary(dischargeSummary);
        phr.setStaffID(LocalStorage.getInstance().getNurse().getNurId());
        phr.setObservations(mObsFragment.getObservation());
        // A copy of the list, so resetting the drug list after success does not empty the entry
        // just sent.
        phr.setDrugs(new ArrayList<>(mDrugListFragment.getDrugList()));
        // A final alias for use inside the callback.
        final IPPHRData.IPPHR sent = phr;
        IPPhrManager.getInstance().IP_addNewPhrEntry(mRecordId, phr, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Toast.makeText(InPatientListActivity.this, "Added to the PHR", Toast.LENGTH_LONG).show();
                // Printing happens only after the server accepts the entry.
                if (dischargeSummary)
                    printDischargeSummary(sent);
                // Clearing only on success leaves the inputs in place for a retry after an error.
                mObsFragment.resetObserv();
                mDrugListFragment.resetDrugList();
                syncPhr();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(InPatientListActivity.this, "Error adding to the PHR " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    void printDischargeSummary(IPPHRData.IPPHR summary) {
        // The admission comes from IPPatientDb by record id and the patient's details from
        // PatientDb by its patient id; the entry's time is printed as the discharge time and its
        // observations as the summary.
        InPatientAppointment ipa = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);
        String html = new IPPrintBuilder(this)
                .setPatient(PatientDb.getInstance().getPatientDetail(ipa.getPatId()))
                .setDoctor(ipa.getPrimaryDoctor())
                .setAdmissionDate(ipa.getAdmissionDate())
                .setDischarge(summary.getEtime())
                .setDischargeSummary(summary.getObservations())
                .setDrugList(summary.getDrugs())
                .DischargeSummaryHTML();
        // The built HTML goes straight to HTMLPrinter.
        new HTMLPrinter(this).print(html);
    }

    @Override
    public void onInsTaskAdded() {
        // Rebuilding both insurance panes shows the task just added in the list.
        configInsurance();
    }

    /** Set on the way back to the screen; its tab is shown again once the fragments have started. */
    private boolean mRestarted;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Not reset afterwards, so every later start of this instance shows the selected tab
        // again.
        mRestarted = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from an admission or a room allocation: show the stored state again.
        if (mRestarted) {
            showTab(mainTab.getSelectedTabPosition());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inpatient, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.newAdmission) {
            // A new admission is opened without a record id.
            startActivity(new Intent(this, IPAdmissionActivity.class));
            return true;
        }
        // Saving and printing share addPhrEntry; only printDischarge marks the entry as a
        // discharge summary, and both need a picked admission.
        if (item.getItemId() == R.id.savePhr || item.getItemId() == R.id.printDischarge) {
            if (mRecordId == null) {
                Toast.makeText(this, "Select an in-patient", Toast.LENGTH_LONG).show();
            } else {
                addPhrEntry(item.getItemId() == R.id.printDischarge);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
