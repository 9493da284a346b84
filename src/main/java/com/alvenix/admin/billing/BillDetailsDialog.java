/*
 * Shows, prints and deletes the bill tied to a consultation slot. show fetches the bill by the
 * slot's bill id through getBillFromServer, which stores it in the static mHospBill. Only after
 * that fetch succeeds does show load the HTML from buildHTML into the dialog's web view and open
 * the dialog. The PRINT button runs loadContent, which takes the receipt HTML from
 * ConsultBillBuilder and has preprocessStr fill its placeholders from mHospBill, then sends it to
 * HTMLPrinter. DELETE BILL sends the id of the loaded mHospBill to the delete endpoint; because
 * that field is static, every dialog and print reads whichever bill was fetched last.
 */
package com.alvenix.admin.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.BillingSystem.HospBilling;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.print.ConsultBillBuilder;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BillDetailsDialog {

    /**
     * Last bill parsed by getBillFromServer; null until a fetch succeeds. buildHTML handles null,
     * while preprocessStr and the DELETE BILL button expect it to be set.
     */
    private static HospBilling mHospBill;

    /**
     * Encodes a value as HTML text via String.valueOf, so a null value appears as the text null
     * and characters such as an ampersand become entities.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the filled receipt from the current mHospBill and hands it to HTMLPrinter; it is
     * reached from the PRINT button after show has loaded the bill.
     */
    private static void printIPBill(Activity activity, DoctorAppointment appo, DoctorAppointment.Slot slot) {
        String str = loadContent(activity, appo, slot);
        new HTMLPrinter(activity).print(str);
    }

    /**
     * Posts the bill id, with a fixed remarks value of NA, to the DELETE_BILL endpoint. The
     * returned true only means the call was made; the outcome arrives through callback, which gets
     * success for any reply reaching onSuccess and the error id and message otherwise. A
     * JSONException while building the body is printed and no request is sent.
     */
    public static boolean DeleteBill(String billId, final IAsyncResponse callback) {
        NetworkManager mManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.DELETE_BILL);
        try {
            JSONObject mObject = new JSONObject();
            mObject.put("_id", billId);
            mObject.put("remarks", "NA");
            mManager.request(urlParams.url, urlParams.method, null, mObject, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject obj) {
                    LogUtils.d("Namaz", "JSON :" + obj.toString());
                    callback.onResponse("success");
                }

                @Override
                public void onError(int errId, String message) {
                    callback.onError(errId, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fetches one bill, passing the id as the _id query parameter, and parses the data object of
     * the reply into mHospBill with Gson. Like DeleteBill, it returns true once the request is
     * issued and reports the result only through callback.
     */
    public static boolean getBillFromServer(String billId, final IAsyncResponse callback) {
        NetworkManager mManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_BILL_BYID);
        String urlSuffix = "?_id=" + billId;

        mManager.request(urlParams.url+urlSuffix, urlParams.method, null, null, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                LogUtils.d("Namaz", "JSON :" + obj.toString());

                // The pattern treats T and Z as literal characters, so dates must arrive as ISO
                // text with milliseconds and a trailing Z.
                Gson mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                try {
                    // If the reply has no data object, getJSONObject throws, the callback gets
                    // error id -1, and mHospBill keeps its previous value.
                    mHospBill = mGson.fromJson(obj.getJSONObject("data").toString(), new TypeToken<HospBilling>() {
                    }.getType());

                    // The value passed is a fixed string; show's callback ignores it and reads
                    // mHospBill instead.
                    callback.onResponse("ODNE");

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, e.getMessage());
                }
            }

            @Override
            public void onError(int errId, String message) {
                callback.onError(errId, message);
            }
        });

        return true;
    }



    /**
     * Needs a slot that carries a bill id. A progress dialog covers the fetch: on success the
     * receipt HTML is loaded and the dialog appears, on error only the progress dialog is
     * dismissed and no dialog is shown.
     */
    public static void show(final Activity activity, final DoctorAppointment.Slot slot, final DoctorAppointment appo) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater factory = LayoutInflater.from(activity);
        final View view = factory.inflate(R.layout.webview_gen, null);
        final WebView mWebView = (WebView) view.findViewById(R.id.details);
        alert.setView(view);

        alert.setTitle("Consultation Bill");
        Utils.showProgressDialog(activity, "Loading", "Loading from Server");
        getBillFromServer(slot.getBillId(), new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                // The HTML comes from mHospBill, which the fetch that just completed has set.
                String mStr = buildHTML(activity, appo, slot, false);
                mWebView.loadDataWithBaseURL(null, mStr, "text/html", "UTF-8", null);
                Utils.dismissProgressDialog();
                alert.show();
            }

            @Override
            public void onError(int errId, String errMsg) {
                Utils.dismissProgressDialog();
            }
        });

        // PRINT rebuilds the receipt from the print template instead of reusing the on-screen
        // HTML, then closes this dialog.
        alert.setPositiveButton("PRINT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                printIPBill(activity, appo, slot);
                dialog.cancel();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setNeutralButton("DELETE BILL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.showProgressDialog(activity, "Deleting record", " is in progress. please wait..");
                // Deletes the bill held in mHospBill, which is the one shown here unless another
                // fetch has replaced it since. Both outcomes dismiss the progress dialog and close
                // this dialog.
                DeleteBill(mHospBill.get_id(), new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        dialog.cancel();
                    }

                    @Override
                    public void onError(int errId, String errMsg) {
                        Utils.dismissProgressDialog();
                        dialog.cancel();
                    }
                });
            }
        });
    }

    /**
     * Builds the on-screen receipt: a fixed style block, then, when mHospBill is loaded, a
     * two-column table with one row per bill item and a sentence giving the net total, the
     * upper-cased patient and doctor names and the appointment date as dd/MM/yy. With no bill
     * loaded, the result is an empty styled page.
     */
    static String buildHTML(final Activity activity, final DoctorAppointment appo, final DoctorAppointment.Slot slot, boolean isForPrint) {
        StringBuilder mStrBuilder = new StringBuilder();
        SimpleDateFormat sdfformat = new SimpleDateFormat("dd/MM/yy");

        mStrBuilder.append("<!DOCTYPE html>\n").
                append("<html>\n").
                append("<head>\n").
                append("<style>\n").
                append("").
                append("table, th, td {\n" +
                        "    border: 1px solid black;\n" +
                        "    border-collapse: collapse;\n" +
                        "}\n" +
                        "th, td {\n" +
                        "    padding: 5px;\n" +
                        "    text-align: left;\n" +
                        "}\n" +
                        "FS {\n").append("font-size:").append(100).append("%; ;\n}").append("</style>\n</head>\n").append("<body><FS>");

        if (mHospBill == null) {
            mStrBuilder.append("</FS></body></html>");

        } else {

            mStrBuilder.append("<br><table style=\"width:100%\">\n <caption>PAYMENT RECEIPT");
            mStrBuilder.append("<th>Description</th>\n");
            mStrBuilder.append("<th>Amount</th>\n");

            //fees
            for (HospBilling.HospBillItem item : mHospBill.getItems()) {
                // One row per item, with the bill type HTML-encoded and the received amount
                // written as is; an item of type CONSULTATION FEE with 300 received gives a row of
                // those two values.
                mStrBuilder.append("<tr>");
                mStrBuilder.append("<td>" + escapeHtml(item.getBillType()) + "</td> \n");
                mStrBuilder.append("<td>" + item.getAmt_received() + "</td> \n");
                mStrBuilder.append("</tr>");
            }


            mStrBuilder.append("</table><br>\n");

            // Names are upper-cased before encoding; Utils.sdfformat formats the appointment date
            // with the dd/MM/yy pattern created above.
            mStrBuilder.append("<br><p>Received Rs/- "+mHospBill.getNetTotalPaymentReceived()+" from <b>Mr./Mrs "+escapeHtml(slot.getPatName().toUpperCase())+"</b> for the consulation made on " + Utils.sdfformat(sdfformat, appo.getAppoDate())+". Details as shown above.<br><b>" + escapeHtml(appo.getDocName().toUpperCase()) +"</b>" +"</p>");

            mStrBuilder.append("</FS></body></html>");
        }
        return mStrBuilder.toString();
    }

    /**
     * Fills the placeholders of a receipt template from mHospBill, slot and appo, so mHospBill
     * must be loaded first because its items and net total are read. The fee table is inserted
     * first, and each later replace runs over the whole text, that table included. String.replace
     * swaps every occurrence, so a placeholder used twice is filled twice.
     */
    static String preprocessStr(final String str, DoctorAppointment appo, DoctorAppointment.Slot slot) {

        StringBuilder mFeeStr = new StringBuilder();
        SimpleDateFormat sdfformat = new SimpleDateFormat("yyyy-MM-dd");

        mFeeStr.append("<br><table style=\"width:100%\">\n <caption>PAYMENT RECEIPT");
        mFeeStr.append("<th>Description</th>\n");
        mFeeStr.append("<th>Amount</th>\n");

        //fees
        for (HospBilling.HospBillItem item : mHospBill.getItems()) {
            mFeeStr.append("<tr>");
            mFeeStr.append("<td>" + escapeHtml(item.getBillType()) + "</td> \n");
            mFeeStr.append("<td>" + item.getAmt_received() + "</td> \n");
            mFeeStr.append("</tr>");
        }


        mFeeStr.append("</table><br>\n");
        // Unlike buildHTML, the printed form puts the total on its own bold line after the table
        // instead of in a sentence.
        mFeeStr.append("<br><b>TOTAL:" + mHospBill.getNetTotalPaymentReceived() + "<br>");

        // Text values pass through Utils.ToUpperCase and are then HTML-encoded. The consult date
        // comes from the slot's consulted time in yyyy-MM-dd form, not from the appointment date.
        String Template = str.replace("$CONSULT_FEE_TABLE_CONTENT", mFeeStr.toString())
                .replace("$PAT_NAME", escapeHtml(Utils.ToUpperCase(slot.getPatName())))
                .replace("$PAT_ID", escapeHtml(Utils.ToUpperCase(slot.getPatId())))
                .replace("$PAT_PHONE_NUM", escapeHtml(Utils.ToUpperCase(slot.getPatPhone())))
                .replace("$CONS_DATE", Utils.sdfformat(sdfformat, slot.getConsultedTime()))
                .replace("$DOC_NAME", escapeHtml(Utils.ToUpperCase(appo.getDocName())))
                ;

        // The signature is expected at <external storage>/c/alvenix/signature/<docId>.jpg. The
        // directory is created if absent, and the result of mkdirs is ignored.
        String signPath = Environment.getExternalStorageDirectory() + "/c/alvenix/signature";

        // The image is named by doctor id, so each doctor has one signature file.
        String filePath = signPath + "/" + appo.getDocId() + ".jpg";

        File mDir = new File(signPath);
        if (!mDir.exists()) {
            mDir.mkdirs();
        }

        // The placeholder receives the bare file path built above, not a file URL.
        Template = Template.replace("$SIGNATURE", filePath);

        // The logo block is fixed markup whose image source is a relative path.
        Template = Template.replace("$ALVENIX_LOGO",
                "\t\t<div class=\"right\">\n" +
                        "\t\t\t<img style=\"vertical-align:middle\" src=\"./alvenix.png\" width=\"36px\"  height=\"36px\"/> <span style=\"font-size:medium;color:#999999\"> AlveNix &nbsp;   </span>\n" +
                        "\t\t\t<br>\n" +
                        "\t\t\t<br>\n" +
                        "\t\t</div>"
        );

        return Template;
    }

    /**
     * Looks up the stored consultation receipt template for this hospital. If it is absent or
     * blank, a template refresh from the server is started, yet this call still goes on to build
     * the receipt with ConsultBillBuilder and preprocessStr.
     */
    static String loadContent(final Activity activity, DoctorAppointment appo, DoctorAppointment.Slot slot) {

        String value;

        final Resources mResources = activity.getResources();
        // Requires a hospital in LocalStorage; its id keys the template lookup together with ANY
        // and the template name.
        Hospital mHospital = LocalStorage.getInstance().getHospital();
        final PatientDb mDb = PatientDb.getInstance();
        PrintTemplate template = mDb.getMR_Template("ANY", mHospital.getHospId(), "CONSULTATION FEE RECEIPT_PRINT_TEMPLATE");
        if (template == null || template.getTemplate() == null || template.getTemplate().trim().isEmpty()) {
            //we have to load from network since Template for this document does not exist.
            Utils.refreshTemplateListFromServer(activity, false);

        }
        // The receipt template is ConsultBillBuilder's (its numbered codes, one a line): it fills
        // them from the same stored or raw template, then the named codes here are filled.
        value = new ConsultBillBuilder(activity).setSlot(slot).setDoctorAppointment(appo).toHTML();
        return preprocessStr(value, appo, slot);
    }
}
