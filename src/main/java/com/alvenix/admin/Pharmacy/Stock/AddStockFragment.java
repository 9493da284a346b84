/*
 * Builds one stock purchase entry. The user picks a supplier, adds medicine rows (blank, or copied
 * from an earlier purchase), fills in batch, quantity and discount for each row, and saves the
 * whole ledger through PharmaManager. The rows live in mData, which the list adapter renders and
 * edits in place and which is attached to mStokeLedger. calculateInvoiceBill walks mData to set
 * each row's retail price and the ledger totals, and saveStock checks the rows and header fields
 * before the asynchronous save. The medicine, supplier, past-invoice and batch searches all go
 * through selectSearchSpinner, which gets its options from PharmaDb and passes the chosen entry to
 * a configure or add method; the host activity hears of a successful save through OnStockListener.
 */
package com.alvenix.admin.Pharmacy.Stock;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertInputDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.data.PharmacySupplier;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Fragment for the stock entry form; its state lives in mStokeLedger and mData, and the inner
 * adapter edits mData directly.
 */
public class AddStockFragment extends Fragment {
    private ImageButton mSaveButton;
    private OnStockListener mCallback;
    private Button supplierNameButton;
    private ListView pharmaStockMedlist;
    private List<PharmacyStockPurchaseLedger.PharmaStockMedicine> mData;
    private pharmaStockMedlistAdapter mpharmaStockMedlistAdapter;
    /**
     * Set from the gstOnDiscountedPrice checkbox at the start of every calculateInvoiceBill; when
     * true, tax is charged on the price after the row discount.
     */
    private boolean isGSTAfterDiscount = true;
    /**
     * Mirrors includeCessCb as of the last calculateInvoiceBill call; calculateRP reads it without
     * refreshing it, so a checkbox change reaches row prices only after a recalculation.
     */
    private boolean isCessIncluded = false;
    private EditText invoice, hsn, payment,remarks,addlBillDis;
    private CheckBox gstOnDiscountedPrice, includeCessCb;
    private Spinner mPurchaseType;
    private TextView invoiceBill;
    /**
     * One Gson instance handles every JSON round-trip here (search results, history ledgers, stock
     * details), so dates are written and read with the same pattern.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    /**
     * Search types passed to SearchDialog and handed back to the listener and to
     * getDataFromSearchSpinner, which use them to pick which list to build and how to handle the
     * choice.
     */
    private static final int POPUP_MEDICINE_NAME = 1;
    private static final int POPUP_SUPPLIER_NAME = 2;
    private static final int POPUP_ADD_FROM_HISTORY = 3;
    private static final int POPUP_BATCH_ID = 4;
    /**
     * The purchase being assembled; header fields are set as the user works, and saveStock fills
     * in the rest before sending it.
     */
    private PharmacyStockPurchaseLedger mStokeLedger = new PharmacyStockPurchaseLedger();
    /**
     * These row widgets are reassigned in every getView call, so they point at the views of the
     * row bound most recently; calculateRP, loadTextViewData and configureMedicineDetails write
     * through them.
     */
    private Button purDate,btnBatchId,saleDisc,medicineNameButton,btnQty,btnFreeQty,medDisRate;

