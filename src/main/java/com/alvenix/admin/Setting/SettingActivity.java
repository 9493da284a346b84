/*
 * Runs the app's settings screen, where a six-tab TabLayout decides which of several container
 * views is shown, each filled with a fragment through a FragmentTransaction on the back stack
 * named "SETTINGS". Every configure method first hides all containers with disableAll and then
 * shows its own. On a tablet (two-pane) a list pane and its detail pane are shown side by side.
 * Fragments call back through the implemented listener interfaces to open a detail pane (nurse,
 * print template, sync sub-screens) or to leave one. initMainTab must run before any configure
 * method because it looks up the container views they toggle, and setMenuOptions keeps the options
 * menu in step with the selected tab.
 */
package com.alvenix.admin.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.admin.R;
import com.alvenix.admin.Setting.dataSync.MessageSettingFragment;
import com.alvenix.admin.Setting.dataSync.SyncTimeSettingFragment;
import com.alvenix.admin.Setting.dataSync.ViewFragment;
import com.alvenix.admin.Setting.dataSync.clearCacheFragment;
import com.alvenix.admin.Setting.hospStaff.hospNurseDetailsViewFragment;
import com.alvenix.admin.Setting.hospStaff.hospNurseListViewFragment;
import com.alvenix.admin.Setting.ipd_vital_template.ipdVitalTemplateFragment;
import com.alvenix.admin.Setting.ipd_ward.ipWardFragment;
import com.alvenix.admin.Setting.printTemplates.TemplateDetailViewFragment;
import com.alvenix.admin.Setting.printTemplates.TemplateListViewFRagment;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;
import com.alvenix.admin.medicalreport.MedicalReportActivity;

/**
 * Acts as the callback target for four fragment listener interfaces, so the fragments never switch
 * panes themselves and all pane visibility is decided here.
 */
public class SettingActivity extends AppCompatActivity implements ViewFragment.SettingViewFragmentListener, hospNurseListViewFragment.OnNurseSelectListener, hospNurseDetailsViewFragment.OnNursePermissionSaveListener, TemplateListViewFRagment.OnTemplateSelectListener {
    private TabLayout mainTab;
    private clearCacheFragment mSyncClearCacheFragment;
    private SyncTimeSettingFragment mSyncTimeFragment;
    private Toolbar toolbar;
    private View dataSyncViewContainer, syncCCContainer, smsContainer, staffViewDetailsContainer, printTemplateDetailViewContainer, dataSyncContainer, syncTimeContainer, staffListContainer, printTemplateListContainer, vitalTemplateContainer, ipWardContainer;
    /**
     * Read from the isTablet boolean resource in onCreate; when true a list container stays
     * visible (or INVISIBLE, keeping its space) next to its detail container instead of being
     * GONE.
     */
    private boolean mIsTwoPane = false;
    private ViewFragment mDataSyncViewFragment;
    /**
     * Set to "DATASYNC" by ConfigDataSync and passed to the data sync view fragment's refresh.
     */
    private String mModule;
    /**
     * Serializes model objects to JSON strings that are handed to fragment factory methods; the
     * quoted 'Z' in the pattern is written as a literal character, not as a zone offset.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    private Menu mMenu;
    private String mSettingModuleSelected;
    private MessageSettingFragment mSMSSettingFragment;
    private TemplateListViewFRagment mTemplateListViewFRagment;
    private TemplateDetailViewFragment mTemplateDetailViewFragment;
    private hospNurseListViewFragment mhospNurseListViewFragment;
    private hospNurseDetailsViewFragment mhospNurseDetailsViewFragment;
    private ipdVitalTemplateFragment mipdVitalTemplateFragment;
    private ipWardFragment mipWardFragment;
    /**
     * Tab positions; they must match the order in which initMainTab adds the tabs, because
     * onTabSelected switches on tab.getPosition().
     */
    private static final int DATASYNC = 0;
    private static final int SMS_SETTING = 1;
    private static final int HOSP_STAFF = 2;
    private static final int PRINT_TEMPLATES = 3;
    private static final int IPD_VITAL_TEMPLATES = 4;
    private static final int IPD_WARDS = 5;
    private static final int ACCOUNTS = 6;

