/*
 * Builds an HTML consultation fee receipt for one appointment slot by substituting numbered
 * `$`-placeholders in a template. Callers set the slot and the doctor session, then call toHTML.
 * processData turns those inputs into encoded strings stored in fields, and loadContent reads the
 * template and swaps in each placeholder's value via getReplacedCode. The template is looked up
 * first through Utils.getTemplate, then the hospital's stored print template, and finally the
 * bundled raw resource. Field values are refreshed only for inputs that are non-null, so a reused
 * builder keeps earlier values otherwise.
 */
package com.alvenix.admin.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ConsultBillBuilder {
    private static final String TAG = "ConsultBillBuilder";
    private final Context mContext;

    DoctorAppointment mDoctorAppo;
    DoctorAppointment.Slot mSlot;
    /**
     * Each constant equals the two-digit number embedded in its code in TEMPLATE_CODES and its
     * index there; loadContent relies on this to find a code from its digits alone.
     */
    final int DOC_NAME = 0;
    final int DOC_SPL = 1;
    final int PAT_NAME = 2;
    final int CONS_DATE = 3;
    final int CONS_FEES = 4;
    final int PAT_ID = 5;
    final int PAT_DETAIL = 6;
    final int PAT_ADDRESS = 7;
    final int REG_FEES = 8;
    final int HOSP_NAME = 9;
    final int HOSP_PLACE = 10;
    final int TOTAL_FEES = 11;
    final int TOKEN = 12;
    final int CONS_FEE_ONLINE = 13;
    final int FEE_TYPE = 14;

    final String TEMPLATE_CODES[] = {"$00DOC_NAME", "$01DOC_SPL", "$02PAT_NAME", "$03CONS_DATE", "$04CONS_FEE", "$05PAT_ID",
            "$06PAT_DETAIL", "$07PAT_ADDRESS", "$08REG_FEE", "$09HOSP_NAME", "$10HOSP_PLACE",
            "$11TOTAL_FEE", "$12TOKEN", "$13CONS_FEE_ONLINE", "$14FEE_TYPE"};

    private String mStrDate = "";
    private String mStrDocName = "";
    private String mStrDocSpl = "";
    private String mStrPatName = "";
    private String mStrPatId = "";
    private String mStrPatDetail = "";
    private String mStrPatAddress = "";
    private String mStrConsFees = "";
    private String mStrRegFees = "";
    private String mStrTotalFees = "";

    private String mStrHospName = "";
    private String mStrHospPlace = "";
    private String mStrToken = "";
    private String mStrConsFeesOnline = "";

    public ConsultBillBuilder(Context ctx) {
        mContext = ctx;
    }

    public ConsultBillBuilder setSlot(DoctorAppointment.Slot slot) {
        this.mSlot = slot;
        return this;
    }

    public ConsultBillBuilder setDoctorAppointment(DoctorAppointment docApp) {
        this.mDoctorAppo = docApp;
        return this;
    }


    /**
     * Returns a US-locale Calendar set to the given date.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    private void processData() {
        if (mSlot != null) {
            SimpleDateFormat sdfNextVisit = new SimpleDateFormat("dd/MM/yyyy");
            // The receipt date prefers the consulted time, then the scheduled time, then the
            // current time.
            if (mSlot.getConsultedTime() != null) {
                mStrDate = Utils.sdfformat(sdfNextVisit, mSlot.getConsultedTime());
            } else if (mSlot.getScheduledTime() != null) {
                mStrDate = Utils.sdfformat(sdfNextVisit, mSlot.getScheduledTime());
            } else {
                mStrDate = Utils.sdfformat(sdfNextVisit, Calendar.getInstance().getTime());
            }
            // An encoded value is null when the slot field is null; loadContent then leaves that
            // placeholder in the output unchanged.
            mStrPatName = htmlEncode(mSlot.getPatName());
            mStrPatAddress = htmlEncode(mSlot.getPatAddress());
            mStrPatId = htmlEncode(mSlot.getPatId());
            // Gender and age are separated by a non-breaking space so they stay together in the
            // rendered receipt.
            mStrPatDetail = htmlEncode(mSlot.getPatGender()) + ", &nbsp; " + Utils.getAgeInStrings(mSlot.getPatDOB());
            mStrConsFees = "" + mSlot.getBillConsFees();
            mStrRegFees = "" + mSlot.getBillRegFees();
            mStrConsFeesOnline = "" + mSlot.getConsFeesApp();
            // The total is the sum of the consultation, registration and online consultation fees;
            // for example, 300, 100 and 0 give 400.
            mStrTotalFees = "" + (mSlot.getBillConsFees() + mSlot.getBillRegFees() + mSlot.getConsFeesApp());
            mStrToken = "" + mSlot.getSlotNum();
        }

        if (mDoctorAppo != null) {
            // The doctor line combines the session's doctor name and speciality.
            mStrDocName = mDoctorAppo.getDocName() + ", " + mDoctorAppo.getDocSpeciality();
            mStrHospName = mDoctorAppo.getHospName();
            mStrHospPlace = mDoctorAppo.getHospPlace();
        }
    }

    private String loadContent() {
        LogUtils.d(TAG, "Loading HTML content");
        Resources res = mContext.getResources();

        InputStream in = null;
        LocalStorage.getInstance().getNurse();
        in = Utils.getTemplate("consult_fee_receipt");
        if (in == null) {
            Hospital h = LocalStorage.getInstance().getHospital();
            PrintTemplate rt = PatientDb.getInstance().getMR_Template("ANY", h.getHospId(), "CONSULTATION FEE RECEIPT" + "_PRINT_TEMPLATE");
            if (rt != null && rt.getTemplate() != null && !rt.getTemplate().trim().isEmpty()) {
                in = new ByteArrayInputStream(rt.getTemplate().getBytes());
            } else {
                in = res.openRawResource(R.raw.consult_fee_receipt);
            }
        }
        BufferedReader fin = new BufferedReader(new InputStreamReader(in));
        String s = "";
        StringBuilder sb = new StringBuilder();
        try {
            while ((s = fin.readLine()) != null) {
                // Only the first '$' on a line is examined, and it must be followed by two digits.
                // For example, "$04CONS_FEE" parses to 4, and every occurrence of that code on the
                // line becomes the consultation fee, while any other code on the same line is left
                // as it is.
                int startIndex = s.indexOf("$");
                if (startIndex != -1 && startIndex + 3 <= s.length()
                        && Character.isDigit(s.charAt(startIndex + 1))
                        && Character.isDigit(s.charAt(startIndex + 2))) {
                    // Template codes carry their two-digit index right after the '$'
                    int num = Integer.parseInt(s.substring(startIndex + 1, startIndex + 3));
                    // A number past the last code, or a null value, leaves the line unchanged.
                    if (num < TEMPLATE_CODES.length && getReplacedCode(num) != null) {
                        s = s.replace(TEMPLATE_CODES[num], getReplacedCode(num));
                        LogUtils.d("DevTag53", s + " num= " + num + " template code =" + TEMPLATE_CODES[num] + " replace code " +  getReplacedCode(num));
                    }
                }
                sb.append(s);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception opening file " + e);
            e.printStackTrace();
        } finally {
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d(TAG, "DONE loading HTML.");
        return sb.toString();
    }

    /**
     * Unmatched positions yield empty text; FEE_TYPE returns fixed text rather than a field.
     */
    private String getReplacedCode(int pos) {
        switch (pos) {
            case DOC_NAME:
                return mStrDocName;
            case DOC_SPL:
                return mStrDocSpl;
            case PAT_NAME:
                return mStrPatName;
            case PAT_ID:
                return mStrPatId;
            case PAT_DETAIL:
                return mStrPatDetail;
            case CONS_DATE:
                return mStrDate;
            case CONS_FEES:
                return mStrConsFees;
            case REG_FEES:
                return mStrRegFees;
            case HOSP_NAME:
                return mStrHospName;
            case HOSP_PLACE:
                return mStrHospPlace;
            case PAT_ADDRESS:
                return mStrPatAddress;
            case TOTAL_FEES:
                return mStrTotalFees;
            case TOKEN:
                return mStrToken;
            case CONS_FEE_ONLINE:
                return mStrConsFeesOnline;
            case FEE_TYPE:
                return "Registraion Fees";
            default:
                break;

        }
        return "";
    }

    private static String htmlEncode(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * processData must run before loadContent, because loadContent only reads the fields
     * processData fills.
     */
    public String toHTML() {
        processData();
        return loadContent();
    }
}
