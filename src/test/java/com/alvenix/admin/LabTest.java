/*
 * Exercises the lab screen reached from the dashboard: ordering tests, entering generic and
 * special results, reordering and deleting tests, payments, reports, patient history and template
 * upkeep. After each step it checks the fake backend's tables and the local Labdb. Two Robolectric
 * shadows stand in for platform parts. One records each page loaded into a WebView with the asset
 * base URL, so printed and shown reports can be read back. The other lets PdfDocument pages be
 * drawn without writing a file. Helpers find rows and tests by the text they show, tap them as a
 * user would, answer input dialogs, and run the services a step started, because Robolectric does
 * not run started services by itself.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvenix.admin.BillingSystem.db.HospBillingDb;
import com.alvenix.admin.LabSystem.HospLabSystemActivity;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.engine.data.PatientLabTestRef;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lab system, opened from the dashboard: tests, results, reports, payments, templates. */
@Config(shadows = {LabTest.Printed.class, LabTest.Pdf.class})
public class LabTest extends AppTest {

    /** Records the pages loaded with the asset base URL: the ones HTMLPrinter prints and the report views. */
    @Implements(WebView.class)
    public static class Printed extends ShadowWebView {
        static final List<String> pages = new ArrayList<>();

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The base shadow still records the load, so getLastLoadDataWithBaseURL keeps working
            // for the report views.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // Only pages loaded with the asset base URL are kept; other loads pass through
            // unrecorded.
            if ("file:///android_asset/".equals(baseUrl)) {
                pages.add(data);
            }
        }
    }

    /** Robolectric has no PDF writer: a page is drawn on a bitmap and the document writes nothing. */
    @Implements(PdfDocument.class)
    public static class Pdf {
        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            // Page has no public constructor, so it is looked up by reflection with its (Canvas,
            // PageInfo) signature.
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            // The canvas draws on an ARGB_8888 bitmap the size of the page, so drawing code runs
            // as it would on a device.
            return page.newInstance(new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888)), info);
        }

        /**
         * An empty body replaces the platform call, so no page is finished natively.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        /**
         * No bytes reach the stream, so the shared file exists but stays empty.
         */
        @Implementation
        protected void writeTo(OutputStream out) {
        }

        @Implementation
        protected void close() {
        }
    }

    @Before
    public void nothingPrinted() {
        // Clears pages left by an earlier test, so lastPage only sees this test's output.
        Printed.pages.clear();
    }

    static String lastPage() {
        // Throws IndexOutOfBoundsException if nothing has been printed.
        return Printed.pages.get(Printed.pages.size() - 1);
    }

    static String dialogMessage() {
        // Message text of the latest dialog, read from the platform's message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** All the texts a view shows, itself and its children. */
    static String texts(View v) {
        if (v instanceof TextView) {
            // A TextView ends the walk. Its text is followed by a bar so neighbouring texts do not
            // run together, e.g. a name and a cost give "CBC|350|".
            return ((TextView) v).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        // Children are visited in order; views that are neither text views nor groups add nothing.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The position of the first row of the list showing the text. */
    static int row(AdapterView<?> list, String text) {
        // Each row is built fresh from the adapter with a null convert view and its texts
        // searched; the first position whose texts contain the text wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        // No match fails the test and names the missing text.
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of the list showing the text. */
    static void tap(AdapterView<?> list, String text) {
        int i = row(list, text);
        // The position is passed as the id as well.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(getMainLooper()).idle();
    }

    static void tab(Activity activity, int tabs, int position) {
        ((TabLayout) activity.findViewById(tabs)).getTabAt(position).select();
        shadowOf(getMainLooper()).idle();
    }

    /** A view inside one of the lab screen's containers. */
    @SuppressWarnings("unchecked")
    static <V extends View> V in(Activity activity, int container, int id) {
        // The lookup is scoped to the container first, because ids such as labPatList and
        // lab_test_list appear in several containers. A view of the wrong type fails at the
        // caller's assignment.
        return (V) activity.findViewById(container).findViewById(id);
    }

    /** Orders tests for a patient from the ADD tab's all-patients list, as the user does. */
    private HospLabSystemActivity order(String patient, String... refNames) throws Exception {
        // Each call opens a fresh lab screen, so a second order goes through the whole flow again.
        HospLabSystemActivity lab = openLab();
        // Sub-tab 1 of ADD holds the all-patients list.
        tab(lab, R.id.labtestaddsubtab, 1);
        assertOnScreen(lab.findViewById(R.id.labAllPatientListContainer), R.id.labPatList);
        tap(in(lab, R.id.labAllPatientListContainer, R.id.labPatList), patient);
        ListView tests = in(lab, R.id.labChooseTestListContainer, R.id.lab_test_list);
        // The first ref name picks the list: USG switches to special tests, and any other name
        // keeps the generic list. refNames must not be empty.
        if (refNames[0].equals("USG")) {
            ((RadioButton) in(lab, R.id.labChooseTestListContainer, R.id.special)).setChecked(true);
        }
        for (String refName : refNames) {
            // Each test row is built fresh and its checkbox ticked on that fresh view.
            View row = tests.getAdapter().getView(row(tests, refName), null, tests);
            ((CheckBox) row.findViewById(R.id.select)).setChecked(true);
        }
        assertOnScreen(lab.findViewById(R.id.labChooseTestListContainer), R.id.totalAmount);
        in(lab, R.id.labChooseTestListContainer, R.id.save).performClick();
        shadowOf(getMainLooper()).idle();
        // Runs the services the save started, so the tests reach the server.
        runStartedServices(Service.class);
        return lab;
    }

    /** Expands the patient's group in the EDIT tab and taps the test, as the user does. */
    private void openTest(HospLabSystemActivity lab, String patient, String test) {
        ExpandableListView day = in(lab, R.id.labTestOptedPatientListContainer, R.id.lab_test_list);
        ExpandableListAdapter a = day.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            if (texts(a.getGroupView(g, false, null, day)).contains(patient)) {
                // The group header is clicked at its flat position to expand it; null is passed as
                // the view.
                day.performItemClick(null, day.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    View child = a.getChildView(g, c, false, null, day);
                    if (texts(child).contains(test)) {
                        // The child's flat position is computed after expansion, so it counts the
                        // children now shown.
                        day.performItemClick(child, day.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                        shadowOf(getMainLooper()).idle();
                        return;
                    }
                }
            }
        }
        // Reached when no group of the patient holds the test.
        throw new AssertionError("no test " + test + " of " + patient);
    }

    /** The group of the patient in the EDIT tab, with a fresh view of each of its tests. */
    private View[] group(HospLabSystemActivity lab, String patient) {
        ExpandableListView day = in(lab, R.id.labTestOptedPatientListContainer, R.id.lab_test_list);
        ExpandableListAdapter a = day.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // The header is built in its expanded form.
            View header = a.getGroupView(g, true, null, day);
            if (texts(header).contains(patient)) {
                // Index 0 holds the header and indexes 1 to n the tests in the adapter's order, so
                // the length is the test count plus one.
                View[] views = new View[a.getChildrenCount(g) + 1];
                views[0] = header;
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    views[c + 1] = a.getChildView(g, c, false, null, day);
                }
                return views;
            }
        }
        throw new AssertionError("no group " + patient);
    }

    /** The page of the report in the container once it holds the text. */
    static String page(Activity activity, int container, String expect) throws Exception {
        // A one-element array carries the page out of the lambda, which can only capture
        // effectively final locals.
        String[] html = new String[1];
        waitFor(() -> {
            WebView w = in(activity, container, R.id.details);
            // Null while nothing has been loaded into the container's WebView.
            html[0] = shadowOf(w).getLastLoadDataWithBaseURL() == null ? null : shadowOf(w).getLastLoadDataWithBaseURL().data;
            // Polls until the page holds the text, so a stale page from an earlier load is passed
            // over.
            return html[0] != null && html[0].contains(expect);
        });
        return html[0];
    }

    /** Types the text into the input dialog shown last and presses OK. */
    static void answer(String text) {
        // The latest dialog must be an appcompat AlertDialog, or the cast fails.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogInput)).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    // Server lab tests whose patId matches, in table order.
    private List<JsonObject> serverTests(String patId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : backend.table("labTests")) {
            if (t.get("patId").getAsString().equals(patId)) {
                out.add(t);
            }
        }
        return out;
    }

    private HospLabSystemActivity openLab() throws Exception {
        HospLabSystemActivity lab = openFromDashboard("admin", "admin123", R.id.btn_labSystem, HospLabSystemActivity.class);
        // Runs the sync services the screen started on opening.
        runStartedServices(Service.class);
        return lab;
    }

    @Test
    public void openingSyncsTestsBillsAndTemplates() throws Exception {
        // A LAB bill on the server maps lab test LT90001 at 80. It is placed before the screen
        // opens so the first sync picks it up.
        JsonObject bill = JsonParser.parseString("{hospId:'HOSP001', module:'LAB', recordId:'PAT00002', patId:'PAT00002',"
                + " billId:'LAB-00001', items:[{billType:'FASTING BLOOD SUGAR', cost:80, mapping_id:'LT90001', category:2}]}").getAsJsonObject();
        bill.addProperty("logTime", Backend.format(new Date()));
        backend.table("bills").add(bill);
        HospLabSystemActivity lab = openLab();
        // The bill lands in the local billing store.
        waitFor(() -> HospBillingDb.getInstance().getHospbilling("PAT00002", "PAT00002", "LAB", null, null).size() == 1);
        // Three templates in total, across the generic and special lists.
        assertEquals(3, Labdb.getInstance().getLabTests("", "GENERIC").size() + Labdb.getInstance().getLabTests("", "SPECIAL").size());
        // The patient's one test carries the bill's payment of 80.
        List<PatientLabTestRef> tests = Labdb.getInstance().getLabTestListForAPatient("PAT00002", null, null);
        assertEquals(1, tests.size());
        assertEquals("LT90001", tests.get(0).getId());
        assertEquals(80, tests.get(0).getPayment().get(0).getCost(), 0.01);

        // A copy of the second template, renamed ESR, is added on the server. Refreshing templates
        // from the toolbar menu and running the service brings it down.
        JsonObject esr = backend.table("labTemplates").get(1).deepCopy();
        esr.addProperty("refName", "ESR");
        esr.addProperty("testName", "ERYTHROCYTE SEDIMENTATION RATE");
        backend.table("labTemplates").add(esr);
        lab.onOptionsItemSelected(((Toolbar) lab.findViewById(R.id.toolbar)).getMenu().findItem(R.id.templateRefresh));
        runStartedServices(Service.class);
        assertEquals(1, Labdb.getInstance().getLabTests("ESR", "GENERIC").size());
    }

    @Test
    public void aTabChosenBeforeTheOpdListArrivesStaysShown() throws Exception {
        HospLabSystemActivity lab = openFromDashboard("admin", "admin123", R.id.btn_labSystem, HospLabSystemActivity.class);
        // Tab 2 is selected, then left and chosen again, so a second OPD-list request is made
        // while the tab is shown.
        TabLayout tabs = lab.findViewById(R.id.maintabs);
        tabs.getTabAt(2).select();
        int asked = backend.requests("doctorModifiedAppointment/").size();
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        // Waits for that second request.
        waitFor(() -> backend.requests("doctorModifiedAppointment/").size() > asked);
        // One second of real time then passes so its reply can arrive. The tab must still show
        // today's list, with the OPD add container hidden.
        long replied = System.nanoTime() + 1_000_000_000L;
        waitFor(() -> System.nanoTime() > replied);
        assertEquals(View.VISIBLE, lab.findViewById(R.id.labViewTodaysPatientListContainer).getVisibility());
        assertEquals(View.GONE, lab.findViewById(R.id.labtestAddOPDContainer).getVisibility());
    }

    @Test
    public void orderingTestsStoresThemAndOpensEdit() throws Exception {
        // Orders two generic tests. Both reach the server with doctor id DOC001 and are stored
        // locally with ids.
        HospLabSystemActivity lab = order("ARJUN PILLAI", "CBC", "FBS");
        List<JsonObject> stored = serverTests("PAT00003");
        assertEquals(2, stored.size());
        assertEquals("DOC001", stored.get(0).get("docId").getAsString());
        List<PatientLabTestRef> local = Labdb.getInstance().getLabTestListForAPatient("PAT00003", new Date(), new Date());
        assertEquals(2, local.size());
        for (PatientLabTestRef t : local) {
            assertTrue(t.getId() != null);
        }
        // After saving, the EDIT view shows the day's list with the patient's group first.
        assertEquals(View.VISIBLE, lab.findViewById(R.id.labTestOptedPatientListContainer).getVisibility());
        assertOnScreen(lab.findViewById(R.id.labTestOptedPatientListContainer), R.id.lab_test_list);
        ExpandableListView day = in(lab, R.id.labTestOptedPatientListContainer, R.id.lab_test_list);
        assertTrue(texts(day.getExpandableListAdapter().getGroupView(0, false, null, day)), texts(day.getExpandableListAdapter().getGroupView(0, false, null, day)).contains("ARJUN"));

        // Ordering CBC again is refused with a toast, and nothing is added on the server.
        order("ARJUN PILLAI", "CBC");
        assertEquals("Test COMPLETE BLOOD COUNT already added. ignoring", ShadowToast.getTextOfLatestToast());
        assertEquals(2, serverTests("PAT00003").size());
    }

    @Test
    public void genericResultsRangesAndRemarksAreSaved() throws Exception {
        HospLabSystemActivity lab = order("ARJUN PILLAI", "CBC");
        openTest(lab, "ARJUN", "COMPLETE BLOOD COUNT");
        ListView rows = in(lab, R.id.labEditTestContainer, R.id.lstLabTests);
        assertOnScreen(lab.findViewById(R.id.labEditTestContainer), R.id.lstLabTests);
        // The haemoglobin row is found by its text and its value typed in.
        View hb = rows.getAdapter().getView(row(rows, "HAEMOGLOBIN"), null, rows);
        ((EditText) hb.findViewById(R.id.value)).setText("13.5");
        // Min and additional info each open an input dialog, answered through answer.
        hb.findViewById(R.id.min).performClick();
        answer("11.5");
        hb.findViewById(R.id.additionalInfo).performClick();
        answer("Adult female");
        // A freshly built row shows the info, so it was kept in the adapter's data and not only in
        // the old view.
        View again = rows.getAdapter().getView(row(rows, "HAEMOGLOBIN"), null, rows);
        assertEquals("Adult female", ((TextView) again.findViewById(R.id.additionalInfo)).getText().toString());
        ((EditText) in(lab, R.id.labEditTestContainer, R.id.editLabRemarks)).setText("Fasting sample");
        // Saving sends the value, minimum, info and remarks to the server, and the editor closes
        // afterwards.
        in(lab, R.id.labEditTestContainer, R.id.btnSave).performClick();
        waitFor(() -> "Test saved!".equals(ShadowToast.getTextOfLatestToast()));

        List<JsonObject> stored = serverTests("PAT00003");
        assertEquals(1, stored.size());
        JsonObject param = stored.get(0).getAsJsonArray("tests").get(0).getAsJsonObject();
        assertEquals("13.5", param.get("value").getAsString());
        assertEquals("11.5", param.get("rangeMin").getAsString());
        assertEquals("Adult female", param.get("additionalRangeInfo").getAsString());
        assertEquals("Fasting sample", stored.get(0).get("labRemarks").getAsString());
        // The local copy holds the same value.
        PatientLabTestRef local = Labdb.getInstance().getLabTestListForAPatient("PAT00003", null, null).get(0);
        assertEquals("13.5", local.getTests().get(0).getValue());
        assertTrue(lab.findViewById(R.id.labEditTestContainer).getVisibility() != View.VISIBLE);
    }

    @Test
    public void specialReportTakesStoredObservationAndSavesTemplate() throws Exception {
        // USG is special, so order switches to the special list.
        HospLabSystemActivity lab = order("ARJUN PILLAI", "USG");
        openTest(lab, "ARJUN", "USG ABDOMEN");
        ((EditText) in(lab, R.id.labEditTestContainer, R.id.report)).setText("Liver normal in size.");
        // Saving the report text as a template runs a service that adds it to caseSheetTemplates
        // under the test's name.
        in(lab, R.id.labEditTestContainer, R.id.saveTemplate).performClick();
        runStartedServices(Service.class);
        List<JsonObject> saved = backend.table("caseSheetTemplates");
        assertEquals("USG ABDOMEN", saved.get(saved.size() - 1).get("category").getAsString());

        ((EditText) in(lab, R.id.labEditTestContainer, R.id.report)).setText("Findings:");
        // Search lists stored observations. Tapping one appends it on a new line after the typed
        // text and hides the search container.
        in(lab, R.id.labEditTestContainer, R.id.search).performClick();
        shadowOf(getMainLooper()).idle();
        assertOnScreen(lab.findViewById(R.id.mSearchSpecialCatOBSContainer), R.id.list);
        tap(in(lab, R.id.mSearchSpecialCatOBSContainer, R.id.list), "Liver normal in size.");
        assertEquals(View.GONE, lab.findViewById(R.id.mSearchSpecialCatOBSContainer).getVisibility());
        assertEquals("Findings:\nLiver normal in size.",
                ((EditText) in(lab, R.id.labEditTestContainer, R.id.report)).getText().toString());

        in(lab, R.id.labEditTestContainer, R.id.btnsave).performClick();
        waitFor(() -> "Test saved!".equals(ShadowToast.getTextOfLatestToast()));
        // The special test keeps the whole report as the value of its single parameter.
        JsonObject stored = serverTests("PAT00003").get(0);
        assertEquals("Findings:\nLiver normal in size.", stored.getAsJsonArray("tests").get(0).getAsJsonObject().get("value").getAsString());
        assertTrue(lab.findViewById(R.id.labEditTestContainer).getVisibility() != View.VISIBLE);
    }

    @Test
    public void reorderedTestsKeepTheirNewOrder() throws Exception {
        HospLabSystemActivity lab = order("ARJUN PILLAI", "CBC", "FBS");
        // Leaving and re-entering tab 1 rebuilds the EDIT list from the store.
        tab(lab, R.id.maintabs, 0);
        tab(lab, R.id.maintabs, 1);
        View[] arjun = group(lab, "ARJUN");
        assertTrue(texts(arjun[1]).contains("COMPLETE BLOOD COUNT"));
        // CBC is moved down and the group's order saved; a dialog reports success.
        arjun[1].findViewById(R.id.btnmvdown).performClick();
        arjun[0].findViewById(R.id.saveOrder).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().equals("success"));
        // After the services run and the list is rebuilt, FBS comes first and CBC second.
        runStartedServices(Service.class);
        tab(lab, R.id.maintabs, 0);
        tab(lab, R.id.maintabs, 1);
        arjun = group(lab, "ARJUN");
        assertTrue(texts(arjun[1]).contains("FASTING BLOOD SUGAR"));
        assertTrue(texts(arjun[2]).contains("COMPLETE BLOOD COUNT"));

        // With the server's lab tests cleared, saving the order again gets a Failed dialog.
        backend.table("labTests").clear();
        arjun[0].findViewById(R.id.saveOrder).performClick();
        waitFor(() -> dialogMessage().equals("Failed"));
    }

    @Test
    public void deletingATestRemovesItHereAndOnServer() throws Exception {
        HospLabSystemActivity lab = order("ARJUN PILLAI", "CBC", "FBS");
        // Deleting the first test asks for confirmation first.
        group(lab, "ARJUN")[1].findViewById(R.id.btnDelete).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The server keeps only FBS, the local store keeps one test, and the group shrinks to its
        // header plus one test.
        waitFor(() -> serverTests("PAT00003").size() == 1);
        assertEquals("FASTING BLOOD SUGAR", serverTests("PAT00003").get(0).get("testName").getAsString());
        waitFor(() -> Labdb.getInstance().getLabTestListForAPatient("PAT00003", null, null).size() == 1);
        assertEquals(2, group(lab, "ARJUN").length);

        // With the server's tests cleared, deleting the remaining test fails with a toast and the
        // local test stays.
        backend.table("labTests").clear();
        group(lab, "ARJUN")[1].findViewById(R.id.btnDelete).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Error saving lab test ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Labdb.getInstance().getLabTestListForAPatient("PAT00003", null, null).size());
    }

    @Test
    public void printsTheDaysTestsAndViewsAPatientsReport() throws Exception {
        HospLabSystemActivity lab = order("ARJUN PILLAI", "CBC");
        // The group's print button prints the day's page with the patient, the parameters, the
        // technician line and the doctor.
        group(lab, "ARJUN")[0].findViewById(R.id.imgPrint).performClick();
        String page = lastPage();
        assertTrue(page, page.contains("ARJUN PILLAI") && page.contains("HAEMOGLOBIN") && page.contains("Lab Technician")
                && page.contains("Dr. Drishya Menon"));

        // Tab 2 lists today's patients; tapping one loads the report into the detail WebView.
        tab(lab, R.id.maintabs, 2);
        tap(in(lab, R.id.labViewTodaysPatientListContainer, R.id.labPatList), "ARJUN PILLAI");
        WebView view = in(lab, R.id.labTestDetailedViewContainer, R.id.details);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("COMPLETE BLOOD COUNT"));
        // Cleared so lastPage shows only the detail view's own print.
        Printed.pages.clear();
        in(lab, R.id.labTestDetailedViewContainer, R.id.print).performClick();
        assertTrue(lastPage().contains("COMPLETE BLOOD COUNT"));

        // Installing the messaging app's package lets the share button find it.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        // On a device the loaded page gives the view its height; Robolectric's WebView has no content.
        view.setRight(view.getLeft() + 300);
        view.setBottom(view.getTop() + 400);
        in(lab, R.id.labTestDetailedViewContainer, R.id.whatsappButton).performClick();
        // Three seconds of looper time let the share's delayed work run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The share intent must carry the expected chat id and a stream named LabReport.pdf,
        // written through the Pdf shadow.
        Intent sent = shadowOf(lab).getNextStartedActivity();
        assertEquals("919895033333@s.whatsapp.net", sent.getStringExtra("jid"));
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("LabReport.pdf"));
    }

    /** Pays ARJUN's CBC from the BILL PAYMENT tab, its due line showing due: the amount typed (null: the due), the online part and the discount %. */
    private void pay(HospLabSystemActivity lab, String due, String amount, String online, String discount) throws Exception {
        // Tab 3 is BILL PAYMENT; running the services loads the dues.
        tab(lab, R.id.maintabs, 3);
        runStartedServices(Service.class);
        tap(in(lab, R.id.labsBillPatListContainer, R.id.labPatList), "ARJUN PILLAI");
        ListView dues = in(lab, R.id.labsBillDueItemListContainer, R.id.ipBillslist);
        // The due line for CBC must show the expected amount due.
        View line = dues.getAdapter().getView(row(dues, "COMPLETE BLOOD COUNT"), null, dues);
        assertTrue(texts(line), texts(line).contains(due));
        ((CheckBox) line.findViewById(R.id.select)).setChecked(true);
        in(lab, R.id.labsBillDueItemListContainer, R.id.addToBill).performClick();
        shadowOf(getMainLooper()).idle();
        ListView paying = in(lab, R.id.labsBillsPaymentItemListContainer, R.id.ipBillslist);
        // With a null amount the line is paid as added, with no dialogs.
        if (amount != null) {
            assertOnScreen(lab.findViewById(R.id.labsBillsPaymentItemListContainer), R.id.onlinePayment, R.id.overalldiscount, R.id.billTotal);
            // The amount, the online part and the discount are each entered through an input
            // dialog.
            paying.getAdapter().getView(0, null, paying).findViewById(R.id.amount).performClick();
            answer(amount);
            in(lab, R.id.labsBillsPaymentItemListContainer, R.id.onlinePayment).performClick();
            answer(online);
            in(lab, R.id.labsBillsPaymentItemListContainer, R.id.overalldiscount).performClick();
            answer(discount);
        }
        in(lab, R.id.labsBillsPaymentItemListContainer, R.id.makePayment).performClick();
        // A successful payment switches to tab 4; the services run afterwards to store the bill.
        waitFor(() -> ((TabLayout) lab.findViewById(R.id.maintabs)).getSelectedTabPosition() == 4);
        runStartedServices(Service.class);
    }

    @Test
    public void labPaymentIsBilledInPartsAndShownPaid() throws Exception {
        HospLabSystemActivity lab = order("ARJUN PILLAI", "CBC");
        // 200 paid, 50 of it online.
        pay(lab, "350", "200", "50", "10");
        // The first payment's bill is a LAB bill mapped to the server test's id.
        JsonObject bill = backend.table("bills").get(0);
        assertEquals("LAB", bill.get("module").getAsString());
        assertEquals(serverTests("PAT00003").get(0).get("_id").getAsString(),
                bill.getAsJsonArray("items").get(0).getAsJsonObject().get("mapping_id").getAsString());
        // The second call expects 150 still due, which is 350 less the 200 paid, and pays it in
        // full. Two bills and two local payments follow, and no patient is left with payment
        // pending.
        pay(lab, "150", null, null, null);
        assertEquals(2, backend.table("bills").size());
        assertEquals(2, Labdb.getInstance().getLabTestListForAPatient("PAT00003", null, null).get(0).getPayment().size());
        assertEquals(0, Labdb.getInstance().getPaymentPendingPatientListFromLabReports(new Date(), "").size());

        // Tabs 3 then 4 reload the payment-details list used for printing.
        tab(lab, R.id.maintabs, 3);
        tab(lab, R.id.maintabs, 4);
        tap(in(lab, R.id.labsBillPatListContainer, R.id.labPatList), "ARJUN PILLAI");
        ListView bills = in(lab, R.id.labsBillsPaymentDeatilsViewContainer, R.id.ipBillslist);
        bills.getAdapter().getView(0, null, bills).findViewById(R.id.print).performClick();
        assertTrue(lastPage(), lastPage().contains("COMPLETE BLOOD COUNT"));

        // Sub-tab 3 of the reports tab is the billing-wise report.
        tab(lab, R.id.maintabs, 5);
        tab(lab, R.id.labReportsubTab, 3);
        assertEquals("LAB REPORTS- BILLING WISE", lab.getSupportActionBar().getTitle());
        String billed = page(lab, R.id.labReportsBillingListContainer, "PAT00003");
        // The billed page must show the test and 20.0 in red, with the font tag not placed inside
        // quotes.
        assertTrue(billed, billed.contains("COMPLETE BLOOD COUNT") && billed.contains("<font color=\"red\"> 20.0</font>") && !billed.contains("\"<font"));
    }

    @Test
    public void paidTestsEditorKeepsItsStateWhenSaved() throws Exception {
        HospLabSystemActivity lab = order("ARJUN PILLAI", "CBC");
        // A LAB bill for the ordered test at 350 is put straight on the server.
        JsonObject bill = new JsonObject();
        bill.addProperty("billId", "HOSP001-1");
        bill.addProperty("billCounter", 1);
        bill.addProperty("module", "LAB");
        bill.addProperty("hospId", "HOSP001");
        bill.addProperty("logTime", Backend.format(new Date()));
        JsonObject item = new JsonObject();
        item.addProperty("mapping_id", serverTests("PAT00003").get(0).get("_id").getAsString());
        item.addProperty("cost", 350);
        JsonArray items = new JsonArray();
        items.add(item);
        bill.add("items", items);
        backend.table("bills").add(bill);
        // Leaving the tab and running the services syncs the bill; the test is then opened in the
        // editor.
        tab(lab, R.id.maintabs, 0);
        runStartedServices(Service.class);
        tab(lab, R.id.maintabs, 1);
        openTest(lab, "ARJUN", "COMPLETE BLOOD COUNT");

        // As the system keeps the editor's arguments when it saves the screen's state.
        Bundle args = lab.getSupportFragmentManager().findFragmentById(R.id.labEditTestContainer).getArguments();
        // The arguments are written to a Parcel and read back from position 0. readBundle needs
        // the class loader of PatientLabTestRef to unparcel the test, and the payment must come
        // back with its 350.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(args);
        parcel.setDataPosition(0);
        Bundle kept = parcel.readBundle(PatientLabTestRef.class.getClassLoader());
        PatientLabTestRef test = kept.getParcelable("LAB_TEST");
        assertEquals(350.0, test.getPayment().get(0).getCost(), 0.01);
    }

    @Test
    public void labReportsSumTheDaysTestsByPatientTestAndPendingPayment() throws Exception {
        // CBC at 350 plus FBS at 80 gives 430.00 on the patient-wise page.
        HospLabSystemActivity lab = order("ARJUN PILLAI", "CBC", "FBS");
        tab(lab, R.id.maintabs, 5);
        String patients = page(lab, R.id.labReportsPatientListContainer, "Arjun Pillai");
        assertTrue(patients, patients.contains("430.00"));
        // Sub-tab 1 is test-wise, with both costs and the total; sub-tab 2 lists both tests as
        // pending payment.
        tab(lab, R.id.labReportsubTab, 1);
        assertEquals("LAB REPORTS- TEST WISE", lab.getSupportActionBar().getTitle());
        String tests = page(lab, R.id.labReportsTestListContainer, "COMPLETE BLOOD COUNT");
        assertTrue(tests, tests.contains("FASTING BLOOD SUGAR") && tests.contains("350.00") && tests.contains("430.00"));
        tab(lab, R.id.labReportsubTab, 2);
        String pending = page(lab, R.id.labPendingPaymentListContainer, "FASTING BLOOD SUGAR");
        assertTrue(pending, pending.contains("COMPLETE BLOOD COUNT") && pending.contains("430.00"));
    }

    @Test
    public void patientHistoryRefreshesFromServerAndPrints() throws Exception {
        HospLabSystemActivity lab = openLab();
        // Tab 6 lists all patients for history; the patient has one completed test at first.
        tab(lab, R.id.maintabs, 6);
        tap(in(lab, R.id.labAllPatientListContainerForTestReport, R.id.labPatList), "LAKSHMI MENON");
        ListView history = in(lab, R.id.labPatsCompleteTestListContainer, R.id.ipLabTestlist);
        assertEquals(1, history.getAdapter().getCount());
        assertOnScreen(lab.findViewById(R.id.labPatsCompleteTestListContainer), R.id.ipLabTestlist);

        // A copy of the first server test with new ids and an earlier created date is added.
        // Refresh and the service bring it down as a second row.
        JsonObject later = backend.table("labTests").get(0).deepCopy();
        later.addProperty("_id", "LT90003");
        later.addProperty("uniqueId", "NUR002_2024-03-01T09:00:00.000Z");
        later.addProperty("testName", "COMPLETE BLOOD COUNT");
        later.addProperty("created", "2024-03-01T09:00:00.000Z");
        later.addProperty("lastUpdated", Backend.format(new Date()));
        backend.table("labTests").add(later);
        in(lab, R.id.labPatsCompleteTestListContainer, R.id.refreshPatLabTest).performClick();
        runStartedServices(Service.class);
        waitFor(() -> history.getAdapter().getCount() == 2);
        // The row is found by its created date, shown as day/month/year.
        View row = history.getAdapter().getView(row(history, "01/03/2024"), null, history);
        row.findViewById(R.id.print).performClick();
        assertTrue(lastPage(), lastPage().contains("COMPLETE BLOOD COUNT") && lastPage().contains("LAKSHMI MENON"));
    }

    @Test
    public void templatesAreCreatedEditedAndDeleted() throws Exception {
        HospLabSystemActivity lab = openLab();
        // Tab 7 holds the templates.
        tab(lab, R.id.maintabs, 7);
        in(lab, R.id.labTemplateListContainer, R.id.add).performClick();
        shadowOf(getMainLooper()).idle();
        ((EditText) in(lab, R.id.labTemplateEditContainer, R.id.editLabTest)).setText("Lipid profile");
        ((EditText) in(lab, R.id.labTemplateEditContainer, R.id.editLabTestRef)).setText("lipid");
        ((EditText) in(lab, R.id.labTemplateEditContainer, R.id.CostText)).setText("600");
        // Saving with no parameter rows is refused.
        in(lab, R.id.labTemplateEditContainer, R.id.btnSave).performClick();
        assertEquals("Test can not be empty!", ShadowToast.getTextOfLatestToast());

        // Adds an empty parameter row, then fills it through its edit dialog.
        in(lab, R.id.labTemplateEditContainer, R.id.add).performClick();
        ListView params = in(lab, R.id.labTemplateEditContainer, R.id.lstLabTests);
        params.getAdapter().getView(0, null, params).findViewById(R.id.imgEdit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtParam)).setText("LDL");
        ((EditText) dialog.findViewById(R.id.txtUnit)).setText("mg/dL");
        ((EditText) dialog.findViewById(R.id.txtRangeMax)).setText("130");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        in(lab, R.id.labTemplateEditContainer, R.id.btnSave).performClick();
        assertEquals("Lab Test saved!", ShadowToast.getTextOfLatestToast());
        runStartedServices(Service.class);
        // The server stores the ref name and test name in capitals, and the template reaches the
        // local generic list.
        JsonObject lipid = template("LIPID");
        assertEquals("LIPID PROFILE", lipid.get("testName").getAsString());
        assertEquals("LDL", lipid.getAsJsonArray("tests").get(0).getAsJsonObject().get("param").getAsString());
        assertEquals(1, Labdb.getInstance().getLabTests("LIPID", "GENERIC").size());

        ListView list = in(lab, R.id.labTemplateListContainer, R.id.lab_test_list);
        assertOnScreen(lab.findViewById(R.id.labTemplateListContainer), R.id.lab_test_list);
        // Tapping an existing template opens it in the editor; its new cost is saved to the
        // server.
        tap(list, "FASTING BLOOD SUGAR");
        ((EditText) in(lab, R.id.labTemplateEditContainer, R.id.CostText)).setText("90");
        in(lab, R.id.labTemplateEditContainer, R.id.btnSave).performClick();
        runStartedServices(Service.class);
        assertEquals(90.0, template("FBS").get("cost").getAsDouble(), 0.01);

        // The list is looked up again after saving.
        ListView fresh = in(lab, R.id.labTemplateListContainer, R.id.lab_test_list);
        // Deleting the new template removes it from both the server and the local store.
        fresh.getAdapter().getView(row(fresh, "LIPID PROFILE"), null, fresh).findViewById(R.id.delete).performClick();
        runStartedServices(Service.class);
        assertEquals(null, template("LIPID"));
        assertEquals(0, Labdb.getInstance().getLabTests("LIPID", "GENERIC").size());
    }

    private static JsonObject template(String refName) {
        // Linear search of the server templates by refName; null when none matches.
        for (JsonObject t : backend.table("labTemplates")) {
            if (t.get("refName").getAsString().equals(refName)) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void editTabReloadsTheDayFromServerWithinTheSearch() throws Exception {
        HospLabSystemActivity lab = order("ARJUN PILLAI", "CBC");
        // A copy of the ordered test, under another patient, is added on the server only.
        JsonObject other = serverTests("PAT00003").get(0).deepCopy();
        other.addProperty("_id", "LT90002");
        other.addProperty("uniqueId", "NUR001_other");
        other.addProperty("patId", "PAT00001");
        other.addProperty("patName", "Joseph Mathew");
        backend.table("labTests").add(other);
        // Filtering by that patient's name finds no group locally.
        ExpandableListView day = in(lab, R.id.labTestOptedPatientListContainer, R.id.lab_test_list);
        ((EditText) in(lab, R.id.labTestOptedPatientListContainer, R.id.patSearch)).setText("Joseph");
        assertEquals(0, day.getExpandableListAdapter().getGroupCount());
        // Refresh reloads the day from the server, and the filter then shows that patient's group.
        in(lab, R.id.labTestOptedPatientListContainer, R.id.refresh).performClick();
        waitFor(() -> day.getExpandableListAdapter().getGroupCount() == 1);
        assertTrue(texts(day.getExpandableListAdapter().getGroupView(0, false, null, day)).contains("JOSEPH"));
    }
}
