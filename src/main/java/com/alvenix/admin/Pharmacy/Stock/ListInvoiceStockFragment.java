/*
 * Lists pharmacy stock purchase entries, one row per PharmacyStockPurchaseLedger, loaded from
 * PharmaDb and filtered by the status spinner and the search field. The inner adapter owns
 * loading: its setData reads both widgets, replaces the shared mData list and redraws, while
 * getCount, getView and the row click all read that same list. Loads happen when the view is
 * built, on each spinner selection, on the search button and on refresh. A click passes the row's
 * stock transaction id to the host activity, which onAttach requires to implement
 * StockViewFragmentListener.
 */
package com.alvenix.admin.Pharmacy.Stock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

public class ListInvoiceStockFragment extends Fragment {

    private PharmaStockListAdapter mPharmaStockListAdapter;
    /**
     * Replaced only by the adapter's setData; null until the first load, which getCount treats as
     * zero rows.
     */
    private List<PharmacyStockPurchaseLedger> mData;
    private ListView PharmaStockList;
    private ImageButton makePayment;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private StockViewFragmentListener mCallback;
    private Spinner mStockStatusSpinner;
    /**
     * Overwritten with the spinner's selection on every load, so this starting value is not what
     * any query uses.
     */
    private String mStockStatus = "OPEN";


    /**
     * Assigned in onCreateView only after the first setData call, so that first load passes a null
     * search.
     */
    private EditText patSearch = null;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Cast here so the row click can call mCallback without checks; a host that does not
            // implement the listener fails at attach with the message below.
            mCallback = (StockViewFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StockViewFragmentListener");
        }
    }

    public static ListInvoiceStockFragment newInstance() {
        ListInvoiceStockFragment fragment = new ListInvoiceStockFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container, since the framework adds the returned view; the cast needs
        // the layout's root to be a FrameLayout.
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_stock_list, container, false);

        PharmaStockList = (ListView) layout.findViewById(R.id.stocklist);
        mPharmaStockListAdapter = new PharmaStockListAdapter(getActivity());
        PharmaStockList.setAdapter(mPharmaStockListAdapter);

        mStockStatusSpinner = (Spinner) layout.findViewById(R.id.status);

        ((RelativeLayout) layout.findViewById(R.id.statusrl)).setVisibility(View.VISIBLE);

        PharmaStockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mData directly, which matches the shown rows because setData
                // swaps the list and notifies in one call.
                mCallback.editStrockDetails(mData.get(position).getStockTransactionId());
            }
        });


        mStockStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection reloads using the spinner's current item and the search field's
                // text.
                mPharmaStockListAdapter.setData("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Must come after the spinner is bound, because setData reads its selection.
        mPharmaStockListAdapter.setData("");

        patSearch = (EditText) layout.findViewById(R.id.patSearch);
        ImageButton searchButton = (ImageButton) layout.findViewById(R.id.imgSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String temp = patSearch.getText().toString();
                // temp is passed, but setData reads patSearch itself, so both carry the same text
                // here.
                mPharmaStockListAdapter.setData(temp);
            }
        });

        return layout;
    }


    public void refresh() {
        // The adapter exists only after onCreateView, so a refresh before then does nothing.
        if (mPharmaStockListAdapter != null) {
            mPharmaStockListAdapter.setData("");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    class PharmaStockListAdapter extends BaseAdapter {

        private android.app.Activity activity;
        private static final String TAG = "PharmaStockListAdapter";
        private LayoutInflater inflater = null;

        public PharmaStockListAdapter(android.app.Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the ledger entry; the click handler reads mData
            // instead of calling this.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // A recycled row is reused as is; both text views are rewritten below, so no stale
            // text remains.
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_common, parent, false);

            PharmacyStockPurchaseLedger stock = mData.get(position);
            TextView tv = (TextView) vi.findViewById(R.id.title);
            tv.setText(Utils.sdfformat(sdf, stock.getPurchaseDate()));
            tv = (TextView) vi.findViewById(R.id.details);
            tv.setText("Invoice: " + stock.getPurchaseInvoiceNumber() +
                    "\nAmount: " + String.format("%.0f", stock.getTotalPurchaseCost()) +
                    "\nPayment: " + stock.getTotalPaymentDone() +
                    "\nSupplier: " + stock.getSupplierName());

            return vi;
        }

        // The search text is always read from the search field, not from the argument
        public void setData(String searchStr) {
            String search = null;
            if (patSearch != null) {
                search = patSearch.getText().toString();
            }
            // The cast needs the spinner's items to be strings; an empty spinner gives null here.
            mStockStatus = (String) mStockStatusSpinner.getSelectedItem();
            // Only the search text and status vary between loads; the other four arguments are
            // fixed.
            mData = PharmaDb.getInstance().getPharmaStockList(search, mStockStatus, null, null,true,true);
            notifyDataSetChanged();
        }
    }

    public interface StockViewFragmentListener {
        public void editStrockDetails(String transactionId);
    }
}
