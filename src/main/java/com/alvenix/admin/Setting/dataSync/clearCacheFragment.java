/*
 * A settings screen that lets an admin wipe locally cached data one area at a time, or all at
 * once. Each button's click handler empties one or more tables through a singleton database
 * object. It then resets the matching last-sync value kept in LocalStorage to an empty string, so
 * no earlier sync time is kept for that area. The "all" button clears four databases and
 * LocalStorage as a whole, then sends the user back to AdminAuthActivity to log in again. Every
 * clear runs directly inside onClick on the main thread, between showing and dismissing a progress
 * dialog.
 */
package com.alvenix.admin.Setting.dataSync;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alvenix.admin.AdminAuthActivity;
import com.alvenix.admin.BillingSystem.db.HospBillingDb;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.common.SyncTimer;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.Utils;

/**
 * Keeps no fields of its own; every value it reads or resets lives in the singleton databases and
 * in LocalStorage.
 */
public class clearCacheFragment extends Fragment {
    /**
     * Takes no arguments and sets no Bundle, so every instance it returns starts the same.
     */
    public static clearCacheFragment newInstance() {
        clearCacheFragment fragment = new clearCacheFragment();

        return fragment;
    }

    public clearCacheFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout view = (FrameLayout)inflater.inflate(R.layout.fragment_cleare_cache_settings,container,false);

        Button clearAll = (Button)view.findViewById(R.id.allclear);

        // Full reset. It empties the patient, in-patient, billing and pharmacy databases, finishes
        // the current activity and wipes LocalStorage, including the login token. It then starts
        // the auth screen, so the user must log in again before any data is fetched.
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PatientDb.getInstance().clearAll();
                IPPatientDb.getInstance().clearAll();
                HospBillingDb.getInstance().clearAll();
                PharmaDb.getInstance().clearAll();

