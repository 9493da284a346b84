/*
 * Robolectric tests that seed a fake backend with one session for today, drive the patient-slot
 * screen, the bill screen, the billing list, the token display and the report screens through
 * their views, and then check both what the screens show and what the backend tables hold. Before
 * each test, HOSP001 is left with DOC001 as its only doctor, and session APPO1 is added with SL1
 * booked, SL2 arrived, SL3 consulted and SL4 available. Many steps finish asynchronously, so
 * checks go through waitFor conditions rather than plain asserts. Some tests seed a bill with
 * billed before opening the screen, so the slot already carries a billId when it loads.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.billing.BillSlotActivity;
import com.alvenix.admin.billing.PatientsBillingListActivity;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.reports.ChartListFragment;
import com.alvenix.admin.reports.ConsBillTableFragment;
import com.alvenix.admin.reports.ConsStatsTableFragment;
import com.alvenix.admin.reports.ConsultStatsChartActivity;
import com.alvenix.admin.token.TokenDisplayActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The OPD slots of a day, their bills, the token display and the consultation reports. */
public class SlotsTest extends AppTest {

    /**
     * Returns today's date at the given clock time, with seconds and milliseconds zeroed, so two
     * values built from the same hour and minute format identically. Calendar is lenient by
     * default, so a minute past 59 rolls into the next hour (for example, 9 and 65 give 10:05).
     */
    static Date today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** A slot of a seeded patient, in the appointments table's shape. */
    static JsonObject slot(String id, String patId, int num, String status, int hour, int minute) {
        // The patient is looked up among HOSP001's seeded patients, and the last match wins; an
        // unknown patId leaves p null, so the first p.get below throws NullPointerException.
        JsonObject p = null;
        for (JsonObject q : backend.patients("HOSP001")) {
            if (q.get("id").getAsString().equals(patId)) {
                p = q;
            }
        }
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("patId", patId);
        s.addProperty("patName", p.get("name").getAsString());
        s.addProperty("patPhone", p.get("phone").getAsString());
        s.addProperty("patAddress", p.get("address").getAsString());
        s.addProperty("patGender", p.get("gender").getAsString());
        s.addProperty("patDOB", p.get("dob").getAsString());
        s.addProperty("patNotes", "");
        s.addProperty("status", status);
        s.addProperty("slotNum", num);
        s.addProperty("consFeesApp", 0);
        s.addProperty("patientBooked", false);
        s.addProperty("markDelete", false);
        // bookedOn is fixed at 08:00 today, earlier than any slot time used here.
        s.addProperty("bookedOn", Backend.format(today(8, 0)));
        s.addProperty("scheduledTime", Backend.format(today(hour, minute)));
        // Only arrived slots get an arrivalTime, equal to their scheduled time; consulted slots
        // get consultType "consult" and a consultedTime 15 minutes later, e.g. SL3 at 09:20 is
        // consulted at 09:35.
        if (status.equals("arrived")) {
            s.addProperty("arrivalTime", Backend.format(today(hour, minute)));
        }
        if (status.equals("consulted")) {
            s.addProperty("consultType", "consult");
            s.addProperty("consultedTime", Backend.format(today(hour, minute + 15)));
        }
        return s;
    }

