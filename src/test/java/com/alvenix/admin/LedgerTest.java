/*
 * Robolectric tests that drive the hospital ledger screen against the fake backend. Each test
 * seeds the backend's "ledger" table with rows built by txn and opens the ledger from the
 * dashboard through openLedger. It then switches tabs and taps views, and checks the HTML last
 * loaded into a WebView, list rows, printed pages, and the requests and rows the backend holds.
 * Seeding has to come before openLedger, because openLedger reads the table size once and waits
 * for exactly that many stored transactions. Rows added later are only picked up by an explicit
 * refresh, as the menu test shows.
 */
package com.alvenix.admin;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvenix.admin.Ledger.HospLedgerActivity;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.db.PatientDb;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import backend.Backend;

import static com.alvenix.admin.BillingTest.input;
import static com.alvenix.admin.BillingTest.rows;
import static com.alvenix.admin.BillingTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ledger, opened from the dashboard: sync, summary, list, detail, add, modify and its menu. */
public class LedgerTest extends AppTest {

    /** A ledger transaction of HOSP001 as the server stores it, one line, dated days ago. */
    static JsonObject txn(String id, int type, int daysAgo, String category, String details, float amount) {
        // Only one line object is built. Callers that need more lines append to the returned "txn"
        // array, as linesAreCopiedFromAnEarlierTransaction does.
        JsonObject line = new JsonObject();
        line.addProperty("txCategory", category);
        line.addProperty("txDetails", details);
        line.addProperty("txAmount", amount);
        JsonArray lines = new JsonArray();
        lines.add(line);
        JsonObject t = new JsonObject();
        t.addProperty("_id", id);
        t.addProperty("hospId", "HOSP001");
        t.addProperty("txType", type);
        // The date is now minus daysAgo times BillingTest.DAY. A daysAgo of 0 dates the row at the
        // current instant, which the summary counts as today. A daysAgo of 1 falls outside it, as
        // the first test checks with the salary row.
        t.addProperty("txDate", Backend.format(new Date(System.currentTimeMillis() - daysAgo * BillingTest.DAY)));
        t.addProperty("txRemarks", "");
        t.add("txn", lines);
        // lastUpdated is the moment the object is built, independent of txDate.
        t.addProperty("lastUpdated", Backend.format(new Date()));
        return t;
    }

    private static int stored() {
        // The empty search text, null dates and -1 bounds are used here as a count of all stored
        // transactions. openLedger and the menu test compare this count with the backend table
        // size.
        return LedgerDb.getInstance().getLedgerTxnListByDate("", null, null, -1, -1).size();
    }

    /**
     * Opens the ledger and waits for its first sync to be stored and handled (the sync time is saved
     * in the same reply that then shows the summary again).
     */
    static HospLedgerActivity openLedger(String user, String password) throws Exception {
        HospLedgerActivity ledger = openFromDashboard(user, password, R.id.btn_hospLedger, HospLedgerActivity.class);
        // Read once before waiting, so rows added to the backend after this point are not waited
        // for.
        int expected = backend.table("ledger").size();
        // The stored count alone is not enough. The sync time is saved in the same reply that
        // redraws the summary, so waiting for it too keeps a test from reading a summary the sync
        // is about to replace.
        waitFor(() -> stored() == expected && LocalStorage.getInstance().getSyncTime() != null
                && LocalStorage.getInstance().getSyncTime().getLastSyncLedgerTxn() != null);
        return ledger;
    }

