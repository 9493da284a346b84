package com.alvenix.admin;

import android.support.v7.app.AppCompatActivity;

/**
 * The patient list of the chosen doctor, for booking. Not yet joined: it stands bare, so that its callers compile, until its part lands.
 */
public class PatientsActivity extends AppCompatActivity {
}
