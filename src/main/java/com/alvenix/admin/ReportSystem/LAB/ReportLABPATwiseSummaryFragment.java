/*
 * Fetches one day's patient-wise lab test records from the server and shows them as an HTML table
 * in a WebView, with totals and an optional comma-separated search filter. onCreateView wires the
 * date picker, refresh, reload, print and zoom buttons and starts the first fetch.
 * refreshReportFromServer stores the parsed records in mLABResponse and calls loadLabPage.
 * loadLabPage, webdataforLab and TxntrendView then rebuild the whole page from that list, the
 * search text and fontSize on every reload, zoom or print. A progress dialog is shown before each
 * page load and dismissed when the WebView finishes loading or the request fails.
 */
package com.alvenix.admin.ReportSystem.LAB;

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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.R;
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

@SuppressWarnings("WeakerAccess")
public class ReportLABPATwiseSummaryFragment extends Fragment {
    /**
     * Formats the date shown on the from button as two-digit day, month and year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

    /**
     * Null until the first successful response; each response replaces the whole list, which every
     * page build then reads.
     */
    private List<LabStatResponse> mLABResponse;

    private  static final int NUM_DAYS_SYNC = 0;

    private WebView mWebView;

    /**
     * mHTMLHeader0 and mHTMLHeader1 are the two halves of the page head around the font size;
     * mHTMLHeader is their joined form, rebuilt by loadpage.
     */
    private String mHTMLHeader0;
    private String mHTMLHeader1;
    private String mHTMLHeader;
    private String mHTMLFOOTER;
    private EditText mSearchText;
    private  RelativeLayout mreloadRL;
    private Button reload;
    /**
     * Percentage written into the FS rule, so the default 110 gives "font-size:110%".
     */
    private int fontSize = 110;

    /**
     * The only date sent with the report request, used as both its start and its end; it is
     * updated in place with setTime.
     */
    private Date mfromDate = new Date();

    private Date mtoDate = new Date();


    private  float mLedgerIncomeTotal = (float) 0.0;



    /**
     * param1 is not read; the fragment is built with no arguments.
     */
    public static ReportLABPATwiseSummaryFragment newInstance(String param1) {
        ReportLABPATwiseSummaryFragment fragment = new ReportLABPATwiseSummaryFragment();
        return fragment;
    }

    @Override
    public  void onCreate(Bundle savedInstanceState ){
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) inflater.inflate(
                R.layout.fragment_pharma_report, container, false);

        Button optionBtn = (Button) root.findViewById(R.id.option);
        final Button from = (Button) root.findViewById(R.id.from);
        final Button to = (Button) root.findViewById(R.id.to);
        ImageButton refresh = (ImageButton) root.findViewById(R.id.refresh);

        mreloadRL = (RelativeLayout) root.findViewById(R.id.reloadRL);
        reload = (Button)root.findViewById(R.id.reload);
        mSearchText = (EditText) root.findViewById(R.id.search);

        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

        // The head stops right after "font-size:" so the number from fontSize and the "%" that
        // opens mHTMLHeader1 complete the rule; all report content sits inside the FS element.
        mHTMLHeader0 ="<!DOCTYPE html>\n"+
                "<html>\n"+
                "<head>\n"+
                "<style>\n"+
                "table, th, td {\n"+
                "    border: 1px solid black;\n"+
                "    border-collapse: collapse;\n"+
                "}\n"+
                "th, td {\n"+
                "    padding: 5px;\n"+
                "    text-align: left;\n"+
                "}\n"+
                "FS {\n"+
                "font-size:";

        mHTMLHeader1 =          "%; ;\n"+
                "}"+
                "</style>\n"+
                "</head>\n"+
                "<body><FS>";

        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;

                mHTMLFOOTER = "</FS>" + "</body>" + "</html>";


        final Calendar fromc = Calendar.getInstance();

