/*
 * Renders a pharmacy sales report for a chosen date range as HTML in a WebView, and can send the
 * same HTML to a printer. The view setup wires date pickers, a report-type choice, zoom, search,
 * reload and a server sync, and most of these end in loadPage, which after a short delay calls
 * webdata to rebuild the whole page. webdata reads bills from the local pharmacy database, filters
 * and sorts them, and calls medicineDetails for each kept bill. medicineDetails writes that bill's
 * tax split and saving into per-bill fields and adds to report-wide totals. Because these are
 * shared instance fields, webdata must reset the report-wide totals first and read the per-bill
 * ones only after medicineDetails returns for that bill.
 */
package com.alvenix.admin.ReportSystem.pharmacy;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyPatientPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Fragment holding the report's UI state: the date range, font size, report flags and many float
 * accumulators that webdata and medicineDetails share while building one page.
 */
public class ReportPharmaSalesFragment  extends Fragment {
    /**
     * Argument key for the access flag, written by newInstance and read back in onCreate.
     */
    private static final String ACCESS_STATE = "full";

    /**
     * Without full access, the from-date picker cannot go further back than this many days before
     * today.
     */
    private static final int NUM_DAYS_PAST = 4;
    /**
     * Days subtracted from today for the initial from-date; at 0 the range starts today.
     */
    private static final int NUM_DAYS_SYNC = 0;

    private RelativeLayout mreloadRL;
    private EditText mSearchText;
    private WebView mWebView;
    /**
     * Formats every date in the report and on the from and to buttons as day/month/two-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Percentage written into the FS style rule in webdata; the zoom buttons change it in steps of
     * 10 and reload.
     */
    private int fontSize = 100;
    /**
     * Saving for the bill being processed, rebuilt by medicineDetails as the sum over its drugs of
     * (MRP - RP - unit tax) times quantity, then read for that bill's row.
     */
    private float  saving_per_purchase = 0;
    /**
     * Report-wide sum of the per-bill savings, shown in the Saving column of the TOTAL row.
     */
    private float  total_saving_for_duration = 0;
    private float total_gst_for_SelectedDuration =0;
    /**
     * Report-wide sum of the tax inside each drug's RP times quantity, printed as Potential Input
     * Tax Credit.
     */
    private float total_inputTaxCredit = 0;

    private Button reload;
       /**
        * Set from the Report Type dialog; when true, the per-drug tables from medicineDetails are
        * appended below the summary.
        */
       private boolean isDetailsNeeded = false;
    /**
     * Switches the summary between patient and doctor columns and per-rate GST columns; opening
     * the option dialog sets it back to false.
     */
    private boolean bIT_Report = false;
    /**
     * Read from the fragment arguments in onCreate; when false, the from-date picker only allows
     * recent days.
     */
    private boolean bFullAccess = false;

    /**
     * Per-bill tax totals: medicineDetails zeroes them and sums one bill's drug lines into them,
     * and webdata reads them right afterwards for that bill's row. The rate-split fields below
     * have the same per-bill lifetime.
     */
    private float total_cgst = 0;
    private float total_igst = 0;
    private float total_sgst = 0;

    private float total_cgst_5 = 0;
    private float total_igst_5 = 0;
    private float total_sgst_5 = 0;

    private float total_cgst_12 = 0;
    private float total_igst_12 = 0;
    private float total_sgst_12 = 0;

    private float total_cgst_18 = 0;
    private float total_igst_18 = 0;
    private float total_sgst_18 = 0;

    private float total_cgst_28 = 0;
    private float total_igst_28 = 0;
    private float total_sgst_28 = 0;

    private float total_cgst_others = 0;
    private float total_igst_others = 0;
    private float total_sgst_others = 0;

    /**
     * Per-bill tax for each rate bracket, chosen by the drug's GST rate being exactly 5, 12, 18 or
     * 28; every other rate goes to others.
     */
    private float total_gst_5 = 0;
    private float total_gst_12 = 0;
    private float total_gst_18 = 0;
    private float total_gst_28 = 0;
    private float total_gst_others = 0;


    /**
     * Report-wide GST per rate bracket, added to by medicineDetails for each kept bill and zeroed
     * only at the start of webdata.
     */
    private float overall_gst_5 = 0;
    private float overall_gst_12 = 0;
    private float overall_gst_18 = 0;
    private float overall_gst_28 = 0;
    private float overall_gst_others = 0;

