/*
 * Runs the lab screen: one toolbar, a row of eight main tabs and two sub-tab rows it builds, plus
 * many container views that fragments are swapped into according to the tab or list item chosen.
 * Most screen changes follow one pattern: disableAllTabs hides every container, the configure
 * method shows the panes it needs, and a fragment transaction replaces the fragment in one
 * container. Fragments report back through the listener methods implemented here, which store the
 * chosen patient, record and date and open the next step, such as due bills, then payment, then
 * the paid-bill list. The mModule string carries the current billing or report mode between those
 * callbacks. On tablets a list pane usually stays visible beside its detail pane, while on phones
 * only one of them is shown.
 */
package com.alvenix.admin.LabSystem;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alvenix.admin.BillingSystem.HospBilling;
import com.alvenix.admin.BillingSystem.billsDueFragment;
import com.alvenix.admin.BillingSystem.billsPaymentFragment;
import com.alvenix.admin.BillingSystem.billsViewFragment;
import com.alvenix.admin.InPatient.engine.manage.IPUtils;
import com.alvenix.admin.InPatient.phr.caseSheet.SearchOBSFragment;
import com.alvenix.admin.LabSystem.PatTests.LabPatWithTestListFragment;
import com.alvenix.admin.LabSystem.PatTests.LabPatientwiseTestListFragment;
import com.alvenix.admin.LabSystem.PatTests.LabTestEditFragment;
import com.alvenix.admin.LabSystem.PatTests.SpecialCategoryTestEditFragment;
import com.alvenix.admin.LabSystem.PatTests.labTestDetailedViewFragment;
import com.alvenix.admin.LabSystem.PatTests.labTestListFragment;
import com.alvenix.admin.LabSystem.Template.LabTestTemplateEditFragment;
import com.alvenix.admin.LabSystem.Template.labTestTemplateListFragment;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.ReportSystem.LAB.ReportLABPATwiseSummaryFragment;
import com.alvenix.admin.ReportSystem.LAB.ReportLABPendingPaymentFragment;
import com.alvenix.admin.ReportSystem.LAB.ReportLABTestwiseSummaryFragment;
import com.alvenix.admin.ReportSystem.LAB.ReportLabBillingwiseFragment;
import com.alvenix.admin.common.genPatientListViewFragment;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.LabTestRef;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Each implemented interface is a callback that a hosted fragment uses to hand a selection, a
 * search result or a finished save back here, so this activity decides which pane comes next.
 */
public class HospLabSystemActivity extends AppCompatActivity
        implements genPatientListViewFragment.OnGenPatSelectListener,
        labTestListFragment.OnTestsSelectListener,
        LabPatWithTestListFragment.OnEditLabTestListener,
        SpecialCategoryTestEditFragment.OnLabSpecialCategoryTestSaveListener,
        LabTestEditFragment.OnLabTestSaveListener, billsDueFragment.OnBillsSelectListener,
        billsPaymentFragment.OnPaymentCompletionListener,
        labTestTemplateListFragment.OnTemplateAddListener, LabTestTemplateEditFragment.OnLabTemplateSaveListener,
        SearchOBSFragment.OnOBSSearchedListener

