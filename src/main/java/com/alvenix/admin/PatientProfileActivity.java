package com.alvenix.admin;

import android.support.v7.app.AppCompatActivity;

/**
 * The patient's profile. Not yet joined: it stands bare, so that its callers compile, until its
 * part lands.
 */
public class PatientProfileActivity extends AppCompatActivity {
}
