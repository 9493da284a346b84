/*
 * Lists the stored pharmacy suppliers from PharmaDb and lets the user search, open or delete them.
 * The inner adapter and the fragment share mData: setData reloads it from PharmaDb and redraws the
 * list, while row clicks and delete buttons read from it by position. A row click passes the
 * supplier id to the host's onSupplierSelected. Delete asks for confirmation, removes the supplier
 * remotely through PharmaManager and, on success, from PharmaDb, then reloads the list.
 */
package com.alvenix.admin.Pharmacy.Supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacySupplier;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

public class SupplierViewFragment extends Fragment {
    private ListView PharmaSupplierList;
    private PharmaSupplierListAdapter mPharmaSupplierListAdapter;
    /**
     * Filled only by setData; null until the first load, which getCount treats as an empty list.
     */
    private List<PharmacySupplier> mData;
    private ImageButton makePayment;

    /**
     * An inner (non-static) class, so it reads and replaces the fragment's mData directly.
     */
    class PharmaSupplierListAdapter extends BaseAdapter {
        private static final String TAG = "PharmaSupplierListAdapter";
        private LayoutInflater inflater = null;
        private Activity activity;

        public PharmaSupplierListAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the supplier; the click handlers in this class read mData
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated once and then rebound, so every widget below
            // is reset on each call, including the delete listener.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_pharma_stocklist_view, parent, false);
            }

            final PharmacySupplier supplier = mData.get(position);

            TextView title  = (TextView) convertView.findViewById(R.id.title);
            title.setText(supplier.getName());

            final ImageView delete  = (ImageView) convertView.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mData by position when the button is clicked, so it uses whatever list
                    // mData holds at that time.
                    deleteDialog(mData.get(position).getSupplierId());
                }
            });

            TextView details = (TextView)convertView.findViewById(R.id.details);
            // String concatenation turns a null field into the text "null", and each line starts
            // with a newline, so the text opens with an empty line.
            String line1 = "\nHSN:" + supplier.getHsn();
            String line2 = "\nContact: " + supplier.getContactPerson();
            String line3 = "\nPhone: " + supplier.getOfficePhone();
            String line4 = "\nEmail: " + supplier.getEmail();
             details.setText(line1+line2+line3+line4);
            return convertView;
        }

        /**
         * Replaces mData with a fresh query for searchText and notifies the list, which then
         * redraws its rows from the new data.
         */
        public void setData(String searchText) {
            mData  = PharmaDb.getInstance().getPharmaSupplierList(searchText , true);
            notifyDataSetChanged();
        }
    }

    private PharmaSupplierListListener mCallback;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public interface PharmaSupplierListListener {
        void onSupplierSelected(String Id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (PharmaSupplierListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PharmaSupplierListListener");
        }
    }

    public SupplierViewFragment() {
    }


    public static SupplierViewFragment newInstance() {
        SupplierViewFragment fragment = new SupplierViewFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The ids stocklist, patSearch and imgSearch are looked up in this inflated layout.
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_stock_list,
                container, false);
        PharmaSupplierList = (ListView) v.findViewById(R.id.stocklist);
        mPharmaSupplierListAdapter = new PharmaSupplierListAdapter(getActivity());
        PharmaSupplierList.setAdapter(mPharmaSupplierListAdapter);
        mPharmaSupplierListAdapter.setData("");
        PharmaSupplierList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The row position indexes mData directly, since the adapter adds no header rows.
                mCallback.onSupplierSelected(mData.get(position).getSupplierId());
            }
        });

        //Search
        final EditText patSearch = (EditText) v.findViewById(R.id.patSearch);
        ImageButton imgSearch = v.findViewById(R.id.imgSearch);

        // The search runs only when the button is tapped, not while typing, and the text is passed
        // as entered.
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchText = patSearch.getText().toString();
                mPharmaSupplierListAdapter.setData(searchText);
            }
        });
        return v;
    }

    /**
     * The null check covers calls made before onCreateView has created the adapter.
     */
    public void refresh(){
        if (mPharmaSupplierListAdapter != null) {
            mPharmaSupplierListAdapter.setData("");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The local copy is deleted only after the remote delete succeeds, so on error the row stays
     * in both PharmaDb and the list.
     */
    void deleteSupplier(final String supplierId) {
        Utils.showProgressDialog(getActivity(), "delete",
                "Supplier delete in progress");
        PharmaManager.getInstance().deleteSupplier(supplierId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                PharmaDb.getInstance().deleteSupplier(supplierId);
                // Reloads with the same empty search text used at creation, so any text left in
                // the search box is not applied.
                mPharmaSupplierListAdapter.setData("");
            }

            @Override
            public void onError(int errorCode, String message) {
                Utils.dismissProgressDialog();
            }
        });
    }

    /**
     * The supplier is deleted only on YES; NO just cancels the dialog.
     */
    void deleteDialog(final String recordId){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Are you sure to Delete the record");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteSupplier(recordId);
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
