/*
 * Shows an OPD consultation summary as an HTML table in a WebView, for a date range and a report
 * type chosen by the user. onCreateView builds the header, date pickers and buttons, then calls
 * refreshReportFromServer, which asks PharmaManager for an "OPD_CONSULT" summary. The callback
 * uses Gson to parse the reply's "data" array into one of four lists, chosen by mReportSubType,
 * and then calls loadpage. loadpage posts a short delayed task that calls picker, which renders
 * the matching list as HTML; the print button prints the same picker output. The fields
 * mReportSubType, mHospId, mSuperUser, selectedHospId and fontSize are shared between these steps
 * and decide what is fetched, which parser runs and how rows are shown.
 */
package com.alvenix.admin.ReportSystem.Summary;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.R;
import com.alvenix.admin.ReportSystem.OPD.OPDConsultStats;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportOPDConsultSummaryFragment extends Fragment
{
    private static final int NUM_DAYS_SYNC  = 1;

    private WebView     mWebView;
    private String      mHospId;
    private String mDocId;
    /**
     * Hospital id sent with the last request. webdataforPatientStat uses it to filter rows, and
     * the value "ANY" turns that filter off.
     */
    String      selectedHospId;
    private Button      reload;
    /**
     * Staff list loaded from PatientDb in onCreateView; createDoctorMap turns it into an
     * id-to-name lookup.
     */
    private List<Hospital.Staff> mDocs;
    /**
     * Day-level format used for the date buttons and for row dates; sdfMonth formats the month
     * column of the patient stats table.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private SimpleDateFormat sdfMonth = new SimpleDateFormat("MM/yy");
    /**
     * Holds the text after "@" in the selected report entry, or the whole entry when it has no
     * "@". It selects the server subtype, the parser in the callback and the renderer in picker.
     */
    private String      mReportSubType = "TODAY";
    private String reportStatus ="ACTIVE";

    /**
     * Only the list that matches the current subtype is replaced on each reply, so the others keep
     * whatever an earlier request left in them.
     */
    List<Patient> mPatients;
    List<OPDConsultStats> mOPDConsultStats;
    List<onlineBookingStats> monlineBookingStats;
    List<patientStats> mPatientStats;

    /**
     * Percentage placed between mHTMLHeader0 and mHTMLHeader1 as the CSS font-size of the FS
     * element that wraps the body; for example, 100 becomes "font-size:100%".
     */
    private int         fontSize = 100;
    private ArrayAdapter<String> mReportTypeArrayAdapter;
    private RelativeLayout mreloadRL;
    /**
     * The header is stored in two parts so loadpage can rebuild mHTMLHeader with the current
     * fontSize before every render.
     */
    private String       mHTMLHeader0;
    private String       mHTMLHeader1;
    private String       mHTMLHeader;
    private String      mHTMLFOOTER;

    /**
     * True only when the selected entry had an "@" prefix. It adds the booking-fee column and
     * shows online bookings of every status.
     */
    private boolean mSuperUser = false;
    /**
     * mfromDate and mtoDate follow the date pickers. mFromFinal and mToFinal are the Date objects
     * actually sent to the server, and a "TODAY" selection replaces them with new objects.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    private Date mFromFinal = new Date();
    private Date mToFinal = new Date();
    /**
     * Maps staff id to staff name for the DR column; the first name seen for a duplicate id is
     * kept.
     */
    private HashMap<String,String> doctorHasp = new HashMap<>();


    /**
     * The argument is not stored; this returns a new fragment with no arguments bundle.
     */
    public static ReportOPDConsultSummaryFragment newInstance(String arg)
    {
        ReportOPDConsultSummaryFragment     fragment = new ReportOPDConsultSummaryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View     onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout frameLayout;

        frameLayout = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_report, container, false);

        // The starting scope is the hospital in LocalStorage and any doctor; a super-user entry at
        // item 0 then widens the hospital to "ANY".
        mHospId = LocalStorage.getInstance().getHospital().getHospId();
        mDocId = "ANY";

        createReportypeOptions();
        // Item 0 is "ALVENIX@TODAY" for OPS and SU roles and "TODAY" for everyone else, so only
        // those roles start in super-user mode.
        String      reportType = mReportTypeArrayAdapter.getItem(0);
        // indexOf gives -1 when there is no "@", so substring(0) keeps the whole item.
        // "ALVENIX@TODAY" gives idx 6 and subtype "TODAY".
        int idx = reportType.indexOf("@");
        mReportSubType = reportType.substring(idx+1);
        if ( idx > 0 ){
            mHospId = "ANY";
            mSuperUser = true;
        }

        final Button option = (Button) frameLayout.findViewById(R.id.option);
        final Button from = (Button) frameLayout.findViewById(R.id.from);
        final Button to = (Button) frameLayout.findViewById(R.id.to);
        ImageButton refresh = (ImageButton) frameLayout.findViewById(R.id.refresh);
        ImageButton print = (ImageButton) frameLayout.findViewById(R.id.print);
        ImageButton zoomin = (ImageButton) frameLayout.findViewById(R.id.zoomin);
        ImageButton zoomout = (ImageButton) frameLayout.findViewById(R.id.zoomout);
        mreloadRL = (RelativeLayout) frameLayout.findViewById(R.id.reloadRL);
        reload = (Button) frameLayout.findViewById(R.id.reload);
        mreloadRL.setVisibility(View.GONE);

        // The doctor names used in every report come from this one load, made when the view is
        // created.
        mDocs =  PatientDb.getInstance().getDoctors("");
        createDoctorMap();

        // The style block draws borders on the table cells and opens the FS element. mHTMLHeader1
        // closes that rule and the head, and mHTMLFOOTER later closes FS, the body and the html
        // element.
        mHTMLHeader0 = "<!DOCTYPE html>\n" +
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
                "FS {\n" +
                "font-size:" ;
        mHTMLHeader1 = "%; ;\n" + "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>";
        mHTMLHeader = mHTMLHeader0+fontSize+mHTMLHeader1;

        mHTMLFOOTER="</FS></body></html>";

        // The "from" date starts one day before now; a view opened on the 10th of a month shows
        // the 9th.
        final Calendar fromc = Calendar.getInstance();
        fromc.add(Calendar.DATE,-1);
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        mfromDate.setTime(fromc.getTime().getTime());
        // The picker sets only the year, month and day on fromc, so the time of day stays as it
        // was when the view was created. It updates the button, mfromDate and mFromFinal together,
        // so the next refresh uses the chosen day.
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        fromc.set(Calendar.YEAR, year);
                        fromc.set(Calendar.MONTH, monthOfYear);
                        fromc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                        mFromFinal.setTime(mfromDate.getTime());
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The "to" date starts at the current moment.
        final Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());
        // Copies the default range into the Date objects sent to the server, so the first request
        // covers yesterday to now.
        mFromFinal.setTime(mfromDate.getTime());
        mToFinal.setTime(mtoDate.getTime());
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        toc.set(Calendar.YEAR, year);
                        toc.set(Calendar.MONTH, monthOfYear);
                        toc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        to.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());
                        mToFinal.setTime(mtoDate.getTime());
                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        option.setText("Report Type");



        // The first fetch uses the subtype taken from item 0 of the report-type list.
        refreshReportFromServer(mHospId, mDocId, reportStatus, mFromFinal, mToFinal, mReportSubType);

        mWebView = (WebView) frameLayout.findViewById(R.id.details);
        // Dismisses the progress dialog that loadpage shows once the generated HTML has loaded.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
                    public void onPageFinished(WebView view, String url) {
                        Utils.dismissProgressDialog();
            }
        });

        // Fetches again with the current hospital, doctor, status, range and subtype; the list is
        // re-rendered when the reply arrives.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshReportFromServer(mHospId, mDocId, reportStatus, mFromFinal, mToFinal, mReportSubType);
            }
        });

        // Renders the lists already held again, without contacting the server.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadpage();
            }
        });

        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportypeUtility();
            }
        });

        Button sortby = (Button) frameLayout.findViewById(R.id.sortby);
        sortby.setVisibility(View.GONE);

        Button filterBy = (Button) frameLayout.findViewById(R.id.filterBy);
        filterBy.setVisibility(View.GONE);

        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerUtility();
            }
        });

        // Each press raises fontSize by 10, with no upper limit, and then re-renders.
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                          fontSize = fontSize + 10;
                          loadpage();
            }
        });


        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press removes 10 percentage points from the page font size, stopping at 10.
                if (fontSize > 10) fontSize = fontSize - 10;
                loadpage();
            }
        });

        return frameLayout;
    }

    /**
     * Adds each staff id only if it is not already in the map, so the first name wins. The map is
     * never cleared, so calling this again only adds ids it has not seen.
     */
    void createDoctorMap(){
        for (Hospital.Staff doc : mDocs){
            String key = doc.getStaffId();
            String value = doc.getStaffName();
            if( doctorHasp.get(key) == null){
                doctorHasp.put(key,value);
            }
        }

    }

    /**
     * Picks the renderer for the current subtype. "TODAY", "TILL_YESTERDAY" and any value not
     * listed fall through to webdataforConsult. The result is null whenever the chosen list is
     * null or empty.
     */
    String picker() {

        String ret;
        switch (mReportSubType) {
        case "ONLINE_BOOKING_DAILY":
        case "ONLINE_BOOKING_CONSOLIDATED":
        case "ONLINE_BOOKING_MONTHLY":
        case "ALVENIX@ONLINE_BOOKING_DAILY":
        case "ALVENIX@ONLINE_BOOKING_CONSOLIDATED":
        case "ALVENIX@ONLINE_BOOKING_MONTHLY":
            ret = webdataforOnlineBooking();
            break;
        case "CROSS_CONSULATION":
            ret = webdataforCrossConsult();
            break;
        case "NEW_PATIENT_REGISTRATION":
            ret = webdataforNewPatients();
            break;
        case "PATIENT_STAT":
        case "ALVENIX@PATIENT_STAT":
            ret = webdataforPatientStat();
            break;
        default:
            ret = webdataforConsult();
            break;
        }
        return ret;
    }

    /**
     * Passes whatever picker returns, which is null when the current list is empty.
     */
    void printerUtility(){
        new HTMLPrinter(getActivity()).print(picker());
    }

    /**
     * Shows a progress dialog, records hospIDp in selectedHospId and sends the request with the
     * fixed values "OPD_CONSULT", "MONTHLY" and "NA". The reply is parsed according to the
     * mReportSubType field, not the subtype parameter, so the two agree only while every caller
     * passes that field.
     */
    void refreshReportFromServer(final String hospIDp, String docId, String status, final Date from, final Date to, String subtype)
    {
        Utils.showProgressDialog(getActivity(), "Purchase Summary", "Sync in Progress");
        selectedHospId = hospIDp;
        PharmaManager.getInstance();
        PharmaManager.getPharmaSummaryReport(hospIDp, docId, status, from, to, "OPD_CONSULT", subtype,"MONTHLY", "NA",new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                // Reply dates are expected as ISO timestamps with milliseconds and a literal 'Z'.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                JSONObject ret = (JSONObject) response;
                LogUtils.d("Alex33333 on Callback", " JSON" + ret.toString());
                JSONArray data = null;
                // If the reply has no "data" array, the dialog is dismissed and the method returns
                // early. The lists stay as they were, and nothing is rendered.
                try {
                  data  = ret.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.dismissProgressDialog();
                    return;
                }
                LogUtils.d("Alex3", " JSON" + data.toString());
                // "CROSS_CONSULATION", "TODAY" and "TILL_YESTERDAY" all reach the default branch,
                // so the cross-consult table and the consult table both read mOPDConsultStats.
                switch (mReportSubType){
                    case "ONLINE_BOOKING_DAILY":
                    case "ONLINE_BOOKING_CONSOLIDATED":
                    case "ONLINE_BOOKING_MONTHLY":
                    case "ALVENIX@ONLINE_BOOKING_DAILY":
                    case "ALVENIX@ONLINE_BOOKING_CONSOLIDATED":
                    case "ALVENIX@ONLINE_BOOKING_MONTHLY":
                        monlineBookingStats = gson.fromJson(data.toString(), new TypeToken<List<onlineBookingStats>>() {}.getType());
                        break;
                    case "ALVENIX@PATIENT_STAT":
                    case "PATIENT_STAT":
                        mPatientStats = gson.fromJson(data.toString(), new TypeToken<List<patientStats>>() {}.getType());
                        // newest month first
                        Collections.sort(mPatientStats, new Comparator<patientStats>() {
                            @Override
                            public int compare(patientStats lhs, patientStats rhs) {
                                if (lhs.getMonth().getTime() > rhs.getMonth().getTime()) return -1;
                                if (lhs.getMonth().getTime() < rhs.getMonth().getTime()) return 1;
                                return 0;
                            }
                        });
                        break;
                    case "NEW_PATIENT_REGISTRATION":
                        mPatients = gson.fromJson(data.toString(), new TypeToken<List<Patient>>() {}.getType());
                        break;
                    default:
                        mOPDConsultStats = gson.fromJson(data.toString(), new TypeToken<List<OPDConsultStats>>() {}.getType());
                        break;

                }
                // Renders the new data; the progress dialog loadpage shows is dismissed by
                // onPageFinished.
                loadpage();

            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                // Only mOPDConsultStats is cleared on error, so the other report families keep
                // their earlier data. The toast is skipped once the fragment has no activity.
                mOPDConsultStats = null;
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Server Error code:" + errorCode + " error:" + errorMessage, Toast.LENGTH_LONG).show();
                Utils.dismissProgressDialog();
            }
        });
    }

    /**
     * OPS and SU roles get the all-hospital "ALVENIX@" entries first, ahead of the entries every
     * role sees.
     */
    void createReportypeOptions(){
        mReportTypeArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        String role = Utils.getUserType();
        switch (role) {
            case "OPS":
            case "SU":
                mReportTypeArrayAdapter.add("ALVENIX@TODAY");
                mReportTypeArrayAdapter.add("ALVENIX@TILL_YESTERDAY");
                mReportTypeArrayAdapter.add("ALVENIX@ONLINE_BOOKING_DAILY");
                mReportTypeArrayAdapter.add("ALVENIX@ONLINE_BOOKING_MONTHLY");
                mReportTypeArrayAdapter.add("ALVENIX@ONLINE_BOOKING_CONSOLIDATED");
                mReportTypeArrayAdapter.add("ALVENIX@PATIENT_STAT");
                break;
        }
        mReportTypeArrayAdapter.add("TODAY");
        mReportTypeArrayAdapter.add("TILL_YESTERDAY");
        mReportTypeArrayAdapter.add("ONLINE_BOOKING_DAILY");
        mReportTypeArrayAdapter.add("ONLINE_BOOKING_MONTHLY");
        mReportTypeArrayAdapter.add("ONLINE_BOOKING_CONSOLIDATED");
        mReportTypeArrayAdapter.add("CROSS_CONSULATION");
        mReportTypeArrayAdapter.add("NEW_PATIENT_REGISTRATION");
        mReportTypeArrayAdapter.add("PATIENT_STAT");
    }

    void reportypeUtility()
     {
         // Builds the list on demand if it is missing.
         if (mReportTypeArrayAdapter == null  ) createReportypeOptions();
         mreloadRL.setVisibility(View.GONE);
         // Resets to the user's own hospital and to non-super-user mode before the dialog opens,
         // so picking an entry without "@" drops any "ANY" scope left from an earlier choice.
         mHospId = LocalStorage.getInstance().getHospital().getHospId();
         mSuperUser = false;

         AlertListDialog.show(getActivity(),"Report Type", mReportTypeArrayAdapter, new AlertListDialog.OnItemSelectListener() {
             @Override
             public void onItemSelected(String selectedItem) {
                 reportStatus = "ACTIVE";
                 // Uses the same "@" split as onCreateView; "ALVENIX@PATIENT_STAT" gives subtype
                 // "PATIENT_STAT" and switches on super-user mode.
                 int idx = selectedItem.indexOf("@");
                 mReportSubType = selectedItem.substring(idx+1);
                 if ( idx > 0 ){
                     mHospId = "ANY";
                     mSuperUser = true;
                 }
                 // For "TODAY", both ends of the range become the current moment and the date
                 // buttons keep their text. Every other type copies the last picked dates back
                 // into the request range.
                 if ( mReportSubType.equals("TODAY") ){
                     mFromFinal = new Date();
                     mToFinal = new Date();
                 } else {
                     mFromFinal.setTime(mfromDate.getTime());
                     mToFinal.setTime(mtoDate.getTime());
                 }
                 refreshReportFromServer(mHospId,mDocId, reportStatus, mFromFinal, mToFinal,mReportSubType);
             }
         });
     }

    /**
     * Rebuilds the header with the current fontSize and shows a progress dialog. It then posts the
     * rendering 100 ms later on a Handler bound to the calling thread's looper.
     */
    void loadpage(){
        mHTMLHeader = mHTMLHeader0+fontSize+mHTMLHeader1;
        Utils.showProgressDialog(getActivity(), "Creating report..", " please wait");
        int delayTime = 100; //msec
        new Handler().postDelayed(new Runnable()
        { public void run()
            {
                String mHTML = picker();
                // A null or empty page is replaced with just the header and footer, so the WebView
                // still loads a page and onPageFinished still dismisses the dialog.
                if (( (mHTML == null) || mHTML.isEmpty() )){
                    mHTML = mHTMLHeader+mHTMLFOOTER;
                }
                mWebView.loadDataWithBaseURL("", mHTML, "text/html", "UTF-8", null);
            }
        }, delayTime );
    }

    /**
     * Builds the caption and header cells first, then returns null if there are no stats. Detail
     * rows are collected in a separate builder so the totals row can be written above them after
     * the loop has summed every column.
     */
    String webdataforConsult(){
        StringBuilder       table = new StringBuilder();
        StringBuilder       tableRows = new StringBuilder();
        StringBuilder       page = new StringBuilder();
        page.append(mHTMLHeader);
        String pt = "<b><font  size=2 color=\"blue\">";
        table.append("<table style=\"width:100%\">\n" + "  <caption>"+ pt +"Consultation Stats:"+ mReportSubType + "</b></font><br>");
        table.append("<th>DR</th>\n");
        table.append("<th>BOOKING</th>\n");
        table.append("<th>WALKIN</th>\n");
        table.append("<th>CONSULT</th>\n");
        table.append("<th>REVIEW</th>\n");
        table.append("<th>NOSHOW</th>\n");
        table.append("<th>CANCELLED</th>\n");
        table.append("<th>NEW PATIENTS</th>\n");
        table.append("<th>HOSP</th>\n");
        table.append("<th>Year/Month</th>\n");

        if ( ( mOPDConsultStats == null) || mOPDConsultStats.size() == 0){
            return null;
        }

        // The totals are floats, so they print with a decimal part; for example, summing 3 and 4
        // bookings shows "7.0".
        float totalThruBooking = 0;
        float totalWalkin = 0;
        float totalConsult = 0;
        float totalReview = 0;
        float totalNoShow = 0;
        float totalCancelled = 0;
        float totalNewPatients = 0;

        // Refers to the same list in the order the server sent it; nothing is sorted.
        List<OPDConsultStats> mOPDSorted = mOPDConsultStats;

        for (OPDConsultStats cf : mOPDSorted){
            tableRows.append("<tr>");
            // Shows the doctor's name when the staff map has one, and falls back to the raw id
            // otherwise.
            String docId = doctorHasp.get(cf.getDocId());
            if ( docId == null ) { docId = cf.getDocId(); }
            tableRows.append("<td> " + htmlText(docId) + "</td> \n");
            tableRows.append("<td>" + cf.getThruBooking() + "</td> \n");
            tableRows.append("<td>" + cf.getWalkin() + "</td> \n");
            tableRows.append("<td>" + cf.getConsult() + "</td> \n");
            tableRows.append("<td>" + cf.getReview() + "</td> \n");
            tableRows.append("<td>" + cf.getNoshow()+ "</td> \n");
            tableRows.append("<td>" + cf.getCancelled() + "</td> \n");
            tableRows.append("<td>" + cf.getNewPatients() + "</td> \n");
            tableRows.append("<td>" + htmlText(cf.getHospId()) + "</td> \n");
            tableRows.append("<td>" + cf.getYear()+"/"+cf.getMonth() + "</td> \n");
            totalThruBooking = totalThruBooking + cf.getThruBooking();
            totalWalkin = totalWalkin + cf.getWalkin();
            totalConsult = totalConsult + cf.getConsult();
            totalReview = totalReview + cf.getReview();
            totalNoShow = totalNoShow + cf.getNoshow();
            totalCancelled = totalCancelled + cf.getCancelled();
            totalNewPatients = totalNewPatients + cf.getNewPatients();
            tableRows.append("</tr>");
        }

        table.append("<tr>");
        table.append("<td><b> <font color=\"red\"> TOTAL </td> \n");
        table.append("<td><b> <font color=\"red\">"+ totalThruBooking+ "</td> \n");
        table.append("<td><b> <font color=\"red\">"+ totalWalkin+ "</td> \n");
        table.append("<td><b> <font color=\"red\">"+ totalConsult + "</td> \n");
        table.append("<td><b> <font color=\"red\">"+ totalReview + "</td> \n");
        table.append("<td><b> <font color=\"red\">"+ totalNoShow + "</td> \n");
        table.append("<td><b> <font color=\"red\">"+ totalCancelled + "</td> </b>\n");
        table.append("<td><b> <font color=\"red\">"+ totalNewPatients + "</td> </b>\n");
        table.append("<td>  </td> \n");
        table.append("<td>  </td> \n");
        table.append("</tr>");
        table.append(tableRows.toString());
        table.append("</table><br>\n");
        page.append(table.toString());
        page.append(mHTMLFOOTER);
        return  page.toString();
    }

    /**
     * The booking-fee column is added to the header, to each row and to the totals only in
     * super-user mode, which keeps the column count of all three equal.
     */
    String webdataforOnlineBooking(){
        StringBuilder       table = new StringBuilder();
        StringBuilder       page = new StringBuilder();
        StringBuilder       tableRows = new StringBuilder();
        page.append(mHTMLHeader);
        String pt = "<b><font  size=2 color=\"blue\">";
        table.append("<table style=\"width:100%\">\n" + "  <caption>"+ pt +"Consultation Stats:"+ mReportSubType + "</b></font><br>");
        table.append("<th>DR</th>\n");
        table.append("<th>HOSP</th>\n");
        table.append("<th>Date</th>\n");
        if ( mSuperUser ) {
            table.append("<th>BOOKING FEE</th>\n");
        }
        table.append("<th>CONSULT FEE</th>\n");
        table.append("<th>COUNT</th>\n");
        table.append("<th>STATUS</th>\n");
        float totalBookFees= 0;
        float totalConsFees = 0;
        float totalCount = 0;

        // Returns null before any row is built when there is no booking data.
        if ( ( monlineBookingStats == null) || monlineBookingStats.size() == 0){
            return null;
        }

        for (onlineBookingStats cf : monlineBookingStats){
            // non super users only see consulted bookings
            if ( mSuperUser == false && !cf.getStatus().equals("consulted")) {
                continue;
            }
            tableRows.append("<tr>");
            String docId = doctorHasp.get(cf.getDocId());
            if ( docId == null ) { docId = cf.getDocId(); }
            tableRows.append("<td> " + htmlText(docId) + "</td> \n");
            tableRows.append("<td>" + htmlText(cf.getHospId()) + "</td> \n");
            tableRows.append("<td>" + Utils.sdfformat(sdf,cf.getDate()) + "</td> \n");
            if ( mSuperUser ){
                tableRows.append("<td>" + cf.getBookFeesApp() + "</td> \n");
            }
            tableRows.append("<td>" + cf.getConsFeesApp() + "</td> \n");
            tableRows.append("<td>" + cf.getCount() + "</td> \n");
            tableRows.append("<td>" + htmlText(cf.getStatus()) + "</td> \n");
            // The booking-fee sum is kept in every mode but is shown only to super users.
            totalBookFees = totalBookFees + cf.getBookFeesApp();
            totalConsFees = totalConsFees + cf.getConsFeesApp();
            totalCount = totalCount + cf.getCount();
            tableRows.append("</tr>");
        }

        table.append("<tr>");
        table.append("<td>  </td> \n");
        table.append("<td>  </td> \n");
        table.append("<td> <b><font color=\"red\"> TOTAL  </td> \n");
        if ( mSuperUser ) {
            table.append("<td> <b><font color=\"red\">" + totalBookFees + "</td> \n");
        }
        table.append("<td><b> <font color=\"red\">"+ totalConsFees + "</td> \n");
        table.append("<td><b> <font color=\"red\">"+ totalCount + "</td></font> \n");
        table.append("<td> </td> \n");
        table.append("</tr>");
        table.append(tableRows.toString());
        table.append("</table><br>\n");
        page.append(table.toString());
        page.append(mHTMLFOOTER);
        return page.toString();
    }

    /**
     * Lists one row per record from mOPDConsultStats, numbered from 1, with the doctor list
     * written out through its toString. This table has no totals row.
     */
    String webdataforCrossConsult(){
        StringBuilder       table = new StringBuilder();
        StringBuilder       tableRows = new StringBuilder();
        StringBuilder       page = new StringBuilder();
        page.append(mHTMLHeader);
        String pt = "<b><font  size=2 color=\"blue\">";
        table.append("<table style=\"width:100%\">\n" + "  <caption>"+ pt +"Consultation Stats:"+ mReportSubType + "</b></font><br>");
        table.append("<th>SL NO.</th>\n");
        table.append("<th>DATE</th>\n");
        table.append("<th>PATNAME</th>\n");
        table.append("<th>PATID</th>\n");
        table.append("<th>DOC LIST</th>\n");

        // Returns null when there are no stats, and picker passes that null on.
        if ( ( mOPDConsultStats == null) || mOPDConsultStats.size() == 0){
            return null;
        }

        List<OPDConsultStats> mOPDSorted = mOPDConsultStats;
        int sno = 1;

        for (OPDConsultStats cf : mOPDSorted){
            tableRows.append("<tr>");
            tableRows.append("<td>" + sno++ + "</td> \n");
            tableRows.append("<td>" + Utils.sdfformat(sdf,cf.getDate()) + "</td> \n");
            tableRows.append("<td>" + htmlText(cf.getPatName())+ "</td> \n");
            tableRows.append("<td>" + htmlText(cf.getPatId()) + "</td> \n");
            tableRows.append("<td>" + htmlText(cf.getDocList().toString()) + "</td> \n");
            tableRows.append("</tr>");
        }

        table.append(tableRows.toString());
        table.append("</table><br>\n");
        page.append(table.toString());
        page.append(mHTMLFOOTER);
        return  page.toString();
    }

    /**
     * The page header is added only at the end, because the summary line showing the total and
     * registered counts must come before the table, and those counts are known only after the
     * loop.
     */
    String webdataforPatientStat(){
        StringBuilder       table = new StringBuilder();
        StringBuilder       tableRows = new StringBuilder();
        String pt = "<b><font  size=2 color=\"blue\">";
        table.append("<table style=\"width:100%\">\n" + "  <caption>"+ pt +"Patient Stat Stats:"+ mReportSubType + "</b></font><br>");
        table.append("<th>SL NO.</th>\n");
        table.append("<th>HOSP NAME</th>\n");
        table.append("<th>MONTH</th>\n");
        table.append("<th>Registered Patients</th>\n");
        table.append("<th>Total Patients</th>\n");

        // Returns null when there are no patient stats.
        if ( ( mPatientStats == null) || mPatientStats.size() == 0){
            return null;
        }
        int sno = 1;
        int total = 0;
        int registered = 0;

        for (patientStats cf : mPatientStats){

            // only the selected hospital unless all were requested
            if ( selectedHospId != null && cf.getHospId() != null && !selectedHospId.equals("ANY") ){
                if ( !cf.getHospId().equals(selectedHospId) )
                    continue;
            }
            tableRows.append("<tr>");
            tableRows.append("<td>" + sno++ + "</td> \n");
            tableRows.append("<td>" + htmlText(cf.getHospName()) + "</td> \n");
            // The month is shown as MM/yy. Rows keep the newest-first order set when the reply was
            // parsed.
            tableRows.append("<td>" + Utils.sdfformat(sdfMonth,cf.getMonth()) + "</td> \n");
            tableRows.append("<td>" + cf.getRegPatients()+ "</td> \n");
            tableRows.append("<td>" + cf.getPatCount() + "</td> \n");
            tableRows.append("</tr>");
            total = total + cf.getPatCount();
            registered = registered + cf.getRegPatients();
        }
        table.append(tableRows.toString());
        table.append("</table><br>\n");

        StringBuilder       page1 = new StringBuilder();
        page1.append(mHTMLHeader);
        // The summary line shows the total patient count followed by " Registered:" and the
        // registered count, both summed over the rows kept by the filter.
        page1.append("<b> <font color=\"red\">"+ total + " Registered:"+ registered + "</font> </b><br>\n");
        page1.append(table.toString());
        page1.append(mHTMLFOOTER);
        return  page1.toString();
    }

    /**
     * Lists the patients parsed for "NEW_PATIENT_REGISTRATION", numbered from 1, with name, id and
     * registration day.
     */
    String webdataforNewPatients(){
        StringBuilder       table = new StringBuilder();
        StringBuilder       tableRows = new StringBuilder();
        StringBuilder       page = new StringBuilder();
        page.append(mHTMLHeader);
        String pt = "<b><font  size=2 color=\"blue\">";
        table.append("<table style=\"width:100%\">\n" + "  <caption>"+ pt +"Consultation Stats:"+ mReportSubType + "</b></font><br>");
        table.append("<th>SL NO.</th>\n");
        table.append("<th>PATNAME</th>\n");
        table.append("<th>PATID</th>\n");
        table.append("<th>Registration DATE</th>\n");

        // Returns null when there are no patients.
        if ( ( mPatients == null) || mPatients.size() == 0){
            return null;
        }
        int sno = 1;

        for (Patient cf : mPatients){
            tableRows.append("<tr>");
            tableRows.append("<td>" + sno++ + "</td> \n");
            tableRows.append("<td>" + htmlText(cf.getName())+ "</td> \n");
            tableRows.append("<td>" + htmlText(cf.getId()) + "</td> \n");
            tableRows.append("<td>" + Utils.sdfformat(sdf,cf.getRegisteredDate())+ "</td> \n");
            tableRows.append("</tr>");
        }
        table.append(tableRows.toString());
        table.append("</table><br>\n");
        page.append(table.toString());
        page.append(mHTMLFOOTER);
        return  page.toString();
    }


    /**
     * String.valueOf turns null into the text "null" before escaping, so a missing value shows as
     * "null" instead of throwing. Escaping keeps server text from being read as markup inside the
     * table.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void     onDetach()
    {
        super.onDetach();
    }

    public void     refresh()
    {}

    /**
     * Gson fills these fields by name from each element of the "data" array for the online-booking
     * subtypes; the setters are not called anywhere in this class.
     */
    public class onlineBookingStats {

        String hospId;
        String docId;
        Date date;
        String status;
        float bookFeesApp;
        float consFeesApp;
        int count;

        public String getHospId() {
            return hospId;
        }

        public void setHospId(String hospId) {
            this.hospId = hospId;
        }

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public float getBookFeesApp() {
            return bookFeesApp;
        }

        public void setBookFeesApp(float bookFeesApp) {
            this.bookFeesApp = bookFeesApp;
        }

        public float getConsFeesApp() {
            return consFeesApp;
        }

        public void setConsFeesApp(float consFeesApp) {
            this.consFeesApp = consFeesApp;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Gson fills this read-only record for the patient stats subtype. month drives the
     * newest-first sort and the MM/yy column, and hospId drives the hospital filter.
     */
    public class patientStats {

        private Date month;
        private String hospId;
        private int patCount;
        private int regPatients;
        private String hospName;

        public String getHospId() {
            return hospId;
        }
        public Date getMonth() {
            return month;
        }
        public int getPatCount() {
            return patCount;
        }
        public int getRegPatients() {
            return regPatients;
        }
        public String getHospName() { return hospName; }

    }

}
