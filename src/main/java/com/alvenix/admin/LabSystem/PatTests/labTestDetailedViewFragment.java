/*
 * Shows one patient's lab tests for a single day as an HTML report in a WebView, with print and
 * WhatsApp share buttons. newInstance stores the patient id and the date as a dd/MM/yyyy string,
 * which onCreate parses back. onCreateView loads the tests from Labdb once, renders webdata() into
 * the WebView and wires the buttons; print rebuilds the HTML for HTMLPrinter, and share turns the
 * WebView into a PDF sent to the first test's patient phone. Each of these steps does nothing when
 * the test list is null or empty.
 */
package com.alvenix.admin.LabSystem.PatTests;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.print.LabPrintBuilder;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class labTestDetailedViewFragment extends Fragment {

    private static final String PAT_ID = "patID";
    private static final String DATE_STR_SELECTED = "selectedDate";
    /**
     * One static formatter both writes the date into the arguments and parses it back; it keeps
     * only the day, so the time of day of dateSelected is lost.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy");
    /**
     * Midnight of the selected day after parsing; it is used as both start and end of the Labdb
     * query.
     */
    private Date mDateSelected = null;

    private TextView purDate;
    private TextView mPurchaseType;
    private TextView saleDisc;
    private TextView paymentHist;
    private TextView invoiceBill;
    private String mPatId;

    private List<PatientLabTestRef> mLabTests;

    public static labTestDetailedViewFragment newInstance(String patId, Date dateSelected) {

        labTestDetailedViewFragment fragment = new labTestDetailedViewFragment();
        Bundle args = new Bundle();
        args.putString(PAT_ID, patId);
        args.putString(DATE_STR_SELECTED, Utils.sdfformat(sdf, dateSelected));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPatId = getArguments().getString(PAT_ID);
            String dateSelected = getArguments().getString(DATE_STR_SELECTED);
            try {
                // If the stored string cannot be parsed, the failure is logged and today's date is
                // used instead.
                mDateSelected = sdf.parse(dateSelected);
            } catch (ParseException e) {
                LogUtils.e("Jordan4", "Parsing ISO8601 datetime failed " + e);
                mDateSelected = new Date();
            }
        }
    }

    public void refresh() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final FrameLayout v = (FrameLayout) inflater.inflate(R.layout.webview_gen, container, false);


        // Passing the same date as from and to limits the list to one day; it is loaded only here,
        // as refresh() does nothing.
        mLabTests = Labdb.getInstance().getLabTestListForAPatient(mPatId, mDateSelected, mDateSelected);

        ImageButton iprint = (ImageButton) v.findViewById(R.id.print);
        iprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLabTests != null && mLabTests.size() > 0) {
                    HTMLPrinter htmlPrinter = new HTMLPrinter(getActivity());
                    String data = webdata();
                    htmlPrinter.print(data);
                }
            }
        });
        // Both buttons are shown even when there are no tests; their click handlers check the list
        // themselves.
        v.findViewById(R.id.print).setVisibility(View.VISIBLE);
        v.findViewById(R.id.whatsappButton).setVisibility(View.VISIBLE);

        final WebView mWebView=(WebView) v.findViewById(R.id.details);
        if (mLabTests != null && mLabTests.size() > 0) {
            // The asset base URL lets the report HTML refer to app asset files by relative path;
            // with no tests the WebView stays empty.
            mWebView.loadDataWithBaseURL("file:///android_asset/", webdata(), "text/HTML",
                    "UTF-8",null);
        }
        ImageButton imageButton = (ImageButton) v.findViewById(R.id.whatsappButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mLabTests != null && mLabTests.size() > 0){
                    PatientLabTestRef firstTest = mLabTests.get(0);
                    String pphone = firstTest.getPatPhone();
                    // The PDF is drawn from what the WebView shows, and the path built next must
                    // match where createPDF writes LabReport.pdf for the share to find it.
                    Utils.createPDF(getActivity(), mWebView, "LabReport.pdf");
                    String path = Environment.getExternalStorageDirectory() + "/c/alvenix/print/";
                    // The phone of the first test is prefixed with "91" before being handed to the
                    // share call.
                    Utils.sendFileThruWhatsAppTo(getActivity(), "91" + pphone, path + "LabReport.pdf");
                }
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called for the WebView and on every print, each only with a non-empty mLabTests. It
     * takes the patient and doctor from the first test. If that doctor is not found, the doctor in
     * LocalStorage is used.
     */
    String webdata() {
        LabPrintBuilder b = new LabPrintBuilder(getActivity());
        PatientLabTestRef firstTest = mLabTests.get(0);
        // Patient and doctor come from the first test only, as the list was queried for the single
        // mPatId.
        Patient p = PatientDb.getInstance().getPatientDetail(firstTest.getPatId());
        Doctor d = PatientDb.getInstance().getDoctorById(firstTest.getDocId());
        if(d == null) {
            d = LocalStorage.getInstance().getDoctor();
        }

        b.setPatient(p);
        b.setLabList(mLabTests);
        // The report time is the created time of the first test, not the date the fragment was
        // opened with.
        b.setTime(mLabTests.get(0).getCreated());
        b.setDoctor(d);

        return b.toHTML(0);
    }
}
