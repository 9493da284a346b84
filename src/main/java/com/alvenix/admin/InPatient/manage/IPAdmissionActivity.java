package com.alvenix.admin.InPatient.manage;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.RoomReserveInfo;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.InPatient.engine.manage.IPPatientRoom;
import com.alvenix.admin.InPatient.engine.manage.IPUtils;
import com.alvenix.admin.R;
import com.alvenix.admin.common.genPatientListViewFragment;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Books a free ward room for a number of days from now: for a new admission of a patient picked
 * from the list (IPUtils.IpnewAdmission, which closes this screen), or, with extra RECORD_ID, as
 * one more room of that admission (IP_AllocateRoom).
 */
public class IPAdmissionActivity extends AppCompatActivity implements genPatientListViewFragment.OnGenPatSelectListener {

    private String mRecordId;
    private String mPatId;
    private Date mFrom;
    private Date mTo;
    private HashMap<String, List<IPPatientRoom>> mRoomTypes;
    private AvailableRoomFragment mRoomFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_admission);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mRecordId = getIntent().getStringExtra("RECORD_ID");
        getSupportActionBar().setTitle(mRecordId == null ? "NEW ADMISSION" : "ALLOCATE ROOM");
        if (mRecordId == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.admPatListContainer, genPatientListViewFragment.newInstance("GEN_VIEW", new Date())).commit();
        } else {
            findViewById(R.id.admPatListContainer).setVisibility(View.GONE);
            ((Button) findViewById(R.id.admSave)).setText("ALLOCATE");
        }
        IPUtils.getRoomTemplateFromServer(null);
        findViewById(R.id.admCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAvailability();
            }
        });
        findViewById(R.id.admSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeRoom();
            }
        });
        ((TabLayout) findViewById(R.id.admRoomTypes)).setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showRoomType(tab.getPosition(), (HashMap<String, List<IPPatientRoom>>) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onGenPatSelected(String mod, String patId, String recId, Date date) {
        mPatId = patId;
        ((TextView) findViewById(R.id.admPatient)).setText(LocalStorage.getInstance().getPatient().getName());
    }

    /** Rooms by type from the ward templates, and the bookings that overlap the stay by room name. */
    void checkAvailability() {
        int days;
        try {
            days = Integer.parseInt(((EditText) findViewById(R.id.admDays)).getText().toString());
        } catch (NumberFormatException e) {
            days = 0;
        }
        if (days < 1) {
            Toast.makeText(this, "Enter the number of days", Toast.LENGTH_LONG).show();
            return;
        }
        mFrom = new Date();
        mTo = Utils.endOfDay(new Date(mFrom.getTime() + (days - 1) * 24L * 3600 * 1000));
        IPManager.getInstance().IP_CheckRoomAvailability(mFrom, mTo, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                HashMap<String, List<IPPatientRoom>> reserved = new HashMap<>();
                for (RoomReserveInfo booking : (List<RoomReserveInfo>) response) {
                    if (!reserved.containsKey(booking.getRoomName()))
                        reserved.put(booking.getRoomName(), new ArrayList<IPPatientRoom>());
                    reserved.get(booking.getRoomName()).add(booking);
                }
                mRoomTypes = new LinkedHashMap<>();
                for (IPPatientRoom room : IPPatientDb.getInstance().getRoomTemplateList(null)) {
                    if (!mRoomTypes.containsKey(room.getRoomType()))
                        mRoomTypes.put(room.getRoomType(), new ArrayList<IPPatientRoom>());
                    mRoomTypes.get(room.getRoomType()).add(room);
                }
                TabLayout types = (TabLayout) findViewById(R.id.admRoomTypes);
                types.removeAllTabs();
                for (String type : mRoomTypes.keySet()) {
                    types.addTab(types.newTab().setText(type).setTag(reserved), false);
                }
                if (types.getTabCount() > 0)
                    types.getTabAt(0).select();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(IPAdmissionActivity.this, "Error checking rooms " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    void showRoomType(int position, HashMap<String, List<IPPatientRoom>> reserved) {
        mRoomFragment = AvailableRoomFragment.newInstance(position, mRoomTypes, mPatId, reserved);
        getSupportFragmentManager().beginTransaction().replace(R.id.admRoomContainer, mRoomFragment).commit();
    }

    void takeRoom() {
        if (mRoomFragment == null || mRoomFragment.getGridPos() < 0) {
            Toast.makeText(this, "Select a free room", Toast.LENGTH_LONG).show();
            return;
        }
        if (mRecordId == null && mPatId == null) {
            Toast.makeText(this, "Select the patient", Toast.LENGTH_LONG).show();
            return;
        }
        List<String> types = new ArrayList<>(mRoomTypes.keySet());
        IPPatientRoom room = mRoomTypes.get(types.get(mRoomFragment.getPos())).get(mRoomFragment.getGridPos());
        IPPatientRoom booking = new IPPatientRoom();
        booking.setRoomName(room.getRoomName());
        booking.setRoomType(room.getRoomType());
        booking.setRoomRent(room.getRoomRent());
        booking.setBookingStart(mFrom);
        booking.setBookingEnd(mTo);
        InPatientAppointment appo = new InPatientAppointment();
        appo.setRoomInfo(new ArrayList<>(Collections.singletonList(booking)));
        if (mRecordId == null) {
            appo.setPatId(mPatId);
            appo.setAdmissionDate(mFrom);
            IPUtils.IpnewAdmission(this, appo);
            return;
        }
        appo.setId(mRecordId);
        Utils.showProgressDialog(this, "sync", "Allocating room");
        IPManager.getInstance().IP_AllocateRoom(appo, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                if (response != null)
                    IPPatientDb.getInstance().updateIPRooms((InPatientAppointment) response);
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
                Toast.makeText(IPAdmissionActivity.this, "Error allocating room " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
