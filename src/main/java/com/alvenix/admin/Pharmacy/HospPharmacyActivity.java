/*
 * Switches one activity between many fragment screens, each in its own container view under a
 * shared parent. show hides every container, reveals the target (and on tablets the list beside
 * it), and replaces the fragment there. Tab selection and the fragments' listener callbacks both
 * lead to show, and callbacks that finish an edit also start a fresh download of the stock or
 * medicine data it changed. Fields keep the latest instance of each refreshable screen, and the
 * sync receiver refreshes only those still on screen. The receiver is registered in onCreate
 * before the first sync and removed in onDestroy.
 */
package com.alvenix.admin.Pharmacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.alvenix.admin.Pharmacy.Stock.AddStockFragment;
import com.alvenix.admin.Pharmacy.Stock.ListInvoiceStockFragment;
import com.alvenix.admin.Pharmacy.Stock.ModifyStockFragment;
import com.alvenix.admin.Pharmacy.Stock.UpdateBatchIDFragment;
import com.alvenix.admin.Pharmacy.Stock.ViewDetailsMedicineStocklView;
import com.alvenix.admin.Pharmacy.Stock.ViewDetailsStockInvoiceFragment;
import com.alvenix.admin.Pharmacy.Stock.returnStockFragment;
import com.alvenix.admin.Pharmacy.Supplier.AddSupplierFragment;
import com.alvenix.admin.Pharmacy.Supplier.ModifySupplierFragment;
import com.alvenix.admin.Pharmacy.Supplier.SupplierViewFragment;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.data.PharmacyPatientPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.Pharmacy.medicine.AddNewMedicineFragment;
import com.alvenix.admin.Pharmacy.medicine.MedicineViewFragment;
import com.alvenix.admin.Pharmacy.medicine.ModifyMedicineFragment;
import com.alvenix.admin.Pharmacy.prescription.PatPrescFragment;
import com.alvenix.admin.Pharmacy.prescription.PharmaBillPatList;
import com.alvenix.admin.Pharmacy.prescription.PharmaMakeBill;
import com.alvenix.admin.Pharmacy.prescription.PharmaModifyBill;
import com.alvenix.admin.Pharmacy.prescription.PharmaPatBillDetailView;
import com.alvenix.admin.Pharmacy.prescription.PharmaViewPatients;
import com.alvenix.admin.R;
import com.alvenix.admin.ReportSystem.manage.ManagePurchaseListFragment;
import com.alvenix.admin.ReportSystem.manage.ManageSaleListFragment;
import com.alvenix.admin.ReportSystem.pharmacy.ReportPharmaAvailabilityCorrectionFragment;
import com.alvenix.admin.ReportSystem.pharmacy.ReportPharmaAvailabilityFragment;
import com.alvenix.admin.ReportSystem.pharmacy.ReportPharmaMedicineFragment;
import com.alvenix.admin.ReportSystem.pharmacy.ReportPharmaPurchaseFragment;
import com.alvenix.admin.ReportSystem.pharmacy.ReportPharmaSalesFragment;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.sync.PharmaSyncService;
import com.alvenix.admin.engine.util.Utils;

import java.util.List;

/**
 * Hosts the pharmacy screens: suppliers, medicines, stock, sales, sale bills and the pharmacy
 * reports. Each screen has its own container view and fragment; the fragments call back here to
 * move between screens. Opening it starts the pharmacy data syncs; their broadcasts refresh what
 * is shown and close the progress dialogs the screens leave open.
 */
