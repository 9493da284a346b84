/*
 * Loads one stored stock purchase ledger by its record id, shows its header fields and one row per
 * medicine, and lets the user change quantities, supplier, invoice, purchase type and remarks, or
 * add a payment, before sending the edited ledger to the server. calculateInvoiceBill recomputes
 * the bill totals and each medicine's retail price into the shared ledger, and the list adapter
 * reads those prices through calculateRP when it binds rows. Saving checks each row's quantity
 * change against the available stock of its batch, validates the text inputs, appends an edit
 * history and then calls saveInServer. saveInServer reports success to the host activity through
 * OnStockModifyListener. A fresh database copy of the same record serves as the unedited reference
 * in both saveStock and saveInServer.
 */
package com.alvenix.admin.Pharmacy.Stock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.AlertInputDialog;
import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.Pharmacy.data.PharmaAvailableStock;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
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
import java.util.Date;
import java.util.List;

/**
 * Fragment that edits one existing purchase entry; the host activity must implement
 * OnStockModifyListener, and the record id arrives through the arguments set by newInstance.
 */
public class ModifyStockFragment extends Fragment {
    /**
     * Month and two-digit year format, used only for each row's expiry date.
     */
    private SimpleDateFormat sdfmy = new SimpleDateFormat("MM/yy");

    pharmaStockMedlistAdapter mpharmaStockMedlistAdapter;
    private OnStockModifyListener mCallback;
    /**
     * Argument key under which newInstance stores the record id and onCreate reads it back.
     */
    private static final String STOCK_RECORD_ID = "record_Id";
    private String mRecordId;
    /**
     * Medicine rows being edited, filled by setData from the ledger's medicine list or set to an
     * empty list when that is null; saveStock writes it back with setMedicines.
     */
    private List<PharmacyStockPurchaseLedger.PharmaStockMedicine> mData;
    ListView pharmaStockMedlist;
    /**
     * These row views are fields of the fragment, not of each row: getView reassigns them for
     * every row it binds, and calculateRP and loadTextViewData write through whichever row was
     * bound last.
     */
    private Button saleDisc, btnQty, btnFreeQty, medDisRate,btnBatchId;
    private CheckBox gstOnDiscountedPrice,includeCessCb;
    /**
     * Copied from the two checkboxes at the start of every calculateInvoiceBill; calculateRP reads
     * isCessIncluded as left by the most recent calculation.
     */
    private boolean isGSTAfterDiscount = true,isCessIncluded = false;

    private EditText remarks, hsn, invoice,payment,addlBillDis;
    private Spinner mPurchaseType,mStatusType;
    private ImageButton btnsave;
    private Button  medicineNameButton, purDate;
    private TextView tvmrp,tvsr,tvpacksize,tvexpd,pRate,amount,gst,sgst,cgst,igst,cess,rpPlusTax, rack,invoiceBill;

    private PharmacyStockPurchaseLedger mStokeLedger;
    private Button supplierNameButton;
    /**
     * Type code handed to SearchDialog and compared in its callbacks to route a pick to
     * configureSupplierDetails.
     */
    private static final int POPUP_SUPPLIER_NAME = 1;
    /**
     * Day/month/two-digit-year format for purchase and payment dates.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

    /**
     * Storing the id in the arguments Bundle rather than a field lets the framework hand it back
     * when it recreates the fragment.
     */
    public static ModifyStockFragment newInstance(String recoredId) {
        ModifyStockFragment fragment = new ModifyStockFragment();
        Bundle args = new Bundle();
        args.putString(STOCK_RECORD_ID, recoredId);
        fragment.setArguments(args);
        return fragment;
    }

    public ModifyStockFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mRecordId stays null, and onCreateView then asks the database for a
        // record with a null id.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(STOCK_RECORD_ID);

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time, so a host without the listener is caught before
            // any save can call mCallback.
            mCallback = (OnStockModifyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStockModifyListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_add_stock, container, false);
        // Every later step dereferences this ledger, so the id must match a stored record or the
        // view cannot be built.
        mStokeLedger = PharmaDb.getInstance().getPharmaStockById(mRecordId);


        supplierNameButton = (Button) view.findViewById(R.id.supplierNameButton);

