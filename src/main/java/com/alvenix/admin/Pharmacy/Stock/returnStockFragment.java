/*
 * Builds a stock-return entry in which medicines come back from a patient, and submits it as a
 * ledger with purchase type RETURN through PharmaManager.addNewStock. The row list mData is shown
 * by the inner adapter and kept in step with mStokeLedger through setMedicines. Each row's name
 * and batch buttons open SearchDialog, and a pick copies medicine and batch data into the row
 * through configureMedicineDetails. The save click runs calculateInvoiceBill before saveStock,
 * because saveStock checks the supplier rates and uses the totals that calculation writes. On
 * success the host activity is told through OnReturnStockListener.
 */
package com.alvenix.admin.Pharmacy.Stock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertInputDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class returnStockFragment extends Fragment {
    /**
     * Search-type codes passed to SearchDialog; OnItemSelected, onSearchRefresh and
     * getDataFromSearchSpinner branch on them.
     */
    private final static int POPUP_MEDICINE_NAME=1;
    private final static int POPUP_BATCH_ID=4;

    /**
     * Host activity, cast in onAttach and called once a save succeeds.
     */
    private OnReturnStockListener mCallback;

    /**
     * Month/year pattern used for expiry dates in rows and in batch search entries.
     */
    private SimpleDateFormat sdfmy = new SimpleDateFormat("MM/yy");
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Rows of the return; setData fills it from the ledger, and add, delete and save push it back
     * with setMedicines.
     */
    private List<PharmacyStockPurchaseLedger.PharmaStockMedicine> mData;
    /**
     * Turns medicine and stock records into SpinnerData ids and parses them back on selection, so
     * both directions use the same date pattern.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    /**
     * Ledger that saveStock fills and submits; its purchase date is set when the view is created.
     */
    private PharmacyStockPurchaseLedger mStokeLedger = new PharmacyStockPurchaseLedger();

    private ListView pharmaStockMedlist;

    /**
     * Row widget fields below are reassigned on every getView call, so they point at the views of
     * whichever row was bound last.
     */
    private EditText hsn,remarks;
    private CheckBox mCollectGst;
    private EditText invoice, payment, saleDisc;
    private TextView invoiceBill;
    private ImageButton mSaveButton;
    private pharmaStockMedlistAdapter mpharmaStockMedlistAdapter;
    private Button btnQty,btnBatchId;
    private TextView tvpacksize,tvexpd, tvmrp, tvsr, rack, gst, cgst, igst,sgst,cess;
    private TextView rpPlusTax, amount, pRate;

    private Button medicineNameButton;
    public returnStockFragment() {
    }

    public static returnStockFragment newInstance() {
        returnStockFragment fragment = new returnStockFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnReturnStockListener; otherwise the cast failure is
            // rethrown with a message naming the activity.
            mCallback = (OnReturnStockListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnReturnStockListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout frameLayout = (FrameLayout) inflater.inflate(
                R.layout.fragment_return_stock, container, false);

        pharmaStockMedlist = ((ListView) frameLayout.findViewById(R.id.pharmaStockMedlist));
        // The adapter is created first because setData is an adapter method that initialises
        // mData, which the add button needs to be non-null.
        mpharmaStockMedlistAdapter = new pharmaStockMedlistAdapter(getActivity());
        pharmaStockMedlist.setAdapter(mpharmaStockMedlistAdapter);
        mpharmaStockMedlistAdapter.setData();
        mpharmaStockMedlistAdapter.notifyDataSetChanged();

        remarks= ((EditText) frameLayout.findViewById(R.id.remarks));
        mCollectGst = ((CheckBox) frameLayout.findViewById(R.id.collectGst));

        mSaveButton = ((ImageButton) frameLayout.findViewById(R.id.save));
        // Stamped once per view; saveStock reuses it as the payment date.
        mStokeLedger.setPurchaseDate(new Date());
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recalculating first sets each row's supplier rate and the ledger totals from the
                // current GST checkbox and quantities, which saveStock then checks and uses.
                calculateInvoiceBill();
                mpharmaStockMedlistAdapter.notifyDataSetChanged();
                saveStock();
            }
        });
        ImageButton button=  ((ImageButton) frameLayout.findViewById(R.id.add));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remarks.requestFocus();
                PharmacyStockPurchaseLedger.PharmaStockMedicine medicine = new PharmacyStockPurchaseLedger.PharmaStockMedicine();
                // New blank rows go in at index 0, so existing rows shift down one position and
                // are rebound.
                mData.add(0, medicine);
                mStokeLedger.setMedicines(mData);
                calculateInvoiceBill();
                mpharmaStockMedlistAdapter.notifyDataSetChanged();
            }
        });

        ImageButton rfresh=  ((ImageButton) frameLayout.findViewById(R.id.refresh));

        rfresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculateInvoiceBill();
                mpharmaStockMedlistAdapter.notifyDataSetChanged();
            }
        });

        invoiceBill = ((TextView) frameLayout.findViewById(R.id.totalBill));
        // Shows the ledger's stored total before any calculation has run; calculateInvoiceBill
        // replaces this text later.
        invoiceBill.setText("Total Amount: " + String.format("%.2f",mStokeLedger.getTotalPurchaseCost()));

        return frameLayout;
    }
    /**
     * Fills the price, price-with-tax and amount views for one row. Example: retail price 100 with
     * cgst 6, sgst 6, igst 0, cess 0 gives tax 12 and 112.00; quantity 3 gives amount 300.00,
     * taken from the price without tax. getView assigns pRate, rpPlusTax and amount just before
     * calling this, so the values land in that row.
     */
    void calculateRP(int pos)
    {

        PharmacyStockPurchaseLedger.PharmaStockMedicine med = mData.get(pos);

        float rp=med.getRetailPrice();
        float taxPercentage=med.getIgst()+med.getCgst()+ med.getSgst()+med.getCess();
        float rpPlusTax=rp*(1+(taxPercentage/100f));

        pRate.setText(String.format("%.2f", rp));
        this.rpPlusTax.setText(String.format("%.2f", rpPlusTax));
        float billAmt= rp*med.getPurchasePaidQuantity();
        amount.setText(String.format("%.2f",billAmt));

    }
    /**
     * Recomputes every row's supplier and retail price and the ledger totals. With GST collected,
     * MRP 112, gst 12, cess 0 and quantity 2 give a rate of 112*100/112 = 100, a bill of 200, cgst
     * 6 → 12, sgst 6 → 12, and a retail price of 100*1.12 = 112. Unchecked, the rate equals the
     * MRP, all taxes are 0 and the retail price equals the MRP.
     */
    void calculateInvoiceBill() {

        remarks.requestFocus();
        float totalBill = 0f,  totalcccg=0f,totaligst=0f,totalsgst=0f,totalcess=0f;
        for (PharmacyStockPurchaseLedger.PharmaStockMedicine medicine : mData) {

            float supplierRate,cgst,igst,sgst,gst,cess;

            // with GST collected, the rate is the MRP without GST and cess
            if (mCollectGst.isChecked()) {
                // The GST percentage plus cess is stripped back out of the MRP, so
                // supplierRate*(100+gst+cess)/100 returns the MRP.
                supplierRate =medicine.getMRP() *100/ ( 100f+medicine.getGst()+medicine.getCess());
                cgst=medicine.getCgst();
                igst=medicine.getIgst();
                sgst=medicine.getSgst();
                gst=medicine.getGst();
                cess=medicine.getCess();
            }
            else
            {
                supplierRate =medicine.getMRP() ;
                cgst=0;
                igst=0;
                sgst=0;
                gst=0;
                cess=0;

            }

            medicine.setSupplierRate(supplierRate);

            // Tax totals are percentages of this pre-tax amount; the retail price below uses the
            // gst field, while the totals use the separate cgst, igst and sgst fields.
            float billAmt=supplierRate  *medicine.getPurchasePaidQuantity();
            totalBill+=billAmt;
            totalcccg+=cgst*billAmt/100.0f;
            totaligst+=igst*billAmt/100.0f;
            totalsgst+=sgst*billAmt/100.0f;
            medicine.setRetailPrice(supplierRate*(1+(gst+cess)/100f));
            totalcess+=billAmt* cess /100.0f;

        }

        // Grand total repeats the pre-tax amount; the tax figure is shown as deducted and is never
        // added to it.
        invoiceBill.setText("Amount: " + String.format("%.2f", totalBill)
                + "      GST/CESS(DEDUCTED): " + String.format("%.2f", (totalcccg+totaligst+totalsgst+totalcess))
                + " ;  Grand Total: " + String.format("%.2f", (totalBill)));

        mStokeLedger.setTotalSupplierRate(totalBill);
        mStokeLedger.setTotalCGST(totalcccg);
        mStokeLedger.setTotalIGST(totaligst);
        mStokeLedger.setTotalSGST(totalsgst);
        mStokeLedger.setTotalCESS(totalcess);
        // Purchase cost equals the supplier total with no tax added; saveStock uses it as the
        // payment amount.
        mStokeLedger.setTotalPurchaseCost(totalBill);

    }


    /**
     * Checks the rows in order and stops at the first bad one with a toast. Row numbers shown are
     * zero-based indexes. Rows before the failing one have already been normalised.
     */
    void saveStock() {

        for(int i=0;i<mData.size();i++) {
            PharmacyStockPurchaseLedger.PharmaStockMedicine pharmaStockMedicine = mData.get(i);
            // Blank or whitespace-only batch ids are rejected as well as null ones.
            if (pharmaStockMedicine.getBatchId()==null ||  pharmaStockMedicine.getBatchId().trim().isEmpty()) {
                Toast.makeText(getActivity(), " Enter Batch ID in Row # "+i, Toast.LENGTH_LONG).show();
                return;
            }
            // Exact float comparison; any non-zero MRP passes, negatives included.
            if (pharmaStockMedicine.getMRP() == 0) {
                Toast.makeText(getActivity(), " Enter MRP in Row # "+i, Toast.LENGTH_LONG).show();
                return;
            }
            // Supplier rate is written by calculateInvoiceBill, which the save click runs just
            // before this.
            if (pharmaStockMedicine.getSupplierRate() == 0) {
                Toast.makeText(getActivity(), " Enter Supplier Rate in Row # "+i, Toast.LENGTH_LONG).show();
                return;
            }
            // Non-numeric quantity input is stored as 0 by the quantity dialog, so it stops here;
            // negative quantities pass.
            if (pharmaStockMedicine.getPurchasePaidQuantity() == 0) {
                Toast.makeText(getActivity(), " Enter Purchase Quantity in Row # "+i, Toast.LENGTH_LONG).show();
                return;
            }
            // Returns carry no free quantity or discount. Batch ids are trimmed and uppercased,
            // the same form the batch search compares against.
            pharmaStockMedicine.setPurchaseFreeQuantity(0);
            pharmaStockMedicine.setDiscountRate(0);
            pharmaStockMedicine.setBatchId(pharmaStockMedicine.getBatchId().trim().toUpperCase());

        }

        // Fixed supplier values mark the ledger as a return from a patient.
        mStokeLedger.setSupplierId("100");
        mStokeLedger.setSupplierName("FROM_PATIENT");


        // One cash payment for the whole cost, so total paid equals total purchase cost.
        PharmacyStockPurchaseLedger.PharmaPayment pharmaPayment = new PharmacyStockPurchaseLedger.PharmaPayment();
        pharmaPayment.setPaymentMode("CASH");
        pharmaPayment.setAmountPaid(mStokeLedger.getTotalPurchaseCost());
        pharmaPayment.setPaymentDate(mStokeLedger.getPurchaseDate());

        List<PharmacyStockPurchaseLedger.PharmaPayment> pl = new ArrayList<PharmacyStockPurchaseLedger.PharmaPayment>();
        pl.add(pharmaPayment);
        mStokeLedger.setPaymentList(pl);
        mStokeLedger.setTotalPaymentDone(mStokeLedger.getTotalPurchaseCost());
        mStokeLedger.setStatus("OPEN");
        mStokeLedger.setPurchaseType("RETURN");

        Random random=new Random();
        // nextInt(8999) yields 0..8998, so ids run from 1000 to 9998; 4321 gives invoice "I4321"
        // and HSN "H4321".
        int invoiceId  = random.nextInt(9000-1)+ 1000;
        mStokeLedger.setPurchaseInvoiceNumber("I"+invoiceId);
        mStokeLedger.setHSN("H"+invoiceId);
        mStokeLedger.setRemarks(remarks.getText().toString());
        mStokeLedger.setMedicines(mData);

        // Hidden while the request runs; only the error path shows it again, so after a success it
        // stays hidden.
        mSaveButton.setVisibility(View.INVISIBLE);
        Utils.showProgressDialog(getActivity(), "Adding Stock", "Stock updation in progress");
        // The response object is ignored; success only closes the progress dialog and notifies the
        // host.
        PharmaManager.getInstance().addNewStock(mStokeLedger, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                mCallback.onStockReturned();
            }

            @Override
            public void onError(int errCode, String errorMsg) {
                Utils.dismissProgressDialog();
                mSaveButton.setVisibility(View.VISIBLE);
                // The fragment may already be detached when the error arrives, so the toast needs
                // a live activity.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Stock return not saved: " + errorMsg, Toast.LENGTH_LONG).show();
            }
        });

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Opens the Utils batch-ID dialog for the given medicine.
     */
    void getCustomData(final PharmacyMedicine medicine)
    {
        Utils.createBatchIDDialog(getActivity(),medicine);
    }
    /**
     * Opens a searchable picker for row pos. The dialog asks getData for each query and reports
     * the picked entry to OnItemSelected, which branches on searchType.
     */
    public void selectSearchSpinner(String title, final int searchType, final int pos) {

        SearchDialog.showwithRefresh(getActivity(), title, searchType, new SearchDialog.OnSearchListener() {

            @Override
            public void OnItemSelected(SearchDialog.SpinnerData obj) {

                if(searchType==POPUP_MEDICINE_NAME) {
                    // The id holds the medicine JSON written by getDataFromSearchSpinner. Its
                    // first stock entry becomes the default batch, or none when the medicine has
                    // no stocks.
                    final PharmacyMedicine medicine = gson.fromJson(obj.getId(), new TypeToken<PharmacyMedicine>() {
                    }.getType());
                    PharmacyMedicine.StockDetails  stocks=null;
                    List<PharmacyMedicine.StockDetails>  stockList= (medicine != null) ? medicine.getStocks() : null;
                    if (stockList != null && stockList.size()>0)
                    {
                        stocks=stockList.get(0);
                    }
                    LogUtils.d("Alex555", "med json"+obj.getId()+" stockdetails:"+stocks);
                    configureMedicineDetails(medicine, pos, stocks);
                }
                if(searchType==POPUP_BATCH_ID) {
                    // Batch picks look up the medicine by the row's current name in the local
                    // database, so a medicine must already be chosen for the row.
                    String medName = mData.get(pos).getMedicineName();
                    final PharmacyMedicine medicine=PharmaDb.getInstance().getPharmaMedicine(medName);

                    // An entry named {ADD NEW BATCHID} opens the custom batch dialog instead of
                    // applying a stock record.
                    if (obj.getName().equals("{ADD NEW BATCHID}"))
                    {
                        getCustomData(medicine);
                    }
                    else {
                        // Other entries carry the stock record's JSON as written in the
                        // POPUP_BATCH_ID branch of getDataFromSearchSpinner.
                        final PharmacyMedicine.StockDetails stockDetails = gson.fromJson(obj.getId(), new TypeToken<PharmacyMedicine.StockDetails>() {
                        }.getType());
                        configureMedicineDetails(medicine, pos, stockDetails);
                    }
                }

            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String search, int searchType) {
                return getDataFromSearchSpinner(search, searchType, pos);
            }

            @Override
            public void onSearchRefresh() {
                // Refresh is handled only for batch search; it rebuilds the medicine's batch ids,
                // then reloads medicines on success. Only the error path here closes the progress
                // dialog.
                if(searchType==POPUP_BATCH_ID) {
                    String medName = mData.get(pos).getMedicineName();
                     Utils.showProgressDialog(getActivity(),"BatchID"," refreshing in progress. pl wait");
                     PharmaManager.getInstance().recreateBatchId(medName, new IAsyncResponse() {
                         @Override
                         public void onResponse(Object response) {
                             PharmaManager.getInstance().getPharmaMedicine(getActivity());
                         }

                         @Override
                         public void onError(int errCode, String errorMsg) {
                            Utils.dismissProgressDialog();
                         }
                     });
                }
            }

            @Override
            public void onCancelled() {

            }
        });

    }

    /**
     * Copies tax rates, rack and manufacturer from medicine, and batch, expiry and per-unit MRP
     * from stocks, into row pos. Example: pack MRP 120 and pack size 10 give 12.00 per unit; with
     * gst 12 and cess 0 the supplier rate is 12*100/112 ≈ 10.71. Without stocks the row gets an
     * empty batch, MRP and rate 0, and no expiry.
     */
    void configureMedicineDetails(PharmacyMedicine medicine, int pos, PharmacyMedicine.StockDetails  stocks)
    {
        PharmacyStockPurchaseLedger.PharmaStockMedicine pharmaMed= mData.get(pos);

        pharmaMed.setMedicineId(medicine.getMedicineId());
        pharmaMed.setMedicineName(medicine.getMedicineName());
        pharmaMed.setRackPosition(medicine.getRack());
        pharmaMed.setGst(medicine.getGst());
        pharmaMed.setIgst(medicine.getIgst());
        pharmaMed.setCgst(medicine.getCgst());
        pharmaMed.setSgst(medicine.getSgst());
        pharmaMed.setCess(medicine.getCess());
        pharmaMed.setManuf(medicine.getManufacturer());

        String batchId="";
        float pMRP=0;
        float pSupplierRate=0;
        int packSize=1;
        Date pexpiryDate=null;

        if (stocks!=null )
        {
            batchId=stocks.getBatchId();
            packSize=stocks.getPackSize();
            pexpiryDate=stocks.getExpiryDate();

            // Float division; a pack size of 0 gives an infinite or NaN MRP instead of an
            // exception.
            pMRP=stocks.getMRP()/(float)packSize;

            if (mCollectGst.isChecked()) {
                pSupplierRate =pMRP *100/ ( 100f+medicine.getGst()+medicine.getCess() );
            }
            else
            {
                pSupplierRate =pMRP  ;
            }

        }

        pharmaMed.setBatchId(batchId);
        pharmaMed.setMRP(pMRP);
        pharmaMed.setSupplierRate(pSupplierRate);
        // Stored as 1 because the MRP is now per unit, although the pack-size view is set to the
        // batch's pack size just below until the row is rebound.
        pharmaMed.setPackSize(1);
        pharmaMed.setExpiryDate(pexpiryDate);
        // These views are the last-bound row's fields; the notifyDataSetChanged at the end rebinds
        // every row from mData.
        btnBatchId.setText(batchId);
        tvmrp.setText(String.format("%.2f",pMRP));
        tvsr.setText(String.format("%.2f",pSupplierRate));
        tvpacksize.setText(""+packSize);
        tvexpd.setText(Utils.sdfformat(sdfmy,pexpiryDate));

        medicineNameButton.setText(medicine.getMedicineName());
        rack.setText(medicine.getRack());
        gst.setText(medicine.getGst()+"");
        cgst.setText(medicine.getCgst()+"");
        igst.setText(medicine.getIgst()+"");
        sgst.setText(medicine.getSgst()+"");

        cess.setText(medicine.getCess()+"");

        LogUtils.d("Alex1", "Medicne" + medicine.getMedicineName());
        mpharmaStockMedlistAdapter.notifyDataSetChanged();

    }


    /**
     * Builds the picker entries for a query, which is trimmed and uppercased, with null treated as
     * empty. Medicine search asks the database for matches with a limit of 20. Batch search
     * returns an empty list when the row's medicine or its stock list is missing.
     */
    List<SearchDialog.SpinnerData> getDataFromSearchSpinner(String query, int searchType, int pos) {
        List<SearchDialog.SpinnerData> list = new ArrayList<>();
        String search = (query == null) ? "" : query.trim().toUpperCase();

        switch (searchType) {
            case POPUP_MEDICINE_NAME: {
                List<PharmacyMedicine> medicineList = PharmaDb.getInstance().getPharmaMedicineList(search, 20);
                for (PharmacyMedicine ele : medicineList) {
                    SearchDialog.SpinnerData data = new SearchDialog.SpinnerData();
                    data.setName(ele.getMedicineName());
                    // The whole medicine goes into the id as JSON, so selection needs no second
                    // lookup.
                    data.setId(gson.toJson(ele));
                    list.add(data);
                }
                return list;
            }
            case POPUP_BATCH_ID: {

                String medName=mData.get(pos).getMedicineName();
                PharmacyMedicine medicine=PharmaDb.getInstance().getPharmaMedicine(medName);
                if (medicine==null)
                {
                    LogUtils.d("Alex555", "Med is empty .Medicine:"+medName);
                    return list;
                }

                List<PharmacyMedicine.StockDetails> stock = medicine.getStocks();

                if (stock == null) {
                    LogUtils.d("Alex555", "Medicine:"+medName);
                    return list;
                }
                for (PharmacyMedicine.StockDetails ele : stock) {
                    String batchId=ele.getBatchId();
                    batchId=  (batchId==null)?"":batchId.trim().toUpperCase();
                    // An empty query matches every batch, since every string contains "".
                    if (batchId.contains(search)) {
                        SearchDialog.SpinnerData data = new SearchDialog.SpinnerData();

                        String msg="BatchID:"+batchId+"\nPackSize:"+ele.getPackSize()+"\nExp:"+Utils.sdfformat(sdfmy,ele.getExpiryDate())+"\nMRP:"+String.format("%.2f",ele.getMRP());
                        data.setName(msg);
                        data.setId(gson.toJson(ele));
                        // Each match is inserted at the front, so entries appear in reverse
                        // stock-list order.
                        list.add(0,data);
                    }
                }
                return list;
            }

        }
        // Search types other than the two codes get null, not an empty list.
        return null;
    }

    public void refresh() {

    }

    /**
     * Reads mData straight from the fragment and writes each bound row's views into the fragment's
     * widget fields.
     */
    class pharmaStockMedlistAdapter extends BaseAdapter {

        private static final String TAG = "IPServiceListAdapter";
        private Activity activity;
        private LayoutInflater inflater = null;

        public pharmaStockMedlistAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position as a boxed integer, not the row object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            View view = convertView;
            // Recycled views keep their layout, but every listener below is reattached on each
            // bind so it captures the current position.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_stock_med, parent, false);
            }

            btnQty=((Button) view.findViewById(R.id.qty));
            // Free quantity is hidden, matching saveStock, which forces it to 0.
            view.findViewById(R.id.freeqtyRl).setVisibility(View.GONE);
            btnQty.setText("" + mData.get(position).getPurchasePaidQuantity());

            btnQty.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    AlertInputDialog.show(getActivity(), "Enter Qty", 0, new AlertInputDialog.OnInputListener() {
                        @Override
                        public void onItemInput(String input) {

                            // Unparseable input leaves qty at 0, while the button briefly shows
                            // the raw input until notifyDataSetChanged rebinds it from the stored
                            // value.
                            int qty=0;
                            try {
                                qty=Integer.parseInt(input);
                            }
                            catch(NumberFormatException e)
                            {

                            }
                            PharmacyStockPurchaseLedger.PharmaStockMedicine medicine= mData.get(position);
                            medicine.setPurchasePaidQuantity(qty);
                            btnQty.setText(input);
                            notifyDataSetChanged();
                        }
                    });



                }
            });

            btnBatchId =((Button) view.findViewById(R.id.batchId));


            tvsr = ((TextView) view.findViewById(R.id.rate));
            tvmrp = ((TextView) view.findViewById(R.id.mrp));
            tvpacksize = ((TextView) view.findViewById(R.id.packsize));
            rack = ((TextView) view.findViewById(R.id.rack));
            gst = ((TextView) view.findViewById(R.id.gst));
            cgst = ((TextView) view.findViewById(R.id.cgst));
            igst = ((TextView) view.findViewById(R.id.igst));
            sgst = ((TextView) view.findViewById(R.id.sgst));
            cess = ((TextView) view.findViewById(R.id.cess));
            medicineNameButton = ((Button) view.findViewById(R.id.medicineNameButton));

            tvexpd = ((TextView) view.findViewById(R.id.expiry));

            pRate = ((TextView) view.findViewById(R.id.pRate));
            rpPlusTax = ((TextView) view.findViewById(R.id.rpPlusTax));
            amount = ((TextView) view.findViewById(R.id.amount));

            // Runs after pRate, rpPlusTax and amount are assigned above, so it fills this row's
            // views.
            calculateRP(position);
            medicineNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnStockFragment.this.selectSearchSpinner("Select Medicine", POPUP_MEDICINE_NAME, position);
                }
            });

            btnBatchId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnStockFragment.this.selectSearchSpinner("Select Medicine", POPUP_BATCH_ID, position);
                }
            });
            loadTextViewData(position);

            ((ImageButton) view.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing by position shifts later rows up; the ledger totals stay as they
                    // are until the next recalculation.
                    mData.remove(position);
                    mStokeLedger.setMedicines(mData);
                    notifyDataSetChanged();
                }
            });
            ImageButton btnUp = (ImageButton) view.findViewById(R.id.btnUp);
            btnUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n=getCount();
                    LogUtils.d(TAG, "Alex: btn up click  " + position + " total size: " + n);
                    // The first row cannot move up.
                    if (position == 0) {
                        LogUtils.d(TAG, "Alex: btn up click. movement not possible ");
                        return;
                    }
                    PharmacyStockPurchaseLedger.PharmaStockMedicine currentItem = mData.get(position);
                    PharmacyStockPurchaseLedger.PharmaStockMedicine preItem = mData.get(position - 1);

                    mData.set(position, preItem);
                    mData.set(position - 1, currentItem);
                    notifyDataSetChanged();
                }
            });

            ImageButton btnDown = (ImageButton) view.findViewById(R.id.btnDown);
            btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n=getCount();
                    LogUtils.d(TAG, "Alex: btn down click  " + position + " total size: " + n);
                    // Only the last row is blocked; with 5 rows, position 4 is greater than 3 and
                    // returns.
                    if (position > (n-2)) {
                        LogUtils.d(TAG, "Alex: btn down click movement not possible ");
                        return;
                    }


                    PharmacyStockPurchaseLedger.PharmaStockMedicine currentItem = mData.get(position);
                    PharmacyStockPurchaseLedger.PharmaStockMedicine preItem = mData.get(position + 1);

                    mData.set(position, preItem);
                    mData.set(position + 1, currentItem);
                    notifyDataSetChanged();
                }
            });


            return view;
        }


        /**
         * Fills the row's views from its stored data; a missing or blank medicine name shows
         * "CLICK" as a prompt.
         */
        void loadTextViewData(int position) {
            PharmacyStockPurchaseLedger.PharmaStockMedicine medicine = mData.get(position);
            btnBatchId.setText(medicine.getBatchId());

            tvmrp.setText(String.format("%.2f", medicine.getMRP()));
            tvsr.setText(String.format("%.2f", medicine.getSupplierRate()));
            tvpacksize.setText(medicine.getPackSize() + "");
            tvexpd.setText(Utils.sdfformat(sdfmy, medicine.getExpiryDate()));
            rack.setText(medicine.getRackPosition());
            gst.setText(medicine.getGst() + "");
            cgst.setText(medicine.getCgst() + "");
            igst.setText(medicine.getIgst() + "");
            sgst.setText(medicine.getSgst() + "");
            cess.setText(medicine.getCess() + "");

            String text = medicine.getMedicineName();
            text = (text==null || text.trim().isEmpty())?"CLICK":text;
            medicineNameButton.setText(text);
        }

        /**
         * Adopts the ledger's own list when it has one; a newly created list reaches the ledger
         * only at the next setMedicines call.
         */
        public void setData() {
            mData = mStokeLedger.getMedicines();
            if (mData == null)
                mData = new ArrayList<PharmacyStockPurchaseLedger.PharmaStockMedicine>();

            notifyDataSetChanged();
        }

    }


    /**
     * Implemented by the host activity, which onAttach enforces; called after a return is saved.
     */
    public interface OnReturnStockListener {
        public void onStockReturned();
    }
}
