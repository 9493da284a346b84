/*
 * Exercises an in-patient admission's clinical tabs and the vital-template settings against the
 * test backend and the local databases. openAdmission is the common start: it opens the in-patient
 * list, runs the services that list started so the template lists download, picks the seeded
 * patient, and waits until IPPatientDb holds the PHR record IP-SEED-1. Tests then switch tabs by
 * index and act through views and dialogs. The tab indexes are 6 for observations, 7 for drugs, 8
 * for vitals, 9 for history and 10 for lab tests. Results are checked in backend tables (phr,
 * caseSheetTemplates, drugTemplates, drugFrequencies, drugDurations, vitalTemplates), in
 * IPPatientDb, PatientDb and LocalStorage, and in WebView pages and Printed.pages. Template edits
 * queued to DrugSyncService only reach the backend after runStartedServices, whereas PHR saves and
 * list refreshes are awaited with waitFor.
 */
package com.alvenix.admin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alvenix.admin.InPatient.InPatientListActivity;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.phr.DrugSyncService;
import com.alvenix.admin.LabSystem.HospLabSystemActivity;
import com.alvenix.admin.Setting.SettingActivity;
import com.alvenix.admin.LabSystem.db.Labdb;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.PatientLabTestRef;
import com.alvenix.admin.engine.db.PatientDb;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import backend.Backend;

import static com.alvenix.admin.InPatientTest.idle;
import static com.alvenix.admin.InPatientTest.lastPrinted;
import static com.alvenix.admin.InPatientTest.pickPatient;
import static com.alvenix.admin.InPatientTest.row;
import static com.alvenix.admin.InPatientTest.selectTab;
import static com.alvenix.admin.InPatientTest.setText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clinical tabs of an admission: case sheet, drugs, vitals, PHR history, lab tests, discharge; and the vital templates. */
public class InPatientPhrTest extends AppTest {

    /** The in-patient screen, its templates downloaded and the seeded admission picked. */
    InPatientListActivity openAdmission() throws Exception {
        InPatientListActivity ip = InPatientTest.open(app);
        // Runs the services the screen has started, so the drug, case-sheet, frequency and
        // duration lists are stored before any tab reads them.
        runStartedServices(DrugSyncService.class);
        pickPatient(ip, 0);
        // Every test assumes the admission's PHR record is already stored locally when this
        // returns.
        waitFor(() -> IPPatientDb.getInstance().getIPPHRByRecordId("IP-SEED-1") != null);
        return ip;
    }

    static JsonObject phr() {
        // Scans the backend's phr table for the seeded admission. It returns null until that
        // record exists, so callers test for null inside waitFor.
        for (JsonObject o : backend.table("phr")) {
            if (o.get("recordId").getAsString().equals("IP-SEED-1")) {
                return o;
            }
        }
        return null;
    }

    static View pane(InPatientListActivity ip, int container) {
        return ip.findViewById(container);
    }

    /** Picks the last entry of a list dialog ({Custom}), as a tap on it does. */
    static void pickLast(AlertDialog dialog) {
        ListView items = dialog.getListView();
        // The last position is count minus one, the {Custom} entry of the frequency and duration
        // lists.
        shadowOf(dialog).clickOnItem(items.getAdapter().getCount() - 1);
        idle();
    }

    static void tap(ListView list, int position) {
        // The real row view from row is passed in, with the position as its id, as a tap would
        // deliver.
        list.performItemClick(row(list, position), position, position);
        // Each of these click helpers ends with idle before the caller inspects views or dialogs.
        idle();
    }