                Toast.makeText(getActivity(),"All data Cleared. need relogin",Toast.LENGTH_LONG).show();
                getActivity().finish();
                // The token is blanked first, and then clearAll is called on LocalStorage. The
                // remaining calls on LocalStorage in this file rely on it holding a hospital, so
                // after this reset a new login must store one before the per-area buttons can
                // work.
                LocalStorage.getInstance().setToken("");
                LocalStorage.getInstance().clearAll();
                Intent i = new Intent(getActivity(),AdminAuthActivity.class);
                // With CLEAR_TOP and SINGLE_TOP together, if an AdminAuthActivity is already in
                // the task, the activities above it are removed. That existing instance then gets
                // the intent through onNewIntent instead of a new instance being created.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getActivity().startActivity(i);

            }
        });


        Button patientDb =(Button)view.findViewById(R.id.patientDB);

        patientDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"Patient DB","Clearing Patient DB");
                // Removes only patient rows, not all of PatientDb. The patients sync time is then
                // set to an empty string to match.
                PatientDb.getInstance().clearAllPaitents();
                LocalStorage.getInstance().setPatientsSyncTime("");

                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"Patient data Cleared",Toast.LENGTH_LONG).show();

            }
        });

        Button appoDb = (Button)view.findViewById(R.id.AppointmentData);

        appoDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"Appointment DB","Clearing Appointment  DB");
                PatientDb.getInstance().clearDocAppo();

                // The hospital id is the key for the appointment sync times. If LocalStorage holds
                // no hospital, getHospId is called on null and the click throws.
                String hospid = LocalStorage.getInstance().getHospital().getHospId();
                LocalStorage.getInstance().setLastAppointmentsSyncTime(hospid,"");
                // The patient-appointment sync time for the hospital is set to null, while the
                // other appointment sync times here are set to an empty string.
                LocalStorage.getInstance().setLastPatAppointmentsSyncTime(hospid,null);

                // The doctor list is read after clearDocAppo and before clearPatAppo. Each
                // doctor's staff id is used as a key in the same setLastAppointmentsSyncTime store
                // as the hospital id. For example, with two doctors the loop blanks two more keys
                // on top of the hospital's own.
                for (Hospital.Staff doc : PatientDb.getInstance().getDoctors("")){
                    LocalStorage.getInstance().setLastAppointmentsSyncTime(doc.getStaffId(), "");
                }
                PatientDb.getInstance().clearPatAppo();
                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"Appointment data Cleared",Toast.LENGTH_LONG).show();
            }
        });

        Button labDb = (Button)view.findViewById(R.id.labData);
        labDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"Lab DB","Clearing Lab  DB");
                // Empties both lab reference tables and resets the hospital's lab sync time. It
                // also clears all billing data and the IP bill sync time, the same two steps the
                // billing button performs.
                Labdb.getInstance().clearPatLabTestRef();
                Labdb.getInstance().clearLabTestRef();

                String hospid = LocalStorage.getInstance().getHospital().getHospId();
                LocalStorage.getInstance().setLastLabSyncTime(hospid,"");

                HospBillingDb.getInstance().clearAllBillingData();
                LocalStorage.getInstance().setLastIPBillDataSyncTime(hospid,"");

                Utils.dismissProgressDialog();

                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"Lab data Cleared",Toast.LENGTH_LONG).show();
            }
        });

        Button IPDb = (Button)view.findViewById(R.id.IPPatients);
        IPDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"IP DB","Clearing IP  DB");
                // Clears the in-patient records and the room template together. Only one sync
                // time, the hospital's IP sync time, is reset for both.
                IPPatientDb.getInstance().clearAllIPPaitents();
                IPPatientDb.getInstance().clearRoomtemplate();

                String hospid = LocalStorage.getInstance().getHospital().getHospId();
                LocalStorage.getInstance().setLastIPSyncTime(hospid,"");

                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"IPD patient data Cleared",Toast.LENGTH_LONG).show();
            }
        });

        Button billingData = (Button)view.findViewById(R.id.BillingData);
        billingData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"Billing DB","Clearing Billing  DB");
                // Clears all billing data and resets the IP bill sync time for the current
                // hospital.
                HospBillingDb.getInstance().clearAllBillingData();
                String hospid = LocalStorage.getInstance().getHospital().getHospId();
                LocalStorage.getInstance().setLastIPBillDataSyncTime(hospid,"");
                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"Billing data Cleared",Toast.LENGTH_LONG).show();
            }
        });
        Button pharmacyStock = (Button)view.findViewById(R.id.PharmacyStock);
        pharmacyStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"Pharmacy Stock DB","Clearing Pharmacy Stock  DB");
                PharmaDb.getInstance().clearAllStockData();

                // The pharmacy and ledger handlers share one SyncTimer object. Each reads the
                // timer, blanks only its own field, and writes the whole timer back with
                // setSyncTime, so the other sync fields are stored unchanged. Here that field is
                // the pharmacy stock sync time.
                SyncTimer timer = LocalStorage.getInstance().getSyncTime();
                timer.setLastSyncPharmaStock("");
                LocalStorage.getInstance().setSyncTime(timer);
                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"Pharmacy Stock Purchase data Cleared",Toast.LENGTH_LONG).show();
            }
        });

        Button pharmacyBills = (Button)view.findViewById(R.id.PharmacyBills);
        pharmacyBills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"Pharmacy Sales ","Clearing Pharmacy Sales  DB");
                // Same read, blank and write-back step on the SyncTimer, here for the pharmacy
                // sales field, after the patient pharmacy bills are cleared.
                PharmaDb.getInstance().clearAllPatientsBill();
                SyncTimer timer = LocalStorage.getInstance().getSyncTime();
                timer.setLastSyncPharmaSales("");
                LocalStorage.getInstance().setSyncTime(timer);
                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"Pharmacy Sales data Cleared",Toast.LENGTH_LONG).show();
            }
        });
        Button pharmaMedicine = (Button)view.findViewById(R.id.PmharmaMedicine);
        pharmaMedicine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"Pharmacy Medicine DB","Clearing Pharmacy Medicine  DB");
                // Clears the medicine table, then blanks only the medicine field of the shared
                // SyncTimer.
                PharmaDb.getInstance().clearMedicineDb();

                SyncTimer timer = LocalStorage.getInstance().getSyncTime();
                timer.setLastSyncMedicine("");
                LocalStorage.getInstance().setSyncTime(timer);
                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"Pharmacy Medicine data Cleared",Toast.LENGTH_LONG).show();
            }
        });

        Button pharmaSupplier = (Button)view.findViewById(R.id.PharmaSupplier);
        pharmaSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"Pharmacy Medicine DB","Clearing Pharmacy Supplier  DB");
                // Clears the supplier table, then blanks only the supplier field of the SyncTimer
                // before writing it back.
                PharmaDb.getInstance().clearSupplierDB();
                LocalStorage.getInstance().getHospital().getHospId();
                SyncTimer timer = LocalStorage.getInstance().getSyncTime();
                timer.setLastSyncSupplier("");
                LocalStorage.getInstance().setSyncTime(timer);
                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"Pharmacy Supplier data Cleared",Toast.LENGTH_LONG).show();
            }
        });

        Button ledgerDB = (Button)view.findViewById(R.id.ledgerDB);
        ledgerDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgressDialog(getActivity(),"ledgerDB ","Clearing ledgerDB");
                // Clears every ledger record, then resets the ledger transaction field of the
                // SyncTimer through the same write-back step.
                LedgerDb.getInstance().clearAllledger();
                LocalStorage.getInstance().getHospital().getHospId();
                SyncTimer timer = LocalStorage.getInstance().getSyncTime();
                timer.setLastSyncLedgerTxn("");
                LocalStorage.getInstance().setSyncTime(timer);
                Utils.dismissProgressDialog();
                Toast.makeText(getActivity(),"ledgerDB Cleared",Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }

    public void refresh() {
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }
}
