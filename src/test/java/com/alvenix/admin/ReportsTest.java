/*
 * Drives the hospital report screen end to end against the backend object shared from AppTest.
 * Each test first seeds the backend's tables (bills, ledger, appointments, pharmaSales,
 * pharmaPurchases) with JSON records shaped by the builder helpers. It then opens the screen from
 * the dashboard as the admin login, switches to a report tab and reads the HTML the report WebView
 * last loaded. page polls that WebView until the expected text appears, so assertions run only
 * after the asynchronous fetch and render have finished. Records dated days or weeks back check
 * that a report's default range leaves them out, and each asserted figure follows from the seeded
 * numbers. The last tests go through the billing and ledger screens instead of the tables, and
 * check printing through Printed.pages.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alvenix.admin.BillingSystem.HospBillingActivity;
import com.alvenix.admin.ReportSystem.HospReportActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report screen and its reports, computed by the server from what the other parts store. */
public class ReportsTest extends AppTest {


    /**
     * One day in milliseconds, held as a long so that products such as 700 * DAY are computed in
     * long arithmetic; 700 * 86,400,000 is about 60.5 billion, far past the int limit of
     * 2,147,483,647.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Logs in with the admin credentials, presses the report button on the dashboard and returns
     * the started report activity; the daily billing report is the page it shows first, before any
     * tab is chosen.
     */
    private static HospReportActivity openReports() throws Exception {
        return openFromDashboard("admin", "admin123", R.id.btn_ReportSystem, HospReportActivity.class);
    }

