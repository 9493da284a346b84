/*
 * Builds and shows an HTML report of lab bills for a chosen date range, with print and text-size
 * controls. onCreateView sets both dates to today and wires the date pickers, which write the
 * chosen day into the shared mfromDate and mtoDate fields. webdata reads those fields along with
 * fontSize, queries the billing database and returns the whole HTML page. loadPage puts that page
 * in the WebView a little later, and the page-finished callback closes the progress dialog that
 * loadPage opened. Printing calls webdata again, so what is printed reflects the current range and
 * size, not what was last shown.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.alvenix.admin.BillingSystem.HospBilling;
import com.alvenix.admin.BillingSystem.db.HospBillingDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportLabBillingwiseFragment extends Fragment {

    private WebView mWebView;
    /**
     * Formats both the date buttons and each row's date as a two-digit year, so 5 March 2024 shows
     * as 05/03/24.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Percentage used for the FS rule in the page style; each zoom click changes it by 10 and
     * reloads.
     */
    private int fontSize = 70;
    /**
     * Running net total for one webdata call; it is reset at the start of each call so repeated
     * loads do not add up.
     */
    private float totalInvoiceCost = 0.0f;
    private static final int NUM_DAYS_SYNC = 0;
    /**
     * These Date objects are updated in place with setTime, never replaced, and webdata reads them
     * as the query range.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();

    /**
     * Returns a fragment with no arguments set, so the range and font size start from the field
     * defaults.
     */
    public static ReportLabBillingwiseFragment newInstance(String param1) {
        ReportLabBillingwiseFragment fragment = new ReportLabBillingwiseFragment();
        return fragment;
    }

    public ReportLabBillingwiseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final FrameLayout rootview = (FrameLayout) inflater.inflate(
                R.layout.fragment_pharma_report, container, false);

        final Button from = (Button) rootview.findViewById(R.id.from);
        final Button to = (Button) rootview.findViewById(R.id.to);

        ImageButton refresh = (ImageButton) rootview.findViewById(R.id.refresh);

        final Calendar fromc = Calendar.getInstance();

        // Subtracts NUM_DAYS_SYNC days, which is 0, so the start date begins as today.
        fromc.add(Calendar.DAY_OF_MONTH, -NUM_DAYS_SYNC);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));

        Button option = (Button) rootview.findViewById(R.id.option);
        option.setVisibility(View.GONE);
        // Copies the calendar's instant into mfromDate so the first loadPage queries from now,
        // before the user picks any date.
        mfromDate.setTime(fromc.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Only year, month and day are replaced, so the start keeps the
                                // time of day from when the calendar was created.
                                fromc.set(Calendar.YEAR, year);
                                fromc.set(Calendar.MONTH, monthOfYear);
                                fromc.set(Calendar.DAY_OF_MONTH,
                                        dayOfMonth);
                                from.setText(Utils.sdfformat(sdf,
                                        fromc.getTime()));
                                // Updates the range that the next refresh or print will use; the
                                // page itself is not reloaded here.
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
            public void onClick(View v) {
                new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                toc.set(Calendar.YEAR, year);
                                toc.set(Calendar.MONTH, monthOfYear);
                                toc.set(Calendar.DAY_OF_MONTH,
                                        dayOfMonth);
                                to.setText(Utils.sdfformat(sdf,
                                        toc.getTime()));
                                // As with the start date, the new end date only takes effect at
                                // the next refresh, zoom or print.
                                mtoDate.setTime(toc.getTime().getTime());
                            }
                        }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH),
                        toc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        mWebView = (WebView) rootview.findViewById(R.id.details);

        // Closes the progress dialog opened by loadPage once the HTML has finished rendering.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog();

            }

        });
        // Shows the report for today's range as soon as the view is created.
        loadPage();


        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadPage();
            }
        });

        ImageButton print = (ImageButton) rootview.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HTMLPrinter htmlPrinter = new HTMLPrinter(getActivity());
                // Builds fresh HTML with the current range and fontSize instead of reusing what
                // the WebView is showing.
                htmlPrinter.print(webdata());
            }
        });

        ImageButton more = (ImageButton) rootview.findViewById(R.id.zoomout);
        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button with id zoomout enlarges the text, with no upper limit: 70 becomes
                // 80, then 90.
                fontSize = fontSize + 10;
                loadPage();
            }
        });

        ImageButton less = (ImageButton) rootview.findViewById(R.id.zoomin);
        less.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button with id zoomin shrinks the text, stopping at 10.
                if (fontSize > 10) fontSize = fontSize - 10;
                loadPage();
            }
        });
        return rootview;
    }


    void loadPage() {
        // The dialog opened here is dismissed in the WebViewClient's onPageFinished.
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        Handler handler = new Handler();
        // The Handler belongs to the calling UI thread, so the page loads there after 100 ms,
        // which gives the dialog a chance to appear first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // webdata returns null when no bills match, and that null is passed straight to
                // the WebView.
                mWebView.loadDataWithBaseURL("", webdata(),
                        "text/html", "UTF-8", null);
            }
        }, 100);
    }

    String webdata() {

        StringBuilder builder = new StringBuilder();
        StringBuilder table = new StringBuilder();

        String start = "<!DOCTYPE html>\n"
                + "<html>\n"
                + "<head>\n"
                + "<style>\n"
                + "table, th, td {\n"
                + "    border: 1px solid black;\n"
                + "    border-collapse: collapse;\n"
                + "}\n"
                + "th, td {\n"
                + "    padding: 5px;\n"
                + "    text-align: left;\n"
                + "}\n"
                + "FS {\n"
                + "font-size:" + fontSize + "%; ;\n"
                + "}"
                + "</style>\n"
                + "</head>\n" + "<body><FS>";
        builder.append(start);
        // The discount sum is a local, but the net total is a field, so it is zeroed here before
        // the rows are added.
        totalInvoiceCost = 0;

        float totalDiscountSum = 0;
        // Asks for bills of type LAB within the two selected dates; the two null arguments are
        // passed through unchanged.
        List<HospBilling> data = HospBillingDb.getInstance().getHospbilling(null, null, "LAB", mfromDate, mtoDate);
        // With no matching bills the method stops here and returns null, so no page with a header
        // and totals is built.
        if (data == null || data.size() == 0) {
            return null;
        } else {
            LogUtils.d("Report4", " List COunt:" + data.size());
            table.append("<table style=\"width:100%\">\n  <caption>LAB BILL");
            table.append("<th>Sl#</th>\n");
            table.append("<th>Date</th>\n");
            table.append("<th>Patient</th>\n");
            table.append("<th>PatientID</th>\n");
            table.append("<th>TestNames</th>\n");
            table.append("<th>cost</th>\n");
            table.append("<th>Total</th>\n");
            int slno = 1;
            for (HospBilling vitals : data) {
                // OBSOLETE bills are skipped before slno and the totals change, so serial numbers
                // stay consecutive and the sums cover only the rows shown.
                if (vitals.getReportStatus() != null && vitals.getReportStatus().equals("OBSOLETE"))
                    continue;LogUtils.d("Report44", " Date:" + Utils.sdfformat(sdf, vitals.getLogTime()));
                totalInvoiceCost += vitals.getTotalCost();
                table.append("<tr>");
                table.append("<td>" + slno + "</td> \n");
                table.append("<td>" + Utils.sdfformat(sdf, vitals.getLogTime()) + "</td> \n");
                // The Patient column is always left empty; only the ID is filled in.
                table.append("<td></td> \n");
                table.append("<td>" + vitals.getPatId() + "</td> \n");
                List<HospBilling.HospBillItem> items = vitals.getItems();
                StringBuilder types = new StringBuilder();
                StringBuilder cost = new StringBuilder();
                // Each item's bill type and cost go into parallel cells, with a double line break
                // after every entry so the two columns line up.
                for (HospBilling.HospBillItem item : items) {
                    types.append(item.getBillType() + "<br><br> \n");
                    cost.append(item.getCost() + "<br><br> \n");
                }
                float discount = vitals.getTotalDiscount();
                totalDiscountSum+=discount;
                // A discount line in red is added to both cells only when it is positive; zero
                // discounts still go into the sum and add nothing to it.
                if(discount > 0){
                    types.append("<font color=\"red\"> discount<br></font> \n");
                    cost.append("<font color=\"red\"> " + discount + "</font><br> \n");
                }

                table.append("<td>" + types.toString() + "</td> \n");
                table.append("<td>" + cost.toString() + "</td> \n");
                table.append("<td>" + vitals.getTotalCost() + "</td> \n");

                table.append("</tr>");
                slno++;
            }
            String end = "</table><br>\n";
            table.append(end);
        }
        // getTotalCost is treated as the net amount, so the gross is rebuilt by adding the
        // discounts back: net 900 with discounts of 100 prints Total Cost 1000.00, Discount 100.00
        // and Net 900.00.
        builder.append("<br><b> <font color=\"red\"> Total Cost: "
                + String.format("%.2f", totalDiscountSum+totalInvoiceCost)
        );
        builder.append("<br>Discount: "
                + String.format("%.2f", totalDiscountSum));
        builder.append("<br>Net: "
                + String.format("%.2f", totalInvoiceCost) +"</b></font><br>");

        // The table is built separately and appended after the totals, so the summary appears
        // above the rows it adds up.
        builder.append(table.toString());

        java.lang.String end = "</FS></body></html>";
        builder.append(end);

        LogUtils.d("Report445", " webdata\n" + builder.toString());
        return builder.toString();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {

    }
}
