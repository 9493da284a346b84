/*
 * Hosts the ledger screens in one activity: a three-tab bar and five containers. Each config
 * method hides all the containers, shows the one it needs (plus the list on tablets) and swaps in
 * a fresh fragment on the back stack. Fragment callbacks send a list selection to the detail view,
 * an edit request to the modify view, and a finished add or modify back to the list. A ledger sync
 * runs at start and on refresh and returns to the summary when it succeeds. Category fetches share
 * the progress dialog with that sync through mLedgerSyncRunning.
 */
package com.alvenix.admin.Ledger;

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

import com.alvenix.admin.Ledger.data.LedgerManager;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.R;
import com.alvenix.admin.common.SyncTimer;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

@SuppressWarnings("ConstantConditions")
public class HospLedgerActivity extends AppCompatActivity
        implements AddTxnFragment.OnTxnListener  , TxnListViewFragment.LedgerTxnFragmentListner, LedgerTxnDetailViewFragment.TxnDetailsFragmentListner,
        modifyTxnFragment.OnTxnModifiedListener {


    private TabLayout mainTab;
    private View addStockListContainer;
    private AddTxnFragment mAddTxnFragment;
    private View viewStockListContainer;
    private TxnListViewFragment mTxnListViewFragment;
    private View viewStockDetailsContainer;
    private modifyTxnFragment mmodifyTxnFragment;
    private View modifyStockDetails;
    private LedgerTxnDetailViewFragment mLedgerTxnDetailViewFragment;
    private View summaryTxDetails;
    private SummaryViewFragment mSummaryViewFragment;
private Toolbar toolbar;
    /**
     * Set while refreshTxnList's sync is in flight so the category fetch callbacks leave its
     * progress dialog open; cleared on either sync outcome.
     */
    private boolean mLedgerSyncRunning;

    @Override
    public void onLedgerEditRequest(String recordId) {
        configModifyTxn(recordId);
    }

    /**
     * Called once a transaction has been modified; it goes back to the transaction list with a
     * newly created list fragment.
     */
    public void OnTxnModified() {
        configViewTxn();
    }

    public void onTxnAdded() {
        configViewTxn();
    }

    @Override
    public void onLedgerTxnSelected(String recordId) {
        configDetailViewTxn(recordId);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosp_ledger_system);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("LEDGER SYSTEM");

        // Category and subcategory lists are fetched only when the common-data store holds no
        // entries of that type, so a device that already has them skips the fetch.
        if(PatientDb.getInstance().getAllCommonData("ET_CATEGORY").size() == 0){
            getExpenseTrackerType("ET_CATEGORY");
        }
        if(PatientDb.getInstance().getAllCommonData("ET_SUBCATEGORY").size() == 0){
            getExpenseTrackerType("ET_SUBCATEGORY");

        }

        // initMainTab must come first because it looks up the containers that configSummaryView
        // hides and shows; the summary is then built once more when refreshTxnList succeeds.
        initMainTab();
        configSummaryView();
        refreshTxnList();
    }

    void initMainTab()
    {
        mainTab = (TabLayout)findViewById(R.id.maintabs);
        mainTab.addTab(mainTab.newTab().setText("SUMMARY"));
        mainTab.addTab(mainTab.newTab().setText("VIEW"));
        mainTab.addTab(mainTab.newTab().setText("ADD"));


        mainTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {

                // Positions follow the order the tabs were added above: 0 summary, 1 view, 2 add.
                switch (tab.getPosition())
                {
                    case 0:
                        configSummaryView();
                        break;

                    case 1:
                        configViewTxn();
                        break;

                    case 2:
                        configAddTxn();
                        break;

                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            // Re-running the selection on reselect lets a tap on the current tab rebuild its
            // fragment, for example going from a detail or edit screen back to the list while VIEW
            // is still the selected tab.
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                onTabSelected(tab);

            }
        });

        addStockListContainer = findViewById(R.id.addTxnListContainer);
        viewStockListContainer = findViewById(R.id.viewTxnListContainer);
        viewStockDetailsContainer = findViewById(R.id.viewTxnDetailsContainer);
        modifyStockDetails = findViewById(R.id.modifyTxnDetails);
        summaryTxDetails = findViewById(R.id.summaryTxDetails);
    }

    /**
     * Every config method calls this first, so only the containers it shows afterwards stay
     * visible; a new container added to the layout must be hidden here too.
     */
    void disableAllTabs()
    {

        addStockListContainer.setVisibility(View.GONE);
        viewStockListContainer.setVisibility(View.GONE);
        viewStockDetailsContainer.setVisibility(View.GONE);
        modifyStockDetails.setVisibility(View.GONE);
        summaryTxDetails.setVisibility(View.GONE);
    }

    void configAddTxn()
    {
        disableAllTabs();
        getSupportActionBar().setTitle("ADD TRANSACTIONS");
        addStockListContainer.setVisibility(View.VISIBLE);

        mAddTxnFragment = AddTxnFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace drops whatever fragment the container held and addToBackStack records the swap
        // under the shared name, so each screen change creates a new fragment instead of reusing
        // the one in the field.
        ft.replace(R.id.addTxnListContainer, mAddTxnFragment).addToBackStack("Hosp_Ledger");
        ft.commit();
    }

    void configViewTxn()
    {
        disableAllTabs();
        getSupportActionBar().setTitle("VIEW TRANSACTIONS");
        viewStockListContainer.setVisibility(View.VISIBLE);
        // On tablets the detail pane is set INVISIBLE instead of GONE so it keeps its space beside
        // the list until a transaction is picked.
        if(getResources().getBoolean(R.bool.isTablet)) {
            viewStockDetailsContainer.setVisibility(View.INVISIBLE);
        }
        mTxnListViewFragment = TxnListViewFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.viewTxnListContainer, mTxnListViewFragment).addToBackStack("Hosp_Ledger");
        ft.commit();
    }

    void configDetailViewTxn(String recordId)
    {
        disableAllTabs();
        getSupportActionBar().setTitle("TRANSACTIONS Details");
        viewStockDetailsContainer.setVisibility(View.VISIBLE);
        // On tablets the list stays visible next to the details, so picking another row replaces
        // only the detail fragment.
        if(getResources().getBoolean(R.bool.isTablet))
            viewStockListContainer.setVisibility(View.VISIBLE);

        mLedgerTxnDetailViewFragment = LedgerTxnDetailViewFragment.newInstance(recordId);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.viewTxnDetailsContainer, mLedgerTxnDetailViewFragment).addToBackStack("Hosp_Ledger");
        ft.commit();
    }

    void configModifyTxn(String recordId)
    {
        // Editing requires the ledger-modify permission. If the check fails, the current screen
        // is left unchanged.
        if(!Utils.accessCheck(this, Utils.LEDGERMODIFY))
            return;
        disableAllTabs();
        getSupportActionBar().setTitle("TRANSACTIONS Details");

        modifyStockDetails.setVisibility(View.VISIBLE);
        if(getResources().getBoolean(R.bool.isTablet))
            viewStockListContainer.setVisibility(View.VISIBLE);
        mmodifyTxnFragment = modifyTxnFragment.newInstance(recordId);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.modifyTxnDetails, mmodifyTxnFragment).addToBackStack("Hosp_Ledger");
        ft.commit();
    }

    void configSummaryView()
    {
        disableAllTabs();
        getSupportActionBar().setTitle("TRANSACTIONS SUMMARY");
        summaryTxDetails.setVisibility(View.VISIBLE);
        mSummaryViewFragment = SummaryViewFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.summaryTxDetails, mSummaryViewFragment).addToBackStack("Hosp_Ledger");
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ledger, menu);
        return true;
    }

    void refreshTxnList()
    {
        // Raised before the request so a category fetch that finishes in the meantime does not
        // close this dialog.
        mLedgerSyncRunning = true;
        Utils.showProgressDialog(this, "Ledger Txn Sync", "Ledger Sync in Progress");
        LedgerManager.getInstance().getLedgerTxns(new IAsyncResponse(){
            @Override
            public void onResponse(Object data) {
                mLedgerSyncRunning = false;
                Utils.dismissProgressDialog();
                // On success the summary fragment is rebuilt so it reads the ledger store again,
                // which also moves the user to the summary screen whatever tab was showing.
                configSummaryView();
            }

            @Override
            public void onError(int errCode, String errDetails) {

                mLedgerSyncRunning = false;
                // On error the flag and dialog are cleared but the current screen is kept.
                Utils.dismissProgressDialog();
            }

        });


    }

    /**
     * Fetches one common-data type. The result is not used here; only the dismiss runs on
     * completion, and not while the ledger sync dialog is showing.
     */
    void getExpenseTrackerType(String CommmonType)
    {
        AppointmentManager.getInstance().getCommonData(CommmonType,new IAsyncResponse(){
            @Override
            public void onResponse(Object data) {

                LogUtils.d("Raghu222","common Data  DOne");
                // Dismissed only when no ledger sync is running; otherwise the sync's own
                // callbacks close the dialog.
                if (!mLedgerSyncRunning)
                    Utils.dismissProgressDialog();
            }

            @Override
            public void onError(int errCode, String errDetails) {

                if (!mLedgerSyncRunning)
                    Utils.dismissProgressDialog();
            }

        });


    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                refreshTxnList();
                return true;

            case R.id.clearCache:
                // The clear runs synchronously between show and dismiss; the stored last-sync
                // value for ledger transactions is then overwritten before refreshTxnList, so the
                // next sync does not start from the old value.
                Utils.showProgressDialog(this, "ledgerDB ", "Clearing ledgerDB");
                LedgerDb.getInstance().clearAllledger();
                LocalStorage.getInstance().getHospital().getHospId();
                SyncTimer syncTimer = LocalStorage.getInstance().getSyncTime();
                // A missing SyncTimer is created so the ledger value can still be written and
                // saved.
                if(syncTimer == null)
                    syncTimer = new SyncTimer();
                syncTimer.setLastSyncLedgerTxn("");
                LocalStorage.getInstance().setSyncTime(syncTimer);
                Utils.dismissProgressDialog();
                Toast toast = Toast.makeText(this, "ledgerDB Cleared", Toast.LENGTH_LONG);
                toast.show();
                refreshTxnList();
                return true;

            case R.id.category:
                // Unlike onCreate, this fetches both types whatever is already stored.
                getExpenseTrackerType("ET_CATEGORY");
                getExpenseTrackerType("ET_SUBCATEGORY");
                return true;

        }
        return super.onOptionsItemSelected(item);


    }

    @Override
    public void onBackPressed() {
        // super pops a back-stack entry if there is one, then finish closes the activity anyway,
        // so one Back press leaves the ledger screens instead of stepping back through earlier
        // tabs.
        super.onBackPressed();
        finish();
    }

}
