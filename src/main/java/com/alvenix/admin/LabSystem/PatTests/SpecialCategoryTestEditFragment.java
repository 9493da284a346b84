/*
 * Edits one patient lab test record and saves it to the server. The record arrives as a parcelable
 * argument, is read in onCreate, and onCreateView shows its name, cost and first test value in
 * three fields. The save button checks the input, stamps the record with hospital and nurse ids
 * from LocalStorage, adds a unique id if it has none and sends it through LabManager. On success
 * the local Labdb copy is updated and the host activity is told through
 * OnLabSpecialCategoryTestSaveListener, which onAttach requires it to implement. The search button
 * passes the test name to the host, and the template button hands the report text to
 * DrugSyncService.
 */
package com.alvenix.admin.LabSystem.PatTests;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvenix.admin.InPatient.engine.phr.DrugSyncService;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LabManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SpecialCategoryTestEditFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the record and onCreate reads it back.
     */
    private static final String ARG_LAB_TEST = "LAB_TEST";
    private static final int SEARCH_OBS = 2;
    private ImageButton mbtnsearch;
    private ImageButton btnsave;
    /**
     * Host activity, cast in onAttach; it receives search requests and save-complete notices.
     */
    private OnLabSpecialCategoryTestSaveListener mCallback;

    // Container Activity must implement this interface
    public interface OnLabSpecialCategoryTestSaveListener {
        public void onLabSpecialCategoryTestUpdated(PatientLabTestRef labTest);
        void onLabSpecialCategoryTestSearchRequested(String serachQuery);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnLabSpecialCategoryTestSaveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLabSpecialCategoryTestSaveListener");
        }
    }

    /**
     * The record being edited; save changes this instance in place, so the object passed to
     * onLabSpecialCategoryTestUpdated is this same instance.
     */
    private PatientLabTestRef mLabTestRef;

    private EditText mReport;
    private EditText mTestName;
    private EditText mCost;
    private OnFragmentInteractionListener mListener;

    public SpecialCategoryTestEditFragment() {
        // Required empty public constructor
    }

    /**
     * Keeping the record in the arguments bundle lets it be restored when the fragment is
     * re-created, so PatientLabTestRef must be Parcelable.
     */
    public static SpecialCategoryTestEditFragment newInstance(PatientLabTestRef labTest) {
        SpecialCategoryTestEditFragment fragment = new SpecialCategoryTestEditFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_LAB_TEST, labTest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mLabTestRef stays null, and onCreateView fails on its first use of it.
        if (getArguments() != null) {
            mLabTestRef = getArguments().getParcelable(ARG_LAB_TEST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_special_category_patlab_edit, container, false);

        mTestName = (EditText) v.findViewById(R.id.testName);
        mCost = (EditText) v.findViewById(R.id.cost);
        mReport = (EditText) v.findViewById(R.id.report);

        // The view needs mLabTestRef set and getTests() holding at least one element; only the
        // first test's value is shown and edited in mReport.
        mTestName.setText(mLabTestRef.getTestName());
        // Concatenating with "" turns the double into text, so a cost of 250 shows as "250.0".
        mCost.setText(""+mLabTestRef.getCost());
        List<PatientLabTestRef.PatientLabTest> testValues = mLabTestRef.getTests();;
        mReport.setText(testValues.get(0).getValue());
        mbtnsearch=(ImageButton)v.findViewById(R.id.search);
        btnsave=(ImageButton)v.findViewById(R.id.btnsave);
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String testName = mTestName.getText().toString();
                double cost;
                try {
                    // An empty or non-numeric cost such as "" or "abc" throws here, shows the
                    // toast and ends the save before any field of the record changes.
                    cost = Double.parseDouble(mCost.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), "Test can not be empty!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The name and test list are checked only after the cost parses, so a bad cost is
                // reported first.
                if(testName.isEmpty() || mLabTestRef.getTests()==null || mLabTestRef.getTests().size() == 0) {
                    Toast.makeText(getActivity(),
                            "Test can not be empty!",
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    mLabTestRef.setTestName(testName);
                    mLabTestRef.setCost(cost);
                    mLabTestRef.setLabRemarks("");
                    // Lab id and hospital id both take the hospital id from LocalStorage.
                    mLabTestRef.setLabId(LocalStorage.getInstance().getHospital().getHospId());
                    mLabTestRef.setHospId(LocalStorage.getInstance().getHospital().getHospId());
                    mLabTestRef.setLabAdminId(LocalStorage.getInstance().getNurse().getNurId());

                    // An id the record already has is kept, so saving it again does not give it a
                    // new id.
                    if(mLabTestRef.getUniqueId() == null || mLabTestRef.getUniqueId().isEmpty()) {
                        String nurseId = LocalStorage.getInstance().getNurse().getNurId();
                        mLabTestRef.setUniqueId(getUniqueId(nurseId));
                    }

                    // The report text goes into the first test only now, just before sending;
                    // until then edits live only in the field.
                    mLabTestRef.getTests().get(0).setValue(mReport.getText().toString());
                    addLabTestServer(mLabTestRef);
                }
            }
        });
        mbtnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the stored test name, not the text currently in mTestName.
                mCallback.onLabSpecialCategoryTestSearchRequested(mLabTestRef.getTestName());
            }
        });
        ImageButton btnTemplateSave = (ImageButton) v.findViewById(R.id.saveTemplate);
        btnTemplateSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveObservationTemplateInServer();
            }
        });
        return v;
    }
    /**
     * Blank or whitespace-only text is refused; otherwise the text and the test name, as category,
     * go to DrugSyncService with action ADD_OBS, and the saved toast shows right after
     * startService, before the service has done its work.
     */
    void saveObservationTemplateInServer(){
        String cs = mReport.getText().toString();
        if(cs.trim().isEmpty()) {
            Toast.makeText(getActivity(), "Empty record. pl enter dignosis to save as template", Toast.LENGTH_LONG).show();
        }else{
            Intent dsintent = new Intent(getActivity(), DrugSyncService.class);
            dsintent.putExtra("action","ADD_OBS");
            dsintent.putExtra("cs",cs);
            dsintent.putExtra("category", mLabTestRef.getTestName());
            getActivity().startService(dsintent);
            Toast.makeText(getActivity(), "Case Template Saved in Server", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Joins the nurse id, "_" and the current time in the pattern below, so nurse id N7 gives
     * "N7_" followed by a millisecond timestamp; two ids from one nurse differ only when their
     * milliseconds differ.
     */
    String getUniqueId(String nurId) {
        Date created = new Date();
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        return nurId + "_" + Utils.sdfformat(isoFormat, created);
    }

    void addLabTestServer(PatientLabTestRef labTest) {
        // Any dialog still open is closed before the "Updating" one is shown; both callbacks close
        // it again.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(), "Updating", "Updating lab test...");
        LabManager.getInstance().addPatLabTest(labTest, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // Only on success is the local copy updated and the record marked as not new
                // before the host is told; on error the local copy is left as it was.
                Labdb.getInstance().updatePatLabTestRef(mLabTestRef, 0);
                mLabTestRef.setIsNew(false);

                mCallback.onLabSpecialCategoryTestUpdated(mLabTestRef);


                // The response can arrive after the fragment has left its activity, so the toast
                // is skipped when getActivity() is null.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Test saved!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int statusCode, String message) {
                Utils.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(),
                            "Error saving lab test ",
                            Toast.LENGTH_LONG)
                            .show();
            }
        });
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
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Reads the report field, so it needs onCreateView to have run.
     */
    public String getObservation() {
        return mReport.getText().toString();
    }

    public void setObservation(String observation) {
        // Calls made before the view exists are ignored rather than stored.
        if(mReport != null){
            mReport.setText(observation);
        }
    }

    /**
     * Needs onCreateView to have run, as mReport is set there.
     */
    public void resetObserv() {
        mReport.setText("");
    }



}
