/*
 * Builds the HTML for a printed pharmacy bill from one PharmacyPatientPurchaseLedger. makeHTML
 * stores the context and purchase. processData then turns the drug lines into an HTML table and a
 * totals line, kept in two fields. loadContentForPharma fills a template with these values. The
 * template comes from the patient database when a non-blank one exists, and otherwise from a
 * bundled raw resource. In both paths a "$" followed by a two-digit number is swapped for the
 * value getReplacedCode gives for that number, so processData must run before any template is
 * loaded.
 */
package com.alvenix.admin.Pharmacy.data;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.List;

public class PharmaPrintBuilder {

    /**
     * Day/month/year format used for both the expiry column and the bill date; SimpleDateFormat is
     * not thread-safe, so one builder should not be shared across threads.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    // constants
    private static final int DOC_NAME = 1;
    /**
     * Each key equals the index of its marker in TEMPLATE_CODES, so key 2 selects "$02PAT_NAME";
     * getReplacedCode switches on these keys.
     */
    private static final int PAT_NAME =2;
    private static final int PAT_ID   =3;
    private static final int BILL_ID = 4;
    private static final int BILL_DATE = 5;
    private static final int BILL_TABLE_CONTENT = 6;
    private static final int BILL_AMOUNT = 7;


    /**
     * Index 0 is a placeholder so each marker sits at the index of its two-digit number; a
     * template marker must match its entry in full, name included, for the replace to change it.
     */
    private String[]TEMPLATE_CODES = {"DUMMY", "$01DOC_NAME","$02PAT_NAME", "$03PAT_ID", "$04BILL_ID", "$05BILL_DATE",
                              "$06BILL_TABLE_CONTENT", "$07BILL_AMOUNT"};
    /**
     * Set by makeHTML and read by getReplacedCode for the doctor, patient, bill id and date
     * markers.
     */
    private PharmacyPatientPurchaseLedger mPurchase;
    /**
     * Both are filled by processData and stay null until it runs; a null value is put into the
     * template as a single space.
     */
    private String mBillTableContent;
    private String mBillAmount;
    private Context mContext;


