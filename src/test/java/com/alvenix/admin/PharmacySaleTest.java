/*
 * Robolectric tests drive the pharmacy screen through prescription sales, bill lookup and editing,
 * date-ranged reports and report-status management, all against an in-memory backend. Helpers seed
 * the backend tables "appointments", "pharmaSales" and "pharmaPurchases" with Gson records before
 * the activity opens. The tests then switch tabs by index, reach the fragment that is shown, and
 * wait on asynchronous loads. Each test checks both the UI (list rows, WebView HTML, toasts,
 * dialog messages, printed pages) and the server side (backend tables, server stock). Seeding has
 * to come before open() or before a sync, because the tests wait through PharmacyTest.runSyncs for
 * the local PharmaDb to mirror the server.
 */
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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import backend.Backend;

import static android.os.Looper.getMainLooper;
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
public class PharmacySaleTest extends AppTest {

    /**
     * Today's session of Dr. Drishya Menon with one consulted patient, as the OPD part stores appointments,
     * the doctor's prescription kept on the slot.
     */
    static void consultedToday(String slotId, String patId, String patName, String... drugs) {
        // The clock fields are zeroed so that appoDate is the start of the current local day,
        // whatever time the test runs.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        JsonObject a = new JsonObject();
        // The appointment id is built from the slot id, so "SLOT1" gives "APPO-SLOT1". A bill made
        // from this slot stores "SLOT1" as its appoId, not this value.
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
        // Only the slot carries the consulted status and the patient. The date stays on the
        // appointment, so one appointment with one slot yields one listed patient.
        s.addProperty("status", "consulted");
        s.addProperty("patId", patId);
        s.addProperty("patName", patName);
        s.addProperty("patPhone", "9847000001");
        s.addProperty("patGender", "Female");
        s.addProperty("consultedTime", Backend.format(new Date()));
        s.addProperty("scheduledTime", Backend.format(new Date()));
        s.addProperty("docNotes", "Plenty of fluids");
        JsonArray prescription = new JsonArray();
        // Each drug name becomes one prescription entry with a single schedule of 1-0-1 for 5
        // days. With no names, the array is left empty.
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
        // The record joins the server's appointments table. It must be added before the screen
        // loads today's patients.
        backend.table("appointments").add(a);
    }

    /** A stored sale bill of 10 pieces of PARACETAMOL 500 (batch PCM01) for a patient, on a day. */
    static JsonObject sale(String id, String billId, String patId, String patName, Date when, float amount) {
        // The single drug line points at the seeded stock batch AV00001. purchasedQty is fixed at
        // 10 whatever amount is passed, so a test can give totalAmount a value that does not match
        // the pieces, such as 50.
        JsonObject d = new JsonObject();
        d.addProperty("availBatchId", "AV00001");
        d.addProperty("medicineId", "MED00001");
        d.addProperty("medicineName", "PARACETAMOL 500");
        d.addProperty("manuf", "CIPLA");
        d.addProperty("batchId", "PCM01");
        d.addProperty("expiryDate", "2028-06-30T00:00:00.000Z");
        d.addProperty("purchasedQty", 10);
        d.addProperty("aqty", 100);
        d.addProperty("totalAvailableQty", 100);
        d.addProperty("MRP", 2);
        // RP is the MRP with the 12% GST taken out: 2 / 1.12 = 1.7857143.
        d.addProperty("RP", 1.7857143);
        d.addProperty("gst", 12);
        d.addProperty("cgst", 6);
        d.addProperty("sgst", 6);
        d.addProperty("amountPerPiece", 2);
        d.addProperty("discount", 0);
        d.addProperty("totalAmount", amount);
        JsonArray drugs = new JsonArray();
        drugs.add(d);
        JsonObject s = new JsonObject();
        s.addProperty("_id", id);
        s.addProperty("hospId", "HOSP001");
        s.addProperty("billId", billId);
        // Each bill gets its own visit id ("PS00001" gives "A-PS00001"), so bills seeded for one
        // patient never belong to the same visit.
        s.addProperty("appoId", "A-" + id);
        s.addProperty("PatId", patId);
        s.addProperty("PatName", patName);
        s.addProperty("docId", "DOC001");
        s.addProperty("docName", "Dr. Drishya Menon");
        // Tests pass a date 40 days back to place a bill outside the default report range, or now
        // to keep it inside.
        s.addProperty("purchaseDate", Backend.format(when));
        s.addProperty("totalBillAmount", amount);
        // Bills start ACTIVE. A test can set OBSOLETE on the returned record to check that the
        // sales report leaves such bills out.
        s.addProperty("reportStatus", "ACTIVE");
        s.add("drugList", drugs);
        s.addProperty("lastUpdated", Backend.format(new Date()));
        backend.table("pharmaSales").add(s);
        return s;
    }