    private static String page(View screen) {
        // Robolectric's WebView shadow records the data of the last loadDataWithBaseURL call. That
        // recorded HTML is what each assertion and the print check compare.
        return shadowOf((WebView) screen.findViewById(R.id.details)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Selecting the tab alone proves nothing. shown then confirms that the given container became
     * the visible screen before it is returned.
     */
    static View tab(HospLedgerActivity ledger, int tab, int container) throws Exception {
        ((TabLayout) ledger.findViewById(R.id.maintabs)).getTabAt(tab).select();
        return shown(ledger, container);
    }

    private static ListView dialogList() {
        // The search list of whichever dialog opened last; callers must have just opened the
        // dialog they mean.
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.searchlst);
    }

    @Test
    public void openingSyncsTransactionsAndCategoriesAndSummarisesToday() throws Exception {
        // Type 0 rows are income and type 1 rows are expense. This matches the add test, where
        // checking the expense radio saves txType 1.
        backend.table("ledger").add(txn("LTX90001", 0, 0, "CONSULTATION", "VISITING DOCTOR", 1200.4f));
        backend.table("ledger").add(txn("LTX90002", 1, 0, "ELECTRICITY", "MONTHLY BILL", 450.6f));
        backend.table("ledger").add(txn("LTX90003", 1, 1, "SALARY", "STAFF SALARY", 999f));
        HospLedgerActivity ledger = openLedger("admin", "admin123");
        // Categories and sub-categories arrive in their own sync. Waiting for three of each keeps
        // the later assertions from racing it.
        waitFor(() -> PatientDb.getInstance().getAllCommonData("ET_CATEGORY").size() == 3
                && PatientDb.getInstance().getAllCommonData("ET_SUBCATEGORY").size() == 3);

        waitFor(() -> page(shown(ledger, R.id.summaryTxDetails)).contains("TOTAL INCOME"));
        String summary = page(shown(ledger, R.id.summaryTxDetails));
        // Worked amounts: income 1200.4 shows as 1200 and expense 450.6 shows as 451. The net
        // 1200.4 - 450.6 = 749.8 shows as 750, so each figure is rounded on its own. The 999
        // salary dated a day ago adds nothing.
        assertTrue(summary, summary.contains("TOTAL INCOME:&nbsp;1200") && summary.contains("TOTAL EXPENSE :&nbsp;451")
                && summary.contains("NET BALANCE :&nbsp;750") && summary.contains("<td>VISITING DOCTOR</td>"));
        assertFalse(summary.contains("STAFF SALARY"));

        shown(ledger, R.id.summaryTxDetails).findViewById(R.id.print).performClick();
        // Exactly one page is printed, and it is the same HTML the summary showed.
        assertEquals(List.of(summary), Printed.pages);
    }

    @Test
    public void todaysTransactionsAreSearchedAndOneIsShownAndPrinted() throws Exception {
        backend.table("ledger").add(txn("LTX90001", 0, 0, "CONSULTATION", "VISITING DOCTOR", 1200f));
        backend.table("ledger").add(txn("LTX90002", 1, 0, "ELECTRICITY", "BILL #7 (50% PAID)", 450.6f));
        HospLedgerActivity ledger = openLedger("admin", "admin123");
        View list = tab(ledger, 1, R.id.viewTxnListContainer);
        ListView txns = (ListView) list.findViewById(R.id.stocklist);
        // Rows show a report label, not the category; the expense row lists before the income row
        // here.
        assertEquals(List.of("Expense report", "Income report"), rows(txns, R.id.details));

        ((EditText) list.findViewById(R.id.patSearch)).setText("ELECTRICITY");
        // Searching by category text narrows the list to the one matching transaction.
        assertEquals(List.of("Expense report"), rows(txns, R.id.details));
        txns.performItemClick(null, 0, 0);
        View detail = shown(ledger, R.id.viewTxnDetailsContainer);
        String shownTxn = page(detail);
        // The '#', '(', '%' and ')' in the details come through unchanged in the page. The 450.6
        // total is shown rounded to 451.
        assertTrue(shownTxn, shownTxn.contains("LEDGER TXN :EXPENSE") && shownTxn.contains("<td>BILL #7 (50% PAID)</td>")
                && shownTxn.contains("TOTAL AMOUNT(rounded off) :&nbsp;451"));
        detail.findViewById(R.id.print).performClick();
        assertEquals(List.of(shownTxn), Printed.pages);
    }

    /** With text measured as a phone does, long category and detail names leave the amount its room. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void expenseIsAddedWithANewCategoryAndAPickedDescription() throws Exception {
        // NATIVE graphics mode measures text as a device does. That is what lets assertOnScreen
        // catch long category and detail names pushing the remarks and total off screen.
        HospLedgerActivity ledger = openLedger("admin", "admin123");
        View add = tab(ledger, 2, R.id.addTxnListContainer);
        ((RadioGroup) add.findViewById(R.id.txnType)).check(R.id.expense);
        add.findViewById(R.id.add).performClick();
        ListView lines = (ListView) add.findViewById(R.id.ledgerlist);
        // Pressing add appends one blank line row; the list is polled until it is laid out.
        waitFor(() -> lines.getChildCount() == 1);

        lines.getChildAt(0).findViewById(R.id.txCategoryButton).performClick();
        // The first entry of the category pick list leads to a text prompt, answered by input. The
        // typed name reaches the backend upper-cased as a seventh commonData row.
        dialogList().performItemClick(null, 0, 0);
        input("pharmacy sales");
        waitFor(() -> backend.table("commonData").size() == 7);
        assertEquals("PHARMACY SALES", backend.table("commonData").get(6).get("generic1").getAsString());

        lines.getChildAt(0).findViewById(R.id.txDetails).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.searchitem)).setText("monthly");
        // Typing "monthly" narrows the description list to two entries. The second one picked is
        // saved as "MONTHLY BILL".
        assertEquals(2, dialogList().getAdapter().getCount());
        dialogList().performItemClick(null, 1, 1);

        EditText amount = (EditText) lines.getChildAt(0).findViewById(R.id.txAmount);
        amount.requestFocus();
        amount.setText("800");
        assertOnScreen(add, R.id.remarks, R.id.totalBill);
        // The total is only recomputed on refresh; one line of 800 gives "800.00".
        add.findViewById(R.id.refresh).performClick();
        assertEquals("800.00", ((TextView) add.findViewById(R.id.totalBill)).getText().toString());

        ((EditText) add.findViewById(R.id.remarks)).setText("diesel");
        add.findViewById(R.id.save).performClick();
        waitFor(() -> backend.table("ledger").size() == 1);
        JsonObject saved = backend.table("ledger").get(0);
        assertEquals(1, saved.get("txType").getAsInt());
        assertEquals("diesel", saved.get("txRemarks").getAsString());
        JsonObject line = saved.getAsJsonArray("txn").get(0).getAsJsonObject();
        // The three fields are joined with '|' so one assertion compares them. The float amount
        // prints as "800.0".
        assertEquals("PHARMACY SALES|MONTHLY BILL|800.0", line.get("txCategory").getAsString() + "|"
                + line.get("txDetails").getAsString() + "|" + line.get("txAmount").getAsFloat());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Only the calendar day is compared, since the saved time of day is not known to the test.
        assertEquals(day.format(new Date()), day.format(Backend.parse(saved.get("txDate").getAsString())));

        View list = shown(ledger, R.id.viewTxnListContainer);
        // After saving, the list tab is showing again and includes the new expense.
        assertEquals(List.of("Expense report"), rows((ListView) list.findViewById(R.id.stocklist), R.id.details));
    }

    @Test
    public void linesAreCopiedFromAnEarlierTransaction() throws Exception {
        JsonObject earlier = txn("LTX90001", 1, 3, "ELECTRICITY", "MONTHLY BILL", 450f);
        // A throwaway transaction supplies a second line object; its id "X" never reaches the
        // backend.
        JsonObject second = txn("X", 1, 3, "SALARY", "STAFF SALARY", 9000f).getAsJsonArray("txn").get(0).getAsJsonObject();
        earlier.getAsJsonArray("txn").add(second);
        backend.table("ledger").add(earlier);
        HospLedgerActivity ledger = openLedger("admin", "admin123");
        View add = tab(ledger, 2, R.id.addTxnListContainer);
        ((RadioGroup) add.findViewById(R.id.txnType)).check(R.id.expense);

        add.findViewById(R.id.load).performClick();
        // The load dialog lists the one earlier transaction.
        assertEquals(1, dialogList().getAdapter().getCount());
        dialogList().performItemClick(null, 0, 0);
        ListView lines = (ListView) add.findViewById(R.id.ledgerlist);
        assertEquals(List.of("ELECTRICITY", "SALARY"), rows(lines, R.id.txCategoryButton));
        // Categories are copied into the new lines but amounts come back blank, so copied lines
        // need new figures.
        assertEquals(List.of("", ""), rows(lines, R.id.txAmount));
    }

    @Test
    public void storedTransactionIsModified() throws Exception {
        backend.table("ledger").add(txn("LTX90001", 1, 0, "ELECTRICITY", "MONTHLY BILL", 450f));
        HospLedgerActivity ledger = openLedger("admin", "admin123");
        View list = tab(ledger, 1, R.id.viewTxnListContainer);
        ((ListView) list.findViewById(R.id.stocklist)).performItemClick(null, 0, 0);
        shown(ledger, R.id.viewTxnDetailsContainer).findViewById(R.id.edit).performClick();
        // Edit from the detail view swaps in the modify screen.
        View modify = shown(ledger, R.id.modifyTxnDetails);

        ListView lines = (ListView) modify.findViewById(R.id.ledgerlist);
        waitFor(() -> lines.getChildCount() == 1);
        EditText amount = (EditText) lines.getChildAt(0).findViewById(R.id.txAmount);
        amount.requestFocus();
        amount.setText("520");
        assertOnScreen(modify, R.id.remarks, R.id.totalBill);
        ((EditText) modify.findViewById(R.id.remarks)).setText("revised");
        modify.findViewById(R.id.save).performClick();
        waitFor(() -> backend.table("ledger").get(0).get("txRemarks").getAsString().equals("revised"));
        JsonObject saved = backend.table("ledger").get(0);
        assertEquals(520f, saved.getAsJsonArray("txn").get(0).getAsJsonObject().get("txAmount").getAsFloat(), 0);
        // The save goes out as hospAddLedgerTxn with a "modify" query value of "1". The backend
        // still holds a single row, so the stored transaction was replaced, not added.
        assertEquals("1", backend.requests("hospAddLedgerTxn/").get(0).getAsJsonObject("query").get("modify").getAsString());
        assertEquals(1, backend.table("ledger").size());
        shown(ledger, R.id.viewTxnListContainer);
    }

    @Test
    public void modifyingNeedsTheLedgerModifyPermission() throws Exception {
        // The clerk copies the desk nurse under a new id and login. Its permission object has only
        // these two flags, so the ledger opens but carries no modify flag.
        JsonObject clerk = backend.nurseByUser("desk");
        clerk.addProperty("nurId", "NUR009");
        clerk.addProperty("user", "clerk");
        clerk.addProperty("password", "clerk123");
        JsonObject permissions = new JsonObject();
        permissions.addProperty("bLedger", true);
        permissions.addProperty("bReportsPharmacy", true);
        clerk.add("permissions", permissions);
        backend.putNurse(clerk);
        backend.table("ledger").add(txn("LTX90001", 1, 0, "ELECTRICITY", "MONTHLY BILL", 450f));

        HospLedgerActivity ledger = openLedger("clerk", "clerk123");
        View list = tab(ledger, 1, R.id.viewTxnListContainer);
        ((ListView) list.findViewById(R.id.stocklist)).performItemClick(null, 0, 0);
        shown(ledger, R.id.viewTxnDetailsContainer).findViewById(R.id.edit).performClick();
        // Draining the main looper runs anything the edit tap posted before visibility is checked.
        // The detail view stays and the modify screen stays hidden.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ledger.findViewById(R.id.modifyTxnDetails).getVisibility());
        assertEquals(View.VISIBLE, ledger.findViewById(R.id.viewTxnDetailsContainer).getVisibility());
    }

    @Test
    public void menuRefreshesClearsTheCacheAndReloadsCategories() throws Exception {
        backend.table("ledger").add(txn("LTX90001", 1, 0, "ELECTRICITY", "MONTHLY BILL", 450f));
        HospLedgerActivity ledger = openLedger("admin", "admin123");

        backend.table("ledger").add(txn("LTX90002", 0, 0, "CONSULTATION", "VISITING DOCTOR", 700f));
        shadowOf(ledger).clickMenuItem(R.id.refresh);
        waitFor(() -> stored() == 2);
        // The refresh is the second ledger request, and it sends lastSyncTime, so only changes
        // since the first sync are asked for.
        assertTrue(backend.requests("hospGetLedgerTxn/").get(1).getAsJsonObject("query").has("lastSyncTime"));

        shadowOf(ledger).clickMenuItem(R.id.clearCache);
        assertEquals("ledgerDB Cleared", ShadowToast.getTextOfLatestToast());
        waitFor(() -> backend.requests("hospGetLedgerTxn/").size() == 3 && stored() == 2);
        // Clearing the cache shows a toast and triggers a third request without lastSyncTime. That
        // is a full resync, which brings the stored count back to 2.
        assertFalse(backend.requests("hospGetLedgerTxn/").get(2).getAsJsonObject("query").has("lastSyncTime"));

        JsonObject category = new JsonObject();
        category.addProperty("_id", "CMD00099");
        category.addProperty("datatype", "ET_CATEGORY");
        category.addProperty("userId", "HOSP001");
        category.addProperty("generic1", "LAUNDRY");
        // A new ET_CATEGORY row for HOSP001 is added only on the backend. The category menu must
        // fetch it for the phone's count to reach four.
        backend.table("commonData").add(category);
        shadowOf(ledger).clickMenuItem(R.id.category);
        waitFor(() -> PatientDb.getInstance().getAllCommonData("ET_CATEGORY").size() == 4);
    }
}
