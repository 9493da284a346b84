/*
 * Shows a patient's bill items in an editable list and lets the user set per-item amounts, an
 * overall discount percentage, a GST rate, a round off, an online payment and remarks, then
 * submits the bill to the server. Every edit writes into the shared mData item list and then calls
 * calculateTotalPayableAmount, which first reapplies discount and GST to each item and then shows
 * the net total. The make-payment button applies the same figures once more, builds a HospBilling
 * and sends it through HospAddBillingData. On a status 200 reply the returned bill is stored
 * locally in the background, and the host activity, which must implement
 * OnPaymentCompletionListener, is told the payment is done.
 */
package com.alvenix.admin.BillingSystem;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertInputDialog;
import com.alvenix.admin.BillingSystem.db.HospBillingDb;
import com.alvenix.admin.InPatient.engine.manage.IPUtils;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link billsPaymentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class billsPaymentFragment extends Fragment {
    // the fragment initialization parameters
    private static final String RECORD_ID = "record_id";
    /**
     * Bundle keys written by newInstance and read back in onCreate, so both sides must use the
     * same constants.
     */
    private static final String MODULE_NAME = "module_id";
    private static final String PATIENT_ID = "patient_id";
    private static final String DOC_ID = "doc_id";
    private static final String DOC_NAME = "doc_name";
    /**
     * Search type passed to SearchDialog and matched again in both search callbacks;
     * getDataFromSearchSpinner returns null for any other value.
     */
    private static final int DOC_NAME_PICKER = 1;


    private Button onlinePaymentBtn;
    /**
     * GST rate as a whole percentage (0, 5, 12, 18 or 24), set by the radio group; it starts at 0
     * until a button is checked.
     */
    private float gst = 0;
    /**
     * Item list shared by reference between refresh, the adapter, the total calculation and the
     * submitted HospBilling, so an edit made in any of them is seen by all.
     */
    private List<HospBilling.HospBillItem> mData;
    private HospbillsPaymentListAdapter mbillsPaymentListAdapter;
    private ListView billsPaymentlist;
    /**
     * These buttons hold the overall discount percent and round off as their own text;
     * applyDicountAndGST reads the numbers back from that text.
     */
    private Button overalldiscountPercent, overallroundoff;
    private TextView totalTv;
    private OnFragmentInteractionListener mListener;
    private ImageButton makePayment;
    /**
     * Set in onAttach from the host activity and called once a bill has been stored locally.
     */
    private OnPaymentCompletionListener mCallback;
    private RadioGroup gstRG;
    private String mRecordId, mModule, mPatId;
    private Patient mPatient;

    /**
     * Doctor credited on the bill; onCreate builds it from the arguments and the doctor picker can
     * replace its id and name.
     */
    private Hospital.Staff mDoctor;
    private Button docNameBtn;

    public billsPaymentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BillsPaymentFragment.
     */
    public static billsPaymentFragment newInstance(String recordId, String module, String patientId, String docId, String docName) {
        // Packs the record, module, patient and doctor values into the arguments bundle so
        // onCreate can read them back after the fragment is created.
        billsPaymentFragment fragment = new billsPaymentFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        args.putString(MODULE_NAME, module);
        args.putString(PATIENT_ID, patientId);
        args.putString(DOC_NAME, docName);
        args.putString(DOC_ID, docId);
        LogUtils.d("Tracer33", "DocName : " + docName + " DocId" + docId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Takes the caller's list as is, without a copy, so later edits here change the caller's
     * items. Only the list view is redrawn; the total label keeps its old value until the next
     * calculateTotalPayableAmount call.
     */
    public void refresh(List<HospBilling.HospBillItem> results) {
        mData = results;
        if (mbillsPaymentListAdapter != null) {
            mbillsPaymentListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Requires the host activity to implement OnPaymentCompletionListener; any other host fails
     * here at once instead of later, when the bill completes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnPaymentCompletionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPaymentCompletionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the record, patient and doctor fields are left null.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
            mModule = getArguments().getString(MODULE_NAME);
            mPatId = getArguments().getString(PATIENT_ID);
            // The patient is read from the local database once, here; makePayment later takes the
            // name and phone from this object.
            mPatient = PatientDb.getInstance().getPatientDetail(mPatId);
            mDoctor = new Hospital.Staff();
            mDoctor.setStaffId(getArguments().getString(DOC_ID));
            mDoctor.setStaffName(getArguments().getString(DOC_NAME));

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_ip_bill_payment, container, false);

        billsPaymentlist = (ListView) layout.findViewById(R.id.ipBillslist);
        mbillsPaymentListAdapter = new HospbillsPaymentListAdapter(getActivity());
        billsPaymentlist.setAdapter(mbillsPaymentListAdapter);

        overalldiscountPercent = (Button) layout.findViewById(R.id.overalldiscount);
        overallroundoff = (Button) layout.findViewById(R.id.overallroundoff);
        final Button overallremarks = (Button) layout.findViewById(R.id.overallremarks);
        View header = layout.findViewById(R.id.header);
        header.setVisibility(View.VISIBLE);
        gstRG = (RadioGroup) layout.findViewById(R.id.gst);
        totalTv = (TextView) layout.findViewById(R.id.billTotal);
        docNameBtn = (Button) layout.findViewById(R.id.docName);
        // The doctor name from the arguments is shown upper-cased, while a name picked later in
        // the search dialog is shown as it is.
        docNameBtn.setText(mDoctor.getStaffName().toUpperCase());
        onlinePaymentBtn = (Button)layout.findViewById(R.id.onlinePayment);

        overallremarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remarks only change the button text; nothing is recalculated, and the text is
                // read back when the bill is built.
                AlertInputDialog.show(getActivity(), "Enter Remarks", 1,
                        new AlertInputDialog.OnInputListener() {
                            @Override
                            public void onItemInput(String input) {
                                overallremarks.setText(input);
                            }
                        });

            }
        });
        overallroundoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw input is stored as the button's text before the total is recomputed;
                // input that is not a number adds up as 0.
                AlertInputDialog.show(getActivity(), "Enter Round Off Amount", 0,
                        new AlertInputDialog.OnInputListener() {
                            @Override
                            public void onItemInput(String input) {
                                overallroundoff.setText(input);
                                calculateTotalPayableAmount();
                            }
                        });
            }
        });
        overalldiscountPercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertInputDialog.show(getActivity(), "Enter Discount %", 0,
                        new AlertInputDialog.OnInputListener() {
                            @Override
                            public void onItemInput(String input) {
                                overalldiscountPercent.setText(input);
                                calculateTotalPayableAmount();
                            }
                        });
            }
        });
        onlinePaymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The online amount is kept on the first item only, so an empty list first gets a
                // blank item to carry it. calculateTotalPayableAmount then subtracts it from the
                // total.
                AlertInputDialog.show(getActivity(), "ONLINE PAYMENT RECEIVED", 0,
                        new AlertInputDialog.OnInputListener() {
                            @Override
                            public void onItemInput(String input) {
                                if(mData.size()==0){
                                    HospBilling.HospBillItem hospBillItem = new HospBilling.HospBillItem();
                                    mData.add(hospBillItem);
                                    mbillsPaymentListAdapter.notifyDataSetChanged();
                                }
                                // A non-numeric entry is ignored here.
                                float onlineAmount;
                                try {
                                    onlineAmount = Float.parseFloat(input);
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                mData.get(0).setAmountOnline(onlineAmount);
                                onlinePaymentBtn.setText(input);
                                calculateTotalPayableAmount();
                            }
                        });
            }
        });
        docNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchSpinner("Select Doctor", DOC_NAME_PICKER, 0);


            }
        });
        mbillsPaymentListAdapter.notifyDataSetChanged();
        LogUtils.d("Tracer66", "create view On  paymentfragment :");
        makePayment = (ImageButton) layout.findViewById(R.id.makePayment);

        gstRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // An id outside the five cases leaves the current rate unchanged, but the total is
                // still recomputed below.
                switch (i) {
                    case R.id.gst0:
                        gst = 0;
                        break;
                    case R.id.gst5:
                        gst = 5;
                        break;
                    case R.id.gst12:
                        gst = 12;
                        break;
                    case R.id.gst18:
                        gst = 18;
                        break;
                    case R.id.gst24:
                        gst = 24;
                        break;
                }
                calculateTotalPayableAmount();
            }
        });

        makePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves focus to the list before the bill fields are read.
                billsPaymentlist.requestFocus();
                HospBilling hospBilling = new HospBilling();
                hospBilling.setModule(mModule);
                hospBilling.setRecordId(mRecordId);
                hospBilling.setPatId(mPatId);
                hospBilling.setPatName(mPatient.getName());
                hospBilling.setPatPhone(mPatient.getPhone());
                // Writes the current discount, GST and round off into the items, so the list
                // placed in the bill carries the same figures as the displayed total.
                applyDicountAndGST();
                hospBilling.setItems(mData);
                hospBilling.setRemarks(overallremarks.getText().toString());
                hospBilling.setBillingBeneficiary(mDoctor.getStaffId());
                LogUtils.d("Tracer66", "On make payment from mdata:"
                        + (mData.isEmpty() ? 0.f : mData.get(0).getCost()) + " discount:");

                // Hidden so it cannot be tapped again while the request is pending; every reply
                // path in HospAddBillingData shows it again.
                makePayment.setVisibility(View.INVISIBLE);
                HospAddBillingData(hospBilling);

            }
        });
        // Fills in the total label once at startup from whatever items mData already holds.
        calculateTotalPayableAmount();

        return layout;
    }

    // Spreads the overall discount and GST over every item; the round off is kept on the first item only
    void applyDicountAndGST() {
        // This also runs from onCreateView; button text that is not a number counts as 0.
        float discountPercent = parseOrZero(overalldiscountPercent.getText().toString());
        // Example: cost 200, discount 10 and gst 18 give a discount of 20 and GST of 36 on that
        // item. Round off is first cleared on every item, so repeated calls never leave an old
        // value behind, and then set on the first item alone, so it is counted once.
        float roundOff = parseOrZero(overallroundoff.getText().toString());
        for (HospBilling.HospBillItem bill : mData) {
            bill.setDiscount(bill.getCost() * discountPercent / 100);
            bill.setGst(bill.getCost() * gst / 100);
            bill.setRoundOff(0);
        }
        if (mData.size() > 0) {
            mData.get(0).setRoundOff(roundOff);
        }
    }

    /**
     * Keeps the button texts, which may still hold layout text or user input, from throwing when
     * they are read as numbers.
     */
    private float parseOrZero(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0.f;
        }
    }

    /**
     * Net total = sum of costs - discounts - round off + GST - online payments. Example: costs 200
     * and 100, discount 10, gst 18, round off 4, online 50 give 300 - 30 - 4 + 54 - 50 = 270,
     * shown as "270.0" because a float is turned into a string.
     */
    void calculateTotalPayableAmount() {
        applyDicountAndGST();

        float totalPayableAmt = 0.f;
        float gstPayableAmt = 0.f;
        float roundoffAmt = 0.f;
        float discountAmt = 0.f;
        float totalOnlinePayment = 0.f;

        for (HospBilling.HospBillItem bill : mData) {
            totalPayableAmt += bill.getCost();
            gstPayableAmt += bill.getGst();
            discountAmt += bill.getDiscount();
            roundoffAmt += bill.getRoundOff();
            totalOnlinePayment += bill.getAmountOnline();
        }
        totalTv.setText("" + (totalPayableAmt - discountAmt - roundoffAmt + gstPayableAmt-totalOnlinePayment));
    }

    /**
     * Wraps SearchDialog so that each query goes back to getDataFromSearchSpinner, and a pick of
     * the doctor type updates mDoctor and the doctor button.
     */
    public void selectSearchSpinner(final String title, final int SearchType, final int position) {
        SearchDialog.showwithRefresh(getActivity(), title, SearchType, new SearchDialog.OnSearchListener() {
            @Override
            public List<SearchDialog.SpinnerData> getData(String constraint, int SearchType) {
                return getDataFromSearchSpinner(constraint, SearchType, position);
            }

            @Override
            public void OnItemSelected(SearchDialog.SpinnerData data) {
                // The staff id is set before the name, and the id is what the bill later records
                // as its beneficiary.
                if (SearchType == DOC_NAME_PICKER) {
                    mDoctor.setStaffId(data.getId());

                    mDoctor.setStaffName(data.getName());
                    docNameBtn.setText(data.getName());
                }
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onSearchRefresh() {

            }
        });
    }

    List<SearchDialog.SpinnerData> getDataFromSearchSpinner(String constraint,
                                                            int SearchType, int position) {
        List<SearchDialog.SpinnerData> filterList = new ArrayList<>();
        // The query is trimmed and upper-cased before the doctor lookup, and a null constraint
        // becomes an empty string.
        String query = (constraint == null) ? "" : constraint.trim().toUpperCase();

        switch (SearchType) {
            case DOC_NAME_PICKER:
                List<Hospital.Staff> mDocList = PatientDb.getInstance().getDoctors(query);
                for (Hospital.Staff staff : mDocList) {
                    SearchDialog.SpinnerData spData = new SearchDialog.SpinnerData();
                    spData.setName(staff.getStaffName());
                    spData.setId(staff.getStaffId());
                    filterList.add(spData);
                }
                break;
            default:
                // Callers get null, not an empty list, for any search type other than the doctor
                // picker.
                return null;
        }
        return filterList;
    }

    /**
     * Forwards a Uri to mListener only when one is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference so it is not kept after the fragment leaves its activity.
        mListener = null;
    }

    /**
     * Sends the bill and handles the reply asynchronously, so the value returned is true whatever
     * the server later answers. The bill is turned into JSON with Gson and re-parsed as a
     * JSONObject so the current hospital's hospId can be added to it.
     */
    public boolean HospAddBillingData(HospBilling resBilling) {
        NetworkManager mNetworkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.ADD_HOSP_BILLING_URL);
        Gson gson = new Gson();
        String jsonString = gson.toJson(resBilling);
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
            json.put("hospId", LocalStorage.getInstance().getHospital().getHospId());
        } catch (JSONException ignored) {
        }
        LogUtils.d("Tracer33", "request :" + params.url + params.method + json);
        // Closes any progress dialog already showing before a new one opens for this request.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(), "Adding Billing", " to Server");
        mNetworkManager.request(params.url, params.method, null, json, params.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LogUtils.d("Tracer33", "On Success :" + response.toString());
                        try {
                            int status = response.getInt("status");
                            LogUtils.d("Tracer33", "On Success status :" + status);
                            // Only a body status of 200 counts as success. Any other status (a
                            // duplicate bill, say) falls through: the dialog closes, the server's
                            // message is shown and the button comes back for another try.
                            if (status == 200) {
                                makePayment.setVisibility(View.VISIBLE);
                                // The stored bill is the server's "bill" object, not the local
                                // one. It is parsed with a date format for timestamps ending in a
                                // literal Z.
                                JSONObject jsBill = response.getJSONObject("bill");
                                LogUtils.d("Tracer33", "JSON Bill:" + jsBill.toString() );
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                HospBilling billOut = gson.fromJson(jsBill.toString(),
                                        new TypeToken<HospBilling>() {
                                        }.getType());
                                if (billOut != null) {
                                    LogUtils.d("Tracer3", "Received rooms from server, total: ");
                                    // The reservation list refresh and the local save run off the
                                    // main thread. Only after both finish does onPostExecute close
                                    // the dialog and tell the host.
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            IPUtils.getHospAllReservationList(getActivity(), null);
                                            HospBillingDb.getInstance().addBillingData(billOut);
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            Utils.dismissProgressDialog();
                                            mCallback.onBillsPaidCompletion();
                                            super.onPostExecute(aVoid);
                                        }
                                    }.execute();
                                }
                                // Returns so the failure handling below runs only for a non-200
                                // status or a JSON error.
                                return;
                            }
                        } catch (JSONException e) {
                            LogUtils.d("Tracer33", "On exception error status :" + e.toString());
                            e.printStackTrace();
                        }
                        Utils.dismissProgressDialog();
                        makePayment.setVisibility(View.VISIBLE);
                        // Shows the server's "message" field, or "Billing failed" when the reply
                        // has none.
                        Toast.makeText(getActivity(), response.optString("message", "Billing failed"), Toast.LENGTH_LONG).show();
                        LogUtils.d("Tracer33", "On success but throwing exception :");
                    }

                    @Override
                    public void onError(int httpStatus, String message) {
                        LogUtils.d("Tracer33", "On error :" + message);
                        Utils.dismissProgressDialog();
                        makePayment.setVisibility(View.VISIBLE);
                    }
                }
        );
        return true;
    }

    /**
     * Callback for passing interaction events from this fragment to its host.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Implemented by the host activity; called after a successful bill has been saved locally.
     */
    public interface OnPaymentCompletionListener {
        void onBillsPaidCompletion();
    }

    /**
     * Binds one editable row to each mData item; a row's amount edit writes the item's cost and
     * recomputes the overall total.
     */
    class HospbillsPaymentListAdapter extends BaseAdapter {
        private static final String TAG = "IPServiceListAdapter";
        private LayoutInflater inflater = null;
        private Activity activity;

        public HospbillsPaymentListAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list can be drawn before refresh supplies data.
            if (mData != null) {
                return mData.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the item; callers that need the item must index
            // mData.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                // A recycled row is reused; only a fresh row is inflated.
                view = inflater.inflate(R.layout.list_row_ip_bills_edit, parent, false);
            }
            LogUtils.d("Tracer66", "get view On  paymentfragment adapetr: mdata size" + mData.size());

            TextView type = (TextView) view.findViewById(R.id.billType);

            String billType = mData.get(position).getBillType();
            // A missing bill type shows as an empty label rather than failing on upper-casing.
            type.setText(billType == null ? "" : billType.toUpperCase());

            final Button amountEt = (Button) view.findViewById(R.id.amount);
            // A recycled row is reset to the layout's "0" when the item has no cost.
            amountEt.setText(mData.get(position).getCost() > 0 ? "" + mData.get(position).getCost() : "0");

            // The click listener is set again on every bind so that a recycled row edits the item
            // at its current position.
            amountEt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertInputDialog.show(getActivity(), "Enter Amount", 0,
                            new AlertInputDialog.OnInputListener() {
                                @Override
                                public void onItemInput(String input) {
                                    // Input that cannot be parsed is refused with a toast and
                                    // the row keeps its cost.
                                    float value = 0.f;
                                    try {
                                        value = Float.parseFloat(input);
                                    } catch (Exception e) {
                                        Toast.makeText(getActivity(), "Pl enter a valid cost", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // The parsed value is stored on the item, but the button shows
                                    // the raw input text. The total is then recomputed, which also
                                    // reapplies discount and GST to the new cost.
                                    mData.get(position).setCost(value);
                                    amountEt.setText(input);

                                    calculateTotalPayableAmount();
                                }
                            });
                }
            });


            return view;
        }

        /**
         * Hands out the fragment's own list, so any change made through it changes the displayed
         * and submitted items.
         */
        public List<HospBilling.HospBillItem> getData() {
            return mData;
        }
    }


}
