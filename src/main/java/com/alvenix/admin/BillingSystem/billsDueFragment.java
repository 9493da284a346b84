/*
 * Shows a patient's unpaid charges as a checkable list and hands the chosen ones, together with a
 * doctor, to the host activity. The module argument picks the source on each load: lab tests with
 * a balance left, OPD bill items not yet billed, inpatient services plus room rent, or an empty
 * list for general payments. Every source is turned into HospBilling.HospBillItem rows in mData.
 * mselectedElements runs parallel to mData with one 0/1 flag per row, and it is rebuilt as all
 * zeros whenever mData is reloaded or grows. Extra charges come back from IPAddNewServiceActivity
 * and are appended, and the add-to-bill button sends the flagged rows to the host's
 * OnBillsSelectListener.
 */
package com.alvenix.admin.BillingSystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.admin.InPatient.manage.IPAddNewServiceActivity;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class billsDueFragment extends Fragment {

    /**
     * Request code for IPAddNewServiceActivity; DOC_NAME_PICKER shares the value 1 but is a
     * search-dialog list type, so the two are never compared.
     */
    private static final int ADD_SERVICE = 1;
    private static final int DOC_NAME_PICKER = 1;
    private OnFragmentInteractionListener mListener;
    /**
     * Read from the arguments in onCreate and replaced by refresh; the OPD, lab and IPD loaders
     * look bills up by these ids.
     */
    private String mRecordId,mPatId;
 /**
  * Chooses the loader in IPBillsDueListAdapter.setData.
  */
 private   String mModule;
    private Button docNameBtn;
    private ImageButton addService;
    /**
     * Doctor sent along with the selected bills; the OPD and lab loaders set it, setData falls
     * back to the first doctor, and the picker edits this same object in place.
     */
    private Hospital.Staff mDoctor=null;
    /**
     * The host activity, cast in onAttach; only the add-to-bill button calls it.
     */
    private OnBillsSelectListener mCallback;

    public interface OnBillsSelectListener {
        void onDueBillsSelected(List<HospBilling.HospBillItem> bills, Hospital.Staff doc);
    }

    private ImageButton addToBill;

    private IPBillsDueListAdapter billsDueListAdapter;
    private ListView billsDuelist;
    /**
     * Category codes written into each item so the receiver can tell room rent, inpatient service,
     * lab and general charges apart.
     */
    private static final int BILL_CAT_ROOM_RENT=0;
    private static final int BILL_CAT_IP_SERVICE=1;
    private static final int BILL_CAT_LAB=2;
    private static final int BILL_CAT_GENERAL=100;
    /**
     * One flag per mData row, 1 for checked and 0 for not; index i must match mData position i.
     */
    private int[] mselectedElements=null;
    private static final String RECORD_ID = "record_id";
    private static final String MODULE_NAME = "module_id";
    private static final String PATIENT_ID= "patient_id";
    private List<HospBilling.HospBillItem> mData;
    /**
     * Fixed when the fragment is created; the OPD and lab lookups use it as the day to fetch.
     */
    private Date mDateSelected=new Date();

    /**
     * Stores the ids and module as arguments, which onCreate reads back, so they are kept when the
     * framework recreates the fragment.
     */
    public  static billsDueFragment newInstance(String recordId, String module, String patId){
        billsDueFragment fragment = new billsDueFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        args.putString(MODULE_NAME, module);
        args.putString(PATIENT_ID, patId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Before onCreateView the adapter is null, so only the ids change and the load happens when
     * the view is built.
     */
    public void refresh(String recId,String patId){
        mRecordId=recId;
        mPatId=patId;
        if (billsDueListAdapter!=null){
            billsDueListAdapter.setData();
            billsDueListAdapter.notifyDataSetChanged();
        }
    }
    public billsDueFragment() {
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
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_ip_bill_due, container, false);
        billsDuelist = (ListView)rootView. findViewById(R.id.ipBillslist);
        billsDueListAdapter=new IPBillsDueListAdapter(getActivity());
        billsDuelist.setAdapter(billsDueListAdapter);
        // Loads before the first draw; setData also allocates the selection flags and picks a
        // fallback doctor.
        billsDueListAdapter.setData();
        billsDueListAdapter.notifyDataSetChanged();

        addToBill= (ImageButton)   rootView.findViewById(R.id.addToBill);
        addToBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<HospBilling.HospBillItem> items=new ArrayList<>();
                // Walks mData and the flags in step, so the chosen items keep list order.
                for (int i=0; i<mData.size(); i++){
                    if (mselectedElements[i]==1){
                        items.add(mData.get(i));
                        LogUtils.d("Alex3","ADDED TO LIST:"+mData.get(i).getBillType());
                    }
                }
                // An empty selection stops here with a toast, so the host never gets an empty
                // list.
                if (items.size()==0){
                    Toast.makeText(getActivity(),"Select atleast one item",Toast.LENGTH_LONG).show();
                    return;
                }
                LogUtils.d("Alex33","Doc in bill due:"+mDoctor.getStaffName());
                mCallback.onDueBillsSelected(items,mDoctor);
            }
        });

        docNameBtn= (Button) rootView.findViewById(R.id.docName);
        // Shows the doctor already chosen when the view is rebuilt, upper-cased.
        if (mDoctor!=null){
            docNameBtn.setText(mDoctor.getStaffName().toUpperCase());
        }
        docNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchSpinner("Select Doctor",DOC_NAME_PICKER,0);
            }
        });


        addService=(ImageButton)  rootView.findViewById(R.id.addService);
        addService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addService();
            }
        });

        return rootView;
    }


    /**
     * A pick from the doctor list writes the id and name into the existing mDoctor object instead
     * of replacing it, and the button text follows.
     */
    public void selectSearchSpinner(String title, final int listType, final int moduleType){
        SearchDialog.showwithRefresh(getActivity(),title,
                listType, new SearchDialog.OnSearchListener() {
                    @Override
                    public void OnItemSelected(SearchDialog.SpinnerData item) {
                        if (listType== DOC_NAME_PICKER) {
                            mDoctor.setStaffId(item.getId());
                            mDoctor.setStaffName(item.getName());
                            docNameBtn.setText(item.getName());
                        }
                    }

                    @Override
                    public List<SearchDialog.SpinnerData> getData(String filter, int entry) {
                        return getDataFromSearchSpinner(filter,entry,moduleType);

                    }

                    @Override
                    public void onSearchRefresh() {


                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    /**
     * Normalises the filter before the doctor query: null becomes empty, then it is trimmed and
     * upper-cased, so " ra " is sent as "RA"; list types other than the doctor picker give null.
     */
    List<SearchDialog.SpinnerData> getDataFromSearchSpinner(String filter, int listType, int moduleType) {
        List<SearchDialog.SpinnerData> list = new ArrayList<SearchDialog.SpinnerData>();
        if (filter == null)
            filter="";
        filter =filter.trim();
        filter=filter.toUpperCase();

        if (listType != DOC_NAME_PICKER) {
            return null;
        }
        List<Hospital.Staff> mStaffDetailsRef =PatientDb.getInstance().getDoctors(filter);
        for (Hospital.Staff c: mStaffDetailsRef){
            SearchDialog.SpinnerData data=new SearchDialog.SpinnerData();
            data.setName(c.getStaffName());
            data.setId(c.getStaffId());
            list.add(data);
        }

        return list;
    }


    /**
     * The doctor's name by getDoctorById; the lookup gives a doctor without a name for an id no
     * doctor holds, and then the id itself stands for the name.
     */
    static String doctorName(String docId) {
        // String.valueOf turns a null id into the text "null", which is then both looked up and
        // used as the fallback name.
        String name = PatientDb.getInstance().getDoctorById(String.valueOf(docId)).getName();
        return name != null ? name : String.valueOf(docId);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Reads dates with milliseconds and a trailing Z matched as plain text, so the Z is not taken
     * as a time zone.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    /**
     * Passes the record id and module to the add-service screen; its result comes back to
     * onActivityResult under ADD_SERVICE.
     */
    void  addService( ){
        Intent intent=new Intent(getActivity(), IPAddNewServiceActivity.class);
        LogUtils.d("Alex3"," In Add service Fragment record id:"+mRecordId);
        intent.putExtra("RECORD_ID",mRecordId);
        intent.putExtra("MODULE_NAME",mModule);
        startActivityForResult(intent,ADD_SERVICE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results leave the list and the ticks untouched.
        if (requestCode==ADD_SERVICE&& resultCode== Activity.RESULT_OK) {
            InPatientAppointment.IPService service = null;
            if (data != null) {

                String serviceString = data.getStringExtra("SERVICE_DATA");
                // The service comes back as JSON in the SERVICE_DATA extra; Gson gives null for a
                // missing string, which skips the add below.
                service = gson.fromJson(serviceString, new TypeToken<InPatientAppointment.IPService>() {
                }.getType());
            }

            if (service!=null) {
                // A new service becomes a general-category cash charge with no discount, GST or
                // round-off.
                HospBilling.HospBillItem bill= new HospBilling.HospBillItem();

                bill.setStaffID(service.getBillingBeneficiary());
                bill.setRemarks(service.getDescription()+"\n"+service.getRemarks());
                bill.setCategory(BILL_CAT_GENERAL);
                bill.setBillType(service.getServiceType());
                bill.setCost(service.getCost());
                bill.setPaymentMode("CASH");
                bill.setDiscount(0);
                bill.setGst(0);
                bill.setRoundOff(0);
                mData.add(bill);
            }
            // Rebuilt to match the new size, so any earlier ticks are cleared even when nothing
            // was added.
            mselectedElements=new int[mData.size()];
            billsDueListAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onDetach() {
        LogUtils.d("Alex3","On onDetach called");
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            mCallback =  (OnBillsSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBillsSelectListener");
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }




    /**
     * Reads the fragment's mData and mselectedElements directly, so setData on this adapter also
     * fills the fragment's state.
     */
    class IPBillsDueListAdapter extends BaseAdapter {
        private static final String TAG = "IPServiceListAdapter";
        private Activity activity;
        private LayoutInflater inflater = null;



        public IPBillsDueListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        }



        @Override
        public int getCount() {
            // Null mData counts as an empty list.
            return mData!=null?mData.size():0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Rows are recycled, so every text, visibility and listener below is set again for
            // each position.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.list_row_ip_bills, parent, false);

            }

            TextView testText = (TextView) vi.findViewById(R.id.billType);
            testText.setText(mData.get(position).getBillType());
            float online=mData.get(position).getAmountOnline();
            // The online part is shown only when above zero; for online 150 and cost 200 the text
            // is "Online Payment:150.0" then "Amount:200.0" on the next line.
            String onlineStr=online>0?"Online Payment:"+(online)+"\n":"";
            TextView amount = (TextView) vi.findViewById(R.id.amount);
            amount.setText(onlineStr+"Amount:"+mData.get(position).getCost());
            String enteredBy= mData.get(position).getStaffID();
            TextView enteredByTv = (TextView) vi.findViewById(R.id.enteredBy);

            // A blank or missing staff id hides the line rather than showing an empty label.
            if (enteredBy!=null && !enteredBy.trim().isEmpty()){
                enteredByTv.setVisibility(View.VISIBLE);
                enteredByTv.setText("Attended By:"+enteredBy);
            } else {
                enteredByTv.setVisibility(View.GONE);
            }

            TextView remarks = (TextView) vi.findViewById(R.id.remarks);
            remarks.setText("Remarks:\n"+mData.get(position).getRemarks());

            CheckBox selectCb = (CheckBox) vi.findViewById(R.id.select);
            // The new listener goes on before setChecked, so a recycled view's old listener, bound
            // to another position, cannot write this row's state into the wrong flag.
            selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        mselectedElements[position]=1;
                        LogUtils.d("Alex3","new Check box selected:"+position);
                    } else{
                        mselectedElements[position]=0;
                        LogUtils.d("Alex3","new Check box un selected:"+position);
                    }

                }
            });
            selectCb.setChecked(mselectedElements[position]==1);
            return vi;
        }

        /**
         * Dispatches on the module; a module that matches no case leaves mData as it was, though
         * the flags below are still reset.
         */
        public void setData() {

            switch (mModule){
                case "LAB_PAYMENT":
                    LABSetData();
                    break;
                case "GEN_PAYMENT":
                    GENSetData();
                    break;
                case "OPD_PAYMENT":
                    OPDSetData();
                    break;
                case "IPD_PAYMENT":
                case "IPD":
                    IPDsetData();
                    break;
            }
            if (mData!=null)
                mselectedElements=new int[mData.size()];

            // Only used when no loader set a doctor, which is always the case for general and IPD
            // loads.
            if (mDoctor==null){
                mDoctor=PatientDb.getInstance().getDoctors("").get(0);
            }

        }

        /**
         * General payments start empty; their rows come only from the add-service screen.
         */
        public void GENSetData() {
            if (mData==null){
                mData= new ArrayList<>();
            }
            mData.clear();
        }

        public void OPDSetData() {
            // Fetches the OPD bill for this patient, the selected day and this record.
            HospBilling bill = PatientDb.getInstance().getOPDBillDetailsByPatIdAndAppoId(mPatId,mDateSelected,mRecordId);
            if (mData==null){
                mData= new ArrayList<>();
            }
            mData.clear();
            // items are due only while the bill has not been generated yet
            if (bill.getBillId()==null||bill.getBillId().trim().isEmpty()) {
                List<HospBilling.HospBillItem> items = bill.getItems();
                for (HospBilling.HospBillItem item : items) {
                    mData.add(item);
                }
            }
            // The doctor is always replaced with the bill's beneficiary, even when no items are
            // due.
            mDoctor= new Hospital.Staff();

            mDoctor.setStaffName(doctorName(bill.getBillingBeneficiary()));
            mDoctor.setStaffId(bill.getBillingBeneficiary());
        }


        public void LABSetData() {
            // The selected day serves as both the start and the end of the date range.
            List<PatientLabTestRef> labTests= Labdb.getInstance().getLabTestListForAPatient(mPatId,mDateSelected,mDateSelected);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
            if (mData==null){
                mData= new ArrayList<>();
            }
            mData.clear();

            for (PatientLabTestRef test:labTests){
                // Tests without an id are skipped and contribute neither a row nor the doctor.
                if (test.getId()==null){
                    LogUtils.d("Alex22","empty id. not updated in server yet?");
                    continue;
                }
                // The first test that has an id sets the doctor, but only when none is set yet.
                if (mDoctor==null){
                    mDoctor= new Hospital.Staff();
                    mDoctor.setStaffName(doctorName(test.getDocId()));
                    mDoctor.setStaffId(test.getDocId());
                }
                List<PatientLabTestRef.LabPayment> payments=test.getPayment();
                String remarks="";
                float totalAmtReceivedUntilNow=0;
                for (PatientLabTestRef.LabPayment payment: payments) {
                    // Discount and round-off appear in the history text but are not counted as
                    // money received.
                    float discount=payment.getDiscount()+ payment.getRoundOff();
                    String discountStr=discount>0?" ( Discount :"+(discount)+" )":"";

                    float online=payment.getAmountOnline();
                    String onlineStr=online>0?" ( Online Payment :"+(online)+" )":"";
                    remarks+=Utils.sdfformat(dateFormatter,payment.getDate())+"==>"+payment.getCost() +discountStr+onlineStr+"\n";
                    // Received so far is the sum of each payment's cash cost plus its online
                    // amount.
                    totalAmtReceivedUntilNow+=payment.getCost()+payment.getAmountOnline();
                }
                // The header with the test name and full cost is added only when there is payment
                // history.
                if (!remarks.isEmpty()){
                    remarks=test.getTestName()+" Cost:"+test.getCost()+"\n"+"Payment History\n"+remarks;
                }
                double cost=test.getCost();
                // Only a balance makes a row: cost 500 with payments of 200 cash and 100 online
                // gives 300 received, so a row of 200 is added, while a fully paid test adds none.
                if (cost>totalAmtReceivedUntilNow){

                    HospBilling.HospBillItem labBillItem=new HospBilling.HospBillItem();
                    labBillItem.setCategory(BILL_CAT_LAB);
                    labBillItem.setBillType(test.getTestName());
                    labBillItem.setCost((float)cost-totalAmtReceivedUntilNow);
                    labBillItem.setAmountOnline(0);
                    labBillItem.setPaymentMode("CASH") ;
                    labBillItem.setDiscount(0);
                    labBillItem.setGst(0);
                    labBillItem.setRoundOff(0);
                    labBillItem.setStaffID(test.getDocId());
                    labBillItem.setRemarks(remarks);
                    labBillItem.setMapping_id(test.getId());
                    // Inserted at the front, so the last qualifying test is shown first.
                    mData.add(0,labBillItem);
                }
            }
        }

        public void IPDsetData() {
            List<InPatientAppointment.IPService> servicesList=IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getServiceList();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

            // A null service list counts as empty, so mData is still cleared and room rent is added.
            if (servicesList==null) {
                // Lets the clear and the room rent steps below run as for an empty list.
                servicesList=new ArrayList<>();
            }
            if (mData==null){
                mData= new ArrayList<>();
            }
            mData.clear();

            // Each service is inserted at the front, which reverses their order; room rows are
            // added after all of them.
            for (InPatientAppointment.IPService service:servicesList){
                HospBilling.HospBillItem labBillItem=new HospBilling.HospBillItem();
                labBillItem.setCategory(BILL_CAT_IP_SERVICE);
                labBillItem.setBillType(service.getServiceType());
                labBillItem.setCost(service.getCost());
                labBillItem.setPaymentMode("CASH") ;
                labBillItem.setDiscount(0);
                labBillItem.setGst(0);
                labBillItem.setRoundOff(0);
                labBillItem.setAmountOnline(0);
                labBillItem.setStaffID(service.getBillingBeneficiary());
                labBillItem.setRemarks(service.getDescription()+"\n"+service.getRemarks());
                labBillItem.setMapping_id(service.get_id());
                mData.add(0,labBillItem);
            }

            List<IPPatientRoom> roomInfoList= IPPatientDb.getInstance().getIPPatientByRecordId(mRecordId).getRoomInfo();

            for (IPPatientRoom roomInfo:roomInfoList){
                HospBilling.HospBillItem labBillItem=new HospBilling.HospBillItem();
                labBillItem.setCategory(BILL_CAT_ROOM_RENT);
                labBillItem.setBillType("ROOM RENT");
                // rent is charged per day, counting both the first and the last day
                long diff=roomInfo.getBookingEnd().getTime()-roomInfo.getBookingStart().getTime();
                // Integer division drops any part day before the first day is added: 47 hours
                // gives 1, then 2 days, and exactly 48 hours gives 3 days.
                long days=diff/(1000*60*60*24);
                days++;
                labBillItem.setCost(days*roomInfo.getRoomRent());
                labBillItem.setPaymentMode("CASH") ;
                labBillItem.setDiscount(0);
                labBillItem.setGst(0);
                labBillItem.setRoundOff(0);
                labBillItem.setAmountOnline(0);
                labBillItem.setRemarks("Room No:"+roomInfo.getRoomName()+"\nRoom Type:"+roomInfo.getRoomType()+"\nFrom:"+Utils.sdfformat(dateFormatter,roomInfo.getBookingStart())+"\nTo:"+Utils.sdfformat(dateFormatter,roomInfo.getBookingEnd())+"\n");
                labBillItem.setMapping_id(roomInfo.get_id());
                // Appended, so room rent rows follow the service rows in booking-list order.
                mData.add(labBillItem);
            }
        }




    }


}
