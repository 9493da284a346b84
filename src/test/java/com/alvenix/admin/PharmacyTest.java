package com.alvenix.admin;

import android.app.IntentService;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvenix.admin.Pharmacy.HospPharmacyActivity;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.engine.sync.PharmaSyncService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pharmacy screen: its data sync, suppliers, medicines and stock. */
public class PharmacyTest extends AppTest {

    /** The pharmacy as the dashboard opens it, its first syncs run to their end. */
    HospPharmacyActivity open() throws Exception {
        HospPharmacyActivity act = openFromDashboard("admin", "admin123", R.id.btn_pharmacy, HospPharmacyActivity.class);
        runSyncs(() -> PharmaDb.getInstance().getPharmaSupplierList("", true).size() > 0);
        return act;
    }

    /**
     * Runs the started PharmaSyncService intents one after another, as the system does, until none is
     * left and the condition holds; other services' intents are dropped.
     */
    static void runSyncs(Callable<Boolean> done) throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                shadowOf(getMainLooper()).idle();
                if (done.call() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
                    Thread.sleep(50);
                    shadowOf(getMainLooper()).idle();
                    if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
                        return;
                    }
                }
                assertTrue("syncs timed out", System.nanoTime() < end);
                Thread.sleep(10);
                continue;
            }
            if (!next.getComponent().getClassName().equals(PharmaSyncService.class.getName())) {
                continue;
            }
            PharmaSyncService service = Robolectric.buildService(PharmaSyncService.class, next).create().get();
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, next);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            waitFor(() -> !worker.isAlive());
        }
    }

    static void tab(HospPharmacyActivity act, int position) {
        ((TabLayout) act.findViewById(R.id.maintabs)).getTabAt(position).select();
        shadowOf(getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(HospPharmacyActivity act, int containerId) {
        assertEquals(View.VISIBLE, act.findViewById(containerId).getVisibility());
        return (T) act.getSupportFragmentManager().findFragmentById(containerId);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A row of a list, as the list draws it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The row of a list whose title shows the text. */
    static View rowWith(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = row(list, i);
            if (((android.widget.TextView) v.findViewById(R.id.title)).getText().toString().contains(title)) {
                return v;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static List<String> queries(String path, String key) {
        List<String> out = new ArrayList<>();
        for (JsonObject r : backend.requests(path)) {
            out.add(r.getAsJsonObject("query").has(key) ? r.getAsJsonObject("query").get(key).getAsString() : null);
        }
        return out;
    }

    @Test
    public void openingDownloadsAllPharmacyData() throws Exception {
        for (int i = 0; i < 310; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("_id", String.format("MEDX%04d", i));
            m.addProperty("hospId", "HOSP001");
            m.addProperty("medicineName", String.format("SYRUP %04d", i));
            m.addProperty("packSize", 1);
            m.addProperty("lastUpdated", "2026-01-03T09:00:00.000Z");
            backend.table("pharmaMedicines").add(m);
        }
        HospPharmacyActivity act = open();
        runSyncs(() -> PharmaDb.getInstance().getPharmaMedicineList("", 1000).size() == 311
                && PharmaDb.getInstance().getPharmaAvailable("PARACETAMOL 500", 10, true).size() == 1
                && PharmaDb.getInstance().getPharmaStockList(null, null, null, null, true, true).size() == 1);

        assertEquals(java.util.Arrays.asList("0", "300"), queries("pharmaGetMedicine/", "skip"));
        assertEquals("OPEN", queries("pharmaGetStock/", "status").get(0));
        assertEquals(1, PharmaDb.getInstance().getPharmaStockList(null, null, null, null, true, true).size());
        assertEquals(100f, PharmaDb.getInstance().getPharmaAvailable("PARACETAMOL 500", 10, true).get(0).getAqty(), 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tab(act, 0);
        ListView suppliers = shown(act, R.id.supplierListContainer).getView().findViewById(R.id.stocklist);
        assertEquals(1, suppliers.getAdapter().getCount());
    }

    @Test
    public void addModifyAndDeleteSupplier() throws Exception {
        HospPharmacyActivity act = open();
        tab(act, 1);
        View form = shown(act, R.id.addSupplierContainer).getView();
        type(form, R.id.name, "MEDIPLUS AGENCIES");
        type(form, R.id.gstn, "32BBBCM5678K1Z2");
        type(form, R.id.officePhone, "04842200200");
        form.findViewById(R.id.save).performClick();
        waitFor(() -> ((TabLayout) act.findViewById(R.id.maintabs)).getSelectedTabPosition() == 0);
        JsonObject added = backend.table("pharmaSuppliers").get(1);
        assertEquals("32BBBCM5678K1Z2", added.get("GSTN").getAsString());

        ListView list = shown(act, R.id.supplierListContainer).getView().findViewById(R.id.stocklist);
        type((View) list.getParent(), R.id.patSearch, "MEDIPLUS");
        ((View) list.getParent()).findViewById(R.id.imgSearch).performClick();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        View details = shown(act, R.id.supplierDetailsContainer).getView();
        details.findViewById(R.id.edit).performClick();
        type(details, R.id.contactPerson, "Anil");
        details.findViewById(R.id.save).performClick();
        press(ShadowDialog.getLatestDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Anil".equals(backend.table("pharmaSuppliers").get(1).get("contactPerson").getAsString()));
        assertEquals("MEDIPLUS AGENCIES", backend.table("pharmaSuppliers").get(1).get("name").getAsString());

        waitFor(() -> act.getSupportFragmentManager().findFragmentById(R.id.supplierListContainer).getView() != null);
        ListView fresh = shown(act, R.id.supplierListContainer).getView().findViewById(R.id.stocklist);
        rowWith(fresh, "MEDIPLUS").findViewById(R.id.delete).performClick();
        press(ShadowDialog.getLatestDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.table("pharmaSuppliers").size() == 1);
        waitFor(() -> PharmaDb.getInstance().getPharmaSupplierList("", true).size() == 1);
    }
}
