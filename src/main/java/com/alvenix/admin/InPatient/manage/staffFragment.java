/*
 * Shows the staff attending one inpatient record and lets the user attach or detach staff, mark a
 * doctor as primary, and register new staff with the hospital. Each change is sent through
 * IPManager, and on success the adapter is refilled from the record stored in IPPatientDb. The
 * fragment and its inner adapter share mRecordId and primaryDocId: setData writes both, and
 * getView compares each row's staff id with primaryDocId to colour the name. Staff are picked in a
 * SearchDialog whose items carry each HRMS entry as JSON in their id. A fixed marker item at the
 * top of that list opens the new-staff dialog instead.
 */
package com.alvenix.admin.InPatient.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.HRMS;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class staffFragment extends Fragment {
    private static final String RECORD_ID = "record_id";
    private static final int ADD_STAFF = 1;
    /**
     * Shared with the adapter, whose setData overwrites it.
     */
    private String mRecordId;
    /**
     * Staff id of the record's primary doctor, written by setData and setAsPrimaryDoctor; getView
     * highlights rows whose staff id equals it.
     */
    private String primaryDocId = "";
    /**
     * Round-trips HRMS objects through SpinnerData id strings; one instance both writes and
     * parses, so both sides use the same date pattern.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    /**
     * Cleared in onDetach; onButtonPressed forwards to it only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;
    private ListView servicelist;
    private IPStaffListAdapter staffListAdapter;
    private ImageButton addStaff;

    public staffFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param recordId Parameter 1.
     * @return A new instance of fragment staffFragment.
     */
    public static staffFragment newInstance(String recordId) {
        // Passing the id through setArguments lets the framework rebuild the fragment with the
        // same bundle, which needs the empty public constructor.
        staffFragment fragment = new staffFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no argument bundle mRecordId stays null, and every later lookup uses a null id.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_service, container, false);
        // The view reuses the service screen's layout, so the list and add-button ids are the same
        // ones serviceFragment uses.
        servicelist = (ListView)view.findViewById(R.id.ipServicelist);

        staffListAdapter = new IPStaffListAdapter(getActivity());
        servicelist.setAdapter(staffListAdapter);

        // The record must already be stored locally, because appt is dereferenced without a null
        // check.
        InPatientAppointment appt = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);
        staffListAdapter.setData(mRecordId, appt.getAttendingStaffs());
        staffListAdapter.notifyDataSetChanged();


        addStaff = (ImageButton)view.findViewById(R.id.add);
        addStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This callback runs only when addStaffServer reports success. It then rebinds the
                // list from the database; an error refreshes nothing.
                addStaffToIPDPatient(getActivity(), mRecordId, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {

                        if(staffListAdapter != null) {
                            InPatientAppointment appt = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);
                            staffListAdapter.setData(mRecordId, appt.getAttendingStaffs());
                            staffListAdapter.notifyDataSetChanged();
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {}
                });
            }
        });
        return view;
    }



    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * getData runs for each query typed into the dialog. A selection either opens the new-staff
     * dialog or sends an add request, and cb hears about that request only if it succeeds.
     */
    public void addStaffToIPDPatient(final Activity activity, final String recordId, final IAsyncResponse cb) {

        SearchDialog.OnSearchListener onSearchListener = new SearchDialog.OnSearchListener() {
            @Override
            public List<SearchDialog.SpinnerData> getData(String q, int page) {
                // page is not used, so each call returns every stored match for q.
                List<HRMS> staffs = IPPatientDb.getInstance().getHRMSStaffs(q);

                // The record is read again on every search, so the already-attending filter
                // reflects the current stored staff list.
                InPatientAppointment appt = IPPatientDb.getInstance().getIPPatientByRecordId(recordId);
                List<InPatientAppointment.IPStaff> currStaffs = appt.getAttendingStaffs();
                List<String> existingStaffIds = new ArrayList<>();
                for (InPatientAppointment.IPStaff staff : currStaffs) {
                    existingStaffIds.add(staff.getStaffID());
                }

                List<SearchDialog.SpinnerData> spinnerItems = new ArrayList<>();
                for (HRMS staff : staffs) {

                    // skip staff already attending this patient
                    String staffId = staff.getEmpId();
                    if(existingStaffIds.contains(staffId)) continue;

                    SearchDialog.SpinnerData spinnerItem = new SearchDialog.SpinnerData();
                    // The whole HRMS object travels as JSON in the item id, so OnItemSelected can
                    // rebuild it without another lookup.
                    spinnerItem.setId(gson.toJson(staff));
                    String spec = staff.getCategory();
                    // Only staff whose category is DOCTOR, in any case, get a third line with
                    // their designation. For example, name "ab", id "E7", category "doctor" and
                    // designation "Surgeon" show as "AB\nE7\nSurgeon", while a nurse shows as
                    // "AB\nE7".
                    if(spec != null && spec.toUpperCase().equals("DOCTOR")) {
                        spec = "\n"+staff.getDesignation();
                    } else {
                        spec = "";
                    }
                    spinnerItem.setName(staff.getName().toUpperCase()+"\n" +staffId+spec);
                    spinnerItems.add(spinnerItem);
                }

                // The marker uses the same text as both its id and its name; Gson writes an object
                // as "{" followed by a quoted name or "}", so no staff item's id can equal it.
                SearchDialog.SpinnerData addNewStaffItem = new SearchDialog.SpinnerData();
                addNewStaffItem.setId("{{ADD_NEW}}");
                addNewStaffItem.setName("{{ADD_NEW}}");

                // Inserted at index 0, the marker stays first whatever the query matches, even
                // when nothing matches.
                spinnerItems.add(0, addNewStaffItem);
                return spinnerItems;
            }

            @Override
            public void onSearchRefresh() {
            }

            @Override
            public void onCancelled() {}

            @Override
            public void OnItemSelected(SearchDialog.SpinnerData item) {
                if(item.getId().equals("{{ADD_NEW}}")) {
                    addNewHRMSStaffToHosp();
                } else {
                    Type type = new TypeToken<HRMS>() {
                    }.getType();
                    HRMS staff = gson.fromJson(item.getId(), type);
                    // The result of this request goes only to cb; the list refresh is done by the
                    // callback that onCreateView passes in.
                    addStaffServer(staff, recordId, cb);
                }

            }
        };

        SearchDialog.show(activity, "Choose Staff", 0, onSearchListener);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Copies the chosen HRMS entry into a one-item staff list under the record id: designation
     * becomes speciality, employee id becomes staff id and category becomes staff type. On success
     * cb receives the string "DONE"; on error cb is never called, so the caller does not refresh.
     */
    void addStaffServer(HRMS staff, String recordId, final IAsyncResponse cb) {
        InPatientAppointment inPatientAppointment = new InPatientAppointment();
        List<InPatientAppointment.IPStaff> list = new ArrayList<>();
        InPatientAppointment.IPStaff add = new InPatientAppointment.IPStaff();
        add.setSpeciality(staff.getDesignation());
        add.setStaffID(staff.getEmpId());
        add.setStaffName(staff.getName());
        add.setStaffType(staff.getCategory());
        add.setGID(staff.getGID());
        list.add(add);
        inPatientAppointment.setId(recordId);
        inPatientAppointment.setAttendingStaffs(list);
        // The request carries only the new staff entry, not the record's existing staff list.
        IPManager.getInstance().addNewStaff(inPatientAppointment, new IAsyncResponse() {
            @Override
            public void onResponse(final Object object) {
                if(cb != null) {
                    cb.onResponse("DONE");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {}
        });
    }


    /**
     * Shows a progress dialog and asks IPManager to set the record's PrimaryDoctor field to the
     * given staff id. The dialog is dismissed on both success and error. On success, primaryDocId
     * is taken from the stored record and the list is rebound so the highlight moves.
     */
    void setAsPrimaryDoctor(String spin_id) {
        Utils.showProgressDialog(getActivity(), "Setting the doctor as Primary", " Please wait..");

        IPManager.getInstance().IP_UpdateParam(mRecordId, "PrimaryDoctor", spin_id, new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                InPatientAppointment appt = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);
                Doctor primaryDoc = appt.getPrimaryDoctor();
                // Assumes the updated record now has a primary doctor, because primaryDoc is
                // dereferenced without a check.
                primaryDocId = primaryDoc.getDocId();
                InPatientAppointment appt2 = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);

                staffListAdapter.setData(mRecordId, appt2.getAttendingStaffs());
                staffListAdapter.notifyDataSetChanged();

                Utils.dismissProgressDialog();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
            }
        });

    }

    /**
     * Builds the same shape as addStaffServer, a record id plus a one-item staff list, but sets
     * only _id. Success reloads the list from the database; on error the screen stays as it is.
     */
    void deleteStaff(String serviceid) {
        LogUtils.d("Dana3", " service id:"+serviceid);
        InPatientAppointment inPatientAppointment = new InPatientAppointment();
        List<InPatientAppointment.IPStaff> list = new ArrayList<>();
        InPatientAppointment.IPStaff add = new InPatientAppointment.IPStaff();
        add.set_id(serviceid);
        list.add(add);
        inPatientAppointment.setId(mRecordId);
        inPatientAppointment.setAttendingStaffs(list);
        IPManager.getInstance().deleteStaff(inPatientAppointment, new IAsyncResponse() {
            @Override
            public void onResponse(final Object object) {
                staffListAdapter.setData(mRecordId,
                        IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getAttendingStaffs());
                staffListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });

    }


    /**
     * Unlike the service adapter, this one keeps the caller's list by reference and in stored
     * order. getItem and getItemId return the position itself.
     */
    class IPStaffListAdapter extends BaseAdapter {
        private final static String TAG = "IPStaffListAdapter";
        private List<InPatientAppointment.IPStaff> mData;
        private LayoutInflater inflater = null;
        private Activity activity;

        public IPStaffListAdapter(Activity a) {
            this.activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Zero rows while mData is null, including after setData is given null.
         */
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        /**
         * Every call sets the name colour, the button visibility and all three listeners, so a
         * recycled row never carries the previous row's highlight, visibility or click target.
         */
        public View getView(final int position, View vi, ViewGroup parent) {

            if (vi == null)
                vi = inflater.inflate(R.layout.list_row_ip_staff, parent, false);
            String category = mData.get(position).getStaffType();

            TextView name = (TextView) vi.findViewById(R.id.name);
            // Staff name and staff id are dereferenced without null checks, so every stored entry
            // needs both.
            name.setText(mData.get(position).getStaffName().toUpperCase());
            // highlight the primary doctor
            if(mData.get(position).getStaffID().equals(primaryDocId)) {
                name.setTextColor(Color.BLUE);
            } else {
                name.setTextColor(Color.BLACK);
            }
            TextView Id = (TextView) vi.findViewById(R.id.Id);
            Id.setText(mData.get(position).getStaffID());

            TextView speciality = (TextView) vi.findViewById(R.id.speciality);
            speciality.setText(mData.get(position).getSpeciality());

            Button setPrimaryDoc = (Button) vi.findViewById(R.id.setPrimaryDoctor);
            // The set-primary button shows only when the staff type is "doctor" in any case. The
            // listener below is still attached for hidden buttons.
            if(mData.get(position).getStaffType().equalsIgnoreCase("doctor")) {
                setPrimaryDoc.setVisibility(View.VISIBLE);

            } else {
                setPrimaryDoc.setVisibility(View.GONE);
            }

            setPrimaryDoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is final, so the click acts on the staff at that index of mData as
                    // it stands when clicked.
                    setAsPrimaryDoctor(mData.get(position).getStaffID());


                }
            });
            ImageView deleteItem = (ImageView) vi.findViewById(R.id.delete);
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends this row's _id, not its staff id, as the key to delete.
                    deleteStaff(mData.get(position).get_id());

                }
            });

            return vi;

        }


        /**
         * Stores datas by reference, null included, and also overwrites the fragment's mRecordId.
         * It then reads the record to refresh primaryDocId. When the record or its primary doctor
         * is missing, the previous primaryDocId is kept.
         */
        public void setData(String recordId, List<InPatientAppointment.IPStaff> datas) {
            mRecordId = recordId;
            mData = datas;

            InPatientAppointment appt = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);

            Doctor primaryDoc = appt != null ? appt.getPrimaryDoctor() : null;
            if(primaryDoc != null) {
                primaryDocId = primaryDoc.getDocId();
            }
        }
        /**
         * Returns the same list object that setData stored.
         */
        public List<InPatientAppointment.IPStaff> getData() {
            return mData;
        }


    }
    /**
     * Shows a dialog with name, phone and category fields. The positive button builds an HRMS
     * entry for the hospital held in LocalStorage and sends it to the server. Nothing here
     * attaches the new staff member to the patient or refreshes this list.
     */
    void addNewHRMSStaffToHosp() {
        Activity activity = getActivity();
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.hrmsstaff, null);
        dialogBuilder.setView(dialogView);

        final EditText name = (EditText) dialogView.findViewById(R.id.name);
        final EditText phone = (EditText) dialogView.findViewById(R.id.phone);
        final EditText category = (EditText) dialogView.findViewById(R.id.category);
        dialogBuilder.setPositiveButton("ADD NEW STAFF TO HOSP", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                HRMS hrms = new HRMS();

                // A hospital must already be held in LocalStorage, since its id is read without a
                // null check.
                hrms.setHospId(LocalStorage.getInstance().getHospital().getHospId());
                hrms.setName(name.getText().toString());
                hrms.setPhone(phone.getText().toString());
                hrms.setCategory(category.getText().toString());
                IPManager.getInstance().HRMSAddStaffToServer(hrms, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object object) {
                        // dialog is the one passed to the button's onClick; the server callback
                        // captures it to dismiss it on success.
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dialogBuilder.setTitle("NEW STAFF");
        android.app.AlertDialog b = dialogBuilder.create();
        b.show();
}

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
