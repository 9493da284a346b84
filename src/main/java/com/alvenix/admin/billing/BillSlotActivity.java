/*
 * Lets staff enter the fees for a booked slot and post them as a bill. onCreate fills the header
 * from the slot and appointment extras, renders the patient's earlier visits, newest first, into a
 * web view, and wires the confirm button. Confirm turns the two fee fields into bill items and
 * passes the bill to HospAddBillingData, which posts it with the hospital id. A reply whose status
 * is not 200 asks whether to post again, and a good reply stores the new bill id on the slot and
 * returns it to the caller.
 */
package com.alvenix.admin.billing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.BillingSystem.HospBilling;
import com.alvenix.admin.ConfirmDialog;
import com.alvenix.admin.R;
import com.alvenix.admin.SuperUser.SearchDoctorListAdapter;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects fees for one slot and posts them as an OPD bill. Requires parcelable extras "slot" and
 * "appo". On a successful post it sets RESULT_OK with the billed slot and finishes.
 */
public class BillSlotActivity extends AppCompatActivity {
    private SearchDoctorListAdapter mAdapter;
    /**
     * Both come from the starting intent; the confirm handler and the post reply read them.
     */
    private DoctorAppointment appo;
    private DoctorAppointment.Slot slot;

    /**
     * Encodes a value as HTML text via String.valueOf, so a null name shows as the text null.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_slot);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both extras must be present, since they are dereferenced right below.
        slot = (DoctorAppointment.Slot) getIntent().getParcelableExtra("slot");
        appo = getIntent().getParcelableExtra("appo");
        String docName = appo.getDocName();
        String specialtyId = appo.getDocSpeciality();
        ((TextView) findViewById(R.id.txtDocName)).setText(docName + ", " + specialtyId);
        String patient = slot.getPatName() + ", " + slot.getPatId();
        ((TextView) findViewById(R.id.txtPatient)).setText(patient);

        SimpleDateFormat sdfformat = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder mStrBuilder = new StringBuilder();

        List<DoctorAppointment.PreviousVisitInfo> lastVisits = slot.getPreviousVisitInfo();

        if (lastVisits != null) {
            // Sorting in place by descending appointment date puts the latest visit in the first
            // row.
            Collections.sort(lastVisits, new Comparator<DoctorAppointment.PreviousVisitInfo>() {
                @Override
                public int compare(DoctorAppointment.PreviousVisitInfo o1, DoctorAppointment.PreviousVisitInfo o2) {
                    return o2.getAppoDate().compareTo(o1.getAppoDate());
                }
            });
        }

        // The history page is built and loaded only when there is at least one earlier visit;
        // otherwise nothing is loaded into the web view and mStrBuilder stays empty.
        if ( lastVisits != null && lastVisits.size() > 0) {
            mStrBuilder.append("<!DOCTYPE html>\n").
                    append("<html>\n").
                    append("<head>\n").
                    append("<style>\n").
                    append("table, th, td {\n" +
                            "    border: 1px solid black;\n" +
                            "    border-collapse: collapse;\n" +
                            "}\n" +
                            "th, td {\n" +
                            "    padding: 5px;\n" +
                            "    text-align: left;\n" +
                            "}\n" +
                            "FS {\n").append("font-size:").append(100).append("%; ;\n}").append("</style>\n</head>\n").append("<body><FS>");

            final WebView mWebView = (WebView) findViewById(R.id.previousVisit);
            Date today = new Date();
            mStrBuilder.append("<table><tr><th>DATE</th><th>DAYS</th><th>DOCTOR</th><th>PAYMENT</th><th>Consult Type</th></tr>");
            for (DoctorAppointment.PreviousVisitInfo info : lastVisits) {
                mStrBuilder.append("<tr><td>" + Utils.sdfformat(sdfformat, info.getAppoDate()) + "</td>\n");
                // DAYS is whole days since the visit: the millisecond difference divided by
                // 86,400,000 with integer truncation, so a visit 3.5 days ago shows 3 and one
                // earlier today shows 0.
                mStrBuilder.append("<td>" + (today.getTime() - info.getAppoDate().getTime())/(24*60*60*1000) + "</td>\n");
                mStrBuilder.append("<td>" + escapeHtml(info.getDocName()) + "</td>\n");
                // The fee is written without encoding; the doctor name and consult type are
                // encoded.
                mStrBuilder.append("<td>" + info.getBillConsFees() + "</td>\n");
                mStrBuilder.append("<td>" + escapeHtml(info.getConsultType()) + "</td></tr>\n");
            }
            mStrBuilder.append("</table");

            mStrBuilder.append("</FS></body></html>");
            mWebView.loadDataWithBaseURL("", mStrBuilder.toString(), "text/html", "UTF-8", null);
        }

        LogUtils.d("333333", "hi " + mStrBuilder.toString());
        ((TextView) findViewById(R.id.txtSlotNumber)).setText(slot.getSlotNum() + "");
        ((TextView) findViewById(R.id.txtConsFeesOnline)).setText(slot.getConsFeesApp() + "");
        // Formats the appointment as month abbreviation, day and 12-hour time with AM or PM, using
        // US month names.
        String slotTime = Utils.sdfformat(new SimpleDateFormat("MMM, d - h:mm a", Locale.US), appo.getAppoDate());
        ((TextView) findViewById(R.id.txtSlotTime)).setText(slotTime);

        final EditText editConsFees = (EditText) findViewById(R.id.consFees);
        final EditText editRegFees = (EditText) findViewById(R.id.regFees);
        final Button btnConfirm = (Button) findViewById(R.id.btnConmfirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Empty or unparsable text leaves the fee at 0 because the exception is swallowed,
                // so an empty field bills a consultation fee of 0.
                String strFees = editConsFees.getText().toString();
                float fees = 0;
                try {
                    fees = Float.parseFloat(strFees);
                } catch (Exception ex) {
                }

                strFees = editRegFees.getText().toString();
                float regFees = 0;
                try {
                    regFees = Float.parseFloat(strFees);
                } catch (Exception ex) {
                }
                // Only a negative consultation fee is rejected, and zero still creates a bill. A
                // negative registration fee is not checked here, but the greater-than-zero test
                // below drops it.
                if (fees < 0) {
                    Toast.makeText(BillSlotActivity.this, "Consultation fees not valid", Toast.LENGTH_LONG).show();

                    return;
                }

                EditText editRemarks = (EditText) findViewById(R.id.patNotes);
                HospBilling billing = new HospBilling();

                // An OPD bill tied to the appointment id, with the doctor as beneficiary of the
                // bill and of each item.
                billing.setModule("OPD");
                billing.setRecordId(appo.getAppoId());
                billing.setPatId(slot.getPatId());
                billing.setPatName(slot.getPatName());
                billing.setPatPhone(slot.getPatPhone());
                billing.setRemarks(editRemarks.getText().toString());
                billing.setBillingBeneficiary(appo.getDocId());
                LogUtils.d("Tester343", "Appo Id:" + appo.getAppoId());

                List<HospBilling.HospBillItem> items = new ArrayList<>();

                // The consultation item is always added, with cost and received amount both equal
                // to the entered fee and the slot id as mapping id.
                HospBilling.HospBillItem item = new HospBilling.HospBillItem();
                item.setCategory(3);
                item.setBillType("CONSULTATION FEE");
                item.setCost(fees);
                item.setAmt_received(fees);
                item.setMapping_id(slot.getId());
                item.setBillingBeneficiary(appo.getDocId());

                items.add(item);

                // A second item is added only for a positive registration fee. Its type is the
                // remarks text, or OTHER FEES when remarks are empty; for example empty remarks
                // and 50 entered give items CONSULTATION FEE and OTHER FEES of 50.
                if (regFees > 0) {
                    item = new HospBilling.HospBillItem();
                    item.setCategory(3);
                    String note = editRemarks.getText().toString();
                    if (note.isEmpty()) {
                        note = "OTHER FEES";
                    }

                    item.setBillType(note);
                    item.setCost(regFees);
                    item.setAmt_received(regFees);
                    item.setMapping_id(slot.getId());
                    item.setBillingBeneficiary(appo.getDocId());
                    items.add(item);
                }

                billing.setItems(items);
                // The request is started before this progress dialog is shown; HospAddBillingData
                // itself dismisses any open one and shows its own.
                HospAddBillingData(billing);
                Utils.showProgressDialog(BillSlotActivity.this, "Billing...", "Billing the slot...");
            }
        });
    }

    /**
     * Serializes the bill with Gson and converts it to a JSONObject so hospId from LocalStorage
     * can be added, then posts it. The returned true only means the request was issued. It calls
     * itself again when the user confirms a repost, reusing the same bill object.
     */
    public boolean HospAddBillingData(final HospBilling billing) {
        NetworkManager mManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams mContact = NetworkConstants.urlMap.get(NetworkConstants.ADD_HOSP_BILLING_URL);
        Gson gson = new Gson();
        String jsonDoctor = gson.toJson(billing);
        JSONObject mObject = null;
        try {
            mObject = new JSONObject(jsonDoctor);
            mObject.put("hospId", LocalStorage.getInstance().getHospital().getHospId());
        } catch (JSONException e) {
            //hmm. something wrong here. ignore.
        }
        LogUtils.d("Tester33", "request :" + mContact.url + mContact.method + mObject);
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(BillSlotActivity.this, "Adding Billing", " to Server");
        mManager.request(mContact.url, mContact.method, null, mObject, mContact.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                LogUtils.d("Namaz", "JSON :" + obj.toString());

                try {
                    // Any status other than 200 is treated as a possible duplicate. OK appends the
                    // current date text to the remarks and posts the same bill again; cancel
                    // finishes with no result set, so the caller gets the default canceled result.
                    if (obj.getInt("status") != 200) {
                        ConfirmDialog.show(BillSlotActivity.this, "Duplicate Entry?", "Looks like a similiar Entry has made before. " +
                                "Are you sure to Continue?" +
                                " then press OK \n", false, new ConfirmDialog.OnConfirmationListener() {
                            @Override
                            public void onConfirmed() {
                                // The change stays on the bill object, so each further repost
                                // appends another date.
                                billing.setRemarks(billing.getRemarks() + new Date());
                                HospAddBillingData(billing);
                            }

                            @Override
                            public void onConfirmedAll() {

                            }

                            @Override
                            public void onCancell() {
                                finish();
                            }
                        });
                        // The progress dialog is closed while the user decides.
                        Utils.dismissProgressDialog();
                        return;
                    }
                    // The billed slot goes back, so the caller can show its bill.
                    slot.setBillId(obj.getJSONObject("bill").getString("_id"));
                    // setResult runs only after bill._id is read from the reply; a reply without
                    // it goes to the catch below, which shows a toast and leaves the activity
                    // open.
                    setResult(RESULT_OK, new Intent().putExtra("slot", slot).putExtra("appo", appo));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.dismissProgressDialog();
                    Toast.makeText(BillSlotActivity.this, "Server Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(int errId, String message) {
                LogUtils.d("Tester33", "On error :" + message);
                // Transport errors show the message and leave the activity open, so confirm can be
                // pressed again.
                AlertSimpleDialog.show(BillSlotActivity.this, "Server Error ", message);
                Utils.dismissProgressDialog();
            }
        });
        return true;
    }
}
