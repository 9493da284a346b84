/*
 * Shows a searchable list of ledger transactions fetched from LedgerDb and reports the chosen
 * row's id to the host activity. The fragment owns mData, the current result list, and the inner
 * adapter both refills it through setData and renders it. The initial empty filter, each keystroke
 * in the search box, the search button and refresh all go through that one path. The host must
 * implement LedgerTxnFragmentListner, which onAttach enforces before any view is built, because
 * row clicks call it directly.
 */
package com.alvenix.admin.Ledger;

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

import com.alvenix.admin.Ledger.data.LedgerTxn;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TxnListViewFragment extends Fragment {
    /**
     * Shared by the click handler and the adapter; it is replaced only in setData, which then
     * notifies the list, so click positions index the list the rows were built from.
     */
    private List<LedgerTxn> mData;
    private LedgerTxnFragmentListner mCallback;
    private ListView TxnList;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private LedgerTxnAdapter mLedgerTxnAdapter;
    private LedgerTxn mLedgerTxn;

    public interface LedgerTxnFragmentListner {
        public void onLedgerTxnSelected(String txnId);
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing here turns a host that lacks the listener into a descriptive ClassCastException
        // instead of a failure on the first row click.
        try {
            mCallback = (LedgerTxnFragmentListner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LedgerTxnFragmentListner");
        }
    }

    public static TxnListViewFragment newInstance() {
        TxnListViewFragment fragment = new TxnListViewFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout)inflater.inflate(R.layout.fragment_pharma_stock_list, container, false);
        TxnList = (ListView) view.findViewById(R.id.stocklist);
        mLedgerTxnAdapter = new LedgerTxnAdapter(getActivity());
        TxnList.setAdapter(mLedgerTxnAdapter);
        TxnList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The position maps straight into mData because the adapter draws rows from mData
                // in order.
                mCallback.onLedgerTxnSelected(mData.get(position).get_id());
            }
        });
        // Loads the unfiltered list as soon as the view exists, so the list is filled before the
        // user types.
        mLedgerTxnAdapter.setData("");
        EditText patSearch = (EditText) view.findViewById(R.id.patSearch);
        patSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-queries the database with the whole current text rather than
                // filtering the loaded rows, so deleting characters widens the results again.
                String txt = patSearch.getText().toString();
                mLedgerTxnAdapter.setData(txt);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });        ImageButton imgSearch = (ImageButton) view.findViewById(R.id.imgSearch);
        // Runs the same query as typing, on demand, with the current text.
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = patSearch.getText().toString();
                mLedgerTxnAdapter.setData(txt);
            }
        });
        return view;
    }

    /**
     * Re-queries with an empty filter; before onCreateView has run the adapter is null and nothing
     * happens.
     */
    public void refresh() {
        if(mLedgerTxnAdapter != null) {
            mLedgerTxnAdapter.setData("");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    class LedgerTxnAdapter extends BaseAdapter {
        private static final String TAG = "LedgerTxnAdapter";

        private LayoutInflater inflater = null;
        private Activity activity;

        public LedgerTxnAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (mData != null) ? mData.size() : 0;
        }

        /**
         * Returns the position itself rather than the LedgerTxn; code needing the record reads
         * mData directly, as the click handler does.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.list_common, parent, false);
            }

            LedgerTxn ledgerTxn = mData.get(position);

            TextView title = (TextView) vi.findViewById(R.id.title);
            String objdate = Utils.sdfformat(sdf, ledgerTxn.getTxDate());

            title.setText(objdate);

            TextView qty = (TextView) vi.findViewById(R.id.details);
            StringBuilder sb = new StringBuilder();
            // A type of 0 is labelled as income and any other value as expense.
            if (ledgerTxn.getTxType() == 0)
                sb.append("Income report");
            else
                sb.append("Expense report");

            qty.setText(sb.toString());
            return vi;
        }

        public void setData(String pt) {
            // Both date bounds are the current moment and the other two arguments are fixed; the
            // result replaces mData wholesale before the list is told to redraw.
            mData = LedgerDb.getInstance().getLedgerTxnListByDate(pt, new Date(), new Date(), -1, 200);
            notifyDataSetChanged();
        }
    }
}
