package com.alvenix.admin;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.alvenix.admin.InPatient.InPatientListActivity;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.engine.sync.PatientSyncService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The in-patient screen and the jobs run from it: admissions, rooms, services, staff, insurance, bills, wards. */
public class InPatientTest extends AppTest {

    /** Runs the patient sync the dashboard starts, so the lists can name the patients. */
    static void runPatientSync(android.app.Application app) throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (!next.getComponent().getClassName().equals(PatientSyncService.class.getName())) {
                continue;
            }
            PatientSyncService service = Robolectric.buildService(PatientSyncService.class, next).create().get();
            Intent intent = next;
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, intent);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            waitFor(() -> !worker.isAlive());
        }
    }

    /** The in-patient screen as the dashboard opens it, its reservations synced. */
    InPatientListActivity open() throws Exception {
        DashboardActivity dash = dashboard("admin", "admin123");
        runPatientSync(app);
        dash.findViewById(R.id.btn_inPatient).performClick();
        InPatientListActivity ip = follow(dash, InPatientListActivity.class);
        waitFor(() -> backend.requests("IPgetHopsAllReservations/").size() == 1
                && IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1") != null);
        shadowOf(Looper.getMainLooper()).idle();
        return ip;
    }

    static void selectTab(InPatientListActivity ip, int position) {
        ((TabLayout) ip.findViewById(R.id.maintabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the n-th in-patient of the list, as a tap on it does; the rooms tab opens. */
    static void pickPatient(InPatientListActivity ip, int n) {
        ListView list = (ListView) ip.findViewById(R.id.labPatList);
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingSyncsReservationsAndListsInPatients() throws Exception {
        InPatientListActivity ip = open();
        ListView list = (ListView) ip.findViewById(R.id.labPatList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        pickPatient(ip, 0);
        assertEquals(View.VISIBLE, ip.findViewById(R.id.ipRoomsView).getVisibility());
        ListView rooms = (ListView) ip.findViewById(R.id.ipRoomList);
        assertEquals(1, rooms.getAdapter().getCount());
        InPatientAppointment rec = IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1");
        assertEquals("PAT00002", rec.getPatId());
        assertEquals("201", rec.getCurrentRoomNumber());
    }
}
