/*
 * Edits the quantities of an existing patient purchase record and resubmits it. The record is
 * fetched twice by id from PharmaDb: mOrigRecord is only read, as the upper limit for each item's
 * quantity, while mToBeModifiedRecord's drug list becomes mData, which the inner adapter shows and
 * edits in place. A quantity edit recomputes that line as MRP times quantity less the master
 * discount percent, then recomputes every line and the bill total. Save checks discount and
 * round-off against the hospital's pharmacy limits, books the round-off on the first item and
 * sends the record to PharmaManager. On success the host activity is told through
 * PharmaModifyPresListener.
 */
package com.alvenix.admin.Pharmacy.prescription;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyPatientPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class PharmaModifyBill extends Fragment {
    private static final String TAG = "PatPrescFragment";
    /**
     * Bundle key for the record id passed from newInstance to onCreate.
     */
    private static final String STOCK_RECORD_ID = "record_Id";

    private PharmaModifyPresListener mCallback;
    private Hospital mLocHosp;

    private String mRecordId;
    private ListView PharmaMedicineList;
    private TextView billAmount;
    private TextView mPatientName;
    private Button mDrName;

    private PharmaMakePresAdapter mPharmaMakePresAdapter;

    /**
     * Used only for getDrugList().get(index).getPurchasedQty(), so the quantity cap stays whatever
     * was loaded when the view was built.
     */
    private PharmacyPatientPurchaseLedger mOrigRecord;
    /**
     * Its drug list is bound to mData in setData, so row edits change this record directly before
     * it is submitted.
     */
    private PharmacyPatientPurchaseLedger mToBeModifiedRecord;

    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Null until the adapter's setData runs, and set back to null after a successful save, so
     * getCount then returns 0 and the list empties.
     */
    private List<PharmacyPatientPurchaseLedger.PatDrugPurcahse> mData = null;
    private HashMap<String, String> mPurQtyHashMap = new HashMap<String, String>();

    private EditText masterDiscount;
    private EditText masterRoundOff;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement PharmaModifyPresListener, otherwise attaching fails
            // with a ClassCastException.
            mCallback = (PharmaModifyPresListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PharmaMakePresListener");
        }
    }

    public PharmaModifyBill() {
        // Required Empty Constructor
    }

    /**
     * Passes the id through fragment arguments, which Android restores when it recreates the
     * fragment with the empty constructor.
     */
    public static PharmaModifyBill newInstance(String recordId) {
        PharmaModifyBill fragment = new PharmaModifyBill();
        Bundle args = new Bundle();
        args.putString(STOCK_RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mRecordId stays null, and that null is what onCreateView then
            // looks up.
            mRecordId = getArguments().getString(STOCK_RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_make_pres, container, false);

        // Assumes the lookup returns at least one record; an empty list throws
        // IndexOutOfBoundsException from get(0).
        mOrigRecord = PharmaDb.getInstance().getPharmaPatPurListByRecordId(mRecordId).get(0);
        mToBeModifiedRecord = PharmaDb.getInstance().getPharmaPatPurListByRecordId(mRecordId).get(0);

        this.billAmount = (TextView) view.findViewById(R.id.billAmount);
        this.PharmaMedicineList = (ListView) view.findViewById(R.id.medlist);
        this.mPatientName = (TextView) view.findViewById(R.id.patName);
        this.mDrName = (Button) view.findViewById(R.id.docName);

        this.masterDiscount = (EditText) view.findViewById(R.id.discountVal);
        this.masterRoundOff = (EditText) view.findViewById(R.id.roundoffVal);

        mPatientName.setText("PATIENT: " + mOrigRecord.getPatName().toUpperCase());
        mDrName.setText(mOrigRecord.getDocName().toUpperCase());


        ImageButton addMeds = (ImageButton) view.findViewById(R.id.imgAdd);
        // The add button is hidden, so only items already on the record can be changed.
        addMeds.setVisibility(View.INVISIBLE);


        // Fall back to a default pharmacy config when the hospital has none.
        mLocHosp = LocalStorage.getInstance().getHospital();
        Hospital.PharmacyConfig pharmaconf = null;
        if (mLocHosp.getPharmaConfig() == null) {
            pharmaconf = new Hospital.PharmacyConfig();
            pharmaconf.setMaxDiscount(5);
            pharmaconf.setMaxRoundOff(5);
            // Storing the default back in LocalStorage means the save handler's getPharmaConfig()
            // calls have a config to read.
            mLocHosp.setPharmaConfig(pharmaconf);
            LocalStorage.getInstance().setHospital(mLocHosp);
        }


        final ImageButton imgSave = (ImageButton) view.findViewById(R.id.imgSave);
        imgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redraws the rows from mData before the checks below run.
                mPharmaMakePresAdapter.notifyDataSetChanged();

                if (mData == null || mData.size() == 0) {
                    Toast.makeText(getActivity(), "No Medicines selected ", Toast.LENGTH_LONG).show();
                    return;
                }

                final float maxDiscount = mLocHosp.getPharmaConfig().getMaxDiscount();
                final float maxRoundOff = mLocHosp.getPharmaConfig().getMaxRoundOff();
                float roundoff = 0;
                float discount = 0;

                // An empty or non-numeric field is caught and counts as 0, for both round-off and
                // discount.
                try {
                    roundoff = Float.parseFloat(masterRoundOff.getText().toString());
                } catch (NumberFormatException e) {

                }

                try {
                    discount = Float.parseFloat(masterDiscount.getText().toString());
                } catch (NumberFormatException e) {

                }

                // Discount is a percent and round-off an absolute amount; with the default limit
                // of 5, a discount of 7 shows the toast and aborts without saving.
                if (discount > maxDiscount) {
                    Toast.makeText(getActivity(), "Max Discount Allowed is " + maxDiscount + "%", Toast.LENGTH_LONG).show();
                    return;
                }
                if (roundoff > maxRoundOff) {
                    Toast.makeText(getActivity(), "Max RoundOff Allowed is " + maxRoundOff, Toast.LENGTH_LONG).show();
                    return;
                }

                final PharmacyPatientPurchaseLedger record = mToBeModifiedRecord;
                // The total is taken before the first item is adjusted, so the round-off is
                // subtracted once from the bill total and once from item 0, not twice from the
                // total. Example: item totals 100.6 and 50.2 with round-off 0.5 give 150 after
                // truncation, then 149.5, then 149.
                record.setTotalBillAmount(getTotalBill());
                // The round-off is booked against the first item.
                mData.get(0).setDiscount(mData.get(0).getDiscount() + roundoff);
                // Example: a first item with total 100.6, discount 5 and round-off 0.5 becomes
                // total 100.1, discount 5.5.
                mData.get(0).setTotalAmount(mData.get(0).getTotalAmount() - roundoff);
                record.setDrugList(mData);

                Utils.showProgressDialog(getActivity(), "Modifying PatPurchase", "Stock updation in progress");
                // Hiding the button stops repeat submits while the request is pending; it is shown
                // again only in the 9501 branch below.
                imgSave.setVisibility(View.INVISIBLE);

                PharmaManager.getInstance().modifyPatPurcEntry(record, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object obj) {
                        Utils.dismissProgressDialog();
                        mData = null;
                        billAmount.setText("");
                        mCallback.onPresModified();

                    }

                    @Override
                    public void onError(int errCode, String errorString) {
                        Utils.dismissProgressDialog();
                        // For code 9501 the button comes back so the user can retry after the
                        // stock message; for any other code it stays hidden and the server's error
                        // text is shown.
                        if (errCode == 9501) {
                            imgSave.setVisibility(View.VISIBLE);
                            AlertSimpleDialog.show(getActivity(), "Error",
                                    "\n" +
                                            "Some medicine actual available Qty is less than what is mentioned. " +
                                            "Refresh Stock and Try again. "
                            );
                        } else
                            AlertSimpleDialog.show(getActivity(), "Error", "" + errorString);
                    }
                });

            }
        });

        // Created after the save listener is set up but before any click can happen, so the
        // handler's mPharmaMakePresAdapter reference is set when it runs.
        mPharmaMakePresAdapter = new PharmaMakePresAdapter(getActivity());
        PharmaMedicineList.setAdapter(mPharmaMakePresAdapter);
        mPharmaMakePresAdapter.setData();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sums every line total, truncates toward zero, subtracts the round-off field (0 if
     * unparsable) and truncates again. Returns 0 when mData is null or empty, skipping the
     * round-off.
     */
    float getTotalBill() {
        if (mData == null || mData.size() == 0)
            return 0;

        float total = 0;
        for (PharmacyPatientPurchaseLedger.PatDrugPurcahse pat : mData) {
            total += pat.getTotalAmount();
        }

        // The cast drops the fraction, so 150.8 becomes 150 before the round-off is applied.
        total = (int) total;
        float roundoff = 0;
        try {
            roundoff = Float.parseFloat(masterRoundOff.getText().toString());
        } catch (NumberFormatException e) {
        }

        total -= roundoff;
        return (int) total;
    }


    /**
     * Binds each entry of mData to a row and turns quantity edits into new line totals and a new
     * bill total.
     */
    class PharmaMakePresAdapter extends BaseAdapter {
        private static final String TAG = "PharmaMakePresAdapter";
        private LayoutInflater inflater = null;
        private Activity activity;

        /**
         * These views are looked up again on every getView call, so they only ever point at the
         * row bound last.
         */
        private TextView medicineNameButton;
        private Button batchId;
        private TextView expiry;
        private TextView mrp;
        private TextView rp;
        private TextView gst;
        private TextView cgst;
        private TextView igst;
        private TextView sgst;
        private TextView cess;
        private TextView piecePrice;
        private EditText qty;
        TextView saleDisc;
        private TextView totalPrice;

        private PharmacyPatientPurchaseLedger.PatDrugPurcahse mDrugSelected;


        public PharmaMakePresAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            // Returns the position itself, not the drug entry.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }


        /**
         * Kept as the row's tag so a recycled row's quantity field and its current position travel
         * together.
         */
        class ViewHolder {
            EditText qty;
            int index;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final View vi;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.list_row_pharma_make_pres_view, parent, false);
                holder = new ViewHolder();
                qty = (EditText) vi.findViewById(R.id.qty);
                saleDisc = (TextView) vi.findViewById(R.id.saleDisc);
                holder.qty = qty;
                vi.setTag(holder);
            } else {
                vi = convertView;
                holder = (ViewHolder) vi.getTag();
            }

            // Updated on every bind, so the watcher reads vh.index and writes to the item now
            // shown rather than the one the view was first made for.
            holder.index = position;
            final ViewHolder vh = holder;

            medicineNameButton = (TextView) vi.findViewById(R.id.medicineNameButton);
            batchId = (Button) vi.findViewById(R.id.batchId);
            expiry = (TextView) vi.findViewById(R.id.expiry);
            mrp = (TextView) vi.findViewById(R.id.mrp);
            rp = (TextView) vi.findViewById(R.id.rp);
            gst = (TextView) vi.findViewById(R.id.gst);
            cgst = (TextView) vi.findViewById(R.id.cgst);
            igst = (TextView) vi.findViewById(R.id.igst);
            sgst = (TextView) vi.findViewById(R.id.sgst);
            cess = (TextView) vi.findViewById(R.id.cess);
            piecePrice = (TextView) vi.findViewById(R.id.piecePrice);
            totalPrice = (TextView) vi.findViewById(R.id.totalPrice);

            vi.findViewById(R.id.availableqty).setVisibility(View.GONE);
            vi.findViewById(R.id.totalAvailableqty).setVisibility(View.GONE);


            mDrugSelected = mData.get(position);

            medicineNameButton.setText(mDrugSelected.getMedicineName());
            batchId.setText(mDrugSelected.getBatchId());
            expiry.setText(Utils.sdfformat(sdf, mDrugSelected.getExpiryDate()));
            final float mrpval = mDrugSelected.getMRP();
            final float rpval = mDrugSelected.getRP();
            final float piecePriceval = mDrugSelected.getAmountPerPiece();

            mrp.setText("" + mrpval);
            rp.setText(String.format("%.2f", rpval));
            gst.setText("" + mDrugSelected.getGst());
            igst.setText("" + mDrugSelected.getIgst());
            cgst.setText("" + mDrugSelected.getCgst());
            sgst.setText("" + mDrugSelected.getSgst());
            cess.setText("" + mDrugSelected.getCess());
            piecePrice.setText(String.format("%.2f", mDrugSelected.getAmountPerPiece()));

            // A per-piece price above the MRP is shown in red.
            if (piecePriceval > mrpval) {
                piecePrice.setTextColor(Color.RED);
            } else
                piecePrice.setTextColor(Color.BLACK);

            holder.qty.setText("" + (int) mDrugSelected.getPurchasedQty());
            saleDisc.setText(String.format("%.2f", mDrugSelected.getDiscount()));
            totalPrice.setText(String.format("%.2f", mDrugSelected.getTotalAmount()));

            LogUtils.d("devlog444", "Position:" + position + " qty str:" + qty.getText() + "  per name: " + mDrugSelected.getMedicineName() + " From Struct:" + mDrugSelected.getPurchasedQty());
            holder.qty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Empty or non-numeric text counts as quantity 0.
                    float purchasedQty = 0;
                    try {
                        purchasedQty = Float.parseFloat(s.toString());
                    } catch (NumberFormatException e) {

                    }

                    // Read the Original Purchased Qty and Restore if it exceeds.
                    float origQty = mOrigRecord.getDrugList().get(vh.index).getPurchasedQty();
                    LogUtils.d("Devlogx", "Orign Qty :" + origQty);
                    // Example: original quantity 10 and typed 12 shows the toast, stores 10 and
                    // writes "10" back into the field. That setText runs the watcher again, which
                    // now finds 10 within the limit and takes the normal path.
                    if (purchasedQty > origQty) {
                        Toast.makeText(getActivity(), " Qty " + purchasedQty + " exceeds Original qty "
                                + origQty, Toast.LENGTH_SHORT).show();
                        mData.get(vh.index).setPurchasedQty(origQty);
                        String str = String.format("%.0f", origQty);
                        vh.qty.setText(str);
                        return;
                    }


                    // Only a quantity within the original one is stored, and then totals are
                    // recomputed.
                    mData.get(vh.index).setPurchasedQty(purchasedQty);
                    LogUtils.d("devlog8", "Position:" + position + " VH:" + vh.index +
                            " Qty:" + purchasedQty + "  per name: " + mData.get(vh.index).getMedicineName()
                            + " From Struct:" + mData.get(vh.index).getPurchasedQty());
                    updateTotalAmount(vh.index);
                }
            });

            vi.findViewById(R.id.delete).setVisibility(View.INVISIBLE);

            ImageButton imgBtn = (ImageButton) vi.findViewById(R.id.imgRefresh);
            // Recomputes the bill total from the current line totals and redraws all rows.
            imgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    billAmount.setText("TOTAL :  " + getTotalBill());
                    notifyDataSetChanged();
                }
            });

            return vi;
        }

        /**
         * Applies the master discount to the edited row, then updatePurchaseBill reapplies it to
         * every row and refreshes the total.
         */
        void updateTotalAmount(int position) {
            float discount = 0;
            try {
                discount = Float.parseFloat(masterDiscount.getText().toString());
            } catch (NumberFormatException e) {
            }

            applyDiscount(position, discount);
            updatePurchaseBill();
        }


        void updatePurchaseBill() {
            applyDiscountToAll();
            billAmount.setText("TOTAL :  " + getTotalBill());
        }


        /**
         * Re-reads the master discount each time, so every line uses the field's current value;
         * unparsable text means 0 percent.
         */
        void applyDiscountToAll() {
            float discount = 0;
            try {
                discount = Float.parseFloat(masterDiscount.getText().toString());
            } catch (NumberFormatException e) {
            }

            for (int i = 0; i < mData.size(); i++)
                applyDiscount(i, discount);
        }


        /**
         * The line price comes from MRP times quantity, not from the per-piece price. Example: MRP
         * 20, quantity 5 and 5 percent give a base of 100, discount 5 and line total 95. Both
         * fields are overwritten, replacing any earlier discount on that line.
         */
        void applyDiscount(int position, float percent) {

            float total = mData.get(position).getMRP() * mData.get(position).getPurchasedQty();
            float disc = percent * total / 100;
            mData.get(position).setTotalAmount(total - disc);
            mData.get(position).setDiscount(disc);
        }


        /**
         * mData is bound only while it is null, so later calls keep the current edits and just
         * redraw.
         */
        public void setData() {
            if (mData == null) {
                mData = mToBeModifiedRecord.getDrugList();
            }

            notifyDataSetChanged();
        }

    }

    /**
     * Implemented by the host activity, which is called once the modified record has been
     * accepted.
     */
    public interface PharmaModifyPresListener {
        void onPresModified();
    }
}
