/*
 * Shows and edits one nurse's permission flags as a set of checkboxes. The nurse arrives as JSON
 * in the fragment arguments and is decoded in onCreate. onCreateView inflates the layout and hides
 * every section or box whose flag the logged-in nurse lacks. It then copies the selected nurse's
 * flags into the boxes and wires the save button. Saving writes each box back into the permissions
 * object, asks for confirmation when staff access is ticked, and sends the nurse through
 * AdminManager. The host activity is told through OnNursePermissionSaveListener once the server
 * accepts, so the host must implement that interface.
 */
package com.alvenix.admin.Setting.hospStaff;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.ConfirmDialog;
import com.alvenix.admin.PermissionSettings.AdminPermissions;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.lang.reflect.Type;

public class hospNurseDetailsViewFragment extends Fragment {

    /**
     * Argument key shared by newInstance, which stores the nurse JSON under it, and onCreate,
     * which reads it back.
     */
    private static final String NURSE_JSON = "nurse_json";
    /**
     * Whole-section containers; checkPermissionAccess hides one when the logged-in nurse's
     * matching top-level flag is false.
     */
    private LinearLayout opdmain, labmain, pharmacymain, billingmain,
            reportmain, settingmain, adminmain, ledgermain;
    /**
     * mPermissions holds the selected nurse's flags and is what the boxes edit and save;
     * mSelfPermission holds the logged-in nurse's flags and only decides what gets hidden.
     */
    private AdminPermissions mPermissions, mSelfPermission;
    /**
     * One box per permission flag, named after its accessor pair; LoadPermissions fills them from
     * mPermissions and savePermissions reads them back in the same pairing.
     */
    private CheckBox bOpd, bBooking, bCalendar, bOpdWindow, bConsultedListView, bLab, bPharmacy, bBilling,
            bReports, bSetting, bAdmin, bFundTransfer, bLedger,
            bReportsPharmacy, bReportsLAB, bReportsOPD, bReportsIPD, bReportsGEN, bReportsManage, bReportsSummary,
            bBillingOPD, bBillingIPD, bBillingGEN, bBillingLAB,
            bStaffAccess, bAddStaff, bModifyStaff, bLedgerModify, bPharmacyModifyRecords, bToken, bIpd;
    /**
     * Must be set before onCreateView runs, which dereferences it at once, so the fragment has to
     * be built through newInstance with a non-null JSON string.
     */
    private Nurse mSelectedNurse;
    private Nurse mSelf;
    private OnFragmentInteractionListener mListener;
    /**
     * Taken from the host activity in onAttach and called only from the success branch of the
     * server update.
     */
    private OnNursePermissionSaveListener mCallback;