    /**
     * Report-wide tax and pre-tax totals for the TOTAL row; overall_amount_bf sums each bill's
     * total minus its three taxes.
     */
    private float overall_igst = 0;
    private float overall_sgst = 0;
    private float overall_cgst = 0;
    private float overall_amount_bf = 0;
    private float overall_net = 0;
    /**
     * Sum of the full bill amounts of the bills shown, printed in the Net Amt column of the TOTAL
     * row.
     */
    private float  totalInvoiceCost = 0;




    /**
     * Start and end instants of the report range, passed to the database query and the server
     * sync. They mirror the from and to Calendars, including the time of day that was current when
     * the view was created.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();

    /**
     * Stores the access flag in the fragment arguments, so onCreate can read it back even when the
     * system re-creates the fragment.
     */
    public static ReportPharmaSalesFragment newInstance(boolean bFullAccess) {
        ReportPharmaSalesFragment fragment = new ReportPharmaSalesFragment();
        Bundle args = new Bundle();
        args.putBoolean(ACCESS_STATE, bFullAccess);
        fragment.setArguments(args);
        return fragment;
    }


    public ReportPharmaSalesFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the plain constructor is used, which leaves bFullAccess false.
        if (getArguments() != null) {
            bFullAccess = getArguments().getBoolean(ACCESS_STATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        final Button from = (Button) view.findViewById(R.id.from);
        final Button to = (Button) view.findViewById(R.id.to);
        ImageButton refresh = (ImageButton) view.findViewById(R.id.refresh);

        // Kept final so the date-set callback can update this same Calendar, and the next dialog
        // then opens on the last chosen date.
        final Calendar fromDate = Calendar.getInstance();
        fromDate.add(Calendar.DATE, -NUM_DAYS_SYNC);
        from.setText(Utils.sdfformat(sdf,fromDate.getTime()));

        Button option = (Button) view.findViewById(R.id.option);
        mreloadRL = (RelativeLayout) view.findViewById(R.id.reloadRL);
        reload = (Button) view.findViewById(R.id.reload);
        mSearchText = (EditText) view.findViewById(R.id.search);

        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only these two labels are offered; the chosen one sets isDetailsNeeded, and the
                // page is rebuilt at once.
                ArrayAdapter<String> options = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                options.add("SUMMARY ONLY");
                options.add("SUMMARY+DETAILS");
                bIT_Report = false;
                AlertListDialog.show(getActivity(), "Report Type", options, new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        switch (item) {
                            case "SUMMARY ONLY":
                                isDetailsNeeded = false;
                                break;
                            case "SUMMARY+DETAILS":
                                isDetailsNeeded = true;
                                break;
                        }
                        loadPage();
                    }
                });
            }
        });
        // Aligns the range start with the initial from-date before the first loadPage below reads
        // it.
        mfromDate.setTime(fromDate.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based like Calendar.MONTH, so it is stored as given.
                        fromDate.set(Calendar.YEAR, year);
                        fromDate.set(Calendar.MONTH, monthOfYear);
                        fromDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        from.setText(Utils.sdfformat(sdf,fromDate.getTime()) );
                        // Only the date fields change; the hour and minute already in the Calendar
                        // carry over into mfromDate.
                        mfromDate.setTime(fromDate.getTime().getTime());
                    }
                }, fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
                // Limited users may pick a from-date from four days back up to today; the to-date
                // dialog has no such bounds.
                if (!bFullAccess) {
                    Calendar minDate = Calendar.getInstance();
                    minDate.add(Calendar.DAY_OF_MONTH, -NUM_DAYS_PAST);
                    Utils.setMinDate(dialog, minDate);
                    Utils.setMaxDate(dialog, Calendar.getInstance());
                }
                dialog.show();
            }
        });


        // The end of the range defaults to the current moment.
        final Calendar toDate = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf,toDate.getTime()));
        mtoDate.setTime(toDate.getTime().getTime());
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        toDate.set(Calendar.YEAR, year);
                        toDate.set(Calendar.MONTH, monthOfYear);
                        toDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        to.setText(Utils.sdfformat(sdf,toDate.getTime()) );
                        mtoDate.setTime(toDate.getTime().getTime());
                    }
                }, toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        mWebView = (WebView) view.findViewById(R.id.details);
        // Closes the progress dialog opened by loadPage once the WebView has finished loading the
        // HTML.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });

        // Renders the initial report for the default range as soon as the view exists.
        loadPage();
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the manager to fetch purchases, then rebuilds the page from whatever the
                // local database holds when webdata runs.
                PharmaManager.getInstance().getPharmaPatPurchase(getActivity());
                loadPage();
            }
        });
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PharmaManager.getInstance().getPharmaPatPurchase(getActivity());
                loadPage();
            }
        });
        // Prints a freshly built HTML string, so the printout follows the current range, search
        // text, flags and font size.
        ImageButton   redo = (ImageButton) view.findViewById(R.id.print);
        redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new HTMLPrinter(getActivity()).print( webdata());
            }
        });

        ImageButton   zoomout = (ImageButton) view.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button raises the font percentage by 10, with no upper limit.
                fontSize = fontSize + 10;
                loadPage();
            }
        });
        ImageButton   zoomin = (ImageButton) view.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap lowers the FS font-size percentage by 10, stopping at 10.
                if (fontSize > 10) fontSize = fontSize - 10;
                loadPage();
            }
        });

        Button refreshfromServer = (Button) view.findViewById(R.id.refreshfromServer);
        refreshfromServer.setVisibility(View.VISIBLE);
        refreshfromServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts whole days between the two instants, because integer division drops any
                // partial day. From the 1st at 10:00 to the 31st at 09:00 is 29 days and 23 hours,
                // which counts as 29 and passes the limit.
                long diff = mtoDate.getTime() - mfromDate.getTime();
                long days = (diff/(1000*60*60*24));
                // Only ranges of up to 31 days are synced; a to-date earlier than the from-date
                // gives a negative count, which also passes this test.
                if(days <= 31){
                    LogUtils.d("Kestrelzz", "refresh from server");
                    Utils.showProgressDialog(getActivity(), "Syncing data", "pl wait..");
                    PharmaManager.getInstance().getPharmaPartialPatPurchaseForceSync(getActivity(), mfromDate,mtoDate);
                }else {
                    Toast.makeText(getActivity(), "Select maximum " + 31 + " days", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * Shows a progress dialog and loads webdata into the WebView 100 ms later, on the thread that
     * called loadPage. onPageFinished dismisses the dialog.
     */
    void loadPage(){
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                        mWebView.loadDataWithBaseURL("", webdata(), "text/html", "UTF-8", null);
            }
        }, 100);
    }
    /**
     * Builds the complete report page. It resets the report-wide totals, loads and sorts the bills
     * for the range, and filters them. For each kept bill it calls medicineDetails before writing
     * that bill's row from the per-bill fields. Output order is tax info, summary header, TOTAL
     * row, bill rows, then the optional detail tables.
     */
    String webdata(){
       StringBuilder details = new StringBuilder();
        StringBuilder summary = new StringBuilder();
        StringBuilder taxinfo = new StringBuilder();
        StringBuilder rows = new StringBuilder();
        StringBuilder alldata = new StringBuilder();

        List<String> patientList = new ArrayList<>();

        // FS is a custom tag whose only use is to apply the fontSize percentage to everything in
        // the body.
        alldata.append("<!DOCTYPE html>\n" +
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
                "}\n"+
                "FS {\n" +
                "font-size:" + fontSize+"%; ;\n" +
                "}"+
                "</style>\n" +
                "</head>\n" +
                "<body><FS>");

        // Totals are zeroed on each call because both loadPage and print rebuild the page, and the
        // fields would otherwise keep the previous run's sums.
        totalInvoiceCost = 0;
        saving_per_purchase = 0;
        total_saving_for_duration = 0;
        total_gst_for_SelectedDuration =0;
        total_inputTaxCredit = 0;

        total_cgst = 0;
        total_igst = 0;
        total_sgst = 0;

        total_gst_5 = 0;
        total_gst_12 = 0;
        total_gst_18 = 0;
        total_gst_28 = 0;
        total_gst_others = 0;

        total_cgst_5 = 0;
        total_igst_5 = 0;
        total_sgst_5 = 0;

        total_cgst_12 = 0;
        total_igst_12 = 0;
        total_sgst_12 = 0;
        total_cgst_18 = 0;
        total_igst_18 = 0;
        total_sgst_18 = 0;

        total_cgst_28 = 0;
        total_igst_28 = 0;
        total_sgst_28 = 0;

        total_cgst_others = 0;
        total_igst_others = 0;
        total_sgst_others = 0;

        overall_gst_5 = 0;
        overall_gst_12 = 0;
        overall_gst_18 = 0;
        overall_gst_28 = 0;
        overall_gst_others = 0;

        overall_sgst = 0;
        overall_igst = 0;
        overall_cgst = 0;
        overall_amount_bf = 0;


        overall_net = 0;



        List<PharmacyPatientPurchaseLedger> purchaseList=  PharmaDb.getInstance().getPharmaPurchaseListByDate(mfromDate,mtoDate);
        // Bills are ordered by the natural compareTo order of their bill ids, which fixes the Sl#
        // numbering.
        Collections.sort(purchaseList, new Comparator<PharmacyPatientPurchaseLedger>() {
            @Override
            public int compare(PharmacyPatientPurchaseLedger lhs, PharmacyPatientPurchaseLedger rhs) {
                return lhs.getBillId().compareTo(rhs.getBillId());
            }
        });
        LogUtils.d("Kestrel4"," List COunt:"+purchaseList.size());


        summary.append("<table style=\"width:100%\">\n" +
                "  <caption>" + "SALES SUMMARY");

                // Header cells: Patient and Dr. appear only when bIT_Report is false, and the GST
                // rate columns only when it is true, matching the row cells written below.
                summary.append("<th>Sl#</th>\n");
                summary.append("<th>Bill#</th>\n");
                summary.append("<th>Date</th>\n");
                if (!bIT_Report) {
                    summary.append("<th>Patient</th>\n");
                    summary.append("<th>Dr.</th>\n");
                } else {
                    summary.append("<th>GST<br>@5%</th>\n");
                    summary.append("<th>GST<br>@12%</th>\n");
                    summary.append("<th>GST<br>@18%</th>\n");
                    summary.append("<th>GST<br>@28%</th>\n");
                    summary.append("<th>GST<br>@X</th>\n");
                }
                summary.append("<th>Amount</th>\n");
                summary.append("<th>CGST</th>\n");
                summary.append("<th>IGST</th>\n");
                summary.append("<th>SGST</th>\n");
                summary.append("<th>Net Amt</th>\n");
                if (!bIT_Report) {
                    summary.append("<th>Saving</th>\n");
                }

           // Serial number of the next row shown; it advances only for bills that pass both the
           // status filter and the search filter.
           int count = 1;
    nextepi:
        for(PharmacyPatientPurchaseLedger epi :purchaseList){
            // Only bills whose report status is exactly ACTIVE are shown; equals is called on the
            // status, so it must not be null.
            if(epi.getReportStatus().equals("ACTIVE")){

                    String currentQuery = mSearchText.getText().toString();
                    boolean bFound = false;
                    // The search box holds comma-separated terms, and a bill is kept when any term
                    // appears, ignoring case, in its patient name, doctor name or patient id. For
                    // "ram,45", a bill for patient RAMESH or with id P-045 is kept. An empty box
                    // keeps every active bill.
                    if (!currentQuery.isEmpty()) {
                        String[] parse = currentQuery.split(",");
                        for (String query : parse) {
                            if ((epi.getPatName() != null && epi.getPatName().toUpperCase().contains(query.toUpperCase()))
                                    || (epi.getDocName() != null && epi.getDocName().toUpperCase().contains(query.toUpperCase())
                                    || (epi.getPatId() != null && epi.getPatId().toUpperCase().contains(query.toUpperCase())))) {
                                bFound = true;
                                break;
                            }
                        }
                        // A bill matching no term is skipped before anything is added to the
                        // totals, so the TOTAL row covers only the rows shown.
                        if (!bFound)
                            continue nextepi;
                    }


                LogUtils.d("Kestrel44"," Date:"+Utils.sdfformat(sdf,epi.getPurchaseDate()));
                totalInvoiceCost = totalInvoiceCost  +epi.getTotalBillAmount();

                    // Called even when details are not wanted, because it fills the per-bill tax
                    // and saving fields read by this row and adds to the overall totals.
                    details.append(medicineDetails(epi));

                    rows.append("<tr>");
                    rows.append("<td>" +count +"</td> \n");
                    rows.append("<td>" +epi.getBillId() +"</td> \n");
                    rows.append("<td>" +Utils.sdfformat(sdf,epi.getPurchaseDate()) +"</td> \n");
                    if (!bIT_Report) {
                        rows.append("<td>" + epi.getPatName() + "</td> \n");
                        LogUtils.d("Kestrel77",epi.getPatName());
                        // Collects distinct patient ids among the rows shown, for Patient Count.
                        if (!patientList.contains(epi.getPatId()))
                            patientList.add(epi.getPatId());

                        rows.append("<td>" + epi.getDocName() + "</td> \n");

                    } else {
                        // Reads the per-bill bracket totals that medicineDetails has just set for
                        // this bill.
                        rows.append("<td>" + String.format("%.2f", total_gst_5) + "</td> \n");
                        rows.append("<td>" + String.format("%.2f", total_gst_12) + "</td> \n");
                        rows.append("<td>" + String.format("%.2f", total_gst_18) + "</td> \n");
                        rows.append("<td>" + String.format("%.2f", total_gst_28) + "</td> \n");
                        rows.append("<td>" + String.format("%.2f", total_gst_others) + "</td> \n");
                    }

                    // Pre-tax amount of the bill: its total minus the three taxes summed from its
                    // drug lines. For a 224.00 bill with 12.00 CGST and 12.00 SGST this is 200.00,
                    // written under Amount, while the full 224.00 goes under Net Amt.
                    float netamount = epi.getTotalBillAmount() - total_cgst - total_igst - total_sgst;
                    overall_amount_bf = overall_amount_bf + netamount;
                    rows.append("<td>" + String.format("%.2f", netamount) + "</td> \n");
                    rows.append("<td>" + String.format("%.2f", total_cgst) + "</td> \n");
                    rows.append("<td>" + String.format("%.2f", total_igst) + "</td> \n");
                    rows.append("<td>" + String.format("%.2f", total_sgst) + "</td> \n");
                    rows.append("<td>" + String.format("%.2f", epi.getTotalBillAmount()) + "</td> \n");
                    if (!bIT_Report) {
                        rows.append("<td>" + String.format("%.2f", saving_per_purchase) + "</td> \n");
                    }

                    rows.append("</tr>");

                    total_saving_for_duration = total_saving_for_duration +saving_per_purchase;

                    count++;
                }
        }
        // The leading blank cells pad the TOTAL row to the header layout, so the totals fall under
        // Amount, CGST, IGST, SGST and Net Amt, and under the GST rate columns in the other
        // layout.
        summary.append("<tr>");
        summary.append("<td> </td> \n");
        summary.append("<td> </td> \n");
        if (!bIT_Report) {
            summary.append("<td> </td> \n");
            summary.append("<td> </td> \n");
            summary.append("<td><b> <font color=\"red\"> TOTAL </td> \n");
        } else {
            summary.append("<td><b> <font color=\"red\"> TOTAL </td> \n");
            summary.append("<td><b> <font color=\"red\">" + String.format("%.2f", overall_gst_5) + "</td> \n");
            summary.append("<td><b> <font color=\"red\">" + String.format("%.2f", overall_gst_12) + "</td> \n");
            summary.append("<td><b> <font color=\"red\">" + String.format("%.2f", overall_gst_18) + "</td> \n");
            summary.append("<td><b> <font color=\"red\">" + String.format("%.2f", overall_gst_28) + "</td> \n");
            summary.append("<td><b> <font color=\"red\">" + String.format("%.2f", overall_gst_others) + "</td> \n");
        }
        summary.append("<td><b> <font color=\"red\">" +String.format("%.2f",overall_amount_bf)+"</td> \n");
        summary.append("<td><b> <font color=\"red\">" + String.format("%.2f", overall_cgst) + "</td> \n");
        summary.append("<td><b> <font color=\"red\">" + String.format("%.2f", overall_igst) + "</td> \n");
        summary.append("<td><b> <font color=\"red\">" + String.format("%.2f", overall_sgst) + "</td> \n");
        summary.append("<td><b> <font color=\"red\">" +String.format("%.2f", totalInvoiceCost) + "</td> \n");
        if (!bIT_Report) {
            summary.append("<td><b> <font color=\"red\">" + String.format("%.2f", total_saving_for_duration) + "</td> \n");
        }
        summary.append("</tr>");
        // Potential input tax credit is printed for both layouts; patient count only when
        // bIT_Report is false.
        taxinfo.append("<b>  Potential Input Tax Credit: " + String.format("%.2f", total_inputTaxCredit) + "</b><br>");
        if (!bIT_Report) {
            taxinfo.append("<b>  Patient Count: " + patientList.size() + "</b><br></font>");
        } else {
            taxinfo.append("</b><br></font>");
        }

        alldata.append(taxinfo.toString());
        // the totals row is shown above the individual bill rows
        alldata.append(summary.toString());
        alldata.append(rows.toString());
        alldata.append("</table><br>\n");
        // Detail tables are built for every bill shown but are appended only when SUMMARY+DETAILS
        // was chosen.
        if(isDetailsNeeded) {
            alldata.append("</b><br>" + details.toString());
        }
        alldata.append("</FS></body></html>");
        LogUtils.d("Kestrel445"," webdata\n"+alldata.toString());
        return alldata.toString();
    }

    /**
     * Builds one bill's drug table and, in passing, zeroes and refills the per-bill tax and saving
     * fields and adds to the report-wide totals. webdata depends on calling it once for each bill
     * shown, before reading those fields.
     */
    String medicineDetails(PharmacyPatientPurchaseLedger epi){
            StringBuilder details = new StringBuilder();

            // Zeroed here rather than in webdata, so each bill's row sees only its own drugs.
            saving_per_purchase = 0;

        total_cgst = 0;
        total_igst = 0;
        total_sgst = 0;

        total_gst_5 = 0;
        total_gst_12 = 0;
        total_gst_18 = 0;
        total_gst_28 = 0;
        total_gst_others = 0;

        total_cgst_5 = 0;
        total_igst_5 = 0;
        total_sgst_5 = 0;

        total_cgst_12 = 0;
        total_igst_12 = 0;
        total_sgst_12 = 0;
        total_cgst_18 = 0;
        total_igst_18 = 0;
        total_sgst_18 = 0;

        total_cgst_28 = 0;
        total_igst_28 = 0;
        total_sgst_28 = 0;

        total_cgst_others = 0;
        total_igst_others = 0;
        total_sgst_others = 0;




        details.append("<table style=\"width:100%\">\n" +
                    "  <caption>");


            // Caption text: date, patient, bill amount and the doctor name in upper case, left
            // blank when the name is null.
            details.append("\nDate:" + Utils.sdfformat(sdf, epi.getPurchaseDate()));
            details.append("\n&nbsp; &nbsp; <b> Patient: " + epi.getPatName());
            details.append("\n&nbsp; &nbsp;  Amount: " + String.format("%.2f", epi.getTotalBillAmount())+"</b>");
            details.append("\n&nbsp; &nbsp;" + (epi.getDocName() != null ? epi.getDocName().toUpperCase() : ""));

            details.append("<th>Name</th>\n");
            details.append("<th>MFR</th>\n");
            details.append("<th>Qty</th>\n");
            details.append("<th>Discount</th>\n");
            details.append("<th>Amount</th>\n");
            details.append("<th>EXP</th>\n");
            details.append("<th>MRP</th>\n");
            details.append("<th>RP</th>\n");

            details.append("<th>IGST</th>\n");
            details.append("<th>CGST</th>\n");
            details.append("<th>SGST</th>\n");

        details.append("<th>GST</th>\n");


        for (PharmacyPatientPurchaseLedger.PatDrugPurcahse episode : epi.getDrugList()) {
            // The MRP is treated as tax-inclusive: dividing it by 1 plus the rate gives the
            // pre-tax unit price, and gst is the tax inside one unit. With MRP 112.00 and a rate
            // of 12.0, microMRP is 100.00 and gst is 12.00.
            float microMRP = episode.getMRP() / (1 + (episode.getGst() / 100));
            float gst = microMRP * (episode.getGst()/100);

            // Same split on the RP: with RP 100.00 at 12.0 the unit tax is about 10.71, and that
            // times quantity feeds the input tax credit.
            float microRP = episode.getRP() / (1 + (episode.getGst() / 100));
            float gst_rp = microRP * (episode.getGst()/100);

            // The line amount less the MRP tax for the quantity is the base for the three
            // component taxes. For 2 units totalling 224.00 with gst 12.00, taxable_MRP is 200.00,
            // and a CGST rate of 6 gives 12.00.
            float taxable_MRP = episode.getTotalAmount() -  episode.getPurchasedQty()*gst;
            float cgst = taxable_MRP*episode.getCgst()/100;
            float sgst = taxable_MRP*episode.getSgst()/100;
            float igst = taxable_MRP*episode.getIgst()/100;

            total_cgst = total_cgst+cgst;
            total_igst = total_igst+igst;
            total_sgst = total_sgst+sgst;

            float total_gst  = cgst + igst + sgst;
            overall_cgst = overall_cgst+cgst;
            overall_igst = overall_igst + igst;
            overall_sgst = overall_sgst + sgst;
            // Brackets use exact equality with 5, 12, 18 or 28; any other rate, including 0, goes
            // to others.
            if(episode.getGst()==5){
                overall_gst_5 = overall_gst_5 + total_gst;
                total_gst_5 = total_gst_5 + total_gst;

                total_cgst_5 = total_cgst_5 +cgst;
                total_igst_5 = total_igst_5 + igst;
                total_sgst_5 = total_sgst_5 + sgst;
            }else if(episode.getGst()==12){
                overall_gst_12 = overall_gst_12 + total_gst;
                total_gst_12 = total_gst_12 + total_gst;


                total_cgst_12 = total_cgst_12 + cgst;
                total_igst_12 = total_igst_12 + igst;
                total_sgst_12 = total_sgst_12 + sgst;
            }else if(episode.getGst()==18){
                overall_gst_18 = overall_gst_18 + total_gst;
                total_gst_18 = total_gst_18 + total_gst;

                total_cgst_18 = total_cgst_18 + cgst;
                total_igst_18 = total_igst_18 + igst;
                total_sgst_18 = total_sgst_18+ sgst;
            }else if(episode.getGst()==28){
                overall_gst_28 = overall_gst_28 + total_gst;
                total_gst_28 = total_gst_28 + total_gst;
                total_cgst_28 = total_cgst_28 +cgst;
                total_igst_28 = total_igst_28 + igst;
                total_sgst_28 = total_sgst_28 + sgst;
            }else{
                overall_gst_others = overall_gst_others + total_gst;
                total_gst_others = total_gst_others + total_gst;
                total_cgst_others = total_cgst_others +cgst;
                total_igst_others = total_igst_others + igst;
                total_sgst_others = total_sgst_others + sgst;
            }


            details.append("<tr>");
            details.append("<td>"+episode.getMedicineName()+"</td> \n");
            details.append("<td>"+episode.getManuf()+"</td> \n");
            details.append("<td>"+episode.getPurchasedQty()+"</td> \n");
            details.append("<td>"+String.format("%.2f", episode.getDiscount())+"</td> \n");
            details.append("<td>"+String.format("%.2f", episode.getTotalAmount())+"</td> \n");
            details.append("<td>" + Utils.sdfformat(sdf, episode.getExpiryDate()) + "</td> \n");
            details.append("<td>"+String.format("%.2f", episode.getMRP())+"</td> \n");
            details.append("<td>"+String.format("%.2f", episode.getRP())+"</td> \n");

            // Component taxes are appended without formatting, so they show the float's full
            // digits, unlike the two-decimal money columns.
            details.append("<td>"+igst+"</td> \n");
            details.append("<td>"+cgst+"</td> \n");
            details.append("<td>"+sgst+"</td> \n");

            // The GST column is the MRP-derived unit tax times quantity, not the sum of the
            // component taxes.
            details.append("<td>"+episode.getPurchasedQty()*gst+"</td> \n");

            details.append("</tr>");
            // The saving per line is MRP minus RP minus the unit tax, times quantity: MRP 112.00,
            // RP 90.00, tax 12.00 and quantity 2 give 20.00.
            saving_per_purchase = saving_per_purchase+(episode.getMRP()-episode.getRP()-gst)*episode.getPurchasedQty();
            total_gst_for_SelectedDuration = total_gst_for_SelectedDuration + gst * episode.getPurchasedQty();
            total_inputTaxCredit  = total_inputTaxCredit +gst_rp * episode.getPurchasedQty() ;
        }

        details.append("</table><br>\n");
        return details.toString();

    }
    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Public entry point that rebuilds the page from local data with the current settings, without
     * fetching anything.
     */
    public void refresh() {
        loadPage();

    }
}
