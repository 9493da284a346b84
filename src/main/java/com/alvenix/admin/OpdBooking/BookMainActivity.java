package com.alvenix.admin.OpdBooking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.json.BookSlotRequest;
import com.alvenix.admin.engine.util.ErrorUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Books a slot of the doctor named by the extras "drname", "drspl" and "drid" for the patient stored
 * in LocalStorage: one AppointmentSlotsFragment page a day, the slot chosen on the page shown.
 */
public class BookMainActivity extends AppCompatActivity {

    /** Days offered, from today. */
    static final int DAYS = 7;

    private String mDocId;
    private ViewPager mPager;
    private final List<AppointmentSlotsFragment> mPages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("drname"));
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("drspl"));
        mDocId = getIntent().getStringExtra("drid");
        mPager = (ViewPager) findViewById(R.id.pager);
        findViewById(R.id.btnBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                book();
            }
        });
        loadAppointments();
    }

    void loadAppointments() {
        final Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DATE, DAYS);
        to.add(Calendar.MILLISECOND, -1);
        AppointmentManager.getInstance().getDoctorAppointmentServer(mDocId, from.getTime(), to.getTime(),
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        showDays((List<DoctorAppointment>) response, from);
                    }

                    @Override
                    public void onError(int code, String message) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(BookMainActivity.this, "Error: " + message, Toast.LENGTH_LONG).show();
                    }
                });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Loading...", "Loading appointments...");
    }

    void showDays(List<DoctorAppointment> appos, Calendar from) {
        mPages.clear();
        final List<String> titles = new ArrayList<>();
        Calendar day = (Calendar) from.clone();
        for (int i = 0; i < DAYS; i++, day.add(Calendar.DATE, 1)) {
            mPages.add(AppointmentSlotsFragment.newInstance(i, day.getTimeInMillis(), mDocId, appos));
            titles.add(new SimpleDateFormat("EEE, dd MMM", Locale.US).format(day.getTime()));
        }
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mPages.get(position);
            }

            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
    }

    void book() {
        AppointmentSlotListAdapter adapter = mPages.isEmpty() ? null
                : mPages.get(mPager.getCurrentItem()).getAdapter();
        if (adapter == null || adapter.getSelectedSlot() == null) {
            Toast.makeText(this, "Select a slot", Toast.LENGTH_LONG).show();
            return;
        }
        DoctorAppointment appo = adapter.getSelectedHospital();
        DoctorAppointment.Slot slot = adapter.getSelectedSlot();
        final Patient pat = LocalStorage.getInstance().getPatient();
        BookSlotRequest req = new BookSlotRequest();
        req.setDocId(appo.getDocId());
        req.setDocName(appo.getDocName());
        req.setDocSpeciality(appo.getDocSpeciality());
        req.setHospId(appo.getHospId());
        req.setHospName(appo.getHospName());
        req.setHospPlace(appo.getHospPlace());
        req.setTimeRangeId(appo.getTimeRangeId());
        req.setDay(appo.getAppoDate());
        req.setSlotId(slot.getId());
        req.setSlotNum(slot.getSlotNum());
        req.setDayTime(slot.getScheduledTime());
        req.setPatId(pat.getId());
        req.setPatName(pat.getName());
        req.setPatPhone(pat.getPhone());
        req.setPatAddress(pat.getAddress());
        req.setPatGender(pat.getGender());
        req.setPatDOB(pat.getDob());
        if (pat.getHospitals() != null) {
            for (Patient.PatHospital ph : pat.getHospitals()) {
                if (appo.getHospId().equals(ph.getHospId())) {
                    req.setHospPatId(ph.getHospPatId());
                }
            }
        }
        final int slotNum = slot.getSlotNum();
        AppointmentManager.getInstance().bookSlot(req, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                Toast.makeText(BookMainActivity.this, "Booked slot " + slotNum + " for " + pat.getName(),
                        Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(int code, String message) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(BookMainActivity.this, code, message, "Booking failed: " + message);
            }
        });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Booking...", "Booking the slot...");
    }
}
