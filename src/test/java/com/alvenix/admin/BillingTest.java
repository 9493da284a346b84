/*
 * Drives hospital billing end to end. Each test seeds the backend's tables or the local in-patient
 * database, logs in, opens billing from the dashboard and walks one patient through the patient
 * list, the due lines, the payment screen and the bill view. The helpers chain in that order:
 * openBilling runs the patient sync, patientList switches tabs, pickPatient opens the due screen,
 * addAllToBill opens payment, and pay waits for the stored bill and the resync that follows. The
 * assertions check both what the screens draw and the bill JSON the backend stored.
 */
package com.alvenix.admin;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvenix.admin.BillingSystem.HospBillingActivity;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.manage.IPAddNewServiceActivity;
import com.alvenix.admin.engine.sync.PatientSyncService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hospital billing, opened from the dashboard: general, OPD and IPD bills, their view and receipt. */
public class BillingTest extends AppTest {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86,400,000, used to date seeded bills and
     * admissions back from now.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * The pattern quotes T and Z as literal text, so admission dates are parsed in the default
     * time zone rather than as UTC.
     */
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();


    static HospBillingActivity openBilling() throws Exception {
        HospBillingActivity billing = openFromDashboard("admin", "admin123", R.id.btn_hospBilling, HospBillingActivity.class);
        // The billing screen starts the patient sync service, and running it here stores the
        // patients before any list is opened; any other started service is dropped.
        runStartedServices(PatientSyncService.class);
        return billing;
    }

