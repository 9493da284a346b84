/*
 * Shows, in a WebView, one trend table for each distinct lab test among the references passed in
 * as JSON. onCreate parses the JSON argument into mtestRefs. onCreateView then turns that list
 * into HTML through drawChart. For each test name, drawChart asks the lab database for the
 * patient's readings using the record's admission date, and trendView lays each result out as a
 * grid of parameters by dates. Both arguments must be set through newInstance before the view is
 * created, since drawChart needs the parsed list and the record id.
 */
package com.alvenix.admin.InPatient.phr.labTest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.util.LogUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IPDLabTestDetailsFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String LABTESTSJSPON = "labTestJson";
    private static final String RECORD_ID = "record_id";

    private String mRecordId;
    List<PatientLabTestRef> mtestRefs;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    public IPDLabTestDetailsFragment() {
    }

    /**
     * Passing the JSON and record id as arguments, not as fields, lets the framework rebuild the
     * fragment with the same data when it is recreated.
     */
    public static IPDLabTestDetailsFragment newInstance(String labTestjson, String recordId) {
        IPDLabTestDetailsFragment fragment = new IPDLabTestDetailsFragment();
        Bundle args = new Bundle();
        args.putString(LABTESTSJSPON, labTestjson);
        args.putString(RECORD_ID,recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String labTestjson = getArguments().getString(LABTESTSJSPON);
            mRecordId = getArguments().getString(RECORD_ID);

            LogUtils.d("LabTrace44","Labtest string in detailed fragment:"+labTestjson);
            // This pattern must match the one the list fragment uses to serialize the selected
            // group, or the created dates will not parse back.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            // A TypeToken is needed because generic type parameters are erased at runtime, and
            // Gson must know the element type to build PatientLabTestRef objects.
            Type listType = new TypeToken<List<PatientLabTestRef>>(){}.getType();
            mtestRefs = gson.fromJson(labTestjson, listType);
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout linlayout = (FrameLayout) inflater.inflate(R.layout.webview_gen, container, false);
        WebView webView = (WebView) linlayout.findViewById(R.id.details);
        String webToLoad = drawChart(mtestRefs);
        // The HTML is built in memory, so no base URL or history URL is needed.
        webView.loadDataWithBaseURL(null, webToLoad, "text/html", "UTF-8", null);
        return linlayout;
    }
    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Test names are kept in first-seen order, so the tables follow the order in which each test
     * first occurs in the list. The patient id comes from the first reference only. For an empty
     * list no names are collected and the loop never runs, so get(0) is never reached and the page
     * has an empty body.
     */
    String drawChart(List<PatientLabTestRef> mtestRefs) {
        List<String> testNames = new ArrayList<>();
        for (PatientLabTestRef patientLabTestRef: mtestRefs) {
            String testname = patientLabTestRef.getTestName();
            if(!testNames.contains(testname)) {
                testNames.add(testname);
            }
        }
        StringBuilder builder = new StringBuilder();
        String htmlCode = "<!DOCTYPE html>\n" +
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
                "<body>";
        builder.append(htmlCode);

        // The admission date is looked up once from the record and reused for every test's trend
        // query.
        Date admissdte = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getAdmissionDate();
        for (int j = 0; j < testNames.size(); j++) {
            List<PatientLabTestRef> patLabTestAndChangeList = Labdb.getInstance().getPatLabTestParamtrend(mtestRefs.get(0).getPatId(), testNames.get(j),admissdte);
            // A test whose trend query returns nothing adds neither a table nor a break.
            if(patLabTestAndChangeList != null && patLabTestAndChangeList.size() >0) {
                builder.append(trendView(patLabTestAndChangeList));
                builder.append("<br>");
            }
        }
        builder.append("</body>\n" +
                "</html>");
        return builder.toString();
    }

    /**
     * Builds one HTML table for a single test. Each entry becomes a date column, and each distinct
     * parameter becomes a row of a fixed grid whose row 0 holds dates and column 0 holds parameter
     * names. Entries after the tenth are dropped, and parameters after the 49th are skipped.
     */
    String trendView(List<PatientLabTestRef> patLabTestAndChangeList) {
        StringBuilder builder = new StringBuilder();
        // This local format, year first, is used for the column headers and shadows the day-first
        // field.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<String> paramNames = new ArrayList<>();
        // rows: header + up to 49 parameters; columns: label + up to 10 dates
        String[][] requestlist = new String[50][11];
        String testName = patLabTestAndChangeList.get(0).getTestName();
        requestlist[0][0] = "<th>Parameter/Dates</th>";
        int i = 1;
        int j = 0;
        for (PatientLabTestRef patLabTestAndChange: patLabTestAndChangeList) {
            // i is the column being filled, so breaking at 11 keeps at most 10 entries.
            if (i >= 11) {
                break;
            }
            List<PatientLabTestRef.PatientLabTest> list = patLabTestAndChange.getTests();
            for (PatientLabTestRef.PatientLabTest patLabTestReadinig : list) {
                String param = patLabTestReadinig.getParam();
                if(paramNames.indexOf(param) == -1) {
                    paramNames.add(param);
                }
                // The row is the parameter's first-seen position plus one, so a parameter stays on
                // one row across dates. For example, if entry one has Hb and WBC (rows 1 and 2)
                // and entry two has WBC and PLT, WBC reuses row 2 and PLT takes row 3.
                j = paramNames.indexOf(param) + 1;
                if (j >= 50) {
                    continue;
                }
                String value = patLabTestReadinig.getValue();
                if (value == null || value.trim().isEmpty()) {
                    value = "-";
                }
                // Values and names are HTML-encoded, so a reading such as "<5" shows as text
                // instead of being parsed as markup.
                requestlist[j][i] = "<td>" + TextUtils.htmlEncode(value) + "</td>";
                requestlist[j][0] = "<td>" + TextUtils.htmlEncode(String.valueOf(param)) + "</td>";
            }

            // The header date is the entry's creation time.
            String date =sdf.format(patLabTestAndChange.getCreated());
            requestlist[0][i] = "<th>"+ date+ "</th>";
            i++;

        }

        // The caption uses the first entry's test name.
        String firstCol = "  <caption> <b><font color=\"red\">"+TextUtils.htmlEncode(testName.toUpperCase())+ "</b>";
        String trendTable = "<table style=\"width:100%\">\n" + firstCol ;
        builder.append(trendTable);

        // The output size is taken from the parameters and entries seen, clamped to the grid. For
        // example, 12 entries with 3 parameters give 4 rows and 11 columns.
        j= paramNames.size() + 1;
        i=patLabTestAndChangeList.size() + 1;
        if (j > 50) {
            j = 50;
        }
        if(i> 11) {
            i = 11;
        }
        for (int x = 0; x < j ; x++) {
            builder.append("<tr>");
            for (int y = 0; y < i; y++) {
                String str = requestlist[x][y];
                // In the Hb/WBC/PLT example, PLT was never read in entry one, so that cell stays
                // null and prints as a dash.
                if (str == null || str.trim().isEmpty()) {
                    str = "<td>-</td>";
                }
                builder.append(str+ "\n");

            }
            builder.append("</tr>");
        }
        String strStart = "</table>\n";
        builder.append(strStart);
        return builder.toString();
    }


}
