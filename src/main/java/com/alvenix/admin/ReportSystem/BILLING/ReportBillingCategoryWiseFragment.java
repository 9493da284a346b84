/*
 * Fetches the billing data for one chosen date, flattens every item of every bill into a
 * CategoryWise row, and renders those rows as an HTML table in a WebView, with zoom and print.
 * refreshReportFromServer calls IP_GetBillingDataForADay and rebuilds mBillingCategoryWise from
 * its answer. loadpage and loadLabPage turn the cached rows into HTML through webdataforLab and
 * prepareData. The status filter and the search text are applied only at render time, so changing
 * them needs a re-render and not a new fetch. mHTMLHeader carries the current font size and must
 * be rebuilt by loadpage after fontSize changes.
 */
package com.alvenix.admin.ReportSystem.BILLING;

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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.BillingSystem.HospBilling;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBillingCategoryWiseFragment extends Fragment {

    /**
     * Display format for the date button and the date column, e.g. "05/03/24".
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

    /**
     * Flattened rows cleared and rebuilt on each successful fetch; prepareData reads them on every
     * render.
     */
    private List<CategoryWise> mBillingCategoryWise = new ArrayList<>();

    private List<HospBilling> mBillingResponse;

    private EditText mSearchText;

    private WebView mWebView;
    /**
     * The header is split around the font size: mHTMLHeader0 + fontSize + mHTMLHeader1 yields a
     * rule such as "font-size:110%" for the FS element that wraps the body.
     */
    private String mHTMLHeader0, mHTMLHeader1, mHTMLHeader, mHTMLFOOTER;
    /**
     * Percentage font size, changed in steps of 10 by the zoom buttons.
     */
    private int fontSize = 110;
    private RelativeLayout mreloadRL;
    private Button reload;
    /**
     * Date sent to the server as both the from and the to bound of the request.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();

    /**
     * Number of days subtracted from today for the default date, so with 0 the report opens on
     * today.
     */
    private static final int NUM_DAYS_SYNC = 0;
    /**
     * Only rows whose status string equals this value exactly are rendered; reportypeUtility sets
     * it to ACTIVE or DELETED.
     */
    private String mReportStatusFilter = "ACTIVE";

    public static ReportBillingCategoryWiseFragment newInstance(String param1) {
        ReportBillingCategoryWiseFragment fragment = new ReportBillingCategoryWiseFragment();
        return fragment;
    }

    public ReportBillingCategoryWiseFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The to, option and sort buttons are hidden below, so the screen offers a single date.
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        Button option = v.findViewById(R.id.option);

        Button from = v.findViewById(R.id.from);
        Button to = v.findViewById(R.id.to);
        ImageButton refresh = v.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout)v.findViewById(R.id.reloadRL);
        reload = (Button)v.findViewById(R.id.reload);
        mSearchText = v.findViewById(R.id.search);
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

        mHTMLHeader0 ="<!DOCTYPE html>\n" +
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
        mHTMLHeader1 = "%; ;\n"+
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>";
        mHTMLHeader =  mHTMLHeader0+fontSize+mHTMLHeader1;
        mHTMLFOOTER = "</FS></body></html>";

        final Calendar fromCalendar = Calendar.getInstance();
        // With NUM_DAYS_SYNC at 0 this leaves the current date and time unchanged.
        fromCalendar.add(Calendar.DATE, -1 * NUM_DAYS_SYNC);

        from.setText(Utils.sdfformat(sdf, fromCalendar.getTime()));
        mfromDate.setTime(fromCalendar.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Picking a date only updates the button text and mfromDate; the refresh button
                // has to be pressed to fetch data for the new date.
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {


                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only the year, month and day are replaced, so mfromDate keeps the time
                        // of day at which the view was created, and that time goes into the
                        // request.
                        fromCalendar.set(Calendar.YEAR, year);
                        fromCalendar.set(Calendar.MONTH, monthOfYear);
                        fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        from.setText(Utils.sdfformat(sdf, fromCalendar.getTime()));
                        mfromDate.setTime(fromCalendar.getTime().getTime());
                    }

                }
                        , fromCalendar
                        .get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH),
                        fromCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        final Calendar toCalendar = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toCalendar.getTime()));
        to.setVisibility(View.GONE);
        option.setVisibility(View.GONE);

        // Initial fetch for the default date.
        refreshReportFromServer();
        mWebView = (WebView)v.findViewById(R.id.details);
        // Closes the progress dialog that loadLabPage opens before each render.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshReportFromServer();
            }
        });
        // Re-renders from the cached rows so that new search text takes effect without a network
        // call.
        reload.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadpage();
            }
        });
        Button Sortby = (Button) v.findViewById(R.id.sortby);
        Sortby.setVisibility(View.GONE);
        Button filterBY = (Button) v.findViewById(R.id.filterBy);
        filterBY.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reportypeUtility();
            }

        });

        ImageButton print = (ImageButton) v.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                printerUtility();
            }

        });
        // The button with id zoomout enlarges the text by 10 points, e.g. from 110% to 120%, and
        // rebuilds the header through loadpage.
        ImageButton zoomin = (ImageButton)v.findViewById(R.id.zoomout);
        zoomin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fontSize = fontSize + 10;
                loadpage();
            }

        });

        ImageButton zoomout = (ImageButton)v.findViewById(R.id.zoomin);
        zoomout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The size never drops below 10%: from 20 it goes to 10, and at 10 it stays.
                if (fontSize > 10) fontSize = fontSize - 10;
                loadpage();
            }

        });
        return v;
    }


    /**
     * Offers the two status values; the chosen string becomes the filter and the page is
     * re-rendered from the cache.
     */
    void reportypeUtility(){
        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(
                        getActivity(),
                        android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("ACTIVE");
        arrayAdapter.add("DELETED");

        AlertListDialog.show(getActivity(), "Report Type", arrayAdapter,
                new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        mReportStatusFilter = item;
                        loadpage();
                    }
                });

    }

    /**
     * Prints the same HTML that is shown on screen, including the current font size held in
     * mHTMLHeader.
     */
    void printerUtility() {

        HTMLPrinter hTMLPrinter = new HTMLPrinter(getActivity());
        hTMLPrinter.print(webdataforLab());
    }
    /**
     * Requests bills for the "ANY" beneficiary on mfromDate; the date format given to Gson matches
     * the one used for the request parameters.
     */
    void refreshReportFromServer() {
                IP_GetBillingDataForADay("ANY", mfromDate, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        JSONArray billingDataJson = (JSONArray) response;
                        // A null array comes from the JSON parse failure path of
                        // IP_GetBillingDataForADay; the previous rows are kept.
                        if (billingDataJson == null) {
                            Utils.dismissProgressDialog();
                            return;
                        }
                        mBillingResponse = gson.fromJson(billingDataJson.toString(), new TypeToken<List<HospBilling>>() {
                        }.getType());

                        // Cleared before rebuilding so that repeated refreshes do not duplicate
                        // rows.
                        mBillingCategoryWise.clear();
                        for (HospBilling bill : mBillingResponse){
                            // one report row per bill item
                            for(HospBilling.HospBillItem itm:bill.getItems()){
                                CategoryWise item = new CategoryWise();
                                item.billType = itm.getBillType();
                                item.date = bill.getLogTime();
                                // Round-off is counted as discount, and payment is cost minus that
                                // discount plus GST; e.g. cost 1000, discount 50, round-off 0.5
                                // and GST 90 give discount 50.5 and payment 1039.5.
                                item.discount = itm.getDiscount()+itm.getRoundOff();
                                item.payment = itm.getCost()-item.discount+itm.getGst();
                                item.doctor = bill.getBillingBeneficiary();
                                // Every item takes its bill's status, so the status filter keeps
                                // or drops a whole bill's items together.
                                item.status = bill.getReportStatus();
                                item.gst = itm.getGst();
                                mBillingCategoryWise.add(item);
                            }
                        }

                        // Renders with the existing header; the font size is not rebuilt here.
                        loadLabPage();
                    }
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Utils.dismissProgressDialog();
                    }
                });

    }
    /**
     * Rebuilds the header with the current fontSize before rendering, which is needed after a
     * zoom.
     */
    void loadpage() {
        mHTMLHeader =  mHTMLHeader0+fontSize+mHTMLHeader1;
        loadLabPage();
    }

    /**
     * Shows the progress dialog and builds the HTML 100 ms later on the calling thread's handler;
     * onPageFinished dismisses the dialog.
     */
    void loadLabPage() {
        Utils.showProgressDialog(getActivity(), "Loading..",
                " please wait");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                String htmlString = webdataforLab();
                // With no cached rows webdataforLab returns "", so an empty page of header and
                // footer is loaded instead, and its completion still closes the dialog.
                if(htmlString == null || htmlString.isEmpty()) {
                    htmlString = mHTMLHeader+mHTMLFOOTER;
                }

                mWebView.loadDataWithBaseURL("", htmlString, "text/html","UTF-8", null);
            }
        }, 100);
    }

    /**
     * Returns "" only when no rows were fetched at all; if the filters exclude every row, a table
     * with zero totals is still produced.
     */
    String webdataforLab() {
        StringBuilder sDataBuilder  = new StringBuilder();
        StringBuilder sTemp = new StringBuilder();
        StringBuilder sHTML = sDataBuilder.append(mHTMLHeader);
        if( mBillingCategoryWise == null || mBillingCategoryWise.size() == 0 ) {
            LogUtils.d("Avery7", "Ledger List empty");
            return "";
        }
        // The caption text is followed directly by the table that prepareData builds.
        sHTML = sHTML.append(sTemp.append("<table style=\"width:100%\">\n" +
                "  <caption><b>DAILY BILLING REPORT </b>"+prepareData()).toString()+"<br><br>");
        sHTML.append(mHTMLFOOTER);
        return sHTML.toString();
    }

    /**
     * Detail rows are collected in their own builder while the totals are summed, so the totals
     * row can be written above them.
     */
    public String prepareData() {
        StringBuilder table = new StringBuilder();
        StringBuilder data = new StringBuilder();
        float total_gst=0, total_discount=0, payment=0;
        boolean match;
        for (CategoryWise b : mBillingCategoryWise) {
            if (!mReportStatusFilter.equals(b.status))
                continue;
            match = false;
            // The name is looked up before searching because it is used both for matching and for
            // display.
            String dName = getDocName(b.doctor);
            String search = mSearchText.getText().toString();
            // comma separated keys, matched against doctor name or category
            if (!search.isEmpty()){
                // Keys are split on commas and are not trimmed, so "ortho, smith" yields " SMITH"
                // with a leading space. A row passes if any key appears in its uppercased category
                // or in its doctor name. An empty key, as in "a,,b", is contained in every
                // non-null name or category.
                for(String key:search.split(",")){
                    if((dName != null && dName.contains(key.toUpperCase()))||
                            ( b.billType != null && b.billType.toString().toUpperCase().contains(key.toUpperCase()))) {
                        match = true;
                        break;
                    }
                }
                if (!match)
                    continue;
            }

            // Totals add up only the rows that passed both the status filter and the search
            // filter.
            payment += b.payment;
            total_gst += b.gst;
            total_discount += b.discount;
            data.append("<tr>");
            data.append("<td>"+Utils.sdfformat(sdf,b.date)+"</td> \n");
            data.append("<td>"+dName+"</td>");
            data.append("<td>"+b.billType+"</td>");
            data.append("<td>"+String.format("%.2f",b.payment)+"</td>");
            data.append("<td>"+String.format("%.2f",b.discount)+"</td>");
            data.append("<td>"+String.format("%.2f",b.gst)+"</td>");
            data.append("</tr>");
        }
        // Six columns; the red totals row sits under Payment, Discount and GST.
        table.append("<table style=\"width:100%\">\n");
        table.append("<tr>");
        table.append("<th>Date</th>");
        table.append("<th>Doctor</th>");
        table.append("<th>Category</th>");
        table.append("<th>Payment</th>");
        table.append("<th>Discount</th>");
        table.append("<th>GST</th>");

        table.append("</tr>");
        table.append("<tr>");
        table.append("<td></td>");
        table.append("<td></td>");
        table.append("<td></td>");
        table.append("<td><font color=\"red\">"+String.format("%.2f",payment)+"</font></td>");
        table.append("<td><font color=\"red\">"+String.format("%.2f",total_discount)+"</font></td>");
        table.append("<td><font color=\"red\">"+String.format("%.2f",total_gst)+"</font></td>");
        table.append("</tr>");
        // Detail rows come after the totals row.
        table.append(data);
        table.append("</table>\n");
        return table.toString();

    }

    public void refresh() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds the query from the stored hospital id, the beneficiary and the same instant for from
     * and to. The 'Z' is a quoted literal, so the time is formatted in the device's zone. The
     * method returns true in every case.
     */
    boolean  IP_GetBillingDataForADay(final String beneficiary, Date date, final IAsyncResponse callback){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams url = NetworkConstants.urlMap.get(NetworkConstants.GET_IP_BILLING_URL);
        String requestUrl;
        requestUrl = "?hospId="+LocalStorage.getInstance().getHospital().getHospId();
        requestUrl += "&billingBeneficiary="+beneficiary;
        requestUrl += "&from="+Utils.sdfformat(sdf,date);
        requestUrl += "&to="+Utils.sdfformat(sdf,date);

        LogUtils.d("Avery33", "request :" + url.url + requestUrl);
        networkManager.request(url.url + requestUrl, url.method, null, null, url.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("Avery33", "On Success :" + response.toString());
                try {
                    int status = response.getInt("status");
                    LogUtils.d("Avery33", "On Success status :" + status);
                    // A status other than 200 calls neither callback method.
                    if (status == 200) {
                        JSONArray billingData = response.getJSONArray("data");
                        LogUtils.d("Avery33","JSON :"+billingData.toString());
                        if(callback != null)
                            callback.onResponse(billingData);
                        return;
                    }
                }catch (JSONException e) {
                    LogUtils.d("Avery33", "On exception error status :" + e.toString());
                    e.printStackTrace();
                    // On a parse failure a null array is passed, which refreshReportFromServer
                    // treats as no data.
                    callback.onResponse(null);
                }
                LogUtils.d("Avery33", "On success but throwing exception :");
            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                LogUtils.d("Avery33", "On error :"+errorMessage);
                // Network errors are forwarded as they are; refreshReportFromServer only closes
                // the dialog.
                callback.onError(errorCode,errorMessage);
            }
        });

        return true;
    }
    /**
     * Returns the doctor's name in upper case when the local database knows the id, so it can
     * match the uppercased search keys; otherwise it returns the id itself, or null for a null id.
     */
    String getDocName(String dId) {
        String docNmae = dId;
        if(dId != null) {
            Doctor d = PatientDb.getInstance().getDoctorById(dId);
            if(d != null && d.getName() != null)
            docNmae = d.getName().toUpperCase();
        }
        return docNmae;

    }
}
