/*
 * Shows drugs from IPPatientDb whose entries match the text in the search box, and reloads that
 * list each time the text changes. The list lives in the fragment's mData field, which the inner
 * adapter fills and which the item click, delete and row-binding code all read by position.
 * Tapping a row, or adding the typed text as a new drug, hands a DrugRef and the module name to
 * the host activity through OnDrugSearchedListener. A new drug is sent through
 * IPPhrTemplateManager with a default schedule. A delete removes the drug from the local database
 * and asks DrugSyncService to delete it on the server.
 */
package com.alvenix.admin.InPatient.phr.drugs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.ConfirmDialog;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.phr.DrugRef;
import com.alvenix.admin.InPatient.engine.phr.DrugSyncService;
import com.alvenix.admin.InPatient.engine.phr.IPPhrTemplateManager;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DrugDetails;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SearchDrugFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SearchDrugFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_QUERY = "QUERY";
    private static final String ARG_MODULE_NAME = "MODULE_NAME";

    private String mQuery;
    private String mModuleName;
    private EditText mSearchQuery;
    private ListView mListDrugs;
    private SearchDrugListAdapter mDrugAdapter;
    private List<DrugRef> mDrugRefList;
    private OnDrugSearchedListener mCallback;
    /**
     * Backing list for the adapter. SearchDrugListAdapter.setData replaces it with each query
     * result; it stays null until the first setData call.
     */
    private List<DrugRef> mData;
    private boolean isLoadedOnce = false;


    /**
     * Keeps the host activity as the result callback. A host that does not implement the interface
     * fails here at attach time rather than later on the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnDrugSearchedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDrugSearchedListener");
        }
    }


    /**
     * Packs the initial search text and module name into the arguments bundle so they survive the
     * fragment being recreated by the framework.
     */
    public static SearchDrugFragment newInstance(String query, String moduleName) {
        SearchDrugFragment fragment = new SearchDrugFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        args.putString(ARG_MODULE_NAME, moduleName);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchDrugFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and the module name is passed on as null to the
        // callback.
        if (getArguments() != null) {
            mQuery = getArguments().getString(ARG_QUERY);
            mModuleName = getArguments().getString(ARG_MODULE_NAME);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.fragment_search,
                container, false);
        mListDrugs = (ListView) v.findViewById(R.id.list);
        mDrugAdapter = new SearchDrugListAdapter(getActivity());
        mListDrugs.setAdapter(mDrugAdapter);
        mSearchQuery = (EditText) v.findViewById(R.id.query);
        ImageButton add = (ImageButton) v.findViewById(R.id.add);
        // The text watcher is added only further down, so this setText does not trigger a reload;
        // the explicit setData below loads the first result for the initial query.
        mSearchQuery.setText(mQuery);
        mDrugAdapter.setData();
        mListDrugs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mData directly, because getItem in the adapter always returns
                // null.
                mCallback.onDrugSearchResult(mData.get(position), mModuleName);
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input made only of whitespace is rejected. Other input is saved untrimmed,
                // because addMedicineToServer reads the raw text.
                if (mSearchQuery.getText().toString().trim().isEmpty()) {
                    AlertSimpleDialog.show(getActivity(), "Empty String", "Enter the template to save");
                } else {
                    // The callback gets the new DrugRef straight away, before the asynchronous add
                    // has answered and whether it succeeds or fails.
                    DrugRef drugRef = addMedicineToServer();
                    mCallback.onDrugSearchResult(drugRef, mModuleName);
                }

            }
        });

        mSearchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke runs a new database query with the full current text. For
                // example, typing "par" runs three queries: "p", "pa" and "par".
                mDrugAdapter.setData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Builds a DrugRef named after the typed text, holding one DrugDetails of type "tablet" with a
     * single default schedule: one day, a daily count of two and a total count of zero. It starts
     * the add and returns the DrugRef at once, without waiting for the response.
     */
    DrugRef addMedicineToServer() {
        DrugRef refDrug = new DrugRef();
        refDrug.setRefName(mSearchQuery.getText().toString());
        List<DrugDetails> drugs = new ArrayList<DrugDetails>();
        DrugDetails details = new DrugDetails();
        // Default schedule for a newly added drug
        List<DrugDetails.Schedule> schedules = new ArrayList<DrugDetails.Schedule>();
        DrugDetails.Schedule schedule1 = new DrugDetails.Schedule();
        schedule1.setDuration("1 day");
        schedule1.setGuide("AFTER FOOD");
        schedule1.setFrequency("1-0-1");
        schedule1.setDays(1);
        schedule1.setDailyCount(2);
        schedule1.setTotalCount(0);
        schedules.add(schedule1);
        details.setSchedule(schedules);
        details.setDrugType("tablet");
        details.setName(mSearchQuery.getText().toString());
        drugs.add(details);
        refDrug.setDrugs(drugs);

        // The progress dialog is dismissed on both success and error. On success the list is also
        // reloaded with the current search text.
        Utils.showProgressDialog(getActivity(), "Syncing", "pl wait..");
        IPPhrTemplateManager.getInstance().addDrug(LocalStorage.getInstance().getHospital().getHospId(),
                refDrug, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object object) {
                        Utils.dismissProgressDialog();
                        mDrugAdapter.setData();
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        Utils.dismissProgressDialog();
                    }
                });
        return refDrug;
    }

    /**
     * Deletion on the server is handed to DrugSyncService through an intent. The DrugRef travels
     * as an extra, so it must be Parcelable or Serializable for this putExtra overload to apply.
     */
    void deleteDrugInServer(DrugRef drugsRef) {
        Intent send = new Intent(getActivity(), DrugSyncService.class);
        send.putExtra("action", "DELETE_DRUG");
        send.putExtra("DRUG_DETAILS", drugsRef);
        getActivity().startService(send);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     */
    public interface OnDrugSearchedListener {
        /**
         * Called when result is slected.
         */
        void onDrugSearchResult(DrugRef refDrug, String moduleName);
    }

    /**
     * Adapter over the fragment's mData field. It has no list of its own, so the fragment and the
     * adapter always see the same data.
     */
    class SearchDrugListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        private final Activity activity;

        SearchDrugListAdapter(Activity activity) {
            this.activity = activity;
            this.inflater = (LayoutInflater)
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reads the search text from mSearchQuery, so it must only be called after onCreateView
         * has assigned that view.
         */
        void setData() {
            mData = IPPatientDb.getInstance().getDrugDetails(mSearchQuery.getText().toString());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before the first load, or when the query returns null, the list shows no rows.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are recycled. Each branch below sets drugType and drugDesc, so a reused row
            // never keeps text from an earlier drug.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_item_search_presc, null);
            }

            ((TextView) convertView.findViewById(R.id.drugName)).setText(
                    mData.get(position).getRefName());
            TextView drugType = ((TextView) convertView.findViewById(R.id.drugType));
            List<DrugDetails> details = mData.get(position).getDrugs();
            if (details.size() > 0) {
                drugType.setText(details.get(0).getDrugType());
                // With several drugs, the description lists their names. For example, drugs A and
                // B give "{ A } { B } ".
                if (mData.get(position).getDrugs().size() > 1) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DrugDetails detail : mData.get(position).getDrugs()) {
                        stringBuilder.append("{ ").append(detail.getName()).append(" } ");
                    }
                    ((TextView) convertView.findViewById(R.id.drugDesc)).setText(stringBuilder.toString());

                } else {
                    // With one drug, the description shows its first schedule. For example,
                    // frequency "1-0-1", duration "1 day" and guide "AFTER FOOD" give "[ 1-0-1 ]
                    // [ 1 day ]  [ AFTER FOOD ]", followed by "  More..." when there is more than
                    // one schedule.
                    List<DrugDetails.Schedule> schedules = mData.get(position).getDrugs().get(0).getSchedule();
                    TextView drugDesc = (TextView) convertView.findViewById(R.id.drugDesc);

                    if (schedules != null && schedules.size() > 0) {
                        String str = "[ " + schedules.get(0).getFrequency() + " ]  [ " + schedules.get(0).getDuration() +
                                " ]  [ " + schedules.get(0).getGuide() + " ]";
                        if (schedules.size() > 1) {
                            str = str + "  More...";
                        }
                        drugDesc.setText(str);
                    } else {
                        drugDesc.setText("");
                    }

                }
            } else {
                drugType.setText("");
                ((TextView) convertView.findViewById(R.id.drugDesc)).setText("");
            }
            ImageView imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);
            // A new listener is set on every bind, replacing the one left on a recycled view, so
            // it always holds this row's position.
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drug is captured now, so a list reloaded while the dialog is open
                    // does not make the confirmation delete another row.
                    final DrugRef d = mData.get(position);
                    ConfirmDialog.show(activity, "Delete?", "Delete drug? \n[ " + d.getRefName() + " ]", false, new ConfirmDialog.OnConfirmationListener() {
                        @Override
                        public void onConfirmed() {
                            // The drug is removed from the local database first and the server
                            // delete is queued after it. It is then removed from mData by object
                            // rather than by index before the rows are refreshed.
                            IPPatientDb.getInstance().deleteDrug(d);
                            deleteDrugInServer(d);
                            mData.remove(d);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onConfirmedAll() {

                        }
                    });
                }
            });
            return convertView;
        }
    }


}
