/*
 * Shows the vitals of one inpatient record as a trend table in a WebView, with one button opening
 * the vital entry dialog and another rebuilding the table. The record id comes from the fragment
 * arguments, read in onCreate. VitaltrendView reads the readings from the patient database
 * singleton and reverses their stored order. It places them in a fixed 20 by 50 grid of HTML
 * cells, with times across row 0 and vital names down column 0, then writes the filled part out as
 * a table. The page is built once in onCreateView and again on each refresh click.
 */
package com.alvenix.admin.InPatient.phr;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvenix.admin.InPatient.engine.IPPHRData;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;
import com.alvenix.admin.vitals.vitalUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class phrVitalFragment extends Fragment {
    /**
     * Key under which newInstance stores the record id and onCreate reads it back.
     */
    private static final String RECORD_ID = "param1";
    private static final int SEARCH_OBS = 2;

    private String mRecordId;
    private EditText phrObservation;

    private OnFragmentInteractionListener mListener;
    private ImageButton mbtnvitalTrend, mbtnvital, mbtnsearch;


    public static phrVitalFragment newInstance(String recId) {
        phrVitalFragment fragment = new phrVitalFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recId);
        fragment.setArguments(args);
        return fragment;
    }

    public phrVitalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mRecordId stays null, and both the dialog and the database lookup
        // receive null.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout)inflater.inflate(R.layout.fragment_phr_vitals, container, false);

        mbtnvital = (ImageButton)view.findViewById(R.id.btnvital);



        mbtnvital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the "IP" context, the current doctor's id from LocalStorage and this
                // record id to the shared vital entry dialog.
                vitalUtils.vitalDialog(getActivity(),
                        "IP",
                        LocalStorage.getInstance().getDoctor().getDocId(),
                        mRecordId);
            }
        });

        //Now get the webview
        ImageButton mbtnrefresh = (ImageButton)view.findViewById(R.id.refresh);

        // Declared final so the refresh listener can reuse it.
        final WebView mWebView = (WebView)view.findViewById(R.id.vitalTrend);

        mWebView.loadDataWithBaseURL("", VitaltrendView(getActivity()), "text/html", "UTF-8", null);

        mbtnrefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mWebView.loadDataWithBaseURL("", VitaltrendView(getActivity()), "text/html", "UTF-8", null);
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Returns null when no record exists for the id, and "" after a toast when the record has no
     * vitals.
     */
    public String VitaltrendView(Activity activity){

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM hh:mm a");
        // Times are formatted in the fixed GMT+11:00 zone instead of the device's zone.
        TimeZone tz = TimeZone.getTimeZone("GMT+11:00");
        dateFormat.setTimeZone(tz);
        // max_col equals the grid width; next_col is the column of the current reading and counts
        // up from 1.
        int max_col = 50;
        int next_col = 0;

        List<IPPHRData.IPVitals> vlist;
        IPPHRData data =
                IPPatientDb.getInstance().getIPPHRByRecordId(mRecordId);
        if (data == null) {
            return null;
        }

        vlist = data.getVitals();
        if (vlist == null || vlist.size() == 0) {
            Toast.makeText(activity,"No Vitals available",
                    Toast.LENGTH_LONG).show();
            return "";
        }
        // Inserting each reading at index 0 reverses the list: stored [a, b, c] becomes [c, b, a],
        // so the last stored reading fills column 1.
        ArrayList<IPPHRData.IPVitals> revlist = new ArrayList<>();
        for (IPPHRData.IPVitals v : vlist) {
            revlist.add(0, v);
        }

        StringBuffer sb = new StringBuffer();
        ArrayList<String> keylist = new ArrayList<String>();

        // Row 0 holds headers, rows 1 to 19 hold up to 19 vital names, and columns 1 to 49 hold
        // readings; cells left unset print as "-" later.
        String[][] inputStringArray = new String[20][50];

        inputStringArray[0][0] = "<th>Vitals</th>";

        for (IPPHRData.IPVitals v: revlist ) {
            // Column 0 holds the vital names, so at most max_col - 1 data columns fit
            if (next_col >= max_col - 1) {
                continue;
            }else{
                next_col ++;
            }

            List<IPPHRData.IPVital> vitlist = v.getVital();
            for (IPPHRData.IPVital ipv : vitlist ) {
                String name = ipv.getName();
                // Rows are assigned by first appearance: a first reading with "BP" and "Pulse"
                // gives rows 1 and 2, and a later "Temp" gets row 3. Names past the 19th still
                // join keylist but are dropped below.
                if (keylist.indexOf(name) == -1) {
                    keylist.add(name);
                }
                int row = keylist.indexOf(name) + 1;
                if (row >= 20) {
                    continue;
                }
                String value = ipv.getValue();
                // A missing or blank value shows as "-".
                if (value == null || value.trim().isEmpty() == true) {
                    value = "-";
                }

                // Values and names are HTML-escaped before they go into cells.
                String inputStringValue = "<td>"+ TextUtils.htmlEncode(value) +"</td>";

                inputStringArray[row][next_col] = inputStringValue;

                inputStringArray[row][0] = "<td>"+ TextUtils.htmlEncode(String.valueOf(name)) +"</td>";
            }

            String val = Utils.sdfformat(dateFormat, (v.getEtime()));
            //Now let us set the title
            String strt = "<th>"+ val + "</th>";
            inputStringArray[0][next_col] = strt;
        }

        // Output size is one header row plus one per name and one name column plus one per
        // reading, capped at the grid: 3 names and 60 readings give 4 rows and 50 columns.
        int row = 1 + keylist.size();
        int col = 1 + revlist.size();
        if (row > 20) {
            row = 20;
        }
        if (col > 50) {
            col = 50;
        }
        sb.append("<!DOCTYPE html>\n" +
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
        sb.append("<table style=\"width:100%\">\n"+
                "  <caption>Trend Chart-");
        for(int i =0; i < row; i++){
            String str;
            sb.append("<tr>");
            for (int j = 0; j < col; j ++) {
                str = inputStringArray[i][j];
                // Cells never filled, such as a vital missing from one reading, print as "-".
                if (str == null || str.trim().isEmpty() == true) {
                    str = "<td>-</td>";
                }
                sb.append(str+"\n");
            }
            sb.append("</tr>");
        }
        sb.append("</table>\n\n"+
                "</body>\n" +
                "</html>");
        LogUtils.d("Raghu8", sb.toString());

        return sb.toString();
    }

}
