/*
 * Lets the user create appointment slots, or delete a day's sessions, for the doctor and hospital
 * read from LocalStorage. mDay holds the chosen day at midnight and is shared by the date button,
 * makeSlots and deleteDay. Both actions send a request through AppointmentManager and then show a
 * progress dialog, which the callback built by done dismisses before toasting the outcome.
 * Deleting goes through a confirmation dialog first. Making slots first checks the form and stops
 * with a toast on bad input.
 */
package com.alvenix.admin.calender;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.alvenix.admin.ConfirmDialog;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.json.AppointmentCreateRequest;
import com.alvenix.admin.engine.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The stored doctor's calendar at the stored hospital: make appointment slots for days from the
 * chosen day, or delete all of that day's sessions.
 */
public class CalenderActivity extends AppCompatActivity {

    /** Body of AppointmentManager.deleteAppointments: the doctor's sessions at the hospital on bookingDate. */
    public static class CalDeleteReq {
        private final String docId;
        private final String hospId;
        private final Date bookingDate;

        public CalDeleteReq(String docId, String hospId, Date bookingDate) {
            this.docId = docId;
            this.hospId = hospId;
            this.bookingDate = bookingDate;
        }
    }

    /**
     * Fixed US locale, so the day label does not follow the device language.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * Starts as the current day and is cut to midnight in onCreate. The picker changes only the
     * date fields, so the time stays at midnight.
     */
    private final Calendar mDay = Calendar.getInstance();
    private Doctor mDoctor;
    private String mHospId;
    private Button btnDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calender);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Doctor and hospital are read once here; a change in storage later is not seen until the
        // activity is created again.
        mDoctor = LocalStorage.getInstance().getDoctor();
        mHospId = LocalStorage.getInstance().getHospital().getHospId();
        getSupportActionBar().setTitle(mDoctor.getName());
        mDay.set(Calendar.HOUR_OF_DAY, 0);
        mDay.set(Calendar.MINUTE, 0);
        mDay.set(Calendar.SECOND, 0);
        mDay.set(Calendar.MILLISECOND, 0);
        btnDay = (Button) findViewById(R.id.day);
        btnDay.setText(sdf.format(mDay.getTime()));
        btnDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(CalenderActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        mDay.set(year, month, day);
                        btnDay.setText(sdf.format(mDay.getTime()));
                    }
                }, mDay.get(Calendar.YEAR), mDay.get(Calendar.MONTH), mDay.get(Calendar.DATE)).show();
            }
        });
        findViewById(R.id.btnMakeSlots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeSlots();
            }
        });
        findViewById(R.id.btnDeleteDay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message uses the button's label, which matches mDay because the picker
                // updates both together.
                ConfirmDialog.show(CalenderActivity.this, "Delete bookings",
                        "Delete all sessions of " + mDoctor.getName() + " on " + btnDay.getText() + "?", false,
                        new ConfirmDialog.OnConfirmationListener() {
                            @Override
                            public void onConfirmed() {
                                deleteDay();
                            }

                            @Override
                            public void onConfirmedAll() {
                            }
                        });
            }
        });
    }

    void makeSlots() {
        AppointmentCreateRequest req = new AppointmentCreateRequest();
        try {
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
            // An HH:mm string parses to that time on the epoch day in the default time zone.
            req.setTimeFrom(hm.parse(text(R.id.timeFrom)));
            req.setTimeTo(hm.parse(text(R.id.timeTo)));
            // Slot length in minutes as typed. Blank or non-numeric text throws
            // NumberFormatException and lands in the catch.
            req.setSlotDuration(Integer.parseInt(text(R.id.slotMinutes)));
            Calendar to = (Calendar) mDay.clone();
            // The end day counts the start day: 3 days from day 10 gives day 12, and 1 day gives
            // day 10 itself. 0 or less is not rejected and moves the end day before the start.
            to.add(Calendar.DATE, Integer.parseInt(text(R.id.days)) - 1);
            req.setToDate(to.getTime());
        } catch (ParseException | NumberFormatException e) {
            Toast.makeText(this, "Enter times as HH:mm and numbers of days and minutes", Toast.LENGTH_LONG).show();
            return;
        }
        // Identity and start day are set only after the form is checked. getTime returns a new
        // Date, so later picks do not alter a request already sent.
        req.setDocId(mDoctor.getDocId());
        req.setHospId(mHospId);
        req.setFromDate(mDay.getTime());
        // The callback from done closes the progress dialog shown below, whether the call succeeds
        // or fails.
        AppointmentManager.getInstance().createAppointments(req, done("Slots made"));
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Saving...", "Making appointment slots...");
    }

    void deleteDay() {
        AppointmentManager.getInstance().deleteAppointments(
                new CalDeleteReq(mDoctor.getDocId(), mHospId, mDay.getTime()), done("Bookings deleted"));
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Deleting...", "Deleting the day's bookings...");
    }

    /**
     * One callback shape serves both actions. On success it toasts the given text; on error it
     * toasts "Failed: " plus the server message. Both paths close the progress dialog first.
     */
    private IAsyncResponse done(final String success) {
        return new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                Toast.makeText(CalenderActivity.this, success, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(int code, String message) {
                Utils.dismissProgressDialog();
                Toast.makeText(CalenderActivity.this, "Failed: " + message, Toast.LENGTH_LONG).show();
            }
        };
    }

    private String text(int id) {
        // Trimmed, so input like " 15 " still parses, while a blank field becomes empty text,
        // which fails parsing.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
