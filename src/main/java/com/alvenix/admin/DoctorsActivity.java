package com.alvenix.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.alvenix.admin.calender.CalenderActivity;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

/**
 * The hospital's doctor list, opened for booking, appointment status and the calendar. The pick
 * (Utils.selectDrUtility) stores the doctor in LocalStorage; the screen then goes on by purpose, as
 * the dashboard does when the hospital has a single doctor.
 */
public class DoctorsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String purpose = getIntent().getStringExtra("purpose");
        Utils.selectDrUtility(this, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Class<?> next = "Booking".equals(purpose) ? PatientsActivity.class
                        : "ManageAppo".equals(purpose) ? PatientSlotActivity.class : CalenderActivity.class;
                Intent intent = new Intent(DoctorsActivity.this, next);
                intent.putExtra("purpose", purpose);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(int code, String message) {
                Toast.makeText(DoctorsActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
