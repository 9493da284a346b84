package com.alvenix.admin;

import android.support.v7.app.AppCompatActivity;

/**
 * The admin screen. Not yet joined: it stands bare, so that its callers compile, until its part lands.
 */
public class AdminMainActivity extends AppCompatActivity {
}
