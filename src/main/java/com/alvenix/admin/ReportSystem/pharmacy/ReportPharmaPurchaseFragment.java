/*
 * Builds an HTML report of pharmacy stock purchases between two chosen dates and shows it in a
 * WebView, with print, zoom and search controls. onCreateView wires the buttons, and most of them
 * end in loadPage, which a little later loads webdata's output into the WebView. webdata reads
 * ledger entries from PharmaDb and keeps those with report status ACTIVE that match the
 * comma-separated search text. It writes one summary row per invoice and inserts the running
 * totals above the table. medicineDetails builds each invoice's medicine table and, through the
 * shared totalCostAtMrpPerInvoice field, supplies the MRP figure that webdata writes into that
 * invoice's row.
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
import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.data.PharmacySupplier;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the report settings in fields (date range, zoom, detail flag, access flag), so every
 * rebuild of the HTML reads the latest choices made through the controls.
 */
public class ReportPharmaPurchaseFragment extends Fragment {

    /**
     * Two-digit-year pattern used for every date on screen and in the report.
     */
    private SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yy");
    /**
     * Percentage applied to the report's FS style rule. It starts at 70 and moves in steps of 10
     * through the zoom buttons.
     */
    private  int fontSize=70;
    /**
     * False unless newInstance passed true. While false, the from-date picker cannot go further
     * back than NUM_DAYS_PAST days.
     */
    private boolean bFullAccess=false;
    /**
     * Running totals for the summary block. webdata resets four of them at the start of each
     * build, while medicineDetails resets totalCostAtMrpPerInvoice once per invoice.
     */
    private float totalInvoiceCost=0,total_invoiceAmountPaid=0,totalCostAtMrpPerInvoice=0,totalInvoiceCostBeforeTax=0,totalTax=0;
    private WebView mWebView;
    private EditText mSearchText;
    /**
     * Both bounds start at the current moment, time of day included, and the pickers update them
     * in place. They feed both the local query and the server sync.
     */
    private Date mfromDate=new Date();
    private Date mtoDate=new Date();
    /**
     * When true, webdata appends every shown invoice's medicine table below the summary table.
     */
    private boolean isDetailsNeeded=false;
    private boolean isITFiling=false;
    /**
     * Supplier records keyed by supplier name, filled by createSupplierHash.
     */
    private HashMap<String,PharmacySupplier> mPharmaSupplierInfo=new HashMap<>();

    private RelativeLayout mreloadRL;
    private Button reload;

    private static final String ACCESS_STATE = "full";
    /**
     * Days back the from-date may reach without full access: with 4, the earliest allowed pick is
     * today minus four days.
     */
    private static final int NUM_DAYS_PAST = 4;

    private float total_cgst=0,total_igst=0,total_sgst=0,overall_cgst=0,overall_igst=0,overall_sgst=0;

    private float total_cgst_5=0,total_igst_5=0,total_sgst_5=0;
    private float total_cgst_12=0,total_igst_12=0,total_sgst_12=0;
    private float total_cgst_18=0,total_igst_18=0,total_sgst_18=0;
    private float total_cgst_28=0,total_igst_28=0,total_sgst_28=0;

    private float total_cgst_others=0,total_igst_others=0,total_sgst_others=0;

    private float total_gst_5=0,total_gst_12=0,total_gst_18=0,total_gst_28=0,total_gst_others=0;
    private float overall_gst_5=0,overall_gst_12=0,overall_gst_18=0,overall_gst_28=0,overall_gst_others=0;

    public ReportPharmaPurchaseFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the access flag in the fragment's arguments under ACCESS_STATE, so onCreate can read
     * it back even when the framework recreates the fragment from those arguments.
     */
    public static ReportPharmaPurchaseFragment newInstance(boolean full) {
        ReportPharmaPurchaseFragment fragment = new ReportPharmaPurchaseFragment();
        Bundle args = new Bundle();
        args.putBoolean(ACCESS_STATE, full);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the flag keeps its default of false, meaning limited access.
        if (getArguments() != null) {
            bFullAccess = getArguments().getBoolean(ACCESS_STATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        FrameLayout fmView=(FrameLayout)inflater.inflate(R.layout.fragment_pharma_report, container, false);
        final Button from=(Button)fmView.findViewById(R.id.from);
        final Button to=(Button)fmView.findViewById(R.id.to);

        ImageButton refresh=(ImageButton)fmView.findViewById(R.id.refresh);
        final Calendar fromc=Calendar.getInstance();
        // Adding zero days leaves the calendar at now, so the range opens as today to today.
        fromc.add(Calendar.DATE, 0);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));

        Button option=(Button)fmView.findViewById(R.id.option);

        // Fills the supplier map before the first report is built.
        createSupplierHash();

        mreloadRL=(RelativeLayout)fmView.findViewById(R.id.reloadRL);
        reload=(Button)fmView.findViewById(R.id.reload);
        mSearchText=(EditText)fmView.findViewById(R.id.search);
        // The search box and reload button are shown together. Typing a search does not rebuild
        // the report on its own; reload applies it.
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loadPage();
            }
        });
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add("SUMMARY ONLY");
                arrayAdapter.add("SUMMARY+DETAILS");
                AlertListDialog.show(getActivity(), "Report Type", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        // Any other item leaves both flags unchanged, but the page is still
                        // reloaded below.
                        switch (item) {
                            case "SUMMARY ONLY":
                                isDetailsNeeded = false;
                                isITFiling=false;
                                break;
                            case "SUMMARY+DETAILS":
                                isDetailsNeeded = true;
                                isITFiling=false;
                                break;

                        }
                        loadPage();
                    }
                });

            }
        });

        // Aligns the from-bound with the calendar behind the from button, so the first report and
        // the picker start from the same moment.
        mfromDate.setTime(fromc.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // set changes only year, month and day. The bound therefore keeps the time
                        // of day at which the calendar was created.
                        fromc.set(year,month,dayOfMonth);
                        from.setText(Utils.sdfformat(ReportPharmaPurchaseFragment.this.sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                    }
                },fromc.get(Calendar.YEAR),fromc.get(Calendar.MONTH),fromc.get(Calendar.DATE));

                // Limited access may only look a few days back
                if(bFullAccess==false) {
                    // The minimum is computed from now each time the picker opens: with
                    // NUM_DAYS_PAST at 4, the earliest selectable day is four days before today.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -NUM_DAYS_PAST);
                    Utils.setMinDate(datePickerDialog, cal);
                }
                datePickerDialog.show();

            }
        });

        final Calendar toc=Calendar.getInstance();
            to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
    to.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    toc.set(year,month,dayOfMonth);
                    to.setText(Utils.sdfformat(ReportPharmaPurchaseFragment.this.sdf, toc.getTime()));
                    mtoDate.setTime(toc.getTime().getTime());
                }
            },toc.get(Calendar.YEAR),toc.get(Calendar.MONTH),toc.get(Calendar.DATE));

            // The to picker sets no minimum, even for limited access, so only the from-date is
            // bounded.
            datePickerDialog.show();

        }
    });

        mWebView = (WebView) fmView.findViewById(R.id.details);
        // Closes the loading dialog when the WebView finishes rendering a loaded page.
        mWebView.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });

        Button refreshfromServer=(Button)fmView.findViewById(R.id.refreshfromServer);
        refreshfromServer.setVisibility(View.VISIBLE);

        refreshfromServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Counts whole days between the bounds, truncated by integer division. A span of
                // 31 days and 23 hours gives 31 and is allowed; 32 full days gives 32 and is
                // refused. A to-date before the from-date gives a negative count and passes this
                // check.
                long diff=(mtoDate.getTime()-mfromDate.getTime())/(24*3600*1000);
                if(diff>31){
                    Toast.makeText(getActivity(),"Select maximum "+31+" days",Toast.LENGTH_LONG).show();
                }
                else {
                    LogUtils.d("Alexzz", "refresh from server");
                    Utils.showProgressDialog(getActivity(), "Syncing data", "pl wait..");
                    // Requests a sync limited to the chosen range. This handler does not reload
                    // the page itself.
                    PharmaManager.getInstance().getPharmaStockPartialSync(getActivity(), "OPEN", mfromDate, mtoDate);
                }
            }
        });
        // Builds the first report as soon as the view is wired.
        loadPage();

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              // Fetches stock and then reloads immediately. The rebuild reads whatever PharmaDb
              // holds at that moment.
              PharmaManager.getInstance().getPharmaStock(getActivity(),"OPEN");
                loadPage();

            }
        });

        ImageButton print=(ImageButton)fmView.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prints a fresh build from webdata rather than the WebView's content, so the
                // printout reflects the current search text, range, zoom and detail flag.
                new HTMLPrinter(getActivity()).print(webdata());

            }
        });

        ImageButton zoomout=(ImageButton)fmView.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                // Raises the font percentage by 10 with no cap: 70 becomes 80, then 90.
                fontSize+=10;
                loadPage();

            }
        });

        ImageButton zoomin=(ImageButton)fmView.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowers the percentage by 10, stopping at 10.
                if (fontSize > 10) fontSize-=10;
                loadPage();
            }
        });

        return fmView;
    }

    /**
     * Queries suppliers only while the map is empty. The first supplier seen for each name is
     * kept, and later ones with the same name are skipped. If the query returns nothing, the map
     * stays empty and the next call queries again.
     */
    void createSupplierHash(){
        if(mPharmaSupplierInfo.size()==0){
            List<PharmacySupplier> suplist=PharmaDb.getInstance().getPharmaSupplierList("",false);
            for(PharmacySupplier inn:suplist){
                String key=inn.getName();
                LogUtils.d("Alex4","name:"+key);
                PharmacySupplier value=mPharmaSupplierInfo.get(key);
                if(value==null){
                    mPharmaSupplierInfo.put(key,inn);
                    LogUtils.d("Alex4","Insterting to hash:"+key);
                }
            }
        }

    }

    /**
     * Shows the loading dialog now. The build itself runs 100 ms later on the calling thread's
     * looper, after this method has returned.
     */
    void loadPage(){

        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
      // Passes an empty base URL and UTF-8 encoding; the HTML is a complete document built anew on
      // each call.
      mWebView.loadDataWithBaseURL("", webdata(), "text/html", "UTF-8", null);

            }
        }, 100);
    }

    /**
     * Rebuilds the whole report from PharmaDb and the search box on every call. Because the totals
     * are reset first, calling it twice (screen and print) yields the same totals rather than
     * doubled ones.
     */
    String webdata(){

        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        StringBuilder purComSb=new StringBuilder();
        StringBuilder contentb=new StringBuilder();

        // FS is a custom tag whose font-size rule scales the whole body by the fontSize
        // percentage.
        contentb.append("<!DOCTYPE html>\n" +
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
                "font-size:"+fontSize+"%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>");
        // The totals summary goes right after the page header, ahead of the table
        int summaryPos=contentb.length();

            // Cleared so that totals from an earlier build do not carry over.
            totalInvoiceCost=0;total_invoiceAmountPaid=0;totalInvoiceCostBeforeTax=0;totalTax=0;

            List<PharmacyStockPurchaseLedger> pharmacyStockPoList =PharmaDb.getInstance().getPharmaStockList(null,null,mfromDate,mtoDate,false,false);

            contentb.append("<table style=\"width:100%\">\n" +
                    "  <caption>PURCHASE SUMMARY");
            contentb.append("<th>Invoice</th>\n");
            contentb.append("<th>Supplier</th>\n");
            contentb.append("<th>Purchase Date</th>\n");
            contentb.append("<th>Amount (Before Tax)</th>\n");
            contentb.append("<th>Discount</th>\n");
            contentb.append("<th>CGST</th>\n");
            contentb.append("<th>IGST</th>\n");
            contentb.append("<th>SGST</th>\n");
            contentb.append("<th>Amount (After Tax)</th>\n");
            contentb.append("<th>Amount (@MRP)</th>\n");
            contentb.append("<th>Payment Date</th>\n");
            contentb.append("<th>Paid</th>\n");
            contentb.append("<th>Status</th>\n");
            contentb.append("<th>Type</th>\n");
            contentb.append("<th>Remarks</th>\n");

            StringBuilder purdetby=new StringBuilder();

        // Labeled so the keyword check can skip straight to the next invoice.
        ledgerloop:
        for(PharmacyStockPurchaseLedger inn : pharmacyStockPoList){
            // Only ACTIVE entries reach the table or the totals.
            if(inn.getReportStatus().equals("ACTIVE")) {
                String srchText=mSearchText.getText().toString().toUpperCase();
                if(!srchText.isEmpty()) {
                    // Keywords are split on commas and not trimmed, so "ABC, XYZ" searches for "
                    // XYZ" with its leading space. An empty piece, as between the commas of
                    // "A,,B", matches any non-null invoice number or supplier name.
                    String[] keywords=srchText.split(",");
                    boolean found=false;
                    for(String keyw:keywords){

                        // An invoice passes when any keyword is a substring of its invoice number
                        // or supplier name, ignoring case.
                        if ((inn.getPurchaseInvoiceNumber()!=null && inn.getPurchaseInvoiceNumber().toUpperCase().contains(keyw.toUpperCase())) ||
                                (inn.getSupplierName()!=null &&inn.getSupplierName().toUpperCase().contains(keyw.toUpperCase()))) {
                            found=true;
                            break;
                        }
                    }
                    if(found==false) {
                        continue ledgerloop;
                    }
                }

                StringBuilder tempd = new StringBuilder();
                StringBuilder tempd1 = new StringBuilder();
                // Called for every shown invoice even when details are off, because it also sets
                // totalCostAtMrpPerInvoice, which this row's MRP cell reads below.
                purdetby.append(medicineDetails(inn));
            float amountPaid=0;
            // A null payment list counts as nothing paid, giving a Total Paid of 0.00.
            if(inn.getPaymentList()!=null){
                for (PharmacyStockPurchaseLedger.PharmaPayment invhis:inn.getPaymentList()){
                    tempd.append(Utils.sdfformat(sdf,invhis.getPaymentDate())+"<br>");
                    tempd1.append(invhis.getAmountPaid()+"<br>");
                    amountPaid+=invhis.getAmountPaid();
                }
            }
                tempd.append("<font color=\"red\">Total Paid");
                // Example: payments of 100 and 250.5 list as two lines, followed by a total of
                // 350.50.
                tempd1.append(String.format("%.2f",amountPaid)+"</font>");


                total_invoiceAmountPaid+=amountPaid;
                totalInvoiceCost+=inn.getTotalPurchaseCost();
            totalInvoiceCostBeforeTax+=inn.getTotalSupplierRate();
            // Tax is the sum of the three GST parts: CGST 6, SGST 6 and IGST 0 add 12.
            totalTax+=inn.getTotalCGST()+inn.getTotalIGST()+inn.getTotalSGST();

                contentb.append("<tr>");
                contentb.append("<td>"+inn.getPurchaseInvoiceNumber()+"</td> \n");
                contentb.append("<td>"+inn.getSupplierName()+"</td> \n");
                contentb.append("<td>"+Utils.sdfformat(sdf,inn.getPurchaseDate())+"</td> \n");
                contentb.append("<td>"+String.format("%.2f",inn.getTotalSupplierRate())+"</td> \n");
                contentb.append("<td>"+String.format("%.2f",getTotalDiscount(inn))+"</td> \n");

                contentb.append("<td>"+String.format("%.2f",inn.getTotalCGST())+"</td> \n");
                contentb.append("<td>"+String.format("%.2f",inn.getTotalIGST())+"</td> \n");
                contentb.append("<td>"+String.format("%.2f",inn.getTotalSGST())+"</td> \n");

                contentb.append("<td>"+String.format("%.2f",inn.getTotalPurchaseCost())+"</td> \n");
                // Value left by medicineDetails for this invoice, covering only the medicine rows
                // that passed the search.
                contentb.append("<td>"+String.format("%.2f",totalCostAtMrpPerInvoice)+"</td> \n");

                // Payment dates and amounts sit in two cells that line up line by line, with the
                // Total Paid label and figure last.
                contentb.append("<td>"+tempd.toString()+"</td> \n");
                contentb.append("<td>"+tempd1.toString()+"</td> \n");
                contentb.append("<td>"+inn.getStatus()+"</td> \n");
                contentb.append("<td>"+inn.getPurchaseType()+"</td> \n");

                contentb.append("<td>"+inn.getRemarks()+"</td> \n");
                contentb.append("</tr>");
            }
        }
        contentb.append("</table><br>\n" );

        purComSb.append("<br><b> <font color=\"red\"> Total Purchase(Before Tax): "+String.format("%.2f",totalInvoiceCostBeforeTax));
        purComSb.append("<br> Total Tax: "+String.format("%.2f",totalTax));
        purComSb.append("<br> Total Purchase(with Tax): "+String.format("%.2f",totalInvoiceCost));
        purComSb.append("<br> Total Payment: "+String.format("%.2f",total_invoiceAmountPaid)+"<br>");
        purComSb.append("</b><br></font>");

        // Puts the totals right after the header, above the table, now that every invoice has been
        // added.
        contentb.insert(summaryPos,purComSb.toString());

        if(isDetailsNeeded==true){
            // Detail tables follow the summary table, in the same order as the invoices.
            contentb.append("<br>"+purdetby.toString());
        }

        contentb.append("</FS></body></html>");

        Utils.dismissProgressDialog();
        return contentb.toString();

    }

    /**
     * Builds one invoice's medicine table and recomputes totalCostAtMrpPerInvoice from the rows it
     * writes. webdata relies on that field right after this call returns.
     */
    String medicineDetails(PharmacyStockPurchaseLedger invoiceObj){

        // Reset per invoice, so each summary row's MRP figure covers that invoice alone.
        totalCostAtMrpPerInvoice =0;

        StringBuilder sti=new StringBuilder();

        sti.append("<table style=\"width:100%\">\n" +
                "  <caption><b>INVOICE:"+invoiceObj.getPurchaseInvoiceNumber()+"&nbsp;&nbsp; DATE:"+Utils.sdfformat(sdf,invoiceObj.getPurchaseDate())+"</b>");
        sti.append("<th>Medicine</th>\n");
        sti.append("<th>Manuf</th>\n");
        sti.append("<th>BatchID</th>\n");
        sti.append("<th>EXP</th>\n");
        sti.append("<th>MRP</th>\n");
        sti.append("<th>Supplier Rate</th>\n");
        sti.append("<th>S.Rate+Tax</th>\n");

        sti.append("<th>Qty(#pack)</th>\n");
        sti.append("<th>Free Qty</th>\n");
        sti.append("<th>Amount(Before Tax)</th>\n");
        sti.append("<th>Amount(After Tax)</th>\n");
        sti.append("<th>Amount @MRP)</th>\n");
        sti.append("<th>PACK SIZE</th>\n");
        sti.append("<th>RACK</th>\n");
        sti.append("<th>IGST</th>\n");
        sti.append("<th>CGST</th>\n");
        sti.append("<th>SGST</th>\n");
        sti.append("<th>GST</th>\n");
        medloop:
            for (PharmacyStockPurchaseLedger.PharmaStockMedicine mmn : invoiceObj.getMedicines()){
                // Reads the same search box as webdata, so the detail rows follow the same
                // keywords as the summary.
                String srchText=mSearchText.getText().toString().toUpperCase();
                if(!srchText.isEmpty()) {
                    String[] keywords=srchText.split(",");
                    boolean found=false;
                    for(String keyw:keywords){

                        // A medicine row is kept when any keyword appears in the invoice number,
                        // supplier name, medicine name, batch or manufacturer, ignoring case.
                        if ((invoiceObj.getPurchaseInvoiceNumber()!=null && invoiceObj.getPurchaseInvoiceNumber().toUpperCase().contains(keyw.toUpperCase())) ||
                                (invoiceObj.getSupplierName()!=null &&invoiceObj.getSupplierName().toUpperCase().contains(keyw.toUpperCase())) ||
                                (mmn.getMedicineName()!=null &&mmn.getMedicineName().toUpperCase().contains(keyw.toUpperCase())) ||
                                (mmn.getBatchId()!=null &&mmn.getBatchId().toUpperCase().contains(keyw.toUpperCase())) ||
                                (mmn.getManuf()!=null &&mmn.getManuf().toUpperCase().contains(keyw.toUpperCase()))) {
                            found=true;
                            break;
                        }
                    }
                    if(found==false) {
                        continue medloop;
                    }
                }
                sti.append("<tr>");
                sti.append("<td>"+mmn.getMedicineName()+"</td> \n");
                sti.append("<td>"+mmn.getManuf()+"</td> \n");
                sti.append("<td>"+mmn.getBatchId()+"</td> \n");
                sti.append("<td>"+Utils.sdfformat(sdf,mmn.getExpiryDate())+"</td> \n");
                sti.append("<td>"+mmn.getMRP()+"</td> \n");
                sti.append("<td>"+mmn.getSupplierRate()+"</td> \n");
                // The S.Rate+Tax column shows the retail price value, rounded to two decimals.
                sti.append("<td>"+String.format("%.2f",mmn.getRetailPrice())+"</td> \n");

                sti.append("<td>"+mmn.getPurchasePaidQuantity()+"</td> \n");
                sti.append("<td>"+mmn.getPurchaseFreeQuantity()+"</td> \n");
                // Before-tax amount is supplier rate times paid quantity.
                sti.append("<td>"+String.format("%.2f",mmn.getSupplierRate()*mmn.getPurchasePaidQuantity())+"</td> \n");
                // After-tax amount is retail price times paid quantity.
                sti.append("<td>"+String.format("%.2f",mmn.getRetailPrice()*mmn.getPurchasePaidQuantity())+"</td> \n");
                sti.append("<td>"+String.format("%.2f",mmn.getMRP()*mmn.getPurchasePaidQuantity())+"</td> \n");
                // Only paid quantity counts; free units add nothing. For example, MRP 10 with 5
                // paid and 1 free adds 50.
                totalCostAtMrpPerInvoice+=mmn.getMRP()*mmn.getPurchasePaidQuantity();
                sti.append("<td>"+mmn.getPackSize()+"</td> \n");
                sti.append("<td>"+mmn.getRackPosition()+"</td> \n");
                sti.append("<td>"+mmn.getIgst()+"</td> \n");
                sti.append("<td>"+mmn.getCgst()+"</td> \n");
                sti.append("<td>"+mmn.getSgst()+"</td> \n");
                sti.append("<td>"+mmn.getGst()+"</td> \n");

                sti.append("</tr>");
            }
        sti.append("</table><br>\n" );

        return sti.toString();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Public entry point that rebuilds the report from the current fields, for example after a
     * sync.
     */
    public void refresh(){
        loadPage();
    }

    float getTotalDiscount(PharmacyStockPurchaseLedger invoice){

        return 0;

    }

}
