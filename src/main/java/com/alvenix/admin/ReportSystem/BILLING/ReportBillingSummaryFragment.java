/*
 * Fetches a billing summary for a date range from the server and shows it as an HTML table in a
 * WebView, with a text filter, zoom and printing. onCreateView sets up the date buttons, with a
 * default range of yesterday to now, and starts the first fetch. getBillingSummaryFromServer
 * parses the response into mBills, loadpage asks webdata for the HTML and loads it into the
 * WebView, and printerUtility prints the same HTML. The date pickers change mfromDate and mtoDate
 * in place, and the zoom buttons change fontSize; both are read on the next fetch or render.
 * Doctor names are resolved through a per-fragment cache that is filled as rows are rendered or
 * filtered.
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
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBillingSummaryFragment extends Fragment {

    private WebView mWebView;
    /**
     * The dd/MM/yy format is used for the date button labels, the report caption and the Date
     * column; sdfmonth gives the Billing Month column.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private SimpleDateFormat sdfmonth = new SimpleDateFormat("MM/yy");
    /**
     * The page header is kept in two halves so the current fontSize can go between them:
     * mHTMLHeader0 ends with "font-size:" and mHTMLHeader1 begins with "%".
     */
    private String mHTMLHeader0,mHTMLHeader1 ;
    private String mHTMLHeader,mHTMLFOOTER ;
    private Button reload;
    private int fontSize=100;
    private EditText mSearchText;
    /**
     * Both dates are changed with setTime rather than replaced, so the same Date objects are used
     * by the query, the caption and the pickers.
     */
    private Date mfromDate =new Date();
    private Date mtoDate =new Date();
    /**
     * These query values are sent as they are; none is assigned anywhere else in this class.
     */
    private String mDocId="ANY";
    private String mModule="ANY";
    private String mSstatus="ACTIVE";
    /**
     * Stays null until the first successful response; while it is null or empty, webdata returns
     * null and loadpage shows an empty page.
     */
    List<billingResponse> mBills ;
    /**
     * Caches staff id to display name so that the staff and doctor lists are not scanned for every
     * row.
     */
    private HashMap<String,String> doctorHasp = new HashMap<>();

    private RelativeLayout mreloadRL;
    /**
     * Gson fills this class by field name, so each field name must match a key in the server's
     * JSON objects; date is parsed with the pattern set in onSuccess.
     */
    class billingResponse{
        String billingBeneficiary;
        int count;
        Date date;
        String module;
        float netTotalPaymentReceived;
        float totalCost;
        float totalDiscount;
    }

    /**
     * The number of days subtracted from now to get the default "from" date.
     */
    private static final int NUM_DAYS_SYNC = 1;

    public static ReportBillingSummaryFragment newInstance(String docId) {
        ReportBillingSummaryFragment fragment = new ReportBillingSummaryFragment();
        return fragment;
    }

    public ReportBillingSummaryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container,
                false);
        layout.findViewById(R.id.option).setVisibility(View.GONE);
        final Button from=(Button) layout.findViewById(R.id.from);
        final Button to=(Button) layout.findViewById(R.id.to);
        final ImageButton refreshButton = (ImageButton) layout.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout) layout.findViewById(R.id.reloadRL);
        reload=(Button) layout.findViewById(R.id.reload);
        layout.findViewById(R.id.frequencygrp).setVisibility(View.GONE);
        mSearchText= (EditText) layout.findViewById(R.id.search);
        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

        // The CSS styles the custom FS element that wraps the body, so a single font-size
        // percentage scales the whole report; with fontSize 100 the rule becomes "font-size:100%;
        // ;".
        mHTMLHeader0="<!DOCTYPE html>\n" +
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

        mHTMLHeader1="%; ;\n" +
                "}</style>\n" +
                "</head>\n" +
                "<body><FS>";

        mHTMLHeader=mHTMLHeader0 + fontSize +mHTMLHeader1;

        mHTMLFOOTER="</FS></body></html>";

        // The default "from" value is now minus NUM_DAYS_SYNC days and keeps the current time of
        // day.
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE, -NUM_DAYS_SYNC);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        mfromDate.setTime(fromc.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on fromc's current date. onDateSet changes only the year, month
                // and day, so the time of day set when fromc was created is kept.
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        fromc.set(Calendar.YEAR, i);
                        fromc.set(Calendar.MONTH, i1);
                        fromc.set(Calendar.DAY_OF_MONTH, i2);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        // The default "to" value is the current moment.
        final Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        toc.set(Calendar.YEAR, i);
                        toc.set(Calendar.MONTH, i1);
                        toc.set(Calendar.DAY_OF_MONTH, i2);
                        to.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());
                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DAY_OF_MONTH)).show();

            }
        });
        refreshReportFromServer();
        mWebView = (WebView) layout.findViewById(R.id.details);
        // The progress dialog shown during a fetch is dismissed once the page finishes loading, as
        // well as in loadpage.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });


        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshReportFromServer();
            }
        });

        // Rebuilds the page from the mBills already held, without a network call, so edits to the
        // search text take effect.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadpage();
            }
        });


        layout.findViewById(R.id.sortby).setVisibility(View.GONE);
        layout.findViewById(R.id.filterBy).setVisibility(View.GONE);
        ImageButton printButton = (ImageButton) layout.findViewById(R.id.print);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printerUtility();
            }
        });
        // Adds 10 percentage points per tap; for example, 100 becomes 110 and the page is rebuilt.
        ImageButton zoomout = (ImageButton) layout.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fontSize=fontSize+10;
                loadpage();

            }
        });

        ImageButton zoomin = (ImageButton) layout.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subtracts 10 only while fontSize is above 10, so the smallest value reached from
                // the default of 100 is 10.
                if (fontSize > 10) fontSize=fontSize-10;
                loadpage();

            }
        });


        return layout;
    }


    /**
     * Prints the same HTML that webdata builds for the WebView, using the current filter and font
     * size.
     */
    void printerUtility(){
        HTMLPrinter html= new HTMLPrinter(getActivity());
        html.print(webdata());
    }

    void refreshReportFromServer(){
        // Uses the current date range and the filter fields held by the fragment.
        getBillingSummaryFromServer(mDocId,mfromDate,mtoDate,mModule,mSstatus);
    }

    void getBillingSummaryFromServer(String billingBeneId, Date from, Date to,String module, String status){
        // No time zone is set, so dates are formatted in the device's default zone, and the
        // trailing Z is a literal character.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        String hospId=LocalStorage.getInstance().getHospital().getHospId();
        Utils.showProgressDialog(getActivity(),"Biiling Summary","Sync in Progress");


        NetworkManager networkManager = NetworkManager.getInstance();
        // Values are joined into the query string as they are, for example
        // "?hospId=H1&billingBeneficiary=ANY&from=...&to=...&module=ANY&status=ACTIVE".
        String urlParams="?hospId="+hospId+"&billingBeneficiary="+billingBeneId+"&from="+ Utils.sdfformat(serverFormat, from)+"&to="+Utils.sdfformat(serverFormat,to)+"&module="+module+"&status="+status;
        // The URL, HTTP method and request tag all come from the constants table entry for
        // GET_BILLING_SUMMARY.
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.GET_BILLING_SUMMARY);
        LogUtils.d("Tomz",urlParam.url+urlParams);
        networkManager.request(urlParam.url + urlParams, urlParam.method, null, null, urlParam.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                // Parses date strings with the same pattern that the request used to send its
                // dates.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                JSONArray data=null;
                LogUtils.d("Tom3", " JSON"+responseJson.toString());
                // If the response has no "data" array, the dialog is dismissed and mBills keeps
                // its earlier contents.
                try {
                    data = responseJson.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.dismissProgressDialog();
                    return;
                }
                // Replaces the whole list of bills, then renders it.
                mBills= gson.fromJson(data.toString(), new TypeToken<List<billingResponse>>(){}.getType());
                loadpage();

            }

            @Override
            public void onError(int errorCode, String response) {

            }
        });
    }

    void loadpage(){
        // The header is rebuilt here so that a changed fontSize takes effect on every render.
        mHTMLHeader=mHTMLHeader0 + fontSize +mHTMLHeader1;
        Handler handler = new Handler();
        // Builds and loads the page 100 ms later through a Handler on the calling thread's looper.
        // An empty result still loads a header and footer, which clears any earlier table.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String mpdfhtml= webdata();
                if(mpdfhtml == null || mpdfhtml.isEmpty())
                    mpdfhtml=mHTMLHeader+mHTMLFOOTER;
                mWebView.loadDataWithBaseURL("", mpdfhtml, "text/html", "UTF-8", null);
                Utils.dismissProgressDialog();
            }
        },100);
    }

    /**
     * Builds the table in two parts: top holds the caption, the column headers and later the
     * totals row, and stringBuilder holds the detail rows. The rows are added after the totals, so
     * the totals appear first. If every bill is filtered out, the result is still a table, with
     * zero totals.
     */
    String webdata() {
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder bottom = new StringBuilder();
        StringBuilder top = new StringBuilder();
        top.append(mHTMLHeader);
        bottom.append(mHTMLFOOTER);
        top.append("<table style=\"width:100%\">\n");
        top.append("  <caption><b><font  size=2 color=\"blue\">"+"Billing Report:"+Utils.sdfformat(sdf,mfromDate)+"-"+Utils.sdfformat(sdf,mtoDate)+"</b></font><br>");
        top.append("<th>Billing Month</th>\n");
        top.append("<th>Date</th>\n");
        top.append("<th>Module</th>\n");
        top.append("<th>Refered By</th>\n");
        top.append("<th>Cost</th>\n");
        top.append("<th>Discount</th>\n");
        top.append("<th>Payment Received</th>\n");
        top.append("<th>Count</th>\n");

        if(mBills == null || mBills.size()==0){
            return null;
        }

        float tcost=0;
        float tdis=0;
        float tpay=0;
        float tcount=0;
        String search ;
        for(billingResponse bill: mBills){
            {
                // comma separated terms, matched against doctor name or module
                boolean matched =false;
                search=mSearchText.getText().toString();
                if(!search.isEmpty()){
                    // The terms are not trimmed, so "ram, lab" searches for "RAM" and " LAB", with
                    // its leading space. A bill is kept if any term matches, and all bills are
                    // kept when the search text is empty.
                    String[] pstrs = search.split(",");
                    for (String pstr :pstrs) {
                        // Matching is a case-insensitive substring test on the resolved doctor
                        // name or the module, and it fills the name cache as a side effect.
                        if( (bill.billingBeneficiary!= null && getDoctorName(bill.billingBeneficiary).trim().toUpperCase().contains(pstr.toUpperCase())) || (bill.module!= null && bill.module.trim().toUpperCase().contains(pstr.toUpperCase()))){
                             matched=true;
                            break;
                        }
                    }
                    if(!matched){
                        continue;
                    }
                }
            }

            stringBuilder.append("<tr>");
            // The same bill date fills two columns: "MM/yy" for the month and "dd/MM/yy" for the
            // day.
            stringBuilder.append("<td>"+Utils.sdfformat(sdfmonth,bill.date)+"</td> \n");
            stringBuilder.append("<td>"+Utils.sdfformat(sdf,bill.date)+"</td> \n");
            stringBuilder.append("<td>"+bill.module+"</td> \n");
            stringBuilder.append("<td>"+getDoctorName(bill.billingBeneficiary)+"</td> \n");
            // The money columns use two decimals in the default locale, so the decimal separator
            // can differ by device.
            stringBuilder.append("<td>"+String.format("%.2f",bill.totalCost)+"</td> \n");
            stringBuilder.append("<td>"+String.format("%.2f",bill.totalDiscount)+"</td> \n");
            stringBuilder.append("<td>"+String.format("%.2f",bill.netTotalPaymentReceived)+"</td> \n");
            stringBuilder.append("<td>"+bill.count+"</td> \n");
            // The totals add up only the rows that passed the filter, and they are summed as
            // floats.
            tcost=tcost+bill.totalCost;
            tdis=tdis+bill.totalDiscount;
            tpay=tpay +bill.netTotalPaymentReceived;
            stringBuilder.append("</tr>");
            tcount=tcount+bill.count;
        }



        // Closes the table that was opened in top, so the detail rows must be added after the
        // totals row.
        stringBuilder.append("</table><br>\n");
        // totals row goes right after the table headers, before the detail rows
        top.append("<tr>");
        // The three empty cells put TOTAL under the Refered By column and each sum under its own
        // column.
        top.append("<td></td> \n");
        top.append("<td></td> \n");
        top.append("<td></td> \n");
        top.append("<td>TOTAL</td> \n");
        top.append("<td>"+String.format("%.2f",tcost)+"</td> \n");
        top.append("<td>"+String.format("%.2f",tdis)+"</td> \n");
        top.append("<td>"+String.format("%.2f",tpay)+"</td> \n");
        top.append("<td>"+tcount+"</td> \n");

        top.append("</tr>");
        // The final order is header, caption, column headers, totals, detail rows, then footer.
        top.append(stringBuilder.toString());
        top.append(bottom);

        return top.toString();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {
    }

    /**
     * Looks in the cache first. On a miss it resolves the id through getDocById and stores the
     * result, which may be the id itself when no staff member matches.
     */
    String getDoctorName(String docId){
        String docName = doctorHasp.get(docId);
        if(docName==null){
            docName=getDocById(docId);
            doctorHasp.put(docId,docName);
        }
        return docName;
    }


    /**
     * Searches the hospital staff list first and returns the first staff name whose id matches. If
     * none matches, it calls Utils.getDocList and then searches the doctors list. It returns the
     * original id when neither list has a match.
     */
    String getDocById(String id){
        {
            List<Hospital.Staff> staffs = PatientDb.getInstance().getHospStaffs("");
            Iterator<Hospital.Staff> iterator = staffs.iterator();
            while (iterator.hasNext()) {
                Hospital.Staff staff = iterator.next();
                if(staff.getStaffId().equals(id))
                    return staff.getStaffName();
            }}{
            // Utils.getDocList is called before the doctors list is read from PatientDb.
            Utils.getDocList("");
            List<Hospital.Staff> docs = PatientDb.getInstance().getDoctors("");
            Iterator<Hospital.Staff> iterator = docs.iterator();
            while (iterator.hasNext()) {
                Hospital.Staff staff = iterator.next();
                if(staff.getStaffId().equals(id)) {
                    id = staff.getStaffName();
                    break;
                }
            }}
        return id;
    }
}