    /**
     * Selects a report tab by index, then runs the main looper's queued work, so the tab listener
     * and any request it posts have started before the caller reads the page.
     */
    private static void tab(Activity a, int position) {
        ((TabLayout) a.findViewById(R.id.maintabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The report page once it holds the text. */
    private static String page(Activity a, String expect) throws Exception {
        // A one-element array carries the last HTML out of the lambda, which may only capture
        // effectively final locals.
        String[] html = new String[1];
        waitFor(() -> {
            // The details view is looked up afresh on every poll and may be absent; in that case
            // the poll simply fails and is retried.
            WebView w = a.findViewById(R.id.details);
            // Reads the data passed to the WebView's last loadDataWithBaseURL call; an empty
            // expect accepts any loaded page, since every string contains the empty string.
            html[0] = w == null || shadowOf(w).getLastLoadDataWithBaseURL() == null ? null
                    : shadowOf(w).getLastLoadDataWithBaseURL().data;
            return html[0] != null && html[0].contains(expect);
        });
        // Returns the very page that passed the check, so later assertions see exactly the text
        // that was waited for.
        return html[0];
    }

    /** A bill as billing stores it (hospAddBillingData with the server's fields). */
    private static JsonObject bill(String billId, String module, String docId, Date logTime, Object... items) {
        // Items are given flat, in groups of four (type, cost, discount, gst); their count must be
        // a multiple of four in that order, otherwise the loop reads past the end or a cast fails.
        JsonObject b = new JsonObject();
        // _id is the bill id with a B prefix, so each bill needs a distinct billId to be a
        // distinct record.
        b.addProperty("_id", "B" + billId);
        b.addProperty("billId", billId);
        b.addProperty("hospId", "HOSP001");
        b.addProperty("module", module);
        b.addProperty("patId", "PAT00001");
        b.addProperty("patName", "Joseph Mathew");
        b.addProperty("billingBeneficiary", docId);
        b.addProperty("logTime", Backend.format(logTime));
        // Bills are built ACTIVE; a test sets DELETED afterwards to move a bill into the deleted
        // report type.
        b.addProperty("reportStatus", "ACTIVE");
        JsonArray its = new JsonArray();
        // Running sums of the items, stored on the bill as its totals.
        float cost = 0, discount = 0, gst = 0;
        for (int i = 0; i < items.length; i += 4) {
            JsonObject it = new JsonObject();
            it.addProperty("billType", (String) items[i]);
            it.addProperty("cost", (Number) items[i + 1]);
            it.addProperty("discount", (Number) items[i + 2]);
            it.addProperty("gst", (Number) items[i + 3]);
            it.addProperty("roundOff", 0);
            its.add(it);
            cost += ((Number) items[i + 1]).floatValue();
            discount += ((Number) items[i + 2]).floatValue();
            gst += ((Number) items[i + 3]).floatValue();
        }
        b.add("items", its);
        b.addProperty("totalCost", cost);
        b.addProperty("totalDiscount", discount);
        b.addProperty("totalGST", gst);
        // Net is cost minus discount plus GST: items (500, 50, 25) and (300, 0, 0) give 800 - 50 +
        // 25 = 775.
        b.addProperty("netTotalPaymentReceived", cost - discount + gst);
        return b;
    }

    @Test
    public void dailyBillingReportByCategoryListsTodaysBillItems() throws Exception {
        // Today's bill with two items; its consultation line nets 500 - 50 + 25 = 475, and the
        // whole bill 775, the red total asserted below.
        backend.table("bills").add(bill("OPD-1", "OPD", "DOC001", new Date(), "CONSULTATION FEE", 500, 50, 25, "DRESSING", 300, 0, 0));
        // Two days old, so it falls outside the daily report.
        backend.table("bills").add(bill("OPD-0", "OPD", "DOC001", new Date(System.currentTimeMillis() - 2 * DAY), "OLD FEE", 999, 0, 0));
        // Dated today but marked DELETED, so it is absent from the default active view.
        JsonObject deleted = bill("LAB-7", "LAB", "DOC002", new Date(), "CBC", 200, 0, 0);
        deleted.addProperty("reportStatus", "DELETED");
        backend.table("bills").add(deleted);
        HospReportActivity reports = openReports();

        String html = page(reports, "DAILY BILLING REPORT");
        assertTrue(html, html.contains("<td>CONSULTATION FEE</td><td>475.00</td><td>50.00</td><td>25.00</td>"));
        assertTrue(html, html.contains("<font color=\"red\">775.00</font>"));
        assertFalse(html, html.contains("OLD FEE"));
        assertFalse(html, html.contains("CBC"));

        // The report type picks the deleted bills' items instead.
        reports.findViewById(R.id.filterBy).performClick();
        // Switches the report type; the page is then awaited until the deleted bill's item
        // appears.
        DashboardMenuTest.pickItem("DELETED");
        html = page(reports, "CBC");
        assertFalse(html, html.contains("CONSULTATION FEE"));
    }

    @Test
    public void dailyBillWiseReportListsTheDaysActiveBills() throws Exception {
        backend.table("bills").add(bill("OPD-1", "OPD", "DOC001", new Date(), "CONSULTATION FEE", 500, 50, 25));
        JsonObject deleted = bill("LAB-7", "LAB", "DOC002", new Date(), "CBC", 200, 0, 0);
        deleted.addProperty("reportStatus", "DELETED");
        backend.table("bills").add(deleted);
        HospReportActivity reports = openReports();
        // Tab 1 is the bill-wise report; only the day's active bill is listed there.
        tab(reports, 1);

        String html = page(reports, "OPD-1");
        // The row gives cost 500, discount 50 and GST 25, then 475 twice, the net of 500 - 50 +
        // 25.
        assertTrue(html, html.contains("<td>Joseph Mathew(PAT00001)</td><td>OPD</td><td>OPD-1</td><td>ACTIVE</td>"
                + "<td>500.00</td><td>50.00</td><td>25.00</td><td>475.00</td><td>475.00</td>"));
        assertFalse(html, html.contains("LAB-7"));
    }

    @Test
    public void billingSummarySumsTheRangeByDayModuleAndDoctor() throws Exception {
        Date now = new Date();
        // Two OPD bills of today for the same doctor make 500 + 300 = 800 cost, 50 discount, 750
        // net and a count of 2. With the LAB bill the totals become 1000, 50, 950 and 3 bills.
        backend.table("bills").add(bill("OPD-1", "OPD", "DOC001", now, "CONSULTATION FEE", 500, 50, 0));
        backend.table("bills").add(bill("OPD-2", "OPD", "DOC001", now, "CONSULTATION FEE", 300, 0, 0));
        backend.table("bills").add(bill("LAB-1", "LAB", "DOC001", now, "CBC", 200, 0, 0));
        // Five days back, outside the summary's default range, so the 999 appears in no total.
        backend.table("bills").add(bill("OPD-0", "OPD", "DOC001", new Date(now.getTime() - 5 * DAY), "CONSULTATION FEE", 999, 0, 0));
        HospReportActivity reports = openReports();
        tab(reports, 2);

        String html = page(reports, "LAB");
        assertTrue(html, html.contains("<td>OPD</td> \n<td>Dr. Drishya Menon</td> \n<td>800.00</td> \n<td>50.00</td> \n<td>750.00</td> \n<td>2</td>"));
        // The total row prints its bill count as a decimal, 3.0, unlike the per-row count.
        assertTrue(html, html.contains("<td>TOTAL</td> \n<td>1000.00</td> \n<td>50.00</td> \n<td>950.00</td> \n<td>3.0</td>"));
    }

    @Test
    public void eventReportShowsTheHospitalsEventsWithParticipants() throws Exception {
        // No events are seeded here; the test relies on the backend's starting data, and EVT002
        // must not appear on this hospital's report.
        HospReportActivity reports = openReports();
        tab(reports, 3);

        String html = page(reports, "EVT001");
        assertTrue(html, html.contains("<td>Free diabetes screening</td>"));
        assertTrue(html, html.contains("Participants List"));
        assertTrue(html, html.contains("<td>Lakshmi Menon</td> \n<td>PAT00002</td> \n<td>9895022222</td>"));
        assertFalse(html, html.contains("EVT002"));
    }

    /** A ledger transaction as the ledger part stores it. */
    private static JsonObject txn(int type, Date when, String category, String details, float amount) {
        // _id joins the category and the float amount, e.g. FEES with 1500 gives LFEES1500.0, so
        // two entries of one category need different amounts to stay distinct records.
        JsonObject t = new JsonObject();
        t.addProperty("_id", "L" + category + amount);
        t.addProperty("hospId", "HOSP001");
        // txType 0 counts as income and 1 as expense, as the ledger totals asserted below show.
        t.addProperty("txType", type);
        t.addProperty("txDate", Backend.format(when));
        t.addProperty("txRemarks", "");
        JsonObject item = new JsonObject();
        item.addProperty("txCategory", category);
        item.addProperty("txDetails", details);
        item.addProperty("txAmount", amount);
        JsonArray items = new JsonArray();
        items.add(item);
        // Each transaction holds exactly one line in its txn array.
        t.add("txn", items);
        return t;
    }

    @Test
    public void ledgerReportTotalsIncomeAndExpenseOfTheRange() throws Exception {
        Date now = new Date();
        // Income is 1500 + 500 = 2000, expense is 800 and net is 2000 - 800 = 1200; the 40-day-old
        // rent lies outside the range.
        backend.table("ledger").add(txn(0, now, "FEES", "OPD COLLECTION", 1500));
        backend.table("ledger").add(txn(0, now, "FEES", "OPD COLLECTION", 500));
        backend.table("ledger").add(txn(1, now, "SALARY", "NURSE", 800));
        backend.table("ledger").add(txn(1, new Date(now.getTime() - 40 * DAY), "RENT", "BUILDING", 9000));
        HospReportActivity reports = openReports();
        tab(reports, 4);

        String html = page(reports, "Total Income");
        assertTrue(html, html.contains("Total Income:2000.0<br>Total Expense:800.0<br>Net:1200.0"));
        assertTrue(html, html.contains("OPD COLLECTION"));
        assertFalse(html, html.contains("BUILDING"));
    }

    /** A slot of an OPD appointment as the OPD part stores it. */
    private static JsonObject slot(String patId, String status, boolean online, String consultType) {
        JsonObject s = new JsonObject();
        // id joins the patient id and status, so two slots in one appointment need a different
        // pair to differ.
        s.addProperty("id", "S" + patId + status);
        s.addProperty("patId", patId);
        // The patient id doubles as the name, so report rows show the id.
        s.addProperty("patName", patId);
        s.addProperty("status", status);
        s.addProperty("patientBooked", online);
        s.addProperty("consultType", consultType);
        // Only online bookings carry fees, 200 for consultation and 20 for booking; other slots
        // carry 0.
        s.addProperty("consFeesApp", online ? 200 : 0);
        s.addProperty("bookFeesApp", online ? 20 : 0);
        return s;
    }

    private static JsonObject appointment(String docId, Date day, JsonObject... slots) {
        JsonObject a = new JsonObject();
        // appoId joins the doctor id and the day's time in milliseconds.
        a.addProperty("appoId", "A" + docId + day.getTime());
        a.addProperty("docId", docId);
        a.addProperty("hospId", "HOSP001");
        a.addProperty("appoDate", Backend.format(day));
        // Year, month and day are taken in the default time zone, the same one the test's dates
        // are built in.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(day);
        a.addProperty("year", c.get(java.util.Calendar.YEAR));
        // Calendar.MONTH is zero-based, so the month stored here runs from 0 to 11.
        a.addProperty("month", c.get(java.util.Calendar.MONTH));
        a.addProperty("day", c.get(java.util.Calendar.DAY_OF_MONTH));
        JsonArray ss = new JsonArray();
        for (JsonObject s : slots) {
            ss.add(s);
        }
        a.add("slots", ss);
        return a;
    }

    @Test
    public void opdConsultStatisticsCountTodaysSlotsPerDoctor() throws Exception {
        Date now = new Date();
        // Today's appointment for one doctor has two consulted slots (one online new, one offline
        // review), one cancelled slot and one free slot; the day-old appointment below is not
        // counted.
        backend.table("appointments").add(appointment("DOC001", now, slot("PAT00001", "consulted", true, "new"),
                slot("PAT00002", "consulted", false, "review"), slot("PAT00003", "cancelled", false, "new"),
                slot("", "available", false, "")));
        backend.table("appointments").add(appointment("DOC001", new Date(now.getTime() - DAY),
                slot("PAT00001", "consulted", true, "new")));
        HospReportActivity reports = openReports();
        tab(reports, 5);

        String html = page(reports, "Dr. Drishya Menon");
        assertTrue(html, html.contains("<td> Dr. Drishya Menon</td> \n<td>1</td> \n<td>2</td> \n<td>1</td> \n<td>1</td> \n<td>0</td> \n<td>1</td> \n<td>0</td> \n<td>HOSP001</td>"));
    }

    @Test
    public void opdReportTypesComputeOnlineBookingsCrossConsultationsAndNewPatients() throws Exception {
        Date now = new Date();
        // All dated yesterday: two consulted online bookings, one cancelled online booking and a
        // consulted offline visit for PAT00003, who also saw DOC002.
        backend.table("appointments").add(appointment("DOC001", new Date(now.getTime() - DAY),
                slot("PAT00001", "consulted", true, "new"), slot("PAT00002", "consulted", true, "new"),
                slot("PAT00003", "cancelled", true, "new"), slot("PAT00003", "consulted", false, "new")));
        backend.table("appointments").add(appointment("DOC002", new Date(now.getTime() - DAY),
                slot("PAT00003", "consulted", false, "new")));
        // A patient added to the backend for the new-registration report; the seeded patients do
        // not appear there.
        backend.addPatient("HOSP001", "Anu Thomas", "9895044444", "F", new Date(0));
        HospReportActivity reports = openReports();
        tab(reports, 5);
        // The empty text only waits for the tab's first page to load before the option menu is
        // used.
        page(reports, "");

        reports.findViewById(R.id.option).performClick();
        DashboardMenuTest.pickItem("ONLINE_BOOKING_DAILY");
        String html = page(reports, "ONLINE_BOOKING_DAILY");
        // The desk sees only consulted bookings: two, 200 each.
        assertTrue(html, html.contains("<td>400.0</td> \n<td>2</td> \n<td>consulted</td>"));
        assertFalse(html, html.contains("cancelled"));

        reports.findViewById(R.id.option).performClick();
        DashboardMenuTest.pickItem("CROSS_CONSULATION");
        html = page(reports, "CROSS_CONSULATION");
        // Only PAT00003 consulted two doctors, so it alone is listed, with both doctor ids.
        assertTrue(html, html.contains("<td>PAT00003</td> \n<td>[DOC001, DOC002]</td>"));
        assertFalse(html, html.contains("<td>PAT00001</td>"));

        reports.findViewById(R.id.option).performClick();
        DashboardMenuTest.pickItem("NEW_PATIENT_REGISTRATION");
        html = page(reports, "Anu Thomas");
        assertFalse(html, html.contains("Joseph Mathew"));
    }

    /** A pharmacy sale bill as the pharmacy part stores it. */
    private static JsonObject sale(String billId, String docId, Date when, String med, String batch, float qty, float amount, float gst) {
        JsonObject s = new JsonObject();
        // _id is the bill id with an S prefix.
        s.addProperty("_id", "S" + billId);
        s.addProperty("billId", billId);
        s.addProperty("hospId", "HOSP001");
        s.addProperty("pharmacyId", "HOSP001");
        // The patient fields here are spelled PatId and PatName, unlike the bills' patId.
        s.addProperty("PatId", "PAT00001");
        s.addProperty("PatName", "Joseph Mathew");
        s.addProperty("docId", docId);
        s.addProperty("docName", docId);
        s.addProperty("purchaseDate", Backend.format(when));
        s.addProperty("reportStatus", "ACTIVE");
        JsonObject d = new JsonObject();
        d.addProperty("medicineName", med);
        d.addProperty("batchId", batch);
        d.addProperty("purchasedQty", qty);
        d.addProperty("totalAmount", amount);
        d.addProperty("gst", gst);
        // A single drug line with no discount.
        d.addProperty("discount", 0);
        JsonArray drugs = new JsonArray();
        drugs.add(d);
        s.add("drugList", drugs);
        return s;
    }

    @Test
    public void opdMedicinesReportSumsTheRangesSalesPerDoctor() throws Exception {
        Date now = new Date();
        // Two sales today of the same medicine and batch for one doctor make 10 + 5 = 15 units;
        // the nine-day-old sale is outside the range.
        backend.table("pharmaSales").add(sale("PB1", "DOC001", now, "PARACETAMOL 500", "B1", 10, 20, 12));
        backend.table("pharmaSales").add(sale("PB2", "DOC001", now, "PARACETAMOL 500", "B1", 5, 10, 12));
        backend.table("pharmaSales").add(sale("PB0", "DOC001", new Date(now.getTime() - 9 * DAY), "AMOXYCILLIN", "A1", 7, 70, 12));
        HospReportActivity reports = openReports();
        tab(reports, 6);

        String html = page(reports, "PARACETAMOL 500");
        assertTrue(html, html.contains("<td>DOC001</td> \n<td>PARACETAMOL 500</td> \n<td>15.0</td>"));
        assertFalse(html, html.contains("AMOXYCILLIN"));
    }

    /** A stock purchase as the pharmacy part stores it, one medicine line. */
    private static JsonObject purchase(String invoice, Date when, String med, String batch, float qty, float free, float rate, Date expiry) {
        // _id is the invoice number with a P prefix.
        JsonObject p = new JsonObject();
        p.addProperty("_id", "P" + invoice);
        p.addProperty("hospId", "HOSP001");
        p.addProperty("pharmacyId", "HOSP001");
        p.addProperty("purchaseInvoiceNumber", invoice);
        p.addProperty("supplierName", "KERALA PHARMA");
        p.addProperty("purchaseDate", Backend.format(when));
        p.addProperty("reportStatus", "ACTIVE");
        // Cost and payment are the paid quantity times the rate, and free units add no cost: 100
        // at 1.5 gives 150.
        p.addProperty("totalPurchaseCost", qty * rate);
        p.addProperty("totalPaymentDone", qty * rate);
        JsonObject m = new JsonObject();
        m.addProperty("medicineName", med);
        m.addProperty("batchId", batch);
        m.addProperty("expiryDate", Backend.format(expiry));
        m.addProperty("purchasePaidQuantity", qty);
        m.addProperty("purchaseFreeQuantity", free);
        m.addProperty("supplierRate", rate);
        m.addProperty("gst", 12);
        m.addProperty("manuf", "CIPLA");
        JsonArray ms = new JsonArray();
        ms.add(m);
        p.add("medicines", ms);
        return p;
    }

    @Test
    public void pharmacyReportsComputeStockAndSalesFromTheRecords() throws Exception {
        Date now = new Date();
        // All three are bought ten days back. Paracetamol is 100 paid plus 10 free at 1.5,
        // expiring in 60 days; amoxycillin expires in 700 days and cetirizine in 30.
        backend.table("pharmaPurchases").add(purchase("INV1", new Date(now.getTime() - 10 * DAY), "PARACETAMOL 500", "B1", 100, 10, 1.5f,
                new Date(now.getTime() + 60 * DAY)));
        backend.table("pharmaPurchases").add(purchase("INV2", new Date(now.getTime() - 10 * DAY), "AMOXYCILLIN", "A1", 50, 0, 4,
                new Date(now.getTime() + 700 * DAY)));
        backend.table("pharmaPurchases").add(purchase("INV3", new Date(now.getTime() - 10 * DAY), "CETIRIZINE", "C1", 20, 0, 2,
                new Date(now.getTime() + 30 * DAY)));
        // Sells 30 of batch B1 for 112, leaving 100 + 10 - 30 = 80 in stock, worth 80 * 1.5 = 120.
        backend.table("pharmaSales").add(sale("PB1", "DOC001", now, "PARACETAMOL 500", "B1", 30, 112, 12));
        HospReportActivity reports = openReports();
        // The medicine the pharmacy's sync keeps locally: the one tracked below.
        com.alvenix.admin.Pharmacy.db.PharmaDb.getInstance().updateMedicine(new com.google.gson.Gson().fromJson(
                "{medicineId: 'M1', medicineName: 'PARACETAMOL 500', manufacturer: 'CIPLA', groupName: 'Analgesic'}",
                com.alvenix.admin.Pharmacy.data.PharmacyMedicine.class));
        tab(reports, 7);

        // The first report, expiring medicines, before any report type is chosen.
        reports.findViewById(R.id.refresh).performClick();
        String html = page(reports, "CETIRIZINE");
        assertTrue(html, html.contains("<td>PARACETAMOL 500</td> \n<td>B1</td> \n<td>80.0</td> \n<td>120.00</td>"));
        // Its far-off expiry keeps amoxycillin out of the expiring list.
        assertFalse(html, html.contains("AMOXYCILLIN"));
        // A group picked in the filter keeps that group's medicines; ALL shows every one again.
        reports.findViewById(R.id.filterBy).performClick();
        PharmacyTest.pick("ANALGESIC");
        // The inner page waits for a page holding paracetamol; the outer wait repeats until that
        // page no longer holds cetirizine, for which no group is stored.
        waitFor(() -> !page(reports, "PARACETAMOL 500").contains("CETIRIZINE"));
        reports.findViewById(R.id.filterBy).performClick();
        PharmacyTest.pick("ALL");
        page(reports, "CETIRIZINE");

        reports.findViewById(R.id.option).performClick();
        DashboardMenuTest.pickItem("IT REPORT FOR SALES");
        html = page(reports, "PB1");
        // 112 with 12% GST in it: 100 taxable, 6 CGST and 6 SGST.
        assertTrue(html, html.contains("<td>0.00</td> \n<td>12.00</td> \n<td>0.00</td> \n<td>0.00</td> \n<td>0.00</td> \n"
                + "<td>100.00</td> \n<td>6.00</td> \n<td>0.00</td> \n<td>6.00</td>"));

        reports.findViewById(R.id.option).performClick();
        DashboardMenuTest.pickItem("TRACK A MEDICINE TXN SUMMARY");
        html = page(reports, "<td>B1</td>");
        // Batch B1 shows 30 sold for 112 and 80 left, while its leading columns read zero; batch
        // A1 of the other medicine is left out.
        assertTrue(html, html.contains("<td>B1</td> \n<td>0.0</td> \n<td>0.0</td> \n<td>0.00</td> \n<td>30.0</td> \n<td>112.00</td> \n<td>80.0</td>"));
        assertFalse(html, html.contains("A1"));
    }

    @Test
    public void aShownReportIsRefilteredZoomedAndPrinted() throws Exception {
        backend.table("bills").add(bill("OPD-1", "OPD", "DOC001", new Date(), "CONSULTATION FEE", 500, 50, 25, "DRESSING", 300, 0, 0));
        HospReportActivity reports = openReports();
        // Waits for the daily billing page to show the second item before filtering.
        page(reports, "DRESSING");

        ((android.widget.EditText) reports.findViewById(R.id.search)).setText("dress");
        // Reload applies the search text to the shown report; the page is then awaited until,
        // after zoom-out, its font-size rule reads 120%.
        reports.findViewById(R.id.reload).performClick();
        reports.findViewById(R.id.zoomout).performClick();
        String html = page(reports, "font-size:120%");
        // Only the dressing line is left, so the red total is its 300 - 0 + 0 = 300.
        assertTrue(html, html.contains("<font color=\"red\">300.00</font>"));
        assertFalse(html, html.contains("CONSULTATION FEE"));

        reports.findViewById(R.id.print).performClick();
        // Print hands exactly the shown page to the printer, once.
        assertEquals(1, Printed.pages.size());
        assertEquals(html, Printed.pages.get(0));
    }

    @Test
    public void aPatientsStoredMedicalReportIsShownAndPrinted() throws Exception {
        HospReportActivity reports = openReports();
        // The stored patient report is written straight into the local patient database, which tab
        // 8 lists.
        com.alvenix.admin.medicalreport.PatMedicalReport mr = new com.alvenix.admin.medicalreport.PatMedicalReport();
        mr.setPatId("PAT00001");
        mr.setTitle("Fitness certificate");
        mr.setReport("<html><body>Fit to resume work</body></html>");
        com.alvenix.admin.engine.db.PatientDb.getInstance().addPATMR_Report(mr);
        tab(reports, 8);

        android.widget.ListView list = reports.findViewById(R.id.labPatList);
        // Waits until the list holds just the one stored report.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertOnScreen(reports.getWindow().getDecorView(), R.id.labPatList);
        // Clicks the adapter's view of row 0; the title is then shown upper-cased, and the details
        // view gets the stored HTML unchanged.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FITNESS CERTIFICATE", ((android.widget.TextView) reports.findViewById(R.id.title)).getText().toString());
        WebView details = reports.findViewById(R.id.details);
        assertEquals(mr.getReport(), shadowOf(details).getLastLoadDataWithBaseURL().data);

        reports.findViewById(R.id.print).performClick();
        assertEquals(mr.getReport(), Printed.pages.get(0));
    }

    /** What the billing and ledger screens store (Billing's bills and ledger tables) is what these reports read. */
    @Test
    public void aBillPaidAndALedgerEntryAddedOnTheirScreensShowInTheReports() throws Exception {
        // Pays an IPD bill for the admitted patient through the billing screen helpers; its items
        // include nebulization at 400 and room rent at 3000.
        HospBillingActivity billing = BillingTest.openBilling();
        BillingTest.admit();
        BillingTest.pay(billing, BillingTest.addAllToBill(billing, BillingTest.pickPatient(billing, "IPD_PAYMENT", "JOSEPH MATHEW")));

        // Opens the ledger as admin on its third tab, the add-transaction form.
        View add = LedgerTest.tab(LedgerTest.openLedger("admin", "admin123"), 2, R.id.addTxnListContainer);
        ((RadioGroup) add.findViewById(R.id.txnType)).check(R.id.expense);
        // Adds one transaction line to fill in.
        add.findViewById(R.id.add).performClick();
        ListView lines = add.findViewById(R.id.ledgerlist);
        waitFor(() -> lines.getChildCount() == 1);
        // Each pair is a button and a flag. Flag 0 searches salary in the category picker and flag
        // 1 searches staff in the details picker, and either way search result position 1 is
        // tapped.
        for (int[] pick : new int[][]{{R.id.txCategoryButton, 0}, {R.id.txDetails, 1}}) {
            lines.getChildAt(0).findViewById(pick[0]).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.searchitem)).setText(pick[1] == 0 ? "salary" : "staff");
            ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.searchlst)).performItemClick(null, 1, 1);
        }
        EditText amount = lines.getChildAt(0).findViewById(R.id.txAmount);
        amount.requestFocus();
        amount.setText("800");
        add.findViewById(R.id.save).performClick();
        // Waits for the saved entry to reach the backend's ledger table.
        waitFor(() -> backend.table("ledger").size() == 1);

