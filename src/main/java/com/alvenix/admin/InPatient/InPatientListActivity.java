package com.alvenix.admin.InPatient;

import android.support.v7.app.AppCompatActivity;

/**
 * The in-patient list. Not yet joined: it stands bare, so that its callers compile, until its part lands.
 */
public class InPatientListActivity extends AppCompatActivity {
}
