package com.alvenix.admin.BillingSystem;

import android.support.v7.app.AppCompatActivity;

/**
 * The hospital billing screen. Not yet joined: it stands bare, so that its callers compile, until its part lands.
 */
public class HospBillingActivity extends AppCompatActivity {
}
