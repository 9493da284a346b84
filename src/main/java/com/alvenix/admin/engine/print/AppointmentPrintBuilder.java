/*
 * Builds an HTML appointment-list printout for one doctor session by filling `$`-placeholders in a
 * template. Callers set the doctor, the session and the slot list, then call toHTML. toHTML first
 * runs processData, which turns those inputs into ready-to-insert strings held in fields. It then
 * runs loadContent, which reads the template line by line and substitutes each placeholder through
 * getReplacedCode. The template is the hospital's stored print template when one is present, and
 * otherwise the bundled raw resource. Fields are overwritten only for inputs that are set, so a
 * reused builder keeps earlier values for inputs later cleared.
 */
package com.alvenix.admin.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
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
import java.util.List;
import java.util.Locale;

public class AppointmentPrintBuilder {
    private static final String TAG = "AppointmentPrintBuilder";
    private final Context mContext;

    Doctor mDoctor;
    private DoctorAppointment mDoctorAppo;

    private List<DoctorAppointment.Slot> mAppointmentSlots;
    /**
     * Positions into TEMPLATE_CODES; getReplacedCode maps each position to its prepared string, so
     * the constants, the array and the switch must stay in the same order.
     */
    final int DOC_NAME = 0;
    final int DOC_SPL = 1;
    final int HOSP_NAME = 2;
    final int HOSP_ADDR = 3;
    final int DATE = 4;
    final int APPOINTMENTS = 5;
    final int TIME_RANGES = 6;

    /**
     * loadContent replaces these codes by plain text search, so a code that is a prefix of another
     * would corrupt the longer one.
     */
    final String TEMPLATE_CODES[] = {"$DOC_NAME", "$DOC_SPL",
            "$HOSP_NAME", "$HOSP_ADDR", "$DATE", "$APPOINTMENTS",
            "$TIME_RANGES",
    };

    private String mStrDate = "";
    private String mStrDocName = "";
    private String mStrDocRegnNo = "";
    private String mStrDocSpl = "";
    private String mStrHospName = "";
    private String mStrHospAddr = "";
    private String mStrAppointmentsTable = "";
    private String mStrTimeRanges = "";

    public AppointmentPrintBuilder(Context ctx) {
        mContext = ctx;
    }

    public void setAppointmentSlots(List<DoctorAppointment.Slot> appoSlots) {
        mAppointmentSlots = appoSlots;
    }

    public AppointmentPrintBuilder setDoctor(Doctor d) {
        mDoctor = d;
        return this;
    }

    public AppointmentPrintBuilder setDocAppo(DoctorAppointment doctorAppo) {
        mDoctorAppo = doctorAppo;
        return this;
    }

