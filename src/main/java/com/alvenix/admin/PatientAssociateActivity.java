/*
 * Lets the stored doctor look up a patient on the server by patient ID and phone, show the match,
 * and link that patient to the doctor. The doctor is read from LocalStorage when the screen is
 * built. The search button fills mPatient from the first result of searchPatientServer, and the
 * associate button does nothing but warn until mPatient is set. Association sends an
 * AddFavDoctorRequest, adding the current hospital and the patient's ID at that hospital when a
 * hospital is stored. On success it updates the patient in PatientDb, returns RESULT_OK and closes
 * the screen.
 */
package com.alvenix.admin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.UserProfileManager;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.json.AddFavDoctorRequest;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PatientAssociateActivity extends AppCompatActivity {

    private Button btnDob;
    private TextView txtPatName;
    private TextView txtPatIDPhone;
    private TextView txtPatDetail;
    private TextView txtPatAddress;

    /**
     * Patient found by the last search. It is null until a search returns a result and is cleared
     * again whenever a new search starts, and this null check is what gates the associate button.
     */
    private Patient mPatient;
    private EditText editPatId;
    private EditText editPatPhone;
    private Doctor mDoctor;
    Calendar mDob;
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * Puts placeholder text in the four result views so that an earlier match is not left showing
     * while a new search runs or after it finds nothing.
     */
    void resetSearchResult() {
        txtPatName.setText("<<  Name  >>");
        txtPatIDPhone.setText("<<  ID, Phone  >>");
        txtPatDetail.setText("<<  Gender, Age  >>");
        txtPatAddress.setText("<<  Address  >>");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_assoicate);

        editPatId = (EditText) findViewById(R.id.editPatId);
        editPatPhone = (EditText) findViewById(R.id.editPhone);
        txtPatName = (TextView) findViewById(R.id.txtName);
        txtPatIDPhone = (TextView) findViewById(R.id.txtIdPhone);
        txtPatDetail = (TextView) findViewById(R.id.txtDetails);
        txtPatAddress = (TextView) findViewById(R.id.txtAddress);

        resetSearchResult();

        // The doctor is read once here and reused by the association request; getName and
        // getSpeciality are called on it directly, so a doctor must already be stored before this
        // screen opens.
        mDoctor = LocalStorage.getInstance().getDoctor();
        ((TextView)findViewById(R.id.txtDoctor)).setText(mDoctor.getName());
        ((TextView)findViewById(R.id.txtSpecial)).setText(mDoctor.getSpeciality());

        ImageButton ibtnSearch = (ImageButton) findViewById(R.id.btnSearch);
        ibtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ID is upper-cased before searching, so "ab12" is sent as "AB12", while the
                // phone is sent as typed; both must be non-empty or no search starts.
                String patId = editPatId.getText().toString().toUpperCase();
                String phone = editPatPhone.getText().toString();
                if (patId.isEmpty() || phone.isEmpty()) {
                    Toast.makeText(PatientAssociateActivity.this, "Empty patient ID or phone!", Toast.LENGTH_LONG).show();
                    return;
                }

                // Clearing the previous match first means the associate button cannot act on an
                // older patient while this search is pending or if it fails.
                mPatient = null;
                resetSearchResult();
                UserProfileManager.getInstance().searchPatientServer(patId, phone, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object object) {
                        Utils.dismissProgressDialog();
                        List<Patient> patList = (List<Patient>) object;
                        // A null or empty list leaves mPatient null and the placeholders in place,
                        // with no message to the user; from a longer list only the first patient
                        // is used.
                        if (patList == null || patList.size() <= 0) {
                            return;
                        }
                        mPatient = patList.get(0);
                        txtPatName.setText(mPatient.getName());
                        txtPatIDPhone.setText(mPatient.getId() + ", Ph:" + mPatient.getPhone());
                        txtPatDetail.setText(mPatient.getGender() + ", " + Utils.getAgeInStrings(mPatient.getDob()));
                        txtPatAddress.setText(mPatient.getAddress());
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(PatientAssociateActivity.this, "Error getting patient!", Toast.LENGTH_LONG).show();

                    }
                });
                // The request is issued before the dialog is shown; both callbacks above dismiss
                // it when the server answers.
                Utils.dismissProgressDialog();
                Utils.showProgressDialog(PatientAssociateActivity.this, "Seaching...", "Searching patient details...");
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button btnAssocicate = (Button)findViewById(R.id.btnAssociate);
        btnAssocicate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mPatient == null) {
                    Toast.makeText(PatientAssociateActivity.this, "Please search the patient first...!", Toast.LENGTH_LONG).show();
                    return;
                }

                // Fee and rating are sent as the fixed strings "300" and "5.0"; the other doctor
                // fields come from mDoctor.
                AddFavDoctorRequest addFavDoc = new AddFavDoctorRequest();
                addFavDoc.setPatId(mPatient.getId());
                addFavDoc.setDocId(mDoctor.getDocId());
                addFavDoc.setDocName(mDoctor.getName());
                addFavDoc.setDocFees("300");
                addFavDoc.setDocRating("5.0");
                addFavDoc.setDocSpeciality(mDoctor.getSpeciality());

                // Hospital fields are added only when a hospital is stored locally. The patient's
                // hospital list is searched for the same hospital ID so the request also carries
                // the patient's ID at that hospital; with no match that ID is left unset, but
                // hospital ID, name and place are still sent.
                Hospital hospital = LocalStorage.getInstance().getHospital();
                if (hospital != null) {
                    List<Patient.PatHospital> patHospitalList = mPatient.getHospitals();
                    if (patHospitalList != null) {
                        for (Patient.PatHospital patHospital : patHospitalList) {
                            if (patHospital.getHospId().equals(hospital.getHospId())) {
                                addFavDoc.setHospPatId(patHospital.getHospPatId());
                                break;
                            }
                        }
                    }
                    addFavDoc.setHospId(hospital.getHospId());
                    addFavDoc.setHospName(hospital.getName());
                    addFavDoc.setHospPlace(hospital.getPlace());
                }

                UserProfileManager.getInstance().addFavDoctor(addFavDoc, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object object) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(PatientAssociateActivity.this, "Patient " + mPatient.getName() + " associated with  " + mDoctor.getName(), Toast.LENGTH_LONG).show();
                        // The result is set before finish so the calling screen receives
                        // RESULT_OK, and the local database copy of the patient is updated with
                        // the value 1 before the screen closes.
                        PatientAssociateActivity.this.setResult(RESULT_OK);
                        PatientDb.getInstance().updatePatient(mPatient, 1, getContentResolver());
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(PatientAssociateActivity.this, "Failed to  associate patient!", Toast.LENGTH_LONG).show();
                    }
                });
                Utils.dismissProgressDialog();
                Utils.showProgressDialog(PatientAssociateActivity.this, "Associating...", "Associating patient with doctor...");

            }
        });
    }

    /**
     * Wraps a Date in a Calendar created with US locale rules, such as the first day of the week,
     * and the default time zone.
     */
    public static Calendar getCalendar(Date date) {

        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);

        return cal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
