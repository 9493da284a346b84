package com.alvenix.admin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.alvenix.admin.Pharmacy.prescription.PharmaViewPatients;
import com.alvenix.admin.engine.data.PatientAppointment;

/**
 * The prescription builder: today's consulted patients, grouped by doctor, each with a print button
 * that prints the prescription (PharmaViewPatients and its PatientPrescriptionBuildAdapter).
 */
public class PatientsPrescriptionBuildActivity extends AppCompatActivity implements PharmaViewPatients.PharmaPatientsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patients_prescription_build);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("PRESCRIPTIONS");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.patientsContainer, PharmaViewPatients.newInstance("", "")).commit();
    }

    /** A patient's row: printing is its print button's job, so a tap has nothing more to do here. */
    @Override
    public void onPatSelected(PatientAppointment appointment) {
    }
}