    /**
     * Packs the JSON into the argument bundle so onCreate can decode it, including when the system
     * recreates the fragment from its saved arguments.
     */
    public static hospNurseDetailsViewFragment newInstance(String nursejson) {
        hospNurseDetailsViewFragment fragment = new hospNurseDetailsViewFragment();
        Bundle args = new Bundle();
        args.putString(NURSE_JSON, nursejson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at attach time, not later
            // when a save completes.
            mCallback = (OnNursePermissionSaveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNurseSaveListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String nursejson = getArguments().getString(NURSE_JSON);
            // The quoted 'T' and 'Z' in the pattern are matched as literal text, so timestamps are
            // parsed in the JVM's default zone rather than as UTC.
            final Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create();
            // The anonymous TypeToken subclass yields the reflective Type handed to fromJson.
            Type founderSetType = new TypeToken<Nurse>() {
            }.getType();
            // Gson returns null for a null JSON string, which would leave mSelectedNurse null.
            mSelectedNurse = gson.fromJson(nursejson, founderSetType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout mainLayout = (FrameLayout) inflater.inflate(R.layout.fragment_permission_settings, container, false);
        ImageButton bSaveButton = (ImageButton) mainLayout.findViewById(R.id.save_permission);

        // if nurse is self, hide the save button
        if (mSelectedNurse.getNurId().equals(LocalStorage.getInstance().getNurse().getNurId())) {
            bSaveButton.setVisibility(View.GONE);
        } else {
            // display save button only if selected user is not superuser
            if (Utils.getUserTypeForGivenNurse(mSelectedNurse).equals("SU")) {
                bSaveButton.setVisibility(View.GONE);
            }
        }

        // Edits go into this object. If it is null, LoadPermissions replaces it with a fresh one,
        // which savePermissions later attaches back to the nurse.
        mPermissions = mSelectedNurse.getPermissions();
        mSelfPermission = LocalStorage.getInstance().getNurse().getPermissions();

        opdmain = (LinearLayout) mainLayout.findViewById(R.id.opdmain);
        labmain = (LinearLayout) mainLayout.findViewById(R.id.labmain);
        pharmacymain = (LinearLayout) mainLayout.findViewById(R.id.pharmacymain);
        billingmain = (LinearLayout) mainLayout.findViewById(R.id.billingmain);
        reportmain = (LinearLayout) mainLayout.findViewById(R.id.reportmain);
        settingmain = (LinearLayout) mainLayout.findViewById(R.id.settingmain);
        adminmain = (LinearLayout) mainLayout.findViewById(R.id.adminmain);
        ledgermain = (LinearLayout) mainLayout.findViewById(R.id.ledgermain);


        bOpd = (CheckBox) mainLayout.findViewById(R.id.bOpd);
        bBooking = (CheckBox) mainLayout.findViewById(R.id.bBooking);
        bCalendar = (CheckBox) mainLayout.findViewById(R.id.bCalendar);
        bOpdWindow = (CheckBox) mainLayout.findViewById(R.id.bOpdWindow);
        bConsultedListView = (CheckBox) mainLayout.findViewById(R.id.bConsultedListView);


        bLab = (CheckBox) mainLayout.findViewById(R.id.bLab);
        bPharmacy = (CheckBox) mainLayout.findViewById(R.id.bPharmacy);
        bPharmacyModifyRecords = (CheckBox) mainLayout.findViewById(R.id.bPharmacyModifyRecords);
        bBilling = (CheckBox) mainLayout.findViewById(R.id.bBilling);
        bBillingOPD = (CheckBox) mainLayout.findViewById(R.id.bBillingOPD);
        bBillingIPD = (CheckBox) mainLayout.findViewById(R.id.bBillingIPD);
        bBillingLAB = (CheckBox) mainLayout.findViewById(R.id.bBillingLAB);
        bBillingGEN = (CheckBox) mainLayout.findViewById(R.id.bBillingGEN);
        bReports = (CheckBox) mainLayout.findViewById(R.id.bReports);
        bReportsPharmacy = (CheckBox) mainLayout.findViewById(R.id.bReportsPharmacy);
        bReportsLAB = (CheckBox) mainLayout.findViewById(R.id.bReportsLAB);
        bReportsOPD = (CheckBox) mainLayout.findViewById(R.id.bReportsOPD);
        bReportsIPD = (CheckBox) mainLayout.findViewById(R.id.bReportsIPD);
        bReportsGEN = (CheckBox) mainLayout.findViewById(R.id.bReportsGEN);
        bReportsManage = (CheckBox) mainLayout.findViewById(R.id.bReportsManage);
        bReportsSummary = (CheckBox) mainLayout.findViewById(R.id.bReportsSummary);
        bSetting = (CheckBox) mainLayout.findViewById(R.id.bSetting);
        bStaffAccess = (CheckBox) mainLayout.findViewById(R.id.bStaffAccess);
        bAddStaff = (CheckBox) mainLayout.findViewById(R.id.bAddStaff);
        bModifyStaff = (CheckBox) mainLayout.findViewById(R.id.bModifyStaff);
        bAdmin = (CheckBox) mainLayout.findViewById(R.id.bAdmin);
        bFundTransfer = (CheckBox) mainLayout.findViewById(R.id.bFundTransfer);
        bLedger = (CheckBox) mainLayout.findViewById(R.id.bLedger);
        bLedgerModify = (CheckBox) mainLayout.findViewById(R.id.bLedgerModify);
        bToken = (CheckBox) mainLayout.findViewById(R.id.bToken);
        bIpd = (CheckBox) mainLayout.findViewById(R.id.bIpd);

        // Both calls need every view looked up above. Hiding only changes visibility, so a hidden
        // box is still loaded here and read back on save, and its flag round-trips unchanged.
        checkPermissionAccess();

        LoadPermissions();

        // Each tap rebuilds the permissions from the current box states and starts a new server
        // update.
        bSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("DevTagxx", " Saving...");
                savePermissions();
            }
        });

        return mainLayout;
    }

    void refreshFromServer() {

    }