        supplierNameButton.setText(mStokeLedger.getSupplierName());
        addlBillDis = (EditText) view.findViewById(R.id.addlBillDis);
        addlBillDis.setText(""+mStokeLedger.getAddlBillDis());

        pharmaStockMedlist = (ListView) view.findViewById(R.id.pharmaStockMedlist);
        mpharmaStockMedlistAdapter = new pharmaStockMedlistAdapter(getActivity());
        pharmaStockMedlist.setAdapter(mpharmaStockMedlistAdapter);

        // setData has to run after mStokeLedger is loaded, since it reads the medicine list from
        // it.
        mpharmaStockMedlistAdapter.setData();
        mpharmaStockMedlistAdapter.notifyDataSetChanged();

        saleDisc = (Button) view.findViewById(R.id.saleDisc);


        TextView lbl = (TextView) view.findViewById(R.id.paymenttv) ;
        // The shared layout's payment field is relabelled because here it takes only an additional
        // payment on top of those already recorded; leaving it empty adds none.
        lbl.setText("New Payment");
        payment = (EditText) view.findViewById(R.id.payment);


        purDate = (Button) view.findViewById(R.id.purDate);
        purDate.setText(Utils.sdfformat(sdf, mStokeLedger.getPurchaseDate()));
        hsn = (EditText) view.findViewById(R.id.hsn);
        hsn.setText(mStokeLedger.getHSN());
        invoice = (EditText) view.findViewById(R.id.invoice);
        invoice.setText(mStokeLedger.getPurchaseInvoiceNumber());
        remarks = (EditText) view.findViewById(R.id.remarks);
        remarks.setText(mStokeLedger.getRemarks());

        gstOnDiscountedPrice = (CheckBox) view.findViewById(R.id.gstOnDiscountedPrice);
        includeCessCb = (CheckBox) view.findViewById(R.id.includeCessCb);
        // The payment history block appears only once something has been paid, one line per
        // payment as date:amount.
        if (mStokeLedger.getTotalPaymentDone() > 0) {
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.paymentHistRL);
            rl.setVisibility(View.VISIBLE);
            List<PharmacyStockPurchaseLedger.PharmaPayment> list = mStokeLedger.getPaymentList();
            StringBuilder sb = new StringBuilder();
            for (PharmacyStockPurchaseLedger.PharmaPayment payment : list) {
                sb.append(Utils.sdfformat(sdf,payment.getPaymentDate()) + ":" + payment.getAmountPaid() + "\n");
            }
            TextView paymentHist = (TextView) view.findViewById(R.id.paymentHist);