@SuppressWarnings("ConstantConditions")
public class HospPharmacyActivity extends AppCompatActivity
        implements SupplierViewFragment.PharmaSupplierListListener, AddSupplierFragment.OnSupplierListener,
        ModifySupplierFragment.OnSupplierModifyListener, MedicineViewFragment.PharmaMedicineListListener,
        AddNewMedicineFragment.OnMedicineListener, ModifyMedicineFragment.OnMedicineModifyListener,
        AddStockFragment.OnStockListener, ModifyStockFragment.OnStockModifyListener,
        returnStockFragment.OnReturnStockListener, UpdateBatchIDFragment.OnUpdateBatchIdListener,
        ListInvoiceStockFragment.StockViewFragmentListener,
        ViewDetailsStockInvoiceFragment.ViewDetailsStockInvoiceFragmentListener,
        PharmaViewPatients.PharmaPatientsListener, PatPrescFragment.PharmaPatPresListener,
        PharmaMakeBill.PharmaMakePresListener, PharmaModifyBill.PharmaModifyPresListener,
        PharmaBillPatList.PharmaBillPatListListener, PharmaPatBillDetailView.PatStockModifyFragmentListener,
        ReportPharmaAvailabilityCorrectionFragment.OnUpdateAvaialabilityListener {

    /** Tab titles, in the order of the switch in onTabSelected. */
    private static final String[] TABS = {"SUPPLIERS", "ADD SUPPLIER", "MEDICINES", "ADD MEDICINE", "ADD STOCK",
            "RETURN STOCK", "INVOICES", "BATCH ID", "SALES", "BILLS", "SALES REPORT", "PURCHASE REPORT",
            "STOCK REPORT", "AVAILABILITY", "CORRECTION", "MANAGE SALES", "MANAGE PURCHASES"};

    /**
     * Built in initMainTab, with positions matching TABS; select and onTabSelected use the same
     * numbering, such as 0 for suppliers, 6 for invoices and 13 for availability.
     */
    private TabLayout mainTab;
    /**
     * The parent of the supplier list container, taken as the parent of every screen container:
     * disableAllTabs hides all its children, so a container placed elsewhere would never be
     * hidden. It is null until initMainTab runs, so show must not be called before that.
     */
    private ViewGroup containers;
    /**
     * Latest instance of each screen that sync results refresh. Each config method or report tab
     * stores a new fragment here, and the old one can stay after another screen replaces it, which
     * is why every use goes through shown.
     */
    private SupplierViewFragment mSupplierView;
    private MedicineViewFragment mMedicineView;
    private ListInvoiceStockFragment mInvoiceList;
    private PharmaViewPatients mPatients;
    private PharmaMakeBill mMakeBill;
    private PharmaBillPatList mBillPatList;
    private ReportPharmaSalesFragment mSalesReport;
    private ReportPharmaPurchaseFragment mPurchaseReport;
    private ReportPharmaAvailabilityFragment mAvailabilityReport;
    private ManageSaleListFragment mManageSale;
    private ManagePurchaseListFragment mManagePurchase;

    /** The four PHARMA_*_SYNCED events: refresh what shows the synced data; the last page closes the dialog. */
    private final BroadcastReceiver onSynced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (PharmaSyncService.PHARMA_SALES_DATA_SYNC_FINISHED_EVENT.equals(event)) {
                if (shown(mBillPatList)) mBillPatList.refresh();
                if (shown(mSalesReport)) mSalesReport.refresh();
                if (shown(mManageSale)) mManageSale.refresh();
                if (shown(mPatients)) mPatients.refreshData();
            } else if (PharmaSyncService.PHARMA_STOCK_DATA_SYNC_FINISHED_EVENT.equals(event)) {
                if (shown(mInvoiceList)) mInvoiceList.refresh();
                if (shown(mPurchaseReport)) mPurchaseReport.refresh();
                if (shown(mManagePurchase)) mManagePurchase.refresh();
            } else if (PharmaSyncService.PHARMA_MEDICINE_DATA_SYNC_FINISHED_EVENT.equals(event)) {
                if (shown(mMedicineView)) mMedicineView.refresh();
            } else if (PharmaSyncService.PHARMA_AVAILABLE_STOCK_DATA_SYNC_FINISHED_EVENT.equals(event)) {
                if (shown(mAvailabilityReport)) mAvailabilityReport.refresh();
                if (shown(mMakeBill)) mMakeBill.updateAvailableQtyPerBatch();
            }
            // Checked after any of the four events, whichever refreshes ran: a true result extra
            // closes the progress dialog, while false or a missing extra leaves it open.
            if (intent.getBooleanExtra("result", false)) {
                Utils.dismissProgressDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosp_pharmacy_system);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("PHARMACY SYSTEM");

        // The receiver is registered before syncAll starts, so a finish event from the first sync
        // cannot arrive before anything listens.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PharmaSyncService.PHARMA_SALES_DATA_SYNC_FINISHED_EVENT);
        filter.addAction(PharmaSyncService.PHARMA_STOCK_DATA_SYNC_FINISHED_EVENT);
        filter.addAction(PharmaSyncService.PHARMA_MEDICINE_DATA_SYNC_FINISHED_EVENT);
        filter.addAction(PharmaSyncService.PHARMA_AVAILABLE_STOCK_DATA_SYNC_FINISHED_EVENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(onSynced, filter);

        // initMainTab must run first because it sets containers, which show needs. It adds its
        // listener only after the tabs, so the automatic selection of the first tab fires no
        // callback and the supplier list comes from the explicit call that follows.
        initMainTab();
        configSupplierList();
        syncAll();
    }

    /** Starts every pharmacy download: suppliers here, the rest through PharmaSyncService. */
    void syncAll() {
        // Shown before any download starts; the supplier callback below never closes it, only a
        // sync broadcast with a true result does.
        Utils.showProgressDialog(this, "Pharmacy Sync", "Pharmacy Sync in Progress");
        PharmaManager pm = PharmaManager.getInstance();
        // Suppliers come back through this callback, not a broadcast, so the supplier list is
        // refreshed here if shown; an error leaves it as it is.
        pm.getPharmaSupplier(new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                if (shown(mSupplierView)) mSupplierView.refresh();
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        pm.getPharmaMedicine(this);
        pm.getPharmaStock(this, "OPEN");
        pm.getPharmaPatPurchase(this);
        pm.getPharmaAvailableStock(this);
    }

    void initMainTab() {
        mainTab = (TabLayout) findViewById(R.id.maintabs);
        // Tabs are added in TABS order, so each tab's position equals its TABS index and its case
        // in the switch below.
        for (String t : TABS) {
            mainTab.addTab(mainTab.newTab().setText(t));
        }
        containers = (ViewGroup) findViewById(R.id.supplierListContainer).getParent();
        mainTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every case builds a new fragment, so returning to a tab starts its screen afresh
                // instead of restoring the earlier one.
                switch (tab.getPosition()) {
                    case 0: configSupplierList(); break;
                    case 1: show(R.id.addSupplierContainer, AddSupplierFragment.newInstance(), "ADD SUPPLIER"); break;
                    case 2: configMedicineList(); break;
                    case 3: show(R.id.addMedicineContainer, AddNewMedicineFragment.newInstance("", ""), "ADD MEDICINE"); break;
                    case 4: show(R.id.addStockContainer, AddStockFragment.newInstance(), "ADD STOCK"); break;
                    case 5: show(R.id.returnStockContainer, returnStockFragment.newInstance(), "RETURN STOCK"); break;
                    case 6: configInvoiceList(); break;
                    case 7: show(R.id.batchIdContainer, UpdateBatchIDFragment.newInstance(fullAccess()), "BATCH ID"); break;
                    case 8: configPatients(); break;
                    case 9: configBillPatList(); break;
                    case 10:
                        // Report tabs are gated by accessCheck; when it fails the tab shows as
                        // selected but the screen shown before stays. The created fragment is
                        // stored inline so onSynced can refresh it.
                        if (Utils.accessCheck(HospPharmacyActivity.this, Utils.REPORTSPHARMACY))
                            show(R.id.salesReportContainer, mSalesReport = ReportPharmaSalesFragment.newInstance(fullAccess()), "SALES REPORT");
                        break;
                    case 11:
                        if (Utils.accessCheck(HospPharmacyActivity.this, Utils.REPORTSPHARMACY))
                            show(R.id.purchaseReportContainer, mPurchaseReport = ReportPharmaPurchaseFragment.newInstance(fullAccess()), "PURCHASE REPORT");
                        break;
                    case 12:
                        if (Utils.accessCheck(HospPharmacyActivity.this, Utils.REPORTSPHARMACY))
                            show(R.id.medicineReportContainer, ReportPharmaMedicineFragment.newInstance(""), "STOCK REPORT");
                        break;
                    case 13: configAvailability(); break;
                    case 14:
                        // Correction needs PHARMACYMODIFYRECORDS rather than REPORTSPHARMACY, the
                        // same right fullAccess checks.
                        if (Utils.accessCheck(HospPharmacyActivity.this, Utils.PHARMACYMODIFYRECORDS))
                            show(R.id.availabilityCorrectionContainer, ReportPharmaAvailabilityCorrectionFragment.newInstance(fullAccess()), "AVAILABILITY CORRECTION");
                        break;
                    case 15:
                        // Both manage screens need REPORTSMANAGE; they are stored so the sales and
                        // stock events can refresh them.
                        if (Utils.accessCheck(HospPharmacyActivity.this, Utils.REPORTSMANAGE))
                            show(R.id.manageSaleContainer, mManageSale = ManageSaleListFragment.newInstance(), "MANAGE SALES");
                        break;
                    case 16:
                        if (Utils.accessCheck(HospPharmacyActivity.this, Utils.REPORTSMANAGE))
                            show(R.id.managePurchaseContainer, mManagePurchase = ManagePurchaseListFragment.newInstance(), "MANAGE PURCHASES");
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the selected tab rebuilds its screen, which is how a user gets from a
                // details screen back to that tab's list.
                onTabSelected(tab);
            }
        });
    }

    /** Whether the user may modify pharmacy records: else the reports keep to the last days. */
    boolean fullAccess() {
        // Computed afresh each time a tab opens and handed to the fragments' newInstance as a
        // flag, never stored.
        return Utils.accessCheck(null, Utils.PHARMACYMODIFYRECORDS);
    }

    boolean shown(Fragment f) {
        // False for a null field, a fragment not attached, or one without a view. A fragment
        // replaced by another screen fails this check, so refresh calls never reach a view that
        // has gone.
        return f != null && f.isAdded() && f.getView() != null;
    }

    void disableAllTabs() {
        // Hides every child of the shared parent, whether it is a screen container or not.
        for (int i = 0; i < containers.getChildCount(); i++) {
            containers.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /** Shows one screen in its container; on tablets the list it came from stays beside it. */
    void show(int containerId, Fragment f, String title, int... listIds) {
        // Hiding runs first, so only the target and, on tablets, the listIds containers remain
        // visible. On phones listIds are ignored and the detail fills the space.
        disableAllTabs();
        getSupportActionBar().setTitle(title);
        findViewById(containerId).setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.isTablet)) {
            for (int id : listIds) {
                findViewById(id).setVisibility(View.VISIBLE);
            }
        }
        getSupportFragmentManager().beginTransaction().replace(containerId, f).addToBackStack("Hosp_Pharmacy").commit();
    }

    void select(int tab) {
        // Selecting a different tab runs onTabSelected, which builds its screen; an already
        // selected tab does nothing. So callbacks that finish work inside their own tab call a
        // config method instead.
        if (mainTab.getSelectedTabPosition() != tab) {
            mainTab.getTabAt(tab).select();
        }
    }

    void configSupplierList() {
        // Storing the new instance lets sync refreshes reach the list now on screen rather than
        // one it replaced; the other config methods do the same.
        show(R.id.supplierListContainer, mSupplierView = SupplierViewFragment.newInstance(), "SUPPLIERS");
    }

    void configMedicineList() {
        show(R.id.medicineListContainer, mMedicineView = MedicineViewFragment.newInstance(), "MEDICINES");
    }

    void configInvoiceList() {
        show(R.id.stockListContainer, mInvoiceList = ListInvoiceStockFragment.newInstance(), "STOCK INVOICES");
    }

    void configPatients() {
        show(R.id.patientsContainer, mPatients = PharmaViewPatients.newInstance("", ""), "SALES");
    }

    void configBillPatList() {
        show(R.id.billPatListContainer, mBillPatList = PharmaBillPatList.newInstance(), "SALE BILLS");
    }

    void configAvailability() {
        // Unlike the other config methods, this one checks REPORTSPHARMACY and does nothing when
        // the check fails.
        if (Utils.accessCheck(this, Utils.REPORTSPHARMACY)) {
            show(R.id.availabilityReportContainer, mAvailabilityReport = ReportPharmaAvailabilityFragment.newInstance(""), "STOCK AVAILABILITY");
        }
    }

    @Override
    public void onSupplierSelected(String id) {
        // On tablets the supplier list stays visible beside the details.
        show(R.id.supplierDetailsContainer, ModifySupplierFragment.newInstance(id), "SUPPLIER DETAILS", R.id.supplierListContainer);
    }

    @Override
    public void onSupplierAdded() {
        // Adding happens on tab 1, so selecting tab 0 changes tab and onTabSelected builds a fresh
        // supplier list.
        select(0);
    }

    @Override
    public void onSupplierModified() {
        // Details open inside tab 0, which stays selected, so select(0) would do nothing; the list
        // is rebuilt directly instead.
        configSupplierList();
    }

    /** The medicine's details, with its stock entries beside them. */
    @Override
    public void onMedicineSelected(String medicineId) {
        show(R.id.medicineDetailsContainer, ModifyMedicineFragment.newInstance(medicineId), "MEDICINE DETAILS", R.id.medicineListContainer);
        // The medicine is looked up locally by id, with 10 passed as it stands. Only the first
        // match's name opens the stock view, and with no match the stock panel stays hidden
        // because show just hid it.
        List<PharmacyMedicine> found = PharmaDb.getInstance().getPharmaMedicineList(medicineId, 10);
        if (!found.isEmpty()) {
            // This panel is shown on phones as well, and its transaction adds a second back stack
            // entry after the one from show.
            findViewById(R.id.medicineStockContainer).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.medicineStockContainer,
                    ViewDetailsMedicineStocklView.newInstance(found.get(0).getMedicineName())).addToBackStack("Hosp_Pharmacy").commit();
        }
    }

    @Override
    public void onMedicineAdded() {
        // As with suppliers: adding happens on tab 3, so selecting tab 2 changes tab and builds a
        // fresh medicine list.
        select(2);
    }

    /** A rename deletes the old local row, so the medicines are synced again. */
    @Override
    public void onMedicineModified() {
        PharmaManager.getInstance().getPharmaMedicine(this);
        // Tab 2 stays selected while a medicine is edited, so the list is rebuilt directly.
        configMedicineList();
    }

    @Override
    public void onStockAdded() {
        // Available stock is fetched again because the change affects it. Called from the
        // add-stock tab and, through onStockReturned, the return-stock tab, so select(6) changes
        // tab and builds the invoice list.
        PharmaManager.getInstance().getPharmaAvailableStock(this);
        select(6);
    }

    @Override
    public void onStockReturned() {
        onStockAdded();
    }

    @Override
    public void onStockModified() {
        PharmaManager.getInstance().getPharmaAvailableStock(this);
        // The modify screen is reached inside the invoices tab, so the list is rebuilt directly
        // rather than through select(6).
        configInvoiceList();
    }

    @Override
    public void onStockUpdated() {
        // Rebuilds the invoice list without fetching available stock again, unlike
        // onStockModified.
        configInvoiceList();
    }

    @Override
    public void editStrockDetails(String transactionId) {
        show(R.id.stockDetailsContainer, ViewDetailsStockInvoiceFragment.newInstance(transactionId), "STOCK INVOICE", R.id.stockListContainer);
    }

    @Override
    public void onStokEdited(String stockId) {
        // Editing is gated by PHARMACYMODIFYRECORDS; when the check fails the invoice details
        // stay. The modify screen has no list beside it.
        if (Utils.accessCheck(this, Utils.PHARMACYMODIFYRECORDS)) {
            show(R.id.modifyStockContainer, ModifyStockFragment.newInstance(stockId), "MODIFY STOCK INVOICE");
        }
    }

    /** A batch's new id, expiry and prices reach the medicines and the available stock. */
    @Override
    public void onBatchiIdUpdate() {
        // No screen changes here: the batch screen stays and only the two downloads start.
        PharmaManager.getInstance().getPharmaMedicine(this);
        PharmaManager.getInstance().getPharmaAvailableStock(this);
    }

    /** A consulted patient: the prescription with its stock, and the bill beside it. */
    @Override
    public void onPatSelected(PatientAppointment appointment) {
        show(R.id.prescriptionContainer, PatPrescFragment.newInstance(appointment), "PRESCRIPTION", R.id.patientsContainer);
    }

    @Override
    public void onPatPresSelected(PatientAppointment pat) {
        // mMakeBill is kept so that onSynced can call updateAvailableQtyPerBatch on it while it is
        // shown. On tablets the prescription stays beside the bill.
        show(R.id.makeBillContainer, mMakeBill = PharmaMakeBill.newInstance(pat), "MAKE BILL", R.id.prescriptionContainer);
    }

    @Override
    public void onPresGenerated() {
        // Making a bill changes available stock, so it is fetched again. Tab 8 stays selected, so
        // the sales list is rebuilt directly.
        PharmaManager.getInstance().getPharmaAvailableStock(this);
        configPatients();
    }

    @Override
    public void showBillPatDetailedView(PharmacyPatientPurchaseLedger pdetails) {
        show(R.id.billDetailsContainer, PharmaPatBillDetailView.newInstance(pdetails), "SALE BILLS", R.id.billPatListContainer);
    }

    @Override
    public void editStockDetails(String txnId) {
        // The bill modify screen has no list beside it, even on tablets.
        show(R.id.modifyBillContainer, PharmaModifyBill.newInstance(txnId), "MODIFY BILL");
    }

    @Override
    public void onPresModified() {
        // Tab 9 stays selected, so the bill list is rebuilt directly after available stock is
        // fetched again.
        PharmaManager.getInstance().getPharmaAvailableStock(this);
        configBillPatList();
    }

    @Override
    public void onAvailabilityUpdate() {
        // Correction happens on tab 14, so selecting tab 13 changes tab and shows the availability
        // report, subject to its access check.
        select(13);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; without it the local broadcast manager would keep
        // delivering to, and holding, the receiver of a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSynced);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default handling runs first and then finish closes the activity, so Back leaves the
        // pharmacy screens rather than stepping back through the fragment entries.
        super.onBackPressed();
        finish();
    }
}
