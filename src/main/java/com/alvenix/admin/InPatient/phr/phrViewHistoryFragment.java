/*
 * Renders the inpatient health-record history for one record id as an HTML page shown in a
 * WebView. The id arrives through the fragment arguments set by newInstance and read in onCreate.
 * onCreateView and refreshView both load the page built by webdata, which fetches the entries
 * through getPhrs, sorts them newest first and writes one block per entry. Each block ends with
 * the drug table from phrdata. Discharge summaries get their own headings, and other entries get
 * an "Attended By" header.
 */
package com.alvenix.admin.InPatient.phr;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alvenix.admin.InPatient.engine.IPPHRData;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.DrugDetails;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class phrViewHistoryFragment extends Fragment {
    /**
     * Key under which newInstance stores the record id and onCreate reads it back.
     */
    private static final String RECORD_ID = "record_id";
    private String mRecordId;
    private WebView phr_historyWV;

    private OnFragmentInteractionListener mListener;

    /**
     * Passing the id through arguments rather than a field lets the framework restore it when it
     * recreates the fragment through the empty constructor.
     */
    public static phrViewHistoryFragment newInstance(String recId) {
        phrViewHistoryFragment fragment = new phrViewHistoryFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recId);
        fragment.setArguments(args);
        return fragment;
    }

    public phrViewHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mRecordId stays null, and getPhrs is then queried with null.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout)inflater.inflate(R.layout.fragment_phr_view_history, container, false);

        phr_historyWV = (WebView)view.findViewById(R.id.phr_historyWV);
        // The page is inline HTML with an empty base URL; when webdata returns "" because no
        // record exists, the WebView shows a blank page.
        phr_historyWV.loadDataWithBaseURL("", webdata(), "text/html", "UTF-8", null);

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
     * Rebuilds the whole page from the database; phr_historyWV is assigned only in onCreateView,
     * so this must not run before the view exists.
     */
    public void refreshView() {
        phr_historyWV.loadDataWithBaseURL("", webdata(), "text/html", "UTF-8", null);
    }

    String webdata(){
        StringBuffer sb = new StringBuffer();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

        List<IPPHRData.IPPHR> phrs = getPhrs(mRecordId);
        // Null only when the database has no record for this id; an empty list still produces an
        // empty styled page.
        if (phrs == null) {
            LogUtils.d("Raghu3PHR", " Some issue. phrs empty:" + mRecordId);
            return "";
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
                "} " +
                "</style>\n" +
                "</head>\n" +
                "<body>");
        // Sorts the returned list in place by etime, descending: entries timed 10:00 and 14:00
        // render with 14:00 first.
        Collections.sort(phrs, new Comparator<IPPHRData.IPPHR>(){
            public int compare(IPPHRData.IPPHR o1, IPPHRData.IPPHR o2)
            {
                return o2.getEtime().compareTo(o1.getEtime());
            }
        });

        for (IPPHRData.IPPHR phr:phrs) {
            // A discharge summary shows its observations under DIAGNOSIS and its drugs as
            // post-discharge medications.
            if (phr.isDischargeSummary() == true) {
                // Handle discharge summmary
                sb.append("<b>DISCHARGE SUMMARY<br></b>");
                sb.append("<hr>");
                sb.append("<b><font  size=2 color=\"blue\">" +
                        Utils.sdfformat(dateFormat, phr.getEtime()) + "<br>" +
                        phr.getStaffID() + "<br></b></font><br>");
                sb.append("<b>DIAGNOSIS<br></b>");
                sb.append("<b><font  size=2 color=\"green\">" +
                        phr.getObservations()+"<br></b></font><br>");
                sb.append("<b>POST DISCHARGE MEDICATIONS<br></b>");
                sb.append(phrdata(phr));
            }else {
                String obs = phr.getObservations();
                sb.append("<b><hr><font  size=2 color=\"blue\">" +
                        Utils.sdfformat(dateFormat, phr.getEtime()) + "<br>" +
                        " Attended By: "+phr.getStaffID() + "<br></b></font><br>");
                // Null or whitespace-only observations omit the OBSERVATIONS heading entirely.
                if (obs != null && (obs.trim().isEmpty() == false)) {
                    sb.append("<b>OBSERVATIONS<br></b>");
                    sb.append("<b><font  size=2 color=\"red\">" + obs + "<br></b></font><br>");
                }
                sb.append(phrdata(phr));
            }
        }
        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * Builds one table row per schedule entry of each drug, or "" when the entry has no drugs, so
     * no empty table is drawn.
     */
    String phrdata(IPPHRData.IPPHR phr) {
        List<DrugDetails> drugs = phr.getDrugs();
        if (drugs == null || drugs.size() <= 0) {
            return "";
        }
        StringBuffer pb = new StringBuffer();
        pb.append("<table style=\"width:100%\">");
        // Header cells are appended directly into the table, without an enclosing row element.
        pb.append("<th>Name</th>\n");
        pb.append("<th>Schedule</th>\n");
        pb.append("<th>Duration</th>\n");

        // Numbers only drugs that reach the first schedule row, so drugs skipped for having no
        // schedule leave no gap: drugs A (no schedule) and B give "1. B".
        int count = 1;

        for (DrugDetails d : drugs){

            List<DrugDetails.Schedule> sL = d.getSchedule();
            String name = d.getName();
            //Written to handle the xxx(abc) representation -
            // Need to find a better alternative
            name = name.replace("(","<br><rfs>(");
            name = name.replace(")",")</rfs>");
            LogUtils.d("Raghu11", "Drug Name "+ name);
            // A drug without schedules is left out of the table, name included.
            if (sL == null || sL.size() <= 0) {
                continue;
            }
            for (int i = 0; i < sL.size(); i++) {
                pb.append("<tr>");
                // The first schedule row carries the name cell spanning all schedule rows: three
                // schedules give rowspan='3', and the next two rows hold only frequency and
                // duration.
                if (i == 0) {
                    pb.append("<td rowspan='" + sL.size() + "'> ");
                    pb.append(count + ". " + name + "</td> \n");
                    count ++;
                }
                pb.append("<td> " + sL.get(i).getFrequency() + "</td> \n");
                pb.append("<td> " + sL.get(i).getDuration() + "</td> \n");
                pb.append("</tr> \n");
            }
        }
        pb.append("</table><br>\n");

        return pb.toString();
    }

    /**
     * Returns null when the database singleton has no IPPHRData for the id.
     */
    List<IPPHRData.IPPHR> getPhrs(String rid){

        IPPHRData phrs = IPPatientDb.getInstance().getIPPHRByRecordId(rid);
        if (phrs != null) {
            return phrs.getPhrs();
        }
        return null;
    }
}
