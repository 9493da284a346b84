/*
 * Edits the line items and remarks of one stored ledger transaction and writes it back through
 * LedgerManager. newInstance puts the record id in the arguments, onCreate reads it, and
 * onCreateView loads the LedgerTxn from LedgerDb before the adapter takes its item list into
 * mData, so that order must hold. Rows are edited in place in mData: category and description
 * through input dialogs, amounts through an EditText committed only when it loses focus, which is
 * why save and refresh move focus to the remarks field first. Saving pushes mData and the remarks
 * back into the loaded transaction and tells the host on success.
 */
package com.alvenix.admin.Ledger;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.admin.AlertInputDialogGeneral;
import com.alvenix.admin.Ledger.data.LedgerManager;
import com.alvenix.admin.Ledger.data.LedgerTxn;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class modifyTxnFragment extends Fragment {
    private static final String STOCK_RECORD_ID = "record_Id";

    private static final int POPUP_CATEGORY_NAME = 1;
    private static final int POPUP_SUPPLIER_NAME = 2;
    private static final int POPUP_DETAILS_NAME = 2;

    private static final int POPUP_ADD_FROM_HISTORY = 3;

    /**
     * Rows edited by the adapter; saveTxn and the delete button write it back into mTxnLedger with
     * setTxn.
     */
    private List<LedgerTxn.Txn> mData;
    private int mTxnType;
    private ledgerListAdapter mLedgerAdapter;
    private OnTxnModifiedListener mCallback;
    private ListView ledgerList;

    private LedgerTxn mTxnLedger;
    private TextView totalBill;
    private EditText mRemarks;
    /**
     * Reassigned on every getView call, so these hold the buttons of whichever row was bound last,
     * not of any particular row.
     */
    private Button txCategoryButton, txDetails;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

    private String mRecordId;
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .create();

    public interface OnTxnModifiedListener {
        public void OnTxnModified();
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnTxnModifiedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTxnModifiedListener");
        }
    }


    public static modifyTxnFragment newInstance(String recordId) {
        modifyTxnFragment fragment = new modifyTxnFragment();
        Bundle args = new Bundle();
        args.putString(STOCK_RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    public modifyTxnFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordId = getArguments().getString(STOCK_RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_add_ledger, container, false);
        // Must run before the adapter's setData and the remarks and date setup below, all of which
        // read mTxnLedger.
        mTxnLedger = LedgerDb.getInstance().getLedgerTxnByRecordId(mRecordId);
        ledgerList = (ListView) view.findViewById(R.id.ledgerlist);
        mLedgerAdapter = new ledgerListAdapter(getActivity());
        ledgerList.setAdapter(mLedgerAdapter);
        mLedgerAdapter.setData();
        mLedgerAdapter.notifyDataSetChanged();

        totalBill = (TextView) view.findViewById(R.id.totalBill);
        mRemarks = (EditText) view.findViewById(R.id.remarks);
        mRemarks.setText(mTxnLedger.getTxRemarks());
        RadioGroup radioButtonGroup = (RadioGroup) view.findViewById(R.id.txnType);
        // The type selector and the load and add buttons are hidden, so this screen can change
        // items, amounts and remarks and delete rows, but not change the type or add rows.
        radioButtonGroup.setVisibility(View.INVISIBLE);

        ImageButton save = (ImageButton)view.findViewById(R.id.save);
        ImageButton load = (ImageButton)view.findViewById(R.id.load);
        load.setVisibility(View.INVISIBLE);
        Button dateString = (Button)view.findViewById(R.id.date);
        dateString.setText(Utils.sdfformat(sdf,mTxnLedger.getTxDate()));

        save.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Totals are recomputed and the list redrawn before saveTxn, which itself moves
                // focus to commit any amount still being typed.
                updateTotalBill();
                mRemarks.requestFocus();
                mLedgerAdapter.notifyDataSetChanged();
                saveTxn();
            }
        });

        ImageButton add = (ImageButton)view.findViewById(R.id.add);
        add.setVisibility(View.INVISIBLE);

        ImageButton refresh = (ImageButton)view.findViewById(R.id.refresh);
        refresh.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving focus first fires the amount field's focus-loss listener, so the value
                // being typed is in mData before the total is summed.
                mRemarks.requestFocus();
                updateTotalBill();
                mLedgerAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    void updateTotalBill() {
        // Sums the item amounts as floats and shows two decimals, e.g. 12.5 and 7.25 give 19.75;
        // with no list yet the label keeps its old text.
        if (mData == null) return;
        float totalMrp = 0;
        for (LedgerTxn.Txn obj : mData) {
            totalMrp += obj.getTxAmount();
        }
        totalBill.setText(String.format("%.2f", totalMrp));
    }

    void saveTxn() {
        // Focus moves before mData is copied so an amount still in its EditText is parsed into its
        // row first.
        mRemarks.requestFocus();
        mTxnLedger.setTxn(mData);
        mTxnLedger.setTxRemarks(mRemarks.getText().toString());
        Utils.showProgressDialog(getActivity(), "Adding Transaction", "Updation in progress");
        // On success the host is told the transaction changed; on error the progress dialog
        // closes and the message is shown, and the edits stay in mTxnLedger.
        LedgerManager.getInstance().addNewTxn(mTxnLedger, 1, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                mLedgerAdapter.notifyDataSetChanged();
                mCallback.OnTxnModified();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {

    }

    /**
     * Binds each item of mData to a row with category and description buttons, an amount field and
     * a delete button; every click and focus listener is attached anew on each bind and captures
     * that bind's position.
     */
    class ledgerListAdapter extends BaseAdapter {
        private static final String TAG = "IPServiceListAdapter";

        private LayoutInflater inflater = null;
        private Activity activity;

        public ledgerListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (mData != null) ? mData.size() : 0;
        }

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
            // The holder caches only the amount field; the buttons are looked up on each bind.
            ViewHolder vh;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.list_ledger, parent, false);
                vh = new ViewHolder();
                LogUtils.d("Debug44", " Creating view holder:" + position);
                vh.vhamount = (EditText)vi.findViewById(R.id.txAmount);
                vi.setTag(vh);
            } else {
                vh = (ledgerListAdapter.ViewHolder) vi.getTag();
            }
            vh.index = position;
            txCategoryButton = (Button) vi.findViewById(R.id.txCategoryButton);
            txCategoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertInputDialogGeneral.show(getActivity(), "Need to Change the Category name?", new AlertInputDialogGeneral.OnInputListener() {
                        @Override
                        public void onItemInput(String text) {
                            // Input is trimmed and upper-cased before storing, so " rent " becomes
                            // "RENT", and the redraw shows it on the button.
                            mData.get(position).setTxCategory(text.trim().toUpperCase());
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            String txn = mData.get(position).getTxCategory();
            // A null or empty category shows the prompt text CLICK instead of a blank button; the
            // item itself keeps its empty value.
            if( txn == null || txn.isEmpty()) txn = "CLICK";
            txCategoryButton.setText(txn);
            // Details string
            txDetails = (Button) vi.findViewById(R.id.txDetails);
            txDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertInputDialogGeneral.show(getActivity(), "Need to Change the description?", new AlertInputDialogGeneral.OnInputListener() {
                        @Override
                        public void onItemInput(String text) {
                            mData.get(position).setTxDetails(text.trim().toUpperCase());
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            String txn1 = mData.get(position).getTxDetails();
            if (txn1 == null || txn1.isEmpty()) txn1 = "CLICK";
            txDetails.setText(txn1);
            float txAmount = mData.get(position).getTxAmount();
            // A zero amount shows an empty field so the user types into a blank, while other
            // values use Locale.US with two decimals, e.g. 3.5 shows as 3.50 whatever the device
            // locale.
            String amount = txAmount == 0 ? "" : String.format(Locale.US, "%.2f", txAmount);
            vh.vhamount.setText(amount);
            // Setting the listener on each bind replaces the one from the row's previous position,
            // so a recycled field writes into the item it now shows.
            vh.vhamount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) {
                        float txAmount = 0;
                        try {
                            // Empty or unparsable text leaves the amount at 0, which the next bind
                            // shows as an empty field again.
                            txAmount = Float.parseFloat(vh.vhamount.getText().toString());
                        } catch (NumberFormatException e) {
                        }
                        mData.get(position).setTxAmount(txAmount);
                    }
                }
            });

            ImageButton delete = (ImageButton) vi.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing shifts later items down by one, so the full redraw that follows is
                    // needed to rebind the remaining rows with their new positions.
                    mData.remove(position);
                    mTxnLedger.setTxn(mData);
                    notifyDataSetChanged();
                }
            });
            return vi;
        }

        class ViewHolder {
            int index;
            EditText vhamount;
        }
        /**
         * Requires mTxnLedger to be loaded; a null item list becomes an empty list so later setTxn
         * and remove calls have a list to work on.
         */
        public void setData() {
            mData = mTxnLedger.getTxn();
            if (mData == null) mData = new ArrayList<LedgerTxn.Txn>();
            notifyDataSetChanged();
        }
    }
}
