/*
 * Shows a stock purchase report for a chosen date range as an HTML table inside a WebView.
 * onCreateView wires the from/to date buttons, which update the shared mfromDate and mtoDate
 * fields, plus refresh, print and two font-size buttons. Refresh and the font buttons call
 * loadPage, which shows a progress dialog and, after a short delay, loads the HTML from webdata;
 * the WebViewClient closes the dialog when the page finishes. webdata reads the stock list from
 * PharmaDb, looks up each entry's ledger, drops purchases outside the range, and writes one row
 * per entry. Printing rebuilds the same HTML and passes it to HTMLPrinter.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportPharmaMedicineFragment extends Fragment {

    /**
     * Number of days added to today when the from date is first set; at 0 the range starts today.
     */
    private static final int NUM_DAYS_SYNC = 0;
    private WebView mWebView;

    /**
     * Formats dates as day/month/two-digit year, both for the date buttons and for the Date and
     * EXP cells in the table.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Percentage written into the FS style rule in webdata; it starts at 70 and the font buttons
     * move it in steps of 10.
     */
    private int fontSize = 70;


    private float totalInvoiceCost = 0;


    /**
     * These Date objects are updated in place with setTime rather than replaced. webdata reads
     * them on every build, so a new pick takes effect only at the next load.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();

    public static ReportPharmaMedicineFragment newInstance(String content) {

        ReportPharmaMedicineFragment reportPharmaMedicineFragment = new ReportPharmaMedicineFragment();


        return reportPharmaMedicineFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view for the framework to attach
        // to the container.
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);


        final Button from = (Button) layout.findViewById(R.id.from);
        final Button to = (Button) layout.findViewById(R.id.to);
        final ImageButton refreshButton = (ImageButton) layout.findViewById(R.id.refresh);
        // Declared final so the listeners below can change it. It holds the current from date, and
        // each picker opens on the date it holds.
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE, NUM_DAYS_SYNC);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        // Copies the calendar's time into the shared field that webdata filters on.
        mfromDate.setTime(fromc.getTime().getTime());
        from.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Only year, month and day change. The time of day stays from
                                // Calendar.getInstance(), which is why webdata widens the range
                                // with beginOfDay and endOfDay.
                                fromc.set(Calendar.YEAR, year);
                                fromc.set(Calendar.MONTH, monthOfYear);
                                fromc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                                mfromDate.setTime(fromc.getTime().getTime());

                            }
                        }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH),
                        fromc.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        // The to date starts at the current moment with no day offset, so the first range is today
        // to today.
        final Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        to.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                toc.set(Calendar.YEAR, year);
                                toc.set(Calendar.MONTH, monthOfYear);
                                toc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                to.setText(Utils.sdfformat(sdf, toc.getTime()));
                                mtoDate.setTime(toc.getTime().getTime());
                            }
                        }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH),
                        toc.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        // The WebViewClient closes the progress dialog that loadPage opens once the page has
        // loaded.
        mWebView = (WebView) layout.findViewById(R.id.details);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Page loaded
                Utils.dismissProgressDialog();
            }
        });

        // The first load uses the default range, before any date has been picked.
        loadPage();
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadPage();
            }
        });


        ImageButton pS = (ImageButton) layout.findViewById(R.id.print);
        pS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The HTML is built again here from the current dates and font size rather than
                // taken from the WebView.
                HTMLPrinter hH = new HTMLPrinter(getActivity());
                hH.print(webdata());
            }
        });

        ImageButton zout = (ImageButton) layout.findViewById(R.id.zoomout);
        zout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adds 10 with no upper limit, for example 70 becomes 80, then reloads so the new
                // size takes effect.
                fontSize = fontSize + 10;
                loadPage();
            }
        });


        ImageButton zin = (ImageButton) layout.findViewById(R.id.zoomin);
        zin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Lowers the size only while it is above 10, so it never goes below 10. For
                // example, 20 becomes 10, and later presses leave it at 10 but still reload.
                if (fontSize > 10) fontSize = fontSize - 10;
                loadPage();
            }
        });

        return layout;
    }

    /**
     * Shows the dialog first, then posts the load 100 ms later on a Handler tied to the calling
     * thread. This gives that thread time to draw the dialog before webdata's database reads and
     * the page load run on it.
     */
    void loadPage() {
        Utils.showProgressDialog(getActivity(), "Loading..", " please wait");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The data string is loaded as UTF-8 HTML with an empty base URL and no history
                // URL.
                mWebView.loadDataWithBaseURL("", webdata(), "text/html", "UTF-8", null);
            }
        }, 100);


    }

    /**
     * Builds the whole report page on every call, reading the stock list from PharmaDb each time
     * and keeping the stock bought within the chosen dates.
     */
    String webdata() {
        // The style defines a custom FS element whose font-size, taken from fontSize, wraps
        // everything in the body.
        StringBuilder stringBuilder = new StringBuilder();


        // Header
        stringBuilder.append("<!DOCTYPE html>\n" +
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
                "font-size:" + fontSize + "%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>");

        List<PharmacyStockPurchaseLedger> invList;


        // The list is read fresh on each call. Each entry supplies its first medicine and its
        // transaction id, which the loop below uses.
        invList = PharmaDb.getInstance().getPharmaStockUnwindMedList(null, "OPEN", true);


        stringBuilder.append(
                "<table style=\"width:100%\">\n" +
                        "  <caption>STOCK DETAILS");

        stringBuilder.append(
                "<th>Medicine</th>\n" +
                        "<th>Date</th>\n" +
                        "<th>Invoice</th>\n" +
                        "<th>BatchID</th>\n" +
                        "<th>EXP</th>\n" +
                        "<th>MRP</th>\n" +
                        "<th>Supplier Rate</th>\n" +
                        "<th>S.Rate+Tax</th>\n" +
                        "<th>Qty(#pack)</th>\n" +
                        "<th>Free Qty</th>\n" +
                        "<th>Amount(Before Tax)</th>\n" +
                        "<th>Amount(After Tax)</th>\n" +
                        "<th>Amount(@MRP)</th>\n" +
                        "<th>PACK SIZE</th>\n" +
                        "<th>RACK</th>\n" +
                        "<th>IGST</th>\n" +
                        "<th>CGST</th>\n" +
                        "<th>SGST</th>\n" +
                        "<th>GST</th>\n" +
                        "<th>Supplier</th>\n" +
                        "<th>HSN</th>\n" +
                        "<th>Pur.Type</th>\n" +
                        "<th>Status</th>\n");
        // Each entry gives at most one table row.
        for (final PharmacyStockPurchaseLedger pharmaStockLog : invList) {


            // Only the first medicine of each entry is shown. An entry with an empty medicine list
            // would throw IndexOutOfBoundsException here.
            final PharmacyStockPurchaseLedger.PharmaStockMedicine pharmaStockMedicine = pharmaStockLog.getMedicines().get(0);

            final String medId = pharmaStockLog.getStockTransactionId();

            // A second lookup by transaction id gives the ledger-level fields: purchase date,
            // invoice, supplier, HSN, type and status. A ledger with a null purchase date passes
            // the range check below and is still listed.
            final PharmacyStockPurchaseLedger ledger = PharmaDb.getInstance().getPharmaStockListByRecordId(medId);
            // Only stock bought within the chosen days, from the start of the from day to the end
            // of the to day.
            if (ledger.getPurchaseDate() != null && (ledger.getPurchaseDate().before(Utils.beginOfDay(mfromDate))
                    || ledger.getPurchaseDate().after(Utils.endOfDay(mtoDate))))
                continue;
            // Each derived amount is a unit value times the paid quantity, and free quantity is
            // never counted. For example, supplier rate 12.5 with 4 paid gives 50.00 before tax.
            // The S.Rate+Tax and after-tax columns use getRetailPrice, and the @MRP column uses
            // getMRP.
            stringBuilder.append(
                    "<tr>" +
                            "<td>" + pharmaStockMedicine.getMedicineName() + "</td> \n" +
                            "<td>" + Utils.sdfformat(sdf, ledger.getPurchaseDate()) + "</td> \n" +
                            "<td>" + ledger.getPurchaseInvoiceNumber() + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getBatchId() + "</td> \n" +
                            "<td>" + Utils.sdfformat(sdf, pharmaStockMedicine.getExpiryDate()) + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getMRP() + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getSupplierRate() + "</td> \n" +
                            "<td>" + String.format("%.2f", pharmaStockMedicine.getRetailPrice()) + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getPurchasePaidQuantity() + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getPurchaseFreeQuantity() + "</td> \n" +
                            "<td>" + String.format("%.2f", (pharmaStockMedicine.getSupplierRate() * pharmaStockMedicine.getPurchasePaidQuantity())) + "</td> \n" +
                            "<td>" + String.format("%.2f", (pharmaStockMedicine.getRetailPrice() * pharmaStockMedicine.getPurchasePaidQuantity())) + "</td> \n" +
                            "<td>" + String.format("%.2f", (pharmaStockMedicine.getMRP() * pharmaStockMedicine.getPurchasePaidQuantity())) + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getPackSize() + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getRackPosition() + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getIgst() + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getCgst() + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getSgst() + "</td> \n" +
                            "<td>" + pharmaStockMedicine.getGst() + "</td> \n" +
                            "<td>" + ledger.getSupplierName() + "</td> \n" +
                            "<td>" + ledger.getHSN() + "</td> \n" +
                            "<td>" + ledger.getPurchaseType() + "</td> \n" +
                            "<td>" + ledger.getStatus() + "</td> \n" +
                            "</tr>");
        }


        // Closes the table after all the rows have been written.
        stringBuilder.append(
                "</table><br>\n");
        // Closes the FS wrapper and the document that the header opened.
        stringBuilder.append("</FS></body></html>");


        return stringBuilder.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {
    }
}