        // NUM_DAYS_SYNC is 0, so the from date starts as today.
        fromc.add(Calendar.DATE, NUM_DAYS_SYNC);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        mfromDate.setTime( fromc.getTime().getTime());


        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a date only updates fromc, the button label and mfromDate; nothing is
                // fetched until the refresh button is pressed.
                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        fromc.set(Calendar.YEAR, year);
                        fromc.set(Calendar.MONTH, monthOfYear);
                        fromc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));

                        mfromDate.setTime( fromc.getTime().getTime());

                         }
                };
                // The dialog opens on the currently chosen date because fromc is the same Calendar
                // the listener updates.
                DatePickerDialog dp = new DatePickerDialog(getActivity(), date,
                        fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DATE));
                dp.show();
            }
        });

        Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        to.setVisibility(View.GONE);
        optionBtn.setVisibility(View.GONE);

        refreshReportFromServer();


        mWebView = (WebView)root.findViewById(R.id.details);
        // Dismisses the progress dialog that loadLabPage shows, once the generated page has
        // loaded.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                Utils.dismissProgressDialog();
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshReportFromServer();
                return;
            }
        });

        // Reload rebuilds the page from the data already held, so a changed search filter takes
        // effect without a new request.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadpage();
                return;
            }
        });




        Button sortBy = (Button) root.findViewById(R.id.sortby);
        sortBy.setVisibility(View.GONE);
        Button filterBy = (Button) root.findViewById(R.id.filterBy);
        filterBy.setVisibility(View.GONE);

        ImageButton print = (ImageButton) root.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerUtility();
                return;
            }
        });

        ImageButton zoomout = (ImageButton) root.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button raises fontSize by 10 and the zoomin button lowers it by 10, stopping
                // at 10. Nothing here bounds the rise.
                fontSize = fontSize + 10;
                loadpage();
            }
        });
        ImageButton zoomin = (ImageButton) root.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fontSize > 10) fontSize = fontSize - 10;
                loadpage();
            }
        });

        return root;
    }

    void printerUtility() {
        HTMLPrinter print = new HTMLPrinter(getActivity());
        print.print(webdataforLab());
    }

    /**
     * Requests the report for the single day in mfromDate and, on success, replaces mLABResponse
     * and redraws the page.
     */
    void refreshReportFromServer() {

        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        PharmaManager.getPharmaSummaryReport(hospId, "ANY", "ACTIVE", mfromDate, mfromDate,
                "LABNEW", "PATWISE","DAILY","NA", new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        // Server dates are parsed with a literal 'Z' in the pattern, not as a time
                        // zone.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        org.json.JSONObject res = (org.json.JSONObject) response;
                        JSONArray jsonArray = null;
                        LogUtils.d("Dev3", " JSON" + res.toString());
                        try {
                            jsonArray = res.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.dismissProgressDialog();
                            return;
                        }
                        LogUtils.d("Dev3", " JSON" + jsonArray.toString());

                        // The TypeToken keeps the List element type, which a plain class literal
                        // would lose, so Gson builds LabStatResponse objects.
                        mLABResponse = gson.fromJson(jsonArray.toString(),
                                new TypeToken<List<LabStatResponse>>() {
                                }.getType());

                        loadLabPage();

                    }
                    @Override
                    public void onError(int statusCode, String res) {
                        Utils.dismissProgressDialog();
                    }
                });
        return;
    }

    /**
     * Rebuilds the header with the current fontSize before rendering, so zoom changes reach the
     * page.
     */
    void loadpage(){
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        loadLabPage();
    }

    /**
     * Shows the progress dialog, then builds and loads the HTML 100 ms later on the thread that
     * created the Handler.
     */
    void loadLabPage() {
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String txHtml = webdataforLab();
                // webdataforLab gives an empty string when there is no data, so an empty page with
                // just the header and footer is loaded instead.
                if (txHtml ==null || txHtml.isEmpty()){
                    txHtml = mHTMLHeader;
                    txHtml = txHtml +mHTMLFOOTER;
                }
                mWebView.loadDataWithBaseURL("", txHtml , "text/html", "UTF-8", null);
            }
        }, 100);
    }

    /**
     * Wraps the caption and the table from TxntrendView in the current header and footer; the
     * printer uses the same string.
     */
    String webdataforLab() {
        StringBuilder  html = new StringBuilder();
        StringBuilder  txheaderhtml = new StringBuilder();
        html =  html.append(mHTMLHeader);

        // The header already appended is discarded here: callers get an empty string, not an empty
        // table.
        if ((mLABResponse == null) || (mLABResponse.size() == 0)) {
            LogUtils.d("Dev7", "Ledger List empty");
            return "";
        }
        txheaderhtml.append("<table style=\"width:100%\">\n")
                .append("  <caption><b>LAB TEST SUMMARY -PATIENT WISE</b>")
                .append(TxntrendView())
                .append("<br><br>").toString();

        html = html.append(txheaderhtml);
        html = html.append(mHTMLFOOTER);
        return html.toString();
    }

    /**
     * Builds the table of records that pass the search filter, plus a totals row summed over only
     * those records.
     */
    public String TxntrendView(){
        StringBuilder displayhtml = new StringBuilder();
        StringBuilder tablehtml = new StringBuilder();


        float modeCollected= 0;
        float modeCost= 0;
        float modeDisc= 0;
        float modeGst= 0;
        float modeSubTotal= 0;



       for (LabStatResponse labStat : mLABResponse) {

            // Falls back to the raw doctor id, not upper-cased, when the id is null or has no
            // named doctor in PatientDb.
            String doctorname = labStat.getDocId();

            if (labStat.getDocId() != null) {
                Doctor doctor = PatientDb.getInstance().getDoctorById(labStat.getDocId());
                if ((doctor != null) && ((doctor.getName() != null))) {
                    doctorname = ((doctor.getName()).toUpperCase());
                }
            }

            //optional filtering based on doctor name and/or tests
            boolean addthis = true;
            // The filter is read from the search box at build time; a blank box keeps every
            // record.
            String filterString = mSearchText.getText().toString();
            if (!filterString.isEmpty()){
                // A record is kept if any comma-separated term, upper-cased, appears in the doctor
                // name or in the upper-cased test text. An empty term, as in "a,,b", makes the
                // empty-string test true, so every record is kept.
                String[] filters = filterString.split(",");
                addthis = false;
                for (String filter : filters) {
                    if (((doctorname != null) && (doctorname.contains(filter.toUpperCase()))) ||
                            ("".contains(filter.toUpperCase())) ||
                            ((labStat.getTest() != null) && (labStat.getTest().toString().toUpperCase().contains(filter.toUpperCase())) ))
                    {
                        addthis = true;
                        break;
                    }
                }
            }
            if (!addthis) continue;

            float labTotSubTotal = (float) 0.0;
            float modegstvalue = labStat.getGst();
            float modeDiscvalue = labStat.getDiscount();
            float modeCostvalue = labStat.getCost();

            // Example: cost 500, discount 50 and GST 45 give a subtotal of 500 - 50 + 45 = 495.
            labTotSubTotal =  modeCostvalue - modeDiscvalue +  modegstvalue;

            float collectedValue = labStat.getAmountReceived();

            tablehtml.append("<tr>");
            tablehtml.append("<td>" ).append(escapeHtml(doctorname)).append( "</td>");
            tablehtml.append("<td>" ).append(escapeHtml(labStat.getPatName())).append( "</td>");
            tablehtml.append("<td>" ).append(escapeHtml(labStat.getTest())).append( "</td>");
            tablehtml.append("<td>" ).append(String.format("%.2f", modeCostvalue)).append( "</td>");
            tablehtml.append("<td>" ).append(String.format("%.2f", modeDiscvalue)).append( "</td>");
            tablehtml.append("<td>" ).append(String.format("%.2f", modegstvalue)).append( "</td>");
            tablehtml.append("<td>" ).append(String.format("%.2f", labTotSubTotal)).append( "</td>");
            tablehtml.append("<td>" ).append(String.format("%.2f", collectedValue)).append( "</td>");
            modeSubTotal += labTotSubTotal;
            modeCost += labStat.getCost();
            modeGst += labStat.getGst();
            modeDisc += labStat.getDiscount();
            tablehtml.append("</tr>");
            modeCollected  += collectedValue;
        }

        // The red totals row comes directly under the column headings and above the detail rows.
        displayhtml.append("<table style=\"width:100%\">\n")
                .append("<tr>")
                .append("<th>Refered By</th>")
                .append("<th>Patient</th>")
                .append("<th>Tests</th>")
                .append("<th>Cost</th>")
                .append("<th>Discount</th>")
                .append("<th>GST</th>")
                .append("<th>SubTotal</th>")
                .append("<th>PAYMENT RECEIVED</th>")
                .append("</tr>")
                .append("<tr>")
                .append("<td></td>")
                .append("<td></td>")
                .append("<td></td>")
                .append("<td><font color=\"red\">" ).append( String.format("%.2f", modeCost)).append( "</font></td>")
                .append("<td><font color=\"red\">" ).append( String.format("%.2f", modeDisc)).append( "</font></td>")
                .append("<td><font color=\"red\">" ).append( String.format("%.2f", modeGst)).append( "</font></td>")
                .append("<td><font color=\"red\">" ).append( String.format("%.2f", modeSubTotal)).append( "</font></td>")
                .append("<td><font color=\"red\">" ).append( String.format("%.2f", modeCollected)).append( "</font></td>")
                .append("</tr>").toString();


        displayhtml.append( tablehtml.toString());
        displayhtml.append("</table>\n");
        return displayhtml.toString();
    }

    /**
     * A null value becomes the text "null" before HTML encoding, so missing names show as "null"
     * rather than failing.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Does nothing; new data is fetched only through refreshReportFromServer.
     */
    public void refresh() {
        return;
    }

}
