/*
 * Tests drive the hospital pharmacy activity under Robolectric and check both the server tables
 * held in `backend` and the app's local PharmaDb. open() registers a local broadcast receiver that
 * counts successful sync-finished events, opens the activity, and then lets runSyncs execute the
 * queued PharmaSyncService intents on the test thread until four runs have ended and suppliers are
 * stored. The other helpers select tabs, wait for a container's fragment to become visible, type
 * into fields, build list rows, and answer the dialog shown last. Tests often call runSyncs again
 * after a server change so that the local tables catch up before they are checked.
 */
package com.alvenix.admin;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.alvenix.admin.Pharmacy.HospPharmacyActivity;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.engine.sync.PharmaSyncService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
    static HospPharmacyActivity open() throws Exception {
        // The finish counter that the receiver below raises and the wait condition in runSyncs
        // reads.
        java.util.concurrent.atomic.AtomicInteger ended = new java.util.concurrent.atomic.AtomicInteger();
        android.support.v4.content.LocalBroadcastManager broadcasts =
                android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Unregisters the receiver from an earlier open, so only the newest counter listens to the
        // finish events.
        if (lastRun != null) {
            broadcasts.unregisterReceiver(lastRun);
        }
        lastRun = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // A finish event counts only when its "result" extra is true; a failed run leaves
                // the counter where it was.
                if (intent.getBooleanExtra("result", false)) {
                    ended.incrementAndGet();
                }
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter();
        // The wait below needs four successful finish events in total across these four actions.
        filter.addAction(PharmaSyncService.PHARMA_SALES_DATA_SYNC_FINISHED_EVENT);
        filter.addAction(PharmaSyncService.PHARMA_STOCK_DATA_SYNC_FINISHED_EVENT);
        filter.addAction(PharmaSyncService.PHARMA_MEDICINE_DATA_SYNC_FINISHED_EVENT);
        filter.addAction(PharmaSyncService.PHARMA_AVAILABLE_STOCK_DATA_SYNC_FINISHED_EVENT);
        broadcasts.registerReceiver(lastRun, filter);
        HospPharmacyActivity act = openFromDashboard("admin", "admin123", R.id.btn_pharmacy, HospPharmacyActivity.class);
        // The wait also requires a nonempty supplier list because suppliers are written after
        // their reply is handed on, so a finish count of four alone can come before they are
        // stored.
        runSyncs(() -> ended.get() == 4 && PharmaDb.getInstance().getPharmaSupplierList("", true).size() > 0);
        return act;
    }

    /** Counts the sync runs that ended (their last page written) since the pharmacy was last opened. */
    private static android.content.BroadcastReceiver lastRun;

    /**
     * Runs the started PharmaSyncService intents one after another, as the system does, until none is
     * left and the condition holds; other services' intents are dropped.
     */
    static void runSyncs(Callable<Boolean> done) throws Exception {
        // The deadline is 20 seconds, written in nanoseconds as 20 × 10^9.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            // getNextStartedService removes the intent from the shadow's queue, so each started
            // intent is handled once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                // Idling the main looper delivers pending broadcasts and callbacks, which can
                // raise the counter or start further services.
                shadowOf(getMainLooper()).idle();
                // Returning takes three things: the condition holds, the queue is empty, and the
                // queue is still empty after a 50 ms pause and another idle. The pause catches a
                // service that a background thread starts just after the condition becomes true.
                if (done.call() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
                    Thread.sleep(50);
                    shadowOf(getMainLooper()).idle();
                    if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
                        return;
                    }
                }
                // The timeout is checked on each pass that finds the queue empty, so a condition
                // that never holds fails with "syncs timed out".
                assertTrue("syncs timed out", System.nanoTime() < end);
                Thread.sleep(10);
                continue;
            }
            // The intent is already taken from the queue, so skipping it here drops intents aimed
            // at other services.
            if (!next.getComponent().getClassName().equals(PharmaSyncService.class.getName())) {
                continue;
            }
            // One sync intent is handled per pass, in the order the intents were started.
            runService(next);
        }
    }

    /**
     * Idling after select() lets the tab listener's fragment changes run before the caller looks
     * for views.
     */
    static void tab(HospPharmacyActivity act, int position) {
        ((TabLayout) act.findViewById(R.id.maintabs)).getTabAt(position).select();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The cast to T is unchecked: the caller chooses T, and a wrong choice shows up as a
     * ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(HospPharmacyActivity act, int containerId) throws Exception {
        // Waits for visibility first, since a container can still hold a fragment while it is
        // hidden.
        waitFor(() -> act.findViewById(containerId).getVisibility() == View.VISIBLE);
        return (T) act.getSupportFragmentManager().findFragmentById(containerId);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A row of a list, as the list draws it. */
    static View row(ListView list, int position) {
        // Passing a null convertView builds a new row that is not attached to the list, so clicks
        // on its children reach only listeners the adapter sets in getView.
        return list.getAdapter().getView(position, null, list);
    }

    /** The position of the row of a list whose title shows the text. */
    static int indexOf(ListView list, String title) {
        // Builds each row in turn and returns the first whose title contains the text; an empty
        // title therefore matches row 0.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.widget.TextView) row(list, i).findViewById(R.id.title)).getText().toString().contains(title)) {
                return i;
            }
        }
        // Throwing an AssertionError fails the calling test when no title matches.
        throw new AssertionError("no row " + title);
    }

    static View rowWith(ListView list, String title) {
        return row(list, indexOf(list, title));
    }

    /** Types into the input dialog shown last and presses OK. */
    static void input(String text) {
        // Assumes the latest dialog is the app's text-input dialog with R.id.dialogInput.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialogInput)).setText(text);
        press(d, android.content.DialogInterface.BUTTON_POSITIVE);
    }

    static void confirm() {
        press(ShadowDialog.getLatestDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the entry of the search dialog shown last whose text holds the words. */
    static void pick(String words) {
        // The search dialog's items are SpinnerData; the first item whose name contains the words
        // is clicked.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.searchlst);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.alvenix.admin.engine.util.SearchDialog.SpinnerData) list.getAdapter().getItem(i)).getName().contains(words)) {
                // The click passes a null view, with the position doubling as the id, then idles
                // so the selection's callbacks run.
                list.performItemClick(null, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + words);
    }

    /** Sets the date picker dialog shown last and presses OK. */
    static void pickDate(int year, int month, int day) {
        // DatePickerDialog months are zero-based, so pickDate(2029, 2, 1) sets 1 March 2029.
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        press(d, android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Pieces of a medicine's batch in the app's available stock. */
    static float available(String medicine, String batchId) {
        // Adds aqty over the medicine's available-stock entries whose batch id matches exactly,
        // case included. For example, two PCM01 entries of 60 and 40 would give 100.
        float pieces = 0;
        for (com.alvenix.admin.Pharmacy.data.PharmaAvailableStock a : PharmaDb.getInstance().getPharmaAvailable(medicine, 10, true)) {
            pieces += a.getBatchId().equals(batchId) ? a.getAqty() : 0;
        }
        return pieces;
    }

    static JsonObject serverStock(String id) {
        // Finds a stock record in the server's pharmaStock table by _id; modifyInvoiceQuantities
        // edits the returned object to change the server's count.
        for (JsonObject o : backend.table("pharmaStock")) {
            if (o.get("_id").getAsString().equals(id)) {
                return o;
            }
        }
        throw new AssertionError(id);
    }

    /** The stock invoice INV-1001 opened from the invoice list. */
    static View openInvoice(HospPharmacyActivity act) throws Exception {
        // Tab 6 is the invoice list. indexOf with an empty title picks the first row, the seeded
        // invoice INV-1001.
        tab(act, 6);
        ListView invoices = shown(act, R.id.stockListContainer).getView().findViewById(R.id.stocklist);
        invoices.performItemClick(null, indexOf(invoices, ""), 0);
        shadowOf(getMainLooper()).idle();
        return shown(act, R.id.stockDetailsContainer).getView();
    }

    /**
     * Returns, in request order, the given query parameter of each request to the path, with null
     * where a request lacks it.
     */
    static List<String> queries(String path, String key) {
        List<String> out = new ArrayList<>();
        for (JsonObject r : backend.requests(path)) {
            out.add(r.getAsJsonObject("query").has(key) ? r.getAsJsonObject("query").get(key).getAsString() : null);
        }
        return out;
    }

    @Test
    public void openingDownloadsAllPharmacyData() throws Exception {
        // Adds 310 medicines to the server; with the one medicine already there, the local list
        // should reach 311.
        for (int i = 0; i < 310; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("_id", String.format("MEDX%04d", i));
            m.addProperty("hospId", "HOSP001");
            m.addProperty("medicineName", String.format("SYRUP %04d", i));
            m.addProperty("packSize", 1);
            m.addProperty("lastUpdated", "2026-01-03T09:00:00.000Z");
            backend.table("pharmaMedicines").add(m);
        }
        // Seeds a patient sale so that the sales sync has one record to bring down.
        PharmacySaleTest.sale("PS00001", "S99990001", "PAT00001", "Mary Kurian", new java.util.Date(), 20);
        HospPharmacyActivity act = open();
        // The open() wait covers only the finish count and the suppliers, so this waits for every
        // table the first syncs fill.
        runSyncs(() -> PharmaDb.getInstance().getPharmaMedicineList("", 1000).size() == 311
                && PharmaDb.getInstance().getPharmaPatPurList("").size() == 1
                && PharmaDb.getInstance().getPharmaAvailable("PARACETAMOL 500", 10, true).size() == 1
                && PharmaDb.getInstance().getPharmaStockList(null, null, null, null, true, true).size() == 1);

        // The medicine sync paged twice, at skip 0 and skip 300, so 310 added records needed a
        // second page.
        assertEquals(java.util.Arrays.asList("0", "300"), queries("pharmaGetMedicine/", "skip"));
        // The first stock request asks only for OPEN invoices.
        assertEquals("OPEN", queries("pharmaGetStock/", "status").get(0));
        assertEquals(1, PharmaDb.getInstance().getPharmaStockList(null, null, null, null, true, true).size());
        // The seeded batch holds 100 pieces.
        assertEquals(100f, PharmaDb.getInstance().getPharmaAvailable("PARACETAMOL 500", 10, true).get(0).getAqty(), 0);
        // No dialog is left open once the first syncs are done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The suppliers are written after their reply is handed on, so the list is opened again.
        tab(act, 0);
        ListView suppliers = shown(act, R.id.supplierListContainer).getView().findViewById(R.id.stocklist);
        assertEquals(1, suppliers.getAdapter().getCount());
        assertOnScreen(shown(act, R.id.supplierListContainer).getView(), R.id.stocklist);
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
        // A successful save switches back to tab 0, the supplier list.
        waitFor(() -> ((TabLayout) act.findViewById(R.id.maintabs)).getSelectedTabPosition() == 0);
        // Index 1 is the new supplier after the seeded one. The server stores the gstn field under
        // the key "GSTN".
        JsonObject added = backend.table("pharmaSuppliers").get(1);
        assertEquals("32BBBCM5678K1Z2", added.get("GSTN").getAsString());

        ListView list = shown(act, R.id.supplierListContainer).getView().findViewById(R.id.stocklist);
        // The search box sits in the list's parent view; the search runs only when the image is
        // clicked.
        type((View) list.getParent(), R.id.patSearch, "MEDIPLUS");
        ((View) list.getParent()).findViewById(R.id.imgSearch).performClick();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        View details = shown(act, R.id.supplierDetailsContainer).getView();
        details.findViewById(R.id.edit).performClick();
        type(details, R.id.contactPerson, "Anil");
        details.findViewById(R.id.save).performClick();
        // Accepts the dialog that comes up after save.
        press(ShadowDialog.getLatestDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Anil".equals(backend.table("pharmaSuppliers").get(1).get("contactPerson").getAsString()));
        // Editing the contact person left the name as it was.
        assertEquals("MEDIPLUS AGENCIES", backend.table("pharmaSuppliers").get(1).get("name").getAsString());

        // The list fragment's view is rebuilt after the save, so the test waits for it and then
        // looks up the ListView again.
        waitFor(() -> act.getSupportFragmentManager().findFragmentById(R.id.supplierListContainer).getView() != null);
        ListView fresh = shown(act, R.id.supplierListContainer).getView().findViewById(R.id.stocklist);
        rowWith(fresh, "MEDIPLUS").findViewById(R.id.delete).performClick();
        press(ShadowDialog.getLatestDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.table("pharmaSuppliers").size() == 1);
        // The delete reaches both the server and the local table, leaving only the seeded
        // supplier.
        waitFor(() -> PharmaDb.getInstance().getPharmaSupplierList("", true).size() == 1);
    }

    @Test
    public void addModifyRenameAndDeleteMedicine() throws Exception {
        HospPharmacyActivity act = open();
        tab(act, 3);
        View form = shown(act, R.id.addMedicineContainer).getView();
        type(form, R.id.medicine, "AMOXYCILLIN 250");
        type(form, R.id.cgst, "6");
        type(form, R.id.sgst, "6");
        type(form, R.id.igst, "0");
        form.findViewById(R.id.save).performClick();
        // The cess field is still empty, so save stops at this toast. The leading space is part of
        // the app's text.
        assertEquals(" Enter Tax details", ShadowToast.getTextOfLatestToast());
        type(form, R.id.cess, "0");
        form.findViewById(R.id.save).performClick();
        assertEquals(" Enter Packsize", ShadowToast.getTextOfLatestToast());
        // Failed validation sends no add request to the server.
        assertEquals(0, backend.requests("pharmaAddMedicine/").size());
        type(form, R.id.packsize, "10");
        type(form, R.id.mrp, "45");
        form.findViewById(R.id.save).performClick();
        // A successful save switches to tab 2, the medicine list.
        waitFor(() -> ((TabLayout) act.findViewById(R.id.maintabs)).getSelectedTabPosition() == 2);
        JsonObject added = backend.table("pharmaMedicines").get(1);
        // The stored gst of 12 is the 6 CGST plus the 6 SGST typed, with IGST and cess at 0.
        assertEquals(12f, added.get("gst").getAsFloat(), 0);

        View list = shown(act, R.id.medicineListContainer).getView();
        // Here typing alone filters the list, with no search click.
        type(list, R.id.patSearch, "AMOXY");
        ListView rows = list.findViewById(R.id.stocklist);
        assertEquals(1, rows.getAdapter().getCount());
        assertOnScreen(list, R.id.stocklist);
        rows.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        View details = shown(act, R.id.medicineDetailsContainer).getView();
        // Waits for the stock pane as well as the details pane before editing.
        shown(act, R.id.medicineStockContainer);
        details.findViewById(R.id.edit).performClick();
        type(details, R.id.rack, "B2");
        details.findViewById(R.id.save).performClick();
        confirm();
        waitFor(() -> "B2".equals(backend.table("pharmaMedicines").get(1).get("rack").getAsString()));

        // Runs every sync the modification started, with no extra condition.
        runSyncs(() -> true);
        rows = shown(act, R.id.medicineListContainer).getView().findViewById(R.id.stocklist);
        rows.performItemClick(null, indexOf(rows, "AMOXYCILLIN"), 0);
        shadowOf(getMainLooper()).idle();
        shown(act, R.id.medicineDetailsContainer).getView().findViewById(R.id.modifyname).performClick();
        // The name is typed in lower case but stored as AMOXYCILLIN 500; only one AMOXYCILLIN
        // entry remains, so the rename replaces the old entry rather than adding a new one.
        input("amoxycillin 500");
        runSyncs(() -> !PharmaDb.getInstance().getPharmaMedicineList("AMOXYCILLIN 500", 10).isEmpty());
        assertEquals(1, PharmaDb.getInstance().getPharmaMedicineList("AMOXYCILLIN", 10).size());

        // The list is looked up again, since the syncs may have rebuilt its fragment.
        rows = shown(act, R.id.medicineListContainer).getView().findViewById(R.id.stocklist);
        rowWith(rows, "AMOXYCILLIN 500").findViewById(R.id.delete).performClick();
        confirm();
        waitFor(() -> backend.table("pharmaMedicines").size() == 1);
        waitFor(() -> PharmaDb.getInstance().getPharmaMedicineList("AMOXYCILLIN", 10).isEmpty());
    }

    /** A new batch through the batch dialog, then an invoice of 5 packs of 10 of it: 50 pieces more in stock. */
    @Test
    public void stockPurchaseWithNewBatchRaisesAvailableStock() throws Exception {
        HospPharmacyActivity act = open();
        tab(act, 4);
        View form = shown(act, R.id.addStockContainer).getView();
        ListView rows = form.findViewById(R.id.pharmaStockMedlist);
        // Adds an empty medicine row to the purchase form.
        form.findViewById(R.id.add).performClick();
        row(rows, 0).findViewById(R.id.medicineNameButton).performClick();
        pick("PARACETAMOL 500");
        row(rows, 0).findViewById(R.id.batchId).performClick();
        // This entry of the batch list opens the new-batch dialog instead of choosing a batch.
        pick("{ADD NEW BATCHID}");
        android.app.Dialog batch = ShadowDialog.getLatestDialog();
        // The batch fields are reached through the dialog's root view.
        type(batch.findViewById(R.id.batchId).getRootView(), R.id.batchId, "pcm02");
        type(batch.findViewById(R.id.batchId).getRootView(), R.id.packsize, "10");
        type(batch.findViewById(R.id.batchId).getRootView(), R.id.mrp, "22");
        type(batch.findViewById(R.id.batchId).getRootView(), R.id.sr, "13");
        batch.findViewById(R.id.expd).performClick();
        pickDate(2029, 2, 1);
        press(batch, android.content.DialogInterface.BUTTON_POSITIVE);
        // Waits until the new batch is stored locally as the medicine's second stock entry.
        waitFor(() -> PharmaDb.getInstance().getPharmaMedicine("PARACETAMOL 500") != null
                && PharmaDb.getInstance().getPharmaMedicine("PARACETAMOL 500").getStocks().size() == 2);

        row(rows, 0).findViewById(R.id.batchId).performClick();
        // The batch typed as pcm02 is offered upper-cased as PCM02.
        pick("BatchID:PCM02");
        row(rows, 0).findViewById(R.id.qty).performClick();
        // The quantity is in packs: 5.
        input("5");
        form.findViewById(R.id.supplierNameButton).performClick();
        pick("KERALA PHARMA");
        type(form, R.id.payment, "700");
        type(form, R.id.invoice, "INV-2002");
        form.findViewById(R.id.save).performClick();
        // The new invoice is stored on the server after the seeded one.
        waitFor(() -> backend.table("pharmaPurchases").size() == 2);
        JsonObject invoice = backend.table("pharmaPurchases").get(1);
        assertEquals("PCM02", invoice.getAsJsonArray("medicines").get(0).getAsJsonObject().get("batchId").getAsString());

        runSyncs(() -> PharmaDb.getInstance().getPharmaAvailable("PARACETAMOL 500", 10, true).size() == 2);
        // 5 packs of 10 pieces each make 50 pieces under PCM02.
        assertEquals(50f, available("PARACETAMOL 500", "PCM02"), 0);
        ListView invoices = shown(act, R.id.stockListContainer).getView().findViewById(R.id.stocklist);
        // The list shows the seeded invoice and the new one.
        assertEquals(2, invoices.getAdapter().getCount());
        assertOnScreen(shown(act, R.id.stockListContainer).getView(), R.id.stocklist);
    }

    @Test
    public void returnFromPatientAddsToStock() throws Exception {
        HospPharmacyActivity act = open();
        // Tab 5 is the return form.
        tab(act, 5);
        View form = shown(act, R.id.returnStockContainer).getView();
        ListView rows = form.findViewById(R.id.pharmaStockMedlist);
        form.findViewById(R.id.add).performClick();
        row(rows, 0).findViewById(R.id.medicineNameButton).performClick();
        pick("PARACETAMOL 500");
        row(rows, 0).findViewById(R.id.qty).performClick();
        input("4");
        assertOnScreen(form, R.id.remarks, R.id.totalBill);
        form.findViewById(R.id.save).performClick();
        waitFor(() -> backend.table("pharmaPurchases").size() == 2);
        JsonObject back = backend.table("pharmaPurchases").get(1);
        // A return is stored as a purchase of type RETURN, with FROM_PATIENT in the supplier
        // field.
        assertEquals("RETURN", back.get("purchaseType").getAsString());
        assertEquals("FROM_PATIENT", back.get("supplierName").getAsString());
        // The 4 entered are added as pieces: 100 + 4 = 104 on the server.
        assertEquals(104f, serverStock("AV00001").get("aqty").getAsFloat(), 0);
        // The local count reaches 104 only after a sync.
        runSyncs(() -> available("PARACETAMOL 500", "PCM01") == 104);
    }

    @Test
    public void invoicePaymentStatusAndPrint() throws Exception {
        HospPharmacyActivity act = open();
        View invoice = openInvoice(act);
        invoice.findViewById(R.id.print).performClick();
        // Waits until one printed page has been captured, then checks that it carries the invoice
        // number.
        waitFor(() -> Printed.pages.size() == 1);
        assertTrue(Printed.pages.get(0).contains("INVOICE:INV-1001"));

        type(invoice, R.id.newpayment, "100");
        ((android.widget.Spinner) invoice.findViewById(R.id.status)).setSelection(1);
        invoice.findViewById(R.id.save).performClick();
        waitFor(() -> "CLOSED".equals(backend.table("pharmaPurchases").get(0).get("status").getAsString()));
        JsonObject stored = backend.table("pharmaPurchases").get(0);
        // The 100 typed here is the second of two payments, so a total of 234.4 means 134.4 had
        // been paid before.
        assertEquals(234.4f, stored.get("totalPaymentDone").getAsFloat(), 0.01);
        assertEquals(2, stored.getAsJsonArray("paymentList").size());
        waitFor(() -> act.getSupportFragmentManager().findFragmentById(R.id.stockListContainer).getView() != null);
        ListView open = shown(act, R.id.stockListContainer).getView().findViewById(R.id.stocklist);
        // A closed invoice leaves the list, which holds only open invoices.
        assertEquals(0, open.getAdapter().getCount());
    }

    /** Fewer packs on an invoice take their pieces out of stock; pieces already sold elsewhere refuse it (9501). */
    @Test
    public void modifyInvoiceQuantities() throws Exception {
        HospPharmacyActivity act = open();
        openInvoice(act).findViewById(R.id.edit).performClick();
        shadowOf(getMainLooper()).idle();
        View form = shown(act, R.id.modifyStockContainer).getView();
        row(form.findViewById(R.id.pharmaStockMedlist), 0).findViewById(R.id.qty).performClick();
        // Cuts the invoice from its packs to 6 packs.
        input("6");
        form.findViewById(R.id.save).performClick();
        confirm();
        // The server's 100 pieces drop to 60, the 6 packs of 10 now on the invoice.
        waitFor(() -> serverStock("AV00001").get("aqty").getAsFloat() == 60);
        assertEquals(6, backend.table("pharmaPurchases").get(0).getAsJsonArray("medicines").get(0).getAsJsonObject()
                .get("purchasePaidQuantity").getAsInt());
        runSyncs(() -> available("PARACETAMOL 500", "PCM01") == 60);

        // Sets the server count to 5, as if other sales had taken the rest.
        serverStock("AV00001").addProperty("aqty", 5);
        openInvoice(act).findViewById(R.id.edit).performClick();
        shadowOf(getMainLooper()).idle();
        form = shown(act, R.id.modifyStockContainer).getView();
        row(form.findViewById(R.id.pharmaStockMedlist), 0).findViewById(R.id.qty).performClick();
        // Going from 6 packs to 2 would take out 40 pieces when only 5 remain, so the server
        // refuses.
        input("2");
        form.findViewById(R.id.save).performClick();
        confirm();
        // Waits for the error dialog whose message contains "Mismatch".
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)) != null
                && ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Mismatch"));
        // After the refusal, neither the invoice nor the stock count has changed.
        assertEquals(6, backend.table("pharmaPurchases").get(0).getAsJsonArray("medicines").get(0).getAsJsonObject()
                .get("purchasePaidQuantity").getAsInt());
        assertEquals(5f, serverStock("AV00001").get("aqty").getAsFloat(), 0);
    }

    @Test
    public void correctBatchData() throws Exception {
        // The same batch bought again as loose pieces, priced a piece.
        JsonObject loose = backend.table("pharmaPurchases").get(0).deepCopy();
        loose.addProperty("_id", "STK00002");
        JsonObject piece = loose.getAsJsonArray("medicines").get(0).getAsJsonObject();
        piece.addProperty("_id", "STK00002-1");
        piece.addProperty("packSize", 1);
        piece.addProperty("MRP", 2);
        piece.addProperty("supplierRate", 1.2);
        backend.table("pharmaPurchases").add(loose);
        HospPharmacyActivity act = open();
        // Tab 7 is the batch correction form.
        tab(act, 7);
        View form = shown(act, R.id.batchIdContainer).getView();
        form.findViewById(R.id.medName).performClick();
        pick("PARACETAMOL 500");
        form.findViewById(R.id.batchId).performClick();
        pick("PCM01");
        type(form, R.id.newbatchId, "PCM01A");
        // The new MRP of 24 and rate of 14 are entered per pack.
        type(form, R.id.newMRP, "24");
        type(form, R.id.newSR, "14");
        form.findViewById(R.id.newexpd).performClick();
        // Month 5 is June, so the new expiry is 30 June 2029.
        pickDate(2029, 5, 30);
        form.findViewById(R.id.save).performClick();
        waitFor(() -> "PCM01A".equals(serverStock("AV00001").get("batchId").getAsString()));
        // The server stores a price per piece: 24 over a pack of 10 gives 2.4.
        assertEquals(2.4f, serverStock("AV00001").get("MRP").getAsFloat(), 0.001);
        assertEquals("PCM01A", backend.table("pharmaPurchases").get(0).getAsJsonArray("medicines").get(0)
                .getAsJsonObject().get("batchId").getAsString());
        // The loose-piece line takes the new batch id and per-piece prices: 24/10 = 2.4 and 14/10
        // = 1.4.
        assertEquals("PCM01A 2.4 1.4", piece.get("batchId").getAsString() + " " + piece.get("MRP").getAsFloat()
                + " " + piece.get("supplierRate").getAsFloat());
        // Waits for the rename to come down: the medicine's first stock entry reads PCM01A, with
        // its 100 pieces under that id.
        runSyncs(() -> {
            com.alvenix.admin.Pharmacy.data.PharmacyMedicine m = PharmaDb.getInstance().getPharmaMedicine("PARACETAMOL 500");
            return m != null && "PCM01A".equals(m.getStocks().get(0).getBatchId()) && available("PARACETAMOL 500", "PCM01A") == 100;
        });
        // Locally, the supplier rate is kept per pack, at 14.
        assertEquals(14f, PharmaDb.getInstance().getPharmaMedicine("PARACETAMOL 500").getStocks().get(0).getSupplierRate(), 0);
    }

    @Test
    public void medicineShowsItsStockEntries() throws Exception {
        HospPharmacyActivity act = open();
        // Tab 2 is the medicine list; clicking a medicine fills the stock pane's WebView.
        tab(act, 2);
        ListView rows = shown(act, R.id.medicineListContainer).getView().findViewById(R.id.stocklist);
        rows.performItemClick(null, indexOf(rows, "PARACETAMOL"), 0);
        shadowOf(getMainLooper()).idle();
        WebView entries = shown(act, R.id.medicineStockContainer).getView().findViewById(R.id.details);
        // The stock entries are drawn as HTML loaded into the WebView, which is read back through
        // its shadow.
        String html = shadowOf(entries).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("INV-1001") && html.contains("PCM01"));
    }
}
