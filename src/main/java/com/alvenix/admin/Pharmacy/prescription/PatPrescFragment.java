/*
 * Shows the drugs prescribed in one patient appointment as a list, each row giving the drug name,
 * its schedule lines and the pharmacy stock quantity, and reports the appointment to the host
 * activity when any row is tapped. newInstance puts the appointment into the fragment arguments,
 * onCreate reads it back into mAppo, and onCreateView builds the inner adapter and calls setData
 * to copy the prescriptions into mData. The fragment and its inner adapter share mData and mAppo.
 * refresh swaps in another appointment and reloads the rows, but only once the view, and so the
 * adapter, exists.
 */
package com.alvenix.admin.Pharmacy.prescription;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.DrugDetails;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PatPrescFragment extends Fragment {

    private static final String TAG = "PatPrescFragment";

    /**
     * Bundle key that newInstance writes the appointment under and onCreate reads it from.
     */
    private static final String PAT_APPO = "pat_appo";
    /**
     * Stays null when the fragment has no arguments; setData reads its prescription list, so it
     * must be set before onCreateView or refresh runs.
     */
    private PatientAppointment mAppo;
    private PharmaPresListAdapter mPharmaPresListAdapter;
    private PharmaPatPresListener mCallback;
    /**
     * Cleared and refilled in place by setData, so the adapter always reads the list most recently
     * loaded.
     */
    private List<DrugDetails> mData = new ArrayList<DrugDetails>();

    public interface PharmaPatPresListener {
        public void onPatPresSelected(PatientAppointment pat);
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (PharmaPatPresListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PharmaPatPresListener");
        }
    }

    /**
     * Passing the appointment through the arguments Bundle lets the framework hand it back when it
     * re-creates the fragment, which a constructor argument would not.
     */
    public static PatPrescFragment newInstance(PatientAppointment appo) {
        PatPrescFragment fragment = new PatPrescFragment();
        Bundle args = new Bundle();
        args.putParcelable(PAT_APPO, appo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance.
        if (getArguments() != null) {
            mAppo = getArguments().getParcelable(PAT_APPO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the stock list layout and hides its command bar, since this screen offers no
        // stock commands.
        FrameLayout flayout =
                (FrameLayout) inflater.inflate(R.layout.fragment_pharma_stock_list, container, false);
        RelativeLayout topbar = (RelativeLayout) flayout.findViewById(R.id.commadBar);
        topbar.setVisibility(View.GONE);

        ListView stocklist = (ListView) flayout.findViewById(R.id.stocklist);
        stocklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is ignored: every row reports the same whole appointment, not the
                // tapped drug.
                mCallback.onPatPresSelected(mAppo);

            }
        });

        mPharmaPresListAdapter = new PharmaPresListAdapter(getActivity());
        // The adapter is attached before setData runs, so its notifyDataSetChanged reaches this
        // list.
        stocklist.setAdapter(mPharmaPresListAdapter);
        mPharmaPresListAdapter.setData();

        return flayout;
    }

    /**
     * Inner, non-static class, so it reads the fragment's mData and mAppo directly.
     */
    class PharmaPresListAdapter extends BaseAdapter {
        private static final String TAG = "PharmaPresListAdapter";
        private Activity activity;
        private LayoutInflater inflater = null;

        public PharmaPresListAdapter(Activity a) {
            this.activity = a;
            inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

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
         * Recycles convertView when given. It builds the details text from one "frequency :
         * duration" line per schedule, a blank line, then the stock line. For example, two
         * schedules and a stock of 12 give two schedule lines followed by "AVAILABLE : 12".
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (vi == null)
                vi = inflater.inflate(R.layout.list_common, parent, false);


            DrugDetails drugDetails = mData.get(position);

            TextView heading = (TextView) vi.findViewById(R.id.title);
            // A null name becomes "", so the upper-casing and the stock lookup below always get a
            // string.
            String drugName = drugDetails.getName() != null ? drugDetails.getName() : "";
            heading.setText(drugName.toUpperCase());

            LogUtils.d("tester2",drugName);

            TextView details = (TextView) vi.findViewById(R.id.details);

            StringBuilder sb = new StringBuilder();


            List<DrugDetails.Schedule> schedules = drugDetails.getSchedule();

            for (DrugDetails.Schedule schedule : schedules) {
                sb.append(schedule.getFrequency() + " : " + schedule.getDuration() + "\n");
            }


            // Stock is looked up by the drug name that setData already trimmed.
            int avl = PharmaDb.getInstance().getPharmaStockQty(drugName);

            // Only a quantity of exactly zero shows the warning; any other value, negative
            // included, is printed as available.
            if (avl == 0)
                sb.append("\n**** STOCK NOT AVAILABLE? **** ");
            else
                sb.append("\nAVAILABLE : " + avl);

            details.setText(sb.toString());

            return vi;
        }

        /**
         * Trims each drug name and writes it back through setName, which changes the appointment's
         * DrugDetails objects themselves, then adds them to mData in prescription order.
         */
        public void setData() {
            mData.clear();

            List<DrugDetails> sdetails = mAppo.getDrugPrescriptions();

            for (DrugDetails ledplist : sdetails) {

                String name = ledplist.getName();
                if(name!= null) name = name.trim();
                ledplist.setName(name);
                mData.add(ledplist);
            }

            // Runs on every reload, so a refresh to an appointment with no prescriptions also
            // shows the toast.
            if (mData.size() == 0)
                Toast.makeText(getActivity(), "No Data Available", Toast.LENGTH_LONG).show();

            notifyDataSetChanged();
        }

    }

    /**
     * Before onCreateView the adapter is null, so this only stores the appointment, and
     * onCreateView later loads it.
     */
    public void refresh( PatientAppointment appo){
        mAppo = appo;
        if (mPharmaPresListAdapter != null) {
            mPharmaPresListAdapter.setData();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
