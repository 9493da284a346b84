/*
 * Fetches a date-ranged medicine summary from the server and shows it as an HTML table in a
 * WebView, with a search filter, zoom, reload and print. onCreateView sets the dates from one day
 * ago to now, wires the controls and starts the first request. A successful response is parsed
 * with Gson into mStockAvailLst, and loadPharmacyPage then posts a delayed render of webdata().
 * The dates, font size, header string and list are fields that these methods share. The progress
 * dialog opened by each request is closed when the page finishes loading, on error, or when the
 * response has no data array.
 */
package com.alvenix.admin.ReportSystem.Summary;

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
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmaStockAvailSummary;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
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

public class ReportOPDMedicineSummaryFragment extends Fragment {
    /**
     * Formats both the date buttons and the table caption as day/month/two-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private WebView mWebView;
    /**
     * Both values are sent with the request; the callbacks set the subtype back to the same value.
     */
    private String mReportType = "OPD_MEDICINE";
    private String mReportSubType = "OPD_MEDICINE";
    private String reportStatus = "ACTIVE";
    /**
     * The header is split so the font size can go between its two parts: mHTMLHeader0 ends with
     * "font-size:" and mHTMLHeader1 starts with "%", so a fontSize of 100 gives "font-size:100%".
     */
    private String mHTMLHeader,mHTMLFOOTER,mHTMLHeader0,mHTMLHeader1;
    private RelativeLayout mreloadRL;
    private Button reload;
    private EditText mSearchText;
    private int fontSize = 100;
    /**
     * Both dates are changed in place with setTime and never reassigned, so the request and the
     * caption always read the same objects.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    private static final int NUM_DAYS_SYNC = 1;
    /**
     * Stays null until the first response that contains a "data" array; each later response
     * replaces it.
     */
    List<PharmaStockAvailSummary> mStockAvailLst;

    public static ReportOPDMedicineSummaryFragment newInstance(String arg) {
        ReportOPDMedicineSummaryFragment fragment = new ReportOPDMedicineSummaryFragment();
        return fragment;
    }

