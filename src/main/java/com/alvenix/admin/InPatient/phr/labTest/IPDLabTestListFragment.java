/*
 * Lists one inpatient's lab tests from admission to now, grouped either by test name or by day,
 * and hands a chosen group to the host activity as JSON. The tests come from the lab database for
 * the patient held in LocalStorage, with the admission date taken from the record id argument.
 * LabTestListAdapter regroups them into mTestsHashMap and mUniqeList, which both the adapter and
 * the item click handler index by list position. Switching the sort radio button reloads and
 * regroups the list, and so does a successful sync started from the refresh button. The add button
 * and item clicks are forwarded to the activity through LabTestListFragmentListener.
 */
package com.alvenix.admin.InPatient.phr.labTest;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.print.LabPrintBuilder;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class IPDLabTestListFragment extends Fragment {

    private static final String RECORD_ID = "record_id";

    private OnFragmentInteractionListener mListener;

    private ImageButton refreshPatLabTest;
    private LabTestListAdapter patLabTestListAdapter;
    private ListView patLabTestlist;

    /**
     * Read by createMap when grouping and by getView when drawing, so it must be set before
     * setData is called.
     */
    private int mSortType = SORTBYTEST;

    private static final int SORTBYDATE = 0;
    private static final int SORTBYTEST = 1;
    private String mRecordId;

    private LabTestListFragmentListener mCallback;
    /**
     * Maps each group key to its tests. HashMap has no order, so mUniqeList keeps the keys in
     * first-seen order and supplies the list positions.
     */
    private HashMap<String, List<PatientLabTestRef>> mTestsHashMap = new HashMap<String,List<PatientLabTestRef>> ();

    private List<String> mUniqeList = new ArrayList<>();
    /**
     * Day-level key format: tests taken at 09:00 and 18:30 on the same day share one date group.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");


    /**
     * The host activity must implement this; onAttach checks it.
     */
    public interface LabTestListFragmentListener {
        public void onLabTestItemSelected(String labtests);
        public void onAddNewTestRequest();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at attach, with a message
            // naming the activity, instead of failing later on a click.
            mCallback = (LabTestListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LabTestListFragmentListener");
        }
    }

    public static IPDLabTestListFragment newInstance(String recordId) {
        IPDLabTestListFragment fragment = new IPDLabTestListFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout linlayout = (FrameLayout) inflater.inflate(R.layout.fragment_ipd_pat_lab_test, container, false);
        patLabTestlist = (ListView) linlayout.findViewById(R.id.ipLabTestlist);
        patLabTestListAdapter = new LabTestListAdapter(getActivity());
        patLabTestlist.setAdapter(patLabTestListAdapter);

        RadioGroup sortType = (RadioGroup) linlayout.findViewById(R.id.sortType);
        // The initial sort is read from the layout's checked button, so the first grouping below
        // matches what the UI shows.
        if( sortType.getCheckedRadioButtonId() == R.id.dateWise ) {
            mSortType = SORTBYDATE;
        } else {
            mSortType = SORTBYTEST;
        }

        // Declared final so the listeners can capture it; the list covers the admission date up to
        // the current time.
        final Date admissdte = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getAdmissionDate();
        Date today = new Date();
        final List<PatientLabTestRef> labtests = Labdb.getInstance().getLabTestListForAPatient(LocalStorage.getInstance().getPatient().getId(), admissdte, today);
        // Regrouping reads the admission's tests again, so tests synced since are grouped too.
        sortType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if( sortType.getCheckedRadioButtonId() == R.id.dateWise ) {
                    mSortType = SORTBYDATE;
                } else {
                    mSortType = SORTBYTEST;
                }
                // The tests are read again with a fresh end time, then regrouped under the new
                // sort type.
                patLabTestListAdapter.setData(Labdb.getInstance().getLabTestListForAPatient(
                        LocalStorage.getInstance().getPatient().getId(), admissdte, new Date()));
                // setData only rebuilds the maps, so the ListView redraws only after this
                // notification.
                patLabTestListAdapter.notifyDataSetChanged();
            }
        });
        patLabTestListAdapter.setData(labtests);
        patLabTestListAdapter.notifyDataSetChanged();
        refreshPatLabTest = (ImageButton) linlayout.findViewById(R.id.refreshPatLabTest);
        refreshPatLabTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the sync, listens for its completion broadcast, and shows a progress
                // dialog that onEvent closes.
                Utils.syncLabTestData(getActivity(),LocalStorage.getInstance().getPatient().getId());
                IntentFilter filter = new IntentFilter("PAT_LAB_TEST_SYNC_FINISHED_EVENT");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onEvent, filter);
                Utils.dismissProgressDialog();
                Utils.showProgressDialog(getActivity(), "Loading...", "Loading lab tests...");
                LogUtils.d("LabTrace4", "Registered Sync event");
            }
        });

        ImageButton addImgButton = (ImageButton) linlayout.findViewById(R.id.add);
        addImgButton.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCallback.onAddNewTestRequest();
                        }
                    });

        patLabTestlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The position is resolved through mUniqeList, the same order the adapter uses for
                // its rows, so the clicked row's group is the one sent.
                String key = mUniqeList.get(position);
                List<PatientLabTestRef> testList = mTestsHashMap.get(key);
                // Serialized with the date pattern the details fragment uses to parse.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                String json = gson.toJson(testList);

                mCallback.onLabTestItemSelected(json);
            }
        });

        return linlayout;
    }

    /**
     * Each row is one group: a key from mUniqeList and its tests from mTestsHashMap.
     */
    class LabTestListAdapter extends BaseAdapter {
        private static final String TAG = "LabTestListAdapter";

        private LayoutInflater inflater = null;

        private Activity activity;

        public LabTestListAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mUniqeList != null ? mUniqeList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; rows are resolved through mUniqeList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi;
            // A recycled row view is reused when available, and every field below is reset for the
            // current position.
            if(convertView==null) {
                vi = inflater.inflate(R.layout.list_item_ipd_pat_lab_test, parent, false);
            } else {
                vi = convertView;
            }
            String key = mUniqeList.get(position);
            final List<PatientLabTestRef> testLists = mTestsHashMap.get(key);
            if(testLists == null) return vi;
            PatientLabTestRef labTestRef = testLists.get(0);

            if(labTestRef == null) return vi;

            TextView labLabel = (TextView) vi.findViewById(R.id.header);
            labLabel.setText(key.toUpperCase());

            ImageButton print = (ImageButton) vi.findViewById(R.id.print);
            TextView details = (TextView) vi.findViewById(R.id.details);
            // When sorted by test, the header is the test name and the detail is the first test's
            // date, with printing hidden. When sorted by date, the header is the day, the detail
            // lists its test names one per line, and printing is shown.
            if(mSortType == SORTBYTEST) {
                details.setText("Tested: " + sdf.format(labTestRef.getCreated()));
                print.setVisibility(View.GONE);
            } else {
                print.setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder();
                for (PatientLabTestRef patientLabTestRef :testLists) {
                    builder.append(patientLabTestRef.getTestName() + "\n");
                }
                details.setText(builder.toString());
            }

            // The listener is set on every bind, so a recycled button prints the group of the row
            // it now shows.
            print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    printLabTest(testLists);
                }
            });

            return vi;
        }

        public void setData(List<PatientLabTestRef> list) {
            createMap(list);
        }

        // Groups the tests by date or by test name, depending on the sort type
        void createMap(List<PatientLabTestRef> list) {
            // Both collections are cleared first, so a null list leaves zero rows instead of stale
            // groups.
            mTestsHashMap.clear();
            mUniqeList.clear();
            if(list == null)
                return;
            for (PatientLabTestRef patientLabTestRef: list) {
                String key = null;
                if (mSortType == SORTBYDATE) {
                    key = sdf.format(patientLabTestRef.getCreated());
                } else {
                    key = patientLabTestRef.getTestName();
                }
                // A new key creates its group and records the key once, so tests sorted by test as
                // CBC, LFT, CBC give two rows, CBC then LFT, with CBC holding both of its tests in
                // list order.
                List<PatientLabTestRef> tmplist = mTestsHashMap.get(key);
                if (tmplist == null) {
                    tmplist = new ArrayList<>();
                    mTestsHashMap.put(key, tmplist);
                    mUniqeList.add(key);
                }
                tmplist.add(patientLabTestRef);
            }
        }
    }

    /**
     * Prints one group as HTML, using the patient and doctor from LocalStorage and the creation
     * time of the group's first test. Groups built by createMap always hold at least one test.
     */
    private void printLabTest(List<PatientLabTestRef> ref) {
        Doctor doctor = LocalStorage.getInstance().getDoctor();
        Patient patient = LocalStorage.getInstance().getPatient();

        LabPrintBuilder builder = new LabPrintBuilder(getActivity());
        builder.setPatient(patient).setLabList(ref).setTime(ref.get(0).getCreated()).setDoctor(doctor);
        String html = builder.toHTML(0);
        LogUtils.d("LabTrace", " HTML : " + html);

        HTMLPrinter printer = new HTMLPrinter(getActivity());
        printer.print(html);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the receiver with the view keeps a sync that finishes later from touching the
        // adapter of a view that is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEvent);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }


    /**
     * A missing "result" extra counts as failure. On success the list is reloaded over the same
     * admission-to-now range.
     */
    private BroadcastReceiver onEvent = new BroadcastReceiver(){

        @Override
        public void onReceive(Context ctx, Intent intent) {
            LogUtils.d("LabTrace4", "received Sync event");
            Utils.dismissProgressDialog();
            boolean result = intent.getBooleanExtra("result",false);
            if (result) {
                List<PatientLabTestRef> labtests = Labdb.getInstance().getLabTestListForAPatient(LocalStorage.getInstance().getPatient().getId(),
                        IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getAdmissionDate(), new Date());
                patLabTestListAdapter.setData(labtests);
                patLabTestListAdapter.notifyDataSetChanged();
            } else {
                String error = "Error receiving data from server";
                Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
            }
            // The receiver is one-shot: it removes itself after each event, and the next refresh
            // registers it again.
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onEvent);
        }
    };
}
