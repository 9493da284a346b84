package com.alvenix.admin;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import com.alvenix.admin.LabSystem.HospLabSystemActivity;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.engine.data.PatientLabTestRef;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lab system, opened from the dashboard: tests, results, reports, payments, templates. */
public class LabTest extends AppTest {

    /** Runs the queued service intents one after another on a worker, as the system does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            Service service = Robolectric.buildService(type, next).create().get();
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

    private HospLabSystemActivity openLab() throws Exception {
        HospLabSystemActivity lab = openFromDashboard("admin", "admin123", R.id.btn_labSystem, HospLabSystemActivity.class);
        runStartedServices();
        return lab;
    }

    @Test
    public void openingSyncsTestsAndTemplates() throws Exception {
        openLab();
        assertEquals(3, Labdb.getInstance().getLabTests("", "GENERIC").size() + Labdb.getInstance().getLabTests("", "SPECIAL").size());
        List<PatientLabTestRef> tests = Labdb.getInstance().getLabTestListForAPatient("PAT00002", null, null);
        assertEquals(1, tests.size());
        assertEquals("LT90001", tests.get(0).getId());
    }
}
