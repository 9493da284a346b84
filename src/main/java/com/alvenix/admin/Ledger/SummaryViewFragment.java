/*
 * Builds a summary of ledger entries for the current date as an HTML page, shown in a WebView and
 * printable through the same builder. webdata queries LedgerDb and splits each entry's items into
 * an income table and an expense table by the entry's type. It puts the rounded totals and the net
 * balance above both tables. The layout of the detail screen is reused with its editing, remarks
 * and total views hidden. When the query finds nothing, the page is empty.
 */
package com.alvenix.admin.Ledger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvenix.admin.Ledger.data.LedgerTxn;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SummaryViewFragment extends Fragment {

    private static final String STOCK_RECORD_ID = "record_Id";
    private static final int POPUP_SUPPLIER_NAME = 2;


    private TextView remarks;

    /**
     * Day/month/year pattern used by formatDate for the table captions.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");


    public SummaryViewFragment() {
        // Required empty public constructor
    }

    public static SummaryViewFragment newInstance() {
        SummaryViewFragment fragment = new SummaryViewFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_modify_stock, container, false);


        // The layout is the one the detail screen uses, so its remarks, save and edit controls are
        // hidden here.
        layout.findViewById(R.id.remarks).setVisibility(View.GONE);

        layout.findViewById(R.id.save).setVisibility(View.GONE);
        layout.findViewById(R.id.edit).setVisibility(View.GONE);


        ImageButton print = (ImageButton)layout.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new HTMLPrinter(getActivity()).print(webdata());
            }
        });

        layout.findViewById(R.id.totalBill).setVisibility(View.GONE);
        layout.findViewById(R.id.totalPayment).setVisibility(View.GONE);


        WebView webView = (WebView) layout.findViewById(R.id.details);
        // The HTML is built once when the view is created, so the page reflects the store at that
        // moment; HospLedgerActivity replaces this fragment after each successful sync to rebuild
        // it.
        webView.loadDataWithBaseURL("", webdata(), "text/html", "UTF-8", null);

        return layout;
    }


    String webdata() {
        StringBuilder htmlStringBuilder = new StringBuilder();

        StringBuilder htmlStringBuilderEx = new StringBuilder();
        StringBuilder htmlStringBuilderINC = new StringBuilder();

        String header = "<!DOCTYPE html>\n" +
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
                "</style>\n" +
                "</head>\n" +
                "<body>";

        htmlStringBuilder.append(header);
        // Both date bounds come from separate new Date() calls, so both are the current time when
        // this runs.
        List<LedgerTxn> ledgerTxnList = LedgerDb.getInstance().getLedgerTxnListByDate("", new Date(), new Date(), -1, -1);
        if(ledgerTxnList == null || ledgerTxnList.size() == 0){
            LogUtils.d("Raghu7","Ledger List empty");
            // A null or empty result returns an empty string, so the WebView and any print get no
            // tables and no totals.
            return "";

        }

      // Both captions take their date from the first entry only, even when the list holds several.
      LedgerTxn listBYDate =  ledgerTxnList.get(0);
        htmlStringBuilderEx.append("<table style=\"width:100%\">\n  <caption><b>LEDGER EXPENSE TXN :&nbsp;&nbsp; DATE:" + formatDate(listBYDate.getTxDate()) +  "</b>");
        htmlStringBuilderEx.append("<th>Category</th>\n");
        htmlStringBuilderEx.append("<th>Description</th>\n");
        htmlStringBuilderEx.append("<th>Amount</th>\n");


        htmlStringBuilderINC.append("<table style=\"width:100%\">\n  <caption><b>LEDGER INCOME TXN :&nbsp;&nbsp; DATE:" + formatDate(listBYDate.getTxDate()) +  "</b>");
        htmlStringBuilderINC.append("<th>Category</th>\n");
        htmlStringBuilderINC.append("<th>Description</th>\n");
        htmlStringBuilderINC.append("<th>Amount</th>\n");

        float TotalBillEx = 0;
        float TotalBillInc = 0;


        for (LedgerTxn listByDate : ledgerTxnList) {
            for (LedgerTxn.Txn txn : listByDate.getTxn()) {
                // Each row is built on its own so it can be appended to whichever table the
                // entry's type selects.
                StringBuilder rowBuilder = new StringBuilder();
                rowBuilder.append("<tr>");
                rowBuilder.append("<td>" + txn.getTxCategory() + "</td> \n");
                rowBuilder.append("<td>" + txn.getTxDetails() + "</td> \n");

                float tot = txn.getTxAmount();
                rowBuilder.append("<td>" + String.format("%.2f", tot) + "</td> \n");

                rowBuilder.append("</tr>");

                // type 0 is income, anything else is expense
                if(listByDate.getTxType() == 0){
                    TotalBillInc = TotalBillInc + tot;
                    htmlStringBuilderINC.append(rowBuilder.toString());
                }else{
                    TotalBillEx = TotalBillEx + tot;
                    htmlStringBuilderEx.append(rowBuilder.toString());
                }
            }
        }

        htmlStringBuilderEx.append("</table><br>\n");
        htmlStringBuilderINC.append("</table><br>\n");


        // Totals are rounded only when written, and the net is rounded from the float difference.
        // For example, income 10.6 and expense 5.4 show as 11 and 5, but the net shows as 5
        // because 5.2 rounds down.
        htmlStringBuilder.append("<td> <b><font color=\"red\"> TOTAL INCOME:&nbsp;" + Math.round(TotalBillInc) + "</td> \n");
        htmlStringBuilder.append("<td> <br> TOTAL EXPENSE :&nbsp;" + Math.round(TotalBillEx) + "</td> \n");
        htmlStringBuilder.append("<td> <br> NET BALANCE :&nbsp;" + Math.round(TotalBillInc - TotalBillEx) + "</td> </b></font><br><br>\n");
        // The income table always comes before the expense table, whatever order the entries
        // arrived in.
        htmlStringBuilder.append(htmlStringBuilderINC.toString());
        htmlStringBuilder.append(htmlStringBuilderEx.toString());
        String footer = "</body></html>";
        htmlStringBuilder.append(footer);

        return htmlStringBuilder.toString();
    }

    /**
     * A null date returns null, which the caption concatenation writes as the text null; otherwise
     * it formats with the field's pattern through Utils.sdfformat.
     */
    String formatDate(Date pDate) {
        String sDate = null;
        if (pDate == null) {
            return null;
        }

        sDate = Utils.sdfformat(sdf, pDate);

        return sDate;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    void saveStock() {


    }
    public void refresh(){

    }

}
