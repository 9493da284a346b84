/*
 * Shows pharmacy reports in a WebView as HTML tables built from server data, and prints them. The
 * user picks a report, a status, a date range and filters from dialogs. refreshReportFromServer
 * sends these and parses the reply into the shared lists that mReportIndex selects, then
 * loadPharmacyPage calls the matching builder and loads its HTML. Sorting, the group filter, the
 * search text and zoom only rebuild the page from lists already fetched. Two hash maps of local
 * medicine and supplier records add MRP, group, manufacturer and GSTN to the rows the server
 * returns.
 */
package com.alvenix.admin.ReportSystem.Summary;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmaStockAvailSummary;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.data.PharmacySupplier;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.callback.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all report state in instance fields. The buttons wired in onCreateView set them,
 * refreshReportFromServer fills the data lists, and the page builders only read them.
 */
public class ReportPharmaSummaryFragment extends Fragment {
    /**
     * The report constants, from SOON_EXP at 0 to IT_PURCHASE at 11, must equal the row of the
     * same report in reportItems. reportypeUtility stores the chosen row's position in
     * mReportIndex, and every switch compares it with these. Example: picking "TRACK A MEDICINE
     * TXN SUMMARY", row 9, gives TRACKMED_SUMMARY. Reordering reportItems without renumbering
     * these would send a report to the wrong builder.
     */
    private static final int LOW_STOCK = 1;
    private static final int SLOW_MOVING = 2;
    private static final int TXN_SUMMARY = 4;
    /**
     * Popup kinds for selectSearchSpinner and getDataFromSearchSpinner. They share values with the
     * report constants but are only ever compared with searchType, not with mReportIndex.
     */
    private static final int POPUP_GROUP_NAME = 0;
    private static final int POPUP_MEDICINE_NAME = 1;
    private static final int SALE_MED = 3;
    private static final int PUR_MED = 5;
    private static final int PUR_SUPP = 6;
    private static final int PUR_MFR = 7;
    private static final int TRACKMED_DETAILS = 8;
    private static final int TRACKMED_SUMMARY = 9;
    private static final int SOON_EXP = 0;
    private static final int IT_SALE = 10;
    private static final int IT_PURCHASE = 11;
    /**
     * Sort codes held in mSortyType and read by sortList. Each ASC/DESC pair orders mStockAvailLst
     * by the same field in opposite directions.
     */
    private static final int SORT_BY_AQTY_ASC = 0;
    private static final int SORT_BY_AQTY_DESC = 1;
    private static final int SORT_BY_AMOUNT_ASC = 2;
    private static final int SORT_BY_AMOUNT_DESC = 3;
    private static final int SORT_BY_PQTY_ASC = 4;
    private static final int SORT_BY_PQTY_DESC = 5;
    private static final int SORT_BY_MANUF = 6;
    private static final int SORT_BY_MEDICINE = 7;
    private static final int SORT_BY_SUPPLIER = 8;
    private static final int SORT_BY_PAYMENT_ASC = 9;
    private static final int SORT_BY_PAYMENT_DESC = 10;
    /**
     * Two-digit-year formats: sdf gives day/month/year for row dates and the duration line, and
     * sdfmy gives month/year for expiry rows and monthly reports.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private SimpleDateFormat sdfmy = new SimpleDateFormat("MM/yy");
    /**
     * Row of reportItems last chosen. It starts at 0, so before any choice the page builders and
     * sortUtility behave as for the expiry report.
     */
    private int mReportIndex = 0;
    /**
     * Each row holds the label shown in the report picker and the sub-type sent to the server as
     * mReportSubType. The builders also print the label in the table caption.
     */
    String reportItems[][] = {{"MEDICINES EXPIRING WITHIN 4MONTHS", "EXPIRY_WISE"},
            {"LOW STOCK ALERT", "LOW_STOCK"},
            {"SLOW MOVING PRODUCT", "SLOW_MOVING"},
            {"SALES DETAILS - MEDICINE WISE ", "SALES_MEDICINE"},
            {"TRANSACTION SUMMARY", "TRANSACTION_SUMMARY"},
            {"PURCHASE DETAILS- MEDICINE WISE", "MEDICINE_WISE"},
            {"PURCHASE DETAILS- SUPPLIERWISE", "SUPPLIER_WISE"},
            {"PURCHASE DETAILS- MFR WISE", "MFR_WISE"},
            {"TRACK A MEDICINE PURCHASE & SALES DETAILS", "TRACK_A_MEDICINE"},
            {"TRACK A MEDICINE TXN SUMMARY", "TRACK_A_MEDICINE_SUMMARY"},
            {"IT REPORT FOR SALES", "SALES_IT_REPORT"},
            {"IT REPORT FOR PURCHASE", "PURCHASE_IT_REPORT"},
    };

    private ImageButton btnServerFetch;
    private Button btnFrom;
    private Button btnTo;
    private Button btnreportStatus;
    private Button btnReportType;
    private Button btnSortby;
    private Button btnFilterSearch;
    private Button btnSpinnerSelection;
    private RadioGroup frequencygrp;
    /**
     * Distinct, sorted group names from the last fetched stock list. extractMedicineGroups fills
     * it, and the group filter dialog offers its entries.
     */
    private ArrayList<String> mMedicineGroupList = new ArrayList<>();
    private WebView mWebView;
    private RelativeLayout mreloadRL;
    private EditText mSearchText;
    private String mReportType = "PHARMACY";
    /**
     * Page prefix used by every builder except the two IT reports: mHTMLHeader0, then fontSize,
     * then mHTMLHeader1. It is rebuilt only in onCreateView and loadpage.
     */
    private String mHTMLHeader;
    private String mHTMLFOOTER;
    private String mHTMLHeader0;
    private String mHTMLHeader1;
    /**
     * Sub-type sent to the server. It starts at the expiry report's value to match mReportIndex 0.
     */
    private String mReportSubType = "EXPIRY_WISE";
    /**
     * Status filter sent with each fetch: ACTIVE, OBSOLETE or BOTH, as picked in
     * reportStatusUtility.
     */
    private String reportStatus = "ACTIVE";
    /**
     * Font size in percent, inserted into the FS style rule. The zoom buttons change it in steps
     * of 10, and reportypeUtility resets it to 110, or to 50 for the IT reports.
     */
    private int fontSize = 110;
    /**
     * Range bounds sent to the server and printed in the duration line. The date-picker callbacks
     * copy new times into these same Date objects with setTime rather than replacing them.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    /**
     * Local medicines keyed by trimmed, upper-case name, loaded once in onCreateView.
     * lookupMfrGroupfromLocalDb matches server rows against this map.
     */
    private HashMap<String, PharmacyMedicine> mMedicineDBHash = new HashMap<>();
    /**
     * Local suppliers keyed by name exactly as stored, loaded on the first IT report fetch.
     * PurchaseITRReport reads the GSTN from here.
     */
    private HashMap<String, PharmacySupplier> mPharmaSupplierInfo = new HashMap<>();
    /**
     * Frequency sent with each fetch. In webdata it also chooses between month/year and full date
     * columns, and only the exact value MONTHLY gives month/year.
     */
    private String mFrequency = "MONTHLY";
    /**
     * Extra parameter sent with each fetch. It holds the picked medicine for the track reports,
     * AMOUNT for slow-moving, or at first the first local medicine's name. NA remains only when
     * the local medicine list is empty.
     */
    private String mCustom = "NA";
    /**
     * Last sort code chosen. It starts at 0, which is SORT_BY_AQTY_ASC.
     */
    private int mSortyType;
    /**
     * Rows for IT_SALE and IT_PURCHASE; both register builders read this one list.
     */
    private List<SalesITRResponse> mSalesITRResponses;
    /**
     * Rows for every report except the IT and track-details ones. sortList sorts this list in
     * place.
     */
    List<PharmaStockAvailSummary> mStockAvailLst;
    /**
     * Track-details rows: stock rows from the reply's data array are held here, and sales rows
     * from data1 are held in mSalesTrackAMedicine.
     */
    List<PharmaStockAvailSummary> mStockTrackAMedicine;
    List<PharmaStockAvailSummary> mSalesTrackAMedicine;