    @Override
    public void onTemplateSelected(PrintTemplate template) {
        configurePrintTemplateDV(template);
    }

    /**
     * Shows the template detail pane; in two-pane mode the list stays beside it, otherwise the
     * detail replaces the list. Each call builds a new detail fragment from the template's JSON
     * and pushes the replace onto the back stack.
     */
    void configurePrintTemplateDV(PrintTemplate template) {
        disableAll();
        printTemplateDetailViewContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane){
            printTemplateListContainer.setVisibility(View.VISIBLE);
        }else {
            printTemplateListContainer.setVisibility(View.GONE);
        }
        mTemplateDetailViewFragment = TemplateDetailViewFragment.newInstance(gson.toJson(template));
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.printTemplateDetailViewContainer, mTemplateDetailViewFragment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * Leaves the nurse detail pane after a save: on a tablet the detail becomes INVISIBLE so the
     * list keeps its width, on a phone the list is shown again in its place.
     */
    @Override
    public void onNursePermissionsSaved() {
        if (mIsTwoPane){
            staffViewDetailsContainer.setVisibility(View.INVISIBLE);
        }else {
            staffViewDetailsContainer.setVisibility(View.GONE);
            staffListContainer.setVisibility(View.VISIBLE);
        }
        // The list fragment exists only once the staff tab has been opened; refreshing it lets the
        // list show the saved permissions.
        if (this.mhospNurseListViewFragment != null){
            this.mhospNurseListViewFragment.refresh();
        }
    }

    @Override
    public void onNurseSelected(Nurse nurse) {
        // A local Gson with the same date format as the field, used to pass the selected nurse to
        // the detail pane as JSON.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        configureNurseDetails(gson.toJson(nurse));
    }

    @Override
    public void onSettingItemSelected(String module, String message) {
        // Only these two message strings lead anywhere; any other message is ignored and the
        // screen stays as it is.
        switch (message) {
            case "CLEAR CACHE":
                ConfigClearCacheFragment();
                break;
            case "SYNC TIME SETTING":
                ConfigSyncTimeSettingFragment();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("APP SETTINGS");
        // Must be set before ConfigDataSyncView, which reads it to decide how the sync time pane
        // is hidden.
        mIsTwoPane = getResources().getBoolean(R.bool.isTablet);
        initMainTab();
        // The first tab added is selected before the listener is attached, so onTabSelected does
        // not fire for it and the data sync screen has to be opened here.
        ConfigDataSyncView();
    }

    @Override
    public void onBackPressed() {
        // finish runs after the default handling, so one back press closes the settings screen
        // even when fragment transactions remain on the back stack.
        super.onBackPressed();
        finish();
    }

    void initMainTab() {
        mainTab = findViewById(R.id.maintabs);
        mainTab.addTab(mainTab.newTab().setText("DATA\nSYNC"));
        mainTab.addTab(mainTab.newTab().setText("MESSAGE\nSETTING"));
        mainTab.addTab(mainTab.newTab().setText("HOSP\nSTAFF"));
        mainTab.addTab(mainTab.newTab().setText("PRINT\nTEMPLATES"));
        mainTab.addTab(mainTab.newTab().setText("VITAL\nTEMPLATES"));
        mainTab.addTab(mainTab.newTab().setText("IP\nWARDS"));
        // No tab is added for ACCOUNTS, so position 6 never reaches this listener and the switch
        // has no case for it.
        mainTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case DATASYNC:
                        ConfigDataSyncView();
                        break;
                    case SMS_SETTING:
                        configureSMSScreen();
                        break;
                    case HOSP_STAFF:
                        configureHospStaff();
                        break;
                    case PRINT_TEMPLATES:
                        configurePrintTemplateLV();
                        break;
                    case IPD_VITAL_TEMPLATES:
                        configureVitalTemplate();
                        break;
                    case IPD_WARDS:
                        configureIPward();
                        break;
                }
                // Runs after every tab switch so the template-only menu items appear or disappear
                // with the print templates tab.
                setMenuOptions();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The configure methods and disableAll use these views, so these lookups must finish
        // before any of them is called.
        dataSyncContainer = findViewById(R.id.dataSyncContainer);
        dataSyncViewContainer = findViewById(R.id.dataSyncViewContainer);
        syncTimeContainer = findViewById(R.id.syncTimeContainer);
        syncCCContainer = findViewById(R.id.syncCCContainer);
        smsContainer = findViewById(R.id.smsContainer);
        staffListContainer = findViewById(R.id.staffListContainer);
        staffViewDetailsContainer = findViewById(R.id.staffViewDetailsContainer);
        printTemplateListContainer = findViewById(R.id.printTemplateListContainer);
        printTemplateDetailViewContainer = findViewById(R.id.printTemplateDetailViewContainer);
        vitalTemplateContainer = findViewById(R.id.vitalTemplateContainer);
        ipWardContainer = findViewById(R.id.ipWardContainer);
    }