            paymentHist.setText(sb.toString());
        }


        mPurchaseType = (Spinner) view.findViewById(R.id.purtype);
        // A purchase type of "NEW" selects the first spinner item and any other value the second;
        // a null purchase type would throw here.
        if (mStokeLedger.getPurchaseType().equals("NEW")){
            mPurchaseType.setSelection(0);
        }else{
            mPurchaseType.setSelection(1);
        }
        btnsave = (ImageButton) view.findViewById(R.id.save);


        supplierNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchSpinner("Select Supplier", POPUP_SUPPLIER_NAME,0);
            }
        });
        purDate.setText(Utils.sdfformat(sdf, mStokeLedger.getPurchaseDate()));
        purDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar purC = Calendar.getInstance();
                // The picker opens at the stored purchase date, and a chosen date is written into
                // the ledger at once, before any save.
                purC.setTime(mStokeLedger.getPurchaseDate());
                DatePickerDialog picker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        purC.set(Calendar.YEAR, year);
                        purC.set(Calendar.MONTH, monthOfYear);
                        purC.set(Calendar.DATE, dayOfMonth);
                        purDate.setText(Utils.sdfformat(sdf,purC.getTime()));
                        mStokeLedger.setPurchaseDate(purC.getTime());
                    }

                }, purC.get(Calendar.YEAR), purC.get(Calendar.MONTH), purC.get(Calendar.DAY_OF_MONTH));
                picker.show();
            }
        });
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   //Save Stock
                // Recalculating first makes the totals, retail prices and total purchase cost that
                // saveStock compares against payments match the rows as currently edited.
                calculateInvoiceBill();
                mpharmaStockMedlistAdapter.notifyDataSetChanged();
                saveStock();
            }
        });
        // The shared add-stock layout's add, load and sort controls are hidden because rows cannot
        // be added or reordered when modifying.
        view.findViewById(R.id.add).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.load).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.sort).setVisibility(View.INVISIBLE);
        ImageButton refresh = (ImageButton) view.findViewById(R.id.refresh);
        // Recomputes the bill and redraws the rows without saving; editing a quantity alone does
        // not update the totals until this or save runs.
        refresh.setOnClickListener(new View.OnClickListener() {    //Calculate bill without saving
            @Override
            public void onClick(View v) {
                calculateInvoiceBill();
                mpharmaStockMedlistAdapter.notifyDataSetChanged();
            }
        });
        invoiceBill = (TextView) view.findViewById(R.id.totalBill);

        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.stock_status);
        rl.setVisibility(View.VISIBLE);
        mStatusType = (Spinner) view.findViewById(R.id.status);
        // Status is shown read-only, but saveStock still writes the selected item back, so the
        // mapping below decides the saved status.
        mStatusType.setEnabled(false);
        // OPEN, CLOSED and DELETED map to items 0, 1 and 2, and anything else falls back to 0; a
        // null status would throw in this switch.
        switch (mStokeLedger.getStatus()){
            case "OPEN":mStatusType.setSelection(0);
                break;
            case "CLOSED":mStatusType.setSelection(1);
                break;
            case "DELETED":mStatusType.setSelection(2);
                break;
            default:mStatusType.setSelection(0);
        }

        // Runs once at startup so the bill text and every retail price exist before the list rows
        // read them.
        calculateInvoiceBill();

        return view;
    }
    /**
     * Shows one row's retail price, that price with its taxes, and the paid amount, using the
     * retail price calculateInvoiceBill last stored. For example, a retail price of 20.16 with
     * CGST 6 and SGST 6 gives 20.16 × 1.12 = 22.58, and 10 paid units give an amount of 201.60.
     * Cess joins the tax sum only when isCessIncluded was set by the last calculation.
     */
    void calculateRP(int position){
        PharmacyStockPurchaseLedger.PharmaStockMedicine medicine = mData.get(position);
        float rate = medicine.getRetailPrice();

        float cess = (isCessIncluded)?medicine.getCess():0;
        float rateWithTax = rate * (1+(medicine.getIgst()+medicine.getCgst()+medicine.getSgst()+cess)/100);
        pRate.setText(String.format("%.2f",rate));
        rpPlusTax.setText(String.format("%.2f",rateWithTax));
        float amtf = rate * medicine.getPurchasePaidQuantity();
        amount.setText(String.format("%.2f",amtf));
    }

    /**
     * Totals every row, shows the bill summary and stores both the totals and each row's retail
     * price in the ledger. Example with GST after discount: 10 paid units at supplier rate 20,
     * discount 10%, CGST 6, SGST 6 give an amount of 200, a taxable base of 180, CGST and SGST of
     * 10.8 each, a discount of 20, a per-unit tax of (20 − 2) × 12 / 100 = 2.16, a retail price of
     * 20 + 2.16 − 2 = 20.16 and a grand total of 200 − 20 + 21.6 = 201.6.
     */
    void calculateInvoiceBill(){
        remarks.requestFocus();
        isGSTAfterDiscount = gstOnDiscountedPrice.isChecked();
        isCessIncluded = includeCessCb.isChecked();
        float totAmount = 0,totalDiscount = 0,totalCgst=0,totIgst=0,totSgst = 0,totalCess = 0;
        for (PharmacyStockPurchaseLedger.PharmaStockMedicine m : mData){
            float mAmount = m.getPurchasePaidQuantity()*m.getSupplierRate();
            // The undiscounted amount feeds the total before the discount step below can alter
            // mAmount.
            totAmount += mAmount;
            // With GST after discount the taxes are charged on the discounted amount; otherwise
            // they are charged on the full amount.
            if (isGSTAfterDiscount){
                mAmount = mAmount * (1-(m.getDiscountRate()/100));
            }

            float cess = (isCessIncluded)?m.getCess():0;

            totalCgst += (mAmount * m.getCgst())/100;
            totIgst += (mAmount * m.getIgst())/100;
            totSgst += (mAmount * m.getSgst())/100;
            totalCess += (mAmount * cess )/100;
            float tax = m.getIgst()+m.getCgst()+m.getSgst()+cess;
            // Per-unit discount in currency; free quantity earns no discount because only the paid
            // quantity multiplies it.
            float dis = (m.getSupplierRate() * m.getDiscountRate())/100;
            totalDiscount += dis * m.getPurchasePaidQuantity();
            float gst = ((isGSTAfterDiscount)?(m.getSupplierRate() - dis):m.getSupplierRate()) ;
            gst = gst *  tax / 100;
            // Per-unit retail price is the supplier rate plus its per-unit tax minus its per-unit
            // discount.
            float rp = m.getSupplierRate() + gst - dis;
            m.setRetailPrice(rp);
        }
        // Cess is added to the grand total but, unlike the three GST parts, is not shown in the
        // GST figure of the summary.
        float grandTotal = totAmount - totalDiscount + totalCgst +totIgst +totSgst +totalCess;
        invoiceBill.setText("Amount: " + String.format("%.2f",totAmount) +
                " ;  Discount: " + String.format("%.2f",totalDiscount) +
                " ;  GST: " + String.format("%.2f", (totalCgst+totIgst+totSgst))+
                " ;  Grand Total: " + String.format("%.2f",(grandTotal) )
        );
        // Stores the totals in the ledger; saveStock compares the total purchase cost set here
        // with the total payment.
        mStokeLedger.setTotalSupplierRate(totAmount);
        mStokeLedger.setTotalCGST(totalCgst);
        mStokeLedger.setTotalIGST(totIgst);
        mStokeLedger.setTotalSGST(totSgst);
        mStokeLedger.setTotalCESS(totalCess);
        mStokeLedger.setTotalPurchaseCost(grandTotal);

    }


    /**
     * Validates the edits and prepares the ledger for saving, then either saves directly or first
     * asks about an overpayment. Rows are checked one by one in stock units, meaning quantity
     * times pack size, against the available quantity of the same medicine and batch. Any failed
     * check shows a message and returns with nothing sent to the server.
     */
    void saveStock(){


        // A fresh copy of the stored record is the reference for quantity changes, the invoice
        // change and the accumulated edit details.
        PharmacyStockPurchaseLedger previous = PharmaDb.getInstance().getPharmaStockById(mRecordId);
        List<PharmacyStockPurchaseLedger.PharmaStockMedicine> previousMedicines = previous.getMedicines();
        StringBuilder medNameChangeStr = new StringBuilder();
        // Rows are paired with the stored ones by index, so the stored list must have at least as
        // many medicines as mData.
        for (int i = 0 ; i < mData.size() ; i++){
            PharmacyStockPurchaseLedger.PharmaStockMedicine currentMedicine = mData.get(i);
            PharmacyStockPurchaseLedger.PharmaStockMedicine previousMedicine = previousMedicines.get(i);
            float currentQty = currentMedicine.getPurchasePaidQuantity() + currentMedicine.getPurchaseFreeQuantity();
            float previousQty = previousMedicine.getPurchasePaidQuantity() + previousMedicine.getPurchaseFreeQuantity();
            // Paid and free quantities are converted to stock units by pack size, so a changed
            // pack size also changes the unit difference.
            currentQty = currentQty * currentMedicine.getPackSize();
            previousQty = previousQty * previousMedicine.getPackSize();
            float changedQty = currentQty - previousQty;
            int availQty = 0;
            // Only entries whose batch id equals this row's batch are summed into the available
            // quantity.
            List<PharmaAvailableStock> availableStockList = PharmaDb.getInstance().getPharmaAvailable(currentMedicine.getMedicineName(), 100, true);
            for (PharmaAvailableStock a : availableStockList){
                if (a.getBatchId().equals(currentMedicine.getBatchId())){
                    availQty += a.getAqty();
                }
            }
            LogUtils.d("Tester77","Available Qty:"+availQty);
            medNameChangeStr.append(ChangeHistory(currentMedicine,previousMedicine));
            // Example: stored 10 paid + 2 free at pack 10 is 120 units, edited to 5 paid is 50, a
            // change of −70; with 40 units available, 40 − 70 < 0, so 80 units count as sold and
            // at least 8 packs must stay.
            if (availQty + changedQty < 0){
                float sold =( previousQty -  availQty);
                float sold1 = sold/currentMedicine.getPackSize();
                // Only this row's quantities are put back to the stored values; rows checked
                // earlier keep their edits.
                currentMedicine.setPurchasePaidQuantity(previousMedicine.getPurchasePaidQuantity());
                currentMedicine.setPurchaseFreeQuantity(previousMedicine.getPurchaseFreeQuantity());
                AlertSimpleDialog.show(getActivity(),"INSUFFICIENT QTY -- " ,currentMedicine.getMedicineName() +"\n"+
                        ""+sold+" medicines already sold out in Row # "+i+". Maintain minimum as:"+sold1);
                return;
            }
        }


        // The invoice number is required, and this check comes after the stock check.
        if (invoice.getText().toString().trim().isEmpty()){
            Toast.makeText(getActivity()," Enter invoice number", Toast.LENGTH_LONG).show();
            return;
        }
        // Read before any payment is appended, so a refusal leaves the ledger as it was.
        String addlDisText = addlBillDis.getText().toString().trim();
        float addlDis;
        try {
            addlDis = addlDisText.isEmpty() ? 0 : Float.parseFloat(addlDisText);
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity()," Enter valid additional discount", Toast.LENGTH_LONG).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The payment text is parsed only when non-blank, and a value of zero or less adds no
        // payment.
        if (!payment.getText().toString().trim().isEmpty()){
            float paid;
            try {
                paid = Float.parseFloat(payment.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity()," Enter valid payment", Toast.LENGTH_LONG).show();
                return;
            }
            if (paid > 0){
                PharmacyStockPurchaseLedger.PharmaPayment pay = new PharmacyStockPurchaseLedger.PharmaPayment();
                pay.setPaymentMode("CASH");
                pay.setAmountPaid(paid);
                pay.setPaymentDate(new Date());
                sb.append("\nNew Payment:"+payment.getText().toString()+ " Date:"+Utils.sdfformat(sdf, new Date()));
                List<PharmacyStockPurchaseLedger.PharmaPayment> list = mStokeLedger.getPaymentList();
                if (list == null){
                    list = new ArrayList<>();
                }
                list.add(pay);
                mStokeLedger.setPaymentList(list);
                // The payment is added to the ledger here, before the server call; saveInServer's
                // ordinary error path puts the stored payments back.
                mStokeLedger.setTotalPaymentDone(mStokeLedger.getTotalPaymentDone() + paid);
            }
        }

        // Spinner items are read back as strings and stored as the purchase type as shown.
        String purType = (String) mPurchaseType.getSelectedItem();
        LogUtils.d("Tester2","purchase type: "+purType);
        mStokeLedger.setPurchaseType(purType);

        String newInvoice = invoice.getText().toString();
        // The stored invoice number must be non-null for this comparison.
        if (!previous.getPurchaseInvoiceNumber().equals(newInvoice)){
            sb.append("\nInvoice Change:"+previous.getPurchaseInvoiceNumber() + "==>" + newInvoice);
        }
        mStokeLedger.setPurchaseInvoiceNumber(newInvoice);

        String hsnv = hsn.getText().toString();
        mStokeLedger.setHSN(hsnv);
        mStokeLedger.setRemarks(remarks.getText().toString());
        mStokeLedger.setMedicines(mData);
        String status = (String) mStatusType.getSelectedItem();
        mStokeLedger.setStatus(status);
        mStokeLedger.setAddlBillDis(addlDis);
        mStokeLedger.setStockEdited(new Date());
        // New notes are appended to the stored edit details, so the history grows with every
        // successful save.
        mStokeLedger.setEditDetails(previous.getEditDetails() + "\n" + sb.toString() + medNameChangeStr.toString());
        // Compares the payment total, including any payment just added, with the purchase cost set
        // by the calculation that runs before every save.
        if (mStokeLedger.getTotalPaymentDone() > mStokeLedger.getTotalPurchaseCost()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Payment Exceeds.");
            alertDialogBuilder.setMessage("Total Payment Exceeds the total Amount. Do you want to make purchase and payment same before Saving?");
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PharmacyStockPurchaseLedger.PharmaPayment pay = new PharmacyStockPurchaseLedger.PharmaPayment();
                    pay.setPaymentMode("CASH");
                    // Total payment exceeds the cost here, so this balancing payment has a
                    // negative amount that brings the total paid exactly to the cost.
                    pay.setAmountPaid(mStokeLedger.getTotalPurchaseCost() - mStokeLedger.getTotalPaymentDone());
                    pay.setPaymentDate(new Date());
                    List<PharmacyStockPurchaseLedger.PharmaPayment> list = mStokeLedger.getPaymentList();
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(pay);
                    mStokeLedger.setPaymentList(list);
                    mStokeLedger.setTotalPaymentDone(mStokeLedger.getTotalPurchaseCost());

                    saveInServer();
                }
            });

            alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Choosing NO still saves, keeping the payment total above the cost.
                    saveInServer();
                }
            });
            alertDialogBuilder.show();
        }
            else{
                saveInServer();
        }
    }
    /**
     * Sends the ledger with a progress dialog shown and reports the outcome. Success and error
     * code 9501 both notify the host through mCallback, while any other error restores the stored
     * payment list and total, shows the save button again and displays the server's text. The
     * alerts are skipped when the fragment is no longer attached to an activity.
     */
    void saveInServer(){
        Utils.showProgressDialog(getActivity(),"Modify Stock","Stock updation in progress");
        // The save button stays hidden after this; only an ordinary error shows it again.
        btnsave.setVisibility(View.INVISIBLE);
        PharmaManager.getInstance().modifyStock(mStokeLedger, new IAsyncResponse() {
            @Override
            public void onResponse(Object object) {
                Utils.dismissProgressDialog();
                mCallback.onStockModified();
            }

            @Override
            public void onError(int errorCode, String text) {
                Utils.dismissProgressDialog();
                // Code 9501 is handled apart from other errors: the host is told the stock was
                // modified, the save button stays hidden and the payments added by this save are
                // not rolled back.
                if (errorCode == 9501){
                    mCallback.onStockModified();
                    if (getActivity() != null)
                        AlertSimpleDialog.show(getActivity(),"Error","\nMismatch in available Qty. Some Sales might have happend for this medicine. Refresh Stock and Try again. ");
                }else{
                    // The payments this save appended go back to the stored ones, so a retry
                    // does not add them again.
                    PharmacyStockPurchaseLedger stored = PharmaDb.getInstance().getPharmaStockById(mRecordId);
                    mStokeLedger.setPaymentList(stored.getPaymentList());
                    mStokeLedger.setTotalPaymentDone(stored.getTotalPaymentDone());
                    btnsave.setVisibility(View.VISIBLE);
                    if (getActivity() != null)
                        AlertSimpleDialog.show(getActivity(),"Error","" + text);
                }
            }
        });
    }


    /**
     * Builds a change note for one row by comparing name, manufacturer, batch, pack size, MRP,
     * supplier rate and both quantities with the stored row. The current row's name, manufacturer
     * and batch must be non-null because equals is called on them. Example: a paid quantity going
     * from 10 to 5 gives a heading line with the stored name followed by a line reading Paid
     * Qty:10==> 5 in the quantity's own format.
     */
    String ChangeHistory(PharmacyStockPurchaseLedger.PharmaStockMedicine cMedicine, PharmacyStockPurchaseLedger.PharmaStockMedicine pMedicine){
        StringBuilder sb = new StringBuilder();
        if (!cMedicine.getMedicineName().equals(pMedicine.getMedicineName())){
            sb.append("\nmedicine:"+pMedicine.getMedicineName() + "==> " + cMedicine.getMedicineName());
        }
        if (!cMedicine.getManuf().equals(pMedicine.getManuf())){
            sb.append("\nManuf:"+pMedicine.getManuf() + "==> " + cMedicine.getManuf());
        }
        if (!cMedicine.getBatchId().equals(pMedicine.getBatchId())){
            sb.append("\nbatchId:"+pMedicine.getBatchId() + "==> " + cMedicine.getBatchId());
        }
        if (cMedicine.getPackSize() != pMedicine.getPackSize()){
            sb.append("\npackSize:"+pMedicine.getPackSize() + "==> " + cMedicine.getPackSize());
        }
        if (cMedicine.getMRP() != pMedicine.getMRP()){
            sb.append("\nMRP:"+pMedicine.getMRP() + "==> " + cMedicine.getMRP());
        }
        if (cMedicine.getSupplierRate() != pMedicine.getSupplierRate()){
            sb.append("\nsupplierRate:"+pMedicine.getSupplierRate() + "==> " + cMedicine.getSupplierRate());
        }
        if (cMedicine.getPurchasePaidQuantity() != pMedicine.getPurchasePaidQuantity()){
            sb.append("\nPaid Qty:"+pMedicine.getPurchasePaidQuantity() + "==> " + cMedicine.getPurchasePaidQuantity());
        }
        if (cMedicine.getPurchaseFreeQuantity() != pMedicine.getPurchaseFreeQuantity()){
            sb.append("\nFree Qty:"+pMedicine.getPurchaseFreeQuantity() + "==> " + cMedicine.getPurchaseFreeQuantity());
        }
        // Returns an empty string when nothing changed, so unchanged rows add nothing to the edit
        // details.
        return ((!sb.toString().trim().isEmpty())?("\n"+pMedicine.getMedicineName()+":\n")+sb.toString():"");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The host activity implements this to learn that the modify flow finished, after a successful
     * save or after error 9501.
     */
    public interface OnStockModifyListener {
        void onStockModified();
    }

    /**
     * Binds one editable row per medicine in mData, reusing row views the list hands back.
     */
    class pharmaStockMedlistAdapter extends BaseAdapter {

        private static final String TAG = "IPServiceListAdapter";

        private LayoutInflater inflater = null;
        private Activity activity;

        public pharmaStockMedlistAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Returns zero before setData has run and mData is still null.
            return (mData != null) ? mData.size() : 0;

        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the medicine, so callers need mData to reach the
            // row's data.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.list_stock_med, parent, false);
            }

            // The quantity buttons are stored in the shared fields, and each click listener keeps
            // only the position to know which medicine to update.
            btnQty = (Button) vi.findViewById(R.id.qty);
            btnFreeQty = (Button) vi.findViewById(R.id.freeqty);
            btnQty.setText(""+mData.get(position).getPurchasePaidQuantity());
            btnQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertInputDialog.show(getActivity(), "Enter Qty", 0, new AlertInputDialog.OnInputListener() {
                        @Override
                        public void onItemInput(String text) {
                            // Input that is not a whole number stores 0; notifyDataSetChanged then
                            // rebinds the rows from mData.
                            int qty = 0;
                            try {
                                qty = Integer.parseInt(text);
                            }catch (NumberFormatException ni){}
                            mData.get(position).setPurchasePaidQuantity(qty);
                            btnQty.setText(text);
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            btnFreeQty.setText(""+mData.get(position).getPurchaseFreeQuantity());
            btnFreeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertInputDialog.show(getActivity(), "Enter Free Qty", 0, new AlertInputDialog.OnInputListener() {
                        @Override
                        public void onItemInput(String text) {
                            int qty = 0;
                            try {
                                qty = Integer.parseInt(text);
                            }catch (NumberFormatException ni){}

                            mData.get(position).setPurchaseFreeQuantity(qty);
                            btnFreeQty.setText(text);
                            notifyDataSetChanged();
                        }
                    });

                }
            });
            btnBatchId = (Button) vi.findViewById(R.id.batchId);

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
            pRate = (TextView) vi.findViewById(R.id.pRate);
            rpPlusTax = (TextView) vi.findViewById(R.id.rpPlusTax);
            amount = (TextView) vi.findViewById(R.id.amount);

            medDisRate = (Button) vi.findViewById(R.id.medDisRate);
            medDisRate.setText(""+mData.get(position).getDiscountRate());
            // calculateRP and loadTextViewData must run after the shared view fields above are set
            // for this row, because they write through those fields.
            calculateRP(position);
            loadTextViewData(position);


            vi.findViewById(R.id.delete).setVisibility(View.GONE);
            vi.findViewById(R.id.btnUp).setVisibility(View.GONE);
            vi.findViewById(R.id.btnDown).setVisibility(View.GONE);

            return vi;
        }

        /**
         * Copies the stored values of medicine i into the row views most recently bound by
         * getView, formatting money with two decimals and the expiry date with sdfmy.
         */
        void loadTextViewData(int i) {
            PharmacyStockPurchaseLedger.PharmaStockMedicine medicine = mData.get(i);
            btnBatchId.setText(medicine.getBatchId());
            tvmrp.setText(String.format("%.2f",medicine.getMRP()));
            tvsr.setText(String.format("%.2f",medicine.getSupplierRate()));

            tvpacksize.setText(medicine.getPackSize() + "");
            tvexpd.setText(Utils.sdfformat(sdfmy,medicine.getExpiryDate()));
            rack.setText(medicine.getRackPosition());
            gst.setText(medicine.getGst()+"");
            cgst.setText(medicine.getCgst()+"");
            igst.setText(medicine.getIgst()+"");
            sgst.setText(medicine.getSgst()+"");
            cess.setText(medicine.getCess()+"");
            String medicineName = medicine.getMedicineName();
            // A null or blank medicine name is shown as CLICK.
            medicineName = ((medicineName == null || medicineName.trim().isEmpty())?"CLICK":medicineName);
            medicineNameButton.setText(medicineName);

        }

        /**
         * Points mData at the ledger's medicines and redraws the list; mStokeLedger must be loaded
         * before this is called.
         */
        public void setData() {
            mData = mStokeLedger.getMedicines();
            if (mData == null)
                mData = new ArrayList<>();
            this.notifyDataSetChanged();
        }

    }
    public void refresh(){
    }


    /**
     * Opens a searchable picker whose pages come from getDataFromSearchSpinner; only a pick made
     * with type POPUP_SUPPLIER_NAME changes anything.
     */
    public void selectSearchSpinner(String label, final int type, final int position) {

        SearchDialog.show(getActivity(), label, type, new SearchDialog.OnSearchListener() {
            @Override
            public void OnItemSelected(SearchDialog.SpinnerData item) {
                if (type == POPUP_SUPPLIER_NAME){
                    configureSupplierDetails(item.getId());
                }
            }

            @Override
            public void onSearchRefresh() {

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String keyword, int page) {
                return getDataFromSearchSpinner(keyword, page, position);
            }
        });

    }

    /**
     * Looks up the picked supplier and puts its id and name into the ledger and its HSN into the
     * HSN field, replacing what was typed there. The lookup must return at least one supplier,
     * because get(0) on an empty list throws.
     */
    void configureSupplierDetails(String supplierId){
        PharmacySupplier supplier = PharmaDb.getInstance().getPharmaSupplierList(supplierId, true).get(0);
        mStokeLedger.setSupplierId(supplier.getSupplierId());
        mStokeLedger.setSupplierName(supplier.getName());
        supplierNameButton.setText(supplier.getName());
        hsn.setText(supplier.getHsn());

    }

    /**
     * Builds picker entries from suppliers matching the keyword, which is trimmed and upper-cased,
     * or empty when null. Each entry carries the supplier's name and id.
     */
    List<SearchDialog.SpinnerData> getDataFromSearchSpinner(String keyword, int type, int position) {
        List<SearchDialog.SpinnerData> res = new ArrayList<>();
        String keywordString = (keyword == null) ? "" : keyword.trim().toUpperCase();
        switch (type) {
            case POPUP_SUPPLIER_NAME: {
                List<PharmacySupplier> list = PharmaDb.getInstance().getPharmaSupplierList(keywordString, true);
                for (PharmacySupplier item : list) {
                    SearchDialog.SpinnerData sd = new SearchDialog.SpinnerData();
                    sd.setName(item.getName());
                    sd.setId(item.getSupplierId());
                    res.add(sd);
                }
                return res;
            }
        }
        // Any type other than POPUP_SUPPLIER_NAME returns null rather than an empty list.
        return null;
    }

}
