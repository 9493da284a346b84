/*
 * Hosts the super-user settings screen: three tabs switch which pair of list and detail containers
 * is visible, and only the hospital pair is filled with fragments. Picking a hospital in
 * HospLVFragment arrives at onHospSelected, which serializes it to JSON and opens HospDVFragment
 * in the detail container. On tablets, flagged by the isTablet resource, the list stays visible
 * beside the detail pane; on phones only one pane shows at a time. Each configure method first
 * hides all six containers through disableAll and then shows the ones it needs.
 */
package com.alvenix.admin.SuperUser;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.util.Utils;

public class SUActivity extends AppCompatActivity implements HospLVFragment.OnHospSelectListener{
    private Toolbar toolbar;

    /**
     * Tab positions, in the order initMainTab adds the tabs; the third tab, labelled ADMIN, has
     * position NURSE and opens configureNurseLV.
     */
    private static final int HOSP = 0;
    private static final int DOC = 1;
    private static final int NURSE = 2;

    /**
     * True on tablets, read from a boolean resource in onCreate; it decides whether the list and
     * detail panes show side by side.
     */
    private boolean mIsTwoPane = false;

    private TabLayout mainTab;
    private View hospLVContainer;
    private View hospDVContainer;
    private View docLVContainer;
    private View docDVContainer;
    private View nurseLVContainer;
    private View nurseDVContainer;
    private HospLVFragment mHospLVFragment;
    private HospDVFragment mHospDVFragment;
    private String mSettingModuleSelected;
    private String mModule;
    private Menu mMenu;




    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    @Override
    public void onHospSelected(Hospital hosp) {
        // The hospital reaches the detail fragment as a JSON string, written with the same date
        // pattern that fragment parses with, so the licence date survives the trip.
        String hospJson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().toJson(hosp);
        configureHospDV(hospJson);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_su);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("SU SETTINGS");

        // Must be read before configureHospLV, which uses it to lay out the panes.
        mIsTwoPane = getResources().getBoolean(R.bool.isTablet);

        // initMainTab also looks up the six containers, so it must run before configureHospLV
        // touches them.
        initMainTab();
        configureHospLV();
    }

    @Override
    public void onBackPressed() {
        // finish runs after the default handling, so a single back press closes the activity even
        // when fragment transactions remain on the back stack.
        super.onBackPressed();
        this.finish();
    }

    void initMainTab() {
        mainTab = (TabLayout) findViewById(R.id.maintabs);
        mainTab.addTab(mainTab.newTab().setText("HOSP"));
        mainTab.addTab(mainTab.newTab().setText("DOC"));
        mainTab.addTab(mainTab.newTab().setText("ADMIN"));

        // Selecting a tab reconfigures the containers and then the menu; reselecting the current
        // tab does nothing.
        mainTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case HOSP:
                        configureHospLV();
                        break;
                    case DOC:
                        configureDocLV();
                        break;
                    case NURSE:
                        configureNurseLV();
                        break;
                }
                setMenuOptions();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        hospLVContainer = findViewById(R.id.hospLVContainer);
        hospDVContainer = findViewById(R.id.hospDVContainer);
        docLVContainer = findViewById(R.id.docLVContainer);
        docDVContainer = findViewById(R.id.docDVContainer);
        nurseLVContainer = findViewById(R.id.nurseLVContainer);
        nurseDVContainer = findViewById(R.id.nurseDVContainer);
    }

    /**
     * Hides all six containers, so each configure method starts from the same state and shows only
     * its own panes.
     */
    void disableAll() {
        hospLVContainer.setVisibility(View.GONE);
        hospDVContainer.setVisibility(View.GONE);
        docLVContainer.setVisibility(View.GONE);
        docDVContainer.setVisibility(View.GONE);
        nurseLVContainer.setVisibility(View.GONE);
        nurseDVContainer.setVisibility(View.GONE);
    }

    void configureHospLV() {
        disableAll();
        mModule = "SU_HOSP";
        getSupportActionBar().setTitle("SU HOSP SETTINGS");
        hospLVContainer.setVisibility(View.VISIBLE);
        // On tablets the empty detail pane stays INVISIBLE so it keeps its space; on phones GONE
        // lets the list fill the screen.
        if (mIsTwoPane)
            hospDVContainer.setVisibility(View.INVISIBLE);
        else
            hospDVContainer.setVisibility(View.GONE);
        // A new list fragment is created each time, and its onCreateView reloads hospitals from
        // the server; the transaction is added to the back stack under "SU".
        mHospLVFragment = HospLVFragment.newInstance();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.hospLVContainer, mHospLVFragment).addToBackStack("SU");
        transaction.commit();
    }
    void configureHospDV(String hosp) {
        disableAll();
        mModule = "SU_HOSP";
        getSupportActionBar().setTitle("SU HOSP SETTINGS");
        hospDVContainer.setVisibility(View.VISIBLE);
        // On tablets the list stays beside the detail pane; on phones the detail pane replaces it.
        if (mIsTwoPane)
            hospLVContainer.setVisibility(View.VISIBLE);
        else
            hospLVContainer.setVisibility(View.GONE);
        mHospDVFragment = HospDVFragment.newInstance(hosp);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.hospDVContainer, mHospDVFragment).addToBackStack("SU");
        transaction.commit();
    }


    //Doc

    void configureDocLV() {
        // Doc and nurse setup only toggle container visibility and the title; unlike the hospital
        // pair, no fragment is placed in these containers.
        disableAll();
        mModule = "SU_DOC";
        getSupportActionBar().setTitle("SU DOC SETTINGS");
        docLVContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane)
            docDVContainer.setVisibility(View.INVISIBLE);
        else
            docDVContainer.setVisibility(View.GONE);
    }
    void configureDocDV(String doc) {
        disableAll();
        mModule = "SU_DOC";
        getSupportActionBar().setTitle("SU DOC SETTINGS");
        docDVContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane)
            docLVContainer.setVisibility(View.VISIBLE);
        else
            docLVContainer.setVisibility(View.GONE);
    }


    //Nurse

    void configureNurseLV() {
        disableAll();
        mModule = "SU_NURSE";
        getSupportActionBar().setTitle("SU NURSE SETTINGS");
        nurseLVContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane)
            nurseDVContainer.setVisibility(View.INVISIBLE);
        else
            nurseDVContainer.setVisibility(View.GONE);
    }
    void configureNurseDV(String nurse) {
        disableAll();
        mModule = "SU_NURSE";
        getSupportActionBar().setTitle("SU NURSE SETTINGS");
        nurseDVContainer.setVisibility(View.VISIBLE);
        if (mIsTwoPane)
            nurseLVContainer.setVisibility(View.VISIBLE);
        else
            nurseLVContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        mMenu = menu;
        setMenuOptions();
        return true;
    }

    void setMenuOptions() {
        if(mainTab == null) return;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both menu items call the same template refresh helper and differ only in the boolean
        // passed: true for preloadTemplate and false for refreshTemplate. Returning true marks the
        // item as handled.
        switch (id) {
            case R.id.preloadTemplate:
                Utils.refreshTemplateListFromServer(this, true);
                return true;
            case R.id.refreshTemplate:
                Utils.refreshTemplateListFromServer(this, false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }



}
