package com.alvenix.admin.token;

import android.support.v7.app.AppCompatActivity;

/**
 * The token display. Not yet joined: it stands bare, so that its callers compile, until its part lands.
 */
public class TokenDisplayActivity extends AppCompatActivity {
}
