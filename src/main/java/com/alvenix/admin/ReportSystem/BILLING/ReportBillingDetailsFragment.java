/*
 * Shows one day's billing report in a WebView. It fetches that day's bills from the server, keeps
 * them in memory, and renders them as an HTML table that can be filtered, searched, zoomed and
 * printed. refreshReportFromServer calls IP_GetBillingDataForADay, whose callback parses the JSON
 * array with Gson into mBillingResponse and then calls loadLabPage. loadLabPage shows a progress
 * dialog and builds the HTML through webdataforLab and prepareData on a delayed Handler post; the
 * WebView client dismisses the dialog when the page finishes. Status filter, search text and font
 * size are read only at render time, so changing them needs just loadpage, not a new fetch.
 */
package com.alvenix.admin.ReportSystem.BILLING;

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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBillingDetailsFragment extends Fragment {
    public void refresh() {
    }
    private WebView mWebView;
    private EditText mSearchText;
    private RelativeLayout mreloadRL;
    private Button reload;
    /**
     * Formats only the date button labels; the server request uses its own ISO-style pattern.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Percentage spliced into the FS rule of the HTML header; the zoom buttons change it in steps
     * of 10, with a floor of 10.
     */
    private int fontSize=110;
    /**
     * Last successful server result. Every re-render reads it, so filtering and zooming work
     * offline until the next refresh replaces it.
     */
    private List<HospBilling> mBillingResponse;
    /**
     * Mutated in place with setTime rather than reassigned, and sent as the request date on each
     * refresh.
     */
    private Date mfromDate=new Date();
    private Date mtoDate=new Date();
    /**
     * Number of days before today that the from-date starts at; with 0 the report opens on today.
     */
    private static final  int NUM_DAYS_SYNC=0;
    /**
     * Must exactly equal a bill's report status for the row to show; the filter dialog sets it to
     * ACTIVE or DELETED.
     */
    private String mReportStatusFilter="ACTIVE";
    public static ReportBillingDetailsFragment newInstance(String text)
    {
        ReportBillingDetailsFragment f = new ReportBillingDetailsFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    // The header is split around the font size so it can be rebuilt on zoom.
    private String mHTMLHeader0;
    private String mHTMLHeader1;
    private String mHTMLHeader;
    private String mHTMLFOOTER;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        FrameLayout rootView = (FrameLayout) inflater.inflate(
                R.layout.fragment_pharma_report, container, false);

        Button options = rootView.findViewById(R.id.option);
        final Button fromdate = rootView.findViewById(R.id.from);
        final Button todate = rootView.findViewById(R.id.to);
        ImageButton refresh = rootView.findViewById(R.id.refresh);
        mreloadRL=rootView.findViewById(R.id.reloadRL);
        reload=rootView.findViewById(R.id.reload);
        mSearchText=rootView.findViewById(R.id.search);

        mreloadRL.setVisibility(View.VISIBLE);
        mSearchText.setVisibility(View.VISIBLE);
        reload.setVisibility(View.VISIBLE);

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
        // Completes the rule as "font-size:110%; ;" for the default size and opens the FS element
        // that the footer closes.
        mHTMLHeader1= "%; ;\n" + "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>";

        mHTMLHeader=mHTMLHeader0+fontSize+mHTMLHeader1;
        mHTMLFOOTER="</FS></body></html>";

        // Kept final and shared with the date listener, so each pick starts the dialog on the last
        // chosen date while keeping the current time of day.
        final Calendar cfrom = Calendar.getInstance();
        cfrom.add(Calendar.DATE, -NUM_DAYS_SYNC);
        fromdate.setText(Utils.sdfformat(sdf, cfrom.getTime()));
        mfromDate.setTime(cfrom.getTime().getTime());
        fromdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        cfrom.set(Calendar.YEAR, year);
                        cfrom.set(Calendar.MONTH, monthOfYear);
                        cfrom.set(Calendar.DATE, dayOfMonth);
                        fromdate.setText(Utils.sdfformat(sdf, cfrom.getTime()));
                        // Changing the date does not refetch; the refresh button must be pressed
                        // to load the new day.
                        mfromDate.setTime(cfrom.getTime().getTime());
                    }
                }, cfrom.get(Calendar.YEAR), cfrom.get(Calendar.MONTH),
                        cfrom.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        final Calendar cto = Calendar.getInstance();
        todate.setText(Utils.sdfformat(sdf, cto.getTime()));
        todate.setVisibility(View.GONE);
        options.setVisibility(View.GONE);
        // Starts the fetch as soon as the view is built; the response arrives asynchronously and
        // renders through loadLabPage.
        refreshReportFromServer();
        mWebView = rootView.findViewById(R.id.details);
        // Closes the progress dialog that loadLabPage opened, once the HTML has finished loading.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
          }});
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshReportFromServer();
            }
        });

        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-renders from the cached bills, picking up any new text typed in the search
                // box.
                loadpage();
            }
        });

        Button sortby = rootView.findViewById(R.id.sortby);
        sortby.setVisibility(View.GONE);
        Button reports = rootView.findViewById(R.id.filterBy);
        reports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportypeUtility();
            }
        });

        ImageButton print = rootView.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerUtility();
            }
        });
        ImageButton zoomout = rootView.findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press adds 10 percent, e.g. 110 becomes 120, then the header is rebuilt and
                // the page redrawn.
                fontSize=fontSize+10;
                loadpage();
             }
        });
        ImageButton zoomin = rootView.findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 10 percent: 20 goes to 10, and 10 stays 10, so the size never reaches
                // zero.
                if (fontSize > 10) fontSize=fontSize-10;
                loadpage();

            }
        });
        return rootView;
    }

    /**
     * Offers the two status values and re-renders with the chosen one, without a network call.
     */
    void reportypeUtility() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.select_dialog_singlechoice);
        adapter.add("ACTIVE");
        adapter.add("DELETED");
        AlertListDialog.show(getActivity(),"Report Type", adapter, new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String item) {
                mReportStatusFilter=item;
                loadpage();
            }
        });

    }

    /**
     * Prints the same HTML the WebView shows, built fresh from the current filters and font size;
     * with no bills this is an empty string.
     */
    void printerUtility() {
        HTMLPrinter hp=new HTMLPrinter(getActivity());
        String htmlData;
        htmlData=webdataforLab();
        hp.print(htmlData);
    }
    /**
     * Queries the beneficiary type ANY for mfromDate. A null array (sent on a JSON parse failure)
     * or a network error only closes the progress dialog and leaves the previous data in place.
     */
    void refreshReportFromServer() {
        IP_GetBillingDataForADay("ANY", mfromDate, new IAsyncResponse() {
            @Override
            public void onResponse(Object responseObj) {
                // The date pattern matches the one used to build the request, so date fields in
                // HospBilling parse the same way.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                JSONArray singleArrayObj = (JSONArray) responseObj;
                if (singleArrayObj == null) {
                    Utils.dismissProgressDialog();
                    return;
                }
                mBillingResponse = gson.fromJson(singleArrayObj.toString(), new TypeToken<List<HospBilling>>(){}.getType());
                loadLabPage();
            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
            }
        });
    }
    /**
     * Rebuilds the header with the current fontSize before rendering; loadLabPage alone would
     * reuse the old size.
     */
    void loadpage() {
        mHTMLHeader=mHTMLHeader0+fontSize+mHTMLHeader1;
        loadLabPage();
    }
    /**
     * new Handler() binds to the looper of the calling thread, and the HTML is built and loaded
     * there 100 ms later.
     */
    void loadLabPage() {
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        Handler mHandler= new Handler();
        mHandler.postDelayed(new Runnable() {
             @Override
            public void run() {
                String htmlData;
                htmlData=webdataforLab();
                // With no bills an empty header-plus-footer page is still loaded, so
                // onPageFinished fires and the progress dialog closes.
                if ((htmlData==null || htmlData.isEmpty())) {
                    htmlData=mHTMLHeader+mHTMLFOOTER;
                 }
                mWebView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", null);
            }
        }, 100);
    }

    /**
     * Returns an empty string when no bills are cached. Otherwise it returns the header, a
     * captioned outer table holding the prepareData table, and the footer. A non-empty list whose
     * rows are all filtered out still yields a table with only headings and zero totals.
     */
    String webdataforLab() {
        String websNew;
        StringBuilder sb = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = sb.append(mHTMLHeader);
        if (mBillingResponse==null || mBillingResponse.size() == 0) {
            LogUtils.d("BillRpt7", "Ledger List empty");
            return "";
        }
        websNew = "<table style=\"width:100%\">\n" +
                "  <caption><b>DAILY BILLING REPORT </b>" + prepareData() + "<br><br>";
        return sb2.append(websNew).append(mHTMLFOOTER).toString();
    }


    /**
     * Builds the report table: a heading row, then a totals row, then one row per bill that passes
     * the status filter and the search. Totals cover only the bills that were shown.
     */
    public String prepareData() {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb1 = sb.append("<table style=\"width:100%\">\n");
        StringBuilder sb3 = new StringBuilder();
        float totalCost=0, totalDiscount=0, totalGST=0, totalPaymentReceived=0, totalBillAmount=0;
        sb1.append("<tr>").append("<th>Refered By</th>").append("<th>Patient</th>").append("<th>Module</th>").append("<th>Bill ID</th>")
                .append("<th>Status</th>").append("<th>Cost</th>").append("<th>Discount</th>").append("<th>GST</th>").append("<th>SubTotal</th>")
                .append("<th>PAYMENT RECEIVED</th>").append("<th>Details</th>").append("</tr>");
        for(HospBilling oHB : mBillingResponse) {
            String filter = mReportStatusFilter;
            if (!oHB.getReportStatus().equals(filter)) {
                continue;
            }
            // Resolves the beneficiary id to an upper-case doctor name for display and for
            // matching.
            String docName=getDocName(oHB.getBillingBeneficiary());


            // Read per bill straight from the search box, so what is typed takes effect on the
            // next render, not as it is typed.
            String searchText0 = mSearchText.getText().toString();
            boolean filterString=false;
             if (!searchText0.isEmpty()) {
                 filterString = true;
            }
            // Keep the bill only if any comma-separated search term matches one of its fields.
            if(true == filterString) {
                String srchStrArray[] = searchText0.split(",");
                boolean foundMatch = false;
                for(String str: srchStrArray) {
                    // Terms are upper-cased and matched as substrings of each field. The doctor
                    // name is upper-case only when a doctor was found. The "".contains clause is
                    // true only for an empty term, so an input like ",abc" matches every bill.
                    if ((docName!=null && docName.contains(str.toUpperCase())) || "".contains(str.toUpperCase()) ||
                            (oHB.getModule()!=null &&oHB.getModule().toString().toUpperCase().contains(str.toUpperCase())) ||
                            (oHB.getPatName()!=null      &&oHB.getPatName().toString().toUpperCase().contains(str.toUpperCase())) ||
                            (oHB.getReportStatus()!=null &&oHB.getReportStatus().toString().toUpperCase().contains(str.toUpperCase())) ||
                            (oHB.getBillId()!=null       &&oHB.getBillId().toString().toUpperCase().contains(str.toUpperCase()))
                        ) {
                        foundMatch=true;
                        break;
                    }
                }
                if (!foundMatch) {
                    continue;
                }
            }
            float ptReceived = oHB.getNetTotalPaymentReceived();
            StringBuilder sb2 = new StringBuilder();
            sb2.append("<tr>");
            sb2.append("<td>" + htmlText(docName) + "</td>");
            sb2.append("<td>" + htmlText(oHB.getPatName())+"(" +htmlText(oHB.getPatId())+ ")" + "</td>");
            sb2.append("<td>" + htmlText(oHB.getModule()) + "</td>");
            sb2.append("<td>" + htmlText(oHB.getBillId()) + "</td>");
            sb2.append("<td>" + htmlText(oHB.getReportStatus()) + "</td>");
            // Subtotal is cost minus discount plus GST, e.g. 100 - 10 + 18 = 108.00.
            float billAmount=oHB.getTotalCost() - oHB.getTotalDiscount() + oHB.getTotalGST();
            int digitPrecision =2;
            // Payment received is summed separately from the subtotal, so the two totals can
            // differ for part-paid bills.
            totalPaymentReceived+=ptReceived;
            sb2.append("<td>" +String.format("%."+digitPrecision+"f", oHB.getTotalCost()) + "</td>");
            sb2.append("<td>" +String.format("%."+digitPrecision+"f", oHB.getTotalDiscount()) + "</td>");
            sb2.append("<td>" +String.format("%."+digitPrecision+"f", oHB.getTotalGST()) + "</td>");
            sb2.append("<td>" +String.format("%."+digitPrecision+"f", billAmount) + "</td>");
            sb2.append("<td>" +String.format("%."+digitPrecision+"f", ptReceived) + "</td>");
            // Each bill gets a nested table of its items in the Details column.
            String tablea = "<tr><th>Item</th><th>Payment</th><th>Discount</th><th>Remarks</th></tr>";
            for (HospBilling.HospBillItem billItem:oHB.getItems() ) {
                // Round-off is folded into the item discount, e.g. cost 50, GST 9, discount 5,
                // round-off 0.5 gives discount 5.5 and payment 53.5. These floats are printed raw,
                // not to two decimals.
                float discount = billItem.getDiscount() + billItem.getRoundOff();
                float payment = (billItem.getCost()+billItem.getGst())-discount;
                tablea=tablea + "<tr><td>"+htmlText(billItem.getBillType())+"</td><td>"+payment+"</td><td>"+discount+"</td><td>"+ htmlText(billItem.getRemarks())+"</td></tr>";
            }
            sb2.append("<td> <table> "+tablea+"</table> </td>");
            totalBillAmount+=billAmount;
            totalCost+=oHB.getTotalCost();
            totalGST+=oHB.getTotalGST();
            totalDiscount+=oHB.getTotalDiscount();
            sb2.append("</tr>");
            sb3.append(sb2);
         }
        // The totals row is appended before the per-bill rows collected in sb3, so it appears
        // right under the headings.
        sb1.append("<tr>").append("<td></td>").append("<td></td>").append("<td></td>").append("<td></td>");
        int digitPrecision =2;
        sb1.append("<td><font color=\"red\">" + String.format("%." + digitPrecision + "f", totalCost) + "</font></td>");
        sb1.append("<td><font color=\"red\">" + String.format("%." + digitPrecision + "f", totalDiscount) + "</font></td>");
        sb1.append("<td><font color=\"red\">" + String.format("%." + digitPrecision + "f", totalGST) + "</font></td>");
        sb1.append("<td><font color=\"red\">" + String.format("%." + digitPrecision + "f", totalBillAmount) + "</font></td>");
        sb1.append("<td><font color=\"red\">" +  String.format("%." + digitPrecision + "f", totalPaymentReceived) + "</font></td>");
        sb1.append("<td></td>");
        sb1.append("</tr>").append(sb3.toString());
        return sb1.append("</table>\n").toString();
    }


    /**
     * HTML-encodes any field so names containing < or & do not break the markup; a null becomes
     * the text "null".
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Always returns true. The outcome arrives only through the callback, and the same formatted
     * date is sent as both from and to.
     */
    boolean IP_GetBillingDataForADay(String type, Date date, final IAsyncResponse callback) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_IP_BILLING_URL);
        // The hospital id comes from the locally stored hospital, so one must be stored before a
        // refresh.
        String params = "?hospId=" + LocalStorage.getInstance().getHospital().getHospId() + "&billingBeneficiary=" + type + "&from=" + Utils.sdfformat(sdf, date) + "&to=" + Utils.sdfformat(sdf, date);
        LogUtils.d("BillRpt33", "request :" + (urlParams.url + params));
        networkManager.request(urlParams.url + params, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                LogUtils.d("BillRpt33", "On Success :" + obj.toString());
                JSONArray jsonArray = null;
                try {
                    int successCode = obj.getInt("status");
                    LogUtils.d("BillRpt33", "On Success status :" + successCode);
                    // Only status 200 hands the data array to the callback. Any other status falls
                    // through to the log below and the callback is never invoked.
                    if (successCode == 200) {
                        jsonArray = obj.getJSONArray("data");
                        LogUtils.d("BillRpt33", "JSON :" + jsonArray.toString());
                        if (callback != null) {
                            callback.onResponse(jsonArray);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    LogUtils.d("BillRpt33", "On exception error status :" + e.toString());
                    e.printStackTrace();
                    // A malformed body reaches the caller as a null array instead of an error.
                    callback.onResponse(null);
                }
                LogUtils.d("BillRpt33", "On success but throwing exception :");
            }

            @Override
            public void onError(int error, String errorMsg) {
                LogUtils.d("BillRpt33", "On error :" + errorMsg);
                // Network failures are forwarded unchanged to the caller's onError.
                callback.onError(error, errorMsg);
            }
        });
        return true;
    }

     /**
      * Returns null for a null id. If a doctor with a name is found, it returns that name in upper
      * case; otherwise it returns the id unchanged.
      */
     String getDocName(String name) {
        if (null == name) {
            return name;
        }
        Doctor doc = PatientDb.getInstance().getDoctorById(name);
        if (null != doc) {
            if (null != doc.getName()) {
                name = doc.getName();
                name = name.toUpperCase();
            }
        }
        return name;
    }

}