    private TextView tvsr, tvmrp,igst,sgst,cgst,gst,rack,cess,tvpacksize,pRate,rpPlusTax,tvexpd,amount;
    /**
     * sdf formats the purchase date; sdfmy shows expiry dates as month and two-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private SimpleDateFormat sdfmy = new SimpleDateFormat("MM/yy");

    public static AddStockFragment newInstance() {
        AddStockFragment fragment = new AddStockFragment();
        return fragment;
    }
    /**
     * Overwrites every row's discount rate but leaves totals and retail prices alone; those change
     * on the next calculateInvoiceBill (add, refresh, sort or save).
     */
    void applyDiscountToAll(float discount){
        for (int i = 0; i < mData.size(); i++) {
            mData.get(i).setDiscountRate(discount);
        }
        mpharmaStockMedlistAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnStockListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStockListener");
        }
    }

    /**
     * Inflates the form, binds the row list to mData and sets every button listener; no totals are
     * calculated until the user adds, refreshes, sorts or saves.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout rootView = (FrameLayout) inflater.inflate(
                R.layout.fragment_add_stock, container, false);
        supplierNameButton = (Button) rootView.findViewById(R.id.supplierNameButton);
        pharmaStockMedlist = (ListView) rootView.findViewById(R.id.pharmaStockMedlist);
        // setData must run before rows are used: it points mData at the ledger's medicine list, or
        // at a new empty list if the ledger has none.
        mpharmaStockMedlistAdapter = new pharmaStockMedlistAdapter(getActivity());
        pharmaStockMedlist.setAdapter(mpharmaStockMedlistAdapter);
        mpharmaStockMedlistAdapter.setData();
        mpharmaStockMedlistAdapter.notifyDataSetChanged();
        saleDisc = rootView.findViewById(R.id.saleDisc);
        payment = rootView.findViewById(R.id.payment);
        purDate = rootView.findViewById(R.id.purDate);
        saleDisc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertInputDialog.show(getActivity(), "Enter Discount % to apply All", 0, new AlertInputDialog.OnInputListener() {
                    @Override
                    public void onItemInput(String input) {
                        // Input that is not a number closes the dialog without touching any row.
                        float discount;
                        try {
                            discount = Float.parseFloat(input);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        applyDiscountToAll(discount);
                    }
                });
            }
        });
        hsn = rootView.findViewById(R.id.hsn);
        invoice = rootView.findViewById(R.id.invoice);
        addlBillDis = rootView.findViewById(R.id.addlBillDis);
        remarks = rootView.findViewById(R.id.remarks);
        mPurchaseType = rootView.findViewById(R.id.purtype);
        // Defaults to the first purchase type; saveStock casts the selected item to String, so the
        // spinner's entries must be strings.
        mPurchaseType.setSelection(0);
        mSaveButton = rootView.findViewById(R.id.save);
        ImageButton load = rootView.findViewById(R.id.load);
        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSearchSpinner("Select Invoice",POPUP_ADD_FROM_HISTORY,0);
            }
        });
        Button sort = rootView.findViewById(R.id.sort);
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortUtility();
            }
        });
        gstOnDiscountedPrice = rootView.findViewById(R.id.gstOnDiscountedPrice);
        includeCessCb = rootView.findViewById(R.id.includeCessCb);
        supplierNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchSpinner("Select Supplier", POPUP_SUPPLIER_NAME,0);
            }
        });
        // The purchase date starts as today, on both the button and the ledger, so a save made
        // without opening the picker still has a date.
        final Calendar c = Calendar.getInstance();
        purDate.setText(Utils.sdfformat(sdf,c.getTime()));
        mStokeLedger.setPurchaseDate(c.getTime());
        purDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Get Current Date
                final Calendar purC = Calendar.getInstance();
                // The picker opens on today's date each time, not on the date already chosen; the
                // picked day replaces year, month and day on a calendar that keeps the current
                // time of day.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {


                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                purC.set(Calendar.YEAR, year);
                                purC.set(Calendar.MONTH, monthOfYear);
                                purC.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                purDate.setText(Utils.sdfformat(sdf,purC.getTime()));
                                mStokeLedger.setPurchaseDate(purC.getTime());
                            }
                        }, purC.get(Calendar.YEAR), purC.get(Calendar.MONTH),
                        purC.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Totals are recomputed first so the ledger that saveStock sends carries figures
                // that match the rows as they stand.
                calculateInvoiceBill();
                mpharmaStockMedlistAdapter.notifyDataSetChanged();
                saveStock();
            }
        });
        ImageButton add = (ImageButton) rootView.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remarks.requestFocus();
                PharmacyStockPurchaseLedger.PharmaStockMedicine addNewStockMedicine = new PharmacyStockPurchaseLedger.PharmaStockMedicine();
                // New rows go to the top of the list; setting the ledger's medicines again covers
                // the case where setData made a fresh list that the ledger does not yet hold.
                mData.add(0,addNewStockMedicine);
                mStokeLedger.setMedicines(mData);
                calculateInvoiceBill();
                mpharmaStockMedlistAdapter.notifyDataSetChanged();
            }
        });
        ImageButton refresh = rootView.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculateInvoiceBill();
                mpharmaStockMedlistAdapter.notifyDataSetChanged();
            }
        });
        invoiceBill = rootView.findViewById(R.id.totalBill);
        // Placeholder total, shown until the first calculation replaces it with the detailed
        // breakdown.
        invoiceBill.setText("Total Amount: " + String.format("%.0f", mStokeLedger.getTotalPurchaseCost()));
        return rootView;
    }

    /**
     * Recalculates before sorting so retail prices are current. Names are compared with
     * String.compareTo, so the order is case-sensitive (upper-case letters before lower-case) and
     * rows with no name sort first as empty strings.
     */
    void sortUtility(){
        calculateInvoiceBill();
        mpharmaStockMedlistAdapter.notifyDataSetChanged();
        // Sort based on medicine name
        Collections.sort(mData, new Comparator<PharmacyStockPurchaseLedger.PharmaStockMedicine>() {
            @Override
            public int compare(PharmacyStockPurchaseLedger.PharmaStockMedicine t1, PharmacyStockPurchaseLedger.PharmaStockMedicine t2) {
                String n1 = t1.getMedicineName() == null ? "" : t1.getMedicineName();
                String n2 = t2.getMedicineName() == null ? "" : t2.getMedicineName();
                return n1.compareTo(n2);
            }
        });
        mpharmaStockMedlistAdapter.notifyDataSetChanged();

    }
    /**
     * Appends the rows of an earlier purchase, whose full ledger arrives as JSON in the search
     * entry's id. Rows that PharmaDb no longer accepts are skipped with a toast. Each kept row
     * loses its record id and both quantities, so it goes in as a new line with fresh counts while
     * batch, rates and taxes are reused.
     */
    void addfromHistory(String json){
        PharmacyStockPurchaseLedger pharmaStockList = gson.fromJson(json, new TypeToken<PharmacyStockPurchaseLedger>() {
        }.getType());
        List<PharmacyStockPurchaseLedger.PharmaStockMedicine> med = pharmaStockList.getMedicines();
        for (int i = 0; i<med.size();i++){
            PharmacyStockPurchaseLedger.PharmaStockMedicine inMed = med.get(i);
            LogUtils.d("MILO5","Original STock ID:"+inMed.getStockMedRecordId());
            if (!checkMedicineAvailableinMedicineDB(inMed)){
                Toast.makeText(getContext(),"Medicine "+med.get(i).getMedicineName() + " Not foud in medicine DB. Name might have changed. Ignoring", Toast.LENGTH_LONG).show();
                continue;
            }
            inMed.setStockMedRecordId(null);
            inMed.setPurchasePaidQuantity(0);
            inMed.setPurchaseFreeQuantity(0);
            mData.add(inMed);
            LogUtils.d("Milo35",inMed.getMedicineName()+ " added");
        }
        mpharmaStockMedlistAdapter.notifyDataSetChanged();

    }
    /**
     * True when PharmaDb accepts the row's medicine id and name together; addfromHistory uses it
     * to drop rows from old invoices.
     */
    boolean checkMedicineAvailableinMedicineDB(PharmacyStockPurchaseLedger.PharmaStockMedicine med){
        boolean ret = false;
        ret = PharmaDb.getInstance().isValidMedicine(med.getMedicineId(),med.getMedicineName());
        return ret;
    }
    /**
     * Fills the price columns of the row views that getView bound last; getView calls this right
     * after binding row pos. The retail price comes from calculateInvoiceBill, and the tax is IGST
     * plus CGST plus SGST, plus cess when it is included. Example: retail price 100.8 with CGST 6
     * and SGST 6 gives 100.8 × 1.12 = 112.90, and 5 paid units give an amount of 504.00; free
     * units are not counted.
     */
    void calculateRP(int pos) {
        PharmacyStockPurchaseLedger.PharmaStockMedicine ipItems = null;
        ipItems = mData.get(pos);
        float rp = ipItems.getRetailPrice();
        float cess = 0;
        if (isCessIncluded == true) {
            cess = ipItems.getCess();
        }
        float rpPlusTaxVal = rp * (1 + (ipItems.getIgst()+ipItems.getCgst()+ipItems.getSgst()+cess) / 100);
        pRate.setText(String.format("%.2f", rp));
        rpPlusTax.setText(String.format("%.2f", (rpPlusTaxVal)));
        float amt = rp * ipItems.getPurchasePaidQuantity();
        amount.setText(String.format("%.2f", (amt)));
    }

    /**
     * Recomputes every row's retail price and the ledger totals from rate, quantity, discount and
     * tax percentages. Example: 5 paid units at supplier rate 100 with a 10% discount, CGST 6 and
     * SGST 6 give gross 500 and discount 50. With tax on the discounted 450, CGST and SGST are 27
     * each and the grand total is 500 − 50 + 54 = 504. With tax on the full price they are 30 each
     * and the total is 510.
     */
    void calculateInvoiceBill() {
        remarks.requestFocus();
        // Both flags are read from the checkboxes here, so every recalculation follows their
        // current state.
        isGSTAfterDiscount = gstOnDiscountedPrice.isChecked();
        isCessIncluded = includeCessCb.isChecked();
        float totalPurchaseCost = 0, totalDiscount = 0,
                totalCgst = 0, totalIgst = 0, totalSgst = 0, totalCess = 0,totalSupplierRate=0;
        for (int i = 0; i < mData.size(); i++) {
            PharmacyStockPurchaseLedger.PharmaStockMedicine ipItems = mData.get(i);
            // Only paid units are priced; free units add stock but no cost or tax.
            float supplierRate = ipItems.getPurchasePaidQuantity() * ipItems.getSupplierRate();
            totalSupplierRate+=supplierRate;
            float purAmount;
            // purAmount is the taxable base: the line value after the row discount when GST is on
            // the discounted price, otherwise the full line value.
            if (isGSTAfterDiscount)
                purAmount = supplierRate * (1 - ipItems.getDiscountRate()/ 100 );
            else{
                purAmount = supplierRate;
            }
            float cess = 0;
            if (isCessIncluded == true) {
                cess = ipItems.getCess();
            }
            totalCgst += (ipItems.getCgst() * purAmount) / 100;
            totalIgst += (ipItems.getIgst() * purAmount) / 100;
            totalSgst += (ipItems.getSgst() * purAmount) / 100;
            totalCess += (cess * purAmount) / 100;

            // gst here is the sum of the component rates plus cess when included, not the
            // medicine's own gst field.
            float gst = ipItems.getIgst()+ipItems.getCgst()+ipItems.getSgst()+cess;
            float discountPerPc =  (ipItems.getSupplierRate() * ipItems.getDiscountRate()) / 100;
            float discount = ipItems.getPurchasePaidQuantity()*(discountPerPc);
            totalDiscount =  totalDiscount+ discount;

            float supplierRateForGSTCal = ipItems.getSupplierRate();
            if (isGSTAfterDiscount == true)
                supplierRateForGSTCal = ipItems.getSupplierRate() - discountPerPc;
            float gstPerPc = (supplierRateForGSTCal * gst) / 100;

            // The per-unit retail price is rate plus per-unit tax minus per-unit discount. With
            // rate 100, a 10% discount and 12% tax on the discounted 90, it is 100 + 10.8 − 10 =
            // 100.8; with tax on the full rate it is 100 + 12 − 10 = 102.
            float retailPrice = ipItems.getSupplierRate() + gstPerPc -discountPerPc;


            ipItems.setRetailPrice(retailPrice);
        }
        // The grand total is gross minus discount plus every tax component; the additional bill
        // discount read in saveStock is not part of it.
        totalPurchaseCost = totalSupplierRate -totalDiscount+totalCgst+totalIgst+totalSgst+totalCess;
        invoiceBill.setText("Amount: " + String.format("%.2f", totalSupplierRate) + " ;" +
                "  Discount: " + String.format("%.2f", totalDiscount) + " ;" +
                "  GST/CESS: " + String.format("%.2f", totalCgst+totalIgst+totalSgst+totalCess) + " ;" +
                "  Grand Total: " + String.format("%.2f", totalPurchaseCost));
        // The totals reach the ledger only here, so a save must be preceded by this calculation,
        // as the save button handler does.
        mStokeLedger.setTotalSupplierRate(totalSupplierRate);
        mStokeLedger.setTotalCGST(totalCgst);
        mStokeLedger.setTotalIGST(totalIgst);
        mStokeLedger.setTotalSGST(totalSgst);
        mStokeLedger.setTotalCESS(totalCess);
        mStokeLedger.setTotalPurchaseCost(totalPurchaseCost);

    }

    /**
     * Checks each row, then the supplier, payment, additional discount and invoice number,
     * stopping at the first problem with a toast; the ledger goes to PharmaManager.addNewStock
     * only when every check passes.
     */
    void saveStock() {

        // Row numbers in the messages are zero-based list positions. Rows that pass have their
        // batch id trimmed and upper-cased as the loop goes, so rows before a failing one are
        // already changed.
        for (int i = 0; i < mData.size(); i++) {
            PharmacyStockPurchaseLedger.PharmaStockMedicine ipItems = mData.get(i);
            if (ipItems.getMedicineId() == null) {
                Toast.makeText(getActivity(), " Invalid medicine. Row # " + i, Toast.LENGTH_LONG).show();
                return;
            }
            if (ipItems.getBatchId() == null || ipItems.getBatchId().trim().isEmpty()) {
                Toast.makeText(getActivity(), " Enter Batch ID in Row # " + i, Toast.LENGTH_LONG).show();
                return;
            }
            if (ipItems.getMRP() == 0) {
                Toast.makeText(getActivity(), " Enter MRP in Row # " + i, Toast.LENGTH_LONG).show();
                return;
            }
            if (ipItems.getSupplierRate() == 0) {
                Toast.makeText(getActivity(), " Enter Supplier Rate in Row # " + i, Toast.LENGTH_LONG).show();
                return;
            }
            // A row may hold only free units: 0 paid and 2 free passes, while 0 and 0 fails.
            if ((ipItems.getPurchasePaidQuantity() + ipItems.getPurchaseFreeQuantity()) < 1) {
                Toast.makeText(getActivity(), " Enter Purchase Quantity in Row # " + i, Toast.LENGTH_LONG).show();
                return;
            }
            ipItems.setBatchId(ipItems.getBatchId().trim().toUpperCase());
        }
        if (mStokeLedger.getSupplierId()==null) {
            Toast.makeText(getActivity(), " Invalid Supplier. Add it in the Db first", Toast.LENGTH_LONG).show();
            return;
        }
        float paid;
        // An empty payment field fails to parse, so a payment, even 0, must be typed.
        try {
            paid = Float.parseFloat(payment.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), " Enter Payment", Toast.LENGTH_LONG).show();
            return;
        }
        // The whole amount is recorded as a single cash payment dated on the purchase date.
        PharmacyStockPurchaseLedger.PharmaPayment pharmaPayment = new PharmacyStockPurchaseLedger.PharmaPayment();
        pharmaPayment.setPaymentMode("CASH");
        pharmaPayment.setAmountPaid(paid);
        pharmaPayment.setPaymentDate(mStokeLedger.getPurchaseDate());
        List<PharmacyStockPurchaseLedger.PharmaPayment> pharmaPaymentList = new ArrayList<>();
        pharmaPaymentList.add(pharmaPayment);
        mStokeLedger.setPaymentList(pharmaPaymentList);
        mStokeLedger.setTotalPaymentDone(paid);
        mStokeLedger.setStatus("OPEN");
        // Blank means no additional discount; text that is not a number stops the save.
        if (addlBillDis.getText().toString().isEmpty()){
            mStokeLedger.setAddlBillDis(0);
        }else{
            try {
                mStokeLedger.setAddlBillDis(Float.parseFloat(addlBillDis.getText().toString()));
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), " Enter valid additional discount", Toast.LENGTH_LONG).show();
                return;
            }
        }
        String purType = (String)mPurchaseType.getSelectedItem();
        LogUtils.d("Milo2","purchase type: "+purType);
        mStokeLedger.setPurchaseType(purType);
        // When this check fails, the payment list, status, additional discount and purchase type
        // are already on the ledger; the next save attempt sets them again.
        if (invoice.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), " Enter invoice number", Toast.LENGTH_LONG).show();
            return;
        }
        mStokeLedger.setPurchaseInvoiceNumber(invoice.getText().toString());
        String  hsnCode = hsn.getText().toString();
        mStokeLedger.setHSN(hsnCode);
        mStokeLedger.setRemarks(remarks.getText().toString());
        mStokeLedger.setMedicines(mData);
        // Hiding the save button while the request runs prevents a second submission; it comes
        // back only on error, since on success control passes to the host.
        mSaveButton.setVisibility(View.INVISIBLE);
        Utils.showProgressDialog(getActivity(), "Adding Stock", "Stock updation in progress");
        PharmaManager.getInstance().addNewStock(mStokeLedger, new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                Utils.dismissProgressDialog();
                mCallback.onStockAdded();
            }

            @Override
            public void onError(int error, String erroMsg) {
                Utils.dismissProgressDialog();
                mSaveButton.setVisibility(View.VISIBLE);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), " Stock not saved: " + erroMsg, Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Adapter over the fragment's mData list; each row is edited in place through dialogs, and
     * every change calls notifyDataSetChanged so the rows are drawn again from mData.
     */
    class pharmaStockMedlistAdapter extends BaseAdapter {

        private static final String TAG = "IPServiceListAdapter";
        private Activity activity;
        private LayoutInflater inflater = null;

        public pharmaStockMedlistAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        /**
         * Returns the position itself, not the row object; code here reads rows from mData
         * directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Views are reused when convertView is given, so every listener is set again on each bind
         * and captures this call's position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_stock_med, parent, false);

            btnQty =  vi.findViewById(R.id.qty);
            btnFreeQty =  vi.findViewById(R.id.freeqty);
            btnQty.setText("" + mData.get(position).getPurchasePaidQuantity());
            btnQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertInputDialog.show(getActivity(), "Enter Qty", 0, new AlertInputDialog.OnInputListener() {
                        @Override
                        public void onItemInput(String input) {
                            // A quantity that cannot be parsed is stored as 0, though the button
                            // shows the raw text until the list binds again.
                            int qty = 0;
                            try{
                            qty = Integer.parseInt(input);}catch (NumberFormatException e){}
                            mData.get(position).setPurchasePaidQuantity(qty);
                            btnQty.setText(input);
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            btnFreeQty.setText("" + mData.get(position).getPurchaseFreeQuantity());
            btnFreeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertInputDialog.show(getActivity(), "Enter Free Qty", 0, new AlertInputDialog.OnInputListener() {
                        @Override
                        public void onItemInput(String input) {
                            int qty = 0;
                            try{
                                // Same rule as the paid quantity: input that cannot be parsed
                                // stores 0 free units.
                                qty = Integer.parseInt(input);}catch (NumberFormatException e){}

                            mData.get(position).setPurchaseFreeQuantity(qty);
                            btnFreeQty.setText(input);
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            btnBatchId= (Button) vi.findViewById(R.id.batchId);

            tvsr = (TextView) vi.findViewById(R.id.rate);
            tvmrp = (TextView) vi.findViewById(R.id.mrp);
            tvpacksize = (TextView) vi.findViewById(R.id.packsize);
            rack = (TextView) vi.findViewById(R.id.rack);
            gst = (TextView) vi.findViewById(R.id.gst);
            cgst = (TextView) vi.findViewById(R.id.cgst);
            igst = (TextView) vi.findViewById(R.id.igst);
            sgst = (TextView) vi.findViewById(R.id.sgst);
            cess = (TextView) vi.findViewById(R.id.cess);
            medicineNameButton = (Button) vi.findViewById(R.id.medicineNameButton);
            tvexpd = (TextView) vi.findViewById(R.id.expiry);
            pRate= (TextView) vi.findViewById(R.id.pRate);
            rpPlusTax= (TextView) vi.findViewById(R.id.rpPlusTax);
            amount= (TextView) vi.findViewById(R.id.amount);
            medDisRate= (Button) vi.findViewById(R.id.medDisRate);
            // Must come after the price views are looked up above, since calculateRP writes into
            // them.
            calculateRP(position);

            medicineNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSearchSpinner("Select Medicine", POPUP_MEDICINE_NAME, position);
                }
            });
            btnBatchId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectSearchSpinner("Select BatchID", POPUP_BATCH_ID, position);
                }
            });
            medDisRate.setText(""+mData.get(position).getDiscountRate());
            medDisRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertInputDialog.show(getActivity(), "Enter Discount % ", 0, new AlertInputDialog.OnInputListener() {
                        @Override
                        public void onItemInput(String input) {
                            float disRate = 0;
                            try{
                                // A discount that cannot be parsed is stored as 0%.
                                disRate = Float.parseFloat(input);}catch (NumberFormatException e){}
                            mData.get(position).setDiscountRate(disRate);
                            medDisRate.setText(input);
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            loadTextViewData(position);
            ImageButton deleteItem = vi.findViewById(R.id.delete);
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deleting does not recompute totals; the bill line changes only at the next
                    // recalculation.
                    mData.remove(position);
                    mStokeLedger.setMedicines(mData);
                    notifyDataSetChanged();
                }
            });

            ImageButton btnUP = vi.findViewById(R.id.btnUp);
            btnUP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int size = getCount();
                    LogUtils.d(TAG, "Milo: btn up click  " + position + " total size: " + size);
                    // The first row cannot move up.
                    if (position == 0) {
                        LogUtils.d(TAG, "Milo: btn up click. movement not possible ");
                        return;
                    } else {
                        PharmacyStockPurchaseLedger.PharmaStockMedicine csaa = mData.get(position);
                        PharmacyStockPurchaseLedger.PharmaStockMedicine csab = mData.get(position - 1);
                        mData.set(position, csab);
                        mData.set(position - 1, csaa);
                        notifyDataSetChanged();
                    }
                }
            });
            ImageButton btnDown = vi.findViewById(R.id.btnDown);
            btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int size = getCount();
                    LogUtils.d(TAG, "Milo: btn down click  " + position + " total size: " + size);
                    // The last row cannot move down: with 3 rows, size − 2 is 1, so positions 0
                    // and 1 can move and position 2 cannot.
                    if (position > size - 2) {
                        LogUtils.d(TAG, "Milo: btn down click movement not possible ");
                        return;
                    } else {
                        PharmacyStockPurchaseLedger.PharmaStockMedicine csaa = mData.get(position);
                        PharmacyStockPurchaseLedger.PharmaStockMedicine csab = mData.get(position + 1);
                        mData.set(position, csab);
                        mData.set(position + 1, csaa);
                        notifyDataSetChanged();
                    }
                }
            });
            return vi;

        }

        /**
         * Copies row values into the views fetched in getView for this row; rows without a
         * medicine show CLICK on the name button as a prompt.
         */
        void loadTextViewData(int position) {
            PharmacyStockPurchaseLedger.PharmaStockMedicine s = mData.get(position);
            btnBatchId.setText(s.getBatchId());
            tvmrp.setText(String.format("%.2f", s.getMRP()));
            tvsr.setText(String.format("%.2f",s.getSupplierRate()));
            tvpacksize.setText(s.getPackSize()+"");
            tvexpd.setText(Utils.sdfformat(sdfmy,s.getExpiryDate()));
            rack.setText(s.getRackPosition());
            gst.setText(s.getGst() + "");
            cgst.setText(s.getCgst() + "");
            igst.setText(s.getIgst() + "");
            sgst.setText(s.getSgst() + "");
            cess.setText(s.getCess() + "");
            String medName = s.getMedicineName();
            if (medName == null||medName.trim().isEmpty())
                medName = "CLICK";
            medicineNameButton.setText(medName);
        }

        /**
         * mData shares the ledger's list when there is one, so editing a row edits the ledger's
         * medicines.
         */
        public void setData() {

            mData = mStokeLedger.getMedicines();
            if (mData == null)
                mData = new ArrayList<PharmacyStockPurchaseLedger.PharmaStockMedicine>();
            this.notifyDataSetChanged();
        }

    }
    void getCustomData(PharmacyMedicine med){
        Utils.createBatchIDDialog(getActivity(),med);
    }

    /**
     * Opens a search dialog whose options come from getDataFromSearchSpinner and handles the
     * picked entry according to SearchType. position is the row being edited and matters only for
     * medicine and batch searches.
     */
    public void selectSearchSpinner(String msg, final int SearchType, final int position) {

        SearchDialog.showwithRefresh(getActivity(), msg,SearchType, new SearchDialog.OnSearchListener(){

                    @Override
                    public void OnItemSelected(SearchDialog.SpinnerData spinnerData) {
                        PharmacyMedicine med = null;
                        if (SearchType == POPUP_MEDICINE_NAME) {
                            // The medicine entry's id holds the medicine as JSON; its first stock
                            // entry, if any, supplies the default batch details for the row.
                            med = gson.fromJson(spinnerData.getId(), new TypeToken<PharmacyMedicine>() {
                            }.getType());
                            PharmacyMedicine.StockDetails stk = null;
                            List<PharmacyMedicine.StockDetails> sl = null;
                            if (med!=null)
                                sl = med.getStocks();
                            if (sl!=null&&sl.size()>0)
                                stk = sl.get(0);
                            LogUtils.d("Milo555", "med json"+spinnerData.getId()+" stockdetails:"+stk);
                            configureMedicineDetails(med,position,stk);
                        }
                        if (SearchType == POPUP_SUPPLIER_NAME){
                            String id = spinnerData.getId();
                            configureSupplierDetails(id);
                        }
                        if (SearchType == POPUP_ADD_FROM_HISTORY){
                            String json = spinnerData.getId();
                            addfromHistory(json);
                        }
                        if (SearchType == POPUP_BATCH_ID){
                            // The row's medicine is looked up by name, so a batch choice needs a
                            // row that already has a medicine.
                            String medicineName = mData.get(position).getMedicineName();
                            med = PharmaDb.getInstance().getPharmaMedicine(medicineName);

                            // The sentinel entry from getDataFromSearchSpinner opens the new-batch
                            // dialog instead of filling in the row.
                            if (spinnerData.getName().equals("{ADD NEW BATCHID}")){
                                getCustomData(med);
                            }else {
                                PharmacyMedicine.StockDetails stock = gson.fromJson(spinnerData.getId(), new TypeToken<PharmacyMedicine.StockDetails>() {
                                }.getType());
                                configureMedicineDetails(med, position, stock);
                            }
                        }


                    }
                    @Override
                    public List<SearchDialog.SpinnerData> getData(String filter, int type) {
                        List<SearchDialog.SpinnerData> list =getDataFromSearchSpinner(filter,type,position);
                        return list;
                    }

                    @Override
                    public void onCancelled() {
                    }

                    // Refresh acts only on batch searches: it rebuilds the batch ids for the row's
                    // medicine, then asks PharmaManager to reload medicines; on error it dismisses
                    // the progress dialog.
                    @Override
                    public void onSearchRefresh() {
                        if (SearchType == POPUP_BATCH_ID){
                            String medicineName = mData.get(position).getMedicineName();
                            Utils.showProgressDialog(getActivity(),"BatchID" , " refreshing in progress. pl wait");
                            PharmaManager.getInstance().recreateBatchId(medicineName, new IAsyncResponse() {
                                @Override
                                public void onResponse(Object object) {
                                    PharmaManager.getInstance().getPharmaMedicine(getActivity());
                                }
                                @Override
                                public void onError(int error, String erroMsg) {
                                    Utils.dismissProgressDialog();

                                }
                        });
                        }
                    }
                });
    }

    /**
     * Copies identity, rack and tax rates from the medicine, and batch data from stock, into the
     * row at position, then mirrors them into the row widgets. Without a stock entry the row gets
     * an empty batch id, an MRP and supplier rate of 0, pack size 1 and no expiry, which saveStock
     * rejects until batch, MRP and rate are entered. The row's quantities and discount are kept.
     */
    void configureMedicineDetails(PharmacyMedicine med,int position, PharmacyMedicine.StockDetails stock){
        PharmacyStockPurchaseLedger.PharmaStockMedicine smed = mData.get(position);
        smed.setMedicineId(med.getMedicineId());
        smed.setMedicineName(med.getMedicineName());
        smed.setRackPosition(med.getRack());
        smed.setGst(med.getGst());
        smed.setIgst(med.getIgst());
        smed.setCgst(med.getCgst());
        smed.setSgst(med.getSgst());
        smed.setCess(med.getCess());
        smed.setManuf(med.getManufacturer());
        String batchId ="";
        float mrp=0,sr=0;
        int packSize = 1;
        Date expD = null;
        if (stock!=null) {
            batchId= stock.getBatchId();
            mrp = stock.getMRP();
            sr = stock.getSupplierRate();
            packSize = stock.getPackSize();
            expD = stock.getExpiryDate();
        }
        smed.setBatchId(batchId);
        smed.setMRP(mrp);
        smed.setSupplierRate(sr);
        smed.setPackSize(packSize);
        smed.setExpiryDate(expD);

        btnBatchId.setText(batchId);
        tvmrp.setText(String.format("%.2f",mrp));
        tvsr.setText(String.format("%.2f",sr));
        tvpacksize.setText(""+packSize);
        tvexpd.setText(Utils.sdfformat(sdfmy,expD));

        medicineNameButton.setText(med.getMedicineName());
        rack.setText(med.getRack());
        gst.setText(""+med.getGst());
        cgst.setText(""+med.getCgst());
        igst.setText("" + med.getIgst());
        sgst.setText(""+med.getSgst());
        cess.setText(""+med.getCess());
        LogUtils.d("Milo1","Medicne"+med.getMedicineName());
        // Rebinding makes every row draw again from mData, whichever row the widget fields point
        // at.
        mpharmaStockMedlistAdapter.notifyDataSetChanged();

    }

    /**
     * Expects the lookup to return at least one supplier and takes the first; it also overwrites
     * the HSN field with that supplier's value.
     */
    void configureSupplierDetails(String id){

        PharmacySupplier supplier = PharmaDb.getInstance().getPharmaSupplierList(id, true).get(0);
        mStokeLedger.setSupplierId(supplier.getSupplierId());
        mStokeLedger.setSupplierName(supplier.getName());
        supplierNameButton.setText(supplier.getName());
        hsn.setText(supplier.getHsn());
    }
    /**
     * Builds the options for a search dialog. The filter is trimmed and upper-cased first, and a
     * null filter becomes empty. Each entry's id carries what the selection handler needs:
     * medicine or batch JSON, a supplier id, or a whole past ledger as JSON. Unknown types return
     * null.
     */
    List<SearchDialog.SpinnerData> getDataFromSearchSpinner(String filter,int type,int position){
        final List<SearchDialog.SpinnerData> searchArray = new ArrayList<SearchDialog.SpinnerData>();
        List<PharmacySupplier> supplierList = null;
        String filtervalue;
        SearchDialog.SpinnerData cs = null;
        if (filter==null)
            filtervalue="";
        else
            filtervalue = filter.trim().toUpperCase();
        List<PharmacyMedicine> medicineList = null;
        List<PharmacyMedicine.StockDetails> stocks = null;
        switch (type){
            case POPUP_MEDICINE_NAME:
                 medicineList = PharmaDb.getInstance().getPharmaMedicineList(filtervalue, 20);
                for (PharmacyMedicine med:medicineList) {
                    cs = new SearchDialog.SpinnerData();
                    cs.setName(med.getMedicineName());
                    cs.setId(gson.toJson( med));
                    searchArray.add(cs);
                }
                return searchArray;
            case POPUP_SUPPLIER_NAME:
                supplierList = PharmaDb.getInstance().getPharmaSupplierList(filtervalue,true);
                for (PharmacySupplier supplier : supplierList) {
                    cs = new SearchDialog.SpinnerData();
                    cs.setName(supplier.getName());
                    cs.setId(supplier.getSupplierId());
                    searchArray.add(cs);
                }
                return searchArray;
            case POPUP_ADD_FROM_HISTORY:
                List<PharmacyStockPurchaseLedger> purlist = PharmaDb.getInstance().getPharmaStockList(filtervalue,null,null,null,true,true);
                searchArray.clear();
                for (PharmacyStockPurchaseLedger stk: purlist){
                    StringBuilder algs = new StringBuilder();
                    cs = new SearchDialog.SpinnerData();
                    List<PharmacyStockPurchaseLedger.PharmaStockMedicine> med = stk.getMedicines();
                    for (int i=0;i<med.size();i++)
                        algs.append(med.get(i).getMedicineName()+"\n");
                    // History entries are labelled with the supplier name, a rule line and each
                    // medicine name on its own line.
                    cs.setName(stk.getSupplierName()+"\n===========\n"+algs.toString());
                    cs.setId(gson.toJson(stk));
                    searchArray.add(cs);
                }
                return searchArray;
            case POPUP_BATCH_ID:
                String medicineName = mData.get(position).getMedicineName();
                PharmacyMedicine med =  PharmaDb.getInstance().getPharmaMedicine(medicineName);
                // With no medicine record, or no stock list for it, the only option offered is the
                // add-new sentinel.
                if (med == null){
                    LogUtils.d("Milo555", "Med is empty .Medicine:"+medicineName);
                    cs = new SearchDialog.SpinnerData();
                    cs.setName("{ADD NEW BATCHID}");
                    cs.setId("{ADD NEW BATCHID}");
                    searchArray.add(0,cs);
                    return searchArray;
                }
                stocks = med.getStocks();
                if (stocks == null){
                    LogUtils.d("Milo555", "Medicine:"+medicineName);
                    cs = new SearchDialog.SpinnerData();
                    cs.setName("{ADD NEW BATCHID}");
                    cs.setId("{ADD NEW BATCHID}");
                    searchArray.add(0,cs);
                    return searchArray;
                }
                for (PharmacyMedicine.StockDetails stk : stocks){
                    String batchid = stk.getBatchId();
                    if (batchid==null)
                        batchid = "";
                    batchid = batchid.trim().toUpperCase();
                    // Substring match on the upper-cased batch id; an empty filter matches every
                    // batch.
                    if (!batchid.contains(filtervalue))
                        continue;
                    cs = new SearchDialog.SpinnerData();
                    cs.setName("BatchID:" + batchid + "\nPackSize:"+stk.getPackSize()+"\nExp:"+
                            Utils.sdfformat(sdfmy,stk.getExpiryDate())+"\nSupplier Rate:"+String.format("%.2f",stk.getSupplierRate())+
                            "\nMRP:"+String.format("%.2f",stk.getMRP()));
                    cs.setId(gson.toJson( stk));
                    // Inserting at index 0 lists matches in reverse order of the stock list, and
                    // the sentinel, added last at index 0, always ends up first.
                    searchArray.add(0,cs);
                }
                cs = new SearchDialog.SpinnerData();
                cs.setName("{ADD NEW BATCHID}");
                cs.setId("{ADD NEW BATCHID}");
                searchArray.add(0,cs);
                return searchArray;
            default:
                break;
        }
        return null;
    }
    public void refresh() {

    }

    /**
     * Implemented by the host activity; onStockAdded is called once addNewStock reports success.
     */
    public interface OnStockListener {
        public void onStockAdded();
    }
}
