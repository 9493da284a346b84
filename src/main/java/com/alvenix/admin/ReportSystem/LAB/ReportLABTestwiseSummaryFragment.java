/*
 * Shows a one-day lab report grouped per test as an HTML table in a WebView. onCreateView wires a
 * date button, a refresh button and a print button, then asks PharmaManager for the report. The
 * callback parses the JSON data array into mLABResponse and reloads the WebView with
 * webdataforLab. mfromDate is the one Date object shared by the picker, the request and the button
 * label. mLABResponse is what both the view and print render from, and webdataforLab builds every
 * row through cells, which also derives each subtotal.
 */
package com.alvenix.admin.ReportSystem.LAB;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.Utils;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The lab report summed per test for the day on the from button, in the manner of
 * ReportLABPATwiseSummaryFragment: fetched at start and on refresh, shown in the WebView, printed
 * as shown.
 */
public class ReportLABTestwiseSummaryFragment extends Fragment {

    /**
     * Day first with a two-digit year for the date button's label.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Null before the first reply and after a reply without a data array; webdataforLab then
     * renders only a totals row of zeros.
     */
    private List<LabStatResponse> mLABResponse;
    private WebView mWebView;
    /**
     * Starts as the current moment and is changed in place by the picker. The request passes this
     * object as both the start and the end date, so the report covers a single day.
     */
    private Date mfromDate = new Date();

    public static ReportLABTestwiseSummaryFragment newInstance(String module) {
        return new ReportLABTestwiseSummaryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);
        // The shared pharmacy layout is reused: this hides the option, to-date, sort and filter
        // controls, which this report never reads.
        for (int id : new int[]{R.id.option, R.id.to, R.id.sortby, R.id.filterBy}) {
            root.findViewById(id).setVisibility(View.GONE);
        }
        final Button from = (Button) root.findViewById(R.id.from);
        // Starts at the current moment and gives the picker its initial day. set(year, month, day)
        // keeps the time of day, so mfromDate keeps the current hour as well.
        final Calendar fromc = Calendar.getInstance();
        from.setText(Utils.sdfformat(sdf, mfromDate));
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        fromc.set(year, month, day);
                        // Writes into the shared Date instead of replacing it; the new day takes
                        // effect only on the next refresh press.
                        mfromDate.setTime(fromc.getTimeInMillis());
                        from.setText(Utils.sdfformat(sdf, mfromDate));
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DATE)).show();
            }
        });
        root.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshReportFromServer();
            }
        });
        root.findViewById(R.id.print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the HTML from the last reply's data, so the printout matches what the
                // WebView shows.
                new HTMLPrinter(getActivity()).print(webdataforLab());
            }
        });
        mWebView = (WebView) root.findViewById(R.id.details);
        refreshReportFromServer();
        return root;
    }

    void refreshReportFromServer() {
        String hospId = LocalStorage.getInstance().getHospital().getHospId();
        // Fixed filter strings select the daily test-wise lab summary. The hospital id is read
        // from LocalStorage on each call.
        PharmaManager.getPharmaSummaryReport(hospId, "ANY", "ACTIVE", mfromDate, mfromDate,
                "LABNEW", "TESTWISE", "DAILY", "NA", new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            // A reply without a data array throws JSONException and clears the
                            // list. A reply that is not a JSONObject is not caught here.
                            String data = ((JSONObject) response).getJSONArray("data").toString();
                            // 'Z' is quoted, so the letter is matched literally and is not read as
                            // a time zone.
                            mLABResponse = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
                                    .fromJson(data, new TypeToken<List<LabStatResponse>>() {}.getType());
                        } catch (JSONException e) {
                            mLABResponse = null;
                        }
                        // Runs after either outcome, so a failed parse shows an empty table rather
                        // than stale rows.
                        mWebView.loadDataWithBaseURL("", webdataforLab(), "text/html", "UTF-8", null);
                    }

                    @Override
                    public void onError(int statusCode, String res) {
                    }
                });
    }

    /** Test, cost, discount, GST, subtotal and payment received a row; the totals in red first. */
    String webdataforLab() {
        // The per-test rows are built first so the totals are known, then placed after the totals
        // row in the final HTML.
        StringBuilder rows = new StringBuilder();
        float cost = 0, disc = 0, gst = 0, received = 0;
        if (mLABResponse != null) {
            for (LabStatResponse stat : mLABResponse) {
                // The test name is HTML-escaped, and a null name shows as the text null.
                rows.append("<tr><td>").append(TextUtils.htmlEncode(String.valueOf(stat.getTestName()))).append("</td>")
                        .append(cells(stat.getCost(), stat.getDiscount(), stat.getGst(), stat.getAmountReceived(), ""))
                        .append("</tr>");
                cost += stat.getCost();
                disc += stat.getDiscount();
                gst += stat.getGst();
                received += stat.getAmountReceived();
            }
        }
        return "<!DOCTYPE html><html><head><style>table, th, td {border: 1px solid black; border-collapse: collapse;}"
                + " th, td {padding: 5px; text-align: left;}</style></head><body>"
                + "<table style=\"width:100%\"><caption><b>LAB TEST SUMMARY -TEST WISE</b></caption>"
                + "<tr><th>Test</th><th>Cost</th><th>Discount</th><th>GST</th><th>SubTotal</th><th>PAYMENT RECEIVED</th></tr>"
                + "<tr><td></td>" + cells(cost, disc, gst, received, "red") + "</tr>"
                + rows + "</table></body></html>";
    }

    /**
     * Produces five cells per row: cost, discount, GST, subtotal and payment received. The
     * subtotal is cost - discount + GST; for example 500, 50 and 90 give 540.00. An empty color
     * leaves the font color attribute blank.
     */
    private static String cells(float cost, float disc, float gst, float received, String color) {
        StringBuilder out = new StringBuilder();
        for (float value : new float[]{cost, disc, gst, cost - disc + gst, received}) {
            // %.2f uses the default locale, so the decimal separator follows the device setting.
            out.append("<td><font color=\"").append(color).append("\">")
                    .append(String.format("%.2f", value)).append("</font></td>");
        }
        return out.toString();
    }

    /**
     * Empty: the data loads in onCreateView and on the refresh button, so a call from the hosting
     * screen changes nothing.
     */
    public void refresh() {
    }
}
