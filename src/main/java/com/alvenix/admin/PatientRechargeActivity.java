/*
 * Shows a patient's point balance next to the hospital's balance and lets the user move points
 * from the hospital to the patient. onCreate reads the patient, nurse and hospital from
 * LocalStorage, fills the header labels, disables the transfer inputs and starts a credit fetch.
 * Each successful fetch or transfer response is stored in mCredit, writes the hospital credit back
 * to LocalStorage and goes through showCredit, which decides whether the inputs are enabled.
 * transferCredit relies on mCredit having been set by such a response, because it checks the
 * requested points against it.
 */
package com.alvenix.admin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.HospPatCredit;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PatientRechargeActivity extends AppCompatActivity {

    private Patient mPatient;
    private Nurse mNurse;
    private Hospital mHosp;
    /**
     * Latest balances from the server, null until the first getCreditInfo or transferCredit
     * response; transferCredit reads it for the upper limit.
     */
    private HospPatCredit mCredit;
    private EditText creditToTranfer;
    private EditText transferRemarks;
    private Button btnTranfer;
    TextView nurCredit;
    TextView patCredit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_recharge);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mPatient = LocalStorage.getInstance().getPatient();
        mNurse = LocalStorage.getInstance().getNurse();
        mHosp = LocalStorage.getInstance().getHospital();

        TextView tv = (TextView) findViewById(R.id.patName);
        tv.setText(mPatient.getName());

        tv = (TextView) findViewById(R.id.patId);
        tv.setText(mPatient.getId());

        tv = (TextView) findViewById(R.id.patPhone);
        // Gender, the age text from Utils.getAgeInStrings and the phone number are combined into
        // the single patPhone label.
        String phone = mPatient.getGender() + ", " + Utils.getAgeInStrings(mPatient.getDob()) + "  Ph: " + mPatient.getPhone();
        tv.setText(phone);
        tv = (TextView) findViewById(R.id.patPlace);
        // The full address is shown only when place is null or empty.
        if(mPatient.getPlace() != null && !mPatient.getPlace().isEmpty()){
            tv.setText(mPatient.getPlace());
        }else{
            tv.setText(mPatient.getAddress());
        }

        tv = (TextView) findViewById(R.id.nurName);
        tv.setText(mNurse.getName() + " , " + mHosp.getName());

        nurCredit = (TextView) findViewById(R.id.nurCredit);
        patCredit = (TextView) findViewById(R.id.patCredit);
        creditToTranfer = (EditText) findViewById(R.id.creditToTransfer);
        transferRemarks = (EditText) findViewById(R.id.transferRemarks);
        btnTranfer = (Button) findViewById(R.id.btnTranferCredit);

        // Inputs stay disabled until showCredit gets balances, so no transfer can start before
        // mCredit is set.
        creditToTranfer.setEnabled(false);
        btnTranfer.setEnabled(false);
        transferRemarks.setEnabled(false);

        btnTranfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferCredit();
            }
        });

        getCreditDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recharge, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.refresh) {
            getCreditDetails();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void getCreditDetails(){
        // The patient is identified to the server by phone number, not by patient id.
        AdminManager.getInstance().getCreditInfo(mNurse.getNurId(), mHosp.getHospId(), mPatient.getPhone(), new IAsyncResponse() {
            @Override
            public void onResponse(Object res) {
                Utils.dismissProgressDialog();
                mCredit = (HospPatCredit) res;
                // The cast to int drops any fractional part of the hospital credit before it is
                // cached in the Hospital object.
                mHosp.setCredit((int) mCredit.getHospCredit());
                LocalStorage.getInstance().setHospital(mHosp);
                showCredit(mCredit);
            }
            @Override
            public void onError(int status, String errMsg) {
                Utils.dismissProgressDialog();
                Toast.makeText(PatientRechargeActivity.this, "Error retireving points " +
                        errMsg, Toast.LENGTH_LONG).show();

            }
        });

        // Any earlier dialog is dismissed before a new one is shown after the request is issued;
        // both callbacks dismiss it again.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Checking...", "Checking point details...");
    }

    void transferCredit(){
        String pstr = creditToTranfer.getText().toString();
        String remarks = transferRemarks.getText().toString();

        // Empty input counts as 0, which the minimum check below then rejects.
        int points = 0;
        if(!pstr.isEmpty()){
            points = Integer.parseInt(pstr);
        }
        // Minimum Alvenix points allowed to transfer is 5
        if(points < 5){
            Toast.makeText(this, "Minimum points to transfer is 5",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only amounts above the hospital credit are refused: with a credit of 20, a request of 20
        // goes ahead and 21 is stopped.
        if(points > mCredit.getHospCredit()){
            Toast.makeText(this, "Points to transfer should be less than Admin credit",
                    Toast.LENGTH_LONG).show();
            return;
        }
        AdminManager.getInstance().transferCredit(mNurse.getNurId(), mHosp.getHospId(),
                mPatient.getPhone(), (float) points, remarks, new IAsyncResponse() {
            @Override
            public void onResponse(Object res) {
                Utils.dismissProgressDialog();
                Toast.makeText(PatientRechargeActivity.this, "Points transferred to patient successfully!",
                        Toast.LENGTH_LONG).show();
                // The transfer response carries the updated balances, so the screen refreshes
                // without a separate fetch.
                mCredit = (HospPatCredit) res;
                mHosp.setCredit((int) mCredit.getHospCredit());
                LocalStorage.getInstance().setHospital(mHosp);
                showCredit(mCredit);
            }
            @Override
            public void onError(int status, String errMsg) {
                Utils.dismissProgressDialog();
                Toast.makeText(PatientRechargeActivity.this, "Error transferring points " + errMsg, Toast.LENGTH_LONG).show();
            }
        });

        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Transferring...", "Transferring points...");
    }

    /**
     * Transfers are enabled only when the hospital balance is positive and the patient balance is
     * not negative. A negative value shows a message instead of a number: negative hospital credit
     * shows "No Credit Found" and negative patient credit shows that the patient is not
     * self-registered. For example, hospital 0 and patient 3 both show as numbers but leave the
     * inputs disabled. Each call also clears the amount and remarks fields.
     */
    void showCredit(HospPatCredit credit){
        boolean enable = false;
        if(credit.getHospCredit() > 0 && credit.getPatCredit() >= 0){
            enable = true;
        }
        if(credit.getHospCredit() >= 0){
            nurCredit.setText(""+credit.getHospCredit());
        }else{
            nurCredit.setText("No Credit Found");
        }
        if(credit.getPatCredit() >= 0){
            patCredit.setText(""+credit.getPatCredit());
        }else{
            patCredit.setText("Patient Not Self-Registered!");
        }
        btnTranfer.setEnabled(enable);
        creditToTranfer.setText("");
        creditToTranfer.setEnabled(enable);
        transferRemarks.setText("");
        transferRemarks.setEnabled(enable);
    }

    /**
     * Calendar.getInstance uses the US locale and the default time zone; the result is set to the
     * given instant.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }
}