    private void processData() {
        // The printed date is always the current date, not the session's date.
        Calendar c = Calendar.getInstance();
        mStrDate = Utils.sdfformat(new SimpleDateFormat("dd/MM/yyyy"), c.getTime());

        if (mDoctor != null) {
            // The academic qualification is appended after " , " only when it is non-null; for
            // example, a name with MBBS gives "Name , MBBS".
            mStrDocName = mDoctor.getName() + (mDoctor.getAcademic() == null ? "" : " , " + mDoctor.getAcademic());
            mStrDocSpl = mDoctor.getSpeciality();
            mStrDocRegnNo = mDoctor.getRegnNo();
        }

        // Locale.US keeps the AM/PM marker in English; 14:05 prints as "02:05 PM".
        SimpleDateFormat sdf12Hour = new SimpleDateFormat("hh:mm a", Locale.US);
        if (mDoctorAppo != null) {
            mStrHospName = mDoctorAppo.getHospName();
            mStrHospAddr = mDoctorAppo.getHospPlace();

            StringBuilder timeRanges = new StringBuilder();
            Date timeFrom = mDoctorAppo.getTimeFrom();
            Date timeTo = mDoctorAppo.getTimeTo();
            // A session lacking either a start or an end time is printed as not by bookings.
            if (timeFrom != null && timeTo != null) {
                timeRanges.append("[ ");
                timeRanges.append(sdf12Hour.format(timeFrom));
                timeRanges.append(" - ");
                timeRanges.append(sdf12Hour.format(timeTo));
                timeRanges.append(" ] ");
            } else {
                timeRanges.append("[ Not by bookings ] ");
            }
            mStrTimeRanges = timeRanges.toString();
        }
        // A stored count of zero falls back to four columns, which also keeps the modulo below
        // from dividing by zero.
        int columnCount = LocalStorage.getInstance().getPrintLocalOptions().getAppointmentListColCount();
        if (columnCount == 0) columnCount = 4;
        if (mAppointmentSlots != null && mAppointmentSlots.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // The header row holds one Patient heading per column.
            sb.append("<tr>");
            int tableCount = 0;
            for (int i = 0; i < columnCount; i++) {
                sb.append("<th> Patient </th>");
            }
            sb.append("</tr>");
            for (DoctorAppointment.Slot slot : mAppointmentSlots) {
                // A row opens when the count of cells written is a multiple of columnCount, and
                // closes after the cell that makes it one; with 4 columns and 6 slots, cells 1-4
                // fill the first row and cells 5-6 start a second row.
                if (tableCount % columnCount == 0) sb.append("<tr>");
                tableCount++;
                // The count is incremented before the cell is written, so numbering starts at 1;
                // patient text fields are HTML-encoded before going into the markup.
                sb.append("<td> <b>" + tableCount + ") " + htmlEncode(slot.getPatName().toUpperCase()) + "</b><br> ");
                sb.append(htmlEncode(slot.getPatId()) + ", " + htmlEncode(slot.getPatGender())
                        + ", " + Utils.getAgeInStrings(slot.getPatDOB()) + "<br> ");
                sb.append("Ph: " + htmlEncode(slot.getPatPhone()) + "<br> ");
                if (slot.getPatAddress() != null && !slot.getPatAddress().isEmpty())
                    sb.append(htmlEncode(slot.getPatAddress()) + "<br> ");
                if (slot.getPatNotes() != null && !slot.getPatNotes().isEmpty())
                    sb.append("Note: " + htmlEncode(slot.getPatNotes()) + "<br> ");
                sb.append("<b>TOKEN: " + slot.getSlotNum() + "</b><br>");
                sb.append(" Status: ");
                // A consulted time takes precedence over a scheduled one; consult type "review"
                // selects the free-consultation label, and any other or null type selects the paid
                // one.
                if (slot.getConsultedTime() != null) {
                    if (slot.getConsultType() != null
                            && slot.getConsultType().equals("review")) {
                        sb.append("DONE(FREE CONSULTAION): " + sdf12Hour.format(slot.getConsultedTime()));
                    } else {
                        sb.append("DONE(PAID CONSULATION): " + sdf12Hour.format(slot.getConsultedTime()));
                    }
                } else if (slot.getScheduledTime() != null) {
                    sb.append("PENDING: " + sdf12Hour.format(slot.getScheduledTime()));
                } else {
                    sb.append("PENDING: NA");
                }

                sb.append("<br>(" + mDoctor.getName().toUpperCase() + ")");
                sb.append("<br><br><br>");
                sb.append("</td>");
                if (tableCount % columnCount == 0) sb.append("</tr>");
            }
            mStrAppointmentsTable = sb.toString();
        }
    }

    /**
     * Template lines are joined without line separators. An exception while reading ends the loop,
     * and the text built up to that point is returned.
     */
    private String loadContent() {
        LogUtils.d(TAG, "Loading HTML content");
        Resources res = mContext.getResources();

        InputStream in = null;
        Hospital h = LocalStorage.getInstance().getHospital();
        PrintTemplate rt = PatientDb.getInstance().getMR_Template("ANY", h.getHospId(), "APPOINTMENT_LIST_PRINT_TEMPLATE");
        if (rt != null && rt.getTemplate() != null && !rt.getTemplate().trim().isEmpty()) {
            in = new ByteArrayInputStream(rt.getTemplate().getBytes());
        } else {
            in = res.openRawResource(R.raw.appointments);
        }
        BufferedReader fin = new BufferedReader(new InputStreamReader(in));
        String s = "";
        StringBuilder sb = new StringBuilder();
        try {
            while ((s = fin.readLine()) != null) {
                // Only lines containing '$' are scanned; on such a line each of the seven codes is
                // replaced, with a null value becoming empty text.
                if (s.indexOf("$") != -1)
                    for (int i = 0; i < TEMPLATE_CODES.length; i++) {
                        String code = getReplacedCode(i);
                        s = s.replace(TEMPLATE_CODES[i], code == null ? "" : code);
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

    private String getReplacedCode(int pos) {

        String ret = "";
        switch (pos) {
            case DOC_NAME:
                return mStrDocName;
            case DOC_SPL:
                return mStrDocSpl;
            case HOSP_NAME:
                return mStrHospName;
            case HOSP_ADDR:
                return mStrHospAddr;
            case DATE:
                return mStrDate;
            case APPOINTMENTS:
                return mStrAppointmentsTable;
            case TIME_RANGES:
                return mStrTimeRanges;
            default:
                return ret;
        }
    }

    /**
     * Passes null through rather than encoding it.
     */
    private static String htmlEncode(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * processData must run first, because loadContent only reads the fields it fills.
     */
    public String toHTML() {
        processData();
        return loadContent();
    }

}