    /**
     * Creates the fragment without setting arguments, so all report state starts from the field
     * defaults above.
     */
    public static ReportPharmaSummaryFragment newInstance(String param1) {
        ReportPharmaSummaryFragment fragment = new ReportPharmaSummaryFragment();
        return fragment;
    }
    public void refresh()
    {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Inflates the layout and wires every control to the fields and dialogs below. It also builds
     * the HTML header, sets the default date range and loads the medicine cache. No report is
     * fetched until the user chooses one or presses refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout viewRoot = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        btnReportType = (Button) viewRoot.findViewById(R.id.option);
        btnFrom = (Button) viewRoot.findViewById(R.id.from);
        btnTo = (Button) viewRoot.findViewById(R.id.to);
        btnreportStatus = (Button) viewRoot.findViewById(R.id.reportStatus);
        // The status button shows reportStatus from the start, so it matches what the first fetch
        // sends.
        btnreportStatus.setText(reportStatus);
        frequencygrp = (RadioGroup) viewRoot.findViewById(R.id.frequencygrp);
        // Only the frequency field changes here. The new value takes effect on the next fetch and
        // the next render of webdata, and any id other than daily falls back to MONTHLY.
        frequencygrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch(checkedId){
                    case R.id.daily:
                        mFrequency = "DAILY";
                        break;
                    case R.id.monthly:
                        mFrequency = "MONTHLY";
                        break;
                    default:
                        mFrequency = "MONTHLY";
                        break;
                }
            }
        });
        btnreportStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportStatusUtility();
            }
        });
        btnServerFetch = (ImageButton) viewRoot.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout) viewRoot.findViewById(R.id.reloadRL);
        btnFilterSearch = (Button) viewRoot.findViewById(R.id.reload);
        mSearchText = (EditText) viewRoot.findViewById(R.id.search);
        // The search row is always visible. Every builder except the IT registers reads its text
        // to decide which rows to keep.
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        btnFilterSearch.setVisibility(View.VISIBLE);
        // The header is kept in two halves so loadpage can splice in a new fontSize. Example: with
        // fontSize 110 the rule becomes font-size:110%, and the page body sits inside a custom FS
        // element that this rule styles.
        mHTMLHeader0 = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "table, th, td {\n" +
                "    border: 1px solid black;\n" +
                "    border-collapse: collapse;\n" +
                "}\n" +
                "th, td {\n" +
                "    padding: 5px;\n" +
                "    text-align: left;\n" +
                "}\n" +
                "FS {\n" +
                "font-size:";
        mHTMLHeader1 = "%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>";
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        mHTMLFOOTER = "</FS></body></html>";

        // The From date starts one day before now and keeps the current time of day; To starts at
        // now.
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE, -1);
        btnFrom.setText(Utils.sdfformat(sdf,fromc.getTime()));
        mfromDate.setTime(fromc.getTime().getTime());
        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date held in fromc. On set, only year, month and day
                // change, so the time of day from creation is kept. The button label and mfromDate
                // update, but nothing is fetched until refresh is pressed.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        fromc.set(Calendar.YEAR,year);
                        fromc.set(Calendar.MONTH, month);
                        fromc.set(Calendar.DATE, dayOfMonth);
                        btnFrom.setText(Utils.sdfformat(sdf,fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        // Works like From but starts at the current moment; toc keeps the picked date between
        // dialogs.
        final Calendar toc = Calendar.getInstance();
        btnTo.setText(Utils.sdfformat(sdf,toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        toc.set(Calendar.YEAR,year);
                        toc.set(Calendar.MONTH, month);
                        toc.set(Calendar.DATE, dayOfMonth);
                        btnTo.setText(Utils.sdfformat(sdf,toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());
                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        btnReportType.setText("Report Type");
        mWebView = (WebView) viewRoot.findViewById(R.id.details);
        // Each finished page load dismisses the progress dialog that loadPharmacyPage or
        // refreshReportFromServer opened.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });
        // Besides choosing a report, this button is the path to a fetch. It resends the current
        // report with the current status, dates, frequency and mCustom.
        btnServerFetch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshReportFromServer();
            }
        });

        // Re-renders from the lists already fetched, using the current search text and font size;
        // no server call is made.
        btnFilterSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadpage();
            }
        });

        btnReportType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportypeUtility();
            }
        });
        btnSortby = (Button) viewRoot.findViewById(R.id.sortby);
        btnSortby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortUtility();
            }
        });
        btnSpinnerSelection = (Button) viewRoot.findViewById(R.id.filterBy);
        btnSpinnerSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterByUtility();
            }
        });

        ImageButton print = (ImageButton) viewRoot.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerUtility();
            }
        });
        // This button raises fontSize by 10 percentage points, for example from 110 to 120, then
        // re-renders.
        ImageButton zoomout = (ImageButton) viewRoot.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSize += 10;
                loadpage();
            }
        });
        // This button lowers fontSize by 10 but not below 10: at 20 it goes to 10, and at 10 it
        // stays at 10.
        ImageButton zoomin = (ImageButton) viewRoot.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fontSize > 10) fontSize -= 10;
                loadpage();
            }
        });

        // The medicine cache is filled only when empty, so recreating the view reuses it. Keys are
        // trimmed and upper-cased, and a later medicine with the same key replaces an earlier one.
        // The first medicine's name becomes the default mCustom.
        if(mMedicineDBHash.size() == 0) {
            List<PharmacyMedicine> mMedicineLst = PharmaDb.getInstance().getPharmaMedicineList("", 0);
            if(mMedicineLst != null && mMedicineLst.size() > 0) {
                mCustom = mMedicineLst.get(0).getMedicineName();

                for (PharmacyMedicine pharmacyMedicine : mMedicineLst) {
                    mMedicineDBHash.put(pharmacyMedicine.getMedicineName().trim().toUpperCase(), pharmacyMedicine);
                }
            }
        }
        return viewRoot;
    }
    /**
     * Fills mPharmaSupplierInfo once from the local database. For duplicate names the first
     * supplier read is kept, because a key is put only when no entry exists yet. Names are used as
     * stored, so PurchaseITRReport finds a GSTN only when the server's supplier name matches
     * exactly, including case and spaces.
     */
    void createSupplierHash()
    {
        if(mPharmaSupplierInfo.size() == 0) {
            List<PharmacySupplier> mSupplistList = PharmaDb.getInstance().getPharmaSupplierList("", false);
            for (PharmacySupplier pharmacySupplier : mSupplistList) {
                String key = pharmacySupplier.getName();
                LogUtils.d("Trace4", "name:" + key);
                if(mPharmaSupplierInfo.get(key) == null) {
                    mPharmaSupplierInfo.put(key, pharmacySupplier);
                    LogUtils.d("Trace4", "Insterting to hash:" + key);
                }
            }
        }
    }
    /**
     * Builds the same HTML as the current page and hands it to HTMLPrinter. It chooses the builder
     * by mReportIndex just as loadPharmacyPage does, so the two switches must list the same
     * reports.
     */
    void printerUtility() {
        HTMLPrinter htmlViewPrinter = new HTMLPrinter(getActivity());
        String phtml;
        switch (mReportIndex){
            case LOW_STOCK:
                phtml = webdataLowStock();
                break;
            case SLOW_MOVING:
                phtml = webdataSlowMoving();
                break;
            case TXN_SUMMARY:
                phtml = webdataTxnSummary();
                break;
            case TRACKMED_DETAILS:
                phtml = webdataTrackAMedicine();
                break;
            case TRACKMED_SUMMARY:
                phtml = webdataTrackAMedSummary();
                break;
            case IT_SALE:
                phtml = SalesITRReport(true);
                break;
            case IT_PURCHASE:
                phtml = PurchaseITRReport(true);
                break;
            default:
                phtml = webdata();
                break;
        }
        htmlViewPrinter.print(phtml);
    }
    /**
     * Sends the current selections to the server: status, date range, sub-type, frequency and
     * mCustom. The reply is parsed into the list that matches the current report. The progress
     * dialog opened here is closed by onError, by a reply without "data", or on success once the
     * page loads.
     */
    void refreshReportFromServer(){
        Utils.showProgressDialog(getActivity(), "Purchase Summary", "Sync in Progress");
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        String type = "ANY";
        PharmaManager.getInstance();
        PharmaManager.getPharmaSummaryReport(hospId, type, reportStatus, mfromDate, mtoDate, mReportType, mReportSubType, mFrequency, mCustom, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                // Dates in the reply are read with a pattern that has milliseconds and a quoted
                // literal Z. Because Z is a literal, times are read in the device's default time
                // zone, and a date in another shape makes the parse throw.
                final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                JSONObject json = (JSONObject)data;
                LogUtils.d("Trace3", " JSON" + json.toString());
                JSONArray jArr = null;
                JSONArray jArr1 = null;
                // Both arrays are read in one try. If data is missing, jArr stays null and the
                // reply is dropped after the dialog closes. If only data1 is missing, jArr is kept
                // and jArr1 stays null.
                try{
                    jArr = json.getJSONArray("data");
                    jArr1 = json.getJSONArray("data1");
                } catch (JSONException e){
                    e.printStackTrace();
                }
                if (jArr == null) {
                    Utils.dismissProgressDialog();
                    return;
                }
                // Only the list that belongs to the current report is replaced; the others keep
                // whatever earlier fetches left in them.
                switch (mReportIndex){
                    case IT_SALE:
                    case IT_PURCHASE:
                        mSalesITRResponses = gson.fromJson(jArr.toString(),
                                new TypeToken<List<SalesITRResponse>>() {
                                }.getType());
                        // The supplier map must be ready before PurchaseITRReport runs, because it
                        // supplies the GSTN column.
                        createSupplierHash();
                        break;
                    case TRACKMED_DETAILS:
                        if(jArr != null) {
                            mStockTrackAMedicine = gson.fromJson(jArr.toString(),
                                    new TypeToken<List<PharmaStockAvailSummary>>() {
                                    }.getType());
                        }
                        if(jArr1 != null) {
                            mSalesTrackAMedicine = gson.fromJson(jArr1.toString(),
                                    new TypeToken<List<PharmaStockAvailSummary>>() {
                                    }.getType());
                        }
                        break;
                    // This branch covers every other report, including TRACKMED_SUMMARY. The
                    // lookup must run before group extraction, because extractMedicineGroups reads
                    // the group names the lookup writes onto each row.
                    default:
                        mStockAvailLst  = gson.fromJson(jArr.toString(),
                                new TypeToken<List<PharmaStockAvailSummary>>() {
                                }.getType());
                        lookupMfrGroupfromLocalDb();
                        extractMedicineGroups();
                        break;
                }
                // Renders with the cached header, because loadpage is not called here. The header
                // therefore keeps the font size of the last loadpage call, while the IT builders
                // read fontSize directly.
                loadPharmacyPage();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
            }
        });
    }
    /**
     * Overwrites MRP, group and manufacturer on each server row, using the local medicine with the
     * same trimmed, upper-case name. A known medicine with no group or manufacturer gets #NA. A
     * name not in the cache gets MRP 0 and #N/A in both fields, so the two cases can be told apart
     * in the report. Rows with no medicine name keep the server's values.
     */
    void lookupMfrGroupfromLocalDb(){
        PharmacyMedicine mMedicineRec = null;
        for (PharmaStockAvailSummary pharmaPurchaseSummary : mStockAvailLst) {
            String med = pharmaPurchaseSummary.getMed();
            if(med == null)
                continue;
            mMedicineRec = mMedicineDBHash.get(med.trim().toUpperCase());
            if(mMedicineRec != null) {
                pharmaPurchaseSummary.setMrp_lookup(mMedicineRec.getMrp());
                String groupName = "#NA";
                String fromDb = mMedicineRec.getGroupName();
                if(fromDb != null)
                    groupName = fromDb.trim().toUpperCase();
                String fromDbStr = mMedicineRec.getManufacturer();
                String mfrStr = "#NA";
                if(fromDbStr != null)
                    mfrStr = fromDbStr.trim().toUpperCase();
                pharmaPurchaseSummary.setGroupName(groupName);
                pharmaPurchaseSummary.setMfr(mfrStr);
            }
            else {
                pharmaPurchaseSummary.setMrp_lookup(0);
                pharmaPurchaseSummary.setGroupName("#N/A");
                pharmaPurchaseSummary.setMfr("#N/A");
            }
        }
    }
    /**
     * Rebuilds the group list from the current stock rows. A group field may hold several names
     * separated by semicolons, and each name is added once; a null group counts as NA. Example:
     * rows with A;B, B and null give A, B and NA, which sort as A, B, NA.
     */
    void extractMedicineGroups(){
        mMedicineGroupList.clear();
        for (PharmaStockAvailSummary pharmaPurchaseSummary : mStockAvailLst) {
            String group = pharmaPurchaseSummary.getGroupName();
            if(group ==null)
                group = "NA";
            String[] name = group.split(";");
            for (String s : name) {
                if(!mMedicineGroupList.contains(s)) {
                    mMedicineGroupList.add(s);
                }
            }
        }
        Collections.sort(mMedicineGroupList);
    }
    /**
     * Sorts mStockAvailLst in place, so the next render shows the new order; the other three lists
     * are never sorted. An unknown code falls to the default, which is the same ascending
     * available-quantity order as SORT_BY_AQTY_ASC. Collections.sort is stable, so rows with equal
     * keys keep their fetched order.
     */
    void sortList(int type) {
        switch (type){
            case SORT_BY_AQTY_DESC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {

                        if (o1.getAqty() > o2.getAqty()) {
                            return -1;
                        } else if (o1.getAqty() < o2.getAqty()) {
                            return 1;
                        } else
                            return 0;
                    }
                });
                break;
            case SORT_BY_AQTY_ASC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        if (o1.getAqty() > o2.getAqty()) {
                            return 1;
                        } else if (o1.getAqty() < o2.getAqty()) {
                            return -1;
                        } else
                            return 0;
                    }
                });
                break;
            case SORT_BY_AMOUNT_ASC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        if (o1.getAmt() > o2.getAmt()) {
                            return 1;
                        } else if (o1.getAmt() < o2.getAmt()) {
                            return -1;
                        } else
                            return 0;
                    }
                });
                break;
            case SORT_BY_AMOUNT_DESC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        if (o1.getAmt() > o2.getAmt()) {
                            return -1;
                        } else if (o1.getAmt() < o2.getAmt()) {
                            return 1;
                        } else
                            return 0;
                    }
                });
                break;
            case SORT_BY_PQTY_ASC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        if (o1.getPqty() > o2.getPqty()) {
                            return 1;
                        } else if (o1.getPqty() < o2.getPqty()) {
                            return -1;
                        } else
                            return 0;
                    }
                });
                break;
            case SORT_BY_PQTY_DESC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        if (o1.getPqty() > o2.getPqty()) {
                            return -1;
                        } else if (o1.getPqty() < o2.getPqty()) {
                            return 1;
                        } else
                            return 0;
                    }
                });
                break;
            case SORT_BY_MANUF:
                // A missing manufacturer sorts as NA, and comparison uses case-sensitive String
                // order.
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        String mfr1 = o1.getMfr();
                        if(mfr1 == null)
                            mfr1 = "NA";
                        String mfr2 = o2.getMfr();
                        if(mfr2 == null)
                            mfr2 = "NA";
                        return mfr1.compareTo(mfr2);
                    }
                });
                break;
            case SORT_BY_MEDICINE:
                // Orders by medicine name with String.compareTo, so upper-case letters sort before
                // lower-case ones.
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        return o1.getMed().compareTo(o2.getMed());
                    }
                });
                break;
            case SORT_BY_SUPPLIER:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        return o1.getSupplier().compareTo(o2.getSupplier());
                    }
                });
                break;
            case SORT_BY_PAYMENT_ASC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        if (o1.getPayment() > o2.getPayment()) {
                            return 1;
                        } else if (o1.getPayment() < o2.getPayment()) {
                            return -1;
                        } else
                            return 0;
                    }
                });
                break;
            case SORT_BY_PAYMENT_DESC:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {
                        if (o1.getPayment() > o2.getPayment()) {
                            return -1;
                        } else if (o1.getPayment() < o2.getPayment()) {
                            return 1;
                        } else
                            return 0;
                    }
                });
                break;
            default:
                Collections.sort(mStockAvailLst, new Comparator<PharmaStockAvailSummary>() {
                    @Override
                    public int compare(PharmaStockAvailSummary o1, PharmaStockAvailSummary o2) {

                        if (o1.getAqty() > o2.getAqty()) {
                            return 1;
                        } else if (o1.getAqty() < o2.getAqty()) {
                            return -1;
                        } else
                            return 0;
                    }
                });
                break;
        }
    }
    /**
     * Stores the picked status and updates the button label. The new status is sent only with the
     * next fetch.
     */
    void reportStatusUtility(){
        // setup the alert builder
        String choices[] = {"ACTIVE", "OBSOLETE", "BOTH"};
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        for (String choice: choices) {
            arrayAdapter.add(choice);
        }
        AlertListDialog.show(getActivity(), "Report Type", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String itemName) {
                reportStatus = itemName;
                btnreportStatus.setText(reportStatus);
            }
        });
    }
    /**
     * Lets the user pick a report. The pick sets mReportIndex to the label's position in the
     * adapter, which equals its row in reportItems because rows are added in order and labels are
     * distinct. The zoom and the filter label are reset before the dialog opens.
     */
    void reportypeUtility(){
        // setup the alert builder
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        for (int i = 0; i < reportItems.length; i++) {
            arrayAdapter.add(reportItems[i][0]);
        }
        fontSize = 110;
        btnSpinnerSelection.setText("filter By");
        AlertListDialog.show(getActivity(), "Report Type", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String itemName) {
                mReportIndex = arrayAdapter.getPosition(itemName);
                mReportSubType = reportItems[mReportIndex][1];
                mReportType = "PHARMACY";
                // Some reports need extra setup before the fetch. SLOW_MOVING sends 5000 as the
                // frequency and AMOUNT as the custom value, and these stay in the fields for later
                // reports until the radio group or a medicine pick replaces them. The IT reports
                // start at zoom 50 instead of 110.
                switch (mReportIndex) {
                    case TRACKMED_DETAILS:
                    case TRACKMED_SUMMARY:
                        // Both track reports open the medicine picker, which returns at once. For
                        // TRACKMED_SUMMARY the fetch below therefore starts with the mCustom held
                        // before the pick, and the pick applies on the next refresh.
                        btnSpinnerSelection.setText("CHOOSE MEDICINE");
                        filterByUtility();
                        break;
                    case SLOW_MOVING:
                        btnSpinnerSelection.setText("CONFIG");
                        mFrequency = "5000";
                        mCustom = "AMOUNT";
                        break;
                    case IT_PURCHASE:
                    case IT_SALE:
                        fontSize = 50;
                        break;
                }
                // Track details is not fetched here; the user picks a medicine and then presses
                // refresh.
                if(mReportIndex != TRACKMED_DETAILS)
                    refreshReportFromServer();
            }
        });
    }
    /**
     * Offers the sort choices that fit the current report, applies the pick to mStockAvailLst,
     * then re-renders. Reports not listed here get an empty choice list. A label with no case
     * below leaves mSortyType unchanged, so the last sort is applied again.
     */
    void sortUtility(){
        // setup the alert builder
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        switch (mReportIndex) {
            case SOON_EXP:
            case PUR_MED:
                arrayAdapter.add("AVAILABLE QTY HIGH TO LOW");
                arrayAdapter.add("AVAILABLE QTY LOW TO HIGH");
                // falls through to the medicine sort options
            case SALE_MED:
                arrayAdapter.add("MEDICINE_WISE");
                arrayAdapter.add("MANUFACTURE_WISE");
                arrayAdapter.add("PURCHASE QTY HIGH TO LOW");
                arrayAdapter.add("PURCHASE QTY LOW TO HIGH");
                arrayAdapter.add("COST HIGH TO LOW");
                arrayAdapter.add("COST LOW TO HIGH");
                break;
            case PUR_SUPP:
                arrayAdapter.add("SUPPLIER_WISE");
                arrayAdapter.add("COST HIGH TO LOW");
                arrayAdapter.add("COST LOW TO HIGH");
                arrayAdapter.add("PAYMENT HIGH TO LOW");
                arrayAdapter.add("PAYMENT LOW TO HIGH");
                break;
            case PUR_MFR:
                arrayAdapter.add("MANUFACTURE_WISE");
                arrayAdapter.add("COST HIGH TO LOW");
                arrayAdapter.add("COST LOW TO HIGH");
                break;

        }
        AlertListDialog.show(getActivity(), "Sort Type", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String itemName) {
                switch (itemName){
                    case "MEDICINE_WISE":
                        mSortyType = SORT_BY_MEDICINE;
                        break;
                    case "SUPPLIER_WISE":
                        mSortyType = SORT_BY_SUPPLIER;
                        break;
                    case "MANUFACTURE_WISE":
                        mSortyType = SORT_BY_MANUF;
                        break;
                    case "AVAILABLE QTY HIGH TO LOW":
                        mSortyType = SORT_BY_AQTY_DESC;
                        break;
                    case "AVAILABLE QTY LOW TO HIGH":
                        mSortyType = SORT_BY_AQTY_ASC;
                        break;
                    case "PURCHASE QTY HIGH TO LOW":
                        mSortyType = SORT_BY_PQTY_DESC;
                        break;
                    case "PURCHASE QTY LOW TO HIGH":
                        mSortyType = SORT_BY_PQTY_ASC;
                        break;
                    case "COST HIGH TO LOW":
                        mSortyType = SORT_BY_AMOUNT_DESC;
                        break;
                    case "COST LOW TO HIGH":
                        mSortyType = SORT_BY_AMOUNT_ASC;
                        break;
                    case "PAYMENT HIGH TO LOW":
                        mSortyType = SORT_BY_PAYMENT_DESC;
                        break;
                    case "PAYMENT LOW TO HIGH":
                        mSortyType = SORT_BY_PAYMENT_ASC;
                        break;
                }
                sortList(mSortyType);
                loadpage();
            }
        });
    }
    /**
     * Opens the picker that fits the report: medicines for the two track reports, groups for the
     * rest. Slow-moving has no filter dialog.
     */
    void filterByUtility(){

        switch (mReportIndex) {
            case SLOW_MOVING:
                break;
            case TRACKMED_DETAILS:
            case TRACKMED_SUMMARY:
                selectSearchSpinner("Select Medicine name", POPUP_MEDICINE_NAME, 0);
                break;
            default:
                selectSearchSpinner("Select Group name", POPUP_GROUP_NAME, 0);
                break;
        }
    }
    /**
     * Shows a searchable list. SearchDialog asks for entries through getData with the typed text,
     * and this fragment answers through getDataFromSearchSpinner.
     */
    public void selectSearchSpinner(String name, final int searchType, int getMorelimit){
        SearchDialog.show(getActivity(), name, searchType, new SearchDialog.OnSearchListener() {
            @Override
            public void OnItemSelected(SearchDialog.SpinnerData selectedData) {
                // A group goes into the search text, which keeps the rows of that group; "ALL"
                // clears it. Choosing a medicine only stores it in mCustom. The report changes
                // with the next server fetch.
                if(searchType == POPUP_GROUP_NAME) {
                    mSearchText.setText("ALL".equals(selectedData.getName()) ? "" : selectedData.getName());
                    loadpage();
                }
                else if (searchType == POPUP_MEDICINE_NAME) {
                    mCustom = selectedData.getName();
                }
            }

            @Override
            public void onSearchRefresh() {}
            @Override
            public void onCancelled() {}
            @Override
            public List<SearchDialog.SpinnerData> getData(String main, int searchType) {
                return getDataFromSearchSpinner(main, searchType);
            }
        });
    }

    /**
     * Builds the choices for the search dialog. For groups, ALL always comes first, then each
     * cached group that contains the typed text in upper case; groups set by the local lookup are
     * upper-case, so typing tab matches TABLET. For medicines, the local database is queried with
     * the typed text and 50. Any other searchType returns null.
     */
    List<SearchDialog.SpinnerData> getDataFromSearchSpinner(String main, int searchType){
        SearchDialog.SpinnerData selectedData;
        List<SearchDialog.SpinnerData> mMedicineLst = new ArrayList<SearchDialog.SpinnerData>();
        switch (searchType){
            case POPUP_GROUP_NAME:
                selectedData = new SearchDialog.SpinnerData();
                selectedData.setName("ALL");
                mMedicineLst.add(selectedData);
                for (String group : mMedicineGroupList) {
                    if (group.contains(main.toUpperCase())) {
                        selectedData = new SearchDialog.SpinnerData();
                        selectedData.setName(group);
                        mMedicineLst.add(selectedData);
                    }
                }
                break;
            case POPUP_MEDICINE_NAME:
                for (PharmacyMedicine pharmacyMedicine : PharmaDb.getInstance().getPharmaMedicineList(main, 50)) {
                    selectedData = new SearchDialog.SpinnerData();
                    selectedData.setName(pharmacyMedicine.getMedicineName());
                    mMedicineLst.add(selectedData);
                }
                break;
            default:
                mMedicineLst = null;
        }
        return mMedicineLst;
    }

    /**
     * Rebuilds the header with the current fontSize, then renders. UI actions call this, while a
     * finished fetch calls loadPharmacyPage directly.
     */
    void loadpage() {
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        loadPharmacyPage();
    }
    /**
     * Opens a progress dialog, then builds the HTML for the current report 100 ms later on the
     * calling thread's Handler and loads it. The WebViewClient closes the dialog when the page
     * finishes. A builder that returns null or empty text, for example before the first fetch,
     * yields a blank page of header and footer only.
     */
    void loadPharmacyPage(){
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String phtml;
                switch (mReportIndex) {
                    case LOW_STOCK:
                        phtml = webdataLowStock();
                        break;
                    case SLOW_MOVING:
                        phtml = webdataSlowMoving();
                        break;
                    case TXN_SUMMARY:
                        phtml = webdataTxnSummary();
                        break;
                    case TRACKMED_DETAILS:
                        phtml = webdataTrackAMedicine();
                        break;
                    case TRACKMED_SUMMARY:
                        phtml = webdataTrackAMedSummary();
                        break;
                    case IT_SALE:
                        phtml = SalesITRReport(true);
                        break;
                    case IT_PURCHASE:
                        phtml = PurchaseITRReport(true);
                        break;
                    default:
                        phtml = webdata();
                        break;
                }
                if(phtml == null || phtml.isEmpty())
                    phtml = mHTMLHeader + mHTMLFOOTER;
                mWebView.loadDataWithBaseURL("", phtml,
                        "text/html", "UTF-8", null);
            }
        }, 100);
    }

    /**
     * Escapes a value for an HTML cell with TextUtils.htmlEncode, which replaces the characters <,
     * > and & and both quote marks. String.valueOf turns null into the text null, so absent fields
     * show as null rather than as an empty cell.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the per-batch table for one medicine from mStockAvailLst: date, batch, purchase, free
     * and sales quantities, costs and closing stock. It returns null when the list is null or
     * empty, and loadPharmacyPage turns that into a blank page. The totals row is written right
     * after the headings and before the detail rows, so totals sit at the top.
     */
    String webdataTrackAMedSummary(){
        StringBuilder s = new StringBuilder();
        StringBuilder innerHtml = new StringBuilder();
        StringBuilder t = new StringBuilder();
        s.append(mHTMLHeader);

        String reportName = reportItems[mReportIndex][0];

        innerHtml.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">" + mReportType + ":" + reportName + "</b></font><br>");

        innerHtml.append("<th>DATE</th>\n");
        innerHtml.append("<th>BATCHID</th>\n");
        innerHtml.append("<th>PURCHASE QTY</th>\n");
        innerHtml.append("<th>FREE QTY</th>\n");
        innerHtml.append("<th>PURCHASE COST</th>\n");
        innerHtml.append("<th>SALES QTY</th>\n");
        innerHtml.append("<th>SALES AMOUNT</th>\n");
        innerHtml.append("<th>CLOSING STOCK</th>\n");
        if(mStockAvailLst == null) {
            return null;
        }
        if(mStockAvailLst.size() == 0){
            return null;
        }
        float pqty, sqty, pcost, scost, fqty;
        pqty = sqty = pcost = scost = fqty = 0;
        for (PharmaStockAvailSummary pharmaStockAvailSummary : mStockAvailLst) {
            // The search box holds comma-separated terms, and a row stays if its batch id contains
            // any term, ignoring case. Example: b12,x9 keeps batch AB12C and drops QQ1. split
            // drops trailing empty terms but keeps a leading one, and an empty term matches every
            // row that has a batch id.
            String searchText = mSearchText.getText().toString();
            boolean found = false;
            if(!searchText.isEmpty()) {
                String[] sl = searchText.split(",");
                for(String s1 : sl) {
                    if (pharmaStockAvailSummary.getBatchId() != null &&
                            pharmaStockAvailSummary.getBatchId().toUpperCase().contains(s1.toUpperCase())) {
                        found = true;
                        break;
                    }
                }
            }
            if(!found && !searchText.isEmpty()) {
                continue;
            }

            t.append("<tr>");
            // Totals add only the rows that passed the search, so they change with the filter.
            pqty += pharmaStockAvailSummary.getPqty();
            scost += pharmaStockAvailSummary.getScost();
            pcost += pharmaStockAvailSummary.getPcost();
            sqty += pharmaStockAvailSummary.getSqty();
            fqty += pharmaStockAvailSummary.getFqty();
            t.append("<td>" + Utils.sdfformat(sdf,pharmaStockAvailSummary.getDate()) + "</td> \n");
            t.append("<td>" + htmlText(pharmaStockAvailSummary.getBatchId()) + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getPqty() + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getFqty() + "</td> \n");
            t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getPcost()) + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getSqty() + "</td> \n");
            t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getScost()) + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getCaqty() + "</td> \n");
            t.append("</tr>");
        }
        // Quantity totals are floats printed as plain text, for example 12.0, while cost totals
        // use two decimals in the default locale. Two leading empty cells put the totals under the
        // quantity columns.
        innerHtml.append("<tr><b>")
                .append("<td> </td> \n")
                .append("<td> </td> \n")
                .append("<td>" + pqty + " </td> \n")
                .append("<td>" + fqty + " </td> \n")
                .append("<td><font color=\"red\">" + String.format("%.2f", pcost) + "</font></td> \n")
                .append("<td>" + sqty + " </td> \n")
                .append("<td><font color=\"red\">" + String.format("%.2f", scost) + "</font></td> \n")
                .append("<td> </td> \n")
                .append("</b></tr>")
        .append(t.toString()).append("</table><br>\n");

        // The duration line shows the selected range as dd/MM/yy above the table.
        s.append("Duration: From: " + Utils.sdfformat(sdf,mfromDate) + " To: " + Utils.sdfformat(sdf,mtoDate) + "</b></font><br><br>");
        s.append(innerHtml.toString());
        s.append(mHTMLFOOTER);
        return s.toString();
    }
    /**
     * Lists each medicine's sales quantity, sales amount, closing stock and shelf cost. It keeps
     * rows whose medicine name contains any comma-separated search term, ignoring case. Only sales
     * amount and shelf cost are totalled, in a row above the details, and null or empty data gives
     * null.
     */
    String webdataSlowMoving() {
        StringBuilder s = new StringBuilder();
        StringBuilder innerHtml = new StringBuilder();
        StringBuilder t = new StringBuilder();
        s.append(mHTMLHeader);

        String reportName = reportItems[mReportIndex][0];

        innerHtml.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">" + mReportType + ":" + reportName + "</b></font><br>");

        innerHtml.append("<th>MEDICINE</th>\n");
        innerHtml.append("<th>SALES QTY</th>\n");
        innerHtml.append("<th>SALES AMOUNT</th>\n");
        innerHtml.append("<th>CLOSING STOCK</th>\n");
        innerHtml.append("<th>SHELF COST</th>\n");

        if(mStockAvailLst == null) {
            return null;
        }
        if(mStockAvailLst.size() == 0){
            return null;
        }
        float scost, shelfCost;
        scost = shelfCost = 0;
        for (PharmaStockAvailSummary pharmaStockAvailSummary : mStockAvailLst) {
            String searchText = mSearchText.getText().toString();
            boolean found = false;
            if(!searchText.isEmpty()) {
                String[] sl = searchText.split(",");
                for(String s1 : sl) {
                    if (pharmaStockAvailSummary.getMedicineName() != null &&
                            pharmaStockAvailSummary.getMedicineName().toUpperCase().contains(s1.toUpperCase())) {
                        found = true;
                        break;
                    }
                }
            }
            if(!found && !searchText.isEmpty()) {
                continue;
            }
            t.append("<tr>");
            scost += pharmaStockAvailSummary.getScost();
            shelfCost += pharmaStockAvailSummary.getShelfCost();
            t.append("<td>" + htmlText(pharmaStockAvailSummary.getMedicineName()) + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getSqty() + "</td> \n");
            t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getScost()) + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getCaqty() + "</td> \n");
            t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getShelfCost()) + "</td> \n");
            t.append("</tr>");
        }

        innerHtml.append("<tr><b>")
                .append("<td> </td> \n")
                .append("<td> </td> \n")
                .append("<td><font color=\"red\">" + String.format("%.2f", scost) + "</font></td> \n")
                .append("<td> </td> \n")
                .append("<td><font color=\"red\">" + String.format("%.2f", shelfCost) + "</font></td> \n")
                .append("</b></tr>")
                .append(t.toString()).append("</table><br>\n");

        s.append("Duration: From: " + Utils.sdfformat(sdf,mfromDate) + " To: " + Utils.sdfformat(sdf,mtoDate) + "</b></font><br><br>");
        s.append(innerHtml.toString());
        s.append(mHTMLFOOTER);
        return s.toString();
    }
    /**
     * Lists available stock, average sales per day and minimum needed for each medicine, filtered
     * by medicine name as in webdataSlowMoving. There is no totals row: rows follow the headings
     * directly, and t only adds the closing tag.
     */
    String webdataLowStock() {
        StringBuilder s = new StringBuilder();
        StringBuilder innerHtml = new StringBuilder();
        StringBuilder t = new StringBuilder();
        s.append(mHTMLHeader);

        String reportName = reportItems[mReportIndex][0];

        innerHtml.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">" + mReportType + ":" + reportName + "</b></font><br>");

        innerHtml.append("<th>MEDICINE</th>\n");
        innerHtml.append("<th>AVAILABLE STOCK</th>\n");
        innerHtml.append("<th>AVERAGE PER DAY SALE</th>\n");
        innerHtml.append("<th>MIN NEEDED</th>\n");

        if(mStockAvailLst == null) {
            return null;
        }
        if(mStockAvailLst.size() == 0){
            return null;
        }
        for (PharmaStockAvailSummary pharmaStockAvailSummary : mStockAvailLst) {
            String searchText = mSearchText.getText().toString();
            boolean found = false;
            if(!searchText.isEmpty()) {
                String[] sl = searchText.split(",");
                for(String s1 : sl) {
                    if (pharmaStockAvailSummary.getMedicineName() != null &&
                            pharmaStockAvailSummary.getMedicineName().toUpperCase().contains(s1.toUpperCase())) {
                        found = true;
                        break;
                    }
                }
            }
            if(!found && !searchText.isEmpty()) {
                continue;
            }
            innerHtml.append("<tr>");
            innerHtml.append("<td>" + htmlText(pharmaStockAvailSummary.getMedicineName()) + "</td> \n");
            innerHtml.append("<td>" + pharmaStockAvailSummary.getCaqty() + "</td> \n");
            innerHtml.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getAvsqty()) + "</td> \n");
            innerHtml.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getMinreq()) + "</td> \n");
            innerHtml.append("</tr>");
        }

        t.append(innerHtml.toString()).append("</table><br>\n");

        s.append("Duration: From: " + Utils.sdfformat(sdf,mfromDate) + " To: " + Utils.sdfformat(sdf,mtoDate) + "</b></font><br><br>");
        s.append(t.toString());
        s.append(mHTMLFOOTER);
        return s.toString();
    }
    /**
     * Shows per-medicine purchase, free and sales figures, closing stock and shelf cost, with
     * totals above the rows. The search terms are matched against the batch id, not the medicine
     * name in the first column, so a typed medicine name keeps only rows whose batch id contains
     * it.
     */
    String webdataTxnSummary() {
        StringBuilder s = new StringBuilder();
        StringBuilder innerHtml = new StringBuilder();
        StringBuilder t = new StringBuilder();
        s.append(mHTMLHeader);

        String reportName = reportItems[mReportIndex][0];

        innerHtml.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">" + mReportType + ":" + reportName + "</b></font><br>");

        innerHtml.append("<th>MEDICINE</th>\n");
        innerHtml.append("<th>PURCHASE QTY</th>\n");
        innerHtml.append("<th>FREE QTY</th>\n");
        innerHtml.append("<th>PURCHASE COST</th>\n");
        innerHtml.append("<th>SALES QTY</th>\n");
        innerHtml.append("<th>SALES AMOUNT</th>\n");
        innerHtml.append("<th>CLOSING STOCK</th>\n");
        innerHtml.append("<th>SHELF COST</th>\n");
        if(mStockAvailLst == null) {
            return null;
        }
        if(mStockAvailLst.size() == 0){
            return null;
        }
        float pqty, sqty, pcost, scost, fqty;
        pqty = sqty = pcost = scost = fqty = 0;
        float shelfCost;
        shelfCost = 0;
        for (PharmaStockAvailSummary pharmaStockAvailSummary : mStockAvailLst) {
            String searchText = mSearchText.getText().toString();
            boolean found = false;
            if(!searchText.isEmpty()) {
                String[] sl = searchText.split(",");
                for(String s1 : sl) {
                    if (pharmaStockAvailSummary.getBatchId() != null &&
                            pharmaStockAvailSummary.getBatchId().toUpperCase().contains(s1.toUpperCase())) {
                        found = true;
                        break;
                    }
                }
            }
            if(!found && !searchText.isEmpty()) {
                continue;
            }

            t.append("<tr>");
            pqty += pharmaStockAvailSummary.getPqty();
            scost += pharmaStockAvailSummary.getScost();
            pcost += pharmaStockAvailSummary.getPcost();
            sqty += pharmaStockAvailSummary.getSqty();
            fqty += pharmaStockAvailSummary.getFqty();
            shelfCost += pharmaStockAvailSummary.getShelfCost();
            t.append("<td>" + htmlText(pharmaStockAvailSummary.getMedicineName()) + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getPqty() + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getFqty() + "</td> \n");
            t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getPcost()) + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getSqty() + "</td> \n");
            t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getScost()) + "</td> \n");
            t.append("<td>" + pharmaStockAvailSummary.getCaqty() + "</td> \n");
            t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getShelfCost()) + "</td> \n");
            t.append("</tr>");
        }

        innerHtml.append("<tr><b>")
                .append("<td> </td> \n")
                .append("<td>" + pqty + " </td> \n")
                .append("<td>" + fqty + " </td> \n")
                .append("<td><font color=\"red\">" + String.format("%.2f", pcost) + "</font></td> \n")
                .append("<td>" + sqty + " </td> \n")
                .append("<td><font color=\"red\">" + String.format("%.2f", scost) + "</font></td> \n")
                .append("<td> </td> \n")
                .append("<td><font color=\"red\">" + String.format("%.2f", shelfCost) + "</font></td> \n")
                .append("</b></tr>")
                .append(t.toString()).append("</table><br>\n");

        s.append("Duration: From: " + Utils.sdfformat(sdf,mfromDate) + " To: " + Utils.sdfformat(sdf,mtoDate) + "</b></font><br><br>");
        s.append(innerHtml.toString());
        s.append(mHTMLFOOTER);
        return s.toString();
    }
    /**
     * Shared builder for the expiry report, medicine-wise sales and the three purchase reports,
     * where three switches pick headings, row cells and totals by mReportIndex. Null or empty data
     * returns null after the headings are built. Every field is summed for each kept row, but each
     * report shows only some of the sums.
     */
    String webdata(){

        StringBuilder innerHtml = new StringBuilder();
        StringBuilder t = new StringBuilder();
        StringBuilder s = new StringBuilder();
        s.append(mHTMLHeader);

        String reportName = reportItems[mReportIndex][0];

        innerHtml.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">" + mReportType + ":" + reportName + "</b></font><br>");
        // Date headings read Month/Year only when mFrequency is exactly MONTHLY; any other value,
        // such as DAILY, gives Date.
        String suffix_header = " Date";
        if(mFrequency.equals("MONTHLY"))
            suffix_header = " Month/Year";

        switch (mReportIndex){
            case SOON_EXP:
                innerHtml.append("<th>Expiry Month/Year</th>\n");
                innerHtml.append("<th>Medicine</th>\n");
                innerHtml.append("<th>BATCHID</th>\n");
                innerHtml.append("<th>Avail Qty</th>\n");
                innerHtml.append("<th>Shelf Cost</th>\n");
                innerHtml.append("<th>MFR</th>\n");
                innerHtml.append("<th>Group</th>\n");
                break;
            case SALE_MED:
                innerHtml.append("<th>Refered By</th>\n");
                innerHtml.append("<th>SALES" + suffix_header +"</th>\n");
                innerHtml.append("<th>Medicine</th>\n");
                innerHtml.append("<th>Sales Qty</th>\n");
                innerHtml.append("<th>Cost</th>\n");
                innerHtml.append("<th>MFR</th>\n");
                innerHtml.append("<th>Group</th>\n");
                break;
            case PUR_MED:
                innerHtml.append("<th>Purchase" + suffix_header +"</th>\n");
                innerHtml.append("<th>Medicine</th>\n");
                innerHtml.append("<th>Pur Qty</th>\n");
                innerHtml.append("<th>SR</th>\n");
                innerHtml.append("<th>RP</th>\n");
                innerHtml.append("<th>MRP</th>\n");
                innerHtml.append("<th>MFR</th>\n");
                innerHtml.append("<th>Group</th>\n");
                break;
            case PUR_SUPP:
                innerHtml.append("<th>Purchase" + suffix_header +"</th>\n");
                innerHtml.append("<th>Supplier</th>\n");
                innerHtml.append("<th>Invoice Cost</th>\n");
                innerHtml.append("<th>Payment</th>\n");
                break;
            case PUR_MFR:
                innerHtml.append("<th>Purchase" + suffix_header +"</th>\n");
                innerHtml.append("<th>MFR</th>\n");
                innerHtml.append("<th>SR</th>\n");
                innerHtml.append("<th>RP</th>\n");
                innerHtml.append("<th>MRP</th>\n");
                break;
        }
        if(mStockAvailLst == null) {
            return null;
        }
        if(mStockAvailLst.size() == 0){
            return null;
        }
        float cost, aqty, pqty, sr, rp, mrp, payment;
        cost = aqty = pqty = sr = rp = mrp=payment = 0;
        for (PharmaStockAvailSummary pharmaStockAvailSummary : mStockAvailLst) {
            // The NA fallback is for display only; the search below still tests the raw
            // manufacturer.
            String mfrString = pharmaStockAvailSummary.getMfr();
            if(mfrString == null)
                mfrString = "NA";
            // A row stays if any comma-separated term appears, ignoring case, in its medicine,
            // group, manufacturer, doctor or supplier. Example: with abc,tab a row is kept if
            // either term occurs in any of those five fields.
            String searchText = mSearchText.getText().toString();
            boolean found = false;
            if(!searchText.isEmpty()) {
                    String[] sl = searchText.split(",");
                    for(String s1 : sl) {
                        if ((pharmaStockAvailSummary.getMed() != null &&
                                pharmaStockAvailSummary.getMed().toUpperCase().contains(s1.toUpperCase()) ||
                                (pharmaStockAvailSummary.getGroupName() != null &&
                                        pharmaStockAvailSummary.getGroupName().toUpperCase().contains(s1.toUpperCase())) ||
                                (pharmaStockAvailSummary.getMfr() != null &&
                                        pharmaStockAvailSummary.getMfr().toUpperCase().contains(s1.toUpperCase())) ||
                                (pharmaStockAvailSummary.getDocName() != null &&
                                        pharmaStockAvailSummary.getDocName().toUpperCase().contains(s1.toUpperCase())) ||
                                (pharmaStockAvailSummary.getSupplier() != null &&
                                        pharmaStockAvailSummary.getSupplier().toUpperCase().contains(s1.toUpperCase())))) {
                            found = true;
                            break;
                        }
                    }
            }
            if(!found && !searchText.isEmpty()) {
                continue;
            }

            t.append("<tr>");
            mrp += pharmaStockAvailSummary.getMrp();
            rp += pharmaStockAvailSummary.getRp();
            sr += pharmaStockAvailSummary.getSr();
            payment += pharmaStockAvailSummary.getPayment();
            cost += pharmaStockAvailSummary.getAmt();
            aqty += pharmaStockAvailSummary.getAqty();
            pqty += pharmaStockAvailSummary.getPqty();
            // Rows show month/year under MONTHLY and day/month/year otherwise. The expiry report
            // ignores this and always shows month/year.
            String date;
            if(mFrequency.equals("MONTHLY"))
                date = Utils.sdfformat(sdfmy, pharmaStockAvailSummary.getDate());
            else
                date = Utils.sdfformat(sdf, pharmaStockAvailSummary.getDate());

            switch (mReportIndex){
                case SOON_EXP:
                    t.append("<td>" + Utils.sdfformat(sdfmy,pharmaStockAvailSummary.getDate())  + "</td> \n");
                    t.append("<td>" + htmlText(pharmaStockAvailSummary.getMed()) + "</td> \n");
                    t.append("<td>" + htmlText(pharmaStockAvailSummary.getBatchId()) + "</td> \n");
                    t.append("<td>" + pharmaStockAvailSummary.getAqty() + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getAmt()) + "</td> \n");
                    t.append("<td>" + htmlText(mfrString) + "</td> \n");
                    t.append("<td>" + htmlText(pharmaStockAvailSummary.getGroupName())  + "</td> \n");
                    break;
                case SALE_MED:
                    t.append("<td>" + (pharmaStockAvailSummary.getDocName() != null ?
                            htmlText(pharmaStockAvailSummary.getDocName().toUpperCase()) : "") + "</td> \n");
                    t.append("<td>" + date + "</td> \n");
                    t.append("<td>" + htmlText(pharmaStockAvailSummary.getMed()) + "</td> \n");
                    t.append("<td>" + pharmaStockAvailSummary.getPqty() + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getAmt()) + "</td> \n");
                    t.append("<td>" + htmlText(mfrString) + "</td> \n");
                    t.append("<td>" + htmlText(pharmaStockAvailSummary.getGroupName())  + "</td> \n");
                    break;
                case PUR_SUPP:
                    t.append("<td>" + date  + "</td> \n");
                    t.append("<td>" + htmlText(pharmaStockAvailSummary.getSupplier()) + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getAmt()) + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getPayment()) + "</td> \n");
                    break;
                case PUR_MED:
                    t.append("<td>" + date  + "</td> \n");
                    t.append("<td>" + htmlText(pharmaStockAvailSummary.getMed()) + "</td> \n");
                    t.append("<td>" + pharmaStockAvailSummary.getPqty() + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getSr()) + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getRp()) + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getMrp()) + "</td> \n");
                    t.append("<td>" + htmlText(mfrString) + "</td> \n");
                    t.append("<td>" + htmlText(pharmaStockAvailSummary.getGroupName())  + "</td> \n");
                    break;
                case PUR_MFR:
                    t.append("<td>" + date  + "</td> \n");
                    t.append("<td>" + htmlText(mfrString) + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getSr()) + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getRp()) + "</td> \n");
                    t.append("<td>" + String.format("%.2f", pharmaStockAvailSummary.getMrp()) + "</td> \n");
                    break;
            }
            t.append("</tr>");
        }

        // The totals row sits between the headings and the details. Example for PUR_SUPP: two kept
        // rows with amounts 10.5 and 4.25 give an invoice cost total of 14.75.
        innerHtml.append("<tr><b>");
        switch (mReportIndex){
            case SOON_EXP:
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", aqty) + "</font></td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", cost) + "</font></td> \n");
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td> </td> \n");
                break;
            case SALE_MED:
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", pqty) + "</font></td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", cost) + "</font></td> \n");
                innerHtml.append("<td> </td> \n");
                break;
            case PUR_MED:
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", pqty) + "</font></td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", sr) + "</font></td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", rp) + "</font></td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", mrp) + "</font></td> \n");
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td> </td> \n");
                break;
            case PUR_SUPP:
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", cost) + "</font></td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", payment) + "</font></td> \n");
                break;
            case PUR_MFR:
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td> </td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", sr) + "</font></td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", rp) + "</font></td> \n");
                innerHtml.append("<td><font color=\"red\">" + String.format("%.2f", mrp) + "</font></td> \n");
                break;
        }
        innerHtml.append("</b></tr>").append(t.toString());
        innerHtml.append("</table><br>\n");

        s.append("Duration: From: " + Utils.sdfformat(sdf,mfromDate) + " To: " + Utils.sdfformat(sdf,mtoDate) + "</b></font><br><br>");
        s.append(innerHtml.toString());
        s.append(mHTMLFOOTER);
        return s.toString();
    }

    class ReportConfig{
        Callback fn;
        Callback configureWidgets;
        String serverReportType;
        String displayName;
    }

    /**
     * Builds two tables for the medicine in mCustom: first STOCK from mStockTrackAMedicine, then
     * SALES from mSalesTrackAMedicine. The local list variable shadows the mStockAvailLst field,
     * so this builder never reads the shared stock list. It never returns null.
     */
    String webdataTrackAMedicine(){
        StringBuilder s = new StringBuilder();
        s.append(mHTMLHeader);
        StringBuilder b = new StringBuilder();
        ArrayList<String> stockOrSales = new ArrayList<>();
        stockOrSales.add("STOCK");
        stockOrSales.add("SALES");

        // pqty and sqty add both fields from every kept row of both tables, and the summary line
        // above the tables shows their difference. Example: stock rows with purchase 100 and sales
        // 0, plus sales rows with purchase 0 and sales 30, show DIFF:70.0.
        float pqty, sqty;
        pqty = sqty = 0;
        for(String stockOrSale:stockOrSales) {
            StringBuilder innerHtml = new StringBuilder();
            b.append("<table style=\"width:100%\">\n" +
                    "  <caption><b><font  size=2 color=\"red\">TRACK MEDICINE " + stockOrSale + "  DETAILS for:" + htmlText(mCustom) + "</b></font><br>");

            List<PharmaStockAvailSummary> mStockAvailLst = null;
            if (stockOrSale.equals("STOCK")) {
                mStockAvailLst = mStockTrackAMedicine;
            }
            else {
                mStockAvailLst = mSalesTrackAMedicine;
            }

            b.append("<th>DATE</th>\n");
            b.append("<th>BILL ID Qty</th>\n");
            b.append("<th>NAME</th>\n");
            b.append("<th>BATCHID</th>\n");
            if (stockOrSale.equals("STOCK"))
                b.append("<th>PQTY</th>\n");
            else
                b.append("<th>SQTY</th>\n");

            b.append("<th>EDIT DETAILS</th>\n");
            // A list that is null or empty still leaves its caption and headings on the page but
            // adds no rows.
            if (mStockAvailLst == null) {
                continue;
            }
            if (mStockAvailLst.size() == 0) {
                continue;
            }

            for (PharmaStockAvailSummary pharmaStockAvailSummary : mStockAvailLst) {
                String searchText = mSearchText.getText().toString();
                boolean found = false;
                // Terms are matched against medicine, group, manufacturer, batch id and supplier.
                // This is the same as webdata except that batch id takes the place of doctor.
                if (!searchText.isEmpty()) {
                    String[] sl = searchText.split(",");
                    for (String s1 : sl) {
                        if ((pharmaStockAvailSummary.getMed() != null &&
                                pharmaStockAvailSummary.getMed().toUpperCase().contains(s1.toUpperCase()) ||
                                (pharmaStockAvailSummary.getGroupName() != null &&
                                        pharmaStockAvailSummary.getGroupName().toUpperCase().contains(s1.toUpperCase())) ||
                                (pharmaStockAvailSummary.getMfr() != null &&
                                        pharmaStockAvailSummary.getMfr().toUpperCase().contains(s1.toUpperCase())) ||
                                (pharmaStockAvailSummary.getBatchId() != null &&
                                        pharmaStockAvailSummary.getBatchId().toUpperCase().contains(s1.toUpperCase())) ||
                                (pharmaStockAvailSummary.getSupplier() != null &&
                                        pharmaStockAvailSummary.getSupplier().toUpperCase().contains(s1.toUpperCase())))) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found && !searchText.isEmpty()) {
                    continue;
                }

                innerHtml.append("<tr>");
                pqty += pharmaStockAvailSummary.getPqty();
                sqty += pharmaStockAvailSummary.getSqty();

                innerHtml.append("<td>" + Utils.sdfformat(sdf, pharmaStockAvailSummary.getDate()) + "</td> \n");
                innerHtml.append("<td>" + htmlText(pharmaStockAvailSummary.getBillId()) + "</td> \n");
                innerHtml.append("<td>" + htmlText(pharmaStockAvailSummary.getName()) + "</td> \n");
                innerHtml.append("<td>" + htmlText(pharmaStockAvailSummary.getBatchId()) + "</td> \n");
                if (stockOrSale.equals("STOCK"))
                    innerHtml.append("<td>" + pharmaStockAvailSummary.getPqty() + "</td> \n");
                else
                    innerHtml.append("<td>" + pharmaStockAvailSummary.getSqty() + "</td> \n");

                // Literal null substrings are removed first, then the text is escaped, then
                // newlines become breaks. Escaping before the replacement keeps the inserted tags
                // from being escaped.
                String userChangeDetails = pharmaStockAvailSummary.getEditDetails();
                if (userChangeDetails != null) {
                    userChangeDetails = userChangeDetails.replace("null", "");
                    userChangeDetails = htmlText(userChangeDetails);
                    // line breaks shown as HTML breaks in the cell
                    userChangeDetails = userChangeDetails.replace("\n", "<br>");
                } else {
                    userChangeDetails = "";
                }
                innerHtml.append("<td>" + userChangeDetails + "</td> \n");
                innerHtml.append("</tr>");
            }
            b.append(innerHtml.toString());
            b.append("</table><br>\n");
        }
        s.append("<br><b> <font color=\"red\"> TOTAL PQTY:" + pqty + "; SQTY: " + sqty + "; DIFF:" + (pqty - sqty) + "</font></b>");
        s.append(b.toString());
        s.append(mHTMLFOOTER);
        return s.toString();
    }

    /**
     * Builds a purchase register from mSalesITRResponses with one row per entry. Each row has
     * voucher, date, invoice, supplier with GSTN, item, quantity, rate, discount, taxable amount,
     * GST slabs, CGST, IGST, SGST and net amount. It writes its own header from fontSize, so zoom
     * applies without loadpage. It returns null only when the list is null; an empty list gives
     * headings and a zero totals row.
     */
    String PurchaseITRReport(boolean doGstBreakdown){
        StringBuilder s = new StringBuilder();
        StringBuilder innerHtml = new StringBuilder();
        StringBuilder t = new StringBuilder();
        s.append("<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "table, th, td {\n" +
                "    border: 1px solid black;\n" +
                "    border-collapse: collapse;\n" +
                "}\n" +
                "th, td {\n" +
                "    padding: 5px;\n" +
                "    text-align: left;\n" +
                "}\n" +
                "FS {\n" +
                "font-size:" + fontSize + "%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>");
        innerHtml.append("<table style=\"width:100%\">\n" +
                "  <caption>PURCHASE SUMMARY");

        innerHtml.append("<th>Voucher #</th>\n");
        innerHtml.append("<th>Date</th>\n");
        innerHtml.append("<th>Invoice</th>\n");
        innerHtml.append("<th>Supplier</th>\n");
        innerHtml.append("<th>GSTN</th>\n");
        innerHtml.append("<th>Item</th>\n");
        innerHtml.append("<th>Qty</th>\n");
        innerHtml.append("<th>Rate</th>\n");
        innerHtml.append("<th>Discount</th>\n");
        innerHtml.append("<th>Taxable Amt</th>\n");
        innerHtml.append("<th>GST<br>@5%</th>\n");
        innerHtml.append("<th>GST<br>@12%</th>\n");
        innerHtml.append("<th>GST<br>@18%</th>\n");
        innerHtml.append("<th>GST<br>@28%</th>\n");
        innerHtml.append("<th>GST<br>@X</th>\n");
        innerHtml.append("<th>CGST</th>\n");
        innerHtml.append("<th>IGST</th>\n");
        innerHtml.append("<th>SGST</th>\n");
        innerHtml.append("<th>Net Amt</th>\n");

        float gst_5 = 0, gst_12 = 0, gst_18 = 0,gst_28 = 0,gst_x = 0, igst = 0,cgst = 0,sgst = 0, amt_bt=0, amt_at=0;
        String monthYear = "";
        // The reset compares each row's year-month only with the previous row's, so numbering
        // follows the order the server sends. The label is yyMM, then P, then four digits.
        // Example: two rows in one month and one in the next get P0001 and P0002, then P0001 after
        // the new prefix. Numbers above 9999 print with more digits.
        int voucherNumber = 1;

        String PrefixLabel = "P";
        if(mSalesITRResponses == null) {
            return null;
        }
        for (SalesITRResponse salesITRResponse : mSalesITRResponses) {
            // voucher numbers restart every month
            SimpleDateFormat sdfym = new SimpleDateFormat("yyMM");
            String monthYearDate = sdfym.format(salesITRResponse.getDate());
            if(!monthYear.equals(monthYearDate)) {
                monthYear = monthYearDate;
                voucherNumber = 1;
            }
            else {
                voucherNumber++;
            }
            t.append("<tr>");
            t.append("<td>" + monthYearDate + PrefixLabel + String.format("%04d",voucherNumber) + "</td> \n");
            t.append("<td>" + Utils.sdfformat(sdf, salesITRResponse.getDate()) + "</td> \n");
            t.append("<td>" + htmlText(salesITRResponse.getBillId()) + "</td> \n");
            t.append("<td>" + htmlText(salesITRResponse.getSupplierName()) + "</td> \n");
            // The GSTN comes from the local supplier with exactly this name; if none is found, the
            // cell stays empty.
            PharmacySupplier pharmacySupplier = mPharmaSupplierInfo.get(salesITRResponse.getSupplierName());
            String gstNumber = "";
            if(pharmacySupplier != null){
                gstNumber = pharmacySupplier.getGSTN();
            }
            t.append("<td>" + htmlText(gstNumber) + "</td> \n");
            t.append("<td>" + htmlText(salesITRResponse.getMedicine()) + "</td> \n");
            // Quantity, rate and discount print as raw floats, for example 10.0, while the money
            // columns use two decimals.
            float pqty_local = salesITRResponse.getPqty();
            t.append("<td>" + pqty_local + "</td> \n");
            float sr = salesITRResponse.getSr();
            t.append("<td>" + sr + "</td> \n");
            float discount = salesITRResponse.getDiscount();
            t.append("<td>" + discount + "</td> \n");
            t.append("<td>" + String.format("%.2f" , salesITRResponse.getAmt_bt())+ "</td> \n");
            t.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_5())+ "</td> \n");
            t.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_12())+ "</td> \n");
            t.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_18())+ "</td> \n");
            t.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_28())+ "</td> \n");
            t.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_x())+ "</td> \n");
            t.append("<td>" + String.format("%.2f" , salesITRResponse.getCgst())+ "</td> \n");
            t.append("<td>" + String.format("%.2f" , salesITRResponse.getIgst())+ "</td> \n");
            t.append("<td>" + String.format("%.2f" , salesITRResponse.getSgst())+ "</td> \n");
            t.append("<td>" + String.format("%.2f" ,salesITRResponse.getAmt_at())+ "</td> \n");
            t.append("</tr>");

            gst_5 += salesITRResponse.getGst_5();
            gst_12 += salesITRResponse.getGst_12();
            gst_18 += salesITRResponse.getGst_18();
            gst_28 += salesITRResponse.getGst_28();
            gst_x += salesITRResponse.getGst_x();
            amt_bt += salesITRResponse.getAmt_bt();
            amt_at += salesITRResponse.getAmt_at();
            cgst += salesITRResponse.getCgst();
            igst += salesITRResponse.getIgst();
            sgst += salesITRResponse.getSgst();
        }

        // The totals row has 8 blank cells, the TOTAL label and ten sums, matching the 19
        // headings. It is placed before the detail rows.
        innerHtml.append("<tr>")
                .append("<td> </td> \n")
                .append("<td> </td> \n")
                .append("<td> </td> \n")
                .append("<td> </td> \n")
                .append("<td> </td> \n")
                .append("<td> </td> \n")
                .append("<td> </td> \n")
                .append("<td> </td> \n")
                .append("<td><b> <font color=\"red\"> TOTAL </td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , amt_bt) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_5) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_12) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_18) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_28) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_x) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , cgst) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , igst) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , sgst) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , amt_at) + "</td> \n")
                .append("</tr>");

        s.append("</b>" +
                "<br></font>");
        s.append(innerHtml.toString());
        s.append(t.toString());
        s.append("</table><br>\n");
        s.append("</FS></body></html>");
        LogUtils.d("Trace445", " webdata\n" + s.toString());
        return s.toString();
    }
    /**
     * Builds a sales register from mSalesITRResponses with one numbered row per bill. With
     * doGstBreakdown, the five GST-slab columns appear. Without it, patient and doctor columns
     * appear and a patient count line is printed; the callers shown pass true. Like
     * PurchaseITRReport, it writes its own header from fontSize and returns null only for a null
     * list.
     */
    String SalesITRReport(boolean doGstBreakdown){
        StringBuilder s = new StringBuilder();
        StringBuilder innerHtml = new StringBuilder();
        StringBuilder t = new StringBuilder();
        StringBuilder b = new StringBuilder();
        s.append("<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "table, th, td {\n" +
                "    border: 1px solid black;\n" +
                "    border-collapse: collapse;\n" +
                "}\n" +
                "th, td {\n" +
                "    padding: 5px;\n" +
                "    text-align: left;\n" +
                "}\n" +
                "FS {\n" +
                "font-size:" + fontSize + "%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>");
        innerHtml.append("<table style=\"width:100%\">\n" +
                "  <caption>SALES SUMMARY");

        innerHtml.append("<th>Sl#</th>\n");
        innerHtml.append("<th>Bill#</th>\n");
        innerHtml.append("<th>Date</th>\n");
        if(!doGstBreakdown){
            innerHtml.append("<th>Patient</th>\n");
            innerHtml.append("<th>Dr.</th>\n");
        }
        else {
            innerHtml.append("<th>GST<br>@5%</th>\n");
            innerHtml.append("<th>GST<br>@12%</th>\n");
            innerHtml.append("<th>GST<br>@18%</th>\n");
            innerHtml.append("<th>GST<br>@28%</th>\n");
            innerHtml.append("<th>GST<br>@X</th>\n");
        }
        innerHtml.append("<th>Amount</th>\n");
        innerHtml.append("<th>CGST</th>\n");
        innerHtml.append("<th>IGST</th>\n");
        innerHtml.append("<th>SGST</th>\n");
        innerHtml.append("<th>CESS</th>\n");
        innerHtml.append("<th>Dis</th>\n");
        innerHtml.append("<th>Net Amt</th>\n");

        float gst_5 = 0, gst_12 = 0, gst_18 = 0,gst_28 = 0,gst_x = 0, igst = 0,cgst = 0,sgst = 0, amt_bt=0, cess=0, amt_ad=0, dis=0;

        int sl = 1;
        if(mSalesITRResponses == null) {
            return null;
        }
        for (SalesITRResponse salesITRResponse : mSalesITRResponses) {
            b.append("<tr>");

            b.append("<td>" + sl + "</td> \n");
            b.append("<td>" + htmlText(salesITRResponse.getBillId()) + "</td> \n");
            b.append("<td>" + Utils.sdfformat(sdf, salesITRResponse.getDate()) + "</td> \n");
            if(!doGstBreakdown) {
                b.append("<td>" + htmlText(salesITRResponse.getPatName()) + "</td> \n");
                LogUtils.d("Trace77", salesITRResponse.getPatName());
                b.append("<td>" + htmlText(salesITRResponse.getDocId()) + "</td> \n");
            }
            else {
                b.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_5())+ "</td> \n");
                b.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_12())+ "</td> \n");
                b.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_18())+ "</td> \n");
                b.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_28())+ "</td> \n");
                b.append("<td>" + String.format("%.2f" , salesITRResponse.getGst_x())+ "</td> \n");
            }
            b.append("<td>" + String.format("%.2f" , salesITRResponse.getAmt_bt())+ "</td> \n");
            b.append("<td>" + String.format("%.2f" , salesITRResponse.getCgst())+ "</td> \n");
            b.append("<td>" + String.format("%.2f" , salesITRResponse.getIgst())+ "</td> \n");
            b.append("<td>" + String.format("%.2f" , salesITRResponse.getSgst())+ "</td> \n");
            b.append("<td>" + String.format("%.2f" , salesITRResponse.getCess())+ "</td> \n");
            cess += salesITRResponse.getCess();
            // The discount for each row is amt_at minus amt_ad, and amt_ad is shown as the net
            // amount. Example: amt_at 105.00 and amt_ad 100.00 give Dis 5.00 and Net Amt 100.00,
            // and the totals add these the same way.
            dis += (salesITRResponse.getAmt_at() - salesITRResponse.getAmt_ad());
            b.append("<td>" + String.format("%.2f" ,(salesITRResponse.getAmt_at() - salesITRResponse.getAmt_ad()))+ "</td> \n");
            b.append("<td>" + String.format("%.2f" ,salesITRResponse.getAmt_ad())+ "</td> \n");
            b.append("</tr>");

            sl++;
            gst_5 += salesITRResponse.getGst_5();
            gst_12 += salesITRResponse.getGst_12();
            gst_18 += salesITRResponse.getGst_18();
            gst_28 += salesITRResponse.getGst_28();
            gst_x += salesITRResponse.getGst_x();
            amt_bt += salesITRResponse.getAmt_bt();
            amt_ad += salesITRResponse.getAmt_ad();
            cgst += salesITRResponse.getCgst();
            igst += salesITRResponse.getIgst();
            sgst += salesITRResponse.getSgst();
        }

        // The totals row starts with two blanks. Then come either two more blanks and TOTAL (12
        // cells, with patient columns) or TOTAL and five slab sums (15 cells, with the breakdown),
        // followed by seven sums. It is written between the headings and the rows.
        t.append("<tr>")
                .append("<td> </td> \n")
                .append("<td> </td> \n");
        if(!doGstBreakdown) {
            t.append("<td> </td> \n");
            t.append("<td> </td> \n");
            t.append("<td><b> <font color=\"red\"> TOTAL </td> \n");
        }
        else {
            t.append("<td><b> <font color=\"red\"> TOTAL </td> \n")
            .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_5) + "</td> \n")
            .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_12) + "</td> \n")
            .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_18) + "</td> \n")
            .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_28) + "</td> \n")
            .append("<td><b> <font color=\"red\">" + String.format("%.2f" , gst_x) + "</td> \n");
        }
            t.append("<td><b> <font color=\"red\">" + String.format("%.2f" , amt_bt) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , cgst) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , igst) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , sgst) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , cess) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , dis) + "</td> \n")
                .append("<td><b> <font color=\"red\">" + String.format("%.2f" , amt_ad) + "</td> \n")
                .append("</tr>");
        // sl starts at 1 and rises after each row, so sl-1 is the number of rows; for example,
        // three bills give Patient Count: 3.
        if(!doGstBreakdown)
            s.append("<b>  Patient Count: "+ (sl-1) + "</b><br></font>");
        else {
            s.append(
                "</b>" +
                "<br></font>");
        }
        s.append(innerHtml.toString());
        s.append(t.toString());
        s.append(b.toString());
        s.append("</table><br>\n");
        s.append("</FS></body></html>");
        LogUtils.d("Trace445", " webdata\n" + s.toString());
        return s.toString();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }



    /**
     * One row of the IT reply, filled by Gson from the data array by matching JSON keys to field
     * names, so renaming a field changes which key it reads. The sales register reads the patient,
     * doctor, cess and amt_ad fields, and the purchase register reads supplier, medicine, rate,
     * quantity and discount. Both read date, bill id, the amounts and the tax fields.
     */
    public class SalesITRResponse {
        /**
         * Parsed with the date pattern from refreshReportFromServer. Both registers format it with
         * sdf, and the purchase register also takes the voucher's yyMM prefix from it.
         */
        private Date date;
        /**
         * These capitalised names mean the JSON keys must be PatId and PatName exactly as written.
         */
        private String PatId;
        private String PatName;
        private String billId;
        /**
         * amt_bt is shown under Taxable Amt or Amount. amt_at is the purchase Net Amt and the base
         * of the sales discount.
         */
        private float amt_bt;
        private float amt_at;
        private float sgst;
        private float cgst;
        private float igst;
        private float gst_5;
        private float gst_12;
        private float gst_18;
        private float gst_28;
        private float gst_x;
        private float gst;
        private String docId;
        private String hospId;
        private String supplierName;
        private float discount;
        private String medicine;
        private float sr;
        private float pqty;
        private float cess;
        /**
         * Net amount in the sales register; the sales discount is amt_at minus this value.
         */
        private float amt_ad;

        public float getCess() {
            return cess;
        }

        public void setCess(float cess) {
            this.cess = cess;
        }

        public float getAmt_ad() {
            return amt_ad;
        }

        public void setAmt_ad(float amt_ad) {
            this.amt_ad = amt_ad;
        }

        public float getDiscount() {
            return discount;
        }

        public void setDiscount(float discount) {
            this.discount = discount;
        }

        public String getMedicine() {
            return medicine;
        }

        public void setMedicine(String medicine) {
            this.medicine = medicine;
        }

        public float getSr() {
            return sr;
        }

        public void setSr(float sr) {
            this.sr = sr;
        }

        public float getPqty() {
            return pqty;
        }

        public void setPqty(float pqty) {
            this.pqty = pqty;
        }

        public String getSupplierName() {
            return supplierName;
        }

        public void setSupplierName(String supplierName) {
            this.supplierName = supplierName;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getBillId() {
            return billId;
        }

        public void setBillId(String billId) {
            this.billId = billId;
        }

        public String getPatName() {
            return PatName;
        }

        public void setPatName(String patName) {
            PatName = patName;
        }

        public String getPatId() {
            return PatId;
        }

        public void setPatId(String patId) {
            PatId = patId;

        }

        public String getHospId() {
            return hospId;
        }

        public void setHospId(String hospId) {
            this.hospId = hospId;
        }

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }

        public float getAmt_bt() {
            return amt_bt;
        }

        public void setAmt_bt(float amt_bt) {
            this.amt_bt = amt_bt;
        }

        public float getAmt_at() {
            return amt_at;
        }

        public void setAmt_at(float amt_at) {
            this.amt_at = amt_at;
        }



        public float getGst() {
            return gst;
        }

        public void setGst(float gst) {
            this.gst = gst;
        }

        public float getCgst() {
            return cgst;
        }

        public void setCgst(float cgst) {
            this.cgst = cgst;
        }

        public float getSgst() {
            return sgst;
        }

        public void setSgst(float sgst) {
            this.sgst = sgst;
        }

        public float getIgst() {
            return igst;
        }

        public void setIgst(float igst) {
            this.igst = igst;
        }

        public float getGst_5() {
            return gst_5;
        }

        public void setGst_5(float gst_5) {
            this.gst_5 = gst_5;
        }

        public float getGst_12() {
            return gst_12;
        }

        public void setGst_12(float gst_12) {
            this.gst_12 = gst_12;
        }

        public float getGst_18() {
            return gst_18;
        }

        public void setGst_18(float gst_18) {
            this.gst_18 = gst_18;
        }
        public float getGst_28() {
            return gst_28;
        }

        public void setGst_28(float gst_28) {
            this.gst_28 = gst_28;
        }

        public float getGst_x() {
            return gst_x;
        }

        public void setGst_x(float gst_x) {
            this.gst_x = gst_x;
        }
    }
}
