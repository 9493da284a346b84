/*
 * Builds a pharmacy bill for one patient appointment inside a fragment. Prescribed drugs from the
 * appointment become cart rows, each tied to a stock batch read from PharmaDb. The user edits
 * quantities, swaps batches, deletes rows and adds medicines through search dialogs. The cart
 * lives in mData, which the fragment and its inner adapter share, and each quantity change
 * recomputes row totals and the bill total in billAmount. Saving checks discount, round-off and
 * per-batch stock, writes a purchase ledger through PharmaManager, then offers printing and
 * notifies the host activity through PharmaMakePresListener.
 */
package com.alvenix.admin.Pharmacy.prescription;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.Pharmacy.data.PharmaAvailableStock;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmaPrintBuilder;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.data.PharmacyPatientPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DrugDetails;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.PatientAppointment;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class PharmaMakeBill extends Fragment {
    private static final String TAG = "PatPrescFragment";
    private Hospital.Staff mDoctor;
    private Calendar mPurchaseDate;
    /**
     * Formats expiry dates for the batch choices in the search dialog and for the expiry column of
     * each row.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Search-type codes passed to selectSearchSpinner, SearchDialog and getDataForSearchSpinner.
     * Each value picks one branch in OnItemSelected and one case in the switch.
     */
    private final int ADD_MEDICINE = 0;
    private final int CHOOSE_BY_BATCH_ID = 1;
    private final int CHOOSE_BALANCE_FROM_NEW_BATCH_ID = 2;
    private static final int POPUP_DOC_NAME = 3;
    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String PAT_APPO = "pat_appo";
    /**
     * Total purchased quantity per batch key, stored as a string. It is rebuilt by
     * refreshPurchaseMap and read by getPurchaseQty. The key joins ledger tx id, medicine record
     * id, batch id and name with no separator.
     */
    private HashMap<String, String> mPurQtyHashMap = new HashMap<>();
    /**
     * Cart rows. Null means the cart has not been built yet, and setData only rebuilds it in that
     * case. The adapter shows zero rows while it is null.
     */
    private List<PharmacyPatientPurchaseLedger.PatDrugPurcahse> mData;
    private TextView billAmount;
    private Hospital mLocHosp;
    private float previosDicountVal = -1;
    private PharmaMakePresListener mCallback;
    private EditText masterDiscount;
    private EditText masterRoundOff;
    private ListView PharmaMedicineList;
    private PharmaMakePresAdapter mPharmaMakePresAdapter;
    private ImageButton mSaveButton;
    private Button mDrName;
    private PatientAppointment mAppo;
    private TextView mPatientName;

    // Callback interface
    public interface PharmaMakePresListener {
        public void onPresGenerated();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (PharmaMakePresListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PharmaMakePresListener");
        }
    }


    /**
     * The appointment goes into the arguments bundle under the same key that onCreate reads, so it
     * is restored with the fragment.
     */
    public static PharmaMakeBill newInstance(PatientAppointment appo) {
        PharmaMakeBill fragment = new PharmaMakeBill();
        Bundle args = new Bundle();
        args.putParcelable("pat_appo", appo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAppo = getArguments().getParcelable(PAT_APPO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View PatPresFragment = inflater.inflate(R.layout.fragment_pharma_make_pres, container, false);

        billAmount = (TextView) PatPresFragment.findViewById(R.id.billAmount);
        PharmaMedicineList = (ListView) PatPresFragment.findViewById(R.id.medlist);
        mPatientName = (TextView) PatPresFragment.findViewById(R.id.patName);
        mDrName = (Button) PatPresFragment.findViewById(R.id.docName);
        mLocHosp = LocalStorage.getInstance().getHospital();
        // When the hospital has no pharmacy config, a default allowing 5 for both discount and
        // round-off is created and saved back to LocalStorage. The save handler depends on these
        // limits.
        if (mLocHosp.getPharmaConfig() == null) {
            Hospital.PharmacyConfig pharmacyConfig = new Hospital.PharmacyConfig();
            pharmacyConfig.setMaxDiscount(5);
            pharmacyConfig.setMaxRoundOff(5);
            mLocHosp.setPharmaConfig(pharmacyConfig);
            LocalStorage.getInstance().setHospital(mLocHosp);
        }
        mDrName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSearchSpinner("Select Doctor", POPUP_DOC_NAME, 0, 0);
            }
        });
        masterDiscount = (EditText) PatPresFragment.findViewById(R.id.discountVal);
        masterRoundOff = (EditText) PatPresFragment.findViewById(R.id.roundoffVal);
        mPatientName.setText("PATIENT: " + mAppo.getPatName().toUpperCase());
        // Without an appointment, the first doctor returned for an empty search becomes the
        // default. Otherwise a Staff is built from the appointment's doctor name and id, and the
        // doctor dialog may replace it later.
        if (mAppo == null) {
            List<Hospital.Staff> allDoctors = PatientDb.getInstance().getDoctors("");
            mDoctor = allDoctors.get(0);
        } else {
            mDoctor = new Hospital.Staff();
            mDoctor.setStaffName(mAppo.getDocName());
            mDoctor.setStaffId(mAppo.getDocId());
        }
        mDrName.setText(mDoctor.getStaffName().toUpperCase());

        ImageButton addButton = PatPresFragment.findViewById(R.id.imgAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSearchSpinner("Select Medicine", ADD_MEDICINE, 0, 0);

            }
        });

        // When the appointment's doctor name is "PHARMA_RETURN", the patient and doctor info panel
        // is hidden.
        if (mAppo.getDocName().equals("PHARMA_RETURN")) {
            PatPresFragment.findViewById(R.id.patDrInfo).setVisibility(View.GONE);

        }
        // Taken when the view is created. The ledger uses this time as its purchase date on save.
        mPurchaseDate = Calendar.getInstance();

        mSaveButton = PatPresFragment.findViewById(R.id.imgSave);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshes the list first so the rows show current model values before validation
                // starts.
                mPharmaMakePresAdapter.notifyDataSetChanged();
                float maxDiscountAllowed = mLocHosp.getPharmaConfig().getMaxDiscount();
                float maxRoundOffAllowed = mLocHosp.getPharmaConfig().getMaxRoundOff();

                float roundOff = 0;

                // An empty or non-numeric field is treated as 0, so leaving round-off or discount
                // blank is allowed. The discount is a percent (see applyDiscount), while the
                // round-off is an absolute amount taken off the bill.
                try {
                    roundOff = Float.parseFloat(masterRoundOff.getText().toString());
                } catch (NumberFormatException ex) {
                }
                float discountAmount = 0;
                try {
                    discountAmount = Float.parseFloat(masterDiscount.getText().toString());
                } catch (NumberFormatException ex) {
                }
                // Each check returns early with a toast and sends nothing. The order is: discount
                // limit, round-off limit, empty cart, zero quantity, per-row availability, then
                // per-batch totals.
                if (discountAmount > maxDiscountAllowed) {
                    Toast.makeText(getActivity(), "Max Discount Allowed is " + maxDiscountAllowed + "%", Toast.LENGTH_LONG).show();
                    return;
                }
                if (roundOff > maxRoundOffAllowed) {
                    Toast.makeText(getActivity(), "Max RoundOff Allowed is " + maxRoundOffAllowed, Toast.LENGTH_LONG).show();
                    return;
                }
                if (mData == null || mData.size() == 0) {
                    Toast.makeText(getActivity(), "No Medicines selected ", Toast.LENGTH_LONG).show();
                    return;
                }

                //Check if qty is Valid
                for (PharmacyPatientPurchaseLedger.PatDrugPurcahse medicineToSave : mData) {

                    if (medicineToSave.getPurchasedQty() == 0) {
                        Toast.makeText(getActivity(), "Enter purchase qty for " + medicineToSave.getMedicineName(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                //Before Updating Qty Available from stock. check if Available qty/purchased qty is valid
                if (!CheckAVailability()) {
                    //Avalability cannot be met.
                    return;
                }
                //Before Creating Document. Check if Purchased qty exceeds available qty per batch
                refreshPurchaseMap();
                // Several rows can point at the same batch, for example after a balance split. If
                // two rows share a key with quantities 3 and 2, the summed 5.0 is compared with
                // that batch's available quantity.
                for (PharmacyPatientPurchaseLedger.PatDrugPurcahse medicineToSave : mData) {
                    float avaliableQtyPerBatch = medicineToSave.getAqty();
                    float totalPurchasedQty = getPurchaseQty(medicineToSave);
                    if (totalPurchasedQty > avaliableQtyPerBatch) {
                        Toast.makeText(getActivity(), "Medicine " + medicineToSave.getMedicineName() + " Purchased Qty: " + totalPurchasedQty + " exceeds available qty " + avaliableQtyPerBatch + "per batch", Toast.LENGTH_LONG).show();
                        LogUtils.d("Dev888", mPurQtyHashMap.keySet().toString());
                        return;
                    }
                }


                //apply discount on complete bill
                applyDiscountToAll();
                // getTotalBill already subtracts the round-off and rounds to a whole number. The
                // lines after it also fold the round-off into the first row, adding it to that
                // row's discount and removing it from that row's total, so the rows carry the same
                // reduction.
                float totalBillAmount = getTotalBill();
                billAmount.setText("TOTAL :  " + String.format("%.2f", totalBillAmount));
                mData.get(0).setDiscount(mData.get(0).getDiscount() + roundOff);
                mData.get(0).setTotalAmount(mData.get(0).getTotalAmount() - roundOff);

                // Ledger sent to the server. It holds appointment, patient, doctor, the cart rows
                // themselves, the purchase date and the rounded total.
                final PharmacyPatientPurchaseLedger stockPat = new PharmacyPatientPurchaseLedger();
                stockPat.setAppoId(mAppo.getId());
                stockPat.setPatId(mAppo.getPatId());
                stockPat.setPatName(mAppo.getPatName());
                stockPat.setDocId(mDoctor.getStaffId());
                stockPat.setDocName(mDoctor.getStaffName());
                stockPat.setDrugList(mData);
                stockPat.setPurchaseDate(mPurchaseDate.getTime());
                stockPat.setTotalBillAmount(totalBillAmount);


                Utils.showProgressDialog(getActivity(), "Adding PatPurchase", "Stock updation in progress");
                // Hiding the save button blocks a second submission while the request runs. Only
                // the 9501 branch makes it visible again.
                mSaveButton.setVisibility(View.INVISIBLE);
                PharmaManager.getInstance().addNewPatPurcEntry(stockPat, new IAsyncResponse() {

                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        // On success the cart is dropped and the total cleared before the print
                        // prompt. The host is notified from the prompt's buttons.
                        mData = null;
                        billAmount.setText("");
                        PrintOption(stockPat);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Utils.dismissProgressDialog();
                        // Code 9500 clears the cart and notifies the host as success does, but
                        // skips printing. Code 9501 keeps the cart and shows the save button again
                        // so the user can refresh stock and retry. Any other code only shows the
                        // message, and the save button stays hidden.
                        if (errorCode == 9500) {
                            AlertSimpleDialog.show(getActivity(), "Error", "" + errorMsg);
                            mData = null;
                            billAmount.setText("");
                            mCallback.onPresGenerated();
                        } else if (errorCode == 9501) {
                            mSaveButton.setVisibility(View.VISIBLE);
                            AlertSimpleDialog.show(getActivity(), "Error", "\nSome medicine actual available Qty is less than what is mentioned. " +
                                    "Refresh Stock and Try again. ");
                        } else {
                            AlertSimpleDialog.show(getActivity(), "Error", "" + errorMsg);
                        }
                    }
                });
            }
        });

        // The adapter is built and filled last, after every view and listener above is in place.
        // setData may call addMedicine, which reads mAppo.
        mPharmaMakePresAdapter = new PharmaMakePresAdapter(getActivity());

        PharmaMedicineList.setAdapter(mPharmaMakePresAdapter);
        mPharmaMakePresAdapter.setData();
        return PatPresFragment;
    }

    /**
     * Builds the bill HTML from the ledger and prints only when the builder returns non-null text.
     */
    void printbill(PharmacyPatientPurchaseLedger stockpat) {

        HTMLPrinter htmlPrinter = new HTMLPrinter(getActivity());
        PharmaPrintBuilder pharmaPrintBuilder = new PharmaPrintBuilder();

        String htmlContainerText = pharmaPrintBuilder.makeHTML(stockpat, getContext());
        if (htmlContainerText != null)
            htmlPrinter.print(htmlContainerText);
    }

    /**
     * Both buttons end by calling onPresGenerated, so the host is told once whether or not the
     * user prints.
     */
    void PrintOption(final PharmacyPatientPurchaseLedger stockpat) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Prescription Bill");
        builder.setMessage("Bill Generated. Amount is " + stockpat.getTotalBillAmount() + "\nDo you want to Print Receipt?");
        builder.setPositiveButton("PRINT ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                printbill(stockpat);
                mCallback.onPresGenerated();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mCallback.onPresGenerated();
            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Button colours are set after show() because AlertDialog returns its buttons only once
        // the dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);

    }

    /**
     * Stops at the first row whose purchased quantity exceeds its batch's available quantity. That
     * row is capped at the batch quantity, and a batch dialog opens for the balance with the row
     * index as the insert position. Example: purchased 10, available 6 gives a balance of 4, and
     * the row becomes 6. Returns true only when no row exceeds its batch.
     */
    boolean CheckAVailability() {
        int cnt = 0;
        for (PharmacyPatientPurchaseLedger.PatDrugPurcahse purcahse : mData) {
            if (purcahse.getPurchasedQty() > purcahse.getAqty()) {
                float balance = purcahse.getPurchasedQty() - purcahse.getAqty();
                purcahse.setPurchasedQty(purcahse.getAqty());
                selectSearchSpinner("Limit Exeeds. Select balance:" + balance + " from other Batch", CHOOSE_BALANCE_FROM_NEW_BATCH_ID, cnt, balance);
                return false;
            }
            cnt++;
        }
        return true;
    }

    /**
     * Reapplies the current discount to every row and redraws the total. The total here is not
     * formatted to two decimals, unlike on save.
     */
    void updatePurchaseBill() {
        applyDiscountToAll();
        billAmount.setText("TOTAL :  " + getTotalBill());
    }

    /**
     * Reads the sum built by refreshPurchaseMap, so that method must run first. A key with no
     * entry gives 0.
     */
    float getPurchaseQty(PharmacyPatientPurchaseLedger.PatDrugPurcahse medicineToSave) {
        String key = medicineToSave.getPurLedgeTxId() + medicineToSave.getMedicine_recordId() + medicineToSave.getBatchId() + medicineToSave.getMedicineName();
        String qtyInString = mPurQtyHashMap.get(key);
        if (qtyInString == null) {
            return 0;
        }
        return Float.parseFloat(qtyInString);
    }

    /**
     * An index of -1 appends. Any other index inserts before the existing row there, shifting
     * later rows down.
     */
    void addTocart(int index, PharmacyPatientPurchaseLedger.PatDrugPurcahse drug) {

        if (index != -1) {
            mData.add(index, drug);
        } else {
            mData.add(drug);
        }
    }

    /**
     * Groups rows by the same key as getPurchaseQty and stores the running sum as a string. A key
     * already present is summed with the new row's quantity and replaced.
     */
    void refreshPurchaseMap() {
        if (mData == null || mData.size() == 0) {
            return;
        }

        mPurQtyHashMap.clear();
        for (PharmacyPatientPurchaseLedger.PatDrugPurcahse medicineToSave : mData) {

            String key = medicineToSave.getPurLedgeTxId() + medicineToSave.getMedicine_recordId() + medicineToSave.getBatchId() + medicineToSave.getMedicineName();
            float purchedQty = medicineToSave.getPurchasedQty();
            String existingTotalQtyIs = mPurQtyHashMap.get(key);
            String newTotalQty = "" + purchedQty;
            if (existingTotalQtyIs != null) {
                newTotalQty = "" + (Float.parseFloat(existingTotalQtyIs) + purchedQty);
                mPurQtyHashMap.remove(key);
                LogUtils.d("Dev888", " Removed:" + key);
            }
            mPurQtyHashMap.put(key, newTotalQty);
            LogUtils.d("Dev888", " Added:" + key + " Qty:" + newTotalQty);
        }
    }

    void removeFromCart(int index) {
        mData.remove(index);
        updatePurchaseBill();
    }

    /**
     * Replaces the appointment, but setData rebuilds rows only while mData is null. To load the
     * new appointment's prescription, reset() must be called first.
     */
    public void refresh(PatientAppointment patAppo) {
        mAppo = patAppo;
        if (mPharmaMakePresAdapter != null) {
            mPharmaMakePresAdapter.setData();
        }
    }

    /**
     * Refreshes each row's per-batch available quantity from PharmaDb. It matches the row's
     * availBatchId against stock ids among up to 100 results for that name. A row whose batch is
     * not found keeps its old value.
     */
    public void updateAvailableQtyPerBatch() {
        LogUtils.d("Dev555", "updateAvailableQtyPerBatch Called");
        if (mData == null) return;
        for (PharmacyPatientPurchaseLedger.PatDrugPurcahse medicine : mData) {
            List<PharmaAvailableStock> medicinesAvail = PharmaDb.getInstance()
                    .getPharmaAvailable(medicine.getMedicineName().toUpperCase(), 100, true);
            for (PharmaAvailableStock medicineInStock : medicinesAvail) {
                if (medicineInStock.get_id().equals(medicine.getAvailBatchId())) {
                    medicine.setAqty(medicineInStock.getAqty());
                    break;
                }
            }
        }
        mPharmaMakePresAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the cart so the next setData rebuilds it from the appointment's prescription.
     */
    public void reset() {
        mData = null;
    }

    public PharmaMakeBill() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    //type:0, medicine | type 1. new BatchId | type 2.balance | type 3. doctor
    public void selectSearchSpinner(String title, final int SearchType, final int index, final float balanceQty) {

        SearchDialog.OnSearchListener listener = new SearchDialog.OnSearchListener() {

            @Override
            public void OnItemSelected(SearchDialog.SpinnerData selectedData) {

                if (SearchType == ADD_MEDICINE) {
                    addMedicine(selectedData.getName());
                } else if (SearchType == CHOOSE_BY_BATCH_ID) {
                    //Choose Given batch ID for that medicine.
                    chooseBatchId(selectedData, index);

                } else if (SearchType == CHOOSE_BALANCE_FROM_NEW_BATCH_ID) {
                    //Add other batch medicine with balanceQty
                    addBalanceMedicine(selectedData, index, balanceQty);
                }
                // The doctor choice is checked separately from the cart branches above. It updates
                // mDoctor in place, and the save handler reads that object.
                if (SearchType == POPUP_DOC_NAME) {
                    mDoctor.setStaffId(selectedData.getId());
                    mDoctor.setStaffName(selectedData.getName());
                    mDrName.setText(selectedData.getName());
                }

                // Runs after every choice, including the doctor choice, so cart changes made by
                // the branches above appear in the list.
                mPharmaMakePresAdapter.notifyDataSetChanged();
            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String searchStr, int searchType) {
                return getDataForSearchSpinner(searchStr, searchType, index);
            }

            @Override
            public void onSearchRefresh() {
            }

            @Override
            public void onCancelled() {
            }
        };

        int count = SearchDialog.datasize(SearchType, listener);
        if (count > 0)
            SearchDialog.show(getActivity(), title, SearchType, listener);
        else
            AlertSimpleDialog.show(getActivity(), "NO NEW ITEMS FOUND", "LIST IS EMPTY");
    }

    /**
     * Formats the date in the device's default time zone, then parses that text as UTC. The
     * wall-clock fields are kept and the instant shifts by the zone offset. For example, 10:00 in
     * a UTC+5:30 zone becomes 10:00 UTC. A parse failure is printed and gives null, as does a null
     * input.
     */
    Date getLocalFormattedTime(Date utcTime) {
        if (utcTime != null) {
            SimpleDateFormat sdfLocalTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String dateStr = sdfLocalTime.format(utcTime);
            sdfLocalTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                date = sdfLocalTime.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }
        return null;
    }

    /**
     * Copies one stock batch into a cart row. Per-piece price is RP plus all tax percentages: RP
     * 100 with sgst 6 and cgst 6 gives (12/100 + 1) * 100 = 112. Purchased quantity is not set
     * here.
     */
    public void fillDetails(PharmacyPatientPurchaseLedger.PatDrugPurcahse drug, PharmaAvailableStock medicineAvail, int totalQtyAvail) {

        float mrp = medicineAvail.getMRP();
        float rp = medicineAvail.getRP();
        float igst = medicineAvail.getIgst();
        float sgst = medicineAvail.getSgst();
        float cgst = medicineAvail.getCgst();
        float cess = medicineAvail.getCess();


        float amountPerPiece = (((igst + sgst + cgst + cess) / 100) + 1) * rp;


        drug.setMedicineId(medicineAvail.getMedicineId());

        // The trimmed name is stored on the row and also used to look up the rack position, which
        // is left unset when no PharmacyMedicine matches.
        String med_name_temp = medicineAvail.getMedicineName();
        if (med_name_temp != null) {
            med_name_temp = med_name_temp.trim();
        }
        drug.setMedicineName(med_name_temp);

        drug.setManuf(medicineAvail.getManuf());
        drug.setBatchId(medicineAvail.getBatchId());
        drug.setExpiryDate(getLocalFormattedTime(medicineAvail.getExpiryDate()));
        drug.setAqty(medicineAvail.getAqty());
        drug.setTotalAvailableQty(totalQtyAvail);
        // This stock-record id, not the batch id, is what checkAlreadyPresent and
        // updateAvailableQtyPerBatch match on.
        drug.setAvailBatchId(medicineAvail.get_id());//Id of this medicine avalailable

        PharmacyMedicine placeInfo = PharmaDb.getInstance().getPharmaMedicine(med_name_temp);
        if (placeInfo != null) {
            drug.setRackPosition(placeInfo.getRack());
        }
        // When the appointment id is "PHARMA_RETURN", MRP, RP and per-piece price are all RP less
        // its GST percent, and every tax field is zeroed. Example: RP 100 with GST 12 gives 100 *
        // 0.88 = 88.
        if (mAppo.getId().equals("PHARMA_RETURN")) {
            float rp_less_gst = medicineAvail.getRP() * (1 - (medicineAvail.getGst() / 100));
            drug.setMRP(rp_less_gst);
            drug.setRP(rp_less_gst);
            drug.setGst(0);
            drug.setIgst(0);
            drug.setCgst(0);
            drug.setSgst(0);
            drug.setCess(0);
            drug.setAmountPerPiece(rp_less_gst);

        } else {
            drug.setMRP(mrp);
            drug.setRP(rp);
            drug.setGst(medicineAvail.getGst());
            drug.setIgst(igst);
            drug.setCgst(cgst);
            drug.setSgst(sgst);
            drug.setCess(cess);
            drug.setAmountPerPiece(amountPerPiece);
        }
    }

    /**
     * A stock record counts as present when any cart row holds its id as availBatchId. Callers use
     * this to stop the same batch being added twice.
     */
    boolean checkAlreadyPresent(String availableMedicineId) {
        for (PharmacyPatientPurchaseLedger.PatDrugPurcahse purcahse : mData) {
            if (purcahse.getAvailBatchId().equals(availableMedicineId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Batch choices carry the whole stock record serialized to JSON as their id. chooseBatchId and
     * addBalanceMedicine parse it back with the same date format, so both sides must keep that
     * format in step.
     */
    List<SearchDialog.SpinnerData> getDataForSearchSpinner(String searchStr, int SearchType, int index) {

        List<SearchDialog.SpinnerData> resList = new ArrayList<SearchDialog.SpinnerData>();
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Gson gson = gsonb.create();


        List<Hospital.Staff> staffnames = null;


        switch (SearchType) {

            case ADD_MEDICINE:
                // Medicine search returns at most 20 names, and these choices carry no id.
                List<String> medicineList = PharmaDb.getInstance().getPharmaAvailableMedName(searchStr, 20, false);

                for (String medicineName : medicineList) {
                    SearchDialog.SpinnerData spinnerData = new SearchDialog.SpinnerData();
                    spinnerData.setName(medicineName);
                    spinnerData.setId(null);
                    resList.add(spinnerData);
                }

                break;
            case CHOOSE_BY_BATCH_ID:
            case CHOOSE_BALANCE_FROM_NEW_BATCH_ID:

                // Reads the row that opened the dialog, so index must still be valid in mData.
                // Batches already in the cart are skipped, and each new choice is inserted at the
                // front, which reverses the stock order.
                PharmacyPatientPurchaseLedger.PatDrugPurcahse drug = mData.get(index);
                String medicineName = drug.getMedicineName();
                List<PharmaAvailableStock> medicinesAvail = PharmaDb.getInstance().getPharmaAvailable(medicineName.toUpperCase(), 100, true);
                for (PharmaAvailableStock medicine : medicinesAvail) {
                    if (checkAlreadyPresent(medicine.get_id())) {
                        continue;
                    }

                    SearchDialog.SpinnerData spinnerData = new SearchDialog.SpinnerData();
                    spinnerData.setName("Id:" + medicine.getBatchId() + "\nExp:" + Utils.sdfformat(sdf, medicine.getExpiryDate()) + "\nQty:" + medicine.getAqty());

                    String jsonId = gson.toJson(medicine);
                    spinnerData.setId(jsonId);
                    resList.add(0, spinnerData);
                }

                break;
            case POPUP_DOC_NAME:
                staffnames = PatientDb.getInstance().getDoctors(searchStr);

                for (Hospital.Staff staff : staffnames) {

                    SearchDialog.SpinnerData spinnerData = new SearchDialog.SpinnerData();
                    spinnerData.setName(staff.getStaffName());
                    spinnerData.setId(staff.getStaffId());
                    resList.add(spinnerData);
                }

                break;

            default:
                break;
        }
        return resList;
    }

    /**
     * Sums available quantity over every batch, including batches already in the cart, for the
     * row's total-available figure. When no stock exists, or every batch is already in the cart,
     * it shows an alert and returns null.
     */
    PharmacyPatientPurchaseLedger.PatDrugPurcahse prepareMedicine(String medicineName) {

        PharmacyPatientPurchaseLedger.PatDrugPurcahse drug = new PharmacyPatientPurchaseLedger.PatDrugPurcahse();
        List<PharmaAvailableStock> medicinesAvail = PharmaDb.getInstance().getPharmaAvailable(medicineName.toUpperCase(), 100, true);
        if (medicinesAvail == null || medicinesAvail.size() == 0) {
            AlertSimpleDialog.show(getActivity(), "STOCK NOT FOUND", "NO STOCK AVAILABLE FOR MEDICINE:" + medicineName);
            return null;
        }
        int totalQty = 0;
        PharmaAvailableStock singleMedicineAvail = null;
        // Sums all batches and keeps the last batch not yet in the cart
        for (PharmaAvailableStock medicine : medicinesAvail) {
            totalQty += medicine.getAqty();
            if (checkAlreadyPresent(medicine.get_id())) {
                continue;
            }
            singleMedicineAvail = medicine;
        }
        if (singleMedicineAvail != null) {
            fillDetails(drug, singleMedicineAvail, totalQty);
        } else {
            AlertSimpleDialog.show(getActivity(), "Error", "Medicines Already added");
            drug = null;
        }
        return drug;
    }

    void addMedicine(String medicineName) {

        PharmacyPatientPurchaseLedger.PatDrugPurcahse drug = prepareMedicine(medicineName);
        if (drug != null) {
            addTocart(-1, drug);
        }

    }

    /**
     * Only the medicine name is taken from the chosen stock record, and prepareMedicine then picks
     * the batch. The new row gets the balance quantity and is inserted at index, above the row
     * that was capped.
     */
    void addBalanceMedicine(SearchDialog.SpinnerData selectedData, int index, float balanceQty) {

        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Gson gson = gsonb.create();
        Type type = new TypeToken<PharmaAvailableStock>() {
        }.getType();
        PharmaAvailableStock medicineAvail = gson.fromJson(selectedData.getId(), type);
        PharmacyPatientPurchaseLedger.PatDrugPurcahse drug = prepareMedicine(medicineAvail.getMedicineName());
        if (drug != null) {
            drug.setPurchasedQty(balanceQty);
            addTocart(index, drug);
        }

    }

    /**
     * Builds the row from exactly the chosen stock record, then swaps it in at the same index.
     * fillDetails sets no purchased quantity, so the old row's quantity is not carried over.
     * removeFromCart also recomputes the bill while the row is briefly missing.
     */
    void chooseBatchId(SearchDialog.SpinnerData selectedData, int index) {

        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Gson gson = gsonb.create();
        Type type = new TypeToken<PharmaAvailableStock>() {
        }.getType();
        PharmaAvailableStock medicineAvail = gson.fromJson(selectedData.getId(), type);
        PharmacyPatientPurchaseLedger.PatDrugPurcahse drug = prepareMedicineFromGivenAvailableStock(medicineAvail);
        if (drug != null) {
            removeFromCart(index);
            addTocart(index, drug);
        }
    }

    //use availlible stock structure that was created for search spinner
    PharmacyPatientPurchaseLedger.PatDrugPurcahse prepareMedicineFromGivenAvailableStock(PharmaAvailableStock medicineAvail) {

        String medicineName = medicineAvail.getMedicineName();
        PharmacyPatientPurchaseLedger.PatDrugPurcahse drug = new PharmacyPatientPurchaseLedger.PatDrugPurcahse();
        List<PharmaAvailableStock> medicinesAvail = PharmaDb.getInstance().getPharmaAvailable(medicineName.toUpperCase(), 100, true);
        if (medicinesAvail == null || medicinesAvail.size() == 0) {
            AlertSimpleDialog.show(getActivity(), "STOCK NOT FOUND", "NO STOCK AVAILABLE FOR MEDICINE:" + medicineName);
            return null;
        }
        int totalQty = 0;
        for (PharmaAvailableStock medicine : medicinesAvail) {
            totalQty += medicine.getAqty();
        }
        fillDetails(drug, medicineAvail, totalQty);
        return drug;
    }

    /**
     * Sums row totals, subtracts the round-off, and rounds to the nearest whole number. Example:
     * rows of 190 and 75.4 with round-off 0.4 give round(265.0) = 265. An empty or null cart gives
     * 0 without reading the round-off.
     */
    float getTotalBill() {
        float total = 0;

        if (mData == null || mData.size() == 0) {
            return 0;
        }
        for (PharmacyPatientPurchaseLedger.PatDrugPurcahse drug : mData) {
            total += drug.getTotalAmount();
        }
        float roundOff = 0;
        try {
            roundOff = Float.parseFloat(masterRoundOff.getText().toString());
        } catch (NumberFormatException ex) {
        }
        return Math.round(total - roundOff);
    }

    /**
     * Called from a row's quantity watcher. It recomputes that row with the current discount
     * percent, then updatePurchaseBill recomputes every row and the total.
     */
    void updateTotalAmount(int index) {
        float discount = 0;
        try {
            discount = Float.parseFloat(masterDiscount.getText().toString());
        } catch (NumberFormatException ex) {
        }
        applyDiscount(index, discount);
        updatePurchaseBill();

    }

    void applyDiscountToAll() {
        float discount = 0;
        try {
            discount = Float.parseFloat(masterDiscount.getText().toString());
        } catch (NumberFormatException ex) {
        }
        // Needs mData to be non-null. Every caller reaches this point only with a cart present.
        for (int index = 0; index < mData.size(); index++) {
            applyDiscount(index, discount);
        }

    }

    /**
     * The discount is a percent of MRP times quantity, not of the taxed per-piece price. Example:
     * MRP 50 and quantity 4 give 200, and 5 percent gives a discount of 10 and a total of 190.
     * This overwrites any discount written earlier, including a round-off folded into the first
     * row.
     */
    void applyDiscount(int index, float discount) {
        float orginalTotal = mData.get(index).getMRP() * mData.get(index).getPurchasedQty();
        float disc = (discount * orginalTotal) / 100;
        mData.get(index).setTotalAmount(orginalTotal - disc);
        mData.get(index).setDiscount(disc);
    }

    /**
     * Shows each cart row with batch, prices, taxes, stock and quantity. It wires per-row actions
     * back to the fragment's cart methods.
     */
    class PharmaMakePresAdapter extends BaseAdapter {

        private static final String TAG = "PharmaMakePresAdapter";
        private Activity activity;
        private LayoutInflater inflater = null;


        /**
         * These view fields are overwritten on every getView call and hold whichever row was bound
         * last. Listeners rely on position or the ViewHolder instead.
         */
        TextView rackposition;
        private TextView expiry;
        private TextView availableqtyPerBatch;
        private TextView totalAvailableqty;
        private TextView mrp;
        private TextView rp;
        private TextView gst;
        private TextView cgst;
        private TextView igst;
        private TextView sgst;
        private TextView cess;
        private TextView medicineNameButton;
        private Button batchId;
        private EditText qty;
        TextView saleDisc;
        private TextView totalPrice;
        private TextView piecePrice;

        private PharmacyPatientPurchaseLedger.PatDrugPurcahse mDrugSelected;

        public PharmaMakePresAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {

            if (mData == null)
                return 0;
            return mData.size();
        }

        /**
         * Returns the position, not the drug. Callers read rows directly from mData.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * index is updated on every bind. A recycled row's quantity watcher then writes to the row
         * currently shown, not the one it was first created for.
         */
        class ViewHolder {
            EditText qty;
            TextView saleDisc;
            int index;
        }

        @Override
        public View getView(final int position, View vi, ViewGroup parent) {
            View view = vi;
            final ViewHolder vh;
            if (vi == null) {
                view = inflater.inflate(R.layout.list_row_pharma_make_pres_view, parent, false);
                vh = new ViewHolder();
                qty = view.findViewById(R.id.qty);
                saleDisc = view.findViewById(R.id.saleDisc);
                vh.qty = qty;
                vh.saleDisc = saleDisc;
                view.setTag(vh);
            } else {
                vh = ((ViewHolder) view.getTag());
            }
            vh.index = position;
            medicineNameButton = view.findViewById(R.id.medicineNameButton);
            batchId = view.findViewById(R.id.batchId);
            expiry = view.findViewById(R.id.expiry);

            mrp = view.findViewById(R.id.mrp);
            rp = view.findViewById(R.id.rp);
            gst = view.findViewById(R.id.gst);
            cgst = view.findViewById(R.id.cgst);
            igst = view.findViewById(R.id.igst);
            sgst = view.findViewById(R.id.sgst);
            cess = view.findViewById(R.id.cess);
            piecePrice = view.findViewById(R.id.piecePrice);
            totalPrice = view.findViewById(R.id.totalPrice);
            availableqtyPerBatch = view.findViewById(R.id.availableqty);
            totalAvailableqty = view.findViewById(R.id.totalAvailableqty);
            rackposition = view.findViewById(R.id.rackposition);

            mDrugSelected = mData.get(position);

            rackposition.setText(mDrugSelected.getRackPosition());

            medicineNameButton.setText(mDrugSelected.getMedicineName());
            batchId.setText(mDrugSelected.getBatchId());
            expiry.setText(Utils.sdfformat(sdf, mDrugSelected.getExpiryDate()));


            float MRP = mDrugSelected.getMRP();
            float RP = mDrugSelected.getRP();
            float allgst = mDrugSelected.getAmountPerPiece();

            mrp.setText("" + MRP);
            rp.setText(String.format("%.2f", RP));
            gst.setText("" + mDrugSelected.getGst());
            igst.setText("" + mDrugSelected.getIgst());
            cgst.setText("" + mDrugSelected.getCgst());
            sgst.setText("" + mDrugSelected.getSgst());
            cess.setText("" + mDrugSelected.getCess());

            piecePrice.setText(String.format("%.2f", mDrugSelected.getAmountPerPiece()));
            // The per-piece price turns red when the taxed price exceeds MRP.
            if (allgst > MRP)
                piecePrice.setTextColor(Color.RED);
            else
                piecePrice.setTextColor(Color.BLACK);

            float avalQty = mDrugSelected.getAqty();
            availableqtyPerBatch.setText("" + avalQty);
            totalAvailableqty.setText("" + mDrugSelected.getTotalAvailableQty());

            // A zero quantity shows as an empty field rather than "0".
            String str = "";
            if (mDrugSelected.getPurchasedQty() > 0) {
                str = "" + mDrugSelected.getPurchasedQty();
            }
            vh.qty.setText(str);
            vh.saleDisc.setText(String.format("%.2f", mDrugSelected.getDiscount()));
            totalPrice.setText("" + String.format("%.2f", mDrugSelected.getTotalAmount()));
            LogUtils.d("dev444", "Position:" + position + " qty str:" + qty.getText() + "  per name: " + mDrugSelected.getMedicineName() + " From Struct:" + mDrugSelected.getPurchasedQty());

            batchId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String title = "Current Selection\nId:" + mData.get(position).getBatchId() + "\nQty:" + mData.get(position).getAqty();
                    selectSearchSpinner(title, CHOOSE_BY_BATCH_ID, position, 0);
                }
            });

            // Validates against the medicine's total available quantity across all batches. Going
            // over zeroes the row and clears the field. A per-batch excess is left for
            // CheckAVailability on save or refresh, which splits it into another batch.
            vh.qty.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int s1,
                                              int s2, int s3) {
                }

                @Override
                public void onTextChanged(CharSequence s, int s1,
                                          int s2, int s3) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // An empty or non-numeric entry is stored as quantity 0.
                    float purchaseQty = 0;
                    try {
                        purchaseQty = Float.parseFloat(s.toString());
                    } catch (NumberFormatException ex) {
                    }
                    float availQtyPerBatch = mData.get(vh.index).getTotalAvailableQty();
                    if (purchaseQty > availQtyPerBatch) {
                        Toast.makeText(getActivity(), " Qty exceeds Available qty", Toast.LENGTH_SHORT).show();
                        mData.get(vh.index).setPurchasedQty(0);
                        vh.qty.setText("");
                        return;
                    }
                    mData.get(vh.index).setPurchasedQty(purchaseQty);

                    LogUtils.d("dev8", "Position:" + position + " VH:" + vh.index + " Qty:" + purchaseQty + "  per name: " + mData.get(vh.index).getMedicineName() + " From Struct:" + mData.get(vh.index).getPurchasedQty());

                    updateTotalAmount(vh.index);
                }
            });

            ImageView deleteMed = view.findViewById(R.id.delete);
            // Removes the row and recomputes every row and the total, then redraws so positions
            // shift.
            deleteMed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeFromCart(position);
                    notifyDataSetChanged();
                }
            });

            ImageButton refresh = view.findViewById(R.id.imgRefresh);
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When a row exceeds its batch, CheckAVailability caps it and opens the
                    // balance dialog, and the discount is not reapplied. The total is redrawn in
                    // both cases.
                    if (CheckAVailability()) {
                        applyDiscountToAll();
                    }
                    billAmount.setText("TOTAL :  " + getTotalBill());
                    vh.saleDisc.setText(String.format("%.2f", mData.get(position).getDiscount()));
                    LogUtils.d("Dev4445", "Discount:" + mData.get(position).getDiscount());
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        //set data in list
        public void setData() {

            // With no prescription list the cart becomes empty, even if rows existed. Otherwise
            // rows are added only when the cart is unbuilt, one per named drug through
            // addMedicine. A drug with no stock shows an alert and is skipped.
            List<DrugDetails> medicationList = mAppo.getDrugPrescriptions();
            if (medicationList == null) {
                mData = new ArrayList<>();
                return;
            } else {
                if (mData == null) {
                    mData = new ArrayList<>();
                    for (DrugDetails medication : medicationList) {
                        String medNames = medication.getName();
                        if (medNames != null) addMedicine(medNames);
                    }
                }
            }
            notifyDataSetChanged();
        }

    }

}