    public void refresh(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with other reports, so the option, frequency, sort and filter
        // controls are hidden, and the search row with its reload button is shown.
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        view.findViewById(R.id.option).setVisibility(View.GONE);
        final Button from = (Button)view.findViewById(R.id.from);
        final Button to = (Button)view.findViewById(R.id.to);
        final ImageButton refresh = (ImageButton) view.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout) view.findViewById(R.id.reloadRL);
        reload = (Button) view.findViewById(R.id.reload);
        view.findViewById(R.id.frequencygrp).setVisibility(View.GONE);
        mSearchText = (EditText) view.findViewById(R.id.search);
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);
        // The CSS draws table borders and styles a custom FS element that wraps the body, so one
        // font-size percentage scales the whole report.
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
                "font-size:" ;
        mHTMLHeader1 = "%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>";
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1 ;
        mHTMLFOOTER =  "</FS></body></html>";

        // The from date defaults to the same time of day, one day before now.
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE, -1);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        mfromDate.setTime(fromc.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only year, month and day are replaced, so the time of day set when the
                        // Calendar was created is kept.
                        fromc.set(Calendar.YEAR,year);
                        fromc.set(Calendar.MONTH,month);
                        fromc.set(Calendar.DATE,dayOfMonth);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());

                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DATE)).show();
            }
        });

        // The to date defaults to the moment the view is created.
        final Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        toc.set(Calendar.YEAR,year);
                        toc.set(Calendar.MONTH,month);
                        toc.set(Calendar.DATE,dayOfMonth);
                        to.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());
                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DATE)).show();
            }
        });

        // The first fetch starts while the view is still being built.
        refreshReportFromServer();
        mWebView = (WebView) view.findViewById(R.id.details);
        // Closing the dialog here keeps the progress dialog on screen until the rendered HTML has
        // finished loading.
        mWebView.setWebViewClient(new WebViewClient() { //not let start default browser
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

        // Reload rebuilds the page from the list already held, without a new request, so edits to
        // the search text take effect.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadpage();
            }
        });


        view.findViewById(R.id.sortby).setVisibility(View.GONE);
        view.findViewById(R.id.filterBy).setVisibility(View.GONE);
        ImageButton print = (ImageButton) view.findViewById(R.id.print) ;
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerUtility();
            }
        });
        ImageButton zoomout = (ImageButton) view.findViewById(R.id.zoomout) ;
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the font percentage by 10 and redraws. There is no upper bound.
                fontSize = fontSize + 10;
                loadpage();
            }
        });

        ImageButton zoomin = (ImageButton) view.findViewById(R.id.zoomin) ;
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers the size by 10 only while it is above 10: starting at 100 it steps down
                // to 10 and stays there.
                if (fontSize > 10) fontSize = fontSize - 10;
                loadpage();
            }
        });

        return view;
    }

    void printerUtility(){
        // Prints freshly built HTML using the current filter and font size; with no data webdata
        // returns null rather than the blank page used on screen.
        new HTMLPrinter(getActivity()).print(webdata());
    }
    // Refresh report
    void refreshReportFromServer(){
        // The dialog is closed by onPageFinished after rendering, by onError, or when the response
        // has no "data" array.
        Utils.showProgressDialog(getActivity(),"Purchase Summary","Sync in Progress");
        // Sends the hospital id from LocalStorage, the current from/to Date objects, the report
        // type and subtype, and fixed strings as they stand.
        PharmaManager.getPharmaSummaryReport(LocalStorage.getInstance().getHospital().getHospId(),"ANY",reportStatus,mfromDate ,mtoDate ,mReportType,mReportSubType,"MONTHLY","NA",new IAsyncResponse(){
            @Override
            public void onResponse(Object obj) {
                mReportSubType = "OPD_MEDICINE";
                // The date pattern matches timestamps with a literal T and Z, for any date fields
                // Gson fills in PharmaStockAvailSummary.
                Gson mGson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();
                JSONObject jresp = (JSONObject)obj;
                LogUtils.d("Alex3", " JSON"+jresp.toString());
                JSONArray jdata = null;
                try {
                    // Without a "data" array the dialog is closed and the previous list and page
                    // are left unchanged.
                    jdata = jresp.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.dismissProgressDialog();
                    return;
                }
                LogUtils.d("Alex3"," JSON"+jdata.toString());
                // The TypeToken keeps the generic element type so that Gson builds
                // PharmaStockAvailSummary objects rather than maps.
                mStockAvailLst = mGson.fromJson(jdata.toString(), new TypeToken<List<PharmaStockAvailSummary>>(){}.getType());
                loadPharmacyPage();
            }

            @Override
            public void onError(int err,String msg) {
                mReportSubType = "OPD_MEDICINE";
                Utils.dismissProgressDialog();
            }
        });
    }
    void loadpage(){
        // Rebuilds the header with the current percentage; after one zoomout from 100 it holds
        // "font-size:110%".
        mHTMLHeader = mHTMLHeader0 + fontSize + mHTMLHeader1;
        loadPharmacyPage();
    }
    void loadPharmacyPage(){


        Handler handler = new Handler();
        // The Handler is bound to the calling thread's Looper, and the page is built 100 ms later,
        // so it uses the list, filter and header as they are at that moment.
        handler.postDelayed(new Runnable() {
            public void run() {
                String  html = webdata();
                // When there is no data a blank page is still loaded, so onPageFinished still
                // fires and closes the dialog.
                if((html == null)|| (html.isEmpty())){
                    html = ReportOPDMedicineSummaryFragment.this.mHTMLHeader + mHTMLFOOTER;
                }
                mWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
            }
        }, 100);
    }

    /**
     * The total and header go into hbuilder and the table into wbuilder, so the total, which is
     * known only after the loop, can appear above the table.
     */
    String webdata(){
        StringBuilder wbuilder = new StringBuilder();
        StringBuilder hbuilder = new StringBuilder();
        float val;
        float mrp;

        hbuilder.append(mHTMLHeader);
        wbuilder.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">OPD MEDCINES:"+Utils.sdfformat(sdf,mfromDate)+"-"+Utils.sdfformat(sdf,mtoDate)+"</b></font><br>"
        );
        wbuilder.append("<th>Dr.</th>\n");
        wbuilder.append("<th>Medicine</th>\n");
        wbuilder.append("<th>Pur Qty</th>\n");
        wbuilder.append("<th>MRP</th>\n");
        wbuilder.append("<th>Cost</th>\n");
        wbuilder.append("<th>MFR</th>\n");
        wbuilder.append("<th>Group</th>\n");
        val = 0;
        // The check comes after the caption and headers are appended, so with no data they are
        // thrown away and null is returned.
        if((mStockAvailLst == null)||(mStockAvailLst.size() ==0 )){
            return null;
        }
        for (PharmaStockAvailSummary item : mStockAvailLst) {
            // Looks up each row's medicine in the local PharmaDb; cost is purchase quantity times
            // MRP, so 3 at 12.50 gives 37.50.
            PharmacyMedicine med = PharmaDb.getInstance().getPharmaMedicine(item.getMed());
            String mgroup=null;
            String mMfr=null;
            float pval = 0;
            mrp = 0;
            if(med != null) {
                mrp = med.getMrp();
                pval = item.getPqty() * mrp;
                mgroup = med.getGroupName();
                mMfr = med.getManufacturer();
                if (mgroup == null) mgroup = "N/A";
                if (mMfr == null) mMfr = "N/A";
            }else{
                // When the medicine is not found, MRP and cost stay 0 and group and manufacturer
                // are blank, which adds nothing to the total.
                mgroup = "";
                mMfr = "";
                LogUtils.d("Alex443","No medicine "+item.getMed()+" found in DB");
            }

            // The search text is a comma-separated list of terms, matched case-insensitively as
            // substrings of the medicine name, group or manufacturer, and any one match keeps the
            // row. Terms are not trimmed, so "a, b" looks for " b"; an empty term, as in "a,,b",
            // matches every row.
            final String filtermed = mSearchText.getText().toString();
            if(!filtermed.isEmpty()){
                boolean found = false;
                final String[] filterlst = filtermed.split(",");
                for(String filtmed : filterlst){
                    if((((item.getMed().trim() != null) && item.getMed().trim().toUpperCase().contains(filtmed.toUpperCase())) ||
                            (mgroup.toUpperCase().contains(filtmed.toUpperCase()))||
                            (mMfr.toUpperCase().contains(filtmed.toUpperCase())))){
                        found = true;
                        break;
                    }

                }
                // Rows that are filtered out are skipped and are also left out of the total.
                if (!found) continue;

            }

            wbuilder.append("<tr>");
            wbuilder.append("<td>"+item.getDocId()+"</td> \n");
            wbuilder.append("<td>"+item.getMed()+"</td> \n");
            wbuilder.append("<td>"+item.getPqty()+"</td> \n");
            // MRP and cost are written with two decimals in the default locale.
            wbuilder.append("<td>"+String.format("%.2f" ,mrp)+"</td> \n");
            wbuilder.append("<td>"+String.format("%.2f" ,pval)+"</td> \n");
            wbuilder.append("<td>"+mMfr+"</td> \n");
            wbuilder.append("<td>"+mgroup+"</td> \n");

            val = pval + val;
            wbuilder.append("</tr>");

        }
        wbuilder.append("</table><br>\n");
        // The total is the raw float sum of the rows shown, without two-decimal formatting, and is
        // placed before the table.
        hbuilder.append("<b><font color=\"red\">Total Amount:"+val+"</b></font><br>");
        hbuilder.append(wbuilder.toString());
        hbuilder.append(mHTMLFOOTER);

        return hbuilder.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