    /**
     * A free slot carries no patient fields at all; the expected group texts in the tests below
     * never list it.
     */
    static JsonObject free(String id, int num, int hour, int minute) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("status", "available");
        s.addProperty("slotNum", num);
        s.addProperty("scheduledTime", Backend.format(today(hour, minute)));
        return s;
    }

    /** Today's session of Dr. Drishya Menon (DOC001), 09:00 - 13:00, in the appointments table's shape. */
    static JsonObject session(String appoId, String timeRangeId, int from, int to, JsonObject... slots) {
        // c is the current moment, so day, month and year describe today; MONTH is Calendar's
        // zero-based month (March is stored as 2).
        Calendar c = Calendar.getInstance();
        JsonObject a = new JsonObject();
        a.addProperty("appoId", appoId);
        a.addProperty("hospId", "HOSP001");
        a.addProperty("hospName", "Sunrise Clinic");
        a.addProperty("hospPlace", "Kochi");
        a.addProperty("docId", "DOC001");
        a.addProperty("docName", "Dr. Drishya Menon");
        a.addProperty("docSpeciality", "General Medicine");
        a.addProperty("appoType", "N");
        a.addProperty("consFees", 300);
        a.addProperty("day", c.get(Calendar.DAY_OF_MONTH));
        a.addProperty("month", c.get(Calendar.MONTH));
        a.addProperty("year", c.get(Calendar.YEAR));
        a.addProperty("message", "");
        // appoDate is today's midnight, while timeFrom and timeTo fall on the hour, giving the
        // "09:00 - 13:00" header of the session view.
        a.addProperty("appoDate", Backend.format(today(0, 0)));
        a.addProperty("timeFrom", Backend.format(today(from, 0)));
        a.addProperty("timeTo", Backend.format(today(to, 0)));
        a.addProperty("timeRangeId", timeRangeId);
        a.addProperty("deleted", false);
        a.addProperty("nonSlot", false);
        // Slots are stored in the order given, which here is their slot number order.
        JsonArray list = new JsonArray();
        for (JsonObject s : slots) {
            list.add(s);
        }
        a.add("slots", list);
        a.addProperty("lastUpdated", Backend.format(new Date()));
        return a;
    }

    /**
     * Runs before each test: removes DOC002 from HOSP001's staff, then appends APPO1 (time range
     * TR1, 09:00 to 13:00) with one slot of each status. The print test depends on exactly one
     * doctor remaining.
     */
    @Before
    public void oneDoctorAndTodaysSlots() {
        JsonObject h = backend.hospital("HOSP001");
        JsonArray staff = new JsonArray();
        for (JsonElement e : h.getAsJsonArray("staff")) {
            // Every staff entry except DOC002 is kept; the filtered array replaces the old one
            // before the hospital is written back through putHospital.
            if (!e.getAsJsonObject().get("staffId").getAsString().equals("DOC002")) {
                staff.add(e);
            }
        }
        h.add("staff", staff);
        backend.putHospital(h);
        backend.table("appointments").add(session("APPO1", "TR1", 9, 13,
                slot("SL1", "PAT00001", 1, "booked", 9, 0),
                slot("SL2", "PAT00002", 2, "arrived", 9, 10),
                slot("SL3", "PAT00003", 3, "consulted", 9, 20),
                free("SL4", 4, 9, 30)));
    }

    /** The slot list of today's page, once the sync has filled it. */
    static ExpandableListView todaysList(PatientSlotActivity a) throws Exception {
        // A one-element array because the lambda may only capture effectively final locals, yet
        // must hand the found list out.
        ExpandableListView[] list = new ExpandableListView[1];
        // The condition holds only once the page at position 0 has a view and its adapter has at
        // least one group, i.e. after the sync has filled the list.
        waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof PatientSlotsFragment && ((PatientSlotsFragment) f).getPos() == 0 && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.slot_list);
                }
            }
            return list[0] != null && list[0].getExpandableListAdapter().getGroupCount() > 0;
        });
        return list[0];
    }

    /**
     * Throws ClassCastException if the list holds any other adapter type.
     */
    static PatientSlotListAdapter adapter(ExpandableListView list) {
        return (PatientSlotListAdapter) list.getExpandableListAdapter();
    }

    /** Group headers with their patients' names, e.g. "BOOKED: Joseph Mathew". */
    static List<String> groups(ExpandableListView list) {
        PatientSlotListAdapter ad = adapter(list);
        List<String> out = new ArrayList<>();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            // Builds "HEADER:", then " name" for the first child and ", name" for each later one,
            // so an emptied group reads just "ARRIVED:".
            StringBuilder sb = new StringBuilder(((PatientSlotListAdapter.SlotHolder) ad.getGroup(g)).header + ":");
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                sb.append(c == 0 ? " " : ", ").append(((DoctorAppointment.Slot) ad.getChild(g, c)).getPatName());
            }
            out.add(sb.toString());
        }
        return out;
    }

    /**
     * Logs in as admin and taps the booking-status button on the dashboard, returning the slot
     * screen it opens.
     */
    static PatientSlotActivity openSlots() throws Exception {
        return openFromDashboard("admin", "admin123", R.id.btn_bookingStatus, PatientSlotActivity.class);
    }

    @Test
    public void browsesTodaysSlotsByStatusSessionAndSearch() throws Exception {
        // In the default status grouping the groups come in the order ARRIVED, BOOKED, CONSULTED,
        // so later tests use index 0 for arrived, 1 for booked and 2 for consulted.
        PatientSlotActivity a = openSlots();
        ExpandableListView list = todaysList(a);
        assertEquals("[ARRIVED: Lakshmi Menon, BOOKED: Joseph Mathew, CONSULTED: Arjun Pillai]", groups(list).toString());

        ((EditText) ((View) list.getParent()).findViewById(R.id.editSearch)).setText("9895011");
        // Searching keeps every group header but drops the non-matching children, leaving only
        // Joseph's row under BOOKED.
        assertEquals("[ARRIVED:, BOOKED: Joseph Mathew, CONSULTED:]", groups(list).toString());

        // The viewSession item regroups the rows by session time range; the expected text lists
        // all three patients again under the single session header.
        a.onOptionsItemSelected(((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.viewSession));
        assertEquals("[09:00 - 13:00: Lakshmi Menon, Joseph Mathew, Arjun Pillai]", groups(list).toString());
    }

    // ---------------------------------------------------------------- helpers of the jobs below

    static JsonObject stored(String appoId) {
        // Linear search by appoId; an unknown id fails the test with an AssertionError carrying
        // that id.
        for (JsonObject a : backend.table("appointments")) {
            if (a.get("appoId").getAsString().equals(appoId)) {
                return a;
            }
        }
        throw new AssertionError(appoId);
    }

    /**
     * Searches only the slots of APPO1, the session every test seeds.
     */
    static JsonObject storedSlot(String slotId) {
        for (JsonElement e : stored("APPO1").getAsJsonArray("slots")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(slotId)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(slotId);
    }

    static String text(JsonObject o, String key) {
        // Gives null when the key is absent or JSON null, otherwise the value's string form; a
        // number such as 300 becomes "300".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static void menu(Activity a, int id) {
        // Calls onOptionsItemSelected directly with the toolbar's menu item rather than clicking
        // it.
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    static View child(ExpandableListView list, int group, int child) {
        // Builds a fresh row from the adapter with no convertView, not the row the list has drawn;
        // clicks on its buttons still reach the adapter's listeners.
        return adapter(list).getChildView(group, child, false, null, list);
    }

    static View header(ExpandableListView list, int group) {
        return adapter(list).getGroupView(group, false, null, list);
    }

    /** Types into the text dialog shown last and presses OK. */
    static void answer(String text) {
        // Assumes the latest dialog has a dialogInput field and a positive button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialogInput)).setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** The bill dialog, once the bill has come from the server. */
    static Dialog billDialog() throws Exception {
        // All three checks must hold together, and the latest dialog is re-read on each try, since
        // a newer dialog can replace the one seen before.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.details) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Matches a dollar sign followed by one digit or capital letter, as in "$PAT_NAME" or
     * "$06PAT_DETAIL"; a match in printed HTML means a template code was left unreplaced.
     */
    static final Pattern CODE = Pattern.compile("\\$[0-9A-Z]");

    /** A consultation bill of 300 for a slot of APPO1, as hospAddBillingData stores it (the slot carries its id). */
    static void billed(String slotId, String patId, String patName) {
        // The item's mapping_id holds the slot id, which links the consultation fee to that slot.
        JsonObject item = new JsonObject();
        item.addProperty("billType", "CONSULTATION FEE");
        item.addProperty("category", 3);
        item.addProperty("cost", 300);
        item.addProperty("amt_received", 300);
        item.addProperty("mapping_id", slotId);
        item.addProperty("billingBeneficiary", "DOC001");
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject bill = new JsonObject();
        // The id and billCounter both use the table size plus one, e.g. "BILL00001" and 1 for an
        // empty table; a tenth bill would be "BILL000010".
        bill.addProperty("_id", "BILL0000" + (backend.table("bills").size() + 1));
        bill.addProperty("hospId", "HOSP001");
        bill.addProperty("module", "OPD");
        bill.addProperty("recordId", "APPO1");
        bill.addProperty("patId", patId);
        bill.addProperty("patName", patName);
        bill.addProperty("remarks", "");
        bill.addProperty("billingBeneficiary", "DOC001");
        bill.addProperty("netTotalPaymentReceived", 300);
        bill.addProperty("billCounter", backend.table("bills").size() + 1);
        // The bill is logged under the nurId of the nurse record for the admin user.
        bill.addProperty("logUserId", backend.nurseByUser("admin").get("nurId").getAsString());
        bill.addProperty("logTime", Backend.format(new Date()));
        bill.add("items", items);
        backend.table("bills").add(bill);
        // Setting billId on the stored slot is what lets the slot screen find the bill when it
        // loads.
        storedSlot(slotId).addProperty("billId", bill.get("_id").getAsString());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void picksPatientNotesAndCancelsBooking() throws Exception {
        // Clicking Joseph's booked row selects him as the current patient and asks for notes. The
        // answer is stored in SL1's patNotes. A long click then asks to cancel, and confirming
        // sets SL1 to cancelled, which empties the BOOKED group.
        PatientSlotActivity a = openSlots();
        ExpandableListView list = todaysList(a);
        // The group is expanded first, because a collapsed group's children have no flat position
        // to click.
        list.expandGroup(1);
        // performItemClick and the listeners take a flat index plus the packed position as id, so
        // both are computed from the packed child position.
        long joseph = ExpandableListView.getPackedPositionForChild(1, 0);
        list.performItemClick(child(list, 1, 0), list.getFlatListPosition(joseph), joseph);
        assertEquals("PAT00001", LocalStorage.getInstance().getPatient().getId());
        answer("Fasting sample");
        waitFor(() -> "Fasting sample".equals(text(storedSlot("SL1"), "patNotes")));

        // The long-click listener is called directly, with no view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getFlatListPosition(joseph), joseph);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "cancelled".equals(text(storedSlot("SL1"), "status")));
        waitFor(() -> groups(list).toString().equals("[ARRIVED: Lakshmi Menon, BOOKED:, CONSULTED: Arjun Pillai]"));
    }

    @Test
    public void postsSessionMessageAndCancelsSession() throws Exception {
        // In the session view, group 0's header carries the announce, cancel and print buttons.
        // The announced text is stored as APPO1's message and shown on the header. Cancelling the
        // session marks APPO1 deleted and cancels the booked and arrived slots, while the
        // consulted slot keeps its status.
        PatientSlotActivity a = openSlots();
        ExpandableListView list = todaysList(a);
        menu(a, R.id.viewSession);
        header(list, 0).findViewById(R.id.btnAnnounce).performClick();
        answer("Doctor late by 30 minutes");
        waitFor(() -> ((TextView) header(list, 0).findViewById(R.id.txtAnnouncement)).getText().toString()
                .equals("Doctor late by 30 minutes"));
        assertEquals("Doctor late by 30 minutes", text(stored("APPO1"), "message"));

        header(list, 0).findViewById(R.id.btnCancel).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> stored("APPO1").get("deleted").getAsBoolean());
        assertEquals("cancelled", text(storedSlot("SL1"), "status"));
        assertEquals("cancelled", text(storedSlot("SL2"), "status"));
        assertEquals("consulted", text(storedSlot("SL3"), "status"));
        // In the session view, child 1 of group 0 is Joseph's slot SL1, following the order
        // Lakshmi, Joseph, Arjun.
        waitFor(() -> "cancelled".equals(((DoctorAppointment.Slot) adapter(list).getChild(0, 1)).getStatus()));
    }

    @Test
    public void changesPatientStatusToday() throws Exception {
        // "Patient Arrived" on Joseph's booked row moves SL1 to arrived with an arrival time, so
        // ARRIVED holds 2 rows and BOOKED none. "Consulted(Not Paid)" on Lakshmi then stores
        // consulted with consultType "review", and CONSULTED grows to 2.
        PatientSlotActivity a = openSlots();
        ExpandableListView list = todaysList(a);
        child(list, 1, 0).findViewById(R.id.status).performClick();
        DashboardMenuTest.pickItem("Patient Arrived");
        waitFor(() -> "arrived".equals(text(storedSlot("SL1"), "status")));
        assertNotNull(text(storedSlot("SL1"), "arrivalTime"));
        // The request names the slot's own time, as the notes and the cancellation do.
        assertEquals(text(storedSlot("SL1"), "scheduledTime"),
                text(backend.requests("patientSetArrivalStatus/").get(0).getAsJsonObject("body"), "dayTime"));
        waitFor(() -> adapter(list).getChildrenCount(0) == 2 && adapter(list).getChildrenCount(1) == 0);

        // The order of the two rows inside ARRIVED is not fixed, so Lakshmi's index is found by
        // her slot id.
        int lakshmi = "SL2".equals(((DoctorAppointment.Slot) adapter(list).getChild(0, 0)).getId()) ? 0 : 1;
        child(list, 0, lakshmi).findViewById(R.id.status).performClick();
        DashboardMenuTest.pickItem("Consulted(Not Paid)");
        waitFor(() -> "consulted".equals(text(storedSlot("SL2"), "status")));
        assertEquals("review", text(storedSlot("SL2"), "consultType"));
        waitFor(() -> adapter(list).getChildrenCount(2) == 2);
    }

    @Test
    public void printsSessionAppointmentList() throws Exception {
        // The print waits until the local doctor store holds the single remaining doctor. The
        // printed HTML must name all three patients in capitals, the doctor and the clinic, and
        // must contain neither a leftover code nor "null".
        PatientSlotActivity a = openSlots();
        ExpandableListView list = todaysList(a);
        menu(a, R.id.viewSession);
        waitFor(() -> PatientDb.getInstance().getDoctorsFromDB("").size() == 1);
        header(list, 0).findViewById(R.id.btnPrint).performClick();
        String html = Printed.last();
        assertTrue(html, html.contains("JOSEPH MATHEW") && html.contains("LAKSHMI MENON") && html.contains("ARJUN PILLAI"));
        assertTrue(html, html.contains("Dr. Drishya Menon") && html.contains("Sunrise Clinic"));
        assertFalse(html, CODE.matcher(html).find() || html.contains("null"));
    }

    @Test
    public void billsConsultationRefusingNegativeFeeAndAskingOnDuplicate() throws Exception {
        // A fee of -5 is refused with a toast before any billing request is sent. Then a fee of
        // 300 with a registration fee of 50 is saved as two items: the consultation mapped to SL1,
        // and "OTHER FEES". getAsFloat makes 300 read as "300.0".
        PatientSlotActivity a = openSlots();
        ExpandableListView list = todaysList(a);
        child(list, 1, 0).findViewById(R.id.consBill).performClick();
        BillSlotActivity bill = follow(a, BillSlotActivity.class);
        ((EditText) bill.findViewById(R.id.consFees)).setText("-5");
        bill.findViewById(R.id.btnConmfirm).performClick();
        assertEquals("Consultation fees not valid", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.requests("hospAddBillingData/").size());

        ((EditText) bill.findViewById(R.id.consFees)).setText("300");
        ((EditText) bill.findViewById(R.id.regFees)).setText("50");
        bill.findViewById(R.id.btnConmfirm).performClick();
        waitFor(bill::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bill).getResultCode());
        JsonObject stored = backend.table("bills").get(0);
        assertEquals("OPD APPO1 PAT00001 DOC001", text(stored, "module") + " " + text(stored, "recordId") + " "
                + text(stored, "patId") + " " + text(stored, "billingBeneficiary"));
        JsonArray items = stored.getAsJsonArray("items");
        assertEquals("CONSULTATION FEE 300.0 SL1", text(items.get(0).getAsJsonObject(), "billType") + " "
                + items.get(0).getAsJsonObject().get("amt_received").getAsFloat() + " " + text(items.get(0).getAsJsonObject(), "mapping_id"));
        assertEquals("OTHER FEES 50.0", text(items.get(1).getAsJsonObject(), "billType") + " "
                + items.get(1).getAsJsonObject().get("amt_received").getAsFloat());

        // The bill screen's result is handed back to the slot screen by hand, after which Joseph's
        // slot shows the new bill's id.
        shadowOf(a).receiveResult(bill.getIntent(), Activity.RESULT_OK, shadowOf(bill).getResultIntent());
        waitFor(() -> text(stored, "_id").equals(((DoctorAppointment.Slot) adapter(list).getChild(1, 0)).getBillId()));

        // A second bill screen opened from the same intent asks for confirmation before storing,
        // so the table still holds one bill. Confirming stores a second bill with non-empty
        // remarks.
        BillSlotActivity again = Robolectric.buildActivity(BillSlotActivity.class, bill.getIntent()).setup().get();
        ((EditText) again.findViewById(R.id.consFees)).setText("300");
        again.findViewById(R.id.btnConmfirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(1, backend.table("bills").size());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.table("bills").size() == 2);
        assertFalse(text(backend.table("bills").get(1), "remarks").isEmpty());
    }

    @Test
    public void viewsPrintsAndDeletesConsultationBill() throws Exception {
        // Lakshmi's slot already has a bill, so her consBill button opens the bill dialog, and its
        // positive button prints the bill.
        billed("SL2", "PAT00002", "Lakshmi Menon");
        PatientSlotActivity a = openSlots();
        ExpandableListView list = todaysList(a);
        child(list, 0, 0).findViewById(R.id.consBill).performClick();
        press(billDialog(), DialogInterface.BUTTON_POSITIVE);
        String html = Printed.last();
        assertTrue(html, html.contains("Lakshmi Menon") && html.contains("300.0") && html.contains("Dr. Drishya Menon"));
        assertFalse(html, CODE.matcher(html).find());

        // The neutral button marks the stored bill's reportStatus DELETED. Tapping consBill again
        // afterwards ends with the slot's billId null and no dialog left showing.
        child(list, 0, 0).findViewById(R.id.consBill).performClick();
        Dialog shown = billDialog();
        press(shown, DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> "DELETED".equals(text(backend.table("bills").get(0), "reportStatus")));
        child(list, 0, 0).findViewById(R.id.consBill).performClick();
        waitFor(() -> ((DoctorAppointment.Slot) adapter(list).getChild(0, 0)).getBillId() == null);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void receiptFromAStoredTemplateWithNamedCodesKeepsItsFeesAndAgeInFullYears() throws Exception {
        // With a birth date 29 years and 9 months ago, the receipt must show the age in full
        // years, 29, not rounded up to 30.
        billed("SL2", "PAT00002", "Lakshmi Menon");
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.YEAR, -29);
        dob.add(Calendar.MONTH, -9);
        storedSlot("SL2").addProperty("patDOB", Backend.format(dob.getTime()));
        PatientSlotActivity a = openSlots();
        ExpandableListView list = todaysList(a);
        // A stored receipt template with docId "ANY", using named codes; it is added after the
        // screen has opened and before the button is tapped.
        PrintTemplate receipt = new PrintTemplate();
        receipt.setHospId("HOSP001");
        receipt.setDocId("ANY");
        receipt.setTempType("CONSULTATION FEE RECEIPT_PRINT_TEMPLATE");
        receipt.setTemplate("<p>Receipt of $PAT_NAME</p>\n<p>$06PAT_DETAIL</p>\n$CONSULT_FEE_TABLE_CONTENT");
        PatientDb.getInstance().addMR_Template(receipt);
        child(list, 0, 0).findViewById(R.id.consBill).performClick();
        press(billDialog(), DialogInterface.BUTTON_POSITIVE);
        String html = Printed.last();
        // The patient name is printed in capitals, and the fee table ends with "TOTAL:300.0".
        assertTrue(html, html.contains("Receipt of LAKSHMI MENON") && html.contains("TOTAL:300.0"));
        assertTrue(html, html.contains("29 Yr") && !html.contains("30 Yr"));
    }

    @Test
    public void worksThroughTodaysBillingList() throws Exception {
        billed("SL2", "PAT00002", "Lakshmi Menon");
        PatientSlotActivity a = openSlots();
        todaysList(a);
        menu(a, R.id.billing);
        PatientsBillingListActivity billing = follow(a, PatientsBillingListActivity.class);
        ExpandableListView list = billing.findViewById(R.id.lstPatients);
        waitFor(() -> "Billing ( 3 )".contentEquals(billing.getSupportActionBar().getTitle()));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));

        ((EditText) billing.findViewById(R.id.patSearch)).setText("Lakshmi");
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        ((EditText) billing.findViewById(R.id.patSearch)).setText("");

        // The request count is taken before the refresh, so the wait below looks only for the
        // refresh's own request.
        int syncs = backend.requests("doctorModifiedAppointment/").size();
        menu(billing, R.id.refresh);
        waitFor(() -> backend.requests("doctorModifiedAppointment/").size() == syncs + 1);

        list.expandGroup(0);
        long first = ExpandableListView.getPackedPositionForChild(0, 0);
        list.performItemClick(list.getExpandableListAdapter().getChildView(0, 0, false, null, list),
                list.getFlatListPosition(first), first);
        BillSlotActivity bill = follow(billing, BillSlotActivity.class);
        ((EditText) bill.findViewById(R.id.consFees)).setText("250");
        bill.findViewById(R.id.btnConmfirm).performClick();
        waitFor(bill::isFinishing);
        shadowOf(billing).receiveResult(bill.getIntent(), Activity.RESULT_OK, shadowOf(bill).getResultIntent());
        WebView receipt = billDialog().findViewById(R.id.details);
        assertTrue(shadowOf(receipt).getLastLoadDataWithBaseURL().data.contains("250.0"));
    }

    @Test
    public void showsDoctorsCurrentTokenInQueueOrder() throws Exception {
        // Joseph is set to arrived at 09:05 in the stored data before the screen opens, so he
        // arrived earlier than Lakshmi at 09:10. The doctor's row shows token 1, his slot number;
        // the expected text includes a leading space.
        JsonObject joseph = storedSlot("SL1");
        joseph.addProperty("status", "arrived");
        joseph.addProperty("arrivalTime", Backend.format(today(9, 5)));
        TokenDisplayActivity tokens = openFromDashboard("admin", "admin123", R.id.btn_token_display, TokenDisplayActivity.class);
        ListView list = tokens.findViewById(R.id.lstTokens);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dr. Drishya Menon", ((TextView) row.findViewById(R.id.doctor)).getText().toString());
        assertEquals(" 1", ((TextView) row.findViewById(R.id.token1)).getText().toString());
    }

    static String table(Fragment f) {
        // Reads the HTML last loaded into the fragment's table WebView; gives "" when nothing has
        // loaded yet, so callers' contains checks fail instead of throwing.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) f.getView().findViewById(R.id.table)).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    static Fragment shown(ConsultStatsChartActivity a, Class<?> type) {
        // Returns the first shown fragment of that type, or null if there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void showsAndPrintsConsultationBillAndCountReports() throws Exception {
        // With Arjun's consultation billed, report choice 0 shows the bill table with his name,
        // the fee and the doctor, and printing it sends exactly that table's HTML. Back, then
        // choice 1 shows the monthly count table.
        billed("SL3", "PAT00003", "Arjun Pillai");
        PatientSlotActivity a = openSlots();
        todaysList(a);
        menu(a, R.id.reports);
        ConsultStatsChartActivity reports = follow(a, ConsultStatsChartActivity.class);
        ListView choices = ((ChartListFragment) shown(reports, ChartListFragment.class)).getListView();
        // The choice is clicked with no view, at position 0 with id 0.
        choices.performItemClick(null, 0, 0);
        waitFor(() -> shown(reports, ConsBillTableFragment.class) != null
                && table(shown(reports, ConsBillTableFragment.class)).contains("Arjun Pillai"));
        Fragment bills = shown(reports, ConsBillTableFragment.class);
        assertTrue(table(bills), table(bills).contains("300.0") && table(bills).contains("Dr. Drishya Menon"));
        bills.getView().findViewById(R.id.btnPrint).performClick();
        assertEquals(table(bills), Printed.last());

        reports.onBackPressed();
        choices.performItemClick(null, 1, 1);
        Calendar now = Calendar.getInstance();
        // The month label is one-based, e.g. March of this year gives "3 / " followed by the year.
        String month = (now.get(Calendar.MONTH) + 1) + " / " + now.get(Calendar.YEAR);
        waitFor(() -> shown(reports, ConsStatsTableFragment.class) != null
                && table(shown(reports, ConsStatsTableFragment.class)).contains(month));
        String count = table(shown(reports, ConsStatsTableFragment.class));
        // consulted, reviewed, booked (booked and arrived) and available slots of the month
        assertTrue(count, count.replaceAll("\\s+", "").contains(month.replace(" ", "")
                + "</td><tdalign='right'>1</td><tdalign='right'>0</td><tdalign='right'>2</td><tdalign='right'>1</td>"));
    }
}
