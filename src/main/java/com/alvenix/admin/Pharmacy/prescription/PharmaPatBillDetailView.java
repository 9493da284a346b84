/*
 * Shows a patient's pharmacy purchase history as an HTML page in a WebView, and lets the user
 * print, or hand off for editing, one of that patient's purchases from the current day. The
 * purchase given to newInstance travels through the fragment arguments as JSON and is read back in
 * onCreate, and onCreateView needs it by then. webdata builds the page from every stored purchase
 * of the patient. chooseTheRecord looks up only today's purchases and picks one directly or
 * through a numbered dialog. It then either prints that purchase through printbill or passes its
 * transaction id to the host activity's listener.
 */
package com.alvenix.admin.Pharmacy.prescription;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.Pharmacy.data.PharmaPrintBuilder;
import com.alvenix.admin.Pharmacy.data.PharmacyPatientPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PharmaPatBillDetailView extends Fragment {
    /**
     * Formats the modification notice and the purchase and expiry dates in the page as
     * day/month/year, with a two-digit day and month.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private static final String PAT_PUR_DETAILS = "pat_pur_details";

    private PharmacyPatientPurchaseLedger mPurchase;
    /**
     * Host activity, set in onAttach; it receives the transaction id of the purchase chosen for
     * editing.
     */
    private PatStockModifyFragmentListener mCallback;

    /**
     * The activity hosting this fragment must implement this; chooseTheRecord calls
     * editStockDetails once the user has picked a purchase that can still be edited.
     */
    public interface PatStockModifyFragmentListener {
        void editStockDetails(String txnId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at attach time with a
            // ClassCastException, not later when the edit button is pressed.
            mCallback = (PatStockModifyFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    .toString()
                    + " must implement StockViewFragmentListener");
        }
    }

    public static PharmaPatBillDetailView newInstance(PharmacyPatientPurchaseLedger purchase) {
        PharmaPatBillDetailView fragment = new PharmaPatBillDetailView();
        // This date pattern must match the one in onCreate, or the Date fields of the purchase
        // would not parse back when the JSON is read.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        Bundle args = new Bundle();
        args.putString(PAT_PUR_DETAILS, gson.toJson(purchase));
        fragment.setArguments(args);
        return fragment;
    }

    public PharmaPatBillDetailView() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            String purchase = getArguments().getString(PAT_PUR_DETAILS);
            // The TypeToken gives Gson the target type; mPurchase stays null if the fragment was
            // created without arguments.
            mPurchase = gson.fromJson(purchase, new TypeToken<PharmacyPatientPurchaseLedger>() {}.getType());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.pharma_common,
                container, false);
        TextView label = (TextView) root.findViewById(R.id.title);
        label.setText(mPurchase.getPatName().toUpperCase());

        WebView webView = (WebView) root.findViewById(R.id.details);
        // The HTML is built from the database on the UI thread each time the view is created; a
        // null base URL loads it as a standalone document.
        String data = webdata();
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

        ImageButton printImag = (ImageButton) root.findViewById(R.id.print);
        printImag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false selects printing; the edit button runs the same selection flow with true
                // and hands the record off for editing instead.
                chooseTheRecord(false);
            }
        });

        ImageButton plus = (ImageButton) root.findViewById(R.id.edit);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseTheRecord(true);
            }
        });

        return root;
    }

    /**
     * Renders the purchase through PharmaPrintBuilder and sends it to the printer; when makeHTML
     * returns null, nothing is printed.
     */
    void printbill(PharmacyPatientPurchaseLedger rec) {
        HTMLPrinter printer = new HTMLPrinter(getActivity());
        PharmaPrintBuilder ppb = new PharmaPrintBuilder();
        String data = ppb.makeHTML(rec,getContext());
        if (data != null)
            printer.print(data);
    }

    /**
     * Always returns null; its effect is a toast, a dialog, a print or a listener call. Only
     * today's purchases for the same patient as mPurchase are considered. In edit mode, any
     * purchase that already has a modified date is left out, so each purchase can be edited once.
     */
    String chooseTheRecord(final boolean edit) {
        final List<PharmacyPatientPurchaseLedger> lst = PharmaDb.getInstance().getPharmaPatPurListByPatIdForToday(mPurchase.getPatId());
        if (lst != null && lst.size() > 0)
        {
            if (lst.size() > 1) {
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                // records in the order they are listed, so the shown number maps back to the record
                final List<PharmacyPatientPurchaseLedger> shown = new ArrayList<>();
                // Display number of the next entry, starting at 1, so after the loop it is one
                // more than the number of entries shown. Example: three purchases today, the
                // second already modified, with edit true, gives entries 1 and 2 for the first and
                // third, and i ends at 3.
                int i = 1;
                for (PharmacyPatientPurchaseLedger rec : lst) {
                    if (rec.getModifiedDate() != null && edit) {
                        continue;
                    }
                    adapter.add(i +
                            ": Bill ID =" + rec.getBillId() + " \n" +
                            "Amount=" + rec.getTotalBillAmount());
                    shown.add(rec);
                    i++;
                }
                // If i is still 1, every purchase was skipped as already modified; in print mode
                // nothing is skipped, so with more than one record the dialog always opens.
                if (i == 1 && edit) {
                    Toast.makeText(getActivity(), " You can edit record only once ", Toast.LENGTH_LONG).show();
                } else {
                    AlertListDialog.show(getActivity(), "Select Record ", adapter, new AlertListDialog.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(String name) {
                            // The selected text begins with the display number before the colon,
                            // so "2: Bill ID =..." yields 2, and shown.get(1) is the record that
                            // was listed second.
                            String posStr = name.substring(0,name.indexOf(":"));

                            int pos = 1;
                            try {
                                pos = Integer.parseInt(posStr);
                            } catch (NumberFormatException nfe) {
                                // fall back to the first record
                            }
                            // Indexing shown rather than lst keeps the number pointing at the
                            // right record when modified purchases were left out of the dialog.
                            if (edit)
                                mCallback.editStockDetails(shown.get(pos-1).getPatPurTxnId());
                            else
                                printbill(shown.get(pos-1));
                        }
                    });
                }
            } else {
                // A single purchase skips the dialog but still follows the edit-once rule.
                if (lst.get(0).getModifiedDate() != null && edit) {
                    Toast.makeText(getActivity(), " You can edit record only once ", Toast.LENGTH_LONG).show();
                } else {
                    if (edit)
                        mCallback.editStockDetails(lst.get(0).getPatPurTxnId());
                    else
                        printbill(lst.get(0));
                }
            }
        } else {
            // Reached when the lookup for today returns null or an empty list.
            Toast.makeText(getActivity(), " Only Today's record can be processed", Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Lists every stored purchase of the patient, not only today's. Each one becomes its own
     * table, captioned with date, bill number, bill amount and doctor, with one row per drug
     * holding stock, price and tax columns.
     */
    String webdata() {

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n" +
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
                "<body>");
        List<PharmacyPatientPurchaseLedger> lst = PharmaDb.getInstance().getPharmaPatPurListByPatId( mPurchase.getPatId());
        for (PharmacyPatientPurchaseLedger rec : lst) {
            // A red notice with the modification date and summary is placed above any purchase
            // that has been modified.
            if (rec.getModifiedDate() != null) {
                sb.append("<font color=\"red\"> Record Modified on:"+sdf.format(rec.getModifiedDate()) + rec.getModificationSummary() + "</font><br>");
            }
            sb.append("<table style=\"width:100%\">\n" +
                    "  <caption>");
            sb.append("\nDate:"+ Utils.sdfformat(sdf,rec.getPurchaseDate()));
            sb.append("\n&nbsp; &nbsp;BillNo:"+rec.getBillId() );
            // The caption amount is rounded to the nearest whole number, so 152.6 shows as 153,
            // while the per-drug discount, amount, MRP and RP cells keep two decimals.
            sb.append("\n&nbsp; &nbsp; <b> <font color=\"red\"> Amount: "+ Math.round(rec.getTotalBillAmount()) + "</b></font>");
            sb.append("\n&nbsp; &nbsp; "+ rec.getDocName().toUpperCase());
            sb.append("<th>Name</th>\n" +
                    "<th>Rack</th>\n" +
                    "<th>MFR</th>\n" +
                    "<th>Qty</th>\n" +
                    "<th>Discount</th>\n" +
                    "<th>Amount</th>\n" +
                    "<th>EXP</th>\n" +
                    "<th>MRP</th>\n" +
                    "<th>RP</th>\n" +
                    "<th>IGST</th>\n" +
                    "<th>CGST</th>\n" +
                    "<th>SGST</th>\n" +
                    "<th>GST</th>\n" +
                    "<th>CESS</th>\n");

            List<PharmacyPatientPurchaseLedger.PatDrugPurcahse> drugList = rec.getDrugList();
            for(PharmacyPatientPurchaseLedger.PatDrugPurcahse med: drugList) {
                sb.append("<tr>");
                sb.append("<td>" + med.getMedicineName() +"</td> \n");
                sb.append("<td>" + med.getRackPosition() + "</td> \n");
                sb.append("<td>" + med.getManuf() + "</td> \n");
                sb.append("<td>" + med.getPurchasedQty() + "</td> \n");
                // %.2f formats with the device's default locale, so the decimal separator follows
                // that locale.
                sb.append("<td>" + String.format("%.2f",med.getDiscount())+"</td> \n");
                sb.append("<td>" + String.format("%.2f",med.getTotalAmount()) +"</td> \n");
                sb.append("<td>" + Utils.sdfformat(sdf,med.getExpiryDate()) +"</td> \n");
                sb.append("<td>" + String.format("%.2f",med.getMRP()) +"</td> \n");
                sb.append("<td>" + String.format("%.2f",med.getRP()) +"</td> \n");
                sb.append("<td>" + med.getIgst() +"</td> \n");
                sb.append("<td>" + med.getCgst() +"</td> \n");
                sb.append("<td>" + med.getSgst() +"</td> \n");
                sb.append("<td>" + med.getGst() +"</td> \n");
                sb.append("<td>" + med.getCess() +"</td> \n");
                sb.append("</tr>");

            }
            sb.append("</table><br>\n");
        }
        sb.append("</body></html>");

        return sb.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {

    }

}