    @Test
    public void templateListsDownloadIntoTheLocalStore() throws Exception {
        openAdmission();
        // The seeded drug template FEVER comes first, and two case-sheet templates and two
        // categories are stored.
        assertEquals("FEVER", IPPatientDb.getInstance().getDrugDetails(null).get(0).getRefName());
        assertEquals(2, IPPatientDb.getInstance().getCSList(null, null).size());
        assertEquals("[GENERAL, SURGERY]", IPPatientDb.getInstance().getCategoryList().toString());
        // Each list is asked for exactly once, though the screen opens and the services then run.
        assertEquals(1, backend.requests("ipphrDrugFrequency/").size());
        assertEquals(1, backend.requests("ipphrDrugDuration/").size());
    }

    @Test
    public void observationGoesIntoThePhrAndIsSavedAsATemplateUnderANewCategory() throws Exception {
        InPatientListActivity ip = openAdmission();
        selectTab(ip, 6);
        EditText obs = (EditText) ip.findViewById(R.id.phrObservation);
        obs.setText("Mild fever at night");
        ip.findViewById(R.id.saveTemplate).performClick();
        ListView categories = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.searchlst);
        // Three entries against two stored categories. Position 0 opens a name prompt, and the
        // name typed there becomes a new category.
        assertEquals(3, categories.getAdapter().getCount());
        tap(categories, 0);
        Dialog name = ShadowDialog.getLatestDialog();
        setText(name, R.id.dialogInput, "FEVER NOTES");
        press(name, DialogInterface.BUTTON_POSITIVE);
        // The new category only shows in the store after the queued sync runs. It then lists in
        // sorted order, FEVER NOTES ahead of GENERAL.
        runStartedServices(DrugSyncService.class);
        assertEquals("[FEVER NOTES, GENERAL, SURGERY]", IPPatientDb.getInstance().getCategoryList().toString());