{
    private Toolbar toolbar;
    /**
     * Eight tabs at positions 0 to 7 (ADD, EDIT, VIEW, BILL PAYMENT, BILL VIEW, REPORTS-PAYMENT,
     * PAT REPORT, TEMPLATE). Configure methods select positions 1 to 4 by number, so reordering
     * the tabs in initMainTab changes which screen those calls land on.
     */
    private TabLayout mainTab;
    /**
     * Report sub tabs at positions 0 to 3, and the ADD screen's sub tabs (0 for today's OPD
     * patients, 1 for all patients). Both rows are hidden by disableAllTabs and shown again only
     * by the screens that use them.
     */
    private TabLayout labReportsubTab,labtestaddsubtab;
    /**
     * Starts as null; disableAllTabs checks it before hiding it, unlike the other tab rows.
     */
    private TabLayout labEquipmentsubTab = null;

    /**
     * Container views that the configure methods show and hide. Each is also the target id of a
     * fragment replace, and disableAllTabs must hide every one of them so only the panes of the
     * current screen stay visible.
     */
    private View labAllPatientListContainer, labChooseTestListContainer, labEditTestContainer;
    private View labTestOptedPatientListContainer, labViewTodaysPatientListContainer, labTestDetailedViewContainer;
    private View labsBillPatListContainer,labsBillDueItemListContainer,labsBillsPaymentItemListContainer, labsBillsPaymentDeatilsViewContainer;
    private View labReportsPatientListContainer, labReportsTestListContainer,labReportsBillingListContainer,labPendingPaymentListContainer;
    private billsViewFragment labsBillsPaymentDeatilsViewFragment;
    private View labAllPatientListContainerForTestReport, labPatsCompleteTestListContainer;
    private View labEquipBookingContainer, labEquipCalendarContainer,labEquipAddCalendarContainer,
            labEquipPatientListContainer;
    private View labTemplateListContainer, labTemplateEditContainer;
    private View mSearchSpecialCatOBSContainer;

    private View labtestAddOPDContainer;


    private labTestListFragment mlabTestLisFragment;

    private labTestDetailedViewFragment mlabTestDetailedViewFragment;
    private billsDueFragment mlabsBillsDueFragment;
    private genPatientListViewFragment mlabsBillindPatientListFragment;
    private labTestTemplateListFragment mlabTestTemplateListFragment;
    private genPatientListViewFragment mlabAllPatientLisFragmentForTestReport;
    private LabPatientwiseTestListFragment mLabPatientwiseTestListFragment;
    private LabTestTemplateEditFragment mLabTestTemplateEditFragment;

    private Menu mMenu;
    /**
     * Used only to format the selected date in a debug log line, as two-digit day, month and year
     * separated by slashes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");


    /**
     * labSpecialCatEditFragment is read again by onOBSSearchResult, so it must hold the
     * special-category editor that asked for the search.
     */
    private LabPatWithTestListFragment labTestOptedPatientListFragment;
    private LabTestEditFragment labEditFragment;
    private SpecialCategoryTestEditFragment labSpecialCatEditFragment;

    /**
     * mRecordId, mPatId and mDateSelected are set together by onGenPatSelected and read later by
     * the payment, bill view and patient-wise test screens, so they describe the last patient
     * picked in any list. mModule is set separately, by configureLabPatientListTab and
     * configureLABReportTab, and selects the branch the billing callbacks take.
     */
    private String mRecordId, mPatId, mModule = null;
    private Date mDateSelected;


    /**
     * Patient list fragments, one per list container. Each is created with a module string that
     * onGenPatSelected later switches on.
     */
    private genPatientListViewFragment labAllPatientLisFragment,labOPDPatientLisFragment, labViewTodaysPatientListFragment,labEquipPatientLisFragment;

    private billsPaymentFragment labsBillsPaymentItemList;

    private ReportLabBillingwiseFragment mReportLabBillingwiseFragment;

    private ReportLABPATwiseSummaryFragment mReportLabPatientFragment;
    private ReportLABTestwiseSummaryFragment mReportLabTestwiseFragment;
    private ReportLABPendingPaymentFragment mReportLABPendingPaymentFragment;

    private SearchOBSFragment mSearchSpecialCatOBSFragment;

    /**
     * Rebuilds the template list screen after a template is saved, which also empties the editor
     * pane, so the list is recreated once the save is done.
     */
    public void onLabTemplateUpdated(LabTestRef mSelectedTemplate)
    {
        configureLabTemplateList();
    }

    /**
     * Hides every pane and shows only the search pane. The code LAB_SPECIAL_CATEGORY given to the
     * search fragment is the transaction code that onOBSSearchResult switches on to send the
     * result back to the special-category editor, whose fragment stays in its hidden container
     * meanwhile.
     */
    public void onLabSpecialCategoryTestSearchRequested(String searchText)
    {
        disableAllTabs();
        mSearchSpecialCatOBSContainer.setVisibility(View.VISIBLE);
        mSearchSpecialCatOBSFragment = SearchOBSFragment.newInstance("","LAB_SPECIAL_CATEGORY",
                searchText);
        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.mSearchSpecialCatOBSContainer, mSearchSpecialCatOBSFragment)
                .addToBackStack("HOSP_REPORTS");
        trnx.commit();
    }


    /**
     * Receives the observation picked in the search pane and the transaction code given when the
     * search was opened. The search pane is hidden first for every code; for codes other than
     * LAB_SPECIAL_CATEGORY nothing else is shown.
     */
    public void onOBSSearchResult(String observation, String mTransactionCode)
    {
        mSearchSpecialCatOBSContainer.setVisibility(View.GONE);

        switch(mTransactionCode)
        {
            case "LAB_SPECIAL_CATEGORY":
            {
                disableAllTabs();
                // The EDIT tab is selected before the panes are shown. If it was not current,
                // selecting it runs the main tab listener, which rebuilds the EDIT list screen and
                // empties the editor pane; the visibility set on the following lines then
                // overrides that.
                mainTab.getTabAt(1).select();
                labEditTestContainer.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.isTablet))
                    labTestOptedPatientListContainer.setVisibility(View.VISIBLE);
                else
                    labTestOptedPatientListContainer.setVisibility(View.GONE);
                // Appends rather than replaces: the picked observation goes on a new line after
                // the current text, so existing text A and a picked B become A and B on two lines.
                // Needs configurePatTestEdit to have created labSpecialCatEditFragment already.
                String resObs = labSpecialCatEditFragment.getObservation()+"\n"+observation;
                labSpecialCatEditFragment.setObservation(resObs);
            }
            break;

            default:
                break;
        }
    }


    /**
     * Opens the template editor on a new template with empty reference and test names and only the
     * category filled in, taken from the suggestion the list passes.
     */
    public void addNewTemplate(String pSuggestedCategory)
    {
        LabTestRef mTemplate = new LabTestRef();
        mTemplate.setRefName("");
        mTemplate.setTestName("");
        mTemplate.setCategory(pSuggestedCategory);
        configureTemplateEdit(mTemplate);
    }

    public void onTemplateSelected(LabTestRef mSelectedTemplate)
    {
        configureTemplateEdit(mSelectedTemplate);
    }

    /**
     * Hides the editor pane without rebuilding anything. On tablets INVISIBLE keeps the pane's
     * space in the layout so the list beside it keeps its place; on phones GONE frees the space.
     */
    public void closeEdit()
    {
        if(getResources().getBoolean(R.bool.isTablet))
            labEditTestContainer.setVisibility(View.INVISIBLE);
        else
            labEditTestContainer.setVisibility(View.GONE);
    }

    /**
     * Both editor save callbacks only close the editor; the list beside it is not rebuilt.
     */
    public void onLabSpecialCategoryTestUpdated(PatientLabTestRef mRef)
    {
        closeEdit();
    }


    public void onLabTestUpdated()
    {
        closeEdit();
    }

    /**
     * After tests are chosen for a patient, the screen moves to the EDIT tab's list of patients
     * with opted tests.
     */
    public void onTestsSaved()
    {
        configurelabTestOptedPatientListFragment();
    }

    /**
     * configurePatTestEdit picks the editor by the test's category.
     */
    public void onEditLabTest(PatientLabTestRef mPatTestRef)
    {
        configurePatTestEdit(mPatTestRef);
    }

    /*
     *   All Patient List Interfaces
     */


    public void onGenPatSelected(String mSelectedModule,String pPatId, String pRecordId, Date pDate)
    {
        // The patient, record and date are stored before the switch so screens opened later, such
        // as payment and patient-wise tests, can read them from fields. Each case matches a module
        // string that a method here passes to genPatientListViewFragment.newInstance, so the list
        // a patient was picked from decides the next screen. Unknown modules only store the
        // fields.
        mRecordId       = pRecordId;
        mPatId          = pPatId;
        mDateSelected   = pDate;
        switch (mSelectedModule)
        {
            case "GEN_VIEW":
                // Both ADD lists open the test chooser; the second argument tells
                // configureChooseTestListFragment which list pane to keep beside the chooser on
                // tablets.
                configureChooseTestListFragment(pPatId,"GEN");
                break;

            case "OPD_PATIENTS_FOR_LAB":
                configureChooseTestListFragment(pPatId,"OPD");
                break;

            case "LAB_ALL_FOR_A_GIVEN_DAY_VIEW":
                configureTestListDetailsFragment(pPatId,pDate);
                break;

            case "LAB_PAYMENT":
                // Lab tests are requested from the server again, then the due-bill pane opens for
                // the record and patient just stored.
                Utils.getLabTestsForHospitalServer(this);
                configureLabDueTab(mSelectedModule,mPatId, pRecordId,pDate);

                LogUtils.d("DevLog22", "Module:"+mSelectedModule+" PatId:"+mPatId
                +" recordId:"+pRecordId+" Date:"+ Utils.sdfformat(sdf,pDate));
                break;

            case "LAB_VIEW":
                // Opens the paid bill details for the record and patient just stored in the
                // fields.
                configurelabsBillDetailsViewFragment();
                LogUtils.d("devLogx","configureGENViewPaidListTab called "+mSelectedModule);
                break;

            case "LAB_EQUIP_BOOKING":
                configureLabEquipmentBookingScreen();
                break;


            case "PAT_COMPLETE_REPORT":
                // Reads mPatId, stored above, to list that patient's complete tests.
                configurePatientWiseTestsTab();
                break;

            default:
                break;
        }
    }

    /**
     * Moves from the due list to the payment pane with the items chosen and the biller. Only
     * LAB_PAYMENT mode does this, so once a report screen has set mModule to LAB, a bill selection
     * leads nowhere.
     */
    public void onDueBillsSelected(List<HospBilling.HospBillItem> selectedItems, Hospital.Staff mBiller)
    {
        switch (mModule)
        {
            case "LAB_PAYMENT":
                configurelabsPaymentTab(selectedItems,mBiller);
                break;
        }
    }

    /**
     * After a payment, billing data is fetched again whatever the mode. In LAB_PAYMENT mode lab
     * tests are also reloaded and the screen switches to the BILL VIEW patient list.
     */
    public void onBillsPaidCompletion()
    {
        IPUtils.IP_GetBillingData(this);
        switch (mModule)
        {
            case "LAB_PAYMENT":
                Utils.getLabTestsForHospitalServer(this);
                configureLabPatientListTab("VIEW");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosp_lab_system);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("LAB SYSTEM");
        // Lab tests and billing data are fetched on every start, while templates are fetched only
        // when the local Labdb holds none; the menu's template refresh forces that fetch.
        Utils.getLabTestsForHospitalServer(this);
        IPUtils.IP_GetBillingData(this);

        if (Labdb.getInstance().isLabTestTemplatesEmpty()) {
            Utils.getLabTestsTemplatesServer(this);
        }
        // The three init methods must run before any configure method, because disableAllTabs
        // touches every container they look up. configureAddTestOPDPats comes last for that reason
        // and builds the first ADD screen.
        initMainTab();
        initLabSubTab();
        initLabAddLabTestSubTab();
        configureAddTestOPDPats();

    }

    /**
     * Adds the eight main tabs before attaching the listener, so the first tab becomes selected
     * without running any configure method; the container views are looked up at the end.
     */
    void initMainTab()
    {
        mainTab = (TabLayout) findViewById(R.id.maintabs);
        mainTab.addTab(mainTab.newTab().setText("ADD"));
        mainTab.addTab(mainTab.newTab().setText("EDIT"));
        mainTab.addTab(mainTab.newTab().setText("VIEW"));
        mainTab.addTab(mainTab.newTab().setText("BILL PAYMENT"));
        mainTab.addTab(mainTab.newTab().setText("BILL VIEW"));
        mainTab.addTab(mainTab.newTab().setText("REPORTS-PAYMENT"));
        mainTab.addTab(mainTab.newTab().setText("PAT REPORT"));
        mainTab.addTab(mainTab.newTab().setText("TEMPLATE"));

        Utils.getLabTestsForHospitalServer(this);
        mainTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    int position = tab.getPosition();
                    // Lab tests are reloaded from the server on each tab change, before the chosen
                    // screen is configured.
                    Utils.getLabTestsForHospitalServer(HospLabSystemActivity.this);
                    switch (position)
                    {
                        case 0:
                            configureAddTestOPDPats();
                            // Selecting sub tab 0 makes the check in opdPatsForLab pass when the
                            // OPD fetch returns. If sub tab 1 was selected, this also fires the
                            // sub tab listener, which requests the OPD list once more.
                            labtestaddsubtab.getTabAt(0).select();
                            break;
                        case 1:
                            configurelabTestOptedPatientListFragment();
                            break;
                        case 2:
                            configurelabViewAgivenDayPatListFragment();
                            break;
                        case 3:
                            // Tabs 3 and 4 share one list screen; the mode string sets mModule and
                            // decides which detail pane is prepared.
                            configureLabPatientListTab("PAYMENT");
                            break;
                        case 4:
                            configureLabPatientListTab("VIEW");
                            break;
                        case 5:
                            configureLabReportPatientWiseTab();
                            // Also selected here because configureLabReportPatientWiseTab returns
                            // before its own selection when the access check fails; selecting a
                            // different sub tab runs that check again through the sub tab
                            // listener.
                            labReportsubTab.getTabAt(0).select();
                            break;
                        case 6:
                            configurePatViewForPatwiseTestReports();
                            break;

                        case 7:
                            configureLabTemplateList();
                            break;

                        default:
                            break;
                    }

                }

                // Unselect and reselect are ignored, so tapping the current tab again does not
                // rebuild its screen.
                @Override
                public void onTabUnselected(TabLayout.Tab tab)
                {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab)
                {
                }
            }
        );

        // Container lookups. labAllPatientListContainer is looked up again in
        // initLabAddLabTestSubTab with the same id.
        labAllPatientListContainer = findViewById(R.id.labAllPatientListContainer);
        labChooseTestListContainer = findViewById(R.id.labChooseTestListContainer);
        labEditTestContainer = findViewById(R.id.labEditTestContainer);
        mSearchSpecialCatOBSContainer = findViewById(R.id.mSearchSpecialCatOBSContainer);
        labTestOptedPatientListContainer = findViewById(R.id.labTestOptedPatientListContainer);
        labViewTodaysPatientListContainer = findViewById(R.id.labViewTodaysPatientListContainer);
        labTestDetailedViewContainer = findViewById(R.id.labTestDetailedViewContainer);
        labTemplateListContainer = findViewById(R.id.labTemplateListContainer);
        labTemplateEditContainer = findViewById(R.id.labTemplateEditContainer);

        labsBillPatListContainer = findViewById(R.id.labsBillPatListContainer);
        labsBillDueItemListContainer = findViewById(R.id.labsBillDueItemListContainer);
        labsBillsPaymentItemListContainer = findViewById(R.id.labsBillsPaymentItemListContainer);
        labsBillsPaymentDeatilsViewContainer = findViewById(R.id.labsBillsPaymentDeatilsViewContainer);
        labAllPatientListContainerForTestReport = findViewById(R.id.labAllPatientListContainerForTestReport);
        labPatsCompleteTestListContainer = findViewById(R.id.labPatsCompleteTestListContainer);


    }





    /**
     * Builds the ADD screen's sub tabs: position 0 lists OPD patients after the appointment fetch,
     * position 1 lists all patients at once. The listener is attached after both tabs exist, so
     * building the row opens no screen.
     */
    void initLabAddLabTestSubTab()
    {
        labtestaddsubtab = (TabLayout) findViewById(R.id.labtestaddsubtab);
        labtestaddsubtab.addTab(labtestaddsubtab.newTab().setText("TODAYS PATIENTS"));
        labtestaddsubtab.addTab(labtestaddsubtab.newTab().setText("ALL PATIENTS"));

        labtestaddsubtab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
                                                    {
                                                        @Override
                                                        public void onTabSelected(TabLayout.Tab tab)
                                                        {
                                                            int position = tab.getPosition();
                                                            switch (position)
                                                            {
                                                                case 0:
                                                                    configureAddTestOPDPats();
                                                                    break;

                                                                case 1:
                                                                    configureAddTestAllPats();
                                                                    break;

                                                                default:
                                                                    break;
                                                            }
                                                        }

                                                        @Override
                                                        public void onTabUnselected(TabLayout.Tab tab)
                                                        {
                                                        }

                                                        @Override
                                                        public void onTabReselected(TabLayout.Tab tab)
                                                        {
                                                        }
                                                    }
        );

        labtestAddOPDContainer = findViewById(R.id.labtestAddOPDContainer);
        labAllPatientListContainer = findViewById(R.id.labAllPatientListContainer);
    }


        /**
         * Report sub tabs, at positions 0 to 3.
         */
        void initLabSubTab()
        {
            // The listener is attached after the four tabs are added, so building the row runs no
            // report query; a report is loaded only when a sub tab is chosen or a report method
            // selects one.
            labReportsubTab = (TabLayout) findViewById(R.id.labReportsubTab);
            labReportsubTab.addTab(labReportsubTab.newTab().setText("PATIENT WISE"));
            labReportsubTab.addTab(labReportsubTab.newTab().setText("TEST WISE"));
            labReportsubTab.addTab(labReportsubTab.newTab().setText("PENDING PAYMENT"));
            labReportsubTab.addTab(labReportsubTab.newTab().setText("BILLING WISE"));

            labReportsubTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
                                                        {
                                                            @Override
                                                            public void onTabSelected(TabLayout.Tab tab)
                                                            {
                                                                int position = tab.getPosition();
                                                                switch (position)
                                                                {
                                                                    case 0:
                                                                        configureLabReportPatientWiseTab();
                                                                        break;

                                                                    case 1:
                                                                        configureLabReportsTestWiseTab();
                                                                        break;

                                                                    case 2:
                                                                        configureLabPendingPaymentTab();
                                                                        break;

                                                                    case 3:
                                                                        configureLabReportsBillingWiseTab();
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }

                                                            @Override
                                                            public void onTabUnselected(TabLayout.Tab tab)
                                                            {
                                                            }

                                                            @Override
                                                            public void onTabReselected(TabLayout.Tab tab)
                                                            {
                                                            }
                                                        }
            );

            labReportsPatientListContainer = findViewById(R.id.labReportsPatientListContainer);
            labReportsTestListContainer =  findViewById(R.id.labReportsTestListContainer);
            labReportsBillingListContainer=findViewById(R.id.labReportsBillingListContainer);
            labPendingPaymentListContainer=findViewById(R.id.labPendingPaymentListContainer);
        }


    void configureLabEquipmentReservStatusTab()
        {
            disableAllTabs();
            labEquipmentsubTab.setVisibility(View.VISIBLE);

        }


    void configureLabEquipmentPatListingBooking()
    {
        disableAllTabs();
        labEquipmentsubTab.setVisibility(View.VISIBLE);
        labEquipPatientListContainer.setVisibility(View.VISIBLE);

        labEquipPatientLisFragment  = genPatientListViewFragment.newInstance("LAB_EQUIP_BOOKING",new Date());
        FragmentManager fmgr        = getSupportFragmentManager();
        FragmentTransaction trnx    = fmgr.beginTransaction();


        trnx.replace(R.id.labEquipPatientListContainer, labEquipPatientLisFragment)
                .addToBackStack("Hosp_LabSystem");
        trnx.commit();
    }

    void configureLabEquipmentBookingScreen()
    {
        disableAllTabs();
        labEquipmentsubTab.setVisibility(View.VISIBLE);
        labEquipBookingContainer.setVisibility(View.VISIBLE);


        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();


        trnx.commit();
    }


    /**
     * Hides every container and both built sub tab rows so the caller can show only its own panes;
     * fragments stay attached inside their hidden containers. Any container added to the layout
     * must also be hidden here, or it will stay on screen across tab changes.
     */
    void disableAllTabs()
    {
        labReportsubTab.setVisibility(View.GONE);

        labtestaddsubtab.setVisibility(View.GONE);
        labtestAddOPDContainer.setVisibility(View.GONE);
        labAllPatientListContainer.setVisibility(View.GONE);
        labChooseTestListContainer.setVisibility(View.GONE);
        labEditTestContainer.setVisibility(View.GONE);
        mSearchSpecialCatOBSContainer.setVisibility(View.GONE);
        labTestOptedPatientListContainer.setVisibility(View.GONE);
        labTestDetailedViewContainer.setVisibility(View.GONE);
        labViewTodaysPatientListContainer.setVisibility(View.GONE);
        labTemplateListContainer.setVisibility(View.GONE);
        labTemplateEditContainer.setVisibility(View.GONE);

        labsBillPatListContainer.setVisibility(View.GONE);
        labsBillDueItemListContainer.setVisibility(View.GONE);
        labsBillsPaymentItemListContainer.setVisibility(View.GONE);
        labsBillsPaymentDeatilsViewContainer.setVisibility(View.GONE);

        labReportsPatientListContainer.setVisibility(View.GONE);
        labReportsTestListContainer.setVisibility(View.GONE);
        labReportsBillingListContainer.setVisibility(View.GONE);
        labPendingPaymentListContainer.setVisibility(View.GONE);

            // The equipment views are checked for null because none of the init methods looks them
            // up.
            if (labEquipmentsubTab != null)
                labEquipmentsubTab.setVisibility(View.GONE);

            if (labEquipCalendarContainer != null)
                labEquipCalendarContainer.setVisibility(View.GONE);
            if (labEquipAddCalendarContainer != null)
                labEquipAddCalendarContainer.setVisibility(View.GONE);

            if (labEquipBookingContainer != null)
                labEquipBookingContainer.setVisibility(View.GONE);
            if (labEquipPatientListContainer != null)
                labEquipPatientListContainer.setVisibility(View.GONE);

        labAllPatientListContainerForTestReport.setVisibility(View.GONE);
        labPatsCompleteTestListContainer.setVisibility(View.GONE);

    }

    /**
     * Shared first step of the four report screens: sets mModule to LAB, which the report
     * fragments receive and which also ends any billing mode.
     */
    void configureLABReportTab()
    {
        mModule = "LAB";
        disableAllTabs();
        labReportsubTab.setVisibility(View.VISIBLE);
    }


    void configureLabReportPatientWiseTab()
    {
        // Only this report checks access; on refusal the method returns before touching the title
        // or panes, so the previous screen stays.
        if(!Utils.accessCheck(this, Utils.REPORTSLAB))
            return;
        getSupportActionBar().setTitle("LAB REPORTS- PATIENT WISE");
        configureLABReportTab();
        labReportsPatientListContainer.setVisibility(View.VISIBLE);
        // Selecting sub tab 0 while another sub tab is current runs the sub tab listener, which
        // calls this method again; the nested call finds tab 0 already selected and reaches only
        // the empty reselect callback, so the recursion stops after one level.
        labReportsubTab.getTabAt(0).select();
        LogUtils.d("DevLogx","configureipdPatientListTab called");
        // Created after configureLABReportTab so that mModule is LAB here; a new fragment replaces
        // the old one on each visit.
        mReportLabPatientFragment = ReportLABPATwiseSummaryFragment.newInstance(mModule);
        mReportLabPatientFragment.refresh();

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.labReportsPatientListContainer, mReportLabPatientFragment)
                .addToBackStack("HOSP_REPORTS");
        trnx.commit();


    }

    void configureLabReportsTestWiseTab()
    {
        getSupportActionBar().setTitle("LAB REPORTS- TEST WISE");
        configureLABReportTab();
        labReportsTestListContainer.setVisibility(View.VISIBLE);
        // As in the patient-wise report, selecting sub tab 1 from another sub tab re-enters this
        // method once through the listener.
        labReportsubTab.getTabAt(1).select();
        LogUtils.d("DevLogx","configureipdPatientListTab called");
        mReportLabTestwiseFragment = ReportLABTestwiseSummaryFragment.newInstance(mModule);
        mReportLabTestwiseFragment.refresh();

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.labReportsTestListContainer, mReportLabTestwiseFragment)
                .addToBackStack("HOSP_REPORTS");
        trnx.commit();
    }


    void configureLabPendingPaymentTab()
    {
        getSupportActionBar().setTitle("LAB REPORTS- PENDING PAYMENT ");
        configureLABReportTab();
        labPendingPaymentListContainer.setVisibility(View.VISIBLE);

        labReportsubTab.getTabAt(2).select();
        LogUtils.d("DevLogx","configureipdPatientListTab called");
        mReportLABPendingPaymentFragment  = ReportLABPendingPaymentFragment.newInstance(mModule);
        mReportLABPendingPaymentFragment.refresh();

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.labPendingPaymentListContainer, mReportLABPendingPaymentFragment)
                .addToBackStack("HOSP_REPORTS");
        trnx.commit();
    }

    void configureLabReportsBillingWiseTab()
    {
        getSupportActionBar().setTitle("LAB REPORTS- BILLING WISE");
        configureLABReportTab();
        labReportsBillingListContainer.setVisibility(View.VISIBLE);

        labReportsubTab.getTabAt(3).select();
        LogUtils.d("DevLogx","configureipdPatientListTab called");
        // Unlike the other reports, this fragment is created once and reused, so its module stays
        // LAB from the first visit and refresh updates the kept instance.
        if(mReportLabBillingwiseFragment == null)
            mReportLabBillingwiseFragment = ReportLabBillingwiseFragment.newInstance(mModule);
        mReportLabBillingwiseFragment.refresh();

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.labReportsBillingListContainer, mReportLabBillingwiseFragment)
                .addToBackStack("HOSP_REPORTS");
        trnx.commit();
    }

        /**
         * On tablets the template list stays visible beside the editor; on phones the editor takes
         * the whole area.
         */
        void configureTemplateEdit(LabTestRef pRef)
        {
            disableAllTabs();
            if (!getResources().getBoolean(R.bool.isTablet))
            {
                labTemplateListContainer.setVisibility(View.GONE);
            }
            else
            {
                labTemplateListContainer.setVisibility(View.VISIBLE);
            }


            labTemplateEditContainer.setVisibility(View.VISIBLE);
            mLabTestTemplateEditFragment = LabTestTemplateEditFragment.newInstance(pRef);
            FragmentManager fmgr = getSupportFragmentManager();
            FragmentTransaction trnx = fmgr.beginTransaction();
            trnx.replace(R.id.labTemplateEditContainer, mLabTestTemplateEditFragment)
                    .addToBackStack("Hosp_LabSystem");
            trnx.commit();

        }

    /**
     * Builds the patient list shared by BILL PAYMENT and BILL VIEW, queried for the current date.
     * The switch must set mModule before the fragment is created with it; for example PAYMENT
     * gives LAB_PAYMENT, which onGenPatSelected turns into the due-bill screen. A mode other than
     * the two cases leaves mModule as it was and selects no tab.
     */
    void configureLabPatientListTab(String pMode)
    {
        disableAllTabs();
        getSupportActionBar().setTitle("LAB BILLING SYSTEM");
        Date mQryDate = new Date();

        LogUtils.d("DevLogx", "configureGENPatientListTab called");
        labsBillPatListContainer.setVisibility(View.VISIBLE);
        switch(pMode)
        {
            case "PAYMENT":
                // Keeps the main tab row in step when this screen is opened from a callback rather
                // than a tap, as onBillsPaidCompletion does with VIEW.
                mainTab.getTabAt(3).select();
                // The detail pane starts empty: INVISIBLE on tablets keeps its space beside the
                // list, GONE on phones frees it.
                if (getResources().getBoolean(R.bool.isTablet))
                    labsBillDueItemListContainer.setVisibility(View.INVISIBLE);
                else
                    labsBillDueItemListContainer.setVisibility(View.GONE);
                mModule = "LAB_PAYMENT";
                break;

            case "VIEW":
                mainTab.getTabAt(4).select();
                if (getResources().getBoolean(R.bool.isTablet))
                    labsBillsPaymentDeatilsViewContainer.setVisibility(View.INVISIBLE);
                else
                    labsBillsPaymentDeatilsViewContainer.setVisibility(View.GONE);
                mModule = "LAB_VIEW";
                break;

            default:
                break;
        }

        // refresh is called on the new fragment before the transaction attaches it.
        mlabsBillindPatientListFragment = genPatientListViewFragment.newInstance(mModule, mQryDate);
        mlabsBillindPatientListFragment.refresh();

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();


        trnx.replace(R.id.labsBillPatListContainer, mlabsBillindPatientListFragment)
                .addToBackStack("Hosp_LabSystem");
        trnx.commit();
    }




    /**
     * Needs mRecordId and mPatId from the last patient selection and a non-null biller, whose id
     * and name go into the payment fragment; the chosen items reach the fragment through refresh.
     */
    void configurelabsPaymentTab(List<HospBilling.HospBillItem> selectedItems,Hospital.Staff mBiller)
    {
        disableAllTabs();
        if (!getResources().getBoolean(R.bool.isTablet))
        {
            labsBillPatListContainer.setVisibility(View.GONE);
        }
        else
        {
            labsBillPatListContainer.setVisibility(View.VISIBLE);
        }

        labsBillsPaymentItemListContainer.setVisibility(View.VISIBLE);

        labsBillsPaymentItemList = billsPaymentFragment.newInstance(mRecordId, "LAB",mPatId,mBiller.getStaffId(),mBiller.getStaffName());

        labsBillsPaymentItemList.refresh(selectedItems);

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.labsBillsPaymentItemListContainer, labsBillsPaymentItemList)
                .addToBackStack("Hosp_LabSystem");
        trnx.commit();
    }


    /**
     * Shows the bill details of the stored record and patient; on tablets the patient list stays
     * beside them.
     */
    void configurelabsBillDetailsViewFragment()
    {
        disableAllTabs();
        if (!getResources().getBoolean(R.bool.isTablet))
        {
            labsBillPatListContainer.setVisibility(View.GONE);
        }
        else
        {
            labsBillPatListContainer.setVisibility(View.VISIBLE);
        }
        labsBillsPaymentDeatilsViewContainer.setVisibility(View.VISIBLE);

        labsBillsPaymentDeatilsViewFragment = billsViewFragment.newInstance(mRecordId,"LAB",mPatId);

        labsBillsPaymentDeatilsViewFragment.refresh(mRecordId,mPatId);

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.labsBillsPaymentDeatilsViewContainer, labsBillsPaymentDeatilsViewFragment)
                .addToBackStack("Hosp_LabSystem");
        trnx.commit();
    }


    /**
     * Recreates the template list each time, with the editor pane emptied.
     */
    void configureLabTemplateList()
    {
        disableAllTabs();

        labTemplateListContainer.setVisibility(View.VISIBLE);

        if(getResources().getBoolean(R.bool.isTablet))
            labTemplateEditContainer.setVisibility(View.INVISIBLE);
        else
            labTemplateEditContainer.setVisibility(View.GONE);

        mlabTestTemplateListFragment = labTestTemplateListFragment.newInstance();

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();


        trnx.replace(R.id.labTemplateListContainer, mlabTestTemplateListFragment)
                .addToBackStack("Hosp_LabSystem");
        trnx.commit();
    }

    /**
     * Builds the due-bill list for the chosen record and patient in LAB_PAYMENT mode. The
     * selection comes back through onDueBillsSelected, which proceeds only while mModule is still
     * LAB_PAYMENT.
     */
    void  configureLabDueTab(String pModule, String pPatId, String pRecordId, Date pDate)
    {
        disableAllTabs();

        labsBillDueItemListContainer.setVisibility(View.VISIBLE);

        if (!getResources().getBoolean(R.bool.isTablet))
            labsBillPatListContainer.setVisibility(View.GONE);
        else
            labsBillPatListContainer.setVisibility(View.VISIBLE);


        mlabsBillsDueFragment = billsDueFragment.newInstance(pRecordId, "LAB_PAYMENT",pPatId);

        // refresh receives the same record and patient given to newInstance.
        mlabsBillsDueFragment.refresh(pRecordId,pPatId);

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.labsBillDueItemListContainer, mlabsBillsDueFragment)
                .addToBackStack("Hosp_LabSystem");
        trnx.commit();

    }

    /**
     * Shows a patient's test details for the given date under the VIEW tab, keeping the day's
     * patient list beside them on tablets.
     */
    void configureTestListDetailsFragment(String pPatId,Date pDate)
    {
        disableAllTabs();

        mainTab.getTabAt(2).select();
        labTestDetailedViewContainer.setVisibility(View.VISIBLE);
        if(getResources().getBoolean(R.bool.isTablet))
            labViewTodaysPatientListContainer.setVisibility(View.VISIBLE);
        else
            labViewTodaysPatientListContainer.setVisibility(View.GONE);

        mlabTestDetailedViewFragment = labTestDetailedViewFragment.newInstance(pPatId,pDate);

        FragmentManager fmgr        = getSupportFragmentManager();
        FragmentTransaction trnx    = fmgr.beginTransaction();
        trnx.replace(R.id.labTestDetailedViewContainer, mlabTestDetailedViewFragment)
                .addToBackStack("Hosp_LabSystem");
        trnx.commit();
    }

    /**
     * Category SPECIAL selects the special-category editor, kept in a field for onOBSSearchResult;
     * any other category uses the standard editor. pRef and its category must be non-null. Unlike
     * the other screens, this transaction is not added to the back stack.
     */
    void configurePatTestEdit(PatientLabTestRef pRef)
    {
        disableAllTabs();

        mainTab.getTabAt(1).select();
        labEditTestContainer.setVisibility(View.VISIBLE);
        if(getResources().getBoolean(R.bool.isTablet))
            labTestOptedPatientListContainer.setVisibility(View.VISIBLE);
        else
            labTestOptedPatientListContainer.setVisibility(View.GONE);

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        if(pRef.getCategory().equals("SPECIAL"))
        {
            labSpecialCatEditFragment = SpecialCategoryTestEditFragment.newInstance(pRef);
            trnx.replace(R.id.labEditTestContainer, labSpecialCatEditFragment);
        }
        else
        {
            labEditFragment = LabTestEditFragment.newInstance(pRef);
            trnx.replace(R.id.labEditTestContainer, labEditFragment);
        }
        trnx.commit();
    }

    /**
     * Lists patients for the current date under the VIEW tab; picking one arrives in
     * onGenPatSelected as LAB_ALL_FOR_A_GIVEN_DAY_VIEW.
     */
    void configurelabViewAgivenDayPatListFragment()
    {
        disableAllTabs();
        mainTab.getTabAt(2).select();
        labViewTodaysPatientListContainer.setVisibility(View.VISIBLE);
        if(getResources().getBoolean(R.bool.isTablet))
            labTestDetailedViewContainer.setVisibility(View.INVISIBLE);
        else
            labTestDetailedViewContainer.setVisibility(View.GONE);

        labViewTodaysPatientListFragment    = genPatientListViewFragment.newInstance("LAB_ALL_FOR_A_GIVEN_DAY_VIEW", new Date());

        FragmentManager fmgr                = getSupportFragmentManager();
        FragmentTransaction trnx            = fmgr.beginTransaction();

        trnx.replace(R.id.labViewTodaysPatientListContainer, labViewTodaysPatientListFragment)
                .addToBackStack("Hosp_LabSystem");

        trnx.commit();

    }

    /**
     * Shows patients with opted tests under EDIT; the editor pane stays empty until onEditLabTest
     * opens one.
     */
    void configurelabTestOptedPatientListFragment()
    {
        disableAllTabs();
        mainTab.getTabAt(1).select();
        labTestOptedPatientListContainer.setVisibility(View.VISIBLE);

        if(getResources().getBoolean(R.bool.isTablet))
            labEditTestContainer.setVisibility(View.INVISIBLE);
        else
            labEditTestContainer.setVisibility(View.GONE);

        labTestOptedPatientListFragment = LabPatWithTestListFragment.newInstance();

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();

        trnx.replace(R.id.labTestOptedPatientListContainer, labTestOptedPatientListFragment)
                .addToBackStack("Hosp_LabSystem");

        trnx.commit();
    }

    /**
     * The local variable picks which patient list stays beside the chooser on tablets: the OPD
     * list when mType is OPD, otherwise the all-patients list. Both are already hidden by
     * disableAllTabs, so on phones only the chooser shows.
     */
    void configureChooseTestListFragment(String pPatId,String mType)
    {
        disableAllTabs();
        labChooseTestListContainer.setVisibility(View.VISIBLE);
        labtestaddsubtab.setVisibility(View.VISIBLE);
        View labAllPatientListContainer_prv = this.labAllPatientListContainer;

        if(mType.equals("OPD"))
            labAllPatientListContainer_prv = labtestAddOPDContainer;

        if(getResources().getBoolean(R.bool.isTablet))
            labAllPatientListContainer_prv.setVisibility(View.VISIBLE);
        else
            labAllPatientListContainer_prv.setVisibility(View.GONE);


        mlabTestLisFragment = labTestListFragment.newInstance(pPatId);

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();

        trnx.replace(R.id.labChooseTestListContainer, mlabTestLisFragment)
                .addToBackStack("Hosp_LabSystem");

        trnx.commit();
    }

    /**
     * ALL PATIENTS sub tab: builds the list at once with no server fetch, unlike the OPD list.
     */
    void configureAddTestAllPats()
    {
        disableAllTabs();
        labtestaddsubtab.setVisibility(View.VISIBLE);
        labAllPatientListContainer.setVisibility(View.VISIBLE);

        if(getResources().getBoolean(R.bool.isTablet))
            labChooseTestListContainer.setVisibility(View.INVISIBLE);
        else
            labChooseTestListContainer.setVisibility(View.GONE);



        labAllPatientLisFragment = genPatientListViewFragment.newInstance("GEN_VIEW",new Date());

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.labAllPatientListContainer, labAllPatientLisFragment)
                .addToBackStack("Hosp_LabSystem");
        trnx.commit();
    }

    /**
     * Builds the OPD patient list once the appointment fetch has finished, under the ADD tab's
     * first sub tab.
     */
    void opdPatsForLab()
    {
        // The fetch may return after the user has left the ADD tab's OPD list, or the screen.
        if (isFinishing() || mainTab.getSelectedTabPosition() != 0 || labtestaddsubtab.getSelectedTabPosition() != 0)
            return;
        disableAllTabs();
        labtestaddsubtab.setVisibility(View.VISIBLE);
        labtestAddOPDContainer.setVisibility(View.VISIBLE);

        if(getResources().getBoolean(R.bool.isTablet))
            labChooseTestListContainer.setVisibility(View.INVISIBLE);
        else
            labChooseTestListContainer.setVisibility(View.GONE);



        labOPDPatientLisFragment = genPatientListViewFragment.newInstance("OPD_PATIENTS_FOR_LAB",new Date());

        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trnx = fmgr.beginTransaction();
        trnx.replace(R.id.labtestAddOPDContainer, labOPDPatientLisFragment)
                .addToBackStack("Hosp_LabSystem");
        // This runs from the fetch callback, which can come after the activity has saved its
        // state; commit would throw IllegalStateException there, while this call allows the
        // transaction at the risk of losing it on restore.
        trnx.commitAllowingStateLoss();
    }


    /**
     * The list is built only once the OPD appointment fetch returns, if the ADD tab's OPD list is
     * still chosen then. It is built on success and on error alike, so the ADD screen still appears
     * when the fetch fails. Until the callback runs, the previous screen stays as it was.
     */
    void configureAddTestOPDPats()
    {
        // Both outcomes call opdPatsForLab, whose own check decides whether anything is built.
        Utils.getAllOPDAppointmentsFromServer(this, new IAsyncResponse()
        {
            @Override
            public void onResponse(Object pResponse)
            {
                opdPatsForLab();
            }

            @Override
            public void onError(int pStatus, String pResponse)
            {
                opdPatsForLab();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_labystem, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // Reloads billing data and lab tests without rebuilding the current screen; returning
            // true marks the item as handled.
            case R.id.refreshLabTest:
                IPUtils.IP_GetBillingData(this);
                Utils.getLabTestsForHospitalServer(HospLabSystemActivity.this);
                return true;


            // Forces the template fetch that onCreate makes only when the local store is empty.
            case R.id.templateRefresh:
                Utils.getLabTestsTemplatesServer(HospLabSystemActivity.this);
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * After the default handling, which pops a back stack entry when there is one, finish closes
     * the activity, so back always leaves the lab screen.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

        /**
         * PAT REPORT tab: lists patients for the current date; picking one arrives as
         * PAT_COMPLETE_REPORT and opens configurePatientWiseTestsTab.
         */
        void configurePatViewForPatwiseTestReports()
        {
            disableAllTabs();
            labAllPatientListContainerForTestReport.setVisibility(View.VISIBLE);
            if(getResources().getBoolean(R.bool.isTablet))
                labPatsCompleteTestListContainer.setVisibility(View.INVISIBLE);
            else
                labPatsCompleteTestListContainer.setVisibility(View.GONE);


            mlabAllPatientLisFragmentForTestReport = genPatientListViewFragment.newInstance("PAT_COMPLETE_REPORT",new Date());

            FragmentManager fmgr = getSupportFragmentManager();
            FragmentTransaction trnx = fmgr.beginTransaction();
            trnx.replace(R.id.labAllPatientListContainerForTestReport, mlabAllPatientLisFragmentForTestReport)
                    .addToBackStack("Hosp_LabSystem");
            trnx.commit();
        }



        /**
         * Lists the complete tests of mPatId, which onGenPatSelected sets just before calling
         * this; on tablets the patient list stays beside them. Its back stack entry uses a name of
         * its own.
         */
        void configurePatientWiseTestsTab()
        {
            disableAllTabs();
            LogUtils.d("DevLog444","Pat ID in Activity:"+mPatId);
            labPatsCompleteTestListContainer.setVisibility(View.VISIBLE);
            if(!getResources().getBoolean(R.bool.isTablet))
                labAllPatientListContainerForTestReport.setVisibility(View.GONE);
            else
                labAllPatientListContainerForTestReport.setVisibility(View.VISIBLE);

            mLabPatientwiseTestListFragment= LabPatientwiseTestListFragment.newInstance(mPatId);
            FragmentManager fmgr            = getSupportFragmentManager();
            FragmentTransaction trnx = fmgr.beginTransaction();

            trnx.replace(R.id.labPatsCompleteTestListContainer, mLabPatientwiseTestListFragment)
                    .addToBackStack("Patinet_list");
            trnx.commit();

        }


}