    /**
     * Sends the nurse to the server. Both callbacks dismiss the progress dialog; success also
     * notifies the host, while failure only shows a toast.
     */
    void updatePermissionsInServer(Nurse mSelectedNurse) {

        AdminManager.getInstance().updateNursePermissions(mSelectedNurse, new IAsyncResponse() {
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                mCallback.onNursePermissionsSaved();
            }

            public void onError(int code, String error) {
                Utils.dismissProgressDialog();
                // The callback can arrive after the fragment has left its activity, in which case
                // getActivity is null and the toast is skipped.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error removing nurse " + error, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Runs right after the request is queued: any open dialog is closed first so only one is
        // shown, and the response callbacks close this new one.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(), "Refreshing", "Refreshing Nurse list ");

    }

    /**
     * Hides whatever the logged-in nurse does not hold, so a nurse can only see the flags she has
     * herself. For example, if her isbLab is false, both labmain and the bLab box are hidden. Each
     * check is independent, and none of them look at the selected nurse's flags.
     */
    void checkPermissionAccess() {
        if (!mSelfPermission.isbOpd()) {
            opdmain.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbLab()) {
            labmain.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbPharmacy()) {
            pharmacymain.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbBilling()) {
            billingmain.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbReports()) {
            reportmain.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbSetting()) {
            settingmain.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbAdmin()) {
            adminmain.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbLedger()) {
            ledgermain.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbBooking()) {
            bBooking.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbCalendar()) {
            bCalendar.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbOpdWindow()) {
            bOpdWindow.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbConsultedListView()) {
            bConsultedListView.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbLab()) {
            bLab.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbReportsLAB()) {
            bReportsLAB.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbPharmacyModifyRecords()) {
            bPharmacyModifyRecords.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbBillingOPD()) {
            bBillingOPD.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbBillingIPD()) {
            bBillingIPD.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbBillingLAB()) {
            bBillingLAB.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbBillingGEN()) {
            bBillingGEN.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbReportsPharmacy()) {
            bReportsPharmacy.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbReportsOPD()) {
            bReportsOPD.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbReportsIPD()) {
            bReportsIPD.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbReportsGEN()) {
            bReportsGEN.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbReportsManage()) {
            bReportsManage.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbReportsSummary()) {
            bReportsSummary.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbStaffAccess()) {
            bStaffAccess.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbAddStaff()) {
            bAddStaff.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbModifyStaff()) {
            bModifyStaff.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbFundTransfer()) {
            bFundTransfer.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbLedgerModify()) {
            bLedgerModify.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbToken()) {
            bToken.setVisibility(View.GONE);
        }

        if (!mSelfPermission.isbIpd()) {
            bIpd.setVisibility(View.GONE);
        }

    }

    /**
     * Overwrites every flag in mPermissions from its box before any confirmation. A cancelled
     * staff-access prompt therefore still leaves the in-memory object changed, though nothing is
     * sent.
     */
    void savePermissions() {
        mPermissions.setbOpd(bOpd.isChecked());
        mPermissions.setbBooking(bBooking.isChecked());
        mPermissions.setbCalendar(bCalendar.isChecked());
        mPermissions.setbOpdWindow(bOpdWindow.isChecked());
        mPermissions.setbConsultedListView(bConsultedListView.isChecked());
        mPermissions.setbLab(bLab.isChecked());
        mPermissions.setbPharmacy(bPharmacy.isChecked());
        mPermissions.setbPharmacyModifyRecords(bPharmacyModifyRecords.isChecked());
        mPermissions.setbBilling(bBilling.isChecked());
        mPermissions.setbBillingOPD(bBillingOPD.isChecked());
        mPermissions.setbBillingIPD(bBillingIPD.isChecked());
        mPermissions.setbBillingLAB(bBillingLAB.isChecked());
        mPermissions.setbBillingGEN(bBillingGEN.isChecked());
        mPermissions.setbReports(bReports.isChecked());
        mPermissions.setbReportsPharmacy(bReportsPharmacy.isChecked());
        mPermissions.setbReportsLAB(bReportsLAB.isChecked());
        mPermissions.setbReportsOPD(bReportsOPD.isChecked());
        mPermissions.setbReportsIPD(bReportsIPD.isChecked());
        mPermissions.setbReportsGEN(bReportsGEN.isChecked());
        mPermissions.setbReportsManage(bReportsManage.isChecked());
        mPermissions.setbReportsSummary(bReportsSummary.isChecked());
        mPermissions.setbSetting(bSetting.isChecked());
        mPermissions.setbStaffAccess(bStaffAccess.isChecked());
        mPermissions.setbAddStaff(bAddStaff.isChecked());
        mPermissions.setbModifyStaff(bModifyStaff.isChecked());
        mPermissions.setbAdmin(bAdmin.isChecked());
        mPermissions.setbFundTransfer(bFundTransfer.isChecked());
        mPermissions.setbLedger(bLedger.isChecked());
        mPermissions.setbLedgerModify(bLedgerModify.isChecked());
        mPermissions.setbToken(bToken.isChecked());
        mPermissions.setbIpd(bIpd.isChecked());
        // Needed when LoadPermissions created a fresh AdminPermissions, since that object is not
        // yet attached to the nurse.
        mSelectedNurse.setPermissions(mPermissions);

        //If staff access checked ask for confirmation
        if (bStaffAccess.isChecked()) {
            ConfirmDialog.show(getActivity(), "Staff Access?", "Providing Full Staff Access  may not be desirable. Are you sure to proceed? ", false, new ConfirmDialog.OnConfirmationListener() {
                @Override
                public void onConfirmed() {
                    // The update is sent only from this callback, so the server is not contacted
                    // unless the user confirms.
                    updatePermissionsInServer(mSelectedNurse);
                }

                @Override
                public void onConfirmedAll() {

                }
            });

        } else {
            updatePermissionsInServer(mSelectedNurse);
        }

        return;
    }

    /**
     * Copies each flag from mPermissions into its box. A null permissions object is replaced
     * first, so the boxes show that new object's default values instead of failing.
     */
    void LoadPermissions() {

        if (mPermissions == null) {
            mPermissions = new AdminPermissions();
        }

        bOpd.setChecked(mPermissions.isbOpd());
        bBooking.setChecked(mPermissions.isbBooking());
        bCalendar.setChecked(mPermissions.isbCalendar());
        bOpdWindow.setChecked(mPermissions.isbOpdWindow());
        bConsultedListView.setChecked(mPermissions.isbConsultedListView());
        bPharmacy.setChecked(mPermissions.isbPharmacy());
        bPharmacyModifyRecords.setChecked(mPermissions.isbPharmacyModifyRecords());
        bBilling.setChecked(mPermissions.isbBilling());
        bBillingOPD.setChecked(mPermissions.isbBillingOPD());
        bBillingIPD.setChecked(mPermissions.isbBillingIPD());
        bBillingLAB.setChecked(mPermissions.isbBillingLAB());
        bBillingGEN.setChecked(mPermissions.isbBillingGEN());
        bReports.setChecked(mPermissions.isbReports());
        bReportsPharmacy.setChecked(mPermissions.isbReportsPharmacy());
        bReportsLAB.setChecked(mPermissions.isbReportsLAB());
        bReportsOPD.setChecked(mPermissions.isbReportsOPD());
        bReportsIPD.setChecked(mPermissions.isbReportsIPD());
        bReportsGEN.setChecked(mPermissions.isbReportsGEN());
        bReportsManage.setChecked(mPermissions.isbReportsManage());
        bReportsSummary.setChecked(mPermissions.isbReportsSummary());
        bSetting.setChecked(mPermissions.isbSetting());
        bStaffAccess.setChecked(mPermissions.isbStaffAccess());
        bAddStaff.setChecked(mPermissions.isbAddStaff());
        bModifyStaff.setChecked(mPermissions.isbModifyStaff());
        bAdmin.setChecked(mPermissions.isbAdmin());
        bFundTransfer.setChecked(mPermissions.isbFundTransfer());
        bLedger.setChecked(mPermissions.isbLedger());
        bLedgerModify.setChecked(mPermissions.isbLedgerModify());
        bLab.setChecked(mPermissions.isbLab());
        bToken.setChecked(mPermissions.isbToken());
        bIpd.setChecked(mPermissions.isbIpd());

    }


    /**
     * Forwards to mListener only when it is set; with no listener the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to the activity it left; mCallback
        // is not cleared here.
        mListener = null;
    }

    /**
     * Generic callback used by onButtonPressed to pass a Uri up to the host.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Host-side hook called once the server has accepted the permission update.
     */
    public interface OnNursePermissionSaveListener {
        void onNursePermissionsSaved();
    }

}
