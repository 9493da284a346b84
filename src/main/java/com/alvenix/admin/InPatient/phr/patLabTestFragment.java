/*
 * Fragment that lists a patient's lab results grouped by test name and can show a trend table for
 * one test. On view creation, after an ADD_SERVICE result and after a successful sync broadcast,
 * it reads the current patient's results from Labdb and passes them to the inner adapter. The
 * adapter regroups them into mTestsHashMap and the ordered name list mTestDateWise, both owned by
 * the fragment. The refresh button starts PatientLabTestSyncService, registers onEvent and shows a
 * progress dialog; onEvent then hides it, reloads or shows a toast, and unregisters itself. A
 * row's trend button renders an HTML table in a WebView dialog.
 */
package com.alvenix.admin.InPatient.phr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.sync.PatientLabTestSyncService;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class patLabTestFragment extends Fragment {
    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String RECORD_ID = "record_id";
    private ImageButton refreshPatLabTest;

    private String mRecordId;
    /**
     * Request code checked in onActivityResult; a match with RESULT_OK reloads the list.
     */
    private static final int ADD_SERVICE = 1;

    private OnFragmentInteractionListener mListener;
    private IPPatLabTestListAdapter patLabTestListAdapter;
    private ListView patLabTestlist;

    /**
     * Each list keeps the order Labdb returned, and a row displays the first element of its list.
     */
    private HashMap<String, List<PatientLabTestRef>> mTestsHashMap =  new HashMap<>();  /* testName, tests */
    /**
     * Distinct test names in first-seen order; its size is the row count and its index is the row
     * position.
     */
    private List<String> mTestDateWise = new ArrayList<>();

    /**
     * Format for the "Tested:" date on each row; trendView uses its own yyyy-MM-dd format.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public patLabTestFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param recordId recordId.
     * @return A new instance of fragment patLabTestFragment.
     */
    public static patLabTestFragment newInstance(String recordId) {
        patLabTestFragment fragment = new patLabTestFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the fragment is built without newInstance, mRecordId stays
        // null.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(
                R.layout.fragment_ip_pat_lab_test, container, false);
        patLabTestlist = (ListView) view.findViewById(R.id.ipLabTestlist);
        patLabTestListAdapter = new IPPatLabTestListAdapter(getActivity());
        patLabTestlist.setAdapter(patLabTestListAdapter);

        // The query uses the patient held by LocalStorage, with the two null arguments passed
        // straight to Labdb.
        List<PatientLabTestRef> data = Labdb.getInstance().getLabTestListForAPatient(LocalStorage.getInstance().getPatient().getId(), null, null);

        // setData only regroups; notifyDataSetChanged is what redraws the list.
        patLabTestListAdapter.setData(data);
        patLabTestListAdapter.notifyDataSetChanged();

        refreshPatLabTest = (ImageButton) view.findViewById(R.id.refreshPatLabTest);
        refreshPatLabTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), PatientLabTestSyncService.class);
                intent.putExtra("action", "GET_LAB_TESTS_FOR_A_PATIENT");
                intent.putExtra("patId", LocalStorage.getInstance().getPatient().getId());
                getActivity().startService(intent);
                // onEvent is registered on each click and unregisters itself after one event;
                // onDestroyView unregisters it as well.
                IntentFilter intentFilter = new IntentFilter("PAT_LAB_TEST_SYNC_FINISHED_EVENT");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onEvent, intentFilter);
                // The earlier progress dialog is dismissed before a new one is shown.
                Utils.dismissProgressDialog();
                Utils.showProgressDialog(getActivity(), "Loading...", "Loading lab tests...");
                LogUtils.d("Alex4", "Registered Sync event");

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from Labdb only when the ADD_SERVICE request comes back with RESULT_OK.
        if (requestCode == ADD_SERVICE) {
            if (resultCode == Activity.RESULT_OK) {
                List<PatientLabTestRef> data_ = Labdb.getInstance().getLabTestListForAPatient(LocalStorage.getInstance().getPatient().getId(), null, null);
                patLabTestListAdapter.setData(data_);
                patLabTestListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // After this, a late sync broadcast no longer reaches onEvent, and the progress dialog is
        // dismissed along with the view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEvent);
        Utils.dismissProgressDialog();
        super.onDestroyView();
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
     * An inner class, not static, because it reads and rebuilds the fragment's mTestsHashMap and
     * mTestDateWise, uses its sdf, and calls trendView from the row button.
     */
    class IPPatLabTestListAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private Activity activity;
        private final static String TAG = "IPPatLabTestListAdapter";

        public IPPatLabTestListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            return mTestDateWise != null ? mTestDateWise.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, final View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.list_item_ip_pat_lab_test, parent, false);
            }

            // The position selects a test name, and the map gives every result for that name.
            final String testName = mTestDateWise.get(position);
            List<PatientLabTestRef> tests = mTestsHashMap.get(testName);
            if (tests == null)
                return vi;

            // createTestMap creates a list only when it is about to add to it, so every list in
            // the map has at least one element.
            PatientLabTestRef ref = tests.get(0);
            if (ref == null) {
                return vi;
            }

            ImageView trendButton = (ImageView) vi.findViewById(R.id.btnTrend);

            TextView testRef = (TextView) vi.findViewById(R.id.labTestRef);
            testRef.setText(testName.toUpperCase());

            TextView date = (TextView) vi.findViewById(R.id.date);
            date.setText("Tested: " + Utils.sdfformat(sdf, ref.getCreated()));

            TextView param = (TextView) vi.findViewById(R.id.param);
            StringBuilder b = new StringBuilder();

            TextView more = (TextView) vi.findViewById(R.id.more);
            // Hidden first because a recycled row may still be showing it.
            more.setVisibility(View.GONE);
            // Only indexes 0 to 3 are examined; at index 4 the "more" label appears and the loop
            // stops. Parameters with null or empty values are skipped but still use up one of the
            // four.
            for (int i = 0; i < ref.getTests().size(); i++) {
                if (i > 3) {
                    more.setVisibility(View.VISIBLE);
                    more.setText(" more tests.. ");
                    break;
                }
                PatientLabTestRef.PatientLabTest test = ref.getTests().get(i);
                if (test != null) {
                    String val = test.getValue();
                    if (val == null || val.isEmpty())
                        continue;
                    b.append(test.getParam() + ":  " + val + "\n");
                }
            }
            param.setText(b.toString());

            trendButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     trendView(testName);
                 }
             });

            return vi;

        }

        public void setData(List<PatientLabTestRef> data) {
            createTestMap(data);
        }

        /**
         * Groups results by test name. Results named A, B, A give mTestDateWise [A, B], with A
         * holding two results. A null list leaves both structures empty.
         */
        void createTestMap(List<PatientLabTestRef> data) {
            mTestsHashMap.clear();
            mTestDateWise.clear();
            if (data != null) {
                for (PatientLabTestRef p : data) {
                   String key = p.getTestName();
                   List<PatientLabTestRef> value = mTestsHashMap.get(key);
                   if (value == null) {
                       value = new ArrayList<>();
                       mTestsHashMap.put(key, value);
                       mTestDateWise.add(key);
                   }
                   value.add(p);
                }
            }
        }

        /**
         * Renders the HTML string in a WebView with a null base URL, inside a dialog with a Close
         * button.
         */
        private void webview(String s) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            WebView w = new WebView(getActivity());
            w.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);


            builder.setView(w);

            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        /**
         * Builds a grid whose row 0 holds date headers and whose column 0 holds parameter names.
         * Each further column is one result for testName, in map order. At most 10 results are
         * shown.
         */
        void trendView(String testName) {

            StringBuilder output = new StringBuilder();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            LocalStorage.getInstance().getPatient();

            List<PatientLabTestRef> tests = mTestsHashMap.get(testName);

            List<String> paramsList = new ArrayList<String>();
            // 50 by 11 cells: with row 0 and column 0 used as headers, that leaves 49 parameter
            // rows and 10 date columns.
            String[][] array2d = new String[50][11];

            int column = 1; /* 0 for params, 1...n for dates */
            array2d[0][0] = "<th>Parameter/Dates</th>";
            for (int i = 0; i < tests.size(); i++) {
                PatientLabTestRef one = tests.get(i);

                if (column >= 11)         /* limit to 10 date tests */
                    break;

                List<PatientLabTestRef.PatientLabTest> paramLst = one.getTests();
                for (int param = 0; param < paramLst.size(); param++) {
                    PatientLabTestRef.PatientLabTest parameter = paramLst.get(param);
                    String paramStr = parameter.getParam();

                    // A parameter keeps the row where it first appeared, so its values from
                    // different dates line up across one row.
                    if (paramsList.indexOf(paramStr) == -1)
                        paramsList.add(paramStr);  /* first add new param to list */

                    int row = paramsList.indexOf(paramStr) + 1; /* allottted row */
                    // Parameters beyond the 49th still go into paramsList but get no cells.
                    if (row >= 50)          /* limit to 50 rows */
                        continue;

                    String value = parameter.getValue();
                    if (value == null || value.trim().isEmpty())
                        value = "-";

                    // Values and names go through htmlEncode so characters such as < or & show as
                    // text rather than markup.
                    array2d[row][column] = "<td>" + TextUtils.htmlEncode(value) + "</td>";
                    array2d[row][0] = "<td>" + TextUtils.htmlEncode(String.valueOf(paramStr)) + "</td>";
                }

                String dt = Utils.sdfformat(sdf, one.getCreated());
                // Each result fills one column header with its formatted date before moving to the
                // next column.
                array2d[0][column] = "<th>" + dt + "</th>";
                column++;
            }
            output.append("<!DOCTYPE html>\n" +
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
            output.append("<table style=\"width:100%\">\n"
                    + "  <caption>Trend Chart-" + TextUtils.htmlEncode(testName) + "</caption>\n");

            // The table has parameters+1 rows and results+1 columns, each clamped to the array
            // size; for example, 3 parameters over 12 results give 4 rows and 11 columns.
            int totParams = paramsList.size() + 1;
            int totDates = tests.size() + 1;
            int row = totParams;
            if (totParams > 50)
                row = 50;
            int col = totDates;
            if (totDates > 11)
                col = 11;
            for (int currR = 0; currR < row; currR++) {
                output.append("<tr>");

                for (int currC = 0; currC < col; currC++) {
                    String val = array2d[currR][currC];
                    // A cell that was never filled, such as a parameter missing from one date's
                    // result, prints as "-".
                    if (val == null || val.trim().isEmpty()) {
                        val = "<td>-</td>";
                    }
                    output.append(val + "\n");
                }

                output.append("</tr>");
            }

            output.append("</table>\n" +
                    "\n" +
                    "</body>\n" +
                    "</html>");

            webview(output.toString());
            LogUtils.d("Alex8", output.toString());
        }
    }

    /**
     * One-shot receiver for the sync-finished event; the "result" extra defaults to false, so a
     * broadcast without it counts as a failure.
     */
    private BroadcastReceiver onEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            LogUtils.d("Alex4", "received Sync event");
            Utils.dismissProgressDialog();
            boolean result = i.getBooleanExtra("result", false);
            if (result) {
                List<PatientLabTestRef> data = Labdb.getInstance().getLabTestListForAPatient(LocalStorage.getInstance().getPatient().getId(), null, null);
                patLabTestListAdapter.setData(data);
                patLabTestListAdapter.notifyDataSetChanged();
            } else {
                String msg = "Error receiving data from server";
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
            // Each refresh click must register again, which the refresh button does.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEvent);
        }
    };
}