    /**
     * Always returns true, so makeHTML always goes on to load the template. The header cells come
     * first, then one row per drug line in list order, numbered from 1. An empty list gives a
     * header-only table with zero tax totals.
     */
    boolean processData(PharmacyPatientPurchaseLedger purchase) {


        StringBuilder builder = new StringBuilder();

        builder.append("<table style=\"width:100%\">\n");
        builder.append("<th>Sl#</th>\n");
        builder.append("<th>Rack</th>\n");
        builder.append("<th>Name</th>\n");
        builder.append("<th>MFR</th>\n");
        builder.append("<th>BATCH</th>\n");
        builder.append("<th>EXP</th>\n");
        builder.append("<th>Qty</th>\n");
        builder.append("<th>RATE</th>\n");
        builder.append("<th>Amount</th>\n");
        builder.append("<th>GST</th>\n");
        builder.append("<th>CESS</th>\n");
        builder.append("<th>Total</th>\n");

        // Running sums over all lines; the IGST, CGST and SGST amounts are summed separately and
        // only later added into one GST figure.
        float totalIgst = 0;
        float totalCgst = 0;
        float totalSgst = 0;
        float totalCess = 0;
        List<PharmacyPatientPurchaseLedger.PatDrugPurcahse> drugPurcahseList = purchase.getDrugList();
        int slNo  =1;
        float totalDiscount = 0;
        for(PharmacyPatientPurchaseLedger.PatDrugPurcahse drugPurcahse: drugPurcahseList) {
            float gst = 0;
            float igst = 0;
            float cgst = 0;
            float sgst = 0;
            float cess = 0;
            float unitcost = 0;

            // manuf , if more than 6 characters then shrink to 5 charcters.
            String manuf = drugPurcahse.getManuf();
            // Names longer than six characters are cut to their first five, so "ABCDEFG" prints as
            // "ABCDE"; a name of exactly six characters is kept whole.
            if (manuf != null && manuf.length() > 6) {
                manuf = manuf.substring(0, 5);
            }

            builder.append("<tr>");
            builder.append("<td>" + slNo + "</td> \n");
            slNo++;
            // htmlText escapes HTML characters and passes null through, and string concatenation
            // prints a null as "null".
            builder.append("<td>" + htmlText(drugPurcahse.getRackPosition()) + "</td> \n");
            builder.append("<td>" + htmlText(drugPurcahse.getMedicineName()) + "</td> \n");
            builder.append("<td>" + htmlText(manuf) + "</td> \n");
            builder.append("<td>" + htmlText(drugPurcahse.getBatchId()) + "</td> \n");
            builder.append("<td>" + Utils.sdfformat(sdf, drugPurcahse.getExpiryDate()) + "</td> \n");
            builder.append("<td>" + drugPurcahse.getPurchasedQty() + "</td> \n");

            // In giving the value we need to ensure that we have total MRP figure.
            // And provide the unit price. We need to take tax from the back.
            gst = drugPurcahse.getGst() + 100 + drugPurcahse.getCess();
            // MRP is taken as tax-inclusive, with a divisor of 100 plus the GST and cess rates:
            // MRP 112 with GST 12 and cess 0 gives unitcost 112 * 100 / 112 = 100.
            unitcost = (drugPurcahse.getMRP() * 100 / gst) ;
            // Each tax amount is its rate applied to the pre-tax line value: unitcost 100,
            // quantity 2 and GST 12 give gstAmount 100 * 2 * 12 / 100 = 24.
            float gstAmount = unitcost * drugPurcahse.getPurchasedQty() * drugPurcahse.getGst() / 100;
            // The split amounts are not printed per line; they only feed the bill totals.
            igst = unitcost * drugPurcahse.getPurchasedQty() * drugPurcahse.getIgst() / 100;
            cgst = unitcost * drugPurcahse.getPurchasedQty() * drugPurcahse.getCgst() / 100;
            sgst = unitcost * drugPurcahse.getPurchasedQty() * drugPurcahse.getSgst() / 100;
            cess = unitcost * drugPurcahse.getPurchasedQty() * drugPurcahse.getCess() / 100;
            builder.append("<td>" +  String.format("%.2f", unitcost) +  "</td> \n");
            float amount = unitcost * drugPurcahse.getPurchasedQty();
            builder.append("<td>" + String.format("%.2f", amount) + "</td> \n");

            builder.append("<td>" + String.format("%.2f", gstAmount) + "</td> \n");
            builder.append("<td>" + String.format("%.2f", cess) + "</td> \n");
            // The Total column is MRP times quantity, 112 * 2 = 224 in the example above, which
            // equals amount plus gstAmount when cess is zero.
            builder.append("<td>" + String.format("%.2f", drugPurcahse.getMRP() * drugPurcahse.getPurchasedQty()) + "</td> \n");
            totalCgst = totalCgst + cgst;
            totalIgst= totalIgst + igst;
            totalSgst = totalSgst + sgst;
            totalCess = totalCess + cess;
            // Discounts are not taken off per line; their sum is used only in the totals line.
            totalDiscount = totalDiscount + drugPurcahse.getDiscount();
            builder.append("</tr>");

        }

        builder.append("</table><br>\n");
        // Only the IGST, CGST and SGST sums make up the printed GST total; the per-line gstAmount
        // values are not summed.
        float totalTax = totalIgst + totalCgst + totalSgst;

        // Backs taxes out of the bill total and adds back the discount: a bill total of 214 with
        // 24 tax, no cess and a discount of 10 gives 214 - 24 - 0 + 10 = 200.
        float totalAmount= purchase.getTotalBillAmount() - totalTax - totalCess + totalDiscount;
        // With a discount the totals line also shows a rounded subtotal (bill total plus discount)
        // and the discount itself; without one it shows only the amount, GST, CESS and the rounded
        // total.
        if (totalDiscount > 0) {
            float subtotal = purchase.getTotalBillAmount() + totalDiscount;
            mBillAmount = "<b>" + "Amount:&nbsp;" + String.format("%.2f", totalAmount) +"&nbsp;&nbsp; GST&nbsp;:" + String.format("%.2f", totalTax) + "&nbsp;&nbsp; CESS&nbsp;:" + String.format("%.2f", totalCess) + " &nbsp;&nbsp; SUBTOTAL:&nbsp;" + Math.round(subtotal) + "<br>Discount:&nbsp;" + String.format("%.2f", totalDiscount) + "&nbsp;&nbsp;&nbsp;&nbsp;TOTAL:&nbsp;" + Math.round(purchase.getTotalBillAmount()) + "</b>";
        } else {
            mBillAmount = "<b>" + "Amount:" + String.format("%.2f", totalAmount) +"&nbsp;&nbsp; GST:" + String.format("%.2f", totalTax) + "&nbsp;&nbsp; CESS&nbsp;:" + String.format("%.2f", totalCess) + " &nbsp;&nbsp;TOTAL:&nbsp;" + Math.round(purchase.getTotalBillAmount()) + "</b>";
        }
        mBillTableContent = builder.toString();

        return true;
    }

