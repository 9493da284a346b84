/*
 * Lists medicines from the local PharmaDb, filtered by the search box and capped at 50 rows, and
 * lets the user pick or delete one. The inner adapter's setData is the only place mData is
 * reloaded; it runs on creation, on every change to the search text, from refresh, and after a
 * successful delete. Taps pass the medicine id to the host activity through
 * PharmaMedicineListListener. A delete first asks for confirmation, then calls the server through
 * PharmaManager, and removes the local row and reloads only when that call succeeds.
 */
package com.alvenix.admin.Pharmacy.medicine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

public class MedicineViewFragment extends Fragment {
    private ListView PharmaMedicineList;
    private PharmaMedicineListAdapter mPharmaMedicineListAdapter;
    /**
     * The fragment and its adapter share mData. setData replaces the whole list, and until the
     * first load the list is null, which getCount treats as empty.
     */
    private List<PharmacyMedicine> mData;
    private PharmaMedicineListListener mCallback;
    private ImageButton makePayment;
    private EditText searchStr;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public MedicineViewFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement PharmaMedicineListListener, or attaching fails at once with
            // a ClassCastException naming the activity.
            mCallback = (PharmaMedicineListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PharmaMedicineListListener");
        }
    }


    public static MedicineViewFragment newInstance() {
        MedicineViewFragment fragment = new MedicineViewFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root of the layout must be a FrameLayout for this cast to succeed.
        FrameLayout view = (FrameLayout) inflater.inflate(
                R.layout.fragment_pharma_stock_list, container, false);
        PharmaMedicineList = (ListView) view.findViewById(R.id.stocklist);
        mPharmaMedicineListAdapter = new PharmaMedicineListAdapter(getActivity());
        PharmaMedicineList.setAdapter(mPharmaMedicineListAdapter);

        PharmaMedicineList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // position indexes the current mData, which matches the rows on screen because
                // setData swaps the list and calls notifyDataSetChanged in the same step.
                mCallback.onMedicineSelected(mData.get(position).getMedicineId());
            }
        });
        searchStr = (EditText) view.findViewById(R.id.patSearch);
        searchStr.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke runs a new database query. setData reads the text from searchStr
                // itself rather than using s, so the result reflects the box as it now stands.
                mPharmaMedicineListAdapter.setData();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The first load runs after searchStr is bound, so it uses the current text of the search
        // box instead of the fallback branch.
        mPharmaMedicineListAdapter.setData();


        return view;
    }


    /**
     * The adapter exists only after onCreateView, so calling refresh before the view is built does
     * nothing.
     */
    public void refresh() {
        if (mPharmaMedicineListAdapter != null)
            mPharmaMedicineListAdapter.setData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    class PharmaMedicineListAdapter extends BaseAdapter {


        private static final String TAG = "PharmaMedicineListAdapter";

        private Activity activity;
        private LayoutInflater inflater = null;

        public PharmaMedicineListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            return (mData != null) ? mData.size() : 0;
        }


        @Override
        public Object getItem(int position) {
            // Returns the row index, not the PharmacyMedicine; code that needs the medicine reads
            // mData directly.
            return position;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the title, the details and the delete listener are all set
            // again on each bind to match the current position.
            View view = convertView;
            // Inflate the view if it is not inflated
            if (view == null) {
                view = inflater.inflate(R.layout.list_row_pharma_stocklist_view,
                        parent, false);
            }
            // Get the data element of the row
            final PharmacyMedicine row = mData.get(position);


            TextView tvtitle = (TextView) view.findViewById(R.id.title);
            tvtitle.setText(row.getMedicineName());
            ImageView imgView = (ImageView) view.findViewById(R.id.delete);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The id is looked up in mData when the icon is tapped, not when the row was
                    // bound.
                    deleteDialog(mData.get(position).getMedicineId());
                }
            });
            String rbaData = "";

            TextView tvdata = (TextView) view.findViewById(R.id.details);
            // Each line starts with a newline, so the details open with a blank line, e.g.
            // "\nManufacturer: X\nRack: A1\nPacksize: 10". String concatenation shows a null value
            // as the text null.
            rbaData = "\nManufacturer: " + row.getManufacturer();
            rbaData += "\nRack: " + row.getRack();
            rbaData += "\nPacksize: " + row.getPackSize();
            tvdata.setText(rbaData);


            return view;
        }


        /**
         * Replaces mData with up to 50 medicines matching the search text and asks the list to
         * redraw. If searchStr is not bound yet, an empty search string is passed instead.
         */
        public void setData() {
            if (searchStr != null)
                mData = PharmaDb.getInstance().getPharmaMedicineList(searchStr.getText().toString(),50);
            else
                mData = PharmaDb.getInstance().getPharmaMedicineList("",50);
            notifyDataSetChanged();
        }
    }


    /**
     * This callback interface will intimate the activity when user selects an item from this list
     */
    public interface PharmaMedicineListListener {
        void onMedicineSelected(String medicineId);
    }
    /**
     * Only YES leads to deleteMedicine, while NO just cancels the dialog. recordId is captured by
     * the listener for use when YES is pressed.
     */
    void deleteDialog( final String recordId)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set title
        alertDialogBuilder.setTitle("Are you sure to Delete the record");

        // set the OK button
        alertDialogBuilder.setPositiveButton("YES", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteMedicine(recordId);
                return;  }});
        alertDialogBuilder
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * The server delete comes first. The local row is removed and the list reloaded only in
     * onResponse, so after an error the medicine stays listed and only the progress dialog is
     * closed.
     */
    void deleteMedicine( final String recordId) {
        Utils.showProgressDialog(getActivity(), "delete", "medicine delete in progress");
        PharmaManager.getInstance().deleteMedicine(recordId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                PharmaDb.getInstance().deleteMedicine(recordId);
                mPharmaMedicineListAdapter.setData();

            }

            @Override
            public void onError(int i, String s) {
                Utils.dismissProgressDialog();
            }
        });
    }
}
