/*
 * Collects a new patient's details from a form and registers them through UserProfileManager, then
 * saves the returned patient locally and can go on to appointment booking. The date of birth is
 * built up in regReq either from the age-in-years and age-in-months fields or from a date picker,
 * with mDob mirroring it for the picker and the button text. A save starts in
 * onOptionsItemSelected and runs checkDuplicateAndSave, then checkPatientWithSameMRIDExists, then
 * savePatient. Each check asks for confirmation when local matches exist. bookAppointment runs
 * only after a successful save.
 */
package com.alvenix.admin;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.OpdBooking.BookMainActivity;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.UserProfileManager;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Patient being assembled for registration: created empty in the constructor, its dob set by
     * the age watchers or the date picker, and its other fields copied from the form in
     * savePatient before it is passed to registerUser.
     */
    private Patient regReq;
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private Button btnDob;
    private Doctor mDoctor;
    private String incomingNumber = "";
    /**
     * Calendar copy of the dob: it seeds the date picker's initial date and is what the button
     * text is formatted from.
     */
    Calendar mDob;
    /**
     * Hospital read from LocalStorage in onCreate; when null the hospital patient ID fields are
     * hidden and savePatient sends no PatHospital.
     */
    private Hospital mLocalHospital;
    private EditText editHospPatId;
    private TextView txtHospPatId;
    /**
     * Creating regReq here means every later regReq.getDob() call has an object to call on, even
     * before onCreate runs.
     */
    public RegistrationActivity() {
        regReq = new Patient();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mLocalHospital = LocalStorage.getInstance().getHospital();
        editHospPatId = (EditText)findViewById(R.id.hospPatId);
        txtHospPatId = (TextView)findViewById(R.id.txtHospPatId);
        if(mLocalHospital == null) {
            editHospPatId.setVisibility(View.GONE);
            txtHospPatId.setVisibility(View.GONE);
        }

        String name = "";
        // On recreation both the name field and the phone field are filled from the one saved
        // "incomingNumber" value; on a fresh start they come from the intent extras "name" and
        // "incomingNumber", either of which is null when the extra is absent.
        if(savedInstanceState != null) {
            name = savedInstanceState.getString("incomingNumber", "");
            incomingNumber = name;
        } else {
            name = getIntent().getStringExtra("name");
            incomingNumber =  getIntent().getStringExtra("incomingNumber");

        }

        // The doctor is kept for registerUser and for the extras passed by bookAppointment.
        mDoctor = LocalStorage.getInstance().getDoctor();
        ((EditText) findViewById(R.id.reg_name)).setText(name);
        ((EditText) findViewById(R.id.reg_phone)).setText(incomingNumber);

        //Get the city from Nurse Registration
        String city = LocalStorage.getInstance().getNurse().getLocation();
        Spinner spinnerCity = (Spinner) findViewById(R.id.spnCity);
        ArrayAdapter<CharSequence> city_adapter = ArrayAdapter.createFromResource(this, R.array.cityList, android.R.layout.simple_spinner_item);
        city_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(city_adapter);

        //Set the index
        if(city != null) {
            // getPosition returns -1 when the nurse's stored city is not in the cityList array,
            // and then the spinner keeps its default first item.
            int spinnerPosition = city_adapter.getPosition(city);
            //set the default according to value
            if (spinnerPosition != -1)
                spinnerCity.setSelection(spinnerPosition);
        }

        btnDob = (Button)findViewById(R.id.dob);
        // mDob starts at the current time, so the picker opens on today until an age field or an
        // earlier pick moves it.
        mDob = Calendar.getInstance();

        EditText edtAge = (EditText) findViewById(R.id.age);
        EditText edtAgeInMonth = (EditText) findViewById(R.id.ageMonths);
        edtAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric text stays 0 through the empty catch, so clearing the age
                // field moves the birth year back to the current year.
                int yearInInt = 0;
                try{
                    yearInInt = Integer.parseInt(s.toString());
                }catch(NumberFormatException nfe) {
                }
                // When dob is still null, now itself becomes the dob. That is harmless below
                // because the setYear argument is computed before setYear changes the object.
                Date now = new Date();
                if (regReq.getDob() == null) {
                    regReq.setDob(now);
                }
                // Date.getYear counts from 1900, so subtracting the age still moves back exactly
                // that many years; typing 30 sets the year 30 before the current one. The day
                // already in the dob is kept and the month is recomputed from the months field.
                // The result is always taken from today, so retyping the age does not compound.
                regReq.getDob().setYear(now.getYear()-yearInInt);
                regReq.getDob().setMonth(new Date().getMonth()-parseField(R.id.ageMonths));
                // mDob is resynced from regReq so the picker's next opening and the button text
                // show the date derived from the age.
                mDob.setTime(regReq.getDob());
                btnDob.setText(sdf.format(mDob.getTime()));

                LogUtils.d("Jordan343", " in Age year text changer:" + s.toString());
            }
        });

        edtAgeInMonth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the age watcher with the roles swapped: this field's own text supplies
                // the months, and the years are reread from the age field through parseField.
                int monthInInt = 0;
                try{
                    monthInInt = Integer.parseInt(s.toString());
                }catch(NumberFormatException nfe) {
                }
                Date now = new Date();
                if (regReq.getDob() == null)
                    regReq.setDob(now);
                regReq.getDob().setYear(now.getYear()-parseField(R.id.age));
                // java.util.Date normalises a negative month into the previous year: for example,
                // with the current month index 1 and 3 entered, setMonth(-2) gives month index 10
                // of the year before.
                regReq.getDob().setMonth(now.getMonth()-monthInInt);
                mDob.setTime(regReq.getDob());
                btnDob.setText(sdf.format(mDob.getTime()));

                LogUtils.d("Jordan343", " in month text changer:" + s.toString());
            }
        });

        btnDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(RegistrationActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // DatePicker reports the month zero-based, like Calendar.MONTH, so it is
                        // stored without adjustment.
                        mDob.set(Calendar.YEAR, year);
                        mDob.set(Calendar.MONTH, month);
                        mDob.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        btnDob.setText(Utils.sdfformat(sdf, mDob.getTime()));
                        // The picked date replaces regReq's dob outright and the age input row is
                        // hidden, so the form no longer offers age entry to overwrite it.
                        regReq.setDob(mDob.getTime());
                        findViewById(R.id.ageInTextLL).setVisibility(View.GONE);
                    }
                }, mDob.get(Calendar.YEAR), mDob.get(Calendar.MONTH), mDob.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Both menu items run the same checks and save; the flag only decides whether booking
        // follows a successful registration.
        switch (id) {
            case R.id.register:
                checkDuplicateAndSave(false);
                return true;
            case R.id.book:
                checkDuplicateAndSave(true);
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Looks up local patients by the phone text as typed. With any match it lists each one's name,
     * gender, id, address and phone and asks before continuing. The flow continues only from
     * onConfirmed, because onConfirmedAll does nothing. A null or empty result goes straight to
     * the MRID check.
     */
    void checkDuplicateAndSave(boolean bookAppmt) {
        EditText edtPhone = (EditText) findViewById(R.id.reg_phone);
        //Search with phone
        List<Patient> patientList =  PatientDb.getInstance().getPatientByPhone(edtPhone.getText().toString());
        if(patientList != null && patientList.size() > 0) {
            final StringBuilder patList = new StringBuilder();
            for(Patient t: patientList) {
                patList.append(t.getName()); patList.append(", "); patList.append(t.getGender());
                patList.append("\n Id: ");
                patList.append(t.getId());
                patList.append("\n Addr: ");
                patList.append(t.getAddress());
                patList.append("\n Ph: ");
                patList.append(t.getPhone());
                patList.append("\n---------------------------------\n");
            }
            ConfirmDialog.show(this, "Phone exists! Add new entry?", patList.toString(), false, new ConfirmDialog.OnConfirmationListener() {
                @Override
                public void onConfirmed() {
                    checkPatientWithSameMRIDExists(bookAppmt);
                }

                @Override
                public void onConfirmedAll() {
                }
            });
        } else {
            checkPatientWithSameMRIDExists(bookAppmt);
        }
    }

    void checkPatientWithSameMRIDExists(boolean bookAppmt) {
        EditText edtHospPatid = (EditText) findViewById(R.id.hospPatId);
        List<Patient> patientList = null;
        // The lookup runs only when the hospital patient ID has non-whitespace text, and it then
        // queries with the untrimmed text; otherwise patientList stays null and the save goes
        // ahead.
        if (!edtHospPatid.getText().toString().trim().isEmpty()) {
            patientList = PatientDb.getInstance().getPatientByMRID(edtHospPatid.getText().toString());
        }

        if (patientList != null && patientList.size() > 0) {
            final StringBuilder patList = new StringBuilder();
            for (Patient t : patientList) {
                patList.append(t.getName());
                patList.append(", ");
                patList.append(t.getGender());
                patList.append("\n Id: ");
                patList.append(t.getId());
                patList.append("\n Addr: ");
                patList.append(t.getAddress());
                patList.append("\n Ph: ");
                patList.append(t.getPhone());
                patList.append("\n MRID: ");
                // The MRID line repeats the typed ID rather than a value read from the matched
                // patient.
                patList.append(edtHospPatid.getText().toString());
                patList.append("\n---------------------------------\n");
            }
            ConfirmDialog.show(this, "Same MRID exists! Add new entry?", patList.toString(), false, new ConfirmDialog.OnConfirmationListener() {
                @Override
                public void onConfirmed() {
                    savePatient(bookAppmt);
                }

                @Override
                public void onConfirmedAll() {
                }
            });
        } else
            savePatient(bookAppmt);
    }

    void savePatient(boolean bookAppmt) {
        Spinner spinnerCity = (Spinner) findViewById(R.id.spnCity);
        // The location becomes the stored hospital's name when that name is non-null and
        // non-empty, and otherwise the selected city; with no stored hospital the spinner value is
        // used.
        String selectedCity = spinnerCity.getSelectedItem().toString();
        Hospital storedHospital = LocalStorage.getInstance().getHospital();
        String hospitalName = storedHospital != null ? storedHospital.getName() : null;
        if (hospitalName != null && !hospitalName.isEmpty()) {
            regReq.setLocation(hospitalName);
        }
        else
            regReq.setLocation(selectedCity);
        LogUtils.d("Jordanzz", "Hosp Name:" + hospitalName + " Selected:" + selectedCity + ": Set Location:" + regReq.getLocation());

        //Set city to local storage
        Nurse nurse = LocalStorage.getInstance().getNurse();
        // This runs before the validation checks below, so the chosen city is remembered as the
        // nurse's location even when the save stops at a missing name, gender or dob, and the next
        // onCreate preselects it.
        nurse.setLocation(selectedCity);
        LocalStorage.getInstance().setNurse(nurse);

        EditText phone = (EditText) findViewById(R.id.reg_phone);
        regReq.setPhone(phone.getText().toString());

        EditText name = (EditText) findViewById(R.id.reg_name);
        // The name must contain a non-whitespace character, but it is stored untrimmed.
        if (name.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Name can not be empty!", Toast.LENGTH_LONG).show();
            return;
        }
        regReq.setName(name.getText().toString());

        Spinner spnState = (Spinner) findViewById(R.id.spnState);
        regReq.setState(spnState.getSelectedItem().toString());

        EditText email = (EditText) findViewById(R.id.email);
        // The email field's text is stored as the account id.
        regReq.setAccountId(email.getText().toString());
        EditText pincode = (EditText) findViewById(R.id.pincode);
        regReq.setPincode(pincode.getText().toString());

        RadioButton male = (RadioButton) findViewById(R.id.male);
        RadioButton female = (RadioButton) findViewById(R.id.female);
        // Gender is stored as "M" or "F"; with neither radio button checked a toast is shown and
        // nothing is registered.
        if (male.isChecked())
            regReq.setGender("M");
        else if (female.isChecked())
            regReq.setGender("F");
        else {
            Toast.makeText(this, "Select Male or Female", Toast.LENGTH_LONG).show();
            return;
        }

        // The dob is still null only if neither an age field nor the picker has set it.
        if(regReq.getDob() == null) {
            Toast.makeText(this, "Date of Birth", Toast.LENGTH_LONG).show();
            return;
        }

        EditText address = (EditText) findViewById(R.id.address);
        regReq.setAddress(address.getText().toString());

        Patient.PatHospital hosp = null;
        // hosp stays null without a stored hospital; otherwise it pairs the typed hospital patient
        // ID with the stored hospital's id, name and place.
        if (mLocalHospital != null) {
            hosp = new Patient.PatHospital();
            hosp.setHospPatId(editHospPatId.getText().toString());
            hosp.setHospId(mLocalHospital.getHospId());
            hosp.setName(mLocalHospital.getName());
            hosp.setPlace(mLocalHospital.getPlace());
        }

        // Registration reports back through IAsyncResponse. On success the response is cast to
        // Patient, added to PatientDb, made the current patient, and the stored appointments are
        // cleared. The activity then returns RESULT_OK and finishes, after which bookAppointment
        // may still start booking. On error the activity stays open and shows the message, so the
        // user can try again.
        UserProfileManager.getInstance().registerUser(regReq, mDoctor, hosp, new IAsyncResponse() {
                @Override
                public void onResponse(Object response) {
                    Utils.dismissProgressDialog();
                    PatientDb.getInstance().addPatient((Patient) response, 1, getContentResolver());
                    LocalStorage.getInstance().setPatient((Patient) response);
                    LocalStorage.getInstance().clearAppointments();
                    setResult(RESULT_OK);
                    finish();
                    if (bookAppmt)
                        bookAppointment();
                }

                @Override
                public void onError(int code, String errorMsg) {
                    Utils.dismissProgressDialog();
                    Toast.makeText(RegistrationActivity.this, "Error: adding user " + errorMsg, Toast.LENGTH_LONG).show();
                }
            });
            // The progress dialog is put up after the request is issued; both callbacks dismiss it
            // when the request ends.
            Utils.dismissProgressDialog();
            Utils.showProgressDialog(this, "Saving...", "Saving patient details...");
    }

    /**
     * Opens BookMainActivity with the doctor's name, speciality and id as "drname", "drspl" and
     * "drid"; mDoctor must be non-null here.
     */
    void bookAppointment() {
        //Send intent to Appointment Activity
        Intent intent = new Intent(this, BookMainActivity.class);
        intent.putExtra("drname", mDoctor.getName());
        intent.putExtra("drspl", mDoctor.getSpeciality());
        intent.putExtra("drid", mDoctor.getDocId());
        LogUtils.d("Jordan:", "showBooking " + mDoctor.getName() + mDoctor.getSpeciality() + mDoctor.getDocId());
        startActivity(intent);
    }

    /**
     * Returns the field's integer value, or 0 when parsing fails: "12" gives 12, while "" or "1a"
     * give 0.
     */
    private int parseField(int id) {
        try {
            return Integer.parseInt(((EditText) findViewById(id)).getText().toString());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }
}
