/*
 * Main dashboard shown after sign-in. onCreate reads the stored nurse, permissions and hospital
 * from LocalStorage, shows the hospital header and requests runtime permissions. It then wires
 * each tile: every tile runs Utils.accessCheck, most also show "No hospital associated!" when no
 * hospital is stored, and each tile then launches its module screen. A licence check at the end of
 * onCreate can show a blocking dialog that finishes the screen. Five quick toolbar taps reveal the
 * print tile, a local "SESSION_EXPIRY" broadcast sends the user back to the auth screen, and the
 * options menu shows maintenance items based on Utils.getUserType().
 */
package com.alvenix.admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alvenix.admin.BillingSystem.HospBillingActivity;
import com.alvenix.admin.InPatient.InPatientListActivity;
import com.alvenix.admin.LabSystem.HospLabSystemActivity;
import com.alvenix.admin.Ledger.HospLedgerActivity;
import com.alvenix.admin.PermissionSettings.AdminPermissions;
import com.alvenix.admin.PermissionSettings.PermissionSettingActivity;
import com.alvenix.admin.Pharmacy.HospPharmacyActivity;
import com.alvenix.admin.ReportSystem.HospReportActivity;
import com.alvenix.admin.Setting.SettingActivity;
import com.alvenix.admin.SuperUser.SUActivity;
import com.alvenix.admin.SuperUser.SearchDoctorActivity;
import com.alvenix.admin.SuperUser.SearchUnApprovedNurseActivity;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.UserProfileManager;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.sync.AlarmReceiver;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;
import com.alvenix.admin.token.TokenDisplayActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DashboardActivity extends AppCompatActivity {

    View btnLabOld;
    private Hospital mLocHosp;
    private Nurse mNurse;
/**
 * Taken from the nurse in onCreate and reloaded in onActivityResult after the permission-settings
 * screen returns, so it follows whatever nurse LocalStorage holds at that point.
 */
private AdminPermissions mPermissions;
    /**
     * Pattern used only to format the licence validity date in the hospital header: two-digit day,
     * month and year separated by slashes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private View btn_hiddensetting;
    /**
     * Request code passed to startActivityForResult by the hidden-setting tile and matched in
     * onActivityResult to decide when to reload the nurse.
     */
    private int PERM_SETTINGS = 9999;

    /**
     * Tap-counter state for enableHiddenMenu; a startMillis of 0 means no tap window is open.
     */
    private int count = 0;
    private long startMillis = 0;
    private View btn_print;

    /**
     * Holds "PASS", "WARNING" or "CLOSE", as set by licenceValidityCheck; the licence dialog's OK
     * handler reads it at click time to decide whether to finish.
     */
    private String mLicenceAction ="PASS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Precondition: a nurse must already be stored, because its permissions here and its name
        // for the title are read without a null check.
        mNurse = LocalStorage.getInstance().getNurse();
        mPermissions = mNurse.getPermissions();
        // Called before the hospital is read, since it needs only the stored user id and tokens.
        sendFcmIfRequired();
        mLocHosp = LocalStorage.getInstance().getHospital();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setTitle("AlveNix - "+mNurse.getName());

        // Registered with LocalBroadcastManager, so only in-process broadcasts with this action
        // reach onEvent; onDestroy removes the same receiver.
        IntentFilter filter=new IntentFilter("SESSION_EXPIRY");
        LocalBroadcastManager.getInstance(this).registerReceiver(onEvent, filter);

        if (mLocHosp != null) {
            TextView txtHosp = (TextView) findViewById(R.id.txtHospital);

            String place = mLocHosp.getPlace();
            // A null place becomes an empty string instead of "(null)"; e.g. a place of "North" is
            // shown as "(North)" on the second line.
            place = place == null?"":"("+place+")";
            String hdr = Utils.sdfformat(sdf, mLocHosp.getLicenceValidity());
            // When the formatted validity is null or empty, the licence line is left out and the
            // header is just the name and place lines.
            if (hdr != null && !hdr.isEmpty()) {
                hdr = "\nSW Licence Valid Upto:"+ hdr;
            }
            txtHosp.setText(mLocHosp.getName()+"\n"+place+hdr);
        }

        PatientDb db = PatientDb.getInstance();
        // The returned list is discarded here; the booking and status tiles call getDoctors("")
        // again when they are clicked.
        db.getDoctors("");

        // Returning true consumes every toolbar touch, so all touches go to enableHiddenMenu and
        // none reach the toolbar's own handling.
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                enableHiddenMenu(motionEvent);
                return true;
            }
        });

        View btnBook = findViewById(R.id.btn_booking);
        View btnStatus = findViewById(R.id.btn_bookingStatus);
            btnLabOld = findViewById(R.id.btn_lab);
        View btnCal = findViewById(R.id.btn_Cal);
        View btnAdmin = findViewById(R.id.btn_admin);
        View btnDisplay = findViewById(R.id.btn_token_display);
        btn_print = findViewById(R.id.btn_print);
        View btnRep = findViewById(R.id.btn_ReportSystem);
        btn_hiddensetting = findViewById(R.id.btn_hiddensetting);
        // Both tiles start hidden. Print appears only after the five-tap gesture, and the
        // hidden-setting tile is set to GONE again in onResume.
        btn_hiddensetting.setVisibility(View.GONE);
        btn_print.setVisibility(View.GONE);
        View btnPatient = findViewById(R.id.btn_inPatient);
        View btnBill = findViewById(R.id.btn_hospBilling);
        View btnPhar = findViewById(R.id.btn_pharmacy);
        View btnSetting = findViewById(R.id.btn_setting);
        View bntLab = findViewById(R.id.btn_labSystem);
        View bntLedger = findViewById(R.id.btn_hospLedger);
        //Permission checkup

            if (ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //you don't have permissions
                ActivityCompat.requestPermissions(DashboardActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }


        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tile handler starts with Utils.accessCheck for its module constant and
                // does nothing further when that returns false.
                if (!Utils.accessCheck(DashboardActivity.this, Utils.BOOKING)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    PatientDb db = PatientDb.getInstance();
                    List<Hospital.Staff> staffList = db.getDoctors("");
                    // The doctor count picks the route. With 0 or more than 1 doctors the user
                    // picks one in DoctorsActivity. With exactly 1 the picker is skipped, e.g. a
                    // single staff entry goes straight to PatientsActivity. The else-if is the
                    // only remaining case.
                    if (staffList.size() == 0 || staffList.size() > 1) {
                        Intent intent = new Intent(DashboardActivity.this, DoctorsActivity.class);
                        intent.putExtra("purpose", "Booking");
                        startActivity(intent);
                    } else if (staffList.size() == 1) {
                        // A Doctor is built from the single staff entry's id, name and speciality
                        // and stored in LocalStorage before the launch, because the intent carries
                        // only the purpose extra.
                        Doctor sd = new Doctor();
                        sd.setId(staffList.get(0).getStaffId());
                        sd.setName(staffList.get(0).getStaffName());
                        sd.setSpeciality(staffList.get(0).getSpeciality());
                        LocalStorage.getInstance().setDoctor(sd);
                        Intent intent = new Intent(DashboardActivity.this, PatientsActivity.class);
                        intent.putExtra("purpose", "Booking");
                        startActivity(intent);
                    }
                }
            }
        });

        // Same doctor-count routing as the booking tile, but gated by Utils.OPD, tagged
        // "ManageAppo", and sending the single-doctor case to PatientSlotActivity.
        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.OPD)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    PatientDb db = PatientDb.getInstance();
                    List<Hospital.Staff> staffList = db.getDoctors("");
                    if (staffList.size() == 0 || staffList.size() > 1) {
                        Intent intent = new Intent(DashboardActivity.this, DoctorsActivity.class);
                        intent.putExtra("purpose", "ManageAppo");
                        startActivity(intent);
                    } else if (staffList.size() == 1) {
                        Doctor sd = new Doctor();
                        sd.setId(staffList.get(0).getStaffId());
                        sd.setName(staffList.get(0).getStaffName());
                        sd.setSpeciality(staffList.get(0).getSpeciality());
                        LocalStorage.getInstance().setDoctor(sd);
                        Intent intent = new Intent(DashboardActivity.this, PatientSlotActivity.class);
                        intent.putExtra("purpose", "ManageAppo");
                        startActivity(intent);
                    }
                }
            }
        });

        // Calendar always goes through the doctor picker and, unlike most tiles, has no hospital
        // check.
        btnCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.CALENDAR)) return;

                Intent intent = new Intent(DashboardActivity.this, DoctorsActivity.class);
                intent.putExtra("purpose", "Calendar");
                startActivity(intent);
            }
        });

        // Admin has no hospital check, so it stays reachable even when no hospital is stored.
        btnAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.ADMIN)) return;

                Intent intent = new Intent(DashboardActivity.this,  AdminMainActivity.class);
                intent.putExtra("purpose", "Admin");
                startActivity(intent);
            }
        });

        btnDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.TOKEN)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(DashboardActivity.this,  TokenDisplayActivity.class);
                intent.putExtra("purpose", "TokenDisplay");
                startActivity(intent);
            }
        });

        // The print tile reuses the OPD access constant rather than a constant of its own.
        btn_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.OPD)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(DashboardActivity.this,  PatientsPrescriptionBuildActivity.class);
                startActivity(intent);
            }
        });

        bntLedger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.LEDGER)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(DashboardActivity.this,  HospLedgerActivity.class);
                startActivity(intent);
            }
        });

        bntLab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.LAB)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(DashboardActivity.this,  HospLabSystemActivity.class);
                startActivity(intent);
            }
        });

        // Started for result with PERM_SETTINGS so that onActivityResult can reload the nurse and
        // its permissions when this screen closes.
        btn_hiddensetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.SETTING)) return;

                Intent intent = new Intent(DashboardActivity.this,  PermissionSettingActivity.class);
                startActivityForResult(intent, PERM_SETTINGS);
            }
        });


        // In-patient list, tagged "InPatientList"; like the other module tiles it needs IPD access
        // and a stored hospital.
        btnPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.IPD)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(DashboardActivity.this,  InPatientListActivity.class);
                intent.putExtra("purpose", "InPatientList");
                startActivity(intent);

            }
        });

        btnBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.BILLING)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(DashboardActivity.this,  HospBillingActivity.class);
                startActivity(intent);
            }
        });

        btnRep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.REPORTS)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(DashboardActivity.this,  HospReportActivity.class);
                startActivity(intent);
            }
        });

        btnPhar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.PHARMACY)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(DashboardActivity.this, HospPharmacyActivity.class);
                startActivity(intent);
            }
        });

        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.accessCheck(DashboardActivity.this, Utils.SETTING)) return;

                if (mLocHosp == null) {
                    Toast.makeText(DashboardActivity.this, "No hospital associated!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(DashboardActivity.this,  SettingActivity.class);
                startActivity(intent);
            }
        });

        // Called after all listeners are in place.
        Utils.getPatientsServer(this);

        // Runs last, so the dashboard is fully built behind any licence dialog; a CLOSE result
        // finishes the activity only when OK is pressed.
        if (!licenceValidityCheck()) return;

    }

    /**
     * Returns true only for PASS. With no hospital or no validity date it returns false without a
     * dialog and leaves mLicenceAction unchanged.
     */
    boolean licenceValidityCheck() {
        if (mLocHosp == null) return false;
        Date validity = mLocHosp.getLicenceValidity();
        if (validity == null) return false;

        Date now = new Date();
        // Days left as a float: the millisecond gap divided by 86,400,000. For example, a validity
        // 36 hours ahead gives 1.5, and one 40 days past gives -40.
        float dc = (validity.getTime()-now.getTime())/(1000*60*60*24f);
        String emsg =null;

        LogUtils.d("Dev44", "dyas count:"+dc);

        // Thresholds checked in order: below -30 gives CLOSE; -30 up to below 0 gives the expired
        // warning; 0 up to below 7 gives the about-to-expire warning; 7 or more gives PASS. So dc
        // = -30 exactly is only a warning, and dc = 7 passes silently.
        if (dc < -30f) {
            mLicenceAction = "CLOSE";
            emsg = "SW Licenece Expired. Pl contact Alvenix Customer Care at email: care@helpdesk.example for reactivation";
        } else if (dc < 0f) {
            mLicenceAction = "WARNING";
            emsg = "SW Licenece is expired. Please recharge asap to avoid service interruption.";
        } else if (dc < 7f) {
            mLicenceAction = "WARNING";
            emsg = "SW Licenece is about expire. Please recharge asap.";
        } else {
            mLicenceAction = "PASS";
        }

        if (mLicenceAction.equals("PASS")) {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SW LICENCE VALIDITY");
        builder.setMessage(emsg);
        // Not cancelable, so back or an outside touch cannot dismiss it; only OK closes it, and OK
        // finishes the screen when the action is CLOSE.
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the field rather than a captured value; only CLOSE finishes, while
                        // WARNING and any other value just dismiss.
                        switch(mLicenceAction) {
                            case "CLOSE":
                                finish();
                                break;
                            case "WARNING":
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
        // Create the alert dialog using the builder
        AlertDialog dialog = builder.create();

// Show the alert dialog
        dialog.show();
        return false;
    }



    /**
     * Sends the current Firebase token to the server when the saved token is empty or different,
     * and only if a user id is stored. The saved token is updated only on success, so a failed
     * send is retried the next time this runs. getFcmToken must not return null, since isEmpty is
     * called on it directly.
     */
    void sendFcmIfRequired() {
        String userId = LocalStorage.getInstance().getUserId();
        String savedFcmToken = LocalStorage.getInstance().getFcmToken();
        String cfmToken = FirebaseInstanceId.getInstance().getToken();
        if ((savedFcmToken.isEmpty() || !savedFcmToken.equals(cfmToken)) && userId != null && userId.length() > 0) {
            UserProfileManager.getInstance().setFcmToken(userId, cfmToken, new IAsyncResponse() {
                @Override
                public void onError(int errCode, String mesg) {
                    LogUtils.e("DEV", "FCM_TOKEN  Token setting failed "+mesg);
                }
                @Override
                public void onResponse(Object res) {
                    // Saved only after the server accepts it, which keeps the local copy from
                    // claiming a token the server never received.
                    LocalStorage.getInstance().setFcmToken(cfmToken);
                    LogUtils.d("DEV","FCM_TOKEN  set in server");
                }
            });

        }
    }

    /**
     * Counts ACTION_UP events. A tap within 3000 ms of the window's first tap adds one; any later
     * tap opens a new window with count 1. At 5 the print tile is shown and both fields reset. For
     * example, taps at 0, 500, 1000, 1500 and 2000 ms reveal it, but if the fifth comes at 3200 ms
     * the count restarts at 1. The window is measured from the first tap, not the last.
     */
    boolean enableHiddenMenu(MotionEvent e) {
        switch(e.getAction()) {
            case MotionEvent.ACTION_UP:
                long nowMillis = System.currentTimeMillis();
                if (startMillis != 0 && nowMillis-startMillis <= 3000) {
                    ++count;
                } else {
                    startMillis = nowMillis;
                    count = 1;
                }

                if (count == 5) {
                    LogUtils.d("Dev3", " Tapped 5 counts");
                    btn_print.setVisibility(View.VISIBLE);
                    startMillis = 0;
                    count = 0;
                }

                return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hidden again on every resume, including the return from PermissionSettingActivity.
        btn_hiddensetting.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that was registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEvent);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result code is not checked, so the nurse and permissions are reloaded even when the
        // settings screen is cancelled.
        if (requestCode == PERM_SETTINGS) {
            mNurse = LocalStorage.getInstance().getNurse();
            mPermissions = mNurse.getPermissions();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        mNurse = LocalStorage.getInstance().getNurse();

        getMenuInflater().inflate(R.menu.menu_dash, menu);

        // A switch on a String throws NullPointerException when the value is null, so getUserType
        // must return non-null text.
        switch(Utils.getUserType()) {
            case "SU":
                menu.findItem(R.id.setHosp).setVisible(true);
                menu.findItem(R.id.docList).setVisible(true);
                menu.findItem(R.id.nurList).setVisible(true);
                menu.findItem(R.id.hospList).setVisible(true);
                menu.findItem(R.id.restartProcess).setVisible(true);
                menu.findItem(R.id.sendOTP).setVisible(true);
                menu.findItem(R.id.fcm_config).setVisible(true);
                menu.findItem(R.id.resendOTP).setVisible(true);
                menu.findItem(R.id.cleanUpOTP).setVisible(true);
                break;

            // "OPS" gets the same items as "SU" except setHosp, nurList and hospList, which are
            // hidden explicitly.
            case "OPS":
                menu.findItem(R.id.docList).setVisible(true);
                menu.findItem(R.id.restartProcess).setVisible(true);
                menu.findItem(R.id.sendOTP).setVisible(true);
                menu.findItem(R.id.fcm_config).setVisible(true);
                menu.findItem(R.id.resendOTP).setVisible(true);
                menu.findItem(R.id.cleanUpOTP).setVisible(true);
                menu.findItem(R.id.setHosp).setVisible(false);
                menu.findItem(R.id.nurList).setVisible(false);
                menu.findItem(R.id.hospList).setVisible(false);
                break;

            // Any other user type hides all nine maintenance items, whatever the menu resource
            // sets by default.
            default:
                menu.findItem(R.id.setHosp).setVisible(false);
                menu.findItem(R.id.docList).setVisible(false);
                menu.findItem(R.id.nurList).setVisible(false);
                menu.findItem(R.id.hospList).setVisible(false);
                menu.findItem(R.id.restartProcess).setVisible(false);
                menu.findItem(R.id.sendOTP).setVisible(false);
                menu.findItem(R.id.fcm_config).setVisible(false);
                menu.findItem(R.id.resendOTP).setVisible(false);
                menu.findItem(R.id.cleanUpOTP).setVisible(false);
                break;
        }

        return true;
    }

    /**
     * Offers seven fixed command names in a single-choice dialog and passes the chosen label
     * unchanged as the category to UserProfileManager.restartProcess; neither callback shows
     * anything to the user.
     */
    void resetProcess(Activity caller) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(caller, android.R.layout.select_dialog_singlechoice);
        adapter.add("CHAT_STOP");
        adapter.add("APP_RESTART");
        adapter.add("CHAT_RESTART");
        adapter.add("APP_CHAT_RESTART");
        adapter.add("MONGO_RESTART");
        adapter.add("NGX_RESTART");
        adapter.add("REMOVE_COREDUMP");
        AlertListDialog.show(caller, "Reset Process", adapter, new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String category) {
                UserProfileManager.getInstance().restartProcess(category, new IAsyncResponse() {
                    @Override
                    public void onError(int errCode, String mesg) {

                    }

                    @Override
                    public void onResponse(Object res) {
                    }
                });
            }
        });
    }

    /**
     * The chosen hours label is passed as a string, e.g. picking "6" calls
     * getResendOTPListForPhoneSMSServer(caller, "6"); caller is captured by the listener.
     */
    void resendOTP(Activity caller) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(caller, android.R.layout.select_dialog_singlechoice);
        adapter.add("1");
        adapter.add("2");
        adapter.add("4");
        adapter.add("6");
        adapter.add("8");
        adapter.add("16");
        adapter.add("24");
        AlertListDialog.show(caller, "Select Hours", adapter, new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String hours) {
                AlarmReceiver.getResendOTPListForPhoneSMSServer(caller, hours);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Handled ids return true; any other id falls through to super.onOptionsItemSelected.
        switch(id) {
            case R.id.logOut:
                Utils.logout(DashboardActivity.this, "Do you want to logout?");
                return true;
            case R.id.changePass:
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                this.startActivity(intent);
                return true;
            case R.id.setHosp:
                Utils.chooseHospital(DashboardActivity.this);
                return true;
            case R.id.docList:
                // intent2 is declared in this case and assigned again in the nurList and hospList
                // cases, which relies on all switch cases sharing one scope; moving this case
                // after them would stop the code from compiling.
                Intent intent2 = new Intent(this,  SearchDoctorActivity.class);
                this.startActivity(intent2);
                return true;
            case R.id.nurList:
                intent2 = new Intent(this,  SearchUnApprovedNurseActivity.class);
                this.startActivity(intent2);
                return true;
            case R.id.hospList:
                intent2 = new Intent(this,  SUActivity.class);
                this.startActivity(intent2);
                return true;
            case R.id.restartProcess:
                resetProcess(DashboardActivity.this);
                return true;
            case R.id.sendOTP:
                AlarmReceiver.getPendingOTPListForPhoneSMSServer();
                return true;
            case R.id.fcm_config:
                // Clearing the saved token makes the isEmpty test in sendFcmIfRequired true,
                // forcing the current token to be sent again whenever a user id is stored.
                LocalStorage.getInstance().setFcmToken("");
                sendFcmIfRequired();
                return true;
            case R.id.resendOTP:
                resendOTP(DashboardActivity.this);
                return true;
            case R.id.cleanUpOTP:
                AlarmReceiver.CleanupOTPList(DashboardActivity.this);
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Handles "SESSION_EXPIRY". It finishes the dashboard, then starts AdminAuthActivity with
     * CLEAR_TOP and SINGLE_TOP, so an existing auth instance in the task is reused and the
     * activities above it are cleared. startActivity still works after finish() because the
     * activity is not destroyed until later.
     */
    private BroadcastReceiver onEvent=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            LogUtils.d("Dev987", "Broadcast received");
            Intent intnt = new Intent(DashboardActivity.this, AdminAuthActivity.class);
            intnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intnt);
        }
    };
}
