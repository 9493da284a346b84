/*
 * Drives the app's startup against the in-memory backend and checks what ends up in the local
 * patient database: paged and then delta patient sync run by the sync service, print templates
 * fetched on the way from splash to dashboard, and doctors fetched when stored staff has none.
 * Each test notes how many requests the backend has already recorded, so its checks see only the
 * requests the test caused. Under Robolectric, started services are only queued, so each dashboard
 * call is followed by runStartedServices.
 */
package com.alvenix.admin;

import android.content.Intent;

import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.sync.PatientSyncService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Patient sync, print templates and the doctor list, as the start of the app fetches them. */
public class SyncTest extends AppTest {

    /** Runs the queued service intents one after another, as the system does. */
    private void runStartedServices() throws Exception {
        // The loop runs until the queue is empty, so intents queued while an earlier one runs are
        // run as well.
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Fails the test if anything other than the patient sync service was started.
            assertEquals(PatientSyncService.class.getName(), next.getComponent().getClassName());
            runService(next);
        }
    }

    /**
     * For each request to path recorded at index from or later, gives the value of query parameter
     * key, or null where that request lacked it. from is a count taken before the test acted.
     */
    private List<String> queries(String path, String key, int from) {
        List<String> out = new ArrayList<>();
        List<JsonObject> all = backend.requests(path);
        for (JsonObject r : all.subList(from, all.size())) {
            out.add(r.getAsJsonObject("query").has(key) ? r.getAsJsonObject("query").get(key).getAsString() : null);
        }
        return out;
    }

    @Test
    public void patientSyncPagesThenFetchesChanges() throws Exception {
        // Tops HOSP001 up to 320 patients so the first sync needs more than one page. The asserted
        // skips of 0 and 300 imply pages of 300.
        for (int i = backend.patients("HOSP001").size(); i < 320; i++) {
            backend.addPatient("HOSP001", "Patient " + i, String.valueOf(9000000000L + i), "F", new Date(0));
        }
        // Request counts taken before login, used as offsets into the recorded requests.
        int pages = backend.requests("hospPatient4/").size();
        int deltas = backend.requests("hospPatient/").size();
        dashboard("admin", "admin123");
        runStartedServices();
        assertEquals(backend.patients("HOSP001").size(), PatientDb.getInstance().getPatientCount());
        assertEquals(Arrays.asList("0", "300"), queries("hospPatient4/", "skip", pages));
        // The first delta request after paging carries a lastSyncTime, so it asks only for
        // changes.
        assertTrue(queries("hospPatient/", "lastSyncTime", deltas).get(0) != null);

        // The backend stamps this patient's lastUpdated with the current time, so the second
        // sync's delta request should return it.
        String id = backend.addPatient("HOSP001", "Late Arrival", "9895099999", "M", new Date(0)).get("id").getAsString();
        dashboard("admin", "admin123");
        runStartedServices();
        assertEquals("Late Arrival", PatientDb.getInstance().getPatientDetail(id).getName());
        assertEquals(backend.patients("HOSP001").size(), PatientDb.getInstance().getPatientCount());
    }

    @Test
    public void templatesLoadOnTheWayToDashboard() throws Exception {
        login("admin", "admin123");
        follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), DashboardActivity.class);
        int expected = backend.printTemplates("HOSP001").size();
        // Templates arrive asynchronously, so the test waits until the stored count matches the
        // backend's.
        waitFor(() -> PatientDb.getInstance().medicalTemplateCount() == expected);
        List<String> types = new ArrayList<>();
        for (PrintTemplate t : PatientDb.getInstance().getAllMR_Templates("")) {
            types.add(t.getTempType());
        }
        assertTrue(types.toString(), types.contains("DOC001_PRESCRIPTION_PRINT_TEMPLATE"));
    }

    @Test
    public void doctorsComeFromServerWhenStoredStaffHasNone() throws Exception {
        login("admin", "admin123");
        Hospital stored = LocalStorage.getInstance().getHospital();
        // Removing the stored doctors forces the dashboard to fetch them from the server.
        stored.getStaff().removeIf(s -> s.getStaffType().equals("doctor"));
        LocalStorage.getInstance().setHospital(stored);

        Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor(() -> PatientDb.getInstance().getDoctorsFromDB("").size() == 2);
        // Both doctors come back, making three staff again, and DOC001 becomes the current doctor.
        assertEquals(3, LocalStorage.getInstance().getHospital().getStaff().size());
        assertEquals(3, PatientDb.getInstance().getHospStaffs("").size());
        assertEquals("DOC001", LocalStorage.getInstance().getDoctor().getDocId());
    }
}
