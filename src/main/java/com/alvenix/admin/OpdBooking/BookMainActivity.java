package com.alvenix.admin.OpdBooking;

import android.support.v7.app.AppCompatActivity;

/**
 * The OPD booking screen. Not yet joined: it stands bare, so that its callers compile, until its part lands.
 */
public class BookMainActivity extends AppCompatActivity {
}
