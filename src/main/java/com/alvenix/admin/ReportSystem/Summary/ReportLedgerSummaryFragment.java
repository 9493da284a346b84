/*
 * Shows a ledger summary report. It fetches ledger entries for a chosen date range and frequency,
 * groups them into two pivot tables (one per transaction type), and renders them as HTML in a
 * WebView. onCreateView wires the date pickers, frequency choice, search box and buttons, then
 * starts a fetch. refreshReportFromServer parses the response into mLedgerTxnResponse and calls
 * loadLedgerPage, which builds the page through webdataforLedger and TxntrendView. The loaded
 * list, the font size and the two totals are shared fields, so zoom, reload and print rebuild the
 * page from memory without fetching again.
 */
package com.alvenix.admin.ReportSystem.Summary;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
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

public class ReportLedgerSummaryFragment extends Fragment  {
    private WebView mWebView;
    private Button reload;
    private EditText mSearchText;
    private RelativeLayout mreloadRL;
    private static final int NUM_DAYS_SYNC = 1;
    /**
     * Formats only the button labels; the dates sent with a fetch are the Date fields themselves.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * mHTMLHeader is rebuilt as mHTMLHeader0 + fontSize + mHTMLHeader1, which puts the size into
     * the CSS rule as a percentage; 70 gives font-size:70%.
     */
    private String mHTMLHeader,mHTMLFOOTER,mHTMLHeader0,mHTMLHeader1;
    /**
     * These three values are passed unchanged to getPharmaSummaryReport; only mFrequency changes,
     * through the radio group.
     */
    private String mReportType = "LEDGER";
    private String mFrequency = "MONTHLY";
    private String reportStatus = "ACTIVE";
    private List<LedgerTxnResponse> mLedgerTxnResponse;
    /**
     * Percentage used in the page CSS; the zoom buttons move it in steps of 10 and never take it
     * below 10.
     */
    private int fontSize = 70;
    /**
     * The date pickers change these objects in place with setTime, and each fetch reads them.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    /**
     * TxntrendView writes these as it builds each table, and webdataforLedger reads them for the
     * summary lines.
     */
    private float mLedgerExpenseTotal = 0,mLedgerIncomeTotal = 0;

    public static ReportLedgerSummaryFragment newInstance(String param1) {
       ReportLedgerSummaryFragment fragment = new ReportLedgerSummaryFragment();

        return fragment;
    }

    public ReportLedgerSummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout mFrameLayout = (FrameLayout)inflater.inflate(R.layout.fragment_pharma_report, container, false);
        Button option = (Button) mFrameLayout.findViewById(R.id.option);
        option.setVisibility(View.INVISIBLE);
        final Button from = (Button) mFrameLayout.findViewById(R.id.from);
        final Button to = (Button) mFrameLayout.findViewById(R.id.to);
        ImageButton refreshReport = (ImageButton) mFrameLayout.findViewById(R.id.refresh);
        mreloadRL = (RelativeLayout)mFrameLayout.findViewById(R.id.reloadRL);
        reload = (Button)mFrameLayout.findViewById(R.id.reload);
        mSearchText = (EditText)mFrameLayout.findViewById(R.id.search);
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
        mHTMLHeader1 = "%; ;\n" +
               "}</style>\n" +
               "</head>\n" +
               "<body><FS>";


        mHTMLHeader = mHTMLHeader0+fontSize+mHTMLHeader1;

