package com.alvenix.admin.ReportSystem;

import android.support.v7.app.AppCompatActivity;

/**
 * The reports screen. Not yet joined: it stands bare, so that its callers compile, until its part lands.
 */
public class HospReportActivity extends AppCompatActivity {
}
