/*
 * Builds one new insurance request for the record id given to newInstance. The user adds treatment
 * rows (a description and an estimated cost) through a dialog, and these go into mData, which the
 * inner adapter shows with a delete control on each row. The save button wraps those rows, the
 * typed remarks, the current date and a PENDING status into a single request and sends it through
 * IPManager.addInsuranceTask. The host activity must implement OnInsAddTaskListener, which
 * onAttach checks, and it is called only when the save succeeds.
 */
package com.alvenix.admin.InPatient.insurance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class addInsuranceTaskFragment extends Fragment {

    /**
     * Argument key that newInstance writes the record id under and onCreate reads it back from.
     */
    private static final String RECORD_ID = "record_id";
    private static final int ADD_INS_TASK = 1;
    private String mRecordId;
    private ListView inslistLV;
    private ImageButton addinsTask;
    private OnFragmentInteractionListener mListener;

    private IPInsTaskLA mInsTaskLA;
    /**
     * Rows entered in the dialog. The dialog, the adapter and the save click all share this one
     * list, and the save click passes it straight to setTask.
     */
    private List<InPatientAppointment.IPInsTask> mData = new ArrayList<>();
    private OnInsAddTaskListener mCallback;
    private EditText mInsTaskReqDescription;

    public interface OnInsAddTaskListener {
        void onInsTaskAdded();
    }

    /**
     * Casts the host here so that a host without OnInsAddTaskListener fails when the fragment
     * attaches, not later on the first successful save.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnInsAddTaskListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInsAddTaskListener");
        }
    }


    /**
     * The record id goes into the arguments Bundle because Android restores a fragment's arguments
     * when it re-creates the fragment.
     */
    public static addInsuranceTaskFragment newInstance(String recordId) {
        addInsuranceTaskFragment fragment = new addInsuranceTaskFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mRecordId stays null, and the save click sends that null as the
        // request's record id.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout layout = (FrameLayout) inflater.inflate(
                R.layout.fragment_insurance, container, false);
        inslistLV = (ListView) layout.findViewById(R.id.list);
        // The adapter has to exist before refresh(), because refresh only calls
        // notifyDataSetChanged on it.
        mInsTaskLA = new IPInsTaskLA(getActivity());
        inslistLV.setAdapter(mInsTaskLA);
        refresh();

        mInsTaskReqDescription = (EditText) layout.findViewById(R.id.request_description);
        addinsTask = (ImageButton) layout.findViewById(R.id.add);
        addinsTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insTaskDialog();
            }
        });
        ImageButton save = (ImageButton) layout.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String description = mInsTaskReqDescription.getText().toString();
                // Only the trimmed text is checked, so "   " is rejected, but the untrimmed text
                // is what gets stored as remarks.
                if(description.trim().isEmpty()) {
                    Toast.makeText(getActivity(), "Enter the description", Toast.LENGTH_LONG).show();
                    return;
                }

                // The outgoing object carries only the record id and a list holding exactly one
                // new request.
                InPatientAppointment ipp = new InPatientAppointment();
                ipp.setId(mRecordId);

                List<InPatientAppointment.IPInsuranceTasks> tasks = new ArrayList<>();
                InPatientAppointment.IPInsuranceTasks insTask = new InPatientAppointment.IPInsuranceTasks();
                insTask.setDate(new Date());
                insTask.setAprovalStatus("PENDING");
                insTask.setRemarks(description);
                // mData is not checked for rows, so a request with zero treatment rows is still
                // sent.
                insTask.setTask(mData);
                tasks.add(insTask);

                ipp.setInsurance_requests(tasks);

                // Both callbacks below dismiss this progress dialog.
                Utils.showProgressDialog(getActivity(),"Adding Insurance ", "Task updation in progress");
                IPManager.getInstance().addInsuranceTask(ipp, new IAsyncResponse() {

                    @Override
                    public void onResponse(Object result) {
                        Utils.dismissProgressDialog();
                        // The host is told only on success. This fragment does not clear mData or
                        // the description itself.
                        mCallback.onInsTaskAdded();
                    }

                    @Override
                    public void onError(int httpCode, String message) {
                        Utils.dismissProgressDialog();
                        // The fragment may have been detached before the reply came back, and then
                        // getActivity() is null and the toast is skipped.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Could not save insurance request ("
                                    + httpCode + "): " + message, Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
        return layout;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Adds one treatment row. Both fields are required. A cost that does not parse is rejected
     * with a toast.
     */
    public void insTaskDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater=LayoutInflater.from(getActivity());
        View view=inflater.inflate(R.layout.dialog_insurance_task,null);
        builder.setView(view);
        builder.setTitle("Enter treatment Details");
        final EditText taskEt = (EditText)view.findViewById(R.id.taskEt);
        final EditText costET = (EditText)view.findViewById(R.id.costET);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                InPatientAppointment.IPInsTask task = new InPatientAppointment.IPInsTask();

                // Both fields are checked after trimming. Returning here still closes the dialog,
                // because the positive button dismisses it, so the typed values are lost.
                if(taskEt.getText().toString().trim().isEmpty() || costET.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getActivity(), "Enter the description & cost", Toast.LENGTH_LONG).show();
                    return;
                }
                // The description is stored untrimmed. Only the check above trims it.
                task.setDescription(taskEt.getText().toString());

                try {
                    // Float.parseFloat ignores surrounding spaces and takes forms such as "1e3"
                    // (1000.0), but "12,5" throws and the row is not added.
                    float cost = Float.parseFloat(costET.getText().toString());
                    task.setEstimatedCost(cost);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Enter a valid cost", Toast.LENGTH_LONG).show();
                    return;
                }



                // A row is appended only after both checks pass. refresh then redraws the list
                // from mData.
                mData.add(task);
                refresh();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    //Notify the adapter that the task list changed
    void refresh() {
        // Nothing is reloaded here. The list just redraws from the current contents of mData.
        mInsTaskLA.notifyDataSetChanged();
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
     * Reads the outer mData directly, so any row added or removed anywhere shows up at the next
     * notifyDataSetChanged.
     */
    class IPInsTaskLA extends BaseAdapter {

        private static final String TAG = "IPInsTaskLA";
        private Activity activity;
        private LayoutInflater inflater = null;

        public IPInsTaskLA(
                Activity a
        ) {
            activity = a;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            // Treats a null list as empty, giving zero rows.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            View vi = view;
            // Inflates a new row only when there is no recycled view to reuse.
            if (view == null) {
                vi = inflater.inflate(R.layout.list_row_ip_insurance, parent, false);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+11:00"));

            TextView task = ((TextView) vi.findViewById(R.id.task));
            task.setText(mData.get(position).getDescription());

            TextView cost = ((TextView) vi.findViewById(R.id.cost));
            // Concatenation uses Float.toString, so a cost entered as "1500" or "1.5e3" shows as
            // "1500.0".
            cost.setText(""+mData.get(position).getEstimatedCost());

            ImageView del = (ImageView) vi.findViewById(R.id.delete);
            // The listener is set again on every bind and captures this bind's position. After
            // remove, later rows shift down by one, and notifyDataSetChanged rebinds them with new
            // positions.
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mData.remove(position);
                    notifyDataSetChanged();
                }
            });

            return vi;
        }

        /**
         * Returns the outer list object itself, not a copy.
         */
        public List<InPatientAppointment.IPInsTask> getData() {
            return mData;
        }
    }
}