        mHTMLFOOTER = "</FS></body></html>";
        // The from date defaults to one day before now and the to date to now, both keeping the
        // current time of day, so the first fetch spans one day.
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE,-1);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        mfromDate.setTime(fromc.getTime().getTime());
        // The Calendar is captured by the listener, so a picked date persists and the next dialog
        // opens on it; only year, month and day change, and the time of day stays as at creation.
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker date, int year, int monthOfYear,
                                          int dayOfMonth) {
                        fromc.set(Calendar.YEAR, year);
                        fromc.set(Calendar.MONTH, monthOfYear);
                        fromc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());

                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH),
                        fromc.get(Calendar.DAY_OF_MONTH)).show();

            }
        });


        final Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker date, int year, int monthOfYear,
                                          int dayOfMonth) {
                        toc.set(Calendar.YEAR, year);
                        toc.set(Calendar.MONTH, monthOfYear);
                        toc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        to.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());

                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH),
                        toc.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        // A change only sets mFrequency and takes effect on the next fetch; an unknown id falls
        // back to MONTHLY.
        RadioGroup frequencyRG = (RadioGroup)mFrameLayout.findViewById(R.id.frequencygrp);
        frequencyRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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

        // This fetch starts before the WebView is looked up; the WebView is read only inside the
        // runnable that loadLedgerPage posts.
        refreshReportFromServer();

        mWebView = (WebView)mFrameLayout.findViewById(R.id.details);
        // Closes the progress dialog that loadLedgerPage opens, once the HTML has been rendered.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();
            }
        });


        // Fetches again with the current dates and frequency.
        refreshReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //  Code to refresh report.


                refreshReportFromServer();
            }
        });

        // Re-renders from the list already loaded, so a changed search text is applied without a
        // new fetch.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //  Rebuild the page from the loaded data.

                loadpage();;
            }
        });

        Button sortBy = (Button) mFrameLayout.findViewById(R.id.sortby);
        sortBy.setVisibility(View.GONE);

        Button filterBy = (Button) mFrameLayout.findViewById(R.id.filterBy);
        filterBy.setVisibility(View.GONE);

        ImageButton mimageButtonPrint = (ImageButton)mFrameLayout.findViewById(R.id.print);
        mimageButtonPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            printerUtility();
            }
        });

        // Raises the font percentage by 10 (70 becomes 80) and rebuilds the page.
        ImageButton mZoomout = (ImageButton)mFrameLayout.findViewById(R.id.zoomout);
        mZoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSize +=10;
                loadpage();
            }
        });

        // Lowers the font by 10 only while it is above 10, so the smallest size is 10%.
        ImageButton mZoomin = (ImageButton)mFrameLayout.findViewById(R.id.zoomin);
        mZoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fontSize > 10) {
                    fontSize -=10;
                }
                loadpage();
            }
        });




        return mFrameLayout;
    }

    /**
     * Builds the HTML again from the loaded list rather than taking it from the WebView, which
     * also recomputes both totals; with nothing loaded the printer gets an empty string.
     */
    void printerUtility(){

        HTMLPrinter mP = new HTMLPrinter(getActivity());
        mP.print(webdataforLedger());
    }

    void refreshReportFromServer(){

        // Whole days between the dates, by integer division of milliseconds; yesterday 10:00 to
        // today 09:00 is 23 hours and counts as 0 days.
        long days = (mtoDate.getTime() - mfromDate.getTime()) / (1000 * 60 * 60 * 24);
        LogUtils.d("Tamsincc","Number of days:"+days);
        String msg = "";
        int maxdaysAllowed = 95;
        // Daily allows 95 days and monthly 2090; a span is rejected only when strictly longer, so
        // exactly 95 days passes for daily.
        switch(mFrequency){
            case "DAILY":
                maxdaysAllowed = 95;
                msg = "Maximum duration possible is 3months. Choose monthly option to view more";
                break;
            case "MONTHLY":
                maxdaysAllowed = 2090;
                msg = "Maximum duration possible is 8 years.";
            default:
                break;
        }

        if(days>maxdaysAllowed) {
            AlertSimpleDialog.show(getActivity(), "Duration exceeds..", msg);
            return;}

        // The dialog stays up until the page finishes loading or the fetch fails; both failure
        // paths below dismiss it.
        Utils.showProgressDialog(getActivity(), "Ledger Summary", "Sync in Progress");
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        PharmaManager.getInstance().getPharmaSummaryReport(hospId, "ANY", reportStatus, mfromDate, mtoDate, mReportType,"NA",mFrequency,"NA", new IAsyncResponse() {

            @Override
            public void onResponse(Object resp) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                JSONObject j = (JSONObject)resp;
                JSONArray data = null;
                LogUtils.d("Tamsin3"," JSON"+j.toString() );
                // A response without a data array closes the dialog and leaves the previous list
                // and page as they were.
                try {
                    data = j.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.dismissProgressDialog();
                    return;
                }
                LogUtils.d("Tamsin3"," JSON"+data.toString() );
                // Replaces the whole list; Gson fills each element of data into a
                // LedgerTxnResponse by matching field names.
                mLedgerTxnResponse = gson.fromJson(data.toString(), new TypeToken<List<LedgerTxnResponse>>() {}.getType());
                loadLedgerPage();

            }

            @Override
            public void onError(int code, String errMsg) {
                // On error only the dialog is closed; the earlier report stays on screen.
                Utils.dismissProgressDialog();
            }
        });
    }

    /**
     * Rebuilds the header with the current fontSize before rendering, which is why zoom calls this
     * rather than loadLedgerPage.
     */
    void loadpage(){
        mHTMLHeader = mHTMLHeader0+fontSize+mHTMLHeader1;

        loadLedgerPage();

    }

    void loadLedgerPage() {

        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        Handler handler = new Handler();

        // Building and loading run in a runnable posted 100 ms after the progress dialog is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String HTMLdata = webdataforLedger();
                // When nothing is loaded a blank page of header and footer is still loaded, so
                // onPageFinished fires and closes the dialog.
                if(HTMLdata==null||HTMLdata.isEmpty()){
                    HTMLdata = mHTMLHeader+mHTMLFOOTER;
                }
                mWebView.loadDataWithBaseURL("", HTMLdata, "text/html", "UTF-8", null);
            }
        }, 100);
    }

    /**
     * Returns an empty string when no entries are loaded. Otherwise it returns the header, a red
     * summary of totals, the type 0 table, the type 1 table, and the footer.
     */
    String webdataforLedger() {
        StringBuilder webData = new StringBuilder();
        StringBuilder incomeData = new StringBuilder();
        StringBuilder expenseData = new StringBuilder();

        webData.append(mHTMLHeader);

        if(null == mLedgerTxnResponse || mLedgerTxnResponse.size() == 0){

            LogUtils.d("Tamsin7","Ledger List empty");
            return  "";
        }

        incomeData.append("<table style=\"width:100%\">\n" +
                "  <caption><b>LEDGER EXPENSE TRANSACTIONS</b>");
        expenseData.append("<table style=\"width:100%\">\n" +
                "  <caption><b>LEDGER INCOME TRANSACTIONS</b>")
                .append(TxntrendView(0));
        incomeData.append(TxntrendView(1));;
        // Read only after both TxntrendView calls above, since those calls set the totals; income
        // 5000 and expense 3200 give Net:1800.0.
        float netamount = mLedgerIncomeTotal - mLedgerExpenseTotal;
        webData.append("<font color=\"red\"><b>Total Income:"+mLedgerIncomeTotal+"<br>")
                .append("Total Expense:"+mLedgerExpenseTotal+"<br>")
                .append("Net:"+netamount+"<br></b></font>")
                .append(expenseData.toString()+"<br><br>")
                .append(incomeData.toString())
                .append(mHTMLFOOTER);

        return webData.toString();
    }

    /**
     * Builds a pivot table for one transaction type. There is one row per distinct item
     * (txDetails) and one column per distinct period, both in first-seen order, after the fixed
     * Category, Item and Sub Total columns. It also stores the table total in the income field for
     * type 0, or in the expense field for any other type.
     */
    public String TxntrendView(int txType) {

        StringBuilder newReport = new StringBuilder();
        List<String> mDetails = new ArrayList<String>();
        List<String> mCategory = new ArrayList<String>();
        List<String> mTimeSpan = new ArrayList<String>();
        // Fixed grid of 500 rows by 100 columns; row 0 holds headers, so at most 499 items and 97
        // periods fit.
        String[][] ledgerView = new String[500][100];
        // Indexed like the grid rows; entry i sums every amount for item i across all periods.
        float[] rowSubTotalValue = new float[500];
        float totalTxnAmount = 0;
        ledgerView[0][0] = "<th>Categoy</th>";
        ledgerView[0][1] = "<th>Item</th>";
        ledgerView[0][2] = "<th>Sub Total</th>";

        for(LedgerTxnResponse mResp : mLedgerTxnResponse){
            if(mResp.getTxType()!=txType){
                continue;
            }
            boolean isSearched = false;
            // The search text is split on commas, and an entry is kept if any term appears,
            // ignoring case, in its category or details; rent,fuel keeps entries mentioning
            // either.
            String search = mSearchText.getText().toString();
            if(!search.isEmpty()){
                String[] searchItems = search.split(",");

                for(String s: searchItems) {
                    if((null != mResp.getTxCategory()) && (mResp.getTxCategory().toUpperCase().contains(s.toUpperCase())))
                    {
                        isSearched = true;
                        break;
                    }
                    if((null != mResp.getTxDetails()) && (mResp.getTxDetails().toUpperCase().contains(s.toUpperCase()))){
                        isSearched = true;
                        break;
                    }
                }
            }

            // With a search text, only matching entries are listed
            if (!search.isEmpty() && !isSearched)
                continue;


            // Entries with a day are grouped by year/month/day and those without by year/month, so
            // daily and monthly data give different column headers.
            String header ="";
            if(null!= mResp.getDay()&&(!mResp.getDay().isEmpty())) {
                header = mResp.getYear() + "/" + mResp.getMonth() + "/" + mResp.getDay();
            }else
                header = mResp.getYear() + "/" + mResp.getMonth();

            if(mTimeSpan.indexOf(header)==-1){
                mTimeSpan.add(header);
            }
            // Adding 3 to the period index skips the fixed columns. An entry whose period falls at
            // column 100 or beyond is dropped entirely: from the item list, the cells and the
            // totals.
            int columnIdx = mTimeSpan.indexOf(header) + 3;
            if (columnIdx < 100) {
                ledgerView[0][columnIdx] = "<th>" + TextUtils.htmlEncode(header) + "</th>";
                String category = mResp.getTxDetails();
                // Rows are keyed by details alone, so the category shown is that of the first
                // entry with those details.
                if (mDetails.indexOf(category) == -1){
                    mDetails.add(category);
                    mCategory.add(mResp.getTxCategory());
                }
                int rowIdx = mDetails.indexOf(category) + 1;
                if (rowIdx < 500) {
                    // A second entry for the same item and period replaces the cell text but is
                    // still added to the sub total; 100 then 50 shows 50.00 in the cell and 150.0
                    // as the sub total.
                    ledgerView[rowIdx][columnIdx] = ("<td>" + String.format("%.2f", (mResp.getTxAmount()))  + "</td>");
                    rowSubTotalValue[rowIdx] += mResp.getTxAmount();

                }
            }
        }

        // Sizes are clamped to the grid. Items beyond row 499 are not shown, and their sub totals
        // are left out of the table total.
        int rowSize = mDetails.size() + 1;
        int columnSize = mTimeSpan.size() + 3;

        rowSize = (rowSize <= 500) ? rowSize : 500;
        columnSize = (columnSize <= 100) ? columnSize : 100;


        for (int i = 1; i < rowSize; i++)
        {
            // A null category or detail is shown as the text null, HTML-encoded like the period
            // headers.
            ledgerView[i][0] = ("<td>" + TextUtils.htmlEncode(String.valueOf(mCategory.get(i-1)))  + "</td>");
            ledgerView[i][1] = ("<td>" + TextUtils.htmlEncode(String.valueOf(mDetails.get(i-1)))  + "</td>");
            // Sub totals use the float's default text, such as 350.5, unlike the two-decimal
            // cells.
            ledgerView[i][2] = ("<td>" + rowSubTotalValue[i]  + "</td>");
            totalTxnAmount +=  rowSubTotalValue[i];
        }

        newReport.append("<table style=\"width:100%\">\n" +
                "  <caption><font color=\"red\"><b>TOTAL:"+totalTxnAmount+"</b></font>");

        for (int i = 0; i < rowSize; i++) {
            // Append table rows .
            newReport.append("<tr>");
            for (int j = 0; j < columnSize; j++) {
                // A cell with no entry for that item and period shows a dash.
                String token = (((ledgerView[i][j] != null) && !(ledgerView[i][j].trim().isEmpty())) ? ledgerView[i][j] : "<td>-</td>");
                // Append each field

                newReport.append(token).append("\n");
            }

            newReport.append("</tr>");
        }
        newReport.append("</table>\n");
        if(txType == 0)
            mLedgerIncomeTotal = totalTxnAmount;
        else
            mLedgerExpenseTotal = totalTxnAmount;


        return newReport.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {

    }


    /**
     * Shape of one element of the response's data array. Year, month and day are strings, and an
     * empty or null day marks a monthly bucket. Type 0 counts toward income, and webdataforLedger
     * draws tables only for types 0 and 1.
     */
    public class LedgerTxnResponse{
        String year,day;

        public String getYear() {
            return year;
        }

        public void setYear(String year) {
            this.year = year;
        }

        public String getMonth() {
            return month;
        }

        public void setMonth(String month) {
            this.month = month;
        }

        String month;

        public String getDay() {
            return day;
        }

        public void setDay(String day) {
            this.day = day;
        }

        int txType;
        String txCategory,txDetails;
        float txAmount;

        public int getTxType() {
            return txType;
        }

        public void setTxType(int txType) {
            this.txType = txType;
        }

        public String getTxCategory() {
            return txCategory;
        }

        public void setTxCategory(String txCategory) {
            this.txCategory = txCategory;
        }

        public String getTxDetails() {
            return txDetails;
        }

        public void setTxDetails(String txDetails) {
            this.txDetails = txDetails;
        }

        public float getTxAmount() {
            return txAmount;
        }

        public void setTxAmount(float txAmount) {
            this.txAmount = txAmount;
        }

    }
}
