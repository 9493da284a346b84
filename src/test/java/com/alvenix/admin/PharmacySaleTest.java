package com.alvenix.admin;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.Pharmacy.HospPharmacyActivity;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import backend.Backend;

import static android.os.Looper.getMainLooper;
import static com.alvenix.admin.PharmacyTest.PrintedWebView.printed;
import static com.alvenix.admin.PharmacyTest.confirm;
import static com.alvenix.admin.PharmacyTest.open;
import static com.alvenix.admin.PharmacyTest.row;
import static com.alvenix.admin.PharmacyTest.serverStock;
import static com.alvenix.admin.PharmacyTest.shown;
import static com.alvenix.admin.PharmacyTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Prescriptions, sale bills and the pharmacy reports, inside the pharmacy screen. */
@Config(shadows = PharmacyTest.PrintedWebView.class)
public class PharmacySaleTest extends AppTest {

    @Before
    public void nothingPrinted() {
        printed.clear();
    }

    /**
     * Today's session of Dr. Drishya Menon with one consulted patient, as the OPD part stores appointments,
     * the doctor's prescription kept on the slot.
     */
    static void consultedToday(String slotId, String patId, String patName, String... drugs) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        JsonObject a = new JsonObject();
        a.addProperty("appoId", "APPO-" + slotId);
        a.addProperty("hospId", "HOSP001");
        a.addProperty("hospName", "Sunrise Clinic");
        a.addProperty("hospPlace", "Kochi");
        a.addProperty("docId", "DOC001");
        a.addProperty("docName", "Dr. Drishya Menon");
        a.addProperty("docSpeciality", "General Medicine");
        a.addProperty("appoDate", Backend.format(day.getTime()));
        a.addProperty("lastUpdated", Backend.format(new Date()));
        JsonObject s = new JsonObject();
        s.addProperty("id", slotId);
        s.addProperty("slotNum", 3);
        s.addProperty("status", "consulted");
        s.addProperty("patId", patId);
        s.addProperty("patName", patName);
        s.addProperty("patPhone", "9847000001");
        s.addProperty("patGender", "Female");
        s.addProperty("consultedTime", Backend.format(new Date()));
        s.addProperty("scheduledTime", Backend.format(new Date()));
        s.addProperty("docNotes", "Plenty of fluids");
        JsonArray prescription = new JsonArray();
        for (String d : drugs) {
            JsonObject drug = new JsonObject();
            drug.addProperty("name", d);
            JsonObject when = new JsonObject();
            when.addProperty("frequency", "1-0-1");
            when.addProperty("duration", "5 days");
            JsonArray schedule = new JsonArray();
            schedule.add(when);
            drug.add("schedule", schedule);
            prescription.add(drug);
        }
        s.add("drugPrescriptions", prescription);
        JsonArray slots = new JsonArray();
        slots.add(s);
        a.add("slots", slots);
        backend.table("appointments").add(a);
    }

    /** The child rows' views of an expandable list, group by group. */
    static View child(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** Taps a child row, as a touch on it does. */
    static void tapChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(child(list, group, child), flat, 0);
        shadowOf(getMainLooper()).idle();
    }

    static String message(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /** Whether a dialog shows a message holding the text (a progress dialog may have come up after it). */
    static boolean shows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && message(d).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The sales tab once today's consulted patients have loaded. */
    static ExpandableListView patients(HospPharmacyActivity act) throws Exception {
        tab(act, 8);
        ExpandableListView list = shown(act, R.id.patientsContainer).getView().findViewById(R.id.lstPatients);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        return list;
    }

    @Test
    public void printPrescriptionOfTodaysConsultedPatient() throws Exception {
        consultedToday("SLOT1", "PAT00001", "Mary Kurian", "PARACETAMOL 500");
        DashboardActivity dash = dashboard("admin", "admin123");
        View toolbar = dash.findViewById(R.id.toolbar);
        for (int i = 0; i < 5; i++) {
            toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        dash.findViewById(R.id.btn_print).performClick();
        PatientsPrescriptionBuildActivity build = follow(dash, PatientsPrescriptionBuildActivity.class);
        ExpandableListView list = build.findViewById(R.id.lstPatients);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(1, groups.getChildrenCount(0));
        assertEquals(0, groups.getChildrenCount(1));
        View mary = child(list, 0, 0);
        assertEquals("Mary Kurian", ((TextView) mary.findViewById(R.id.patient)).getText().toString());
        mary.findViewById(R.id.print).performClick();
        waitFor(() -> printed.size() == 1);
        assertTrue(printed.get(0).contains("PARACETAMOL 500"));
        assertTrue(printed.get(0).contains("Plenty of fluids"));
    }

    @Test
    public void prescriptionShowsStockOfEachDrug() throws Exception {
        consultedToday("SLOT1", "PAT00001", "Mary Kurian", "PARACETAMOL 500", "CETIRIZINE 10");
        HospPharmacyActivity act = open();
        tapChild(patients(act), 0, 0);
        ListView drugs = shown(act, R.id.prescriptionContainer).getView().findViewById(R.id.stocklist);
        assertEquals(2, drugs.getAdapter().getCount());
        assertTrue(((TextView) row(drugs, 0).findViewById(R.id.details)).getText().toString().contains("100"));
        assertTrue(((TextView) row(drugs, 1).findViewById(R.id.details)).getText().toString().contains("STOCK NOT AVAILABLE"));
    }

    /** A bill from the prescription: more than the stock is refused; it prints; a second bill for the visit gets 9500. */
    @Test
    public void makeAndPrintSaleBill() throws Exception {
        consultedToday("SLOT1", "PAT00001", "Mary Kurian", "PARACETAMOL 500");
        HospPharmacyActivity act = open();
        tapChild(patients(act), 0, 0);
        ListView drugs = shown(act, R.id.prescriptionContainer).getView().findViewById(R.id.stocklist);
        drugs.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        View bill = shown(act, R.id.makeBillContainer).getView();
        ListView cart = bill.findViewById(R.id.medlist);
        assertEquals(1, cart.getAdapter().getCount());
        ((EditText) row(cart, 0).findViewById(R.id.qty)).setText("150");
        assertEquals(" Qty exceeds Available qty", ShadowToast.getTextOfLatestToast());
        ((EditText) row(cart, 0).findViewById(R.id.qty)).setText("10");
        bill.findViewById(R.id.imgSave).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && message(ShadowDialog.getLatestDialog()).startsWith("Bill Generated"));
        confirm();
        waitFor(() -> printed.size() == 1);
        assertTrue(printed.get(0), printed.get(0).contains("MARY KURIAN") && printed.get(0).contains("PARACETAMOL"));
        JsonObject sale = backend.table("pharmaSales").get(0);
        assertEquals("SLOT1", sale.get("appoId").getAsString());
        assertEquals(10f, sale.getAsJsonArray("drugList").get(0).getAsJsonObject().get("purchasedQty").getAsFloat(), 0);
        assertEquals(90f, serverStock("AV00001").get("aqty").getAsFloat(), 0);
        PharmacyTest.runSyncs(() -> PharmacyTest.available("PARACETAMOL 500", "PCM01") == 90);

        ExpandableListView list = patients(act);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        tapChild(list, 1, 0);
        drugs = shown(act, R.id.prescriptionContainer).getView().findViewById(R.id.stocklist);
        drugs.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        View again = shown(act, R.id.makeBillContainer).getView();
        ((EditText) row(again.findViewById(R.id.medlist), 0).findViewById(R.id.qty)).setText("5");
        again.findViewById(R.id.imgSave).performClick();
        waitFor(() -> shows("made already"));
        assertEquals(1, backend.table("pharmaSales").size());
        assertEquals(90f, serverStock("AV00001").get("aqty").getAsFloat(), 0);
    }
}
