/*
 * Shows lab tests with pending payments for a date range as an HTML table inside a WebView.
 * onCreateView builds the controls and sets a default range from ten days back at midnight to the
 * current time. It then asks LabManager for data. refreshReportFromServer parses the response's
 * "data" array into mLABResponse and calls loadLabPage, which renders the rows after a short
 * delay. webdataforLab wraps the TxntrendView table in the header and footer, and the print button
 * sends that same HTML to HTMLPrinter.
 */
package com.alvenix.admin.ReportSystem.LAB;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LabManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportLABPendingPaymentFragment extends Fragment {
    /**
     * Days subtracted from today to form the default from-date.
     */
    private static final int NUM_DAYS_SYNC = 10;
    /**
     * Shared formatter for the date button labels and the Date column, giving day/month and a
     * two-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Percentage written into the FS style rule. It starts at 110; zoomout adds 10 and zoomin
     * subtracts 10 while above 10.
     */
    private int fontSize = 110;

    private WebView mWebView;
    /**
     * Both date objects are passed to the server query. The pickers update them in place through
     * setTime rather than replacing them.
     */
    private Date mfromDate  = new Date();
    private Date mtoDate = new Date();
    private float mLedgerIncomeTotal = 0;
    /**
     * Rows parsed from the last successful response, null until one arrives. Re-rendering for zoom
     * or search reuses this list without a network call.
     */
    private List<LabStatResponse> mLABResponse;
    private String mHTMLFOOTER;
    /**
     * The header is kept in two halves so the font size can be spliced in, e.g. header0 + 110 +
     * header1 gives "font-size:110%; ;".
     */
    private String mHTMLHeader, mHTMLHeader0, mHTMLHeader1;
    private Button reload;
    private RelativeLayout mreloadRL;
    private EditText mSearchText;

    /**
     * Returns a fresh fragment with no arguments set; all state is built in onCreateView.
     */
    public static ReportLABPendingPaymentFragment newInstance(String title) {
        ReportLABPendingPaymentFragment f = new ReportLABPendingPaymentFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuses the pharma report layout, showing the search and reload controls and hiding the
        // option, sort and filter buttons.
        FrameLayout fl = (FrameLayout)inflater.inflate(
                R.layout.fragment_pharma_report, container, false);
        Button optionButton = (Button) fl.findViewById(R.id.option);
        final Button from = (Button)  fl.findViewById(R.id.from);
        final  Button to= (Button)  fl.findViewById(R.id.to);
        ImageButton refresh = (ImageButton) fl.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout) fl.findViewById(R.id.reloadRL);
        reload = (Button) fl.findViewById(R.id.reload);
        mSearchText = (EditText) fl.findViewById(R.id.search);
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

        // Ends with "font-size:" so that the number appended next becomes the CSS value.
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
                "FS {\n"+
                "font-size:";
        // The FS element opened here wraps the whole body and is closed by mHTMLFOOTER, so the
        // percentage scales the entire report.
        mHTMLHeader1 = "%; ;\n" +
                        "}"
                + "</style>\n" +
                "</head>\n" +
                "<body><FS>";
        mHTMLHeader = mHTMLHeader0 + fontSize +  mHTMLHeader1;

        mHTMLFOOTER = "</FS></body></html>";
        // Held by the listener so the picker opens on the currently chosen from-date.
        final Calendar fromc = Calendar.getInstance();
        fromc.set(Calendar.HOUR_OF_DAY, 0);
        fromc.set(Calendar.MINUTE, 0);
        fromc.set(Calendar.SECOND, 0);
        // For example, if today is the 15th, the range starts on the 5th at 00:00:00. Milliseconds
        // are not cleared.
        fromc.add(Calendar.DAY_OF_MONTH, -NUM_DAYS_SYNC);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        mfromDate.setTime(fromc.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a date only updates the label and mfromDate; the report is not refetched
                // until refresh is pressed.
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        fromc.set(Calendar.YEAR, year);
                        fromc.set(Calendar.MONTH, monthOfYear);
                        fromc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Resets the time so the whole chosen day is included from its start.
                        fromc.set(Calendar.HOUR_OF_DAY, 0);
                        fromc.set(Calendar.MINUTE, 0);
                        fromc.set(Calendar.SECOND, 0);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Keeps the clock time from when the view was created. The picker below changes only year,
        // month and day, so the to-date keeps that time of day.
        final Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        toc.set(Calendar.YEAR, year);
                        toc.set(Calendar.MONTH, monthOfYear);
                        toc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        to.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());
                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        optionButton.setVisibility(View.GONE);
        // The first fetch uses the default ten-day range.
        refreshReportFromServer();
        mWebView = (WebView) fl.findViewById(R.id.details);
        // Dismisses the progress dialog that loadLabPage shows once the HTML finishes loading.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                // Refetches from the server with the currently chosen dates.
                refreshReportFromServer();
            }
        });
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Re-renders the cached rows, so new search text or font size applies without a
                // network call.
                loadpage();
            }
        });

        Button sortBy =  (Button) fl.findViewById(R.id.sortby);
        Button filterBy = (Button)  fl.findViewById(R.id.filterBy);
        sortBy.setVisibility(View.GONE);
        filterBy.setVisibility(View.GONE);
        ImageButton printbtn = (ImageButton) fl.findViewById(R.id.print);
        printbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printerUtility();
            }
        });
        ImageButton zoomout = (ImageButton) fl.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raises the percentage and rebuilds the header through loadpage.
                fontSize +=10;
                loadpage();
            }
        });
        ImageButton zoomin = (ImageButton) fl.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Floor at 10: from 20 it drops to 10, and from 10 it stays at 10.
                if (fontSize > 10) fontSize -=10;
                loadpage();
            }
        });
        return fl;
    }
    /**
     * Prints what webdataforLab builds, so the current font size and search filter apply. With no
     * rows it prints an empty string.
     */
    void printerUtility(){
        HTMLPrinter printer = new HTMLPrinter(getActivity());
        printer.print(webdataforLab());

    }
    void refreshReportFromServer(){
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        LabManager.getInstance().getLabPendingPayment(hospId, mfromDate, mtoDate
                ,new IAsyncResponse() {
                    @Override
                    public void onResponse(Object obj) {
                        // Date pattern for timestamps with a literal trailing Z. These are parsed
                        // into each row's created date.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

                        JSONObject stockJsonObj = (JSONObject) obj;
                        LogUtils.d("LabReport3", " JSON" + stockJsonObj.toString());
                        JSONArray dataObj = null;
                        try {
                            // A response without a "data" array is logged and dropped, and any
                            // previously loaded rows remain.
                            dataObj = stockJsonObj.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        LogUtils.d("LabReport3", " JSON" + dataObj.toString());
                        // TypeToken carries the generic List<LabStatResponse> type that Gson needs
                        // to build typed elements.
                        mLABResponse = gson.fromJson(dataObj.toString(), new TypeToken<List<LabStatResponse>>(){}.getType());
                        loadLabPage();

                    }
                    @Override
                    public void onError(int status, String errorMessage) {
                        // On error only the dialog is dismissed, and the page already shown stays
                        // as it was.
                        Utils.dismissProgressDialog();
                    }
                });
    }
    void loadpage(){
        // Rebuilds the header first so that a changed fontSize reaches the rendered page.
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        loadLabPage();
    }
    void loadLabPage(){
        // The dialog is shown at once. The WebView load is posted 100 ms later on a Handler bound
        // to the calling thread's looper.
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String data = webdataforLab();
                // With no rows, an empty styled page is loaded instead, so the view clears and
                // onPageFinished still dismisses the dialog.
                if(data == null || data.isEmpty()){
                    data = mHTMLHeader + mHTMLFOOTER;
                }
                mWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
            }
        }, 100);
    }
    /**
     * Returns "" when there are no rows, which loadLabPage replaces with an empty page. Otherwise
     * it returns header, captioned table, two line breaks and footer.
     */
    String webdataforLab(){

        StringBuilder data = new StringBuilder();
        StringBuilder d = new StringBuilder();
        d.append(mHTMLHeader);
        if(mLABResponse == null || mLABResponse.size()== 0){
            LogUtils.d("LabReport7", "Ledger List empty");
            return "";
        }
        data.append("<table style=\"width:100%\">\n  <caption><b>LAB TEST SUMMARY -PATIENT WISE</b>");
        data.append(TxntrendView());
        d.append(data.toString() + "<br><br>");
        d.append(mHTMLFOOTER);

        return d.toString();

    }


    /**
     * Detail rows go into a separate buffer while the totals accumulate. The column headings and
     * the red totals row are then written before the details, so totals appear above the rows.
     */
    public String TxntrendView(){
        StringBuilder d = new StringBuilder();
        StringBuilder body = new StringBuilder();

        d.append("<table style=\"width:100%\">\n");
        float totalCost = 0, totalGst = 0, totalDiscount = 0, totalSubtotal = 0;
        float totalPaymentReceived = 0, totalPaymentPending=0;
        for (final LabStatResponse labres : mLABResponse) {
            float paymentReceived = 0, paymentPending = 0, costOfTest = 0, discount = 0, gst = 0, subtotal = 0;
            // Shows the raw doctor id unless PatientDb finds a doctor with a name, in which case
            // the uppercased name replaces it.
            String doctorId = labres.getDocId();
            if (labres.getDocId() != null) {
                Doctor r = PatientDb.getInstance().getDoctorById(labres.getDocId());

                if (r != null && r.getName() != null) {
                    doctorId = r.getName().toUpperCase();
                }
            }
            // Search text is split on commas, and a row is kept if any term matches the doctor
            // column or the test text. Terms are uppercased before matching. An empty term, such
            // as the first part of ",x", matches every row through the "".contains check. Split
            // drops trailing empty parts, so "x," has no empty term.
            String str = mSearchText.getText().toString();
            if(!str.isEmpty())
            {
                boolean search = false;
                for(String s: str.split(",")){
                    if((doctorId != null && doctorId.contains(s.toUpperCase()))
                            || "".contains(s.toUpperCase())
                            || (labres.getTest() != null
                                && labres.getTest().toString().toUpperCase().contains(s.toUpperCase())) ){
                        search = true;
                        break;
                    }
                }
                if (!search) {
                    continue;
                }
            }
            // Only rows that pass the search filter add to the totals.
            paymentReceived = labres.getTotalAmountReceived();

            totalPaymentReceived += paymentReceived;
            costOfTest = labres.getCost();
            totalCost += costOfTest;
            discount = labres.getTotalDiscount();
            totalDiscount += discount;
            gst = labres.getTotalGST();
            totalGst += gst;
            // Subtotal is derived here, e.g. cost 500, discount 50 and GST 27 give 477. The
            // pending amount comes directly from the server row.
            subtotal = costOfTest - discount + gst;
            totalSubtotal += subtotal;
            paymentPending = labres.getPendingAmount();
            totalPaymentPending += paymentPending;

            body.append("<tr>");
            body.append("<td>"+ Utils.sdfformat(sdf, labres.getCreated()) +"</td>");
            body.append("<td>"+ doctorId +"</td>");
            body.append("<td>"+ labres.getPatName() +"</td>");
            // The Tests column shows getTestName, while the search above matches against getTest.
            body.append("<td>"+ labres.getTestName().toString() +"</td>");
            // Amounts are formatted to two decimals with String.format's default locale.
            body.append("<td>"+String.format("%.2f", costOfTest)+"</td>");
            body.append("<td>"+String.format("%.2f", discount)+"</td>");
            body.append("<td>"+String.format("%.2f", gst)+"</td>");
            body.append("<td>"+String.format("%.2f",subtotal)+"</td>");
            body.append("<td>"+String.format("%.2f", paymentReceived)+"</td>");
            body.append("<td>"+String.format("%.2f", paymentPending)+"</td>");
            body.append("</tr>");
        }
        d.append("<tr>");
        d.append("<th>Date</th>");
        d.append("<th>Refered By</th>");
        d.append("<th>Patient</th>");
        d.append("<th>Tests</th>");
        d.append("<th>Cost</th>");
        d.append("<th>Discount</th>");
        d.append("<th>GST</th>");
        d.append("<th>SubTotal</th>");
        d.append("<th>PAYMENT RECEIVED</th>");
        d.append("<th>PAYMENT PENDING</th>");
        d.append("</tr>");
        d.append("<tr>");
        d.append("<td></td>");
        d.append("<td></td>");
        d.append("<td></td>");
        d.append("<td></td>");
        // Totals row values are drawn in red to set them apart from detail rows.
        d.append("<td><font color=\"red\">"+String.format("%.2f", totalCost)+"</font></td>");
        d.append("<td><font color=\"red\">"+String.format("%.2f", totalDiscount)+"</font></td>");
        d.append("<td><font color=\"red\">"+String.format("%.2f",totalGst)+"</font></td>");
        d.append("<td><font color=\"red\">"+String.format("%.2f", totalSubtotal)+"</font></td>");
        d.append("<td><font color=\"red\">"+String.format("%.2f", totalPaymentReceived)+"</font></td>");
        d.append("<td><font color=\"red\">"+String.format("%.2f", totalPaymentPending)+"</font></td>");
        d.append("</tr>");
        // Detail rows follow the heading and totals rows, in the server's order.
        d.append(body.toString());
        d.append ("</table>\n");
        return d.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {
    }
}