    /** The bills of the patient, opened from the bill list. */
    static View patientBills(HospPharmacyActivity act, String name) throws Exception {
        // Tab 9 is the bill list by patient. The typed name must narrow the list to exactly one
        // row, or the count assertion fails.
        tab(act, 9);
        View list = shown(act, R.id.billPatListContainer).getView();
        ((EditText) list.findViewById(R.id.patSearch)).setText(name);
        ListView rows = list.findViewById(R.id.stocklist);
        assertEquals(1, rows.getAdapter().getCount());
        // The click passes a null view, and the looper is idled so the posted switch to the bill
        // details fragment runs before it is looked up.
        rows.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        return shown(act, R.id.billDetailsContainer).getView();
    }

    /** The page a report shows, once it holds the text. */
    static String page(HospPharmacyActivity act, int containerId, String expect) throws Exception {
        // Reports render into a WebView asynchronously. The wait lasts until the last
        // loadDataWithBaseURL call carries HTML holding the expected text, and that whole HTML is
        // returned.
        android.webkit.WebView w = shown(act, containerId).getView().findViewById(R.id.details);
        waitFor(() -> shadowOf(w).getLastLoadDataWithBaseURL() != null
                && shadowOf(w).getLastLoadDataWithBaseURL().data != null
                && shadowOf(w).getLastLoadDataWithBaseURL().data.contains(expect));
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** A stock invoice of today, as the seeded INV-1001 but numbered invoice. */
    static void invoiceToday(String id, String invoice) {
        // The first stored purchase is deep-copied, so changing the id, invoice number and date
        // leaves the seeded INV-1001 record as it was. The table must already hold a purchase.
        JsonObject p = backend.table("pharmaPurchases").get(0).deepCopy();
        p.addProperty("_id", id);
        p.addProperty("purchaseInvoiceNumber", invoice);
        p.addProperty("purchaseDate", Backend.format(new Date()));
        backend.table("pharmaPurchases").add(p);
    }

    /** The from-date picker of a report: the earliest day it offers. */
    static long earliestFrom(HospPharmacyActivity act, int containerId) throws Exception {
        // Clicking the from field opens a DatePickerDialog. Its minimum date is the earliest day
        // the report allows.
        shown(act, containerId).getView().findViewById(R.id.from).performClick();
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        long min = d.getDatePicker().getMinDate();
        // The picker is dismissed so that later checks on the latest or shown dialogs are not
        // confused by it.
        d.dismiss();
        return min;
    }

    /** The child rows' views of an expandable list, group by group. */
    static View child(ExpandableListView list, int group, int child) {
        // A fresh child view is built from the adapter with no convertView. It has the same
        // content as the on-screen row, but it is not that view.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** Taps a child row, as a touch on it does. */
    static void tapChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        // performItemClick takes a position in the flattened list of group and visible child rows,
        // so the group is expanded first. For example, child (0,0) under an expanded group 0 sits
        // at flat position 1.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(child(list, group, child), flat, 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Dialogs without the standard message view, such as a date picker, yield an empty string, so
     * a contains check on them is false.
     */
    static String message(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /** Whether a dialog shows a message holding the text (a progress dialog may have come up after it). */
    static boolean shows(String text) {
        // Every shown dialog is scanned, not only the latest, since a progress dialog can open
        // after the message dialog and sit on top.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && message(d).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The sales tab once today's consulted patients have loaded. */
    static ExpandableListView patients(HospPharmacyActivity act) throws Exception {
        // Tab 8 lists today's consulted patients in two groups. The billing test finds an unbilled
        // patient under group 0 and, after a bill, under group 1.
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
        // Five touch-up events on the toolbar come before the print button click, and the test
        // relies on that sequence to reach it.
        for (int i = 0; i < 5; i++) {
            toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        dash.findViewById(R.id.btn_print).performClick();
        PatientsPrescriptionBuildActivity build = follow(dash, PatientsPrescriptionBuildActivity.class);
        ExpandableListView list = build.findViewById(R.id.lstPatients);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // The one consulted patient with no bill is listed under group 0, and group 1 stays empty.
        assertEquals(1, groups.getChildrenCount(0));
        assertEquals(0, groups.getChildrenCount(1));
        View mary = child(list, 0, 0);
        assertEquals("Mary Kurian", ((TextView) mary.findViewById(R.id.patient)).getText().toString());
        mary.findViewById(R.id.print).performClick();
        // Printed.pages collects each printed page's text, so one print yields exactly one entry.
        waitFor(() -> Printed.pages.size() == 1);
        assertTrue(Printed.pages.get(0).contains("PARACETAMOL 500"));
        assertTrue(Printed.pages.get(0).contains("Plenty of fluids"));
    }

    @Test
    public void prescriptionShowsStockOfEachDrug() throws Exception {
        consultedToday("SLOT1", "PAT00001", "Mary Kurian", "PARACETAMOL 500", "CETIRIZINE 10");
        HospPharmacyActivity act = open();
        tapChild(patients(act), 0, 0);
        ListView drugs = shown(act, R.id.prescriptionContainer).getView().findViewById(R.id.stocklist);
        assertEquals(2, drugs.getAdapter().getCount());
        // The first drug shows the seeded 100 pieces of batch PCM01. The second drug has no stock
        // record, so its row reads STOCK NOT AVAILABLE.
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
        assertOnScreen(bill, R.id.discountVal, R.id.roundoffVal, R.id.billAmount);
        bill.findViewById(R.id.imgSave).performClick();
        // Saving is asynchronous. The wait ends once the latest dialog says Bill Generated, and
        // confirming it sends the bill to print.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && message(ShadowDialog.getLatestDialog()).startsWith("Bill Generated"));
        confirm();
        waitFor(() -> Printed.pages.size() == 1);
        assertTrue(Printed.pages.get(0), Printed.pages.get(0).contains("MARY KURIAN") && Printed.pages.get(0).contains("PARACETAMOL"));
        JsonObject sale = backend.table("pharmaSales").get(0);
        // The bill's appoId is the slot id itself, not the appointment's "APPO-SLOT1".
        assertEquals("SLOT1", sale.get("appoId").getAsString());
        assertEquals(10f, sale.getAsJsonArray("drugList").get(0).getAsJsonObject().get("purchasedQty").getAsFloat(), 0);
        // The server's stock drops by the 10 sold: 100 - 10 = 90. The next line waits until the
        // local copy shows 90 as well.
        assertEquals(90f, serverStock("AV00001").get("aqty").getAsFloat(), 0);
        PharmacyTest.runSyncs(() -> PharmacyTest.available("PARACETAMOL 500", "PCM01") == 90);

        ExpandableListView list = patients(act);
        // Once billed, the patient moves to group 1, and the bill is then attempted again from
        // there.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        assertOnScreen(shown(act, R.id.patientsContainer).getView(), R.id.lstPatients);
        tapChild(list, 1, 0);
        drugs = shown(act, R.id.prescriptionContainer).getView().findViewById(R.id.stocklist);
        drugs.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        View again = shown(act, R.id.makeBillContainer).getView();
        ((EditText) row(again.findViewById(R.id.medlist), 0).findViewById(R.id.qty)).setText("5");
        again.findViewById(R.id.imgSave).performClick();
        // A second bill for the same visit is refused with a message saying it was made already.
        // No new sale is stored and the stock stays at 90.
        waitFor(() -> shows("made already"));
        assertEquals(1, backend.table("pharmaSales").size());
        assertEquals(90f, serverStock("AV00001").get("aqty").getAsFloat(), 0);
    }

    @Test
    public void patientBillsViewPrintAndEdit() throws Exception {
        // The 40-day-old bill is synced into the local database first. Today's bill is added only
        // after open, so it reaches the device only through the search by patient id, which waits
        // for both bills locally.
        sale("PS00001", "S26010001", "PAT00001", "Mary Kurian", new Date(System.currentTimeMillis() - 40 * 24L * 3600 * 1000), 20);
        HospPharmacyActivity act = open();
        PharmacyTest.runSyncs(() -> PharmaDb.getInstance().getPharmaPatPurList("").size() > 0);
        sale("PS00002", "S99990002", "PAT00001", "Mary Kurian", new Date(), 20);
        tab(act, 9);
        View list = shown(act, R.id.billPatListContainer).getView();
        ((EditText) list.findViewById(R.id.patSearch)).setText("PAT00001");
        list.findViewById(R.id.imgSearch).performClick();
        waitFor(() -> PharmaDb.getInstance().getPharmaPatPurListByPatId("PAT00001").size() == 2);
        assertOnScreen(list, R.id.stocklist);
        View bills = patientBills(act, "Mary");
        // The details page is read right away, without a wait, after patientBills has idled the
        // looper.
        String page = shadowOf((android.webkit.WebView) bills.findViewById(R.id.details)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("S26010001") && page.contains("S99990002"));
        bills.findViewById(R.id.print).performClick();
        waitFor(() -> Printed.pages.size() == 1);
        assertTrue(Printed.pages.get(0).contains("S99990002"));
        // Edit opens the modify-bill fragment for the patient's bills.
        bills.findViewById(R.id.edit).performClick();
        shadowOf(getMainLooper()).idle();
        shown(act, R.id.modifyBillContainer);
    }

    /** Fewer pieces on today's bill go back to stock; a rise the server's stock can't give gets 9501. */
    @Test
    public void modifyTodaysBill() throws Exception {
        sale("PS00001", "S99990001", "PAT00001", "Mary Kurian", new Date(), 20);
        sale("PS00002", "S99990002", "PAT00002", "Tom Jose", new Date(), 20);
        // Server stock starts at 80, which is 100 less the two seeded bills of 10 pieces each.
        serverStock("AV00001").addProperty("aqty", 80);
        HospPharmacyActivity act = open();
        PharmacyTest.runSyncs(() -> PharmaDb.getInstance().getPharmaPatPurList("").size() == 2);
        patientBills(act, "Mary").findViewById(R.id.edit).performClick();
        shadowOf(getMainLooper()).idle();
        View bill = shown(act, R.id.modifyBillContainer).getView();
        ((EditText) row(bill.findViewById(R.id.medlist), 0).findViewById(R.id.qty)).setText("4");
        assertOnScreen(bill, R.id.discountVal, R.id.roundoffVal, R.id.billAmount);
        bill.findViewById(R.id.imgSave).performClick();
        waitFor(() -> backend.table("pharmaSales").get(0).has("modifiedDate"));
        assertEquals(4f, backend.table("pharmaSales").get(0).getAsJsonArray("drugList").get(0).getAsJsonObject()
                .get("purchasedQty").getAsFloat(), 0);
        assertEquals(86f, serverStock("AV00001").get("aqty").getAsFloat(), 0);

        JsonObject stored = backend.table("pharmaSales").get(1);
        // The second bill's quantity is changed to 2 on the server only and the server stock is
        // set to 0. The local copy synced earlier still says 10.
        stored.getAsJsonArray("drugList").get(0).getAsJsonObject().addProperty("purchasedQty", 2);
        serverStock("AV00001").addProperty("aqty", 0);
        patientBills(act, "Tom").findViewById(R.id.edit).performClick();
        shadowOf(getMainLooper()).idle();
        bill = shown(act, R.id.modifyBillContainer).getView();
        ((EditText) row(bill.findViewById(R.id.medlist), 0).findViewById(R.id.qty)).setText("4");
        bill.findViewById(R.id.imgSave).performClick();
        // Raising the bill to 4 is refused against the server's figures, with a message that the
        // actual available quantity is less. The save button stays visible, and the stored
        // quantity stays at 2.
        waitFor(() -> shows("actual available Qty is less"));
        assertEquals(View.VISIBLE, bill.findViewById(R.id.imgSave).getVisibility());
        assertEquals(2f, stored.getAsJsonArray("drugList").get(0).getAsJsonObject().get("purchasedQty").getAsFloat(), 0);
    }

    @Test
    public void salesAndPurchaseReportsOverDates() throws Exception {
        // The three bills are today's active bill, today's obsolete bill and a 40-day-old active
        // bill. The default sales report shows only the first.
        sale("PS00001", "S99990001", "PAT00001", "Mary Kurian", new Date(), 20);
        sale("PS00002", "S99990002", "PAT00002", "Tom Jose", new Date(), 20).addProperty("reportStatus", "OBSOLETE");
        sale("PS00003", "S26010003", "PAT00003", "Anu Varghese", new Date(System.currentTimeMillis() - 40 * 24L * 3600 * 1000), 20);
        invoiceToday("STK00002", "INV-3003");
        HospPharmacyActivity act = open();
        PharmacyTest.runSyncs(() -> PharmaDb.getInstance().getPharmaPatPurList("").size() == 3
                && PharmaDb.getInstance().getPharmaStockList(null, null, null, null, true, true).size() == 2);
        tab(act, 10);
        String sales = page(act, R.id.salesReportContainer, "S99990001");
        assertTrue(!sales.contains("S99990002") && !sales.contains("S26010003"));
        // With the modify right, the from-date picker reaches back more than 30 days.
        assertTrue(earliestFrom(act, R.id.salesReportContainer) < System.currentTimeMillis() - 30 * 24L * 3600 * 1000);
        int asked = backend.requests("pharmaGetPatPurchase/").size();
        // Refreshing from the server sends a new pharmaGetPatPurchase request. The request at
        // index asked is the one made by this click, and its syncFrom is today as yyyy-MM-dd.
        shown(act, R.id.salesReportContainer).getView().findViewById(R.id.refreshfromServer).performClick();
        PharmacyTest.runSyncs(() -> backend.requests("pharmaGetPatPurchase/").size() > asked);
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new Date());
        assertEquals(day, PharmacyTest.queries("pharmaGetPatPurchase/", "syncFrom").get(asked));
        // The progress dialog shown during the refresh has been closed by the time the sync is
        // done.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        tab(act, 11);
        String purchases = page(act, R.id.purchaseReportContainer, "INV-3003");
        // The purchase report defaults to today, so only the invoice copied with today's date
        // appears, and the seeded INV-1001 does not.
        assertTrue(!purchases.contains("INV-1001"));
    }

    /** Without the right to modify pharmacy records, the reports reach back four days only. */
    @Test
    public void restrictedReportsKeepToLastDays() throws Exception {
        JsonObject admin = backend.nurseByUser("admin");
        // Turning off bPharmacyModifyRecords and storing the user again limits both report pickers
        // to a minimum date within the last five days.
        admin.getAsJsonObject("permissions").addProperty("bPharmacyModifyRecords", false);
        backend.putNurse(admin);
        HospPharmacyActivity act = open();
        tab(act, 10);
        long fiveDaysBack = System.currentTimeMillis() - 5 * 24L * 3600 * 1000;
        assertTrue(earliestFrom(act, R.id.salesReportContainer) > fiveDaysBack);
        tab(act, 11);
        assertTrue(earliestFrom(act, R.id.purchaseReportContainer) > fiveDaysBack);
    }

    @Test
    public void stockByMedicineAndAvailabilityReports() throws Exception {
        invoiceToday("STK00002", "INV-3003");
        HospPharmacyActivity act = open();
        PharmacyTest.runSyncs(() -> PharmaDb.getInstance().getPharmaStockList(null, null, null, null, true, true).size() == 2);
        tab(act, 12);
        // The open stock bought within the chosen days: today's at first, then from the new year on.
        String stock = page(act, R.id.medicineReportContainer, "INV-3003");
        assertTrue(stock.contains("PCM01") && !stock.contains("INV-1001"));
        View report = shown(act, R.id.medicineReportContainer).getView();
        report.findViewById(R.id.from).performClick();
        // The picker takes a zero-based month, as Calendar does, so 0 is January. After the
        // refresh, the report covers both invoices.
        PharmacyTest.pickDate(2026, 0, 1);
        report.findViewById(R.id.refresh).performClick();
        assertTrue(page(act, R.id.medicineReportContainer, "INV-1001").contains("INV-3003"));
        // Opening tab 13 fetches availability from the server. The wait ends on a request made
        // after this count, and the page then shows the seeded 100 pieces.
        int asked = backend.requests("getpharmaAvailable2/").size();
        tab(act, 13);
        PharmacyTest.runSyncs(() -> backend.requests("getpharmaAvailable2/").size() > asked);
        assertTrue(page(act, R.id.availabilityReportContainer, "PARACETAMOL 500").contains("100"));
    }

    @Test
    public void correctAvailableQuantity() throws Exception {
        HospPharmacyActivity act = open();
        tab(act, 14);
        View form = shown(act, R.id.availabilityCorrectionContainer).getView();
        // The medicine is picked first, then its batch, listed by id. The new available quantity
        // of 95 is saved to the server and then synced to the device.
        form.findViewById(R.id.medName).performClick();
        PharmacyTest.pick("PARACETAMOL 500");
        form.findViewById(R.id.batchId).performClick();
        PharmacyTest.pick("Id:PCM01");
        ((EditText) form.findViewById(R.id.aqty)).setText("95");
        form.findViewById(R.id.save).performClick();
        waitFor(() -> serverStock("AV00001").get("aqty").getAsFloat() == 95);
        PharmacyTest.runSyncs(() -> PharmacyTest.available("PARACETAMOL 500", "PCM01") == 95);
        assertTrue(shows("Successful"));
        shown(act, R.id.availabilityReportContainer);
    }

    /**
     * The pharmacy summary (report screen, its pharmacy tab) from the records as the pharmacy stores them: the
     * invoice's 10 packs of 10 less today's 10 pieces sold close at 90 pieces, 9 packs at 12 on the shelf.
     */
    @Test
    public void summaryReportCountsTheInvoicesInPiecesAsTheSales() throws Exception {
        sale("PS00001", "S99990001", "PAT00001", "Mary Kurian", new Date(), 20);
        android.app.Activity reports = openFromDashboard("admin", "admin123", R.id.btn_ReportSystem,
                com.alvenix.admin.ReportSystem.HospReportActivity.class);
        ((android.support.design.widget.TabLayout) reports.findViewById(R.id.maintabs)).getTabAt(7).select();
        shadowOf(getMainLooper()).idle();
        reports.findViewById(R.id.option).performClick();
        DashboardMenuTest.pickItem("TRANSACTION SUMMARY");
        android.webkit.WebView w = reports.findViewById(R.id.details);
        waitFor(() -> shadowOf(w).getLastLoadDataWithBaseURL() != null
                && shadowOf(w).getLastLoadDataWithBaseURL().data.contains("PARACETAMOL 500"));
        String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
        // The sold columns show the one seeded bill, 10 pieces for 20.00 (10 × MRP 2). The closing
        // columns show 100 - 10 = 90 pieces, which at 10 per pack are 9 packs × 12 = 108.00.
        assertTrue(html, html.contains("<td>PARACETAMOL 500</td> \n<td>0.0</td> \n<td>0.0</td> \n<td>0.00</td> \n"
                + "<td>10.0</td> \n<td>20.00</td> \n<td>90.0</td> \n<td>108.00</td>"));
    }

    /** Sale bills: one deactivated, the month's bill ids made again, bills up to an amount made obsolete; an invoice deactivated. */
    @Test
    public void manageReportStatus() throws Exception {
        // The first bill is dated a minute earlier than the second, so table order and time order
        // agree.
        sale("PS00001", "S99990001", "PAT00001", "Mary Kurian", new Date(System.currentTimeMillis() - 60000), 20);
        sale("PS00002", "S99990002", "PAT00002", "Tom Jose", new Date(), 50);
        invoiceToday("STK00002", "INV-3003");
        HospPharmacyActivity act = open();
        PharmacyTest.runSyncs(() -> PharmaDb.getInstance().getPharmaPatPurList("").size() == 2
                && PharmaDb.getInstance().getPharmaStockList(null, null, null, null, true, true).size() == 2);
        tab(act, 15);
        View manage = shown(act, R.id.manageSaleContainer).getView();
        ListView bills = manage.findViewById(R.id.details);
        assertEquals(2, bills.getAdapter().getCount());
        assertOnScreen(manage, R.id.details);
        // The action on the first patient's row marks that bill OBSOLETE on the server.
        PharmacyTest.rowWith(bills, "Mary").findViewById(R.id.action).performClick();
        waitFor(() -> "OBSOLETE".equals(backend.table("pharmaSales").get(0).get("reportStatus").getAsString()));

        manage.findViewById(R.id.regenerate).performClick();
        confirm();
        String month = new java.text.SimpleDateFormat("yyMM", java.util.Locale.US).format(new Date());
        // After regeneration, the bill that is still active is renumbered as S + yyMM of the
        // current month + serial 0001.
        waitFor(() -> ("S" + month + "0001").equals(backend.table("pharmaSales").get(1).get("billId").getAsString()));
        // An always-true condition just lets the pending syncs run before the bulk change.
        PharmacyTest.runSyncs(() -> true);

        manage.findViewById(R.id.bulkChange).performClick();
        // Bulk change with 60 marks bills up to that amount obsolete, so the 50 bill becomes
        // OBSOLETE.
        PharmacyTest.input("60");
        waitFor(() -> "OBSOLETE".equals(backend.table("pharmaSales").get(1).get("reportStatus").getAsString()));

        tab(act, 16);
        ListView invoices = shown(act, R.id.managePurchaseContainer).getView().findViewById(R.id.details);
        assertEquals(1, invoices.getAdapter().getCount());
        assertOnScreen(shown(act, R.id.managePurchaseContainer).getView(), R.id.details);
        row(invoices, 0).findViewById(R.id.action).performClick();
        // The action on the single listed invoice marks the second stored purchase, INV-3003, as
        // OBSOLETE.
        waitFor(() -> "OBSOLETE".equals(backend.table("pharmaPurchases").get(1).get("reportStatus").getAsString()));
    }
}
