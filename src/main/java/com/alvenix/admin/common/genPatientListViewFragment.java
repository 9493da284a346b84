/*
 * Shows a searchable list of patients for one of several billing, lab, inpatient and record
 * modules, chosen by a module string passed in with a date through newInstance. onCreate reads the
 * module and date back from the arguments. onCreateView builds the list and the calendar, add and
 * search controls, then fills the list through the adapter's setData. setData clears the shared
 * mData and dispatches on the module to a loader that either appends to mData or replaces it with
 * a list from a database singleton. Tapping a row stores the full patient in LocalStorage and
 * reports the selection to the hosting activity, which must implement OnGenPatSelectListener.
 */
package com.alvenix.admin.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.BillingSystem.billPat;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.R;
import com.alvenix.admin.RegistrationActivity;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class genPatientListViewFragment extends Fragment {
    private static final String MODULE_NAME="module_id";
    private static final String DATE_STR_SELECTED="selectedDate";
    /**
     * The same pattern both writes the date into the arguments and parses it back, so the round
     * trip keeps whole seconds and drops milliseconds.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private String mModule;
    /**
     * Backing list for the adapter and the row-click handler. Some loaders append to it after
     * setData clears it; others replace the reference with a new list.
     */
    private List<billPat> mData = new ArrayList<>();
    /**
     * Date used by every date-dependent loader. The date picker changes this object in place with
     * setTime rather than assigning a new Date.
     */
    private Date mDateSelected = null;
    private ListView mPatLst;
    private HospPatListAdapter mHospPatListAdapter;

    /**
     * Both lists are filled only in onCreateView, and only for the OPD_PATIENTS_FOR_LAB module;
     * OPDPatsForLabSetData filters them without querying again.
     */
    private List<billPat> mOPDBillPatList;
    private List<String> mTodaysLabPatients;
    private ImageButton makePayment;

    private OnFragmentInteractionListener mListener;
    private OnGenPatSelectListener mCallback;


    /**
     * The date travels as a string formatted with sdf, so onCreate can parse it with the same
     * pattern.
     */
    public static genPatientListViewFragment newInstance(String mod, final Date selectedDate) {
        genPatientListViewFragment fragment = new genPatientListViewFragment();
        Bundle args = new Bundle();
        args.putString(MODULE_NAME, mod);
        args.putString(DATE_STR_SELECTED,Utils.sdfformat(sdf, selectedDate));
        fragment.setArguments(args);
        LogUtils.d("Dbgx", "genPatientListViewFragment created");
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host that does not implement the interface fails here with a message naming the
            // activity, rather than later when a row is tapped.
            mCallback = (OnGenPatSelectListener) activity;
        } catch (ClassCastException e) {
            // The callback was not implemented
            throw new ClassCastException(activity.toString()
                    + " must implement OnGenPatSelectListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mModule = getArguments().getString(MODULE_NAME);

            String dateSelected = getArguments().getString(DATE_STR_SELECTED);
            // If the stored string cannot be parsed, the selected date falls back to the current
            // time, so later loaders still get a usable date.
            try {
                mDateSelected = sdf.parse(dateSelected);
            } catch (ParseException e) {
                LogUtils.e("Dbg4", "Parsing ISO8601 datetime failed "+e);
                mDateSelected = new Date();
            }

            LogUtils.d("Dbg1", "Date selected "+sdf.format(mDateSelected));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_hospbill_labpatlist, container, false);
        mPatLst = (ListView)layout.findViewById(R.id.labPatList);
        mHospPatListAdapter = new HospPatListAdapter(getActivity());
        mPatLst.setAdapter(mHospPatListAdapter);

        LogUtils.d("Dbgz", "On create Called");

        // Still null when the fragment was created without arguments, since onCreate only sets it
        // from them.
        if(mDateSelected == null)
            mDateSelected = new Date();

        ImageButton iv = (ImageButton)layout.findViewById(R.id.calendar);
        ImageButton add = (ImageButton)layout.findViewById(R.id.add);


        // The calendar button is shown only in the view-only lab-by-day module, and the add button
        // in every other module. INVISIBLE keeps the hidden button's space in the layout.
        if (mModule.equals("LAB_ALL_FOR_A_GIVEN_DAY_VIEW")) {
            iv.setVisibility(View.VISIBLE);
            add.setVisibility(View.INVISIBLE);
        }
        else {
            iv.setVisibility(View.INVISIBLE);
            add.setVisibility(View.VISIBLE);
        }

        // Collects the ids of patients with a lab test on the selected date, plus the OPD patients
        // for lab on that date. OPDPatsForLabSetData later drops any OPD patient whose id is in
        // the first list.
        if ((mModule.equals("OPD_PATIENTS_FOR_LAB"))) {
            List<PatientLabTestRef> labTestLst = Labdb.getInstance().getLabTestsDateWise(mDateSelected, "");
            mTodaysLabPatients = new ArrayList<>();
            for (PatientLabTestRef ptlr:labTestLst)
            {
                mTodaysLabPatients.add(ptlr.getPatId());
            }

            mOPDBillPatList = PatientDb.getInstance().getOPDPatsForLab("", mDateSelected);
        }

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The calendar starts at the current selection, so the dialog opens on that day
                // and the time of day is kept after a new pick.
                final Calendar purC = Calendar.getInstance();
                purC.setTime(mDateSelected);

                DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        // monthOfYear is zero-based, as is Calendar.MONTH, so it is stored without
                        // adjustment; for example, March arrives and is stored as 2.
                        purC.set(Calendar.YEAR, year);
                        purC.set(Calendar.MONTH, monthOfYear);
                        purC.set(Calendar.DATE, dayOfMonth);

                                    // Mutating the shared Date lets the loaders see the new day.
                                    // The reload uses an empty filter, so any text still in the
                                    // search field no longer narrows the list.
                                    mDateSelected.setTime(purC.getTime().getTime());
                                    mHospPatListAdapter.setData("");
                                    mHospPatListAdapter.notifyDataSetChanged();

                    }


                };

                DatePickerDialog dp =new DatePickerDialog(getActivity(), ondate, purC.get(Calendar.YEAR), purC.get(Calendar.MONTH), purC.get(Calendar.DATE));
                dp.show();
            }

        });

        // Opens registration only; the list is not reloaded on return unless refresh is called.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent patReg = new Intent(getActivity(),
                        RegistrationActivity.class);
                startActivity(patReg);

            }
        });

        final EditText patSearch = (EditText)layout.findViewById(R.id.patSearch);
        patSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the whole field rather than the changed span, so every keystroke rebuilds
                // the list with the full filter text.
                String text = patSearch.getText().toString();
                mHospPatListAdapter.setData(text);
                mHospPatListAdapter.notifyDataSetChanged();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPatLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, final long id) {

                // The position indexes straight into mData, which lines up with the rows because
                // getCount and getView both read mData.
                Patient pat = PatientDb.getInstance().getPatientDetail(mData.get(position).getPatId());
                LocalStorage.getInstance().setPatient(pat);

                LogUtils.d("Dbg444", "Pat ID in List selector:"+mData.get(position).getPatId());
                mCallback.onGenPatSelected(mModule, mData.get(position).getPatId(), mData.get(position).getRecordId(), mDateSelected);
            }
        });

        // Initial fill with an empty filter, which every loader treats as matching all patients.
        mHospPatListAdapter.setData("");
        mHospPatListAdapter.notifyDataSetChanged();

        return layout;
    }

    /**
     * The adapter exists only after onCreateView, so calling this earlier does nothing. It reloads
     * with an empty filter.
     */
    public void refresh() {
        if(mHospPatListAdapter != null) {
            mHospPatListAdapter.setData("");
            mHospPatListAdapter.notifyDataSetChanged();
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

    class HospPatListAdapter extends BaseAdapter {
        private static final String TAG = "HospPatList";
        private Activity activity;
        private LayoutInflater inflater = null;


        public HospPatListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list shows zero rows instead of throwing.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            // Reuses a recycled row when the list supplies one, so both text fields must be reset
            // on every call.
            if (rowView == null)
                rowView = inflater.inflate(R.layout.list_common, viewGroup, false);

            TextView title = (TextView) rowView.findViewById(R.id.title);
            // A patient with no name gets blank title and details, clearing any text left from a
            // recycled row.
            if(mData.get(i).getName() == null) {
                title.setText("");
                ((TextView) rowView.findViewById(R.id.details)).setText("");
                return rowView;
            }

            // For example, name "ravi", id P12 and phone 555 give the title "RAVI" and the
            // two-line details "ID:P12" and "Phone:555".
            title.setText(mData.get(i).getName().toUpperCase());

            TextView details = (TextView) rowView.findViewById(R.id.details);
            String patIdStr = "ID:"+mData.get(i).getPatId();
            String phoneStr = "\nPhone:"+mData.get(i).getPhone();
            details.setText(patIdStr+phoneStr);

            return rowView;

        }



        /**
         * Name and id are compared in upper case, and phone as is. The filter "ra" becomes "RA"
         * and matches "Ravi", while "p12" becomes "P12" and matches id "p12". A patient who
         * matches is still skipped when their id is among the day's lab patients.
         */
        public void OPDPatsForLabSetData(String filter) {

            if (filter == null)
                filter = "";

            filter = filter.toUpperCase();

            // setData has already cleared mData; clearing again keeps this method correct if it is
            // called on its own.
            mData.clear();

            // Matching OPD patients that have no lab test on the selected day
            for (billPat pat : mOPDBillPatList) {
                if (pat.getName().toUpperCase().contains(filter) ||
                        pat.getPatId().toUpperCase().contains(filter) ||
                        pat.getPhone().contains(filter)) {
                    if (mTodaysLabPatients.contains(pat.getPatId())) {
                        continue;
                    }
                    mData.add(pat);

                }
            }
        }

        /**
         * The only difference between OPD_VIEW and OPD_PAYMENT is the payment flag passed to the
         * database query. The result replaces mData instead of being appended.
         */
        public void OPDSetData(String filter, boolean payment) {
            if (mDateSelected == null)
                mDateSelected = new Date();

            mData = PatientDb.getInstance().getBillOPDPatients(filter, mDateSelected, payment);
        }

        /**
         * Copies each inpatient appointment into a billPat using the patient's stored details. The
         * record id is the appointment id, so selecting a row reports the appointment id, not the
         * patient id.
         */
        public void IPDSetData(String filter) {
            List<InPatientAppointment> ipat = IPPatientDb.getInstance().getIPPatients(filter);

            for(InPatientAppointment ipatt:ipat) {
                Patient pat = PatientDb.getInstance().getPatientDetail(ipatt.getPatId());
                billPat bpat = new billPat();
                bpat.setPatId(pat.getId());
                bpat.setName(pat.getName());
                bpat.setPhone(pat.getPhone());
                bpat.setRecordId(ipatt.getId());
                mData.add(bpat);
                LogUtils.d("Dbg3", "IPD Module:"+bpat.getName());
            }

        }

        /**
         * Lab lists carry no separate record, so the patient id is used as the record id as well.
         */
        public void LABSetDataForPaid(String filter) {
            if (mDateSelected == null)
                mDateSelected = new Date();

            List<Patient> ipat = Labdb.getInstance().getPaidPatientListFromLabReports(mDateSelected, filter);

            for(Patient pat:ipat) {

                billPat bpat = new billPat();
                bpat.setPatId(pat.getId());
                bpat.setName(pat.getName());
                bpat.setPhone(pat.getPhone());
                bpat.setRecordId(pat.getId());
                mData.add(bpat);
                LogUtils.d("Dbg3", "LAB Module:"+bpat.getName());
            }
        }

        /**
         * Same copy as the paid list, but drawn from patients whose lab payment is still pending
         * on the selected date.
         */
        public void LABSetDataForPayment(String filter) {
            if (mDateSelected == null)
                mDateSelected = new Date();

            List<Patient> ipat = Labdb.getInstance().getPaymentPendingPatientListFromLabReports(mDateSelected, filter);

            for(Patient pat:ipat) {

                billPat bpat = new billPat();
                bpat.setPatId(pat.getId());
                bpat.setName(pat.getName());
                bpat.setPhone(pat.getPhone());
                bpat.setRecordId(pat.getId());
                mData.add(bpat);
                LogUtils.d("Dbg3", "LAB Module:"+bpat.getName());
            }
        }

        /**
         * Lists every patient with a lab report on the selected date, paid or not; both lab-by-day
         * modules use it.
         */
        public void LABSetDataForAllSelectedDatePats(String filter) {
            if (mDateSelected == null)
                mDateSelected = new Date();

            LogUtils.d("Dbg1", "Date selected "+sdf.format(mDateSelected));
            List<Patient> ipat = Labdb.getInstance().getPatientListFromLabReports(mDateSelected, filter);

            for(Patient pat:ipat) {

                billPat bpat = new billPat();
                bpat.setPatId(pat.getId());
                bpat.setName(pat.getName());
                bpat.setPhone(pat.getPhone());
                bpat.setRecordId(pat.getId());
                mData.add(bpat);
                LogUtils.d("Dbg3", "LAB Module:"+bpat.getName());
            }
        }

        public void getMedicalRecordPatients(String filter) {
            mData = PatientDb.getInstance().getMedReportPatients(filter);
        }

        public void GENSetData(String filter) {
            mData = PatientDb.getInstance().getBillGENPatients(filter);
        }

        /**
         * Clears mData first, so appending loaders start empty. A module string with no case
         * leaves the list empty. For example, IPD_VIEW and IPD_PAYMENT fall through to the same
         * loader.
         */
        public void setData(String filter) {
            mData.clear();

            switch(mModule) {

                case "OPD_VIEW":
                    OPDSetData(filter, false);
                    break;
                case "OPD_PAYMENT":
                    OPDSetData(filter, true);
                    break;
                case "IPD_VIEW":
                case "IPD_PAYMENT":
                    IPDSetData(filter);
                    break;
                case "LAB_PAYMENT":
                    LABSetDataForPayment(filter);
                    break;
                case "LAB_VIEW":
                    LABSetDataForPaid(filter);
                    break;
                case "LAB_ALL_FOR_A_GIVEN_DAY_EDIT":
                case "LAB_ALL_FOR_A_GIVEN_DAY_VIEW":
                    LABSetDataForAllSelectedDatePats(filter);
                    break;
                case "MED_REPORTS":
                    getMedicalRecordPatients(filter);
                    break;
                case "OPD_PATIENTS_FOR_LAB":
                    OPDPatsForLabSetData(filter);
                    break;
                case "GEN_PAYMENT":
                case "GEN_VIEW":
                case "LAB_EQUIP_BOOKING":
                case "PAT_COMPLETE_REPORT":
                    GENSetData(filter);
                    break;
            }
        }

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Called on each row tap with the module, the patient id, the record id (an appointment id for
     * inpatients, the patient id for lab lists) and the current selected date.
     */
    public interface OnGenPatSelectListener {
        public void onGenPatSelected(String mod, String patId, String recId, Date date);
    }
}
