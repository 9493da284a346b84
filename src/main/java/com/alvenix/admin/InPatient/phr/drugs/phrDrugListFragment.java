/*
 * Keeps an editable list of DrugDetails, parsed from a JSON argument, and shows it through
 * IPDrugListAdapter. Tapping a row asks the host activity, through OnDrugEditSelectedListener, to
 * edit that drug's schedule. An edited drug coming back with request code MODIFY_DRUG replaces its
 * old entry in the list. The save button asks for a template name and sends the whole list as a
 * DrugRef to DrugSyncService with the action "ADD_DRUG". The host can read, replace, append to or
 * clear the list, but the replace, append and clear operations depend on the view, and so the
 * adapter, having been created.
 */
package com.alvenix.admin.InPatient.phr.drugs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.phr.DrugRef;
import com.alvenix.admin.InPatient.engine.phr.DrugSyncService;
import com.alvenix.admin.InPatient.phr.IPDrugListAdapter;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.DrugDetails;
import com.alvenix.admin.engine.util.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link phrDrugListFragment.OnDrugEditSelectedListener} interface
 * to handle interaction events.
 * Use the {@link phrDrugListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class phrDrugListFragment extends Fragment {
    private static final String DRUGLIST_JSON = "param1";
    /**
     * Parses the drug list JSON in onCreate. Date fields are read in the given UTC-style timestamp
     * pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_MODULE_NAME = "MODULE_NAME";
    private static final int ADD_DRUG = 2;
    /**
     * Request code that onActivityResult matches to accept an edited drug.
     */
    private final static int MODIFY_DRUG = 3;
    private String mDrugListJson;
    private String mModuleName;
    private List<DrugDetails> mDrugs = null;
    private String mParam2;
    private OnDrugEditSelectedListener mCallback;
    private IPDrugListAdapter mDrugListAdapter;
    private ListView phrDrugList;
    private ImageButton saveRef;
    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnDrugEditSelectedListener, or attaching fails with
            // a ClassCastException that names the activity.
            mCallback = (OnDrugEditSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDrugEditSelectedListener");
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Drug list as JSON.
     * @param moduleName Module name.
     * @return A new instance of fragment phrDrugListFragment.
     */
    public static phrDrugListFragment newInstance(String param1, String moduleName) {
        phrDrugListFragment fragment = new phrDrugListFragment();
        Bundle args = new Bundle();
        args.putString(DRUGLIST_JSON, param1);
        args.putString(ARG_MODULE_NAME, moduleName);
        fragment.setArguments(args);
        return fragment;
    }

    public phrDrugListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDrugListJson = getArguments().getString(DRUGLIST_JSON);
            mModuleName = getArguments().getString(ARG_MODULE_NAME);
            // After this block mDrugs is never null: a missing argument, or JSON that Gson parses
            // to null, leaves an empty list. resetDrugList and addDrug rely on this.
            if (mDrugListJson != null) {
                Type drugsType = new TypeToken<List<DrugDetails>>() {
                }.getType();
                mDrugs = gson.fromJson(mDrugListJson, drugsType);
            }
        }
        if (mDrugs == null) {
            mDrugs = new ArrayList<DrugDetails>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_phr_drug_list,
                container, false);
        saveRef = (ImageButton) v.findViewById(R.id.btnAddRef);
        phrDrugList = (ListView) v.findViewById(R.id.phr_drug_list);
        mDrugListAdapter = new IPDrugListAdapter(getActivity());
        phrDrugList.setAdapter(mDrugListAdapter);
        // The adapter receives mDrugs itself, so row positions line up with indexes into mDrugs in
        // the click handler below.
        mDrugListAdapter.setData(mDrugs);
        mDrugListAdapter.notifyDataSetChanged();

        phrDrugList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallback.onDrugScheduleEditRequest(mDrugs.get(position), mModuleName);
            }
        });

        saveRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                templateNameDialog();
            }
        });
        return v;
    }

    /**
     * Forwards a Uri to mListener only when one is set.
     */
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     */
    public interface OnDrugEditSelectedListener {
        /**
         * Called when a drug is selected for schedule editing.
         */
        void onDrugScheduleEditRequest(DrugDetails drugDetails, String moduleName);
    }

    /**
     * Shows a dialog with a single text field. On YES, the typed name and the current mDrugs
     * become a DrugRef that addDrugToServer sends. NO just cancels the dialog.
     */
    void templateNameDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Drug Template");
        alertDialogBuilder.setMessage("Enter Drug Trumplate Name");
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialogBuilder.setView(input);
        alertDialogBuilder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String templateName = input.getText().toString();
                        DrugRef refDrug = new DrugRef();
                        refDrug.setDrugs(mDrugs);
                        refDrug.setRefName(templateName);
                        addDrugToServer(refDrug);

                    }
                });

        alertDialogBuilder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("raghu3", " On activity result");
        // Only a successful MODIFY_DRUG result is handled. The result intent must carry a
        // Parcelable "drug" and an int "position".
        if (requestCode == MODIFY_DRUG) {
            if (resultCode == Activity.RESULT_OK) {
                DrugDetails result = data.getParcelableExtra("drug");
                int position = data.getIntExtra("position", -1);
                LogUtils.d("Raghu32", result.getName() + " position " + position);
                // The old entry is removed and the edited one is appended, so the drug moves to
                // the end. For example, [A, B, C] with B edited at position 1 becomes [A, C, B'].
                mDrugs.remove(position);
                mDrugs.add(result);
                mDrugListAdapter.setData(mDrugs);
                mDrugListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Queues the save through DrugSyncService instead of calling the server from here. The DrugRef
     * travels as an intent extra with the action "ADD_DRUG".
     */
    void addDrugToServer(DrugRef drugsRef) {
        Intent send = new Intent(getActivity(), DrugSyncService.class);
        send.putExtra("action", "ADD_DRUG");
        send.putExtra("DRUG_DETAILS", drugsRef);
        getActivity().startService(send);
    }

    /**
     * Returns the fragment's own list, so a caller's changes show up in the fragment on the next
     * adapter refresh.
     */
    public List<DrugDetails> getDrugList() {
        return mDrugs;
    }

    /**
     * Clears the list in place, keeping the reference the adapter holds. It needs onCreateView to
     * have run, because it uses the adapter.
     */
    public void resetDrugList() {
        mDrugs.clear();
        mDrugListAdapter.setData(mDrugs);
        mDrugListAdapter.notifyDataSetChanged();
    }

    public void setDrugList(List<DrugDetails> mDrugs) {
        // Before the view and its adapter exist, this call has no effect and the passed list is
        // dropped.
        if (this.mDrugs != null && mDrugListAdapter != null) {
            this.mDrugs = mDrugs;
            mDrugListAdapter.setData(this.mDrugs);
            mDrugListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends each given drug to the current list in order. Like setDrugList, it does nothing
     * until the adapter has been created.
     */
    public void addDrug(List<DrugDetails> mDrugs) {
        if (this.mDrugs != null && mDrugListAdapter != null) {
            for (DrugDetails drugDetails : mDrugs) {
                this.mDrugs.add(drugDetails);
            }
            mDrugListAdapter.setData(this.mDrugs);
            mDrugListAdapter.notifyDataSetChanged();
        }
    }
}