    /** The view of the fragment in a container, once it is there. */
    static View shown(FragmentActivity a, int container) throws Exception {
        // Fragment transactions commit through the main looper, so the view exists only after
        // waitFor has run it, and the container must also be visible, not just filled.
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(container);
            return f != null && f.getView() != null && a.findViewById(container).getVisibility() == View.VISIBLE;
        });
        return a.getSupportFragmentManager().findFragmentById(container).getView();
    }

    /** The rows of a list as its adapter draws them: the text of one view of each row. */
    static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convert view builds a fresh row for each position, so rows that
            // are not laid out on screen are read too.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return out;
    }

    static void tap(ListView list, int textId, String text) {
        // indexOf picks the first row with that text, so with duplicate names the topmost row is
        // tapped.
        int at = rows(list, textId).indexOf(text);
        assertTrue(text + " in " + rows(list, textId), at >= 0);
        // The position doubles as the row id, and the click is delivered when the main looper is
        // idled next.
        list.performItemClick(null, at, at);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types into the input dialog shown last and presses OK. */
    static void input(String text) {
        // Only a support-library AlertDialog fits this cast; if a platform dialog was shown last,
        // this fails with a ClassCastException.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogInput)).setText(text);
        // press idles the main looper, so the click's handlers have already run when input
        // returns.
        press(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens the patient list of a module by its tab and picks a patient; returns the due screen. */
    static View pickPatient(HospBillingActivity billing, String module, String name) throws Exception {
        tap((ListView) patientList(billing, module).findViewById(R.id.labPatList), R.id.title, name);
        return shown(billing, R.id.billDueItemListContainer);
    }

    /** The patient list of a module, opened by its tab: the one this selection shows once its sync is in. */
    static View patientList(HospBillingActivity billing, String module) throws Exception {
        // The fragment already in the container is remembered, so the wait accepts only a
        // replacement, not the list left from an earlier tab.
        Fragment before = billing.getSupportFragmentManager().findFragmentById(R.id.billPatListContainer);
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) billing.findViewById(R.id.maintabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tab labels use spaces where module ids use underscores, so IPD_PAYMENT matches the
            // tab IPD PAYMENT. If no tab matches, nothing is selected and the wait below times out
            // after 10 s.
            if (tabs.getTabAt(i).getText().toString().equals(module.replace('_', ' '))) {
                tabs.getTabAt(i).select();
            }
        }
        waitFor(() -> {
            Fragment f = billing.getSupportFragmentManager().findFragmentById(R.id.billPatListContainer);
            // The new fragment must also carry this module in its module_id argument; a fragment
            // without arguments gives null here, and the call throws.
            return f != null && f != before && module.equals(f.getArguments().getString("module_id"));
        });
        return shown(billing, R.id.billPatListContainer);
    }

    /** Ticks every due line and adds them to the bill; returns the payment screen. */
    static View addAllToBill(HospBillingActivity billing, View due) throws Exception {
        ListView lines = (ListView) due.findViewById(R.id.ipBillslist);
        // Each row is rebuilt with getView and its select view clicked; with no rows nothing is
        // ticked, and addToBill is still pressed.
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            lines.getAdapter().getView(i, null, lines).findViewById(R.id.select).performClick();
        }
        due.findViewById(R.id.addToBill).performClick();
        return shown(billing, R.id.billsPaymentItemListContainer);
    }

    static JsonObject pay(HospBillingActivity billing, View payment) throws Exception {
        // Counting before the click lets the waits tell the new bill and the later billing sync
        // apart from earlier ones.
        int before = backend.table("bills").size();
        int syncs = backend.requests("hospGetBillingData/").size();
        payment.findViewById(R.id.makePayment).performClick();
        waitFor(() -> backend.table("bills").size() == before + 1);
        shown(billing, R.id.billsViewContainer);
        // The bills synced again after the payment are stored once the sync's dialog closes.
        waitFor(() -> backend.requests("hospGetBillingData/").size() > syncs && !ShadowDialog.getLatestDialog().isShowing());
        // The new bill sits at the old table size, since the table held exactly before entries and
        // the backend appends at its end.
        return backend.table("bills").get(before);
    }

    /** An admission of PAT00001 two days and an hour ago, with one service and one room, as the app reads it. */
    static JsonObject admission() {
        long now = System.currentTimeMillis();
        // The JSON is written in Gson's lenient form, with single quotes and bare keys, which
        // JsonParser.parseString accepts.
        JsonObject a = JsonParser.parseString("{id:'IPA0001', patId:'PAT00001', currentRoomNumber:'101',"
                + "serviceList:[{_id:'IPS01', serviceType:'NEBULIZATION', description:'Twice daily', cost:400,"
                + " billingBeneficiary:'Nurse Asha', remarks:'ward 1'}],"
                + "roomInfo:[{_id:'IPR01', roomName:'101', roomType:'DELUXE', roomRent:1000}]}").getAsJsonObject();
        // Admission and room booking start two days and one hour before now, and the booking ends
        // now; the IPD test expects this stay to be billed as three days of 1000 rent, 3000.
        a.addProperty("admissionDate", Backend.format(new Date(now - 2 * DAY - 3600_000)));
        JsonObject room = a.getAsJsonArray("roomInfo").get(0).getAsJsonObject();
        room.addProperty("bookingStart", Backend.format(new Date(now - 2 * DAY - 3600_000)));
        room.addProperty("bookingEnd", Backend.format(new Date(now)));
        return a;
    }

    /** The admission as the in-patient part stores it and as the app has synced it. */
    static void admit() {
        // The backend copy gains hospId. The local copy is parsed from a second admission() call,
        // so it has no hospId and its times can differ by a few milliseconds.
        JsonObject stored = admission();
        stored.addProperty("hospId", "HOSP001");
        backend.table("reservations").add(stored);
        // Added straight to the local in-patient database, so the IPD list shows the patient
        // without a sync.
        IPPatientDb.getInstance().addIPPatient(GSON.fromJson(admission(), InPatientAppointment.class));
    }

    @Test
    public void generalBillOfAnAddedServiceIsPaidAndShown() throws Exception {
        HospBillingActivity billing = openBilling();
        View due = pickPatient(billing, "GEN_PAYMENT", "LAKSHMI MENON");
        // A general-payment patient starts with no due lines; the only line comes from the service
        // added below.
        assertEquals(0, ((ListView) due.findViewById(R.id.ipBillslist)).getAdapter().getCount());

        due.findViewById(R.id.addService).performClick();
        // Robolectric records the started activity without running it, so the test builds the
        // add-service screen from that intent and hands its result back itself.
        ShadowActivity.IntentForResult asked = shadowOf(billing).getNextStartedActivityForResult();
        assertEquals("GEN_PAYMENT", asked.intent.getStringExtra("MODULE_NAME"));
        IPAddNewServiceActivity service = Robolectric.buildActivity(IPAddNewServiceActivity.class, asked.intent).setup().get();
        ((TextView) service.findViewById(R.id.spnServiceType)).setText("DRESSING");
        ((EditText) service.findViewById(R.id.serviceCost)).setText("250");
        shadowOf(service).clickMenuItem(R.id.save);
        // receiveResult delivers the saved service to the billing screen as its activity result,
        // and it shows up as the one due line.
        shadowOf(billing).receiveResult(asked.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        assertEquals(List.of("DRESSING"), rows((ListView) due.findViewById(R.id.ipBillslist), R.id.billType));

        View payment = addAllToBill(billing, due);
        assertEquals("250.0", ((TextView) payment.findViewById(R.id.billTotal)).getText().toString());
        JsonObject bill = pay(billing, payment);
        assertEquals("GEN", bill.get("module").getAsString());
        // For a general bill, recordId holds the patient id, and patName keeps mixed case while
        // the lists show names in upper case.
        assertEquals("PAT00002", bill.get("recordId").getAsString());
        assertEquals("Lakshmi Menon", bill.get("patName").getAsString());
        // The first bill of an empty table is numbered GEN-00001.
        assertEquals("GEN-00001", bill.get("billId").getAsString());
        assertEquals(250f, bill.get("totalCost").getAsFloat(), 0);
        JsonObject item = bill.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(100, item.get("category").getAsInt());

        assertEquals(1, ((ListView) shown(billing, R.id.billsViewContainer).findViewById(R.id.ipBillslist)).getCount());

        tap((ListView) patientList(billing, "GEN_VIEW").findViewById(R.id.labPatList), R.id.title, "LAKSHMI MENON");
        ListView bills = (ListView) shown(billing, R.id.billsViewContainer).findViewById(R.id.ipBillslist);
        List<String> shownBills = rows(bills, R.id.billdetails);
        assertEquals(1, shownBills.size());
        assertTrue(shownBills.get(0), shownBills.get(0).contains("1. DRESSING:\t\t\t250.0\nReffered By:\t\tDr. Drishya Menon"));
        bills.getAdapter().getView(0, null, bills).findViewById(R.id.print).performClick();
        String receipt = Printed.pages.get(0);
        assertTrue(receipt, receipt.contains("GEN-00001") && receipt.contains("LAKSHMI MENON") && receipt.contains("DRESSING"));
    }

    @Test
    public void opdConsultationIsBilledToItsSlotAndItsReceiptPrinted() throws Exception {
        // One consulted slot with a patient and 50 already paid online, and one free slot with no
        // patient.
        JsonObject appo = JsonParser.parseString("{appoId:'CAL001', hospId:'HOSP001', docId:'DOC001',"
                + " docName:'Dr. Drishya Menon', consFees:300, timeRangeId:'TR1',"
                + " slots:[{id:'SLT001', patId:'PAT00001', patName:'Joseph Mathew', patPhone:'9895011111', slotNum:4,"
                + " status:'CONSULTED', consFeesApp:50, patientBooked:true}, {id:'SLT002', slotNum:5, status:'available'}]}").getAsJsonObject();
        appo.addProperty("appoDate", Backend.format(new Date()));
        backend.table("appointments").add(appo);
        // The hospital's one bill left after its first was deleted: numbers go on past it.
        JsonObject left = JsonParser.parseString("{_id:'BIL00002', billCounter:2, billId:'GEN-00002', hospId:'HOSP001',"
                + " module:'GEN', recordId:'PAT00002', patId:'PAT00002', items:[{billType:'DRESSING', cost:250, category:100}]}").getAsJsonObject();
        left.addProperty("logTime", Backend.format(new Date(System.currentTimeMillis() - DAY)));
        backend.table("bills").add(left);
        // Opened after seeding, so the backend already holds the appointment and the leftover bill
        // when the screen starts.
        HospBillingActivity billing = openBilling();

        // Only the slot with a patient becomes a row; the free slot SLT002 adds none.
        assertEquals(List.of("JOSEPH MATHEW"), rows((ListView) patientList(billing, "OPD_PAYMENT").findViewById(R.id.labPatList), R.id.title));
        assertOnScreen(shown(billing, R.id.billPatListContainer), R.id.labPatList);
        View due = pickPatient(billing, "OPD_PAYMENT", "JOSEPH MATHEW");
        assertEquals("DR. DRISHYA MENON", ((TextView) due.findViewById(R.id.docName)).getText().toString());
        View payment = addAllToBill(billing, due);
        // The amount due is the 300 fee less the 50 paid online: 300 - 50 = 250.0.
        assertEquals("250.0", ((TextView) payment.findViewById(R.id.billTotal)).getText().toString());
        JsonObject bill = pay(billing, payment);
        // recordId is the appointment id, and _id BIL00003 continues past the leftover BIL00002
        // instead of reusing number 1.
        assertEquals("CAL001|BIL00003", bill.get("recordId").getAsString() + "|" + bill.get("_id").getAsString());
        assertEquals("DOC001", bill.get("billingBeneficiary").getAsString());
        JsonObject item = bill.getAsJsonArray("items").get(0).getAsJsonObject();
        // A slot paid partly online is recorded as CASH+ONLINE, with the 50 stored as online
        // payment received.
        assertEquals("CASH+ONLINE", item.get("paymentMode").getAsString());
        assertEquals(50f, bill.get("totalOnlinePaymentReceived").getAsFloat(), 0);
        JsonObject slot = backend.table("appointments").get(0).getAsJsonArray("slots").get(0).getAsJsonObject();
        // The backend's slot now points at the new bill through its _id.
        assertEquals(bill.get("_id").getAsString(), slot.get("billId").getAsString());

        View view = shown(billing, R.id.billsViewContainer);
        ListView bills = (ListView) view.findViewById(R.id.ipBillslist);
        bills.getAdapter().getView(0, null, bills).findViewById(R.id.print).performClick();
        assertEquals(1, Printed.pages.size());
        String receipt = Printed.pages.get(0);
        // The receipt number OPD-00003 shares its counter with the GEN bill numbered 2.
        assertTrue(receipt, receipt.contains("OPD-00003") && receipt.contains("JOSEPH MATHEW")
                && receipt.contains("OPD CONSULTAION") && receipt.contains("ONLINE PAYMENT RECEIVED"));
    }

    @Test
    public void inPatientDueListsServicesAndRoomRentAndThePaymentFollowsTheAdjustments() throws Exception {
        HospBillingActivity billing = openBilling();
        // Admitted after the screen opens; the local row alone puts the patient in the IPD list.
        admit();
        View due = pickPatient(billing, "IPD_PAYMENT", "JOSEPH MATHEW");
        ListView lines = (ListView) due.findViewById(R.id.ipBillslist);
        assertEquals(List.of("NEBULIZATION", "ROOM RENT"), rows(lines, R.id.billType));
        assertEquals(List.of("Amount:400.0", "Amount:3000.0"), rows(lines, R.id.amount));
        assertOnScreen(due, R.id.ipBillslist);

        // Tapping the doctor name opens a search dialog; typing meera and taking its first result
        // assigns the bill to DR. MEERA NAIR, stored as beneficiary DOC002.
        due.findViewById(R.id.docName).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.searchitem)).setText("meera");
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.searchlst)).performItemClick(null, 0, 0);
        View payment = addAllToBill(billing, due);
        assertEquals("DR. MEERA NAIR", ((TextView) payment.findViewById(R.id.docName)).getText().toString());
        assertOnScreen(payment, R.id.overalldiscount, R.id.overallroundoff, R.id.overallremarks, R.id.gst, R.id.billTotal, R.id.onlinePayment);

        payment.findViewById(R.id.overalldiscount).performClick();
        // The discount is a percentage of the 3400 total, so 10 gives 340.
        input("10");
        ((RadioGroup) payment.findViewById(R.id.gst)).check(R.id.gst18);
        payment.findViewById(R.id.overallroundoff).performClick();
        input("0.5");
        payment.findViewById(R.id.onlinePayment).performClick();
        // The 200 paid online comes off what remains to pay and is stored separately as
        // totalOnlinePaymentReceived.
        input("200");
        // 3400 - 340 discount - 0.5 round-off + 612 GST - 200 online
        assertEquals("3471.5", ((TextView) payment.findViewById(R.id.billTotal)).getText().toString());

        JsonObject bill = pay(billing, payment);
        assertEquals("IPD", bill.get("module").getAsString());
        assertEquals("IPA0001", bill.get("recordId").getAsString());
        assertEquals("DOC002", bill.get("billingBeneficiary").getAsString());
        // totalCost stays the undiscounted 400 + 3000 = 3400.
        assertEquals(3400f, bill.get("totalCost").getAsFloat(), 0);
        // The round-off is stored inside the discount: 340 + 0.5 = 340.5.
        assertEquals(340.5f, bill.get("totalDiscount").getAsFloat(), 0.01);
        // GST is 18% of the full 3400, not of the discounted 3060: 0.18 × 3400 = 612.
        assertEquals(612f, bill.get("totalGST").getAsFloat(), 0.01);
        assertEquals(200f, bill.get("totalOnlinePaymentReceived").getAsFloat(), 0);
    }

    @Test
    public void inPatientWithoutServicesIsDueItsRoomRentAndAnEmptyDiscountCountsAsNone() throws Exception {
        HospBillingActivity billing = openBilling();
        JsonObject noServices = admission();
        // Without serviceList the due screen has only the room rent line.
        noServices.remove("serviceList");
        // The local copy is parsed before hospId is added, so, as in admit(), only the backend
        // copy has it.
        IPPatientDb.getInstance().addIPPatient(GSON.fromJson(noServices, InPatientAppointment.class));
        noServices.addProperty("hospId", "HOSP001");
        backend.table("reservations").add(noServices);
        View due = pickPatient(billing, "IPD_PAYMENT", "JOSEPH MATHEW");
        assertEquals(List.of("ROOM RENT"), rows((ListView) due.findViewById(R.id.ipBillslist), R.id.billType));

        View payment = addAllToBill(billing, due);
        payment.findViewById(R.id.overalldiscount).performClick();
        // Confirming an empty discount leaves the 3000 room rent unchanged instead of failing.
        input("");
        assertEquals("3000.0", ((TextView) payment.findViewById(R.id.billTotal)).getText().toString());
    }

    @Test
    public void eachBillingModuleNeedsItsPermission() throws Exception {
        // A copy of the seeded desk nurse under a new id, user and password, whose permissions are
        // replaced by just bBilling and bBillingIPD.
        JsonObject cashier = backend.nurseByUser("desk");
        cashier.addProperty("nurId", "NUR008");
        cashier.addProperty("user", "cashier");
        cashier.addProperty("password", "cashier123");
        cashier.add("permissions", JsonParser.parseString("{bBilling:true, bBillingIPD:true}"));
        backend.putNurse(cashier);
        HospBillingActivity billing = openFromDashboard("cashier", "cashier123", R.id.btn_hospBilling, HospBillingActivity.class);
        // Opening the screen is refused with a toast, and no patient list is placed.
        assertEquals("No Permission to access this menu", ShadowToast.getTextOfLatestToast());
        assertEquals(null, billing.getSupportFragmentManager().findFragmentById(R.id.billPatListContainer));
        // The IPD payment tab still opens its list, which patientList asserts by waiting for it.
        patientList(billing, "IPD_PAYMENT");
    }

    @Test
    public void duplicateBillIsRefusedAndThePaymentCanBeTriedAgain() throws Exception {
        // An earlier IPD bill for the same admission already covers NEBULIZATION, mapped to
        // service IPS01.
        JsonObject earlier = JsonParser.parseString("{hospId:'HOSP001', module:'IPD', recordId:'IPA0001',"
                + " patId:'PAT00001', remarks:'', billId:'IPD-00001', _id:'BIL00001', billingBeneficiary:'DOC001',"
                + " items:[{billType:'NEBULIZATION', cost:400.0, mapping_id:'IPS01', category:1}]}").getAsJsonObject();
        earlier.addProperty("logTime", Backend.format(new Date(System.currentTimeMillis() - DAY)));
        backend.table("bills").add(earlier);
        HospBillingActivity billing = openBilling();
        admit();
        View due = pickPatient(billing, "IPD_PAYMENT", "JOSEPH MATHEW");
        ListView lines = (ListView) due.findViewById(R.id.ipBillslist);
        // Only the first line, NEBULIZATION as in the other IPD test, is ticked, so the new bill
        // repeats the service already billed.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.select).performClick();
        due.findViewById(R.id.addToBill).performClick();
        View payment = shown(billing, R.id.billsPaymentItemListContainer);

        payment.findViewById(R.id.makePayment).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Duplicate entry"));
        // The payment button stays visible, so the payment can be tried again.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.makePayment).getVisibility());
        // Only the earlier bill is stored; the refused payment adds nothing.
        assertEquals(1, backend.table("bills").size());
    }
}