    /**
     * Needs mContext, which makeHTML sets. A stored template counts only when its text is
     * non-blank after trimming. Otherwise the method asks for the template list to be refreshed
     * from the server and prints this bill with the bundled general template.
     */
    String loadContentForPharma() {
        Resources res = mContext.getResources();

        PrintTemplate template = PatientDb.getInstance().getMR_Template("ANY", LocalStorage.getInstance().getHospital().getHospId(), "PHARMACY_BILL_PRINT_TEMPLATE");
        if (template != null && template.getTemplate() != null && template.getTemplate().trim().isEmpty() == false) {
            return loadContentFromString(template.getTemplate());
        } else {
            Utils.refreshTemplateListFromServer(mContext, false);
            return loadContent(res.openRawResource(R.raw.pharma_bill_general));
        }
    }


    /**
     * Looks only at the first "$" in each line, and joins the lines without separators. A read
     * error is printed and the content read before it is returned, and the reader is closed in
     * every case.
     */
    String loadContent(InputStream inputStream) {

        BufferedReader in =
                new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        StringBuilder content = new StringBuilder();
        try {
            while ((inputLine = in.readLine()) != null) {
                int index = inputLine.indexOf("$");
                // The marker must be followed by two digits and name a known code. Anything else
                // leaves the line as it is.
                if (index != -1 && index + 3 <= inputLine.length()
                        && Character.isDigit(inputLine.charAt(index + 1)) && Character.isDigit(inputLine.charAt(index + 2))) {
                    // Number 0 selects "DUMMY", for which getReplacedCode returns an empty string,
                    // so that word is removed from the line.
                    int num = Integer.parseInt(inputLine.substring(index + 1, index + 3));
                    String replace = getReplacedCode(num);
                    LogUtils.d("Dev1", replace);
                    if (replace == null) replace = " ";
                    // Numbers 8 and above have no entry and leave the line unchanged; for a known
                    // code, replace changes every copy of that marker on the line.
                    if (num < TEMPLATE_CODES.length) {
                        inputLine = inputLine.replace(TEMPLATE_CODES[num], replace);
                        LogUtils.d("Dev11", " num:" + num + " template code:" + TEMPLATE_CODES[num] + inputLine);
                    }
                }
                content.append(inputLine);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content.toString();
    }

    /**
     * Unlike loadContent, this scans the whole string and restarts from the first remaining "$"
     * after each change.
     */
    private String loadContentFromString(String template) {
        int index = template.indexOf("$");
        int safeCheck = 0;
        while(index != -1) {
            // Caps the loop at 501 passes, because a "$" whose text does not match its
            // TEMPLATE_CODES entry, such as "$03XYZ", is left in place and found again on every
            // pass.
            if (safeCheck > 500) {
                LogUtils.d("Dev44", " Exiting out of safe check");
                LogUtils.d("Dev44", template);
                break;
            }
            int num;
            try {
                // Fewer than two characters after the "$", or characters that do not parse as a
                // number, give -1, which the check below treats as unknown.
                num = Integer.parseInt(template.substring(index + 1, index + 3));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                num = -1;
            }
            String replace = getReplacedCode(num);
            if (replace == null) replace = " ";
            // unknown codes: drop this marker's "$" instead of replacing
            if (num < 0 || num >= TEMPLATE_CODES.length) {
                template = template.substring(0, index) + template.substring(index + 1);
            } else {
                // Every copy of the marker is replaced at once, so later copies are already gone
                // before the next search.
                template = template.replace(TEMPLATE_CODES[num], replace);
            }


            index = template.indexOf("$");
            safeCheck++;
        }
        return template;
    }

    /**
     * Needs makeHTML's field assignments and processData to have run first. Names are upper-cased
     * before escaping, and the table and totals go in unescaped because they are already HTML. Any
     * other key, including 0 and -1, gives an empty string.
     */
    private String getReplacedCode(int key) {
        switch (key) {
            case DOC_NAME:
                return htmlText(mPurchase.getDocName().toUpperCase());
            case PAT_NAME:
                return htmlText(mPurchase.getPatName().toUpperCase());
            case PAT_ID:
                return htmlText(mPurchase.getPatId());
            case BILL_ID:
                return htmlText(mPurchase.getBillId());
            case  BILL_DATE:
                return Utils.sdfformat(sdf,mPurchase.getPurchaseDate());
            case  BILL_TABLE_CONTENT:
                return mBillTableContent;
            case  BILL_AMOUNT:
                return mBillAmount;
        }
        return "";
    }

    /**
     * Escapes HTML special characters such as "<" and "&" so that data cannot break the markup;
     * null stays null.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Keeps the context and purchase in fields, so two calls running at once on one builder would
     * overwrite each other's state. Returns null only if processData reports failure.
     */
    public String makeHTML(PharmacyPatientPurchaseLedger purchase, Context context) {
        mContext = context;
        mPurchase = purchase;
        if (processData(purchase)) {
            return loadContentForPharma();
        }
        return null;
    }

}
