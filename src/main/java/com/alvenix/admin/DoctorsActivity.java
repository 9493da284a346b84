package com.alvenix.admin;

import android.support.v7.app.AppCompatActivity;

/**
 * The hospital's doctor list, opened for booking, appointment status and the calendar. Not yet joined: it stands bare, so that its callers compile, until its part lands.
 */
public class DoctorsActivity extends AppCompatActivity {
}