        HospReportActivity reports = openReports();
        // The report reads the bill the billing screen stored on the backend.
        String html = page(reports, "NEBULIZATION");
        assertTrue(html, html.contains("<td>NEBULIZATION</td><td>400.00</td>") && html.contains("<td>ROOM RENT</td><td>3000.00</td>"));
        tab(reports, 4);
        html = page(reports, "STAFF SALARY");
        // Only the 800 expense exists, so income is 0 and net is 0 - 800 = -800.
        assertTrue(html, html.contains("Total Income:0.0<br>Total Expense:800.0<br>Net:-800.0"));
    }

    @Test
    public void dailyLedgerTrendIsRefusedBeyondNinetyFiveDays() throws Exception {
        HospReportActivity reports = openReports();
        tab(reports, 4);
        page(reports, "");
        // Counts the summary requests already sent for the tab's first page, so it can show that
        // no new one follows.
        int asked = backend.requests("pharmaSummaryReports/").size();

        reports.findViewById(R.id.from).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.Calendar c = java.util.Calendar.getInstance();
        // A from date 100 days back, past the 95-day limit for the daily option.
        c.add(java.util.Calendar.DATE, -100);
        picker.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        press(picker, android.content.DialogInterface.BUTTON_POSITIVE);
        ((android.widget.RadioButton) reports.findViewById(R.id.daily)).setChecked(true);
        reports.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        android.app.Dialog alert = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Maximum duration possible is 3months. Choose monthly option to view more",
                ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The refused range sends no request.
        assertEquals(asked, backend.requests("pharmaSummaryReports/").size());
    }
}
