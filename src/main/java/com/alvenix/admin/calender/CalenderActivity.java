package com.alvenix.admin.calender;

import android.support.v7.app.AppCompatActivity;

/**
 * The doctor's appointment calendar. Not yet joined: it stands bare, so that its callers compile,
 * until its part lands.
 */
public class CalenderActivity extends AppCompatActivity {

    public static class CalDeleteReq {
    }
}
