/*
 * Shows one patient's lab tests as rows grouped by creation date, each row listing that day's test
 * names and offering a print button. The patient id goes from newInstance through the fragment
 * arguments into onCreate. onCreateView then loads that patient's tests from Labdb and hands them
 * to the adapter, which rebuilds the shared map and key list. The refresh button asks Utils to
 * sync from the server and registers onEvent. When the finished broadcast reports success, onEvent
 * reloads from Labdb and then unregisters itself. Printing turns one group into HTML through
 * LabPrintBuilder and passes it to HTMLPrinter.
 */
package com.alvenix.admin.LabSystem.PatTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the lab tests of a single patient, grouped by date.
 * Use the {@link LabPatientwiseTestListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LabPatientwiseTestListFragment extends Fragment {
    private ImageButton    refreshPatLabTest;
    private ListView patLabTestlist;

    private LabTestListAdapter patLabTestListAdapter;

    /**
     * Argument key under which newInstance stores the patient id and onCreate reads it back.
     */
    private static final String PAT_ID = "pat_id";
    /**
     * Patient whose tests are listed. It stays null when the fragment is created without
     * arguments, and it is passed unchanged to Labdb and to the sync request.
     */
    private String mPatId;

    /**
     * Grouping modes for createMap: SORTBYDATE keys groups by the formatted creation date,
     * SORTBYTEST by test name.
     */
    private static final int SORTBYDATE = 0;
    private static final int SORTBYTEST = 1;

    /**
     * createMap reads this to choose the key and getView reads it to choose the row content. Both
     * must see the same value, or a row would show detail text that does not match its key.
     */
    private int   mSortType = SORTBYDATE;
    private OnFragmentInteractionListener mListener;

    /**
     * Maps each group key to the tests that share it. Only createMap fills it and it never stores
     * an empty list, so getView and printLabTest can rely on get(0).
     */
    private HashMap<String,List<PatientLabTestRef>> mTestsHashMap = new HashMap<String,List<PatientLabTestRef>>();
    /**
     * Holds the keys in the order each first appears in the input list. Its size is the row count
     * and its index is the row position, so rows follow the order Labdb returned.
     */
    private List<String>                            mUniqeList    = new ArrayList<>();

    //just for date conversion
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public LabPatientwiseTestListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param patId the patient id.
     * @return A new instance of fragment LabPatientwiseTestListFragment.
     */
    public static LabPatientwiseTestListFragment newInstance(String patId) {
        LabPatientwiseTestListFragment fragment = new LabPatientwiseTestListFragment();
        Bundle args = new Bundle();
        // The id goes into the arguments Bundle rather than a field, so it is still there when the
        // system recreates the fragment.
        args.putString(PAT_ID, patId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mPatId stays null.
        if (getArguments() != null) {
            mPatId = getArguments().getString(PAT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_pats_lab_complete_test, container, false);
        patLabTestlist = (ListView)rootView.findViewById(R.id.ipLabTestlist);
        patLabTestListAdapter = new LabTestListAdapter(getActivity());
        patLabTestlist.setAdapter(patLabTestListAdapter);

        RadioGroup sortType = (RadioGroup)rootView.findViewById(R.id.sortType);
        // The sort selector is hidden, so its listener only runs if the group is made visible. The
        // listener regroups the list loaded here, not fresh data.
        sortType.setVisibility(View.GONE);

        // Loaded once while the view is built; the two null arguments are passed straight through
        // to Labdb.
        final  List<PatientLabTestRef> labtests = Labdb.getInstance().getLabTestListForAPatient(mPatId, null,null);

        LogUtils.d("DevLog444", "Pat ID in fragment:"+mPatId);
        sortType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                patLabTestListAdapter.setData( labtests );
                patLabTestListAdapter.notifyDataSetChanged();
            }
        });

        // setData only rebuilds the map, so notifyDataSetChanged must follow for the ListView to
        // redraw.
        patLabTestListAdapter.setData( labtests );
        patLabTestListAdapter.notifyDataSetChanged();

        refreshPatLabTest = (ImageButton)rootView.findViewById(R.id.refreshPatLabTest);
        refreshPatLabTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //request lab test sync from server for current user
                Utils.syncLabTestData(getActivity(), mPatId);

                //wait for response
                IntentFilter filter = new IntentFilter("PAT_LAB_TEST_SYNC_FINISHED_EVENT");
                // The receiver is registered on each click. It is removed in onEvent after an
                // answer arrives, or in onDestroyView if the view is destroyed first.
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onEvent, filter);
                // Any earlier progress dialog is closed first; the new one stays up until onEvent
                // dismisses it.
                Utils.dismissProgressDialog();
                Utils.showProgressDialog(getActivity(), "Loading...", "Loading lab tests...");
                LogUtils.d("DevLog444", "Registered Sync event for:"+mPatId);
            }
        });

        return rootView;
    }
    private BroadcastReceiver onEvent=new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent i) {
            LogUtils.d("DevLog4", "received Sync event");
            Utils.dismissProgressDialog();
            // A missing result extra counts as failure, so the list is kept and the error toast is
            // shown.
            boolean result = i.getBooleanExtra("result",false);

            if (result) {
                //refresh list from local database
                List<PatientLabTestRef> labTestList = Labdb.getInstance().getLabTestListForAPatient(mPatId, null,null);
                patLabTestListAdapter.setData(labTestList);
                patLabTestListAdapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(ctxt, "Error receiving data from server", Toast.LENGTH_LONG).show();
            // Unregisters after handling, whether the sync succeeded or failed.
            LocalBroadcastManager.getInstance(ctxt).unregisterReceiver(onEvent);
        }
    };

    /**
     * Forwards a Uri to the listener; it does nothing while no listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the receiver if the view is destroyed before a sync answer arrives, so onEvent
        // does not update the adapter of a destroyed view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEvent);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so onButtonPressed does nothing afterwards.
        mListener = null;
    }

    /**
     * Adapter whose rows are group keys. It reads the fragment's mUniqeList and mTestsHashMap
     * rather than fields of its own.
     */
    class LabTestListAdapter extends BaseAdapter {
        private static final String TAG = "LabTestListAdapter";
        private Activity                    activity;
        private LayoutInflater inflater = null;

        public LabTestListAdapter(Activity act) {
            this.activity = act;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (mUniqeList != null) ? mUniqeList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; rows are looked up through mUniqeList instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused without a holder, so every text, visibility and listener below is
            // set again on each call.
            if (convertView == null) {//no reuse
                convertView = inflater.inflate(R.layout.list_item_pat_lab_test, parent, false);
            }

            String key = mUniqeList.get(position);

            final List<PatientLabTestRef> testLists = mTestsHashMap.get(key);
            if (testLists == null) return convertView; //just a safety check

            PatientLabTestRef testRef = testLists.get(0);
            if (testRef == null) return convertView; //just a safety check

            TextView textHeader = (TextView) convertView.findViewById(R.id.header);
            textHeader.setText(key.toUpperCase());

            ImageButton imgPrint       = (ImageButton) convertView.findViewById(R.id.print);

            TextView textDetailsLabel = (TextView) convertView.findViewById(R.id.details);

            // When grouped by test name, a row shows the first test's date and hides printing.
            // When grouped by date, it lists every test name on its own line and can print the
            // whole group.
            if (mSortType == SORTBYTEST) {
                textDetailsLabel.setText("Tested: " + sdf.format(testRef.getCreated()));
                imgPrint.setVisibility(View.GONE);
            }
            else {
                imgPrint.setVisibility(View.VISIBLE);

                StringBuilder builder = new StringBuilder();
                for (PatientLabTestRef test: testLists) {
                    builder.append(test.getTestName()+"\n");
                }
                textDetailsLabel.setText(builder.toString());
            }
            // The listener is rebound on each call, so a recycled view prints the group for its
            // current key, not the group it showed before.
            imgPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    printLabTest(testLists);
                }
            });

            return convertView;
        }

        public void setData(List<PatientLabTestRef> labRefList) {
            createMap(labRefList);
        }

        /**
         * Clears both collections and regroups in one pass; a null list leaves them empty, so
         * getCount returns zero. Example: tests A and B created on one day and C on the next give
         * two keys. The first maps to A and B and the second to C, so getView shows "A\nB\n" and
         * "C\n".
         */
        void createMap(List<PatientLabTestRef> labRefList) {
            mTestsHashMap.clear();
            mUniqeList.clear();

            String key;

            if (labRefList != null) {
                for (PatientLabTestRef item : labRefList) {
                    if (mSortType == SORTBYDATE) {
                        key = sdf.format(item.getCreated());
                    } else {
                        key = item.getTestName();
                    }

                    List<PatientLabTestRef> itemList = mTestsHashMap.get(key);

                    if (itemList == null) {
                        itemList = new ArrayList<>();
                        mTestsHashMap.put(key, itemList);
                        mUniqeList.add(key);
                    }

                    itemList.add(item);
                }
            }
        }
    }

    /**
     * Prints one group; testList must not be empty. The doctor comes from the first test's doctor
     * id, falling back to the default doctor in LocalStorage when PatientDb finds none. The
     * patient comes from LocalStorage rather than from mPatId, and the time is the first test's
     * creation date.
     */
    private void printLabTest(List<PatientLabTestRef> testList) {
        Doctor doctor  = PatientDb.getInstance().getDoctorById(testList.get(0).getDocId());

        if (doctor == null) {
            //get default doctor
            doctor = LocalStorage.getInstance().getDoctor();
        }
        Patient patient = LocalStorage.getInstance().getPatient();

        LabPrintBuilder prepItemBuilder = new LabPrintBuilder(getActivity());
        prepItemBuilder.setPatient(patient)
                .setLabList(testList)
                .setTime(testList.get(0).getCreated())
                .setDoctor(doctor);

        String html = prepItemBuilder.toHTML(0);
        LogUtils.d("DevLog", " HTML : " + html);

        HTMLPrinter printer = new HTMLPrinter(getActivity());
        printer.print(html);
    }
    /**
     * Callback interface for interaction events of this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
