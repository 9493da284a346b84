/*
 * Initialises the app's process-wide singletons once, in onCreate, before any other component
 * starts. The order is local storage, then the network layer, then the local databases, then the
 * managers. Every init call receives the Application itself, a context that lives as long as the
 * process.
 */
package com.alvenix.admin;

import android.app.Application;

import com.alvenix.admin.BillingSystem.db.HospBillingDb;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.InPatient.engine.manage.IPServiceTypeManager;
import com.alvenix.admin.InPatient.engine.phr.IPPhrManager;
import com.alvenix.admin.InPatient.engine.phr.IPPhrTemplateManager;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.Ledger.data.LedgerManager;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.DoctorsManager;
import com.alvenix.admin.engine.LabManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.StatsManager;
import com.alvenix.admin.engine.UserProfileManager;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.net.NetworkManager;

/**
 * Sets up the app's singletons before any activity, service or receiver runs. LocalStorage goes
 * first, since NetworkConstants and Utils read it when they load.
 */
public class AdminApplication extends Application {

    @Override
    public void onCreate() {
        // The base Application setup runs before any singleton is handed this context.
        super.onCreate();
        LocalStorage.init(this);
        NetworkManager.init(this);
        // All the local databases are initialised before the first manager below.
        PatientDb.init(this);
        Labdb.init(this);
        PharmaDb.init(this);
        LedgerDb.init(this);
        HospBillingDb.init(this);
        IPPatientDb.init(this);
        // Each manager, like the stores above, receives the Application rather than an activity,
        // so it is not tied to any one screen.
        AdminManager.init(this);
        AppointmentManager.init(this);
        DoctorsManager.init(this);
        LabManager.init(this);
        StatsManager.init(this);
        UserProfileManager.init(this);
        IPManager.init(this);
        IPServiceTypeManager.init(this);
        IPPhrManager.init(this);
        IPPhrTemplateManager.init(this);
        LedgerManager.init(this);
        PharmaManager.init(this);
    }
}
