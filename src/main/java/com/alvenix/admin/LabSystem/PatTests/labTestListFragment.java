/*
 * Shows a searchable list of lab tests from Labdb for one patient, split into a generic and a
 * special category, and lets the user tick tests, choose a doctor and save them. Ticked tests are
 * tracked by reference name in mSelectedTests, which survives search and category changes; the
 * adapter's setData reorders rows by that list and keeps cost totals. Saving builds one
 * PatientLabTestRef per ticked name, skips names already recorded for the patient today, starts
 * the sync service and writes each record to Labdb, then calls the host through
 * OnTestsSelectListener. The host activity must implement that interface (checked in onAttach),
 * and at least one doctor must exist when the view is created.
 */
package com.alvenix.admin.LabSystem.PatTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.LabTestRef;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.sync.PatientLabTestSyncService;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link labTestListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class labTestListFragment extends Fragment {
    /**
     * Argument key for the patient id, written by newInstance and read back in onCreate.
     */
    private static final String PAT_ID = "pat_Id";
    /**
     * Search type passed to SearchDialog; it is the only type handled by both the selection
     * callback and the data provider.
     */
    private static final int DOC_NAME_PICKER = 1;
    private String mPatId;
    private OnFragmentInteractionListener mListener;
    private OnTestsSelectListener mCallback;
    /**
     * Time of the last automatic scroll; the checkbox listener uses it to scroll at most once
     * every 3000 ms.
     */
    long startMillis = System.currentTimeMillis();
    /**
     * Rows currently shown, replaced by setData and read by position in the adapter; it stays null
     * until the first non-empty setData, so getCount returns 0 until then.
     */
    private List<LabTestRef> mData = null;
    private ListView mlabTestLists;
    private labTestListAdapter mlabTestListAdapter;
    /**
     * Reference name to test across both categories, rebuilt by createHashmap at the start of
     * every save.
     */
    private HashMap<String, LabTestRef> mLabTestMasterHash = new HashMap<String, LabTestRef>();
    /**
     * Ticked reference names in the order they were ticked, without duplicates; the order sets row
     * positions in setData and the save order in saveTest.
     */
    private ArrayList<String> mSelectedTests = new ArrayList<String>();
    /**
     * Either "GENERIC" or "SPECIAL"; every list query to Labdb passes this value.
     */
    private String mCategory = "GENERIC";
    private List<LabTestRef> specific;
    private List<LabTestRef> generic;
    private TextView totalAmount;
    private EditText labSearch;
    /**
     * Sum of ticked test costs per category; setData resets only the total of the category it
     * receives, so the other total keeps its last value.
     */
    float total_generic = 0.0f;
    float total_specific = 0.0f;
    /**
     * Doctor stamped on each saved test; it starts as the first doctor returned and the picker
     * overwrites its id and name in place.
     */
    private Hospital.Staff mDoctor;
    private Button docNameBtn;

    public labTestListFragment() {
        // Required empty public constructor
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param patId Parameter 1.
     * @return A new instance of fragment labTestListFragment.
     */
    public static labTestListFragment newInstance(String patId) {
        // The patient id goes into the arguments bundle so it is restored when Android recreates
        // the fragment.
        labTestListFragment fragment = new labTestListFragment();
        Bundle args = new Bundle();
        args.putString(PAT_ID, patId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the empty constructor, and mPatId
        // then stays null.
        if (getArguments() != null) {
            mPatId = getArguments().getString(PAT_ID);
        }
    }

    /**
     * Opens the search dialog for the given type; position is only forwarded to
     * getDataFromSearchSpinner.
     */
    public void selectSearchSpinner(String title, final int SearchType, final int position) {
        SearchDialog.showwithRefresh(getActivity(), title, SearchType, new SearchDialog.OnSearchListener() {
            @Override
            public void OnItemSelected(SearchDialog.SpinnerData spinnerData) {
                switch (SearchType) {
                    case DOC_NAME_PICKER:
                        // The chosen id and name are written into mDoctor, which saveTest reads
                        // later for setDocId.
                        mDoctor.setStaffId(spinnerData.getId());
                        mDoctor.setStaffName(spinnerData.getName());
                        docNameBtn.setText(spinnerData.getName());
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onSearchRefresh() {
            }
            @Override
            public void onCancelled() {
            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String searchTxt, int searchType) {
                // The dialog requests rows for each search text, and this hands the request to
                // getDataFromSearchSpinner.
                return getDataFromSearchSpinner(searchTxt, searchType, position);
            }
        });
    }

    /**
     * Normalises the search text before querying: null becomes empty, then it is trimmed and
     * upper-cased, so " smith " is sent to getDoctors as "SMITH".
     */
    List<SearchDialog.SpinnerData> getDataFromSearchSpinner(String searchTxt, int type, int position) {
        List<SearchDialog.SpinnerData> data = new ArrayList<SearchDialog.SpinnerData>();
        String info = searchTxt;
        if (info == null) {
            // Match all
            info = "";
        }
        info = info.trim();
        info = info.toUpperCase();
        switch (type) {
            case DOC_NAME_PICKER:
                PatientDb db = PatientDb.getInstance();
                List<Hospital.Staff> DoctorList = db.getDoctors(info);
                for (Hospital.Staff staff : DoctorList) {
                    SearchDialog.SpinnerData pair = new SearchDialog.SpinnerData();
                    pair.setName(staff.getStaffName());
                    pair.setId(staff.getStaffId());
                    data.add(pair);
                }
                break;
            default:
                // An unknown search type returns null rather than an empty list.
                data = null;
                break;
        }
        return data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_lab_test_new, container, false);
        mlabTestLists = (ListView) v.findViewById(R.id.lab_test_list);
        mlabTestListAdapter = new labTestListAdapter(getActivity());
        mlabTestLists.setAdapter(mlabTestListAdapter);
        // The first fill uses empty search text and the default GENERIC category.
        List<LabTestRef> tests = Labdb.getInstance().getLabTests("", mCategory);
        mlabTestListAdapter.setData(tests);
        mlabTestListAdapter.notifyDataSetChanged();
        List<Hospital.Staff> doctorList = PatientDb.getInstance().getDoctors("");
        // get(0) needs at least one doctor; an empty list throws IndexOutOfBoundsException.
        mDoctor = doctorList.get(0);

        RadioGroup template = (RadioGroup) v.findViewById(R.id.templateType);
        labSearch = (EditText) v.findViewById(R.id.labTestSearch);
        totalAmount = (TextView) v.findViewById(R.id.totalAmount);

        ImageButton save = (ImageButton) v.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records are written and sync started before the host is told, through the
                // callback stored in onAttach.
                saveTest();
                mCallback.onTestsSaved();
            }
        });
        docNameBtn = (Button) v.findViewById(R.id.docName);
        docNameBtn.setText(mDoctor.getStaffName().toUpperCase());
        docNameBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectSearchSpinner("Select Doctor", DOC_NAME_PICKER, 0);
            }
        });

        // Set default checked
        template.check(R.id.generic);
        // The default radio button is checked before this listener is attached, so that first
        // check does not trigger a reload.
        template.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.generic:
                        mCategory = "GENERIC";
                        break;
                    case R.id.special:
                        mCategory = "SPECIAL";
                        break;

                    default:
                        mCategory = "GENERIC";
                }
                // The reload reuses the current search text, so switching category keeps the
                // filter.
                String searchText = labSearch.getText().toString();
                List<LabTestRef> tests = Labdb.getInstance().getLabTests(searchText, mCategory);
                mlabTestListAdapter.setData(tests);
            }
        });
        labSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change queries Labdb again with the full text and the current
                // category.
                String searchText = labSearch.getText().toString();
                List<LabTestRef> tests = Labdb.getInstance().getLabTests(searchText, mCategory);
                mlabTestListAdapter.setData(tests);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        return v;
    }

    public void refresh() {
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing while no listener is set.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // If the host does not implement the interface the cast fails, and it is rethrown with
            // a message naming the activity.
            mCallback = (OnTestsSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTestsSelectListener");
        }
    }

    /**
     * Builds a new record from the patient looked up by mPatId and from the given test's name,
     * cost and category; lab id and hospital id both take the stored hospital's id, and the lab
     * admin is the stored nurse. Each sub-test is copied to one result item, and a null or empty
     * sub-test list gives an empty list.
     */
    PatientLabTestRef fillDetails(LabTestRef labTest) {
        Patient patient = PatientDb.getInstance().getPatientDetail(mPatId);
        PatientLabTestRef patLab = new PatientLabTestRef();
        patLab.setPatId(patient.getId());
        patLab.setPatName(patient.getName());
        patLab.setPatPhone(patient.getPhone());
        patLab.setPatGender(patient.getGender());
        patLab.setPatAddress(patient.getAddress());
        patLab.setPatDOB(patient.getDob());
        patLab.setCreated(new Date());
        patLab.setTestName(labTest.getTestName());
        patLab.setCost(labTest.getCost());
        patLab.setCategory(labTest.getCategory());
        patLab.setLabId(LocalStorage.getInstance().getHospital().getHospId());
        patLab.setHospId(LocalStorage.getInstance().getHospital().getHospId());
        patLab.setLabAdminId(LocalStorage.getInstance().getNurse().getNurId());

        ArrayList<PatientLabTestRef.PatientLabTest> arryIp = new ArrayList<PatientLabTestRef.PatientLabTest>();
        List<LabTestRef.LabTest> arrLabTest = labTest.getTests();
        if (arrLabTest != null && arrLabTest.size() > 0) {
            for (LabTestRef.LabTest subList : arrLabTest) {
                PatientLabTestRef.PatientLabTest item = new PatientLabTestRef.PatientLabTest();
                item.setParam(subList.getParam());
                item.setUnit(subList.getUnit());
                item.setLabRemarks(subList.getRemarks());
                item.setRangeMax(subList.getRangeMax());
                item.setRangeMin(subList.getRangeMin());
                LogUtils.d("Alexzxz", "Param:" + subList.getParam() + " Additional" + subList.getAdditionalRangeInfo());
                // Additional range info is copied only when present, so otherwise the item keeps
                // its default.
                if (subList.getAdditionalRangeInfo() != null) {
                    item.setAdditionalRangeInfo(subList.getAdditionalRangeInfo());
                }
                item.setValue(subList.getValue());
                item.setSubHeader(subList.getSubHeader());
                arryIp.add(item);
            }
        }
        patLab.setTests(arryIp);
        patLab.setIsNew(true);
        return patLab;
    }

    /**
     * Loads both categories with empty search text; the first entry for a reference name wins, and
     * generic is loaded first, so a name found in both categories maps to the generic test.
     */
    void createHashmap() {
        List<LabTestRef> genericTest = Labdb.getInstance().getLabTests("", "GENERIC");
        List<LabTestRef> specialTest = Labdb.getInstance().getLabTests("", "SPECIAL");
        mLabTestMasterHash.clear();
        for (LabTestRef gen : genericTest) {
            String testName = gen.getRefName();
            LabTestRef test = mLabTestMasterHash.get(testName);
            if (test == null) {
                mLabTestMasterHash.put(testName, gen);
            }
        }
        for (LabTestRef special : specialTest) {
            String testName = special.getRefName();
            LabTestRef test = mLabTestMasterHash.get(testName);
            if (test == null) {
                mLabTestMasterHash.put(testName, special);
            }
        }
    }

    void saveTest() {
        List<PatientLabTestRef> selectedTest = new ArrayList<PatientLabTestRef>();
        createHashmap();
        // Records are built in tick order because mSelectedTests keeps that order.
        for (int i = 0; i < mSelectedTests.size(); i++) {
            String testName = mSelectedTests.get(i);
            LabTestRef labTest = mLabTestMasterHash.get(testName);
            PatientLabTestRef patLab = fillDetails(labTest);
            selectedTest.add(patLab);
        }
        // Tests already in the db for this patient today are ignored.

        List<PatientLabTestRef> finUnpublishedTestList = Labdb.getInstance().getLabTestListForAPatient
                (mPatId, new Date(), new Date());
        // Today's records are matched by test name, while the selection is keyed by reference
        // name.
        ArrayList<String> mLabTestListForThisDay = new ArrayList<String>();
        for (PatientLabTestRef test : finUnpublishedTestList) {
            mLabTestListForThisDay.add(test.getTestName());
        }
        // count rises only for saved tests, so sequence numbers have no gaps: if A, B and C are
        // ticked and B already exists today, A gets 0 and C gets 1.
        int count = 0;
        for (PatientLabTestRef test : selectedTest) {
            if (mLabTestListForThisDay.contains(test.getTestName())) {
                Toast.makeText(getActivity(), "Test " + test.getTestName() + " already added. ignoring",
                        Toast.LENGTH_LONG).show();
                continue;
            }
            // Only generate a unique id when the test has none yet
            if (test.getUniqueId() == null || test.getUniqueId().isEmpty()) {
                // The id is the nurse id, an underscore, a millisecond timestamp, an underscore
                // and count, so records saved in the same call still differ by their suffix.
                test.setUniqueId(getUniqueId(LocalStorage.getInstance().getNurse().getNurId()) + "_" + count);
            }
            test.setDocId(mDoctor.getStaffId());
            test.setTestSeqNumber(count);
            LogUtils.d("Alexaa", "Sequence number:" + test.getTestSeqNumber());

            // The sync service is started for each record before it is written locally.
            addLabTestServer(test);
            Labdb.getInstance().updatePatLabTestRef(test, 0);
            count++;
        }

    }

    /**
     * Builds "nurseId_timestamp", with the time formatted by Utils.sdfformat using a millisecond
     * pattern that contains a literal T and Z.
     */
    String getUniqueId(String nurId) {
        Date d = new Date();
        String id = nurId;
        id = id + "_" + Utils.sdfformat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), d);
        return id;
    }

    void addLabTestServer(PatientLabTestRef test) {
        Intent service = new Intent(getActivity(), PatientLabTestSyncService.class);
        service.putExtra("action", "ADD_LAB_TEST");
        // Passing the record as an extra requires PatientLabTestRef to be Parcelable or
        // Serializable.
        service.putExtra("LAB_TEST_DETAILS", test);
        getActivity().startService(service);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onDetach() {
        LogUtils.d("Alex3", "On onDetach called");
        super.onDetach();
        mListener = null;
    }

    /**
     * Binds the outer mData rows and keeps each row's checkbox in step with mSelectedTests, so
     * ticks survive view recycling and list reloads.
     */
    class labTestListAdapter extends BaseAdapter {
        private static final String TAG = "IPServiceListAdapter";
        private Activity activity;
        private LayoutInflater inflater = null;

        public labTestListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (mData != null)
                return mData.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // A recycled view is reused, and its checkbox listener is replaced on every bind.
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_row_lab_tests, parent, false);
            TextView testName = (TextView) vi.findViewById(R.id.testName);
            TextView cost = (TextView) vi.findViewById(R.id.amount);

            String label = mData.get(position).getTestName();
            String rowRefName = mData.get(position).getRefName();
            // When the reference name differs from the test name, both are shown, reference name first.
            if (!label.equals(rowRefName))
                label = rowRefName + "\n" + label;
            // When the reference name differs from the test name, the label has two lines.
            testName.setText(label);
            cost.setText("Cost: " + mData.get(position).getCost());

            CheckBox box = (CheckBox) vi.findViewById(R.id.select);
            box.setVisibility(View.VISIBLE);

            // Updates the selection by reference name, then reloads or reorders the rows so the
            // ticked tests move to their place at the top.
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    String refName = mData.get(position).getRefName();
                    // The presence check keeps names unique, and remove drops the single stored
                    // entry.
                    if (isChecked == true) {
                        if (mSelectedTests.contains(refName) == false) {
                            mSelectedTests.add(refName);
                        }
                        LogUtils.d("Alex3", "new Check box selected:" + position);
                    } else {
                        mSelectedTests.remove(refName);
                        LogUtils.d("Alex3", "new Check box un selected:" + position + " name:" + refName);
                    }
                    String searchText = labSearch.getText().toString();
                    List<LabTestRef> tests = Labdb.getInstance().getLabTests(searchText, mCategory);
                    // If the rows shown are already of the active category they are only
                    // reordered; otherwise the fresh query result is used. mData has a row here
                    // because a row was tapped.
                    if (mCategory.equals(mData.get(0).getCategory())) {
                        setData(mData);
                    } else
                        setData(tests);
                    long newMillis = System.currentTimeMillis();
                    // Scrolls at most once every 3 s, to the second-to-last ticked position,
                    // clamped at 0; with 5 ticked tests it scrolls to row 3.
                    if (newMillis - startMillis > 3000) {
                        startMillis = newMillis;
                        int pos = mSelectedTests.size() - 2;
                        if (pos < 0)
                            pos = 0;
                        mlabTestLists.smoothScrollToPosition(pos);
                        LogUtils.d("Alex333", "Triggerring smooth scroll");

                    }
                }
            });
            // The checkbox state comes from the selection list and not from the recycled view.
            String refName1 = mData.get(position).getRefName();
            boolean isChecked = mSelectedTests.contains(refName1);

            if (box.isChecked() != isChecked) {
                box.setChecked(isChecked);
                LogUtils.d("Alex333", "Set Checked called");
            }
            return vi;
        }

        /**
         * Null or empty input is ignored and the previous rows stay. Each test is taken out and
         * put back: ticked ones at their index in mSelectedTests when that fits, otherwise at the
         * top, and unticked ones at the end. For [X,Y,Z] with only Z ticked: X and Y move to the
         * end, giving [Z,X,Y], and Z's cost goes into the total.
         */
        public void setData(List<LabTestRef> list) {

            if (list == null || list.size() == 0)
                return;
            // The category of the first item decides which total is reset, so a list is expected
            // to hold one category only.
            if (list.get(0).getCategory().equals("GENERIC")) {
                total_generic = 0;
            } else {
                total_specific = 0;
            }
            mData = new ArrayList<LabTestRef>(list);
            for (LabTestRef labTest : list) {
                String refName = labTest.getRefName();
                int position = mSelectedTests.indexOf(refName);
                // remove(Object) takes out the first element equal to this test before it is put
                // back.
                mData.remove(labTest);
                if (position != -1) {
                    if (position < mData.size()) {
                        mData.add(position, labTest);
                    } else {
                        // Else put it on the top of list
                        mData.add(0, labTest);
                    }
                    if (labTest.getCategory().equals("GENERIC")) {
                        total_generic += labTest.getCost();
                    } else {
                        total_specific += labTest.getCost();
                    }
                } else {
                    mData.add(labTest);
                }
            }
            // The label shows the sum of both categories, including ticks made while the other
            // category was shown.
            float total = total_generic + total_specific;
            if (totalAmount != null)
                totalAmount.setText("Total: " + total);
            notifyDataSetChanged();
        }
    }

    /**
     * Implemented by the host activity and called after the tests have been saved.
     */
    public interface OnTestsSelectListener {
        public void onTestsSaved();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
