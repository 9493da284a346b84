/*
 * Edits the parameter values, ranges and remarks of one patient lab test, then saves it to the
 * server and the local database. The test arrives as a Parcelable argument and is read in
 * onCreate. onCreateView shows its patient, name and cost and binds its test list to ListAdapter.
 * The adapter's rows write edits straight into the same PatientLabTest objects, and the range
 * buttons go through rangeSelector and input dialogs. The save button sends the whole object
 * through addLabTestServer. The hosting activity must implement OnLabTestSaveListener, which is
 * notified after each successful save.
 */
package com.alvenix.admin.LabSystem.PatTests;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.AlertInputDialog;
import com.alvenix.admin.AlertInputDialogGeneral;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LabManager;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.data.PatientLabTestRef.PatientLabTest;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LabTestEditFragment extends Fragment {
    private ListView mLabTestList;

    private ListAdapter mAdapter;

    /**
     * The test being edited. The adapter and the dialogs change this object in place, so a save
     * sends whatever the user has entered. It must be non-null before onCreateView, which reads it
     * without a check.
     */
    private PatientLabTestRef mLabTestRef;
    private TextView testNameCost;
    private EditText editLabRemarks;

    /**
     * Tell rangeSelector which bound a dialog result belongs to.
     */
    private final static int MIN_RANGE = 0;
    private final static int MAX_RANGE = 1;

    /**
     * The hosting activity, set in onAttach and called after a successful save.
     */
    private OnLabTestSaveListener mCallback;

    // the fragment initialization parameter
    private static final String ARG_LAB_TEST = "LAB_TEST";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param labTestRef the lab test to edit.
     * @return A new instance of fragment LabTestEditFragment.
     */
    public static LabTestEditFragment newInstance(PatientLabTestRef labTestRef) {
        LabTestEditFragment fragment = new LabTestEditFragment();
        Bundle args = new Bundle();
        // With a null test no arguments are set, so onCreate leaves mLabTestRef null.
        if (labTestRef != null) {
            args.putParcelable(ARG_LAB_TEST, labTestRef);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLabTestRef = getArguments().getParcelable(ARG_LAB_TEST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_edit_pat_labtest_new, container, false);

        testNameCost  = (TextView) layout.findViewById(R.id.testNameCost);
        editLabRemarks = (EditText) layout.findViewById(R.id.editLabRemarks);
        mLabTestList = (ListView) layout.findViewById(R.id.lstLabTests);
        ImageButton btnSave = (ImageButton) layout.findViewById(R.id.btnSave);

        mAdapter = new ListAdapter(getActivity());
        mLabTestList.setAdapter(mAdapter);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String remarks = editLabRemarks.getText().toString();

                // A test with no parameters is refused with a toast and nothing is sent.
                if (mLabTestRef.getTests() != null && mLabTestRef.getTests().size() != 0) {
                    mLabTestRef.setLabRemarks(remarks);
                    addLabTestServer(mLabTestRef);
                } else
                   Toast.makeText(getActivity(), "Test can not be empty!", Toast.LENGTH_LONG).show();
            }
        });

        // Header text: the upper-cased patient name and test name, each on its own line, then the
        // cost as stored.
        String testCost = mLabTestRef.getPatName().toUpperCase() + "\n" + mLabTestRef.getTestName().toUpperCase() + "\nCOST:" + mLabTestRef.getCost();
        testNameCost.setText(testCost);
        editLabRemarks.setText(mLabTestRef.getLabRemarks());

        // The adapter takes the list from the ref itself and creates one if it is missing, so the
        // rows always edit the ref's own list.
        mAdapter.setData(mLabTestRef, mLabTestRef.getTests());

        return layout;
    }

     /**
      * Opens an input dialog and stores the upper-cased text as the min or max of labTest,
      * depending on type; any other type changes nothing. The adapter is then notified so the
      * range buttons show the new text.
      */
     void rangeSelector(final int type, final PatientLabTest labTest) {
        AlertInputDialogGeneral.show(getActivity(), "Select Range", new AlertInputDialogGeneral.OnInputListener() {
            @Override
            public void onItemInput(String text) {
                if (type == MIN_RANGE)
                    labTest.setRangeMin(text.toUpperCase());

                else if (type == MAX_RANGE)
                    labTest.setRangeMax(text.toUpperCase());

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    void addLabTestServer(PatientLabTestRef labTestRef) {
        // Any earlier progress dialog is closed before the update dialog opens; both callbacks
        // close it again.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(), "Updating", "Updating lab test...");

        LabManager.getInstance().addPatLabTest(labTestRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                // Writes the fragment's mLabTestRef to Labdb; this is the same object the save
                // button passed in. The object is then marked as no longer new.
                Labdb.getInstance().updatePatLabTestRef(mLabTestRef, 0);
                mLabTestRef.setIsNew(false);
                // mCallback is set in onAttach; the activity is notified before the list redraws.
                mCallback.onLabTestUpdated();
                mAdapter.notifyDataSetChanged();
                // The response may arrive after the fragment is detached, so the toast is skipped
                // when there is no activity.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Test saved!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code, String message) {
                Utils.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Error saving lab test ", Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws ClassCastException at attach time if the activity does not implement
            // OnLabTestSaveListener, because the save callback depends on it.
            mCallback = (OnLabTestSaveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEditPrescriptionListener");
        }
    }

    public interface OnLabTestSaveListener {
        void onLabTestUpdated();
    }

    /**
     * Binds one row per PatientLabTest, showing its parameter, unit, range buttons, extra range
     * info and an editable value. Edits go directly into the list's objects.
     */
    class ListAdapter extends BaseAdapter {
        private PatientLabTestRef mLabTestRef;
        private Activity                    activity;
        private LayoutInflater inflater = null;
        private List<PatientLabTest>        mList;

        public ListAdapter(Activity act) {
            this.activity = act;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The second argument is not read; the list comes from labTestRef. A missing list is
         * replaced by a new empty one and stored back on the ref, so edits land in the object that
         * gets saved.
         */
        public void setData(PatientLabTestRef labTestRef, List<PatientLabTest> medPrepList) {
            mLabTestRef = labTestRef;
            mList = labTestRef.getTests();
            if (mList == null) {
                mList = new ArrayList<>();
                mLabTestRef.setTests((ArrayList<PatientLabTest>)mList);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (mList != null) ? mList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            // A new row gets a ViewHolder for its value field; a reused row gets its holder back
            // from the tag.
            if (convertView == null) {//no reuse
                convertView = inflater.inflate(R.layout.list_item_pat_lab_test_edit_new, parent, false);
                vh = new ViewHolder();
                vh.editValue = (EditText) convertView.findViewById(R.id.value);
                convertView.setTag(vh);
            }
            else {
                vh = (ViewHolder) convertView.getTag();
            }
            // The holder's index is updated on every bind and the value watcher reads it at edit
            // time. A recycled row therefore writes to the item it shows now, not the one it was
            // created for.
            vh.index = position;

            TextView param = (TextView) convertView.findViewById(R.id.param);
            param.setText(mList.get(position).getParam());

            TextView unit = (TextView) convertView.findViewById(R.id.unit);
            unit.setText(mList.get(position).getUnit());

            Button maxRange = (Button) convertView.findViewById(R.id.max);
            maxRange.setText(mList.get(position).getRangeMax());
            // The click listeners capture this bind's position and are replaced on every bind, so
            // they act on the item currently shown.
            maxRange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rangeSelector(MAX_RANGE, mList.get(position));
                }
            });

            Button minRange = (Button) convertView.findViewById(R.id.min);
            minRange.setText(mList.get(position).getRangeMin());
            minRange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rangeSelector(MIN_RANGE, mList.get(position));
                }
            });

            final Button additionalInfo = (Button) convertView.findViewById(R.id.additionalInfo);
            additionalInfo.setText(mList.get(position).getAdditionalRangeInfo());
            additionalInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog opens with the current info. On input, the model and the button
                    // text are updated directly without redrawing the list.
                    AlertInputDialog.show(getActivity(), "Enter Additional Range info", 1, mList.get(position).getAdditionalRangeInfo(), new AlertInputDialog.OnInputListener() {
                        @Override
                        public void onItemInput(String text) {
                            mList.get(position).setAdditionalRangeInfo(text);
                            additionalInfo.setText(text);
                        }
                    });
                }
            });

            // Setting the text fires any watchers already on this field, which write the same
            // value back to the current item.
            vh.editValue.setText(mList.get(position).getValue());

            final ViewHolder holder = vh;

            // A watcher is added on every bind. Because each one reads holder.index, every watcher
            // on the field writes to the item the row currently shows.
            vh.editValue.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    mList.get(holder.index).setValue(s.toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

            });

            return convertView;
        }

        /**
         * Per-row state kept in the view tag: the value field and the position it currently shows.
         */
        class ViewHolder {
            EditText editValue;
            int      index;
        }
    }
}
