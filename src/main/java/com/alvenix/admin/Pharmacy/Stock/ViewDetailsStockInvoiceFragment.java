/*
 * Shows one pharmacy stock purchase invoice and lets the user add a cash payment, change its
 * status and remarks, print a bill, or hand the record to the host activity for editing. The
 * invoice is loaded from the local database by the record id passed in through newInstance.
 * onCreateView reads that ledger into mStokeLedger, fills the totals and the status spinner, and
 * renders an HTML summary plus a medicine table into a WebView. The print button builds a separate
 * HTML bill from the same ledger. Saving changes that same ledger object and sends it to
 * PharmaManager asynchronously, then reports back through the listener that onAttach requires of
 * the host activity.
 */
package com.alvenix.admin.Pharmacy.Stock;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewDetailsStockInvoiceFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the record id and onCreate reads it back.
     */
    private static final String STOCK_RECORD_ID = "record_Id";
    private static final int POPUP_SUPPLIER_NAME = 2;

    /**
     * Ledger loaded in onCreateView and read by every HTML builder; saveStock changes it in place
     * and then passes this same object to modifyStock.
     */
    private PharmacyStockPurchaseLedger mStokeLedger;

    /**
     * Host activity, set in onAttach; called when edit is tapped and after a successful update.
     */
    private ViewDetailsStockInvoiceFragmentListener mCallback;
    private String mRecordId;

    private TextView supplierNameButton;
    private TextView hsn;
    private TextView purDate;
    private TextView totalPaymentDone;
    private Spinner mStatusType;
    private TextView remarks;
    private TextView newpayment;
    private TextView invoice;
    private TextView saleDisc;
    private TextView mPurchaseType;
    private TextView paymentHist;
    private TextView invoiceBill;

    /**
     * Pattern used by formatDate for every date shown: two-digit day, two-digit month, four-digit
     * year, separated by slashes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Contract for the host activity: onStockUpdated after a successful save, and onStokEdited
     * with this fragment's record id when edit is tapped.
     */
    public interface ViewDetailsStockInvoiceFragmentListener {
        public void onStockUpdated();
        public void onStokEdited(String stockId);
    }

    /**
     * Fails at attach time with a ClassCastException naming the activity if it does not implement
     * the listener, so later mCallback calls always find the right type.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ViewDetailsStockInvoiceFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ViewDetailsStockInvoiceFragmentListener");
        }
    }

    /**
     * The id goes into the arguments Bundle rather than a field so that onCreate can read it even
     * when the framework recreates the fragment through the empty constructor.
     */
    public static ViewDetailsStockInvoiceFragment newInstance(String param1) {
        ViewDetailsStockInvoiceFragment fragment = new ViewDetailsStockInvoiceFragment();
        Bundle args = new Bundle();
        args.putString(STOCK_RECORD_ID, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public ViewDetailsStockInvoiceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mRecordId stays null, and null is still what onCreateView passes to
        // the database lookup.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(STOCK_RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final FrameLayout root = (FrameLayout) inflater.inflate(
                R.layout.fragment_modify_stock, container, false);

        // The lookup runs each time the view is created; the rest of this method, the HTML
        // builders and saveStock call methods on the result without a null check.
        mStokeLedger = PharmaDb.getInstance().getPharmaStockById(mRecordId);

        // Both remarks and newpayment are cast to EditText but held as TextView, which is all
        // getText and setText need.
        remarks = (EditText) root.findViewById(R.id.remarks);
        remarks.setText(mStokeLedger.getRemarks());
        mStatusType = (Spinner) root.findViewById(R.id.status);
        // The status spinner starts on the stored status when it is one of its entries, otherwise
        // on its first entry, so a save sends that status unless the user picks another.
        mStatusType.setSelection(0);
        // The loop does not stop at a match, so if the stored status appears more than once the
        // last position wins.
        for (int i = 0; i < mStatusType.getCount(); i++) {
            if (mStatusType.getItemAtPosition(i).equals(mStokeLedger.getStatus())) {
                mStatusType.setSelection(i);
            }
        }
        newpayment = (EditText) root.findViewById(R.id.newpayment);
        final ImageButton save = (ImageButton) root.findViewById(R.id.save);
        ImageButton edit = (ImageButton) root.findViewById(R.id.edit);
        // Edit only passes the record id up to the host activity; this fragment changes nothing
        // itself.
        edit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mCallback.onStokEdited(mRecordId);
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are switched before saveStock runs, so they stay switched even when
                // saveStock returns early on unparsable payment text or a refused close.
                root.findViewById(R.id.editinfo).setVisibility(View.GONE);
                root.findViewById(R.id.save).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.edit).setVisibility(View.VISIBLE);
                saveStock();
            }
        });

        ImageButton imgButton = (ImageButton) root
                .findViewById(R.id.print);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bill HTML is built at tap time, so it reflects any payment already added to
                // mStokeLedger in this fragment.
                new HTMLPrinter(getActivity()).print(webdataForPatientBill());
            }
        });

        invoiceBill = ((TextView) root.findViewById(R.id.totalBill));
        // "%.0f" rounds to a whole number, e.g. a cost of 1234.6 shows as "Total Amount: 1235".
        invoiceBill.setText("Total Amount: "+ String.format("%.0f", mStokeLedger.getTotalPurchaseCost()));
        totalPaymentDone = ((TextView) root.findViewById(R.id.totalPayment));
        totalPaymentDone.setText("Total Payment: "+ String.format("%.0f", mStokeLedger.getTotalPaymentDone()));

        WebView invoiceWebView1 = (WebView) root
                .findViewById(R.id.details);
        String english1 = webdata();
        // The content is fully inline HTML, so no base URL or history URL is given.
        invoiceWebView1.loadDataWithBaseURL(null, english1, "text/html", "UTF-8", null);
        return root;
    }

    /**
     * Builds the printable return bill: for each medicine, the paid quantity times MRP is treated
     * as a GST-inclusive amount, the GST part is split out, and the GST-free amounts are summed
     * into a rounded total.
     */
    String webdataForPatientBill() {
        StringBuilder sb = new StringBuilder();

        String patientBillFront = "<!DOCTYPE html>\n"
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
                + "</style>\n"
                + "</head>\n"
                + "<body>";
        sb.append(patientBillFront);

        sb.append("<table style=\"width:100%\">\n" +
                "  <caption><b>PATIENT RETURN INVOICE:" + mStokeLedger.getPurchaseInvoiceNumber() + "&nbsp;&nbsp; DATE:" + formatDate(mStokeLedger.getPurchaseDate()) + "</b>");
        sb.append("<th>Medicine</th>\n");
        sb.append("<th>Manuf</th>\n");
        sb.append("<th>BatchID</th>\n");
        sb.append("<th>EXP</th>\n");
        sb.append("<th>MRP</th>\n");
        sb.append("<th>Qty</th>\n");
        sb.append("<th>Amount Before GST</th>\n");
        sb.append("<th>GST Deducted</th>\n");
        sb.append("<th>Amount after GST</th>\n");

        List<PharmacyStockPurchaseLedger.PharmaStockMedicine> medicines = mStokeLedger.getMedicines();
        float totalWithoutGST = 0;
        for (PharmacyStockPurchaseLedger.PharmaStockMedicine medicine : medicines) {
            sb.append("<tr>");
            sb.append("<td>" + medicine.getMedicineName() + "</td> \n");
            sb.append("<td>" + medicine.getManuf() + "</td> \n");
            sb.append("<td>" + medicine.getBatchId() + "</td> \n");
            sb.append("<td>" + formatDate(medicine.getExpiryDate()) + "</td> \n");
            sb.append("<td>" + String.format("%.2f", medicine.getMRP()) + "</td> \n");
            sb.append("<td>" + medicine.getPurchasePaidQuantity() + "</td> \n");
            // Example: quantity 10, MRP 11.2 and GST 12 give amtBeforeGST 112, gstVal
            // 112*0.12/1.12 = 12 and amtAfterGST 100, so the "after GST" column holds the amount
            // with tax removed.
            float amtBeforeGST = medicine.getPurchasePaidQuantity()*medicine.getMRP();
            // GST portion contained in a GST-inclusive amount
            float gstVal = amtBeforeGST*medicine.getGst()/100f/(1+medicine.getGst()/100f);
            float amtAfterGST = amtBeforeGST - gstVal;
            totalWithoutGST += amtAfterGST;
            sb.append("<td>" + String.format("%.2f", amtBeforeGST) + "</td> \n");
            sb.append("<td>" + String.format("%.2f", gstVal) + "</td> \n");
            sb.append("<td>" + String.format("%.2f", amtAfterGST) + "</td> \n");
            sb.append("</tr>");
        }

        String patientBillEnd = "</table><br>\n";
        sb.append(patientBillEnd);

        // Math.round on a float rounds halves up, so a summed 99.5 prints as 100.
        String endRow = "<td> <b> " + "TOTAL AMOUNT(rounded off) :&nbsp;" + Math.round(totalWithoutGST) + "</td> <b>\n" ;
        sb.append(endRow);

        String patientBillBack = "</body></html>";
        sb.append(patientBillBack);
        return sb.toString();
    }

    /**
     * Builds the on-screen page: a one-row purchase summary table for the whole invoice, followed
     * by the per-medicine table from medicineDetails.
     */
    String webdata() {
        StringBuilder sb = new StringBuilder();

        String tableFront = "<!DOCTYPE html>\n"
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
                + "</style>\n"
                + "</head>\n"
                + "<body>";
        sb.append(tableFront);

        // sb1 and sb2 collect payment dates and amounts in the same order, one per line, so each
        // date lines up with its amount across the two cells.
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();


        sb.append("<table style=\"width:100%\">\n" +
                "  <caption>PURCHASE SUMMARY");
        sb.append("<th>Invoice</th>\n");
        sb.append("<th>Supplier</th>\n");
        sb.append("<th>Purchase Date</th>\n");
        sb.append("<th>Amount</th>\n");
        sb.append("<th>Discount</th>\n");
        sb.append("<th>CGST</th>\n");
        sb.append("<th>IGST</th>\n");
        sb.append("<th>SGST</th>\n");
        sb.append("<th>Total Amount(AT)</th>\n");
        sb.append("<th>Payment Date</th>\n");
        sb.append("<th>Paid</th>\n");
        sb.append("<th>Status</th>\n");
        sb.append("<th>Type</th>\n");
        sb.append("<th>Remarks</th>\n");

        List<PharmacyStockPurchaseLedger.PharmaPayment> payments = mStokeLedger.getPaymentList();
        float amountPaid = 0;
        // With a null payment list, both cells hold only the closing total line, which then shows
        // 0.00.
        if (payments != null) {
            for (PharmacyStockPurchaseLedger.PharmaPayment payment : mStokeLedger.getPaymentList()) {
                sb1.append(formatDate(payment.getPaymentDate()) + "<br>");
                sb2.append(String.format("%.2f", payment.getAmountPaid()) + "<br>");
                amountPaid += payment.getAmountPaid();
            }
        }
        String totalPaid = String.format("%.2f", amountPaid);
        sb1.append("<font color=\"red\">Total Paid");
        sb2.append(totalPaid+"</font>");

        sb.append("<tr>");
        // String.valueOf turns a null into the text "null" before htmlEncode escapes any markup in
        // the invoice, supplier and remarks text; status and type are inserted without encoding.
        sb.append("<td>" + TextUtils.htmlEncode(String.valueOf(mStokeLedger.getPurchaseInvoiceNumber())) + "</td> \n");
        sb.append("<td>" + TextUtils.htmlEncode(String.valueOf(mStokeLedger.getSupplierName())) + "</td> \n");
        sb.append("<td>" + formatDate(mStokeLedger.getPurchaseDate()) + "</td> \n");
        sb.append("<td>" + String.format("%.2f", mStokeLedger.getTotalSupplierRate()) + "</td> \n");
        // The discount is recomputed from the medicine lines by getTotalDiscount rather than read
        // as a stored ledger total.
        sb.append("<td>" + String.format("%.2f", getTotalDiscount(mStokeLedger)) + "</td> \n");
        sb.append("<td>" + String.format("%.2f", mStokeLedger.getTotalCGST()) + "</td> \n");
        sb.append("<td>" + String.format("%.2f", mStokeLedger.getTotalIGST()) + "</td> \n");
        sb.append("<td>" + String.format("%.2f", mStokeLedger.getTotalSGST()) + "</td> \n");
        sb.append("<td>" + String.format("%.2f", mStokeLedger.getTotalPurchaseCost()) + "</td> \n");
        sb.append("<td>" + sb1.toString() + "</td> \n");
        sb.append("<td>" + sb2.toString() + "</td> \n");
        sb.append("<td>" + mStokeLedger.getStatus() + "</td> \n");
        sb.append("<td>" + mStokeLedger.getPurchaseType() + "</td> \n");
        sb.append("<td>" + TextUtils.htmlEncode(String.valueOf(mStokeLedger.getRemarks())) + "</td> \n");
        sb.append("</tr>");

        String tableEnd = "</table><br>\n";
        sb.append(tableEnd);

        sb.append("<br>");

        StringBuilder tableContent = new StringBuilder();
        String table = medicineDetails(mStokeLedger);
        tableContent.append(table);

        sb.append(tableContent.toString());

        String tableBack = "</body></html>";
        sb.append(tableBack);

        return sb.toString();
    }

    /**
     * Builds one table row per medicine from the given ledger; an empty list leaves just the
     * caption and headers.
     */
    String medicineDetails(PharmacyStockPurchaseLedger stok) {
        StringBuilder sb = new StringBuilder();

        sb.append("<table style=\"width:100%\">\n" +
                "  <caption><b>INVOICE:" + stok.getPurchaseInvoiceNumber() + "&nbsp;&nbsp; DATE:" + formatDate(stok.getPurchaseDate())+"</b>");

        sb.append("<th>Medicine</th>\n");
        sb.append("<th>Manuf</th>\n");
        sb.append("<th>BatchID</th>\n");
        sb.append("<th>EXP</th>\n");
        sb.append("<th>MRP</th>\n");
        sb.append("<th>DISCOUNT %</th>\n");
        sb.append("<th>Supplier Rate</th>\n");
        sb.append("<th>S.Rate+Tax</th>\n");
        sb.append("<th>Qty(pack)</th>\n");
        sb.append("<th>Free Qty</th>\n");
        sb.append("<th>PACK SIZE</th>\n");
        sb.append("<th>RACK</th>\n");
        sb.append("<th>Amount</th>\n");
        sb.append("<th>IGST</th>\n");
        sb.append("<th>CGST</th>\n");
        sb.append("<th>SGST</th>\n");
        sb.append("<th>GST</th>\n");

        List<PharmacyStockPurchaseLedger.PharmaStockMedicine> medicines = stok.getMedicines();

        for (PharmacyStockPurchaseLedger.PharmaStockMedicine medicine : medicines) {
            sb.append("<tr>");
            sb.append("<td>" + medicine.getMedicineName() + "</td> \n");
            sb.append("<td>" + medicine.getManuf() + "</td> \n");
            sb.append("<td>" + medicine.getBatchId() + "</td> \n");
            sb.append("<td>" + formatDate(medicine.getExpiryDate()) + "</td> \n");
            sb.append("<td>" + medicine.getMRP() + "</td> \n");
            sb.append("<td>" + medicine.getDiscountRate() + "</td> \n");
            sb.append("<td>" + medicine.getSupplierRate() + "</td> \n");
            sb.append("<td>" + String.format("%.2f", medicine.getRetailPrice()) + "</td> \n");
            sb.append("<td>" + medicine.getPurchasePaidQuantity() + "</td> \n");
            sb.append("<td>" + medicine.getPurchaseFreeQuantity() + "</td> \n");
            sb.append("<td>" + medicine.getPackSize() + "</td> \n");
            sb.append("<td>" + medicine.getRackPosition() + "</td> \n");
            // The amount is paid packs times retail price, e.g. 4 packs at 25.5 give 102.00; free
            // quantity does not count.
            sb.append("<td>" + String.format("%.2f", medicine.getPurchasePaidQuantity()*medicine.getRetailPrice()) + "</td> \n");
            sb.append("<td>" + medicine.getIgst() + "</td> \n");
            sb.append("<td>" + medicine.getCgst() + "</td> \n");
            sb.append("<td>" + medicine.getSgst() + "</td> \n");
            sb.append("<td>" + medicine.getGst() + "</td> \n");
            sb.append("</tr>");
        }

        String tableEnd = "</table><br>\n";
        sb.append(tableEnd);

        return sb.toString();
    }

    /**
     * A missing date returns null, which string concatenation then writes into the HTML as the
     * text "null".
     */
    String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return Utils.sdfformat(sdf, date);
    }

    /**
     * Applies the form to mStokeLedger in this order: optional new payment, then the status check,
     * then status and remarks, then the asynchronous update.
     */
    void saveStock() {

        // A blank or whitespace-only entry adds no payment. Any other text is parsed as a float,
        // and text that does not parse is refused with a toast before anything is changed.
        if(!newpayment.getText().toString().trim().isEmpty()){
            float paid;
            try {
                paid = Float.parseFloat(newpayment.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), "Enter valid payment", Toast.LENGTH_LONG).show();
                return;
            }
            // Each payment added here is recorded as CASH with the current time as its date.
            PharmacyStockPurchaseLedger.PharmaPayment payment = new PharmacyStockPurchaseLedger.PharmaPayment();
            payment.setPaymentMode("CASH");
            payment.setAmountPaid(paid);
            payment.setPaymentDate(new Date());
            List<PharmacyStockPurchaseLedger.PharmaPayment> payments = mStokeLedger.getPaymentList();
            // When the ledger has no list yet, a new one is created and set back on the ledger so
            // that it holds the payment.
            if (payments == null) {
                payments = new ArrayList<>();
            }
            payments.add(payment);
            mStokeLedger.setPaymentList(payments);
            // The running total grows by the same amount and the label updates at once; these
            // changes stay on mStokeLedger even if the close check later stops the save or the
            // update fails.
            float pay = mStokeLedger.getTotalPaymentDone() + paid;
            mStokeLedger.setTotalPaymentDone(pay);
            totalPaymentDone.setText("Total Payment: "+ String.format("%.0f", mStokeLedger.getTotalPaymentDone()));
        }

        // The spinner entries are strings; the selection is either the one set in onCreateView or
        // the user's choice.
        String statusType = (String) mStatusType.getSelectedItem();
        LogUtils.d("StockDebug2", "Status type: " + statusType);

        // Only a status other than OPEN goes through okToCloseInvoice; when that check fails, the
        // dialog is only acknowledged and the save stops before status and remarks are written.
        if (!statusType.equals("OPEN")) {
            if(!okToCloseInvoice()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Medicine purchased under this invoice is still available. Cannot close this invoice")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
        }
        // Remarks are read from the field at save time, so whatever is typed there replaces the
        // stored remarks.
        mStokeLedger.setStatus(statusType);
        mStokeLedger.setRemarks(remarks.getText().toString());
        // The progress dialog opens before the asynchronous call and is dismissed in both the
        // success and the error callback.
        Utils.showProgressDialog(getActivity(), "Updating Stock",
                "Stock updation in progress");

        PharmaManager.getInstance().modifyStock(mStokeLedger,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object result) {
                        Utils.dismissProgressDialog();
                        mCallback.onStockUpdated();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Utils.dismissProgressDialog();
                        // The toast needs a Context, and getActivity returns null once the
                        // fragment is detached, for example when the response arrives after the
                        // user leaves the screen.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Stock update failed: " + message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sums each line's discount as a percentage of supplier rate times paid quantity, e.g. 10% on
     * 5 packs at 20 gives 10.0; an empty medicine list gives 0.
     */
    float getTotalDiscount(PharmacyStockPurchaseLedger stok) {
        float discount = 0;
        List<PharmacyStockPurchaseLedger.PharmaStockMedicine> medicines = stok.getMedicines();

        for (PharmacyStockPurchaseLedger.PharmaStockMedicine medicine : medicines) {
            discount +=  medicine.getDiscountRate()*medicine.getPurchasePaidQuantity()*medicine.getSupplierRate() / 100f;
        }
        return discount;
    }

    /**
     * Returns true in every case, so saveStock goes on with whatever status is selected.
     */
    boolean okToCloseInvoice() {
        return true;
    }

    /**
     * The body is empty, so calling it leaves the screen unchanged.
     */
    public void refresh() {}
}
