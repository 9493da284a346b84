/*
 * Shows the service entries recorded for one inpatient record as a list and lets the user add or
 * delete them. The record id arrives in the argument bundle built by newInstance and is read in
 * onCreate. It is then used to look the patient up in the shared IPPatientDb, both when the view
 * is built and after each change. Adding goes through a separate activity started for a result,
 * and deleting goes through IPServiceTypeManager. After either succeeds, the adapter is refilled
 * from the database rather than edited in place.
 */
package com.alvenix.admin.InPatient.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPServiceTypeManager;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class serviceFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the record id and onCreate reads it back.
     */
    private static final String RECORD_ID = "record_id";
    /**
     * Request code given to startActivityForResult; onActivityResult reloads the list only for
     * this code.
     */
    private static final int ADD_SERVICE = 1;

    /**
     * Id of the inpatient record whose services are listed; the adapter's setData also overwrites
     * it.
     */
    private String mRecordId;

    /**
     * Cleared in onDetach; onButtonPressed forwards to it only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;
    private ListView servicelist;
    private IPServiceListAdapter serviceListAdapter;
    private ImageButton addService;

    public serviceFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param recordId Parameter 1.
     * @return A new instance of fragment serviceFragment.
     */
    public static serviceFragment newInstance(String recordId) {
        // Passing the id through setArguments rather than a constructor lets the framework rebuild
        // the fragment with the same bundle after recreation, which is why the empty public
        // constructor must stay.
        serviceFragment fragment = new serviceFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no argument bundle mRecordId stays null, and the database lookup in onCreateView
        // then runs with a null id.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_service, container, false);
        servicelist = (ListView)view.findViewById(R.id.ipServicelist);

        serviceListAdapter = new  IPServiceListAdapter(getActivity());
        servicelist.setAdapter(serviceListAdapter);

        // The record must already be in the local database, because appt is dereferenced on the
        // next line without a null check.
        InPatientAppointment appt = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);
        serviceListAdapter.setData(mRecordId, appt.getServiceList());
        serviceListAdapter.notifyDataSetChanged();

        addService = (ImageButton)view.findViewById(R.id.add);
        addService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                addService();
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
     * Passes the record id and the module name as extras; the list is refreshed later in
     * onActivityResult, not here.
     */
    void addService() {
        Intent intent = new Intent(getActivity(), IPAddNewServiceActivity.class);
        LogUtils.d("Dana3"," In Add service Fragment record id:"+mRecordId);
        intent.putExtra("RECORD_ID", mRecordId);
        intent.putExtra("MODULE_NAME", "IPD");
        startActivityForResult(intent, ADD_SERVICE);
    }

    /**
     * Reloads only when the add-service screen returns RESULT_OK for ADD_SERVICE; a cancelled
     * screen leaves the list as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ADD_SERVICE) {
            if (resultCode == Activity.RESULT_OK) {
                // The new entry reaches this list only through the stored record, so the adapter
                // is rebuilt from a fresh lookup.
                InPatientAppointment appt = IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId);
                serviceListAdapter.setData(mRecordId,appt.getServiceList());
                serviceListAdapter.notifyDataSetChanged();
            }
        }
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
     * Row positions index mData. getItem and getItemId both return the position itself, so callers
     * get an index, not a service object.
     */
    class IPServiceListAdapter extends BaseAdapter {
        private final static String TAG ="IPServiceListAdapter";
        private List<InPatientAppointment.IPService> mData ;
        private LayoutInflater inflater = null;
        private Activity activity;

        public IPServiceListAdapter(Activity a) {
            this.activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public int getCount() {
            // Zero rows until setData has received a non-null list.
            return mData != null ? mData.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        /**
         * Reuses a recycled row when one is given, otherwise inflates list_row_ip_service. Every
         * field and both click listeners are set on each call, so a recycled row never keeps the
         * previous position's text or click target.
         */
        public View getView(final int position, View vi, ViewGroup parent) {
            if (vi == null)
                vi = inflater.inflate(R.layout.list_row_ip_service, parent, false);

            // A new formatter is built on each call; times appear in the fixed GMT+11:00 zone
            // rather than the device zone, on a 12-hour clock with an AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+11:00"));

            TextView name = (TextView) vi.findViewById(R.id.serviceName);
            name.setText("Service Description:\n" + mData.get(position).getDescription());
            TextView speciality = (TextView) vi.findViewById(R.id.serviceType);
            speciality.setText("Category: " + mData.get(position).getServiceType());
            TextView cost = (TextView) vi.findViewById(R.id.serviceCost);
            cost.setText("Amount:"+mData.get(position).getCost());
            TextView sdate = (TextView) vi.findViewById(R.id.serviceDate);
            sdate.setText("Date:"+Utils.sdfformat(sdf,mData.get(position).getSdate()));
            TextView enteredBy = (TextView) vi.findViewById(R.id.enteredBy);
            enteredBy.setText("Attended By:"+mData.get(position).getBillingBeneficiary());
            TextView remarks = (TextView) vi.findViewById(R.id.remarks);
            remarks.setText("Remarks:"+mData.get(position).getRemarks());


            ImageView deleteItem = (ImageView) vi.findViewById(R.id.serviceDelete);
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured as final, so the click deletes the service at that
                    // index of mData as it stands when clicked.
                    deleteService(mData.get(position).get_id());

                }
            });

            ImageButton modifyItem = (ImageButton) vi.findViewById(R.id.serviceModify);
            modifyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            return vi;
        }
        /**
         * Builds a minimal appointment holding the record id and a one-item service list with only
         * _id set, and passes it to IPServiceTypeManager. On success the list is reloaded from the
         * database; on error nothing on screen changes.
         */
        void deleteService(String serviceid) {
            LogUtils.d("Dana3", " service id:"+serviceid);
            InPatientAppointment inPatientAppointment = new InPatientAppointment();
            List<InPatientAppointment.IPService> list = new ArrayList<>();
            InPatientAppointment.IPService add = new InPatientAppointment.IPService();
            add.set_id(serviceid);
            list.add(add);
            inPatientAppointment.setId(mRecordId);
            inPatientAppointment.setServiceList(list);
            IPServiceTypeManager.getInstance().deleteServiceType(inPatientAppointment, new IAsyncResponse() {
                @Override
                public void onResponse(final Object object) {
                    serviceListAdapter.setData(mRecordId,
                            IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getServiceList());
                    serviceListAdapter.notifyDataSetChanged();
                }
                @Override
                public void onError(int errorCode, String errorMessage) {}
            });

        }


        /**
         * Also overwrites the fragment's mRecordId. A null list returns early and keeps the rows
         * already shown.
         */
        public void setData(String recordId, List<InPatientAppointment.IPService> datas) {
            mRecordId = recordId;

            if(datas == null) return;

            if (mData == null) {
                mData = new ArrayList<>();
            }
            // The adapter keeps its own list, so later changes to datas are not seen until setData
            // runs again.
            mData.clear();

            // newest entries first
            for (InPatientAppointment.IPService service : datas) {
                // Inserting each item at index 0 reverses the order: stored [A, B, C] ends up
                // shown as [C, B, A].
                mData.add(0, service);

            }
        }
        /**
         * Returns the adapter's own reversed list, not the one passed to setData; it is null
         * before the first non-null setData.
         */
        public List<InPatientAppointment.IPService> getData() {
            return mData;
        }


    }

}
