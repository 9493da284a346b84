/*
 * Shows one ledger entry, picked by the record id passed to newInstance, as an HTML table in a
 * WebView. Its buttons print that same HTML or ask the host activity to edit the entry. The record
 * is loaded from LedgerDb in onCreateView and webdata reads that loaded record, so webdata can
 * only run after the view is created. The host must implement TxnDetailsFragmentListner, or
 * onAttach throws.
 */
package com.alvenix.admin.Ledger;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvenix.admin.Ledger.data.LedgerTxn;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

//Design flow form ledgerTxnList fragement
// Routine view txnDetail //

public class LedgerTxnDetailViewFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the record id for onCreate to read back.
     */
    private static final String STOCK_RECORD_ID = "record_Id";
    private static final int POPUP_SUPPLIER_NAME = 2;

    private String mRecordId;
    /**
     * Loaded in onCreateView and read by webdata; null until the view is created.
     */
    private LedgerTxn mStokeLedger;
    private TextView remarks;
    private TxnDetailsFragmentListner mCallback;

    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public interface TxnDetailsFragmentListner {
        void onLedgerEditRequest(String recordID);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Kept so the edit button can pass the record id to the activity, which in
            // HospLedgerActivity checks the modify permission before switching screens.
            mCallback = (TxnDetailsFragmentListner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TxnDetailsFragmentListner");
        }
    }

    public LedgerTxnDetailViewFragment() {
        // Required empty public constructor
    }

    public static LedgerTxnDetailViewFragment newInstance(String pRecordId) {
        LedgerTxnDetailViewFragment fragment = new LedgerTxnDetailViewFragment();
        Bundle args = new Bundle();
        // Passing the id through arguments rather than a field lets the framework restore it when
        // it recreates the fragment.
        args.putString(STOCK_RECORD_ID, pRecordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordId = getArguments().getString(STOCK_RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_modify_stock, container, false);
        // Reloaded each time the view is built, so coming back to this fragment shows the record
        // as it is stored now.
        mStokeLedger = LedgerDb.getInstance().getLedgerTxnByRecordId(mRecordId);

        // The remarks view is cast to EditText and filled with the entry's remarks.
        remarks = (EditText) layout.findViewById(R.id.remarks);
        remarks.setText(mStokeLedger.getTxRemarks());

        ImageButton save = (ImageButton) layout.findViewById(R.id.save);

        ImageButton edit = (ImageButton) layout.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCallback.onLedgerEditRequest(mRecordId);
            }
        });


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save hides the edit panel and swaps the save button for the edit button before
                // calling saveStock.
                layout.findViewById(R.id.editinfo).setVisibility(View.GONE);
                layout.findViewById(R.id.save).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.edit).setVisibility(View.VISIBLE);
                saveStock();
            }
        });

        ImageButton print = (ImageButton) layout.findViewById(R.id.print);
        print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Printing rebuilds the HTML from mStokeLedger, giving the same content the
                // WebView shows.
                new HTMLPrinter(getActivity()).print(webdata());
            }
        });

        // The bill and payment totals of the shared layout are hidden; the total appears inside
        // the HTML instead.
        layout.findViewById(R.id.totalBill).setVisibility(View.GONE);
        layout.findViewById(R.id.totalPayment).setVisibility(View.GONE);


        WebView webView = (WebView) layout.findViewById(R.id.details);
        webView.loadDataWithBaseURL("", webdata(), "text/html", "UTF-8", null);

        return layout;
    }


    String webdata() {
        StringBuilder htmlStringBuilder = new StringBuilder();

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

        // Type 0 is labelled INCOME and any other value EXPENSE; a null date makes formatDate
        // return null, which the concatenation writes as the text null.
        htmlStringBuilder.append("<table style=\"width:100%\">\n  <caption><b>LEDGER TXN :" + (mStokeLedger.getTxType() == 0 ? "INCOME" : "EXPENSE") + "&nbsp;&nbsp; DATE:" + formatDate(mStokeLedger.getTxDate()) + "</b>");
        htmlStringBuilder.append("<th>Category</th>\n");
        htmlStringBuilder.append("<th>Description</th>\n");
        htmlStringBuilder.append("<th>Amount</th>\n");


        // Each row shows its amount to two decimals, while the running float total is rounded to a
        // whole number. For example, items of 10.25 and 5.30 print as 10.25 and 5.30 with a total
        // of 16, since 15.55 rounds up.
        float TotalBill = 0;
        for (LedgerTxn.Txn txn : mStokeLedger.getTxn()) {
            htmlStringBuilder.append("<tr>");
            htmlStringBuilder.append("<td>" + txn.getTxCategory() + "</td> \n");
            htmlStringBuilder.append("<td>" + txn.getTxDetails() + "</td> \n");

            float tot = txn.getTxAmount();
            htmlStringBuilder.append("<td>" + String.format("%.2f", tot) + "</td> \n");


            TotalBill = TotalBill + tot;

            htmlStringBuilder.append("</tr>");
        }

        htmlStringBuilder.append("</table><br>\n");

        htmlStringBuilder.append("<td> <b>" + " TOTAL AMOUNT(rounded off)" + " :&nbsp;" + Math.round(TotalBill) + "</td> <b>\n");
        String footer = "</body></html>";
        htmlStringBuilder.append(footer);

        return htmlStringBuilder.toString();
    }

    /**
     * Returns null for a null date; otherwise formats it day/month/year through Utils.sdfformat
     * with the field's pattern.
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

    public void refresh() {

    }

}
