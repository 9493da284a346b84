/*
 * Lists pharmacy purchase ledger entries from the local PharmaDb, one row per patient, filtered by
 * the text in the search box. The host activity receives the tapped entry. Each keystroke
 * re-queries the local database through the adapter's setData. The search button first asks
 * PharmaManager to fetch purchases for the typed patient id from the server, then reloads from the
 * local database. The fragment and its inner adapter share mData and the patSearch field.
 */
package com.alvenix.admin.Pharmacy.prescription;

import android.app.Activity;
import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyPatientPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PharmaBillPatList extends Fragment  {

    /**
     * Null until the first setData; the adapter counts a null list as empty.
     */
    private List<PharmacyPatientPurchaseLedger> mData;
    private ListView mPatList;
    private mPatListAdapter mmPatListAdapter;
    private PharmaBillPatListListener mCallback;
    private ImageButton makePayment;

    /**
     * Date-only pattern used for each row's last purchase date.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public interface PharmaBillPatListListener {
        public void showBillPatDetailedView(PharmacyPatientPurchaseLedger pdetails);
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (PharmaBillPatListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PharmaBillPatListListener");
        }
    }

    /**
     * Takes no arguments; all data comes from PharmaDb.
     */
    public static PharmaBillPatList newInstance() {
        return new PharmaBillPatList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Read by the adapter's setData; while it is null, setData filters with an empty string.
     */
    private EditText patSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout flayout =
                (FrameLayout) inflater.inflate(R.layout.fragment_pharma_stock_list, container, false);

        mPatList = (ListView) flayout.findViewById(R.id.stocklist);
        mmPatListAdapter = new mPatListAdapter(getActivity());
        mPatList.setAdapter(mmPatListAdapter);
        // Runs before patSearch is assigned below, so the first load uses an empty filter.
        mmPatListAdapter.setData();

        ImageButton searchButton = (ImageButton) flayout.findViewById(R.id.imgSearch);

        mPatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Index i matches mData because getView renders mData by the same position.
                mCallback.showBillPatDetailedView(mData.get(i));
            }
        });


        patSearch = (EditText) flayout.findViewById(R.id.patSearch);
        patSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String text = patSearch.getText().toString();

                // Re-queries PharmaDb with the current search text on every change, rather than
                // filtering the rows already loaded.
                mmPatListAdapter.setData();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = patSearch.getText().toString();
                getPharmaSalesfromServer(text);
            }
        });

        return flayout;

    }

    /**
     * Anything shorter than 6 characters is rejected with a toast: "12345" stops here, while
     * "123456" or longer goes to the server. A progress dialog stays up until either callback
     * dismisses it.
     */
    void getPharmaSalesfromServer(String text) {

        if (text.length() < 6) {

            Toast.makeText(getActivity(), "Enter 6digit patient ID", Toast.LENGTH_LONG).show();
            return;
        }

        Utils.showProgressDialog(getActivity(), "sync in progress", "pl wait..");
        PharmaManager.getInstance().getPharmaPatPurchasewithPatIdSubSearch(text, new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                // The response object is not used; the list reloads from PharmaDb using the
                // current search text.
                mmPatListAdapter.setData();
                Utils.dismissProgressDialog();
            }

            @Override
            public void onError(int errno, String msg) {
                // On error only the dialog closes, and the list keeps its previous rows.
                Utils.dismissProgressDialog();
            }
        });
    }


    /**
     * Inner, non-static class, so it reads the fragment's mData, patSearch and sdf.
     */
    class mPatListAdapter extends BaseAdapter {
        private static final String TAG = "mPatListAdapter";
        private Activity activity;
        private LayoutInflater inflater = null;

        public mPatListAdapter(Activity a) {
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

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (vi == null)
                vi = inflater.inflate(R.layout.list_common, parent, false);

            // getItem returns only the position, so rows read the ledger entry from mData
            // directly.
            PharmacyPatientPurchaseLedger adata = mData.get(position);

            TextView heading = (TextView) vi.findViewById(R.id.title);
            heading.setText(adata.getPatName().toUpperCase());

            TextView details = (TextView) vi.findViewById(R.id.details);

            StringBuilder sb = new StringBuilder();

            sb.append("ID: ").append(adata.getPatId());
            sb.append("\nLast Purchased on: ").append(Utils.sdfformat(sdf, adata.getPurchaseDate()));
            // The third line is the doctor name, upper-cased.
            sb.append("\n").append(adata.getDocName().toUpperCase());

            details.setText(sb.toString());

            return vi;
        }

        /**
         * Takes the filter text from the search field when it exists and fetches matching ledger
         * entries from PharmaDb. It reuses the existing mData list, or creates one on the first
         * call. Only the first entry per patient id is kept, in database order: entries for
         * patients A, B, A give rows A and B, with A's first entry.
         */
        public void setData() {

            String text = "";

            if(patSearch != null)
                text = patSearch.getText().toString();
            List<PharmacyPatientPurchaseLedger> ledperlist = PharmaDb.getInstance().getPharmaPatPurList(text);
            // Clearing instead of replacing keeps the same list object that the click listener
            // indexes into.
            if (mData == null) mData = new ArrayList<PharmacyPatientPurchaseLedger>();
            else mData.clear();

            // keep only the first entry per patient
            List<String> patId = new ArrayList<String>();

            for (PharmacyPatientPurchaseLedger ledplist : ledperlist) {

                if (!patId.contains(ledplist.getPatId())) {

                    patId.add(ledplist.getPatId());
                    mData.add(ledplist);
                }
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Does nothing before onCreateView has created the adapter.
     */
    public void refresh(){
        if(mmPatListAdapter != null){
            mmPatListAdapter.setData();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
