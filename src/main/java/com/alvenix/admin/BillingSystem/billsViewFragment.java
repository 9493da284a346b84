/*
 * Shows the billing records for one patient record and module as a list, and prints a receipt for
 * any row. onCreate reads the record id, module and patient id from the arguments. onCreateView
 * builds the list, loads the patient and fills mData through the adapter's setData, which asks
 * HospBillingDb for bills logged today. refresh swaps the ids and reloads, but only once the
 * adapter exists. Each row's print icon renders HTML through buildHTML, which picks a receipt
 * template by module, and hands it to HTMLPrinter.
 */
package com.alvenix.admin.BillingSystem;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.BillingSystem.db.HospBillingDb;
import com.alvenix.admin.InPatient.engine.print.IPPrintBuilder;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class billsViewFragment extends Fragment {
    // the fragment initialization parameters
    private static final String RECORD_ID = "record_id";
    private static final String MODULE_NAME = "module_id";
    private static final String PATIENT_ID = "patient_id";

    private String mRecordId;
    private String mModule;
    private String mPatId;

    /**
     * Filled by the adapter's setData and read both by the adapter and by buildHTML, so a row
     * position is also an index into this list.
     */
    private List<HospBilling> mData = new ArrayList<>();
    private ImageButton makePayment;
    private ListView billsViewlist;
    private IPbillsViewListAdapter mbillsViewListAdapter;
    private OnFragmentInteractionListener mListener;
    private Patient mPatient;


    /**
     * The ids go into the arguments Bundle rather than fields, so onCreate can read them back when
     * the system re-creates the fragment.
     */
    public static billsViewFragment newInstance(String recordId, String module, String patientId) {
        billsViewFragment fragment = new billsViewFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        args.putString(MODULE_NAME, module);
        args.putString(PATIENT_ID, patientId);
        fragment.setArguments(args);
        return fragment;
    }

    public billsViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
            mModule = getArguments().getString(MODULE_NAME);
            mPatId = getArguments().getString(PATIENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_ip_bill_payment, container, false);
        billsViewlist = (ListView) view.findViewById(R.id.ipBillslist);
        mbillsViewListAdapter = new IPbillsViewListAdapter(getActivity());
        billsViewlist.setAdapter(mbillsViewListAdapter);
        LogUtils.d("Devz", "On create Called");

        // mPatient has to be loaded before the list draws, because getView puts the patient's name
        // at the top of every row.
        mPatient = PatientDb.getInstance().getPatientDetail(mPatId);
        // setData replaces mData, and notifyDataSetChanged makes the list redraw from the new
        // contents.
        mbillsViewListAdapter.setData(mRecordId);
        mbillsViewListAdapter.notifyDataSetChanged();

        makePayment = (ImageButton) view.findViewById(R.id.makePayment);
       // The payment button and the doctor label in this layout are hidden, so this screen only
       // lists and prints bills.
       makePayment.setVisibility(View.GONE);
       view.findViewById(R.id.docName).setVisibility(View.GONE);
        return view;
    }

    /**
     * If this runs before onCreateView, only the ids are stored, and onCreateView later loads the
     * data with them.
     */
    public void refresh(String recordId, String patientId) {
        this.mRecordId = recordId;
        this.mPatId = patientId;
        if (mbillsViewListAdapter != null) {
            mPatient = PatientDb.getInstance().getPatientDetail(mPatId);
            mbillsViewListAdapter.setData(mRecordId);
            mbillsViewListAdapter.notifyDataSetChanged();
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    class IPbillsViewListAdapter extends BaseAdapter {

        private static final String TAG = "IPServiceListAdapter";
        private LayoutInflater inflater = null;
        private Activity activity;


        public IPbillsViewListAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the bill; rows read mData directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_row_ip_bills_view, parent, false);
            TextView billDate = (TextView) convertView.findViewById(R.id.billDate);
            String pattern = "yyyy-MM-dd";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
           // The first line is the upper-cased patient name and the second is the bill's log time
           // as a date such as 2024-03-05.
           billDate.setText(mPatient.getName().toUpperCase() + "\n" + Utils.sdfformat(simpleDateFormat, mData.get(position).getLogTime()));


            ImageView imageView=(ImageView)convertView.findViewById(R.id.print);
            // A new listener is set on every bind, so a recycled row prints the bill at its
            // current position.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    printIPBill(position);
                }
            });

            TextView bettillDetails = (TextView) convertView.findViewById(R.id.billdetails);

            // Each item becomes a numbered block; for example, item 1 with cost 250.0 and no
            // online payment or discount gives "1. <type>: 250.0", then a referral line and, if
            // present, the remarks.
            StringBuilder stringBuilder = new StringBuilder();
            List<HospBilling.HospBillItem> itemList = mData.get(position).getItems();
            String remarks;
            int number = 1;
            stringBuilder.append("\n");
            for (HospBilling.HospBillItem item : itemList) {
                stringBuilder.append(number + ". " + item.getBillType() + ":\t\t\t" + item.getCost());
                float enlineAmount = item.getAmountOnline();
                if (enlineAmount > 0) {
                    stringBuilder.append("\nOnline Payment:\t\t\t" + enlineAmount);
                }
                float discount = item.getDiscount();
                if (discount > 0) {
                    stringBuilder.append("\nDiscount:\t\t\t" + discount);
                }
                // The beneficiary belongs to the bill, not to the item, so every block shows the
                // same name. If no doctor has that id (the lookup then gives a doctor without a
                // name), the raw id is shown.
                String beneficiary = mData.get(position).getBillingBeneficiary();
                Doctor doctor = PatientDb.getInstance().getDoctorById(String.valueOf(beneficiary));

                if (doctor.getName() != null) {
                    beneficiary = doctor.getName();
                }
                stringBuilder.append("\nReffered By:\t\t" + beneficiary);
                remarks = item.getRemarks();
                if (remarks != null && !remarks.trim().isEmpty()) {
                    stringBuilder.append("\n\nRemarks:\n" + remarks + "\n");
                }
                stringBuilder.append("\n\n");
                number++;
            }
            bettillDetails.setText(stringBuilder.toString());
            return convertView;
        }

        /**
         * Passing new Date() as both bounds limits results to bills logged today. An empty or null
         * recordId drops the record and patient filter, which leaves only module and date.
         */
        public void setData(String recordId) {
            mData.clear();
            List<HospBilling> ip_billList = HospBillingDb.getInstance().getHospbilling(recordId,mPatId,mModule, new Date(),new Date());
            for(HospBilling billList:ip_billList){
                // Inserting at the front reverses the query's descending record-id order.
                mData.add(0,billList);
            }
        }
    }
    /**
     * Uses the bill's beneficiary id to look up the doctor and falls back to the stored doctor
     * when there is none; the patient comes from LocalStorage rather than mPatient.
     */
    String buildHTML(int position) {

        IPPrintBuilder printBuilder = new IPPrintBuilder(getActivity());

        HospBilling hospBilling = mData.get(position);

        Doctor doctor;

        String docName = hospBilling.getBillingBeneficiary();
        if (docName != null) {
            doctor = PatientDb.getInstance().getDoctorById(docName);

        } else {
            doctor= LocalStorage.getInstance().getDoctor();
        }
        Patient currentPatient = LocalStorage.getInstance().getPatient();


        printBuilder.setPatient(currentPatient).setDoctor(doctor).setPatient(currentPatient).setIPBillDate(hospBilling.getLogTime()).setIPBillNum(hospBilling.getBillId()).setIPBill(hospBilling);

        String html;
        // Any module other than LAB, OPD or GEN, including IPD, gets the in-patient bill template.
        switch (mModule) {
            case "LAB":
                html = printBuilder.labReceiptHTML();
                break;
            case "OPD":
                html = printBuilder.opdReceiptHTML();
                break;
            case "IPD":
                html = printBuilder.ipBillReceiptHTML();
                break;
            case "GEN":
                html = printBuilder.genReceiptHTML();
                break;
            default:
                html = printBuilder.ipBillReceiptHTML();
        }

        LogUtils.d("Dev44", " HTML : " + html );
        return html;
    }
    /**
     * Called from a row's print icon; builds the HTML for that row's bill and sends it to the
     * printer.
     */
    private void printIPBill(int position) {
        String html = buildHTML(position);
        new HTMLPrinter(getActivity()).print(html);
    }
}