        shadowOf(ip).clickMenuItem(R.id.savePhr);
        // phr is called twice because it returns null before the upload lands.
        waitFor(() -> phr() != null && phr().getAsJsonArray("phrs").size() == 1);
        JsonObject entry = phr().getAsJsonArray("phrs").get(0).getAsJsonObject();
        assertEquals("Mild fever at night", entry.get("observations").getAsString());
        assertEquals("NUR001", entry.get("staffID").getAsString());
        waitFor(() -> IPPatientDb.getInstance().getIPPHRByRecordId("IP-SEED-1").getPhrs().size() == 1);
        // A successful save empties the observation box.
        assertEquals("", obs.getText().toString());
    }

    @Test
    public void anEmptyPhrEntryIsRefused() throws Exception {
        InPatientListActivity ip = openAdmission();
        selectTab(ip, 6);
        shadowOf(ip).clickMenuItem(R.id.savePhr);
        // String.valueOf turns a missing toast into "null" rather than throwing, so waitFor keeps
        // polling.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error adding to the PHR"));
        // The refused entry leaves the backend record with no PHR entries.
        assertEquals(0, phr().getAsJsonArray("phrs").size());
    }

    @Test
    public void caseSheetTemplatesArePickedAddedAndDeleted() throws Exception {
        InPatientListActivity ip = openAdmission();
        selectTab(ip, 6);
        View search = pane(ip, R.id.ipObsSearchContainer);
        ListView list = (ListView) search.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertOnScreen(search, R.id.list);
        // Tapping a template copies its text into the observation.
        tap(list, 0);
        EditText obs = (EditText) ip.findViewById(R.id.phrObservation);
        assertEquals("Patient stable, afebrile", obs.getText().toString());

        search.findViewById(R.id.category).performClick();
        // Position 0 of the category list again opens a prompt, and the text typed there becomes
        // the button's category.
        tap((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.searchlst), 0);
        Dialog category = ShadowDialog.getLatestDialog();
        EditText input = InPatientTest.find(category.getWindow().getDecorView(), EditText.class);
        input.setText("CARDIO");
        press(category, DialogInterface.BUTTON_POSITIVE);
        assertEquals("CARDIO", ((Button) search.findViewById(R.id.category)).getText().toString());

        ((EditText) search.findViewById(R.id.query)).setText("ECG normal");
        search.findViewById(R.id.add).performClick();
        // Add saves a third template under the chosen category and appends the text to the
        // observation on a new line.
        waitFor(() -> backend.table("caseSheetTemplates").size() == 3);
        assertEquals("CARDIO", backend.table("caseSheetTemplates").get(2).get("category").getAsString());
        assertEquals("Patient stable, afebrile\nECG normal", obs.getText().toString());

        ((EditText) search.findViewById(R.id.query)).setText("");
        // With the query cleared, the list narrows to one entry, and deleting it empties CARDIO
        // locally and leaves two templates on the backend.
        waitFor(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.imgDelete).performClick();
        waitFor(() -> backend.table("caseSheetTemplates").size() == 2);
        waitFor(() -> IPPatientDb.getInstance().getCSList("CARDIO", null).isEmpty());
    }

    @Test
    public void drugListIsBuiltFromTemplatesEditedAndSavedAsATemplate() throws Exception {
        InPatientListActivity ip = openAdmission();
        selectTab(ip, 7);
        View search = pane(ip, R.id.ipDrugSearchContainer);
        ListView templates = (ListView) search.findViewById(R.id.list);
        ListView drugs = (ListView) ip.findViewById(R.id.phr_drug_list);
        tap(templates, 0);
        // The FEVER template adds its one drug to the admission's drug list.
        assertEquals(1, drugs.getAdapter().getCount());

        assertOnScreen(search, R.id.query, R.id.add, R.id.list);
        assertOnScreen(pane(ip, R.id.ipDrugListContainer), R.id.phr_drug_list);
        ((EditText) search.findViewById(R.id.query)).setText("Amoxicillin 250mg");
        search.findViewById(R.id.add).performClick();
        // Adding by query both saves a new drug template (two on the backend) and puts the drug in
        // the list.
        waitFor(() -> backend.table("drugTemplates").size() == 2);
        assertEquals(2, drugs.getAdapter().getCount());
        // Moving the first drug down swaps the two rows, so the new drug is now first.
        row(drugs, 0).findViewById(R.id.btnDown).performClick();
        assertEquals("Amoxicillin 250mg", ((android.widget.TextView) row(drugs, 0).findViewById(R.id.txtDrugName)).getText().toString());

        tap(drugs, 0);
        // Tapping a drug opens its frequency list, and {Custom} opens a form for a schedule.
        pickLast(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog freq = ShadowAlertDialog.getLatestAlertDialog();
        setText(freq, R.id.schedule, "2-0-2");
        setText(freq, R.id.dailyCount, "3");
        setText(freq, R.id.totalCount, "15");
        ((CheckBox) freq.findViewById(R.id.saveSchedule)).setChecked(true);
        press(freq, DialogInterface.BUTTON_POSITIVE);
        // The frequency form then leads to the duration list, where {Custom} again opens a form.
        // Five days saved this way becomes the second duration template.
        pickLast(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog dur = ShadowAlertDialog.getLatestAlertDialog();
        setText(dur, R.id.duration, "5");
        ((CheckBox) dur.findViewById(R.id.saveSchedule)).setChecked(true);
        press(dur, DialogInterface.BUTTON_POSITIVE);
        assertTrue(((android.widget.TextView) row(drugs, 0).findViewById(R.id.txtDaySchedule0)).getText().toString().contains("2-0-2"));
        assertTrue(com.alvenix.admin.engine.LocalStorage.getInstance().getPrescriptionConfig().getListDrugDaySchedule().contains("2-0-2"));
        runStartedServices(DrugSyncService.class);
        assertEquals(2, backend.table("drugFrequencies").size());
        assertEquals(2, backend.table("drugDurations").size());
        assertEquals(5, backend.table("drugDurations").get(1).get("days").getAsInt());

        // Cancelling row 1 drops the FEVER drug, which sits there after the swap.
        row(drugs, 1).findViewById(R.id.btnCancel).performClick();
        assertEquals(1, drugs.getAdapter().getCount());
        // btnAddRef saves the current drug list as a template under the name typed. It becomes the
        // third template and keeps the first drug's 2-0-2 schedule.
        ip.findViewById(R.id.btnAddRef).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        InPatientTest.find(name.getWindow().getDecorView(), EditText.class).setText("ANTIBIOTIC");
        press(name, DialogInterface.BUTTON_POSITIVE);
        runStartedServices(DrugSyncService.class);
        JsonObject saved = backend.table("drugTemplates").get(2);
        assertEquals("ANTIBIOTIC", saved.get("refName").getAsString());
        assertEquals("2-0-2", saved.getAsJsonArray("drugs").get(0).getAsJsonObject().getAsJsonArray("schedule")
                .get(0).getAsJsonObject().get("frequency").getAsString());

        row(templates, 0).findViewById(R.id.imgDelete).performClick();
        // Deleting a template waits for the confirm dialog's positive button and reaches the
        // backend only after the sync.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        runStartedServices(DrugSyncService.class);
        assertEquals(2, backend.table("drugTemplates").size());
    }

    /** Long-presses the entry of a list dialog that bears that name. */
    static void longPress(AlertDialog dialog, String name) {
        ListView items = dialog.getListView();
        int position = 0;
        // The name must be among the entries, since the search stops only on a match.
        while (!items.getAdapter().getItem(position).equals(name)) {
            position++;
        }
        // The long-click listener is called directly with a null view.
        items.getOnItemLongClickListener().onItemLongClick(items, null, position, position);
        idle();
    }

    @Test
    public void storedFrequencyAndDurationTemplatesAreListedAndDeleted() throws Exception {
        InPatientListActivity ip = openAdmission();
        selectTab(ip, 7);
        tap((ListView) pane(ip, R.id.ipDrugSearchContainer).findViewById(R.id.list), 0);
        ListView drugs = (ListView) ip.findViewById(R.id.phr_drug_list);
        tap(drugs, 0);
        // A long press on a stored frequency deletes it, both on the backend and in the
        // prescription config.
        longPress(ShadowAlertDialog.getLatestAlertDialog(), "1-1-1-1");
        runStartedServices(DrugSyncService.class);
        assertEquals(0, backend.table("drugFrequencies").size());
        assertFalse(LocalStorage.getInstance().getPrescriptionConfig().getListDrugDaySchedule().contains("1-1-1-1"));

        tap(drugs, 0);
        // Choosing the first frequency moves on to the duration list, where the long press deletes
        // 2 weeks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        longPress(ShadowAlertDialog.getLatestAlertDialog(), "2 weeks");
        runStartedServices(DrugSyncService.class);
        assertEquals(0, backend.table("drugDurations").size());
        assertTrue(IPPatientDb.getInstance().getDurations().isEmpty());
    }

    @Test
    public void vitalsAreRecordedAndTheirTrendShown() throws Exception {
        InPatientListActivity ip = openAdmission();
        // Two vital templates for HOSP001 must be stored before the vitals dialog builds its rows.
        waitFor(() -> PatientDb.getInstance().getVitalTemplate("HOSP001").size() == 2);
        selectTab(ip, 8);
        ip.findViewById(R.id.btnvital).performClick();
        Dialog vitals = ShadowDialog.getLatestDialog();
        ListView list = (ListView) vitals.findViewById(R.id.vs_list);
        View bp = row(list, 0);
        EditText value = (EditText) bp.findViewById(R.id.vsValue);
        value.setText("120/80");
        // Losing focus is what takes the typed value into the row, so it is fired by hand before
        // the positive button.
        value.getOnFocusChangeListener().onFocusChange(value, false);
        press(vitals, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> phr() != null && phr().getAsJsonArray("vitals").size() == 1);
        waitFor(() -> IPPatientDb.getInstance().getIPPHRByRecordId("IP-SEED-1").getVitals().size() == 1);
        JsonArray sent = phr().getAsJsonArray("vitals").get(0).getAsJsonObject().getAsJsonArray("vital");
        // Only the one reading typed is sent.
        assertEquals(1, sent.size());

        ip.findViewById(R.id.refresh).performClick();
        WebView trend = (WebView) ip.findViewById(R.id.vitalTrend);
        // Refresh renders the trend into the WebView, and the recorded 120/80 must be in that
        // page.
        assertTrue(shadowOf(trend).getLastLoadDataWithBaseURL().data.contains("120/80"));
    }

    @Test
    public void phrHistoryShowsTheAdmissionsEntries() throws Exception {
        InPatientListActivity ip = openAdmission();
        selectTab(ip, 6);
        ((EditText) ip.findViewById(R.id.phrObservation)).setText("Day 1: comfortable");
        shadowOf(ip).clickMenuItem(R.id.savePhr);
        waitFor(() -> IPPatientDb.getInstance().getIPPHRByRecordId("IP-SEED-1").getPhrs().size() == 1);
        selectTab(ip, 9);
        WebView history = (WebView) ip.findViewById(R.id.phr_historyWV);
        // The history tab renders the saved entry's text into its WebView.
        assertTrue(shadowOf(history).getLastLoadDataWithBaseURL().data.contains("Day 1: comfortable"));
    }

    @Test
    public void dischargeSummaryIsRecordedAndPrinted() throws Exception {
        InPatientListActivity ip = openAdmission();
        selectTab(ip, 6);
        ((EditText) ip.findViewById(R.id.phrObservation)).setText("Recovered well. Review after a week.");
        selectTab(ip, 7);
        tap((ListView) pane(ip, R.id.ipDrugSearchContainer).findViewById(R.id.list), 0);
        // Pages printed so far, so the wait below sees the discharge print.
        int printed = Printed.pages.size();
        shadowOf(ip).clickMenuItem(R.id.printDischarge);
        waitFor(() -> Printed.pages.size() > printed);
        JsonObject entry = phr().getAsJsonArray("phrs").get(0).getAsJsonObject();
        // Printing the discharge stores the unsaved observation as a PHR entry flagged as the
        // discharge summary.
        assertTrue(entry.get("dischargeSummary").getAsBoolean());
        // The page holds the observation, the drug from the FEVER template and the patient's name
        // in capitals.
        assertTrue(lastPrinted(), lastPrinted().contains("Recovered well. Review after a week.")
                && lastPrinted().contains("Paracetamol 500mg") && lastPrinted().contains("LAKSHMI MENON"));
        waitFor(() -> IPPatientDb.getInstance().getIPPHRByRecordId("IP-SEED-1").getPhrs().size() == 1);
    }

    @Test
    public void vitalTemplatesAreRefreshedAddedHiddenAndDeleted() throws Exception {
        SettingActivity setting = openFromDashboard("admin", "admin123", R.id.btn_setting, SettingActivity.class);
        ((TabLayout) setting.findViewById(R.id.maintabs)).getTabAt(4).select();
        idle();
        View pane = setting.findViewById(R.id.vitalTemplateContainer);
        ListView list = (ListView) pane.findViewById(R.id.nurseList);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertOnScreen(pane, R.id.nurseList);

        pane.findViewById(R.id.add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        setText(add, R.id.descrVal, "Body temperature");
        setText(add, R.id.nameVal, "TEMP");
        setText(add, R.id.unitVal, "F");
        press(add, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Adding a template appends it both on screen and on the backend.
        assertEquals(3, backend.table("vitalTemplates").size());

        row(list, 0).findViewById(R.id.delete).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Answering the confirm dialog with the positive button hides the template: it leaves the
        // list but stays on the backend.
        assertEquals(3, backend.table("vitalTemplates").size());

        row(list, 0).findViewById(R.id.delete).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The negative button deletes the template on the backend as well.
        assertEquals(2, backend.table("vitalTemplates").size());

        pane.findViewById(R.id.refresh).performClick();
        // Refresh brings the hidden template back, so the list holds two again.
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    /** A lab test of the seeded in-patient as the lab sync stores it: one HB reading. */
    static void storeLabTest(String id, String testName, String value) {
        // The JSON is built by concatenation. Created is the current time, printed by
        // Backend.format and read back with a matching date pattern, with a literal Z.
        PatientLabTestRef ref = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().fromJson(
                "{id:'" + id + "', uniqueId:'" + id + "', patId:'PAT00002', patName:'Lakshmi Menon', testName:'" + testName + "',"
                        + " category:'HAEMATOLOGY', hospId:'HOSP001', reportStatus:'DONE', created:'" + Backend.format(new java.util.Date()) + "',"
                        + " tests:[{param:'HB', unit:'g/dl', value:'" + value + "', rangeMin:'12', rangeMax:'16'}]}", PatientLabTestRef.class);
        Labdb.getInstance().addPatLabTestRef(ref, 0);
    }

    @Test
    public void labTestsOfTheAdmissionAreReviewedPrintedAndDetailedAndANewOneAsked() throws Exception {
        InPatientListActivity ip = openAdmission();
        storeLabTest("LT-1", "CBC", "11.2");
        // Two CBC tests with different HB values. The list shows them as one row, and printing
        // that row gives the later value, 12.6.
        storeLabTest("LT-2", "CBC", "12.6");
        selectTab(ip, 10);
        ListView tests = (ListView) pane(ip, R.id.ipDetailContainer).findViewById(R.id.ipLabTestlist);
        assertEquals(1, tests.getAdapter().getCount());
        assertOnScreen(pane(ip, R.id.ipDetailContainer), R.id.ipLabTestlist);
        int printed = Printed.pages.size();
        row(tests, 0).findViewById(R.id.print).performClick();
        assertEquals(printed + 1, Printed.pages.size());
        assertTrue(lastPrinted(), lastPrinted().contains("CBC") && lastPrinted().contains("12.6"));

        assertOnScreen(pane(ip, R.id.ipSideContainer), R.id.refreshPatLabTest, R.id.ipLabTestlist);
        ListView trend = (ListView) pane(ip, R.id.ipSideContainer).findViewById(R.id.ipLabTestlist);
        assertEquals(1, trend.getAdapter().getCount());
        // The trend dialog's WebView holds the earlier value as well.
        row(trend, 0).findViewById(R.id.btnTrend).performClick();
        WebView table = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(shadowOf(table).getLastLoadDataWithBaseURL().data.contains("11.2"));
        tap(tests, 0);
        WebView details = InPatientTest.find(pane(ip, R.id.ipSideContainer), WebView.class);
        String page = shadowOf(details).getLastLoadDataWithBaseURL().data;
        // Tapping the row shows a details page with both readings.
        assertTrue(page, page.contains("11.2") && page.contains("12.6"));

        storeLabTest("LT-3", "LFT", "0.8");
        RadioGroup sortType = (RadioGroup) pane(ip, R.id.ipDetailContainer).findViewById(R.id.sortType);
        // After an LFT test is stored, picking the second sort option lists two rows, CBC and LFT.
        sortType.getChildAt(1).performClick();
        assertEquals(2, tests.getAdapter().getCount());

        pane(ip, R.id.ipDetailContainer).findViewById(R.id.add).performClick();
        // Add opens the lab system screen with the admission's patient, PAT00002, set in
        // LocalStorage.
        Intent next = shadowOf(ip).getNextStartedActivity();
        assertEquals(HospLabSystemActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PAT00002", com.alvenix.admin.engine.LocalStorage.getInstance().getPatient().getId());
    }
}
