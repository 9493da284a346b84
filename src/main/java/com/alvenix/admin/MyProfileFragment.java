/*
 * Shows the stored patient's profile and lets the user edit and save it. onCreateView loads the
 * patient, the current hospital and the doctor from LocalStorage and starts in read-only mode. The
 * edit button calls showWritableViews to copy the patient into the input fields, and save calls
 * savePatient to collect and validate those fields into regReq and send them through
 * UserProfileManager. A successful response replaces mPatient, is written to PatientDb and
 * LocalStorage, and switches back to read-only mode. The date of birth is the one edited value
 * kept outside the input fields: the date picker writes it into regReq, cancel resets it, and save
 * checks it.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.UserProfileManager;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A {@link Fragment} subclass that displays patient data
 * Can edit the details
 * Use the {@link MyProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyProfileFragment extends Fragment implements Refreshable {

    private Patient mPatient;
    Doctor mDoctor;
    private View view;
    /**
     * Request object reused across saves. Its date of birth is the only field filled outside
     * savePatient, which sets the rest from the inputs on each save.
     */
    private Patient regReq =  new Patient();
    /**
     * Created afresh by showWritableViews and seeded from regReq's date or today. The date picker
     * both opens at it and writes into it, so the picker relies on showWritableViews having run
     * first.
     */
    private Calendar mDob;
    private TextView agetv;
    private Button btnDob;
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * Hospital currently held in LocalStorage. When present, it selects which of the patient's
     * hospital records supplies the hospital patient ID, and savePatient links the patient to it.
     */
    private Hospital mLocHosp;
    private boolean mIsUpdated = false;

    private ImageButton btnEdit;
    private ImageButton btnSave;
    private ImageButton btnCancel;
    private View readContainer;
    private View writeContainer;

    private String mParam1;
    private String mParam2;

    public static MyProfileFragment newInstance() {
        MyProfileFragment fragment = new MyProfileFragment();
        return fragment;
    }

    public MyProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mPatient = LocalStorage.getInstance().getPatient();
        mLocHosp = LocalStorage.getInstance().getHospital();

        // Seeding regReq's date of birth here lets a save pass the date check without the user
        // reopening the picker.
        if(mPatient != null)
            regReq.setDob(mPatient.getDob());

        mDoctor = LocalStorage.getInstance().getDoctor();
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        readContainer = view.findViewById(R.id.patientContainerRead);
        writeContainer = view.findViewById(R.id.patientContainerWrite);
        btnEdit = (ImageButton)view.findViewById(R.id.btnEdit);
        btnSave = (ImageButton)view.findViewById(R.id.btnSave);
        btnCancel = (ImageButton)view.findViewById(R.id.btnCancel);

        btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWritableViews();
                    }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards any date picked during the abandoned edit. The other fields need no
                // reset, because showWritableViews refills them from mPatient.
                regReq.setDob(mPatient.getDob());
                showReadOnlyViews();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePatient();
            }
        });

        //Edit fields
        btnDob = (Button)view.findViewById(R.id.dob);
        agetv = (TextView)view.findViewById(R.id.age);

        btnDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The DatePicker month is zero-based like Calendar.MONTH, so values pass between
                // them unconverted.
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        mDob.set(Calendar.YEAR, year);
                        mDob.set(Calendar.MONTH, month);
                        mDob.set(Calendar.DATE, day);
                        btnDob.setText(sdf.format(mDob.getTime()));
                        // The picked date goes straight into regReq. Cancel puts the stored
                        // value back.
                        regReq.setDob(mDob.getTime());
                        agetv.setText(Utils.getAgeInStrings(regReq.getDob()));

                    }
                }, mDob.get(Calendar.YEAR), mDob.get(Calendar.MONTH), mDob.get(Calendar.DATE)).show();
            }
        });


        // The fragment always opens in read-only mode, after the view and every listener are in
        // place.
        showReadOnlyViews();
        return view;
    }

    void showReadOnlyViews() {
        readContainer.setVisibility(View.VISIBLE);
        writeContainer.setVisibility(View.GONE);
        btnEdit.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);

        TextView patientName = (TextView)view.findViewById(R.id.txtpatName);
        patientName.setText(mPatient.getName());

        TextView patientId = (TextView)view.findViewById(R.id.txtPatId);
        patientId.setText(mPatient.getId());

        // Only the first of the patient's hospital records whose ID equals the current hospital's
        // ID is shown. With no match, the hospital patient ID field keeps whatever text it had.
        if(mLocHosp != null && mPatient.getHospitals() != null) {
            Patient.PatHospital patHosp = null;
            for(Patient.PatHospital ph : mPatient.getHospitals()) {
                if(ph.getHospId().equals(mLocHosp.getHospId())) {
                    patHosp = ph;
                    break;
                }
            }

            if(patHosp != null) {
                TextView hospPatId = (TextView) view.findViewById(R.id.txtHospPatId);
                hospPatId.setText(patHosp.getHospPatId());
            }
        }

        TextView patGender = (TextView)view.findViewById(R.id.txtGender);
        patGender.setText(mPatient.getGender());

        TextView patAcctId = (TextView)view.findViewById(R.id.txtAccount);
        patAcctId.setText(mPatient.getAccountId());

        TextView txtDob = (TextView)view.findViewById(R.id.txtDob);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // A missing date of birth leaves the field untouched rather than blanking it.
        if(mPatient.getDob() != null) {
            txtDob.setText(sdf.format(mPatient.getDob()));
        }
        TextView txtPhone = (TextView)view.findViewById(R.id.txtPhone);
        txtPhone.setText(mPatient.getPhone());

        TextView txtAddress = (TextView)view.findViewById(R.id.txtAddress);
        txtAddress.setText(mPatient.getAddress());

        TextView txtPlace = (TextView)view.findViewById(R.id.txtPlace);
        txtPlace.setText(mPatient.getPlace());

        TextView txtState = (TextView)view.findViewById(R.id.txtState);
        txtState.setText(mPatient.getState());

        TextView txtPinCode = (TextView)view.findViewById(R.id.txtPincode);
        txtPinCode.setText(mPatient.getPincode());
    }


    void showWritableViews() {
        readContainer.setVisibility(View.GONE);
        writeContainer.setVisibility(View.VISIBLE);
        btnEdit.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);

        EditText editPhone = (EditText) view.findViewById(R.id.reg_phone);
        editPhone.setText(mPatient.getPhone());

        EditText editName = (EditText)view.findViewById(R.id.reg_name);
        editName.setText(mPatient.getName());

        EditText editEmail = (EditText)view.findViewById(R.id.email);
        editEmail.setText(mPatient.getAccountId());

        RadioButton malebutton = (RadioButton) view.findViewById(R.id.male);
        RadioButton femalebutton = (RadioButton) view.findViewById(R.id.female);
        // Any gender value other than "M" checks the female button.
        if (mPatient.getGender().equals("M")){
            malebutton.setChecked(true);
        }else {
            femalebutton.setChecked(true);
        }

        agetv.setText(Utils.getAgeInStrings(mPatient.getDob()));

        // mDob defaults to the current time when regReq has no date of birth, so the picker then
        // opens on today's date.
        mDob = Calendar.getInstance();
        if (regReq.getDob() != null) {
            Button btnDob = ((Button) view.findViewById(R.id.dob));
            btnDob.setText(new SimpleDateFormat("dd/MM/yyyy").format(regReq.getDob()));
            mDob.setTime(regReq.getDob());
        }

        // These inputs are looked up through the activity's view tree rather than the fragment's
        // view, so they resolve only while the fragment's view is attached to the activity.
        EditText editEdit = (EditText)getActivity().findViewById(R.id.address);
        editEdit.setText(mPatient.getAddress());

        editEdit = (EditText)getActivity().findViewById(R.id.place);
        editEdit.setText(mPatient.getPlace());

        editEdit = (EditText)getActivity().findViewById(R.id.pincode);
        editEdit.setText(mPatient.getPincode());

        Spinner stateSpinner = (Spinner)getActivity().findViewById(R.id.spnState);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.stateList, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        stateSpinner.setAdapter(adapter);
        String state = mPatient.getState();
        if(state != null && !state.isEmpty()) {
            // getPosition returns -1 for a state not in the stateList array; in that case the
            // spinner keeps its default selection.
            int spValue = adapter.getPosition(state);
            if(spValue >= 0)
                stateSpinner.setSelection(spValue);
        }

        if(mLocHosp != null && mPatient.getHospitals() != null) {
            Patient.PatHospital patHosp = null;
            for(Patient.PatHospital ph : mPatient.getHospitals()) {
                if(ph.getHospId().equals(mLocHosp.getHospId())) {
                    patHosp = ph;
                    break;
                }
            }

            if(patHosp != null) {
                EditText hospPatId = (EditText) getActivity().findViewById(R.id.editHospPatId);
                hospPatId.setText(patHosp.getHospPatId());
            }
        }
    }

    @Override
    public void refreshData() {

    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds a US-locale Calendar set to the given date.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    boolean IsEmailValid(String email) {
        // Null, and any string not matching the platform's email address pattern, is rejected.
        if(email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches())
                return true;
        return false;
    }

    /**
     * Validates name, email, gender and date of birth in that order. At the first failure it shows
     * a Toast and returns before any network call. Fields already set on regReq at that point stay
     * set.
     */
    void savePatient() {

        regReq.setId(mPatient.getId());

        final Activity activity = getActivity();

        // Location falls back from the patient's own, to the current hospital's, to the fixed
        // value "KERALA"; blank strings are treated like null at each step.
        String location = mPatient.getLocation();
        if(location == null || location.trim().isEmpty()) {
            Hospital hosp = LocalStorage.getInstance().getHospital();
            location = hosp != null ? hosp.getLocation() : null;
            if (location == null || location.trim().isEmpty()) {
                location = "KERALA";
            }
        }
        regReq.setLocation(location);

        EditText EditPhone = (EditText)activity.findViewById(R.id.reg_phone);
        regReq.setPhone(EditPhone.getText().toString());

        EditText EditName = (EditText)activity.findViewById(R.id.reg_name);
        if(EditName.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), "Name can not be empty!", Toast.LENGTH_LONG).show();
            return;
        }
        // The untrimmed name is stored; trimming is used only for the emptiness check.
        regReq.setName(EditName.getText().toString());

        EditText Editmail = (EditText)activity.findViewById(R.id.email);
        String emailvalue = Editmail.getText().toString();
        // An empty email is allowed and saved as an empty account ID; only a non-empty one must
        // pass the format check.
        if(!emailvalue.isEmpty()) {
            if(!IsEmailValid(emailvalue)) {
                Toast.makeText(getActivity(), "InValid Email Format", Toast.LENGTH_LONG).show();
                return;
            }
            regReq.setAccountId(Editmail.getText().toString());
        } else
            regReq.setAccountId("");

        RadioButton male = (RadioButton) activity.findViewById(R.id.male);
        RadioButton female = (RadioButton) activity.findViewById(R.id.female);
        // A save needs one of the two buttons checked, and the stored gender is then "M" or "F".
        boolean select = male.isChecked();
        if(select) {
            regReq.setGender("M");
        }
        else {
            select = female.isChecked();
            if(select)
                regReq.setGender("F");
            else {
                Toast.makeText(getActivity(), "Select Male or Female", Toast.LENGTH_LONG).show();
                return;
            }
        }

        if(regReq.getDob() == null) {
                Toast.makeText(getActivity(), "Enter Date of Birth", Toast.LENGTH_LONG).show();
                return;
        }

        EditText editEdit = (EditText)activity.findViewById(R.id.address);
        regReq.setAddress(editEdit.getText().toString());

        editEdit = (EditText)activity.findViewById(R.id.place);
        regReq.setPlace(editEdit.getText().toString());

        editEdit = (EditText)activity.findViewById(R.id.pincode);
        regReq.setPincode(editEdit.getText().toString());

        Spinner stateSpinner = (Spinner)getActivity().findViewById(R.id.spnState);
        regReq.setState(stateSpinner.getSelectedItem().toString());

        Patient.PatHospital patHosp = null;
        // With a current hospital, the patient is linked to it even when the hospital patient ID
        // input is empty. Without one, null is passed instead.
        if(mLocHosp != null) {
            EditText hospPatId = (EditText) getActivity().findViewById(R.id.editHospPatId);
            String hospPatIdStr = hospPatId.getText().toString();
            patHosp = new Patient.PatHospital();
            patHosp.setHospPatId(hospPatIdStr);
            patHosp.setName(mLocHosp.getName());
            patHosp.setPlace(mLocHosp.getPlace());
            patHosp.setHospId(mLocHosp.getHospId());
        }

        Doctor doc = LocalStorage.getInstance().getDoctor();

        UserProfileManager uProfileManager = UserProfileManager.getInstance();

        uProfileManager.saveUser(regReq, doc, patHosp, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // The response replaces mPatient, so the read-only view and later edits show the
                // patient as returned by the save.
                mPatient = (Patient)response;
                LogUtils.d("Debug", "updaying patient :");
                PatientDb.getInstance().updatePatient(mPatient, 1, activity.getContentResolver());
                LocalStorage.getInstance().setPatient(mPatient);
                showReadOnlyViews();
            }
            @Override
            public void onError(int statusCode, String statusMessage) {
                // On failure the form stays in edit mode with the inputs as typed, so the user can
                // retry.
                Utils.dismissProgressDialog();
                Toast.makeText(activity, "Error:"+statusMessage, Toast.LENGTH_LONG).show();

            }
        });

        // Any dialog already open is dismissed before the saving dialog is shown. Both callbacks
        // above dismiss the saving dialog.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(), "Saving...", "Saving patient details...");
    }

    public boolean isUpdated() {
        return mIsUpdated;
    }

}
