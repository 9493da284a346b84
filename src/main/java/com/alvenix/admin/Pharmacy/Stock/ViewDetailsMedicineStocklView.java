/*
 * Shows a read-only HTML table of one medicine's open stock purchases, taking the medicine name
 * from the fragment arguments. onCreate reads the name, and onCreateView puts it in upper case
 * into the title and loads the page built by webdata into a WebView. webdata asks the pharmacy
 * database for the medicine's stock entries with status OPEN. For each entry it fetches the full
 * purchase record by transaction ID to fill the date, invoice, supplier, HSN, purchase type and
 * status columns. The batch, price, quantity and tax columns come from the entry's first medicine.
 */
package com.alvenix.admin.Pharmacy.Stock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

public class ViewDetailsMedicineStocklView extends Fragment{
    /**
     * Argument key holding the medicine name given to newInstance.
     */
    private static final String STOCK_MEDICINE_NAME = "stock_med_name";
    private String mMedicineName;
    /**
     * Purchase and expiry dates are shown as day, month and four-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private PharmacyStockPurchaseLedger mStokeLedger = new PharmacyStockPurchaseLedger();
    public void refresh(){

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment ViewDetailsMedicineStocklView.
     */
    public static ViewDetailsMedicineStocklView newInstance(String name) {
        ViewDetailsMedicineStocklView fragment = new ViewDetailsMedicineStocklView();
        Bundle args = new Bundle();
         args.putString(STOCK_MEDICINE_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMedicineName = getArguments().getString(STOCK_MEDICINE_NAME);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.pharma_common, container, false);
        TextView textView = (TextView)view.findViewById(R.id.title);
        // Needs the name argument; without it mMedicineName is null and toUpperCase throws.
        textView.setText(mMedicineName.toUpperCase());
        WebView wv = (WebView)view.findViewById(R.id.details);
        wv.loadDataWithBaseURL(null, webdata(), "text/html", "UTF-8", null);
        return view;
    }

    String webdata(){
        StringBuilder msg = new StringBuilder();
        msg.append("<!DOCTYPE html>\n" +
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

        // Asks for this medicine's stock entries with status OPEN; each entry carries its medicine
        // list and a transaction ID.
        List<PharmacyStockPurchaseLedger> lpStockPurchaseLedger = PharmaDb.getInstance().getPharmaStockUnwindMedList(mMedicineName,"OPEN",true);

        msg.append("<table style=\"width:100%\">\n" +
                "  <caption>STOCK DETAILS");

        msg.append("<th>Date</th>\n");
        msg.append("<th>Invoice</th>\n");
        msg.append("<th>BatchID</th>\n");
        msg.append("<th>EXP</th>\n");
        msg.append("<th>MRP</th>\n");
        msg.append("<th>Supplier Rate</th>\n");
        msg.append("<th>S.Rate+Tax</th>\n");
        msg.append("<th>Qty(#pack)</th>\n");
        msg.append("<th>Free Qty</th>\n");
        msg.append("<th>Amount</th>\n");
        msg.append("<th>Amount(with Tax)</th>\n");
        msg.append("<th>PACK SIZE</th>\n");
        msg.append("<th>RACK</th>\n");
        msg.append("<th>IGST</th>\n");
        msg.append("<th>CGST</th>\n");
        msg.append("<th>SGST</th>\n");
        msg.append("<th>GST</th>\n");
        msg.append("<th>CESS</th>\n");
        msg.append("<th>Supplier</th>\n");
        msg.append("<th>HSN</th>\n");
        msg.append("<th>Pur.Type</th>\n");
        msg.append("<th>Status</th>\n");

        for(PharmacyStockPurchaseLedger ledger:lpStockPurchaseLedger) {
            // Only the first medicine of each entry is read, so each entry yields one row.
            PharmacyStockPurchaseLedger.PharmaStockMedicine medicine = ledger.getMedicines().get(0);
            String transactionId = ledger.getStockTransactionId();
            // A second lookup per row fetches the full purchase record that holds the date,
            // invoice and supplier fields.
            PharmacyStockPurchaseLedger stockPurchaseLedger = PharmaDb.getInstance().getPharmaStockListByRecordId(transactionId);
            msg.append("<tr>");
            msg.append("<td>" +Utils.sdfformat(sdf,stockPurchaseLedger.getPurchaseDate()) +"</td> \n");
            msg.append("<td>" +  stockPurchaseLedger.getPurchaseInvoiceNumber() +"</td> \n");
            msg.append("<td>" +  medicine.getBatchId() +"</td> \n");
            msg.append("<td>" +Utils.sdfformat(sdf,medicine.getExpiryDate()) +"</td> \n");
            msg.append("<td>" +medicine.getMRP()+"</td> \n");
            msg.append("<td>" +medicine.getSupplierRate()+"</td> \n");
            // The S.Rate+Tax column shows the retail price, rounded to two decimals.
            float srtax = medicine.getRetailPrice();
            msg.append("<td>" +String.format("%.2f",srtax)+"</td> \n");
            msg.append("<td>" +medicine.getPurchasePaidQuantity()+"</td> \n");
            msg.append("<td>" +medicine.getPurchaseFreeQuantity()+"</td> \n");
            // Amount is supplier rate times paid quantity, with free quantity left out; a rate of
            // 12.5 and 4 packs gives 50.00.
            msg.append("<td>" +String.format("%.2f",(medicine.getSupplierRate()*medicine.getPurchasePaidQuantity()))+"</td> \n");
            // Amount with tax uses the retail price instead; a retail price of 14 and 4 packs
            // gives 56.00.
            msg.append("<td>" +String.format("%.2f",(medicine.getRetailPrice()*medicine.getPurchasePaidQuantity()))+"</td> \n");
            msg.append("<td>" + medicine.getPackSize() +"</td> \n");
            msg.append("<td>" + medicine.getRackPosition() +"</td> \n");
            msg.append("<td>" + medicine.getIgst() +"</td> \n");
            msg.append("<td>" + medicine.getCgst() +"</td> \n");
            msg.append("<td>" + medicine.getSgst() +"</td> \n");
            msg.append("<td>" + medicine.getGst()+"</td> \n");
            msg.append("<td>" + medicine.getCess() +"</td> \n");
            // The supplier name is HTML-escaped; String.valueOf turns a null name into the text
            // null.
            msg.append("<td>" + TextUtils.htmlEncode(String.valueOf(stockPurchaseLedger.getSupplierName())) +"</td> \n");
            msg.append("<td>" + stockPurchaseLedger.getHSN() +"</td> \n");
            msg.append("<td>" + stockPurchaseLedger.getPurchaseType() +"</td> \n");
            msg.append("<td>" + stockPurchaseLedger.getStatus() +"</td> \n");
            msg.append("</tr>");
        }

        msg.append("</table><br>\n");
        msg.append("</body></html>");

        return msg.toString();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
