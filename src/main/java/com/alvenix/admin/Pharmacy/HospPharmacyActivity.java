package com.alvenix.admin.Pharmacy;

import android.support.v7.app.AppCompatActivity;

/**
 * The pharmacy screen. Not yet joined: it stands bare, so that its callers compile, until its part lands.
 */
public class HospPharmacyActivity extends AppCompatActivity {
}
