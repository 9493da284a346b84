/*
 * Lets the user switch a subset of the current nurse's AdminPermissions flags on and off through
 * checkboxes. onCreate reads the nurse from LocalStorage, binds each box, shows the
 * deleted-records box for the "SU" user type and fills every box through LoadPermissions. The save
 * button and the back key both run savePermissions, which copies the boxes into the same
 * permissions object, stores the nurse and closes the screen. mNurse and mPermissions are the
 * state the two methods share, so both must come from the same nurse.
 */
package com.alvenix.admin.PermissionSettings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.util.Utils;

public class PermissionSettingActivity extends AppCompatActivity {

    private Nurse mNurse;
    private AdminPermissions mPermissions;

    private CheckBox cbBooking;
    /**
     * Paired with bOpd; likewise cbDrugs holds bPharmacy and cbApposListingWindowModificateion
     * holds bOpdWindow, so box names do not match field names.
     */
    private CheckBox cbAppos;
    private CheckBox cbLab;
    private CheckBox cbCalendar;
    private CheckBox cbToken;
    private CheckBox cbReports;
    private CheckBox cbBilling;
    private CheckBox cbSetting;
    private CheckBox cbDrugs;
    private CheckBox cbAdmin;
    private CheckBox cbApposListingWindowModificateion;
    private CheckBox cbConsultedListView;
    private CheckBox cbFundTransfer;

    /**
     * Holds bShowDeletedList directly: a checked box loads from true and saves as true, with no
     * inversion.
     */
    private CheckBox hideDeletedRecords;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_settings);
        // Edits are written into this nurse's permissions, and savePermissions stores the nurse.
        // Fails at once if LocalStorage has no nurse.
        mNurse = LocalStorage.getInstance().getNurse();
        mPermissions = mNurse.getPermissions();

        // Each cast assumes the layout defines this id with this widget type; a missing id leaves
        // the field null and LoadPermissions then throws.
        ImageButton saveP = (ImageButton) findViewById(R.id.save_permission);
        cbBooking = (CheckBox) findViewById(R.id.bookingPermission);
        cbAppos = (CheckBox) findViewById(R.id.apposPermission);
        cbLab = (CheckBox) findViewById(R.id.labPermission);
        cbCalendar = (CheckBox) findViewById(R.id.calendarPermission);
        cbAdmin = (CheckBox) findViewById(R.id.adminPermission);
        cbToken = (CheckBox) findViewById(R.id.tokenPermission);

        cbDrugs = (CheckBox) findViewById(R.id.drugPermission);
        cbReports = (CheckBox) findViewById(R.id.reportPermission);
        cbBilling = (CheckBox) findViewById(R.id.billingPermission);
        cbSetting = (CheckBox) findViewById(R.id.settingPermission);

        cbApposListingWindowModificateion = (CheckBox) findViewById(R.id.apposWindowPermission);
        cbConsultedListView = (CheckBox) findViewById(R.id.consultedListPermission);
        cbFundTransfer = (CheckBox) findViewById(R.id.fundTransferPermission);

        hideDeletedRecords = (CheckBox) findViewById(R.id.hideDeletedRecords);



        // Only super users get to see the deleted-records option
        switch(Utils.getUserType()){
            case "SU":
                hideDeletedRecords.setVisibility(View.VISIBLE);
                break;
            case "OPS":
                break;
        }


        // Must follow the binding above, since LoadPermissions dereferences every box.
        LoadPermissions();

        saveP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePermissions();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then savePermissions shows its toast and calls
        // finish, so leaving by back keeps every change; this key offers no discard path.
        super.onBackPressed();
        savePermissions();
    }

    /**
     * Copies each checkbox into mPermissions, stores the nurse, then closes the screen. Keep the
     * pairings identical to LoadPermissions, or a flag will drift each time the screen is opened
     * and closed.
     */
    void savePermissions() {
        mPermissions.setbBooking(cbBooking.isChecked());
        mPermissions.setbOpd(cbAppos.isChecked());
        mPermissions.setbLab(cbLab.isChecked());
        mPermissions.setbCalendar(cbCalendar.isChecked());
        mPermissions.setbAdmin(cbAdmin.isChecked());
        mPermissions.setbToken(cbToken.isChecked());
        mPermissions.setbReports(cbReports.isChecked());
        mPermissions.setbBilling(cbBilling.isChecked());
        mPermissions.setbSetting(cbSetting.isChecked());
        mPermissions.setbPharmacy(cbDrugs.isChecked());
        mPermissions.setbOpdWindow(cbApposListingWindowModificateion.isChecked());
        mPermissions.setbConsultedListView(cbConsultedListView.isChecked());
        mPermissions.setbFundTransfer(cbFundTransfer.isChecked());

        mPermissions.setbShowDeletedList(hideDeletedRecords.isChecked());
        // Stored only after all fourteen setters have run, so the saved nurse carries the whole
        // set of edits at once.
        LocalStorage.getInstance().setNurse(mNurse);

        Toast.makeText(this, "Setting Saved ", Toast.LENGTH_LONG).show();
        finish();

    }

    void LoadPermissions() {
        // Mirrors savePermissions box for box; a box left out here would keep its layout state and
        // then overwrite its flag with that state on save.
        cbBooking.setChecked(mPermissions.isbBooking());
        cbAppos.setChecked(mPermissions.isbOpd());
        cbLab.setChecked(mPermissions.isbLab());
        cbCalendar.setChecked(mPermissions.isbCalendar());
        cbAdmin.setChecked(mPermissions.isbAdmin());
        cbToken.setChecked(mPermissions.isbToken());
        cbReports.setChecked(mPermissions.isbReports());
        cbBilling.setChecked(mPermissions.isbBilling());
        cbSetting.setChecked(mPermissions.isbSetting());
        cbDrugs.setChecked(mPermissions.isbPharmacy());
        cbApposListingWindowModificateion.setChecked(mPermissions.isbOpdWindow());
        cbConsultedListView.setChecked(mPermissions.isbConsultedListView());
        cbFundTransfer.setChecked(mPermissions.isbFundTransfer());

        hideDeletedRecords.setChecked(mPermissions.isbShowDeletedList());
    }

}
