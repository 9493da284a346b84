/*
 * Builds the HTML text of a monthly consultation-count report for one doctor by substituting
 * placeholder tokens in the bundled raw template. Callers chain the setters for the date range,
 * the stats list, the hospital and the doctor, then call toHTML. toHTML renders every replacement
 * string into the mStr fields in processData and then streams the template through loadContent,
 * swapping tokens via getReplacedCode. Headers and footer come from the print options in
 * LocalStorage, and the center header falls back to the hospital name and place.
 */
package com.alvenix.admin.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.json.DoctorConsultStatsResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConsultCountReportPrintBuilder {
    private static final String TAG = "ConsultCountReportPrintBuilder";

    /**
     * These indexes must equal the positions of their tokens in TEMPLATE_CODES, because
     * getReplacedCode switches on the loop index used during replacement.
     */
    final int CONS_TABLE_CONTENT = 0;
    final int DATE_FROM = 1;
    final int DATE_TO = 2;
    final int CENTER_HEADER = 3;
    final int LEFT_HEADER = 4;
    final int RIGHT_HEADER = 5;
    final int FOOTER = 6;
    final int DOCTOR = 7;

    /**
     * Replacement runs in this order with String.replace on every occurrence. A new token must not
     * be a prefix of one listed after it, or it would be replaced first and leave the longer token
     * broken.
     */
    final String[] TEMPLATE_CODES =
            {
                    "$CONS_TABLE_CONTENT",
                    "$DATE_FROM",
                    "$DATE_TO",
                    "$CENTER_HEADER",
                    "$LEFT_HEADER",
                    "$RIGHT_HEADER",
                    "$FOOTER",
                    "$DOCTOR"
            };

    private final Context mContext;

    private Date mFrom;
    private Date mTo;

    /**
     * Empty defaults mean any part not supplied disappears from the output. The fields persist
     * across toHTML calls, so a skipped part keeps a previous value.
     */
    private String mStrFromDate   = "";
    private String mStrToDate     = "";
    private String mStrConsTable  = "";
    private String mStrCenterHeader = "";
    private String mStrLeftHeader   = "";
    private String mStrRightHeader  = "";
    private String mStrFooter       = "";
    private String mStrDoctor       = "";

    List<DoctorConsultStatsResponse> mConsultList;
    Hospital mHospital;
    Doctor   mDoctor;
    private String mHospId;

    public ConsultCountReportPrintBuilder(Context context) {
        mContext = context;
    }

    public ConsultCountReportPrintBuilder setFromTo(Date from, Date to) {
        this.mFrom = from;
        this.mTo = to;
        return this;
    }

    public ConsultCountReportPrintBuilder setConsList(List<DoctorConsultStatsResponse> consultList) {
        this.mConsultList = consultList;
        return this;
    }

    public ConsultCountReportPrintBuilder setHospial(Hospital hospital) {
        mHospital = hospital;
        return this;
    }

    public ConsultCountReportPrintBuilder setDoctor(Doctor doctor) {
        mDoctor = doctor;
        return this;
    }

    public ConsultCountReportPrintBuilder setHosp(String hospId) {
        this.mHospId = hospId;
        return this;
    }

    /**
     * Wraps the given date in a Calendar created for the US locale.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    private void processData() {

        // Day, abbreviated month name and four-digit year joined by slashes; the month name comes
        // from the default locale, since none is given.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");

        // The date tokens are filled only when both ends of the range are set.
        if (mFrom != null && mTo != null) {
            mStrFromDate = Utils.sdfformat(sdf, mFrom);
            mStrToDate = Utils.sdfformat(sdf, mTo);
        }
        // The doctor line reads "name - speciality", with both parts HTML-escaped; without a
        // doctor, the token becomes empty.
        if (mDoctor != null) {
            mStrDoctor = escapeHtml(mDoctor.getName()) + " - " + escapeHtml(mDoctor.getSpeciality());
        }
        // A null or empty list yields an empty table. Otherwise each entry becomes one row with a
        // month/year cell and four right-aligned counts: consulted, reviewed, booked and
        // available.
        if (mConsultList != null && mConsultList.size() > 0) {
            StringBuilder data = new StringBuilder();
            for (DoctorConsultStatsResponse consult : mConsultList) {
                data.append("<tr>");
                // One is added to getMonth(), so an entry whose month is 0 and whose year is 2020
                // prints as "1 / 2020".
                data.append("<td > " + (consult.getData().getMonth() + 1) + " / "
                        + consult.getData().getYear() + " </td> \n");
                data.append("<td align='right'> " + consult.getConsulted() + "</td> \n");
                data.append("<td align='right'> " + consult.getReviewed()  + "</td> \n");
                data.append("<td align='right'> " + consult.getBooked()  + "</td> \n");
                data.append("<td align='right'> " + consult.getAvailable()  + "</td> \n");
                data.append("</tr> \n");
            }
            mStrConsTable = data.toString();
        }
        // Headers and footer are rendered last, from the options currently held in LocalStorage.
        loadHeaderAndFooter();
    }

    /**
     * Converts any value with String.valueOf, so null prints as "null", then escapes HTML special
     * characters; for example, <b> becomes &lt;b&gt;.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }


    /**
     * Create center header; falls back to the hospital name and place
     */
    void loadHeaderCenter(PrintOptions options) {
        StringBuilder strData = new StringBuilder();
        // Without options or with an empty center header, the hospital name and place are shown,
        // which requires mHospital to be non-null. A null getHeaderCenter result would throw at
        // isEmpty.
        if (options == null || options.getHeaderCenter().isEmpty()) {
            mStrCenterHeader = strData.append("<div class=\"large\"> <b> "
                            + escapeHtml(mHospital.getName()) + " , " + escapeHtml(mHospital.getPlace())
                            + " </b> </div>"
                    ).toString();
        } else {
            String header = options.getHeaderCenter();
            // The first line becomes an extra-large bold div and the rest medium divs; the line
            // text is used as it stands, without escaping.
            String[] headers = header.split("\n");
            // split never returns null. A header of only newlines gives an empty array, and the
            // raw text is stored.
            if (headers != null && headers.length > 0) {
                for (int i = 0; i < headers.length; i++) {
                    if (i == 0) {
                        strData.append("<div class=\"xlarge\"> <b> " + headers[i] + "</b> </div>");
                    } else {
                        strData.append("<div class=\"medium\"> " + headers[i] + " </div>");
                    }
                }
                mStrCenterHeader = strData.toString();
            } else {
                mStrCenterHeader = header;
            }

        }
    }

    /**
     * Load left header
     */
    void loadHeaderLeft(PrintOptions options) {
        StringBuilder strData = new StringBuilder();
        // An absent or empty left header returns without touching mStrLeftHeader.
        if (options == null || options.getHeaderLeft().isEmpty()) {
            return;
        }
        String header = options.getHeaderLeft();
        String[] headers = header.split("\n");
        if (headers != null && headers.length > 0) {
            for (int i = 0; i < headers.length; i++) {
                strData.append("<div class=\"small\"> " + headers[i] + " </div>");
            }
            mStrLeftHeader = strData.toString();
        } else {
            mStrLeftHeader = header;
        }
    }

    /**
     * Load right header
     */
    void loadHeaderRight(PrintOptions options) {
        StringBuilder strData = new StringBuilder();
        // The right header uses the same rule: each line becomes a small div, and nothing changes
        // when the option is empty.
        if (options == null || options.getHeaderRight().isEmpty()) {
            return;
        }
        String header = options.getHeaderRight();
        String[] headers = header.split("\n");
        if (headers != null && headers.length > 0) {
            for (int i = 0; i < headers.length; i++) {
                strData.append("<div class=\"small\"> " + headers[i] + " </div>");
            }
            mStrRightHeader = strData.toString();
        } else {
            mStrRightHeader = header;
        }
    }

    /**
     * Load and process footer details
     */
    void loadFooter(PrintOptions options) {
        StringBuilder strData = new StringBuilder();
        // The footer follows the same pattern, and an empty footer keeps whatever mStrFooter
        // already holds.
        if (options == null || options.getFooter().isEmpty()) {
            return;
        }
        String footer = options.getFooter();
        String[] footerHeaders = footer.split("\n");
        if (footerHeaders != null && footerHeaders.length > 0) {
            for (int i = 0; i < footerHeaders.length; i++) {
                strData.append("<div class=\"small\"> " + footerHeaders[i] + " </div>");
            }
            mStrFooter = strData.toString();
        } else {
            mStrFooter = footer;
        }
    }

    void loadHeaderAndFooter() {
        // A single options lookup serves all four loaders, so they render from the same snapshot.
        PrintOptions options = LocalStorage.getInstance().getPrintOptions();
        loadHeaderCenter(options);
        loadHeaderLeft(options);
        loadHeaderRight(options);
        loadFooter(options);
    }

    private String loadContent() {

        LogUtils.d(TAG, "Loading HTML content");
        Resources res = mContext.getResources();
        // This report always reads the bundled raw template and has no external override.
        InputStream is = res.openRawResource(R.raw.cons_count_report);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuilder sbuilder = new StringBuilder();
        try {
            // Lines are concatenated without newlines, so each token must sit entirely on one
            // template line to be matched.
            while ((line = br.readLine()) != null) {

                // Replacement runs only on lines containing a dollar sign, which every token
                // starts with.
                if (line.indexOf("$") != -1) {
                    for (int i = 0; i < TEMPLATE_CODES.length; i++) {
                        line = line.replace(TEMPLATE_CODES[i], getReplacedCode(i));
                    }
                }
                sbuilder.append(line);
            }

        } catch (Exception e) {
            // Errors are logged and not rethrown, so the caller receives whatever HTML was
            // assembled before the failure.
            LogUtils.e(TAG, "Exception opening file " + e);
            e.printStackTrace();
        } finally {
            // The reader is closed in finally whether reading succeeded or not, which releases the
            // raw resource stream.
            try {
                br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        LogUtils.d(TAG, "DONE loading HTML.");
        return sbuilder.toString();
    }

    /**
     * Returns the fragment for a token index; indexes without a case give an empty string.
     */
    private String getReplacedCode(int tcode) {

        switch (tcode) {
            case CONS_TABLE_CONTENT:
                return mStrConsTable;
            case DATE_FROM:
                return mStrFromDate;
            case DATE_TO:
                return mStrToDate;
            case CENTER_HEADER:
                return mStrCenterHeader;
            case LEFT_HEADER:
                return mStrLeftHeader;
            case RIGHT_HEADER:
                return mStrRightHeader;
            case FOOTER:
                return mStrFooter;
            case DOCTOR:
                return mStrDoctor;
        }
        return "";
    }


    /**
     * The two steps must stay in this order, because loadContent only reads the fragments that
     * processData prepares.
     */
    public String toHTML() {
        processData();
        return loadContent();
    }
}