    /**
     * Hides all eleven containers; each configure method calls it first, so afterwards only the
     * panes that method shows again are visible.
     */
    void disableAll() {
        dataSyncContainer.setVisibility(View.GONE);
        dataSyncViewContainer.setVisibility(View.GONE);
        syncTimeContainer.setVisibility(View.GONE);
        syncCCContainer.setVisibility(View.GONE);
        smsContainer.setVisibility(View.GONE);
        staffListContainer.setVisibility(View.GONE);
        staffViewDetailsContainer.setVisibility(View.GONE);
        printTemplateListContainer.setVisibility(View.GONE);
        printTemplateDetailViewContainer.setVisibility(View.GONE);
        vitalTemplateContainer.setVisibility(View.GONE);
        ipWardContainer.setVisibility(View.GONE);
    }

    /**
     * Opens the print template list; on a tablet the empty detail pane is INVISIBLE so its space
     * is kept until a template is chosen.
     */
    void configurePrintTemplateLV() {
        disableAll();
        printTemplateListContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane){
            printTemplateDetailViewContainer.setVisibility(View.INVISIBLE);
        }else {
            printTemplateDetailViewContainer.setVisibility(View.GONE);
        }
        mTemplateListViewFRagment = TemplateListViewFRagment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.printTemplateListContainer, mTemplateListViewFRagment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * Shows a nurse's detail pane, built from the nurse's JSON; the list stays beside it only in
     * two-pane mode.
     */
    void configureNurseDetails(String nurseJson) {
        disableAll();
        staffViewDetailsContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane){
            staffListContainer.setVisibility(View.VISIBLE);
        }else {
            staffListContainer.setVisibility(View.GONE);
        }
        mhospNurseDetailsViewFragment = hospNurseDetailsViewFragment.newInstance(nurseJson);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.staffViewDetailsContainer, mhospNurseDetailsViewFragment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * When the access check fails the method returns before disableAll, so nothing on screen
     * changes.
     */
    void configureHospStaff() {
        // staff management requires access right 30
        if (!Utils.accessCheck(this, Utils.STAFFACCESS)) return;
        disableAll();
        staffListContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane){
            staffViewDetailsContainer.setVisibility(View.INVISIBLE);
        }else {
            staffViewDetailsContainer.setVisibility(View.GONE);
        }
        // A new list fragment is created on each visit, and it is the one onNursePermissionsSaved
        // later refreshes.
        mhospNurseListViewFragment = hospNurseListViewFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.staffListContainer, mhospNurseListViewFragment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * Vital templates have a single pane, so no two-pane handling is needed.
     */
    void configureVitalTemplate() {
        disableAll();
        vitalTemplateContainer.setVisibility(View.VISIBLE);
        mipdVitalTemplateFragment = ipdVitalTemplateFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.vitalTemplateContainer, mipdVitalTemplateFragment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * Ward settings are a single pane like vital templates.
     */
    void configureIPward() {
        disableAll();
        ipWardContainer.setVisibility(View.VISIBLE);
        mipWardFragment = ipWardFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.ipWardContainer, mipWardFragment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * Shared first step of the three data sync screens: it records the module, hides every
     * container, shows the outer data sync container and retitles the action bar.
     */
    void ConfigDataSync() {
        mModule = "DATASYNC";
        disableAll();
        dataSyncContainer.setVisibility(View.VISIBLE);
        getSupportActionBar().setTitle("DATA SYNC SETTINGS");
    }

    /**
     * Unlike the other tabs, the data sync view fragment is created only once and reused, being
     * refreshed with the current module each time the tab is opened.
     */
    void ConfigDataSyncView() {
        ConfigDataSync();
        dataSyncViewContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane){
            syncTimeContainer.setVisibility(View.INVISIBLE);
        }else {
            syncTimeContainer.setVisibility(View.GONE);
        }
        if (mDataSyncViewFragment == null) mDataSyncViewFragment = ViewFragment.newInstance("DATASYNC");
        mDataSyncViewFragment.refresh(mModule);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.dataSyncViewContainer, mDataSyncViewFragment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * Opened from the data sync list through onSettingItemSelected; on a tablet the list stays
     * visible beside the sync time pane, on a phone the pane takes its place.
     */
    void ConfigSyncTimeSettingFragment() {
        ConfigDataSync();
        syncTimeContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane){
            dataSyncViewContainer.setVisibility(View.VISIBLE);
        }else {
            dataSyncViewContainer.setVisibility(View.GONE);
        }
        // The sync time fragment is created on first use and reused on later visits.
        if (mSyncTimeFragment == null) mSyncTimeFragment = SyncTimeSettingFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.syncTimeContainer, mSyncTimeFragment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * Same layout rules as the sync time screen, but for the clear-cache pane.
     */
    void ConfigClearCacheFragment() {
        ConfigDataSync();
        syncCCContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane){
            dataSyncViewContainer.setVisibility(View.VISIBLE);
        }else {
            dataSyncViewContainer.setVisibility(View.GONE);
        }
        if (mSyncClearCacheFragment == null) mSyncClearCacheFragment = clearCacheFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.syncCCContainer, mSyncClearCacheFragment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * Message settings use one pane, and a new fragment is created on every visit.
     */
    void configureSMSScreen() {
        LogUtils.d("DevUser30","in configureSMSScreen");
        disableAll();
        smsContainer.setVisibility(View.VISIBLE);
        mSMSSettingFragment = MessageSettingFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.smsContainer, mSMSSettingFragment).addToBackStack("SETTINGS");
        fragmentTransaction.commit();
    }

    /**
     * Opens MedicalReportActivity with an empty "report_type" extra.
     */
    private void showPrintTemplates() {
        Intent printTemplateIntent = new Intent(this, MedicalReportActivity.class);
        printTemplateIntent.putExtra("report_type", "");
        startActivity(printTemplateIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        // Kept so setMenuOptions can change item visibility later, on tab changes, without a new
        // menu being inflated.
        mMenu = menu;
        setMenuOptions();
        return true;
    }

    /**
     * The template refresh and preload actions, and the medical reports screen, are offered only
     * on the print templates tab. It is called both when the menu is created and after each tab
     * change.
     */
    void setMenuOptions() {
        // Returns when the tabs have not been set up yet.
        if (mainTab == null) return;
        // Every item is hidden first and shown again only for the print templates tab, so any
        // other tab ends with all three hidden.
        mMenu.findItem(R.id.refreshTemplate).setVisible(false);
        mMenu.findItem(R.id.preloadTemplate).setVisible(false);
        mMenu.findItem(R.id.medicalReports).setVisible(false);
        if (mainTab.getSelectedTabPosition() == PRINT_TEMPLATES) {
            mMenu.findItem(R.id.refreshTemplate).setVisible(true);
            mMenu.findItem(R.id.preloadTemplate).setVisible(true);
            mMenu.findItem(R.id.medicalReports).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refreshTemplate:
                // Refresh and preload make the same call and differ only in the boolean argument.
                Utils.refreshTemplateListFromServer(this, false);
                break;
            case R.id.preloadTemplate:
                // Only user type "SU" may preload; everyone else gets a toast and nothing is
                // loaded.
                if (Utils.getUserType().equals("SU")) Utils.refreshTemplateListFromServer(this, true);
                else Toast.makeText(this, "Access denied. contact Customer care", Toast.LENGTH_LONG).show();
                break;
            case R.id.medicalReports:
                showPrintTemplates();
                break;
            // Unhandled item ids go to the superclass and return its result; handled ones return
            // true to mark the event consumed.
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
