/*
 * Builds the HTML text of a consultation-bill report by filling placeholder tokens in an HTML
 * template. A caller sets the date range, bill list and hospital through the chained setters, then
 * calls toHTML. toHTML first runs processData, which renders every replacement string into the
 * mStr fields (dates, table rows, and headers and footer from the stored print options). It then
 * runs loadContent, which reads the template line by line and swaps each token for its field. The
 * template comes from Utils.getTemplate when that returns a stream, otherwise from the bundled raw
 * resource.
 */
package com.alvenix.admin.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.PatientConsultBill;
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

public class ConsultBillReportPrintBuilder {
    private static final String TAG = "DrugReportPrintBuilder";

    /**
     * Each index matches the position of its token in TEMPLATE_CODES, and getReplacedCode switches
     * on these values, so the two must stay in step when a token is added or moved.
     */
    final int BILL_TABLE_CONTENT = 0;
    final int DATE_FROM = 1;
    final int DATE_TO = 2;
    final int CENTER_HEADER = 3;
    final int LEFT_HEADER = 4;
    final int RIGHT_HEADER = 5;
    final int FOOTER = 6;

    /**
     * Tokens are replaced with String.replace in this array order, so a token that is a prefix of
     * a later one would be consumed first and break the later one.
     */
    final String[] TEMPLATE_CODES =
            {
                    "$BILL_TABLE_CONTENT",
                    "$DATE_FROM",
                    "$DATE_TO",
                    "$CENTER_HEADER",
                    "$LEFT_HEADER",
                    "$RIGHT_HEADER",
                    "$FOOTER"
            };

    private final Context mContext;

    private Date mFrom;
    private Date mTo;

    /**
     * Rendered fragments start empty, so a token whose data was never set is replaced by nothing.
     * They are not reset between toHTML calls, so a part that a later call skips keeps its earlier
     * value.
     */
    private String mStrFromDate = "";
    private String mStrToDate = "";
    private String mStrBillTable = "";
    private String mStrCenterHeader = "";
    private String mStrLeftHeader = "";
    private String mStrRightHeader = "";
    private String mStrFooter = "";

    List<PatientConsultBill> mConsultList;
    Hospital mHospital;
    private String mHospId;

    public ConsultBillReportPrintBuilder(Context context) {
        mContext = context;
    }

    public ConsultBillReportPrintBuilder setFromTo(Date from, Date to) {
        this.mFrom = from;
        this.mTo = to;
        return this;
    }

    public ConsultBillReportPrintBuilder setConsList(List<PatientConsultBill> consultList) {
        this.mConsultList = consultList;
        return this;
    }

    public ConsultBillReportPrintBuilder setHospial(Hospital hospital) {
        mHospital = hospital;
        return this;
    }

    public ConsultBillReportPrintBuilder setHosp(String hospId) {
        this.mHospId = hospId;
        return this;
    }

    /**
     * Returns a Calendar in the US locale set to the given instant.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    private void processData() {

        // The pattern gives a two-digit day, an abbreviated month name and a four-digit year,
        // separated by slashes. No locale is passed, so the month name follows the device default.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");

        // Both ends are needed: if either date is null, both date tokens stay empty.
        if (mFrom != null && mTo != null) {
            mStrFromDate = Utils.sdfformat(sdf, mFrom);
            mStrToDate = Utils.sdfformat(sdf, mTo);
        }
        // A null or empty list leaves the table token empty. Each bill becomes one row of six
        // cells: doctor name, patient id and patient name (escaped), then the three fee values
        // appended through string concatenation.
        if (mConsultList != null && mConsultList.size() > 0) {
            StringBuilder data = new StringBuilder();
            for (PatientConsultBill consult : mConsultList) {
                data.append("<tr>");
                data.append("<td> " + escapeHtml(consult.getDocName()) + " </td> \n");
                data.append("<td> " + escapeHtml(consult.getPatId()) + " </td> \n");
                data.append("<td> " + escapeHtml(consult.getPatName()) + "</td> \n");
                data.append("<td> " + consult.getConsFeesApp() + "</td> \n");
                data.append("<td> " + consult.getRegFees()  + "</td> \n");
                data.append("<td> " + consult.getConsFees()  + "</td> \n");
                data.append("</tr> \n");
            }
            mStrBillTable = data.toString();
        }
        // Runs after the table is built and reads print options from LocalStorage, so header and
        // footer text reflects the options saved at the time of the call.
        loadHeaderAndFooter();
    }

    /**
     * String.valueOf turns null into the text "null", so a null field prints as that word.
     * htmlEncode escapes markup characters, so a name such as A&B becomes A&amp;B.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }


    /**
     * Create center header; falls back to the hospital name and place
     */
    void loadHeaderCenter(PrintOptions options) {
        StringBuilder strData = new StringBuilder();
        // With no options or an empty center header, the hospital name and place are used, so
        // mHospital must be set in that case. getHeaderCenter must also return non-null, because
        // isEmpty is called on it.
        if (options == null || options.getHeaderCenter().isEmpty()) {
            mStrCenterHeader = strData.append("<div class=\"large\"> <b> "
                            + escapeHtml(mHospital.getName()) + " , " + escapeHtml(mHospital.getPlace())
                            + " </b> </div>"
                    ).toString();
        } else {
            String header = options.getHeaderCenter();
            // The first line becomes an extra-large bold div and each later line a medium div; a
            // header of "Clinic\nMain Road" yields two divs. Lines are inserted as given, without
            // escaping.
            String[] headers = header.split("\n");
            // split never returns null. A header made only of newlines, such as "\n", splits into
            // zero parts, so the else branch stores the raw header.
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
        // An absent or empty left header returns early, leaving mStrLeftHeader at its current
        // value.
        if (options == null || options.getHeaderLeft().isEmpty()) {
            return;
        }
        String header = options.getHeaderLeft();
        // Every line is wrapped in a small div. Like the center header, the text is not escaped.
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
        // The footer follows the same rule as the side headers: each newline-separated line
        // becomes a small div, and an empty footer leaves the field unchanged.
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
        // The options are read once and the same object is passed to all four loaders.
        PrintOptions options = LocalStorage.getInstance().getPrintOptions();
        loadHeaderCenter(options);
        loadHeaderLeft(options);
        loadHeaderRight(options);
        loadFooter(options);
    }

    private String loadContent() {

        LogUtils.d(TAG, "Loading HTML content");
        Resources res = mContext.getResources();
        // A null stream means no external template is available, so the raw resource is opened
        // instead.
        InputStream is = Utils.getTemplate("cons_bill_report");
        if (is == null) {
            // Fall back to the bundled template
            is = res.openRawResource(R.raw.cons_bill_report);
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuilder sbuilder = new StringBuilder();
        try {
            // Lines are appended without their line breaks, so the result is one long line. A
            // token split across two template lines would never match.
            while ((line = br.readLine()) != null) {

                // Lines without a dollar sign skip the eight-pass replace loop.
                if (line.indexOf("$") != -1) {
                    for (int i = 0; i < TEMPLATE_CODES.length; i++) {
                        line = line.replace(TEMPLATE_CODES[i], getReplacedCode(i));
                    }
                }
                sbuilder.append(line);
            }

        } catch (Exception e) {
            // Any failure while reading is only logged, and whatever was built up to that point is
            // returned.
            LogUtils.e(TAG, "Exception opening file " + e);
            e.printStackTrace();
        } finally {
            // Closing the reader in finally also closes the underlying template stream on both the
            // success and failure paths.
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
     * Maps a token index to its rendered fragment; an index outside the known codes yields an
     * empty string.
     */
    private String getReplacedCode(int tcode) {

        switch (tcode) {
            case BILL_TABLE_CONTENT:
                return mStrBillTable;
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
        }
        return "";
    }


    /**
     * processData must run before loadContent, because substitution reads the fields that
     * processData fills.
     */
    public String toHTML() {
        processData();
        return loadContent();
    }
}
