/*
 * Drives several screens under Robolectric: settings, medical reports, the login's own
 * permissions, and the super user's hospital, doctor and unapproved-login screens. They share the
 * backend object, the login helpers and Printed.pages from AppTest. Each test logs in through the
 * dashboard and presses views or menu items, then either idles the main looper or polls with
 * waitFor until the asynchronous work settles. Results are checked in three places: LocalStorage
 * for settings and the signed-in login, PatientDb for the local copies of staff, templates and
 * reports, and the backend's tables and request logs for what reached the server. The small
 * helpers read list rows through their adapters and answer the dialog shown last, since most edits
 * go through dialogs.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvenix.admin.PermissionSettings.PermissionSettingActivity;
import com.alvenix.admin.Setting.SettingActivity;
import com.alvenix.admin.SuperUser.SUActivity;
import com.alvenix.admin.SuperUser.SearchDoctorActivity;
import com.alvenix.admin.SuperUser.SearchUnApprovedNurseActivity;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.data.PrintTemplate;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.medicalreport.MedicalReportActivity;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, staff and permissions, print templates, medical reports and the super user's screens. */
public class SettingsTest extends AppTest {


    /**
     * Runs everything queued on the main looper, so clicks, text watchers and posted callbacks
     * finish before the next assertion.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Logs in with the given credentials and opens settings from the dashboard; its first tab is
     * the data-sync list.
     */
    private static SettingActivity settings(String user, String password) throws Exception {
        SettingActivity s = openFromDashboard(user, password, R.id.btn_setting, SettingActivity.class);
        idle();
        return s;
    }

    /**
     * Selects a settings tab by position, then idles so the tab's view and any list load it
     * triggers have started.
     */
    private static void tab(Activity a, int position) {
        ((TabLayout) a.findViewById(R.id.maintabs)).getTabAt(position).select();
        idle();
    }

    /**
     * Items come from the toolbar's menu; tests pass them to onOptionsItemSelected directly
     * instead of clicking them.
     */
    private static MenuItem menuItem(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Clicks a list row by position with no row view, passing the position as the id as well.
     */
    private static void pickRow(Activity a, int listId, int position) {
        ((ListView) a.findViewById(listId)).performItemClick(null, position, position);
        idle();
    }

    /** A row of the list as its adapter draws it, so its own buttons can be pressed. */
    private static View row(Activity a, int listId, int position) {
        // getView with no recycled view builds a fresh row from the adapter's data, even for rows
        // that are not laid out.
        ListView list = a.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Counts the adapter's rows, including those not currently drawn.
     */
    private static int rows(Activity a, int listId) {
        return ((ListView) a.findViewById(listId)).getAdapter().getCount();
    }

    private static String rowTitle(Activity a, int listId, int position, int textId) {
        return ((TextView) row(a, listId, position).findViewById(textId)).getText().toString();
    }

    /**
     * setText fires the field's text watchers, and idling then runs any filtering they post.
     */
    private static void type(View in, int id, String text) {
        ((EditText) in.findViewById(id)).setText(text);
        idle();
    }

    private static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    /** Types into the input of the dialog shown last and presses its positive button. */
    private static void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Takes the first EditText in the dialog's tree, so the dialog must hold one; without one
        // this line throws NullPointerException.
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** The first view of the type in the tree, e.g. a dialog's own EditText or WebView. */
    private static <T extends View> T find(View v, Class<T> type) {
        // Searches depth-first: the view itself is checked before its children, and children in
        // index order. It returns null when nothing in the tree matches.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Intent nextStarted(Activity a) throws Exception {
        // peek leaves the recorded start in place while polling, and get then removes it, so the
        // next call waits for a later start.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static JsonObject template(String type) {
        // Returns the first of hospital HOSP001's server templates with that tempType, or null
        // when the server holds none.
        for (JsonObject t : backend.printTemplates("HOSP001")) {
            if (t.get("tempType").getAsString().equals(type)) {
                return t;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- data sync, messages

    @Test
    public void syncStartDateSaved() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        assertOnScreen(s.findViewById(R.id.dataSyncViewContainer), R.id.stocklist);
        pickRow(s, R.id.stocklist, 0);          // SYNC TIME SETTING
        s.findViewById(R.id.pharmaStockSync).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, Calendar.MARCH, 15);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        s.findViewById(R.id.save).performClick();
        // The picked date is stored as day/month/year.
        assertEquals("15/03/2025", LocalStorage.getInstance().getSyncTime().getSyncPharmaStockFrom());
        assertEquals("Data saved..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearOneAreaThenAllForcesLogin() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        pickRow(s, R.id.stocklist, 1);          // CLEAR CACHE
        // Gives the patient area a sync time so that clearing it can be seen.
        LocalStorage.getInstance().setPatientsSyncTime("2024-01-01T09:00:00.000Z");
        s.findViewById(R.id.patientDB).performClick();
        assertEquals("", LocalStorage.getInstance().getPatientsSyncTime());
        assertEquals("Patient data Cleared", ShadowToast.getTextOfLatestToast());
        // Clearing one area keeps the login token.
        assertTrue(LocalStorage.getInstance().getToken().length() > 0);

        // Clearing everything ends the session: the token is emptied, settings finish and the
        // login screen is started.
        s.findViewById(R.id.allclear).performClick();
        assertTrue(s.isFinishing());
        assertTrue(android.text.TextUtils.isEmpty(LocalStorage.getInstance().getToken()));
        assertEquals(AdminAuthActivity.class.getName(), nextStarted(s).getComponent().getClassName());
    }

    @Test
    public void messageTextsAndBusinessWhatsAppSaved() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        tab(s, 1);
        // The message text is stored as typed, placeholders included.
        type(s, R.id.defaultsmsText, "Token $TOKEN: for $DOCTOR:");
        type(s, R.id.defaultwhatsappText, "Hello from Sunrise Clinic");
        ((CheckBox) s.findViewById(R.id.businesswhatsapp)).setChecked(true);
        s.findViewById(R.id.save).performClick();
        assertEquals("Token $TOKEN: for $DOCTOR:", LocalStorage.getInstance().getSettingData().getDefaultSMSText());
        // Saving leaves SMS sending disabled.
        assertFalse(LocalStorage.getInstance().getSettingData().issendSmsEnabled());
        assertEquals("Hello from Sunrise Clinic", LocalStorage.getInstance().getDefaultWhatsAppmessge());
        // The business checkbox stores the business app's package as the messaging URI.
        assertEquals("com.whatsapp.w4b", LocalStorage.getInstance().getWhatsAppURI());
    }

    // ---------------------------------------------------------------- hospital staff

    @Test
    public void staffListedSearchedAndAdded() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        tab(s, 2);
        waitFor(() -> rows(s, R.id.nurseList) == 3);     // the empty local list fetches from the server
        // A fourth login added on the server shows only after a refresh.
        backend.putNurse(hospital("{nurId:'NUR009',user:'gopika',password:'x',name:'Gopika Das',hospIds:['HOSP001']}"));
        s.findViewById(R.id.refresh).performClick();
        waitFor(() -> rows(s, R.id.nurseList) == 4);
        assertOnScreen(s.findViewById(R.id.staffListContainer), R.id.nurseList);
        type(s, R.id.search, "bindu");
        // Search ignores case, and the row title is shown upper-cased.
        assertEquals(1, rows(s, R.id.nurseList));
        assertEquals("BINDU JOSEPH", rowTitle(s, R.id.nurseList, 0, R.id.title));

        s.findViewById(R.id.add).performClick();
        // Adding asks for a name, and the login is built from that name and the hospital id; the
        // generated password comes back in a toast.
        answer("Nimmy");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Default password is "));
        // The password is whatever follows the toast's fixed prefix.
        String password = ShadowToast.getTextOfLatestToast().substring("Default password is ".length());
        JsonObject added = backend.nurseByUser("Nimmy_hosp001@cloud.example");
        assertEquals(password, added.get("password").getAsString());
        // The new login adds a fifth row.
        assertEquals(5, rows(s, R.id.nurseList));

        s.findViewById(R.id.add).performClick();         // a login name is taken once
        answer("Nimmy");
        Dialog registering = ShadowDialog.getLatestDialog();
        // Waits for the second register request and for its progress dialog to close. The stored
        // password and the row count stay as before.
        waitFor(() -> backend.requests("nurseRegister/").size() == 2 && !registering.isShowing());
        assertEquals(password, backend.nurseByUser("Nimmy_hosp001@cloud.example").get("password").getAsString());
        assertEquals(5, rows(s, R.id.nurseList));
    }

    @Test
    public void staffLoginRemoved() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        tab(s, 2);
        waitFor(() -> rows(s, R.id.nurseList) == 3);
        type(s, R.id.search, "asha");           // one's own login can't be removed, nor the super user's
        assertEquals(View.INVISIBLE, row(s, R.id.nurseList, 0).findViewById(R.id.delete).getVisibility());
        type(s, R.id.search, "support");
        assertEquals(View.INVISIBLE, row(s, R.id.nurseList, 0).findViewById(R.id.delete).getVisibility());
        type(s, R.id.search, "bindu");          // "desk" would match the super user's name too
        assertEquals(View.VISIBLE, row(s, R.id.nurseList, 0).findViewById(R.id.delete).getVisibility());
        row(s, R.id.nurseList, 0).findViewById(R.id.delete).performClick();
        // The removed login is gone from the server, and both the list and the local staff copy
        // drop to two.
        waitFor(() -> backend.nurseByUser("desk") == null);
        waitFor(() -> rows(s, R.id.nurseList) == 2);
        assertEquals(2, PatientDb.getInstance().getHospNurseList("").size());
    }

    @Test
    public void staffPermissionsSavedAndStaffAccessAsksFirst() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        tab(s, 2);
        waitFor(() -> rows(s, R.id.nurseList) == 3);
        type(s, R.id.search, "bindu");
        pickRow(s, R.id.nurseList, 0);
        ((CheckBox) s.findViewById(R.id.bCalendar)).setChecked(true);
        s.findViewById(R.id.save_permission).performClick();      // without staff access: sent at once
        waitFor(() -> backend.nurseByUser("desk").getAsJsonObject("permissions").has("bCalendar"));
        // After saving, the screen returns to the staff list.
        waitFor(() -> s.findViewById(R.id.staffListContainer).getVisibility() == View.VISIBLE);

        type(s, R.id.search, "bindu");
        pickRow(s, R.id.nurseList, 0);
        // Reopening the login shows the saved flag checked.
        assertTrue(((CheckBox) s.findViewById(R.id.bCalendar)).isChecked());
        ((CheckBox) s.findViewById(R.id.bLab)).setChecked(true);
        ((CheckBox) s.findViewById(R.id.bStaffAccess)).setChecked(true);
        s.findViewById(R.id.save_permission).performClick();
        idle();
        // With staff access ticked, save sends nothing yet: only the first save's request exists,
        // and a confirmation dialog is shown.
        assertEquals(1, backend.requests("nurseUpdatePermissions/").size());

        // Confirming sends the update; the server record then has lab, staff access and booking
        // true and ledger false.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.nurseByUser("desk").getAsJsonObject("permissions").get("bLab").getAsBoolean());
        JsonObject p = backend.nurseByUser("desk").getAsJsonObject("permissions");
        assertTrue(p.get("bLab").getAsBoolean());
        assertTrue(p.get("bStaffAccess").getAsBoolean());
        assertTrue(p.get("bBooking").getAsBoolean());
        assertFalse(p.get("bLedger").getAsBoolean());
        waitFor(() -> s.findViewById(R.id.staffListContainer).getVisibility() == View.VISIBLE);
    }

    // ---------------------------------------------------------------- print templates

    @Test
    public void printTemplateEditedAndSaved() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        tab(s, 3);
        // Waits for the two seeded templates to reach the local database.
        waitFor(() -> PatientDb.getInstance().medicalTemplateCount() == 2);
        s.findViewById(R.id.refresh).performClick();
        idle();
        assertEquals(2, rows(s, R.id.templateList));
        assertOnScreen(s.findViewById(R.id.printTemplateListContainer), R.id.templateList);
        // Filters to the prescription template and opens its detail; the title joins the type and
        // the doctor's name in upper case.
        type(s, R.id.search, "Prescription");
        pickRow(s, R.id.templateList, 0);
        View detail = s.findViewById(R.id.printTemplateDetailViewContainer);
        assertEquals("PRESCRIPTION DR. DRISHYA MENON", ((TextView) detail.findViewById(R.id.title)).getText().toString());

        detail.findViewById(R.id.edit).performClick();
        // The new text uses placeholders and a style rule on body.
        type(detail, R.id.data, "<html><style>body { margin: 0 }</style><body>$04PAT_NAME seen by $00DOC_NAME</body></html>");
        detail.findViewById(R.id.save).performClick();
        // Locally the template is found under the doctor's prescription key; on the server it is
        // stored under that key with _PRINT_TEMPLATE appended.
        waitFor(() -> PatientDb.getInstance().getAllMR_Templates("DOC001_PRESCRIPTION").get(0).getTemplate().contains("seen by"));
        assertTrue(template("DOC001_PRESCRIPTION_PRINT_TEMPLATE").get("template").getAsString().contains("seen by"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.webview).getVisibility());
        // The preview shows the saved text with the page's body rule renamed away.
        String preview = ((ShadowWebView) Shadow.extract(detail.findViewById(R.id.webview))).getLastLoadDataWithBaseURL().data;
        assertTrue(preview, preview.contains("updatedbody1 { margin: 0 }") && preview.contains("seen by"));
    }

    @Test
    public void certificateTemplateCopiedAndTemplateDeleted() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        tab(s, 3);
        waitFor(() -> PatientDb.getInstance().medicalTemplateCount() == 2);
        // A certificate template for any doctor, put only into the local database.
        PrintTemplate cert = new PrintTemplate();
        cert.setHospId("HOSP001");
        cert.setDocId("ANY");
        cert.setTempType("MEDICAL_CERTIFICATE_TEMPLATE");
        cert.setDescription("Medical Certificate Template");
        cert.setTemplate("<html><body>Certified: $04PAT_NAME</body></html>");
        PatientDb.getInstance().addMR_Template(cert);   // as a template sync stores it

        // The certificate button lists only certificate templates, here this one row.
        s.findViewById(R.id.medicalCerti).performClick();
        idle();
        assertEquals(1, rows(s, R.id.templateList));
        pickRow(s, R.id.templateList, 0);
        s.findViewById(R.id.printTemplateDetailViewContainer).findViewById(R.id.copy).performClick();
        // Copying asks for a description; the copy's tempType is the certificate type followed by
        // a suffix.
        answer("Fitness certificate");
        // The two seeded templates plus the certificate and its copy make four.
        waitFor(() -> PatientDb.getInstance().medicalTemplateCount() == 4);
        JsonObject copy = null;
        // Keeps the last server template whose type starts with the certificate prefix, which here
        // is the copy.
        for (JsonObject t : backend.printTemplates("HOSP001")) {
            if (t.get("tempType").getAsString().startsWith("MEDICAL_CERTIFICATE_TEMPLATE_")) {
                copy = t;
            }
        }
        assertEquals("Fitness certificate", copy.get("description").getAsString());
        assertEquals("<html><body>Certified: $04PAT_NAME</body></html>", copy.get("template").getAsString());

        // Leaving the templates tab and coming back reloads the full list before the search.
        tab(s, 0);
        tab(s, 3);
        type(s, R.id.search, "Appointment");
        row(s, R.id.templateList, 0).findViewById(R.id.delete).performClick();
        // Deleting removes the template from the server and from the local database.
        waitFor(() -> template("APPOINTMENT_LIST_PRINT_TEMPLATE") == null);
        waitFor(() -> !PatientDb.getInstance().IsTemplateAvailable("APPOINTMENT_LIST_PRINT_TEMPLATE"));
    }

    @Test
    public void templatesRefreshedFromServer() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        tab(s, 3);
        waitFor(() -> PatientDb.getInstance().medicalTemplateCount() == 2);
        // Removes the appointment-list template locally only; the server still has it.
        PrintTemplate gone = PatientDb.getInstance().getAllMR_Templates("APPOINTMENT_LIST").get(0);
        PatientDb.getInstance().deleteMR_TemplateDB(gone);
        assertTrue(menuItem(s, R.id.refreshTemplate).isVisible());
        // The refresh item fetches the server's templates again and restores it.
        s.onOptionsItemSelected(menuItem(s, R.id.refreshTemplate));
        waitFor(() -> PatientDb.getInstance().IsTemplateAvailable("APPOINTMENT_LIST_PRINT_TEMPLATE"));
    }

    @Test
    public void superUserPreloadsMissingDefaultsOthersAreRefused() throws Exception {
        SettingActivity s = settings("admin", "admin123");
        tab(s, 3);
        // The admin login is refused the preload, and the server keeps its two templates.
        s.onOptionsItemSelected(menuItem(s, R.id.preloadTemplate));
        assertEquals("Access denied. contact Customer care", ShadowToast.getTextOfLatestToast());
        assertEquals(2, backend.printTemplates("HOSP001").size());

        // The super user's preload adds only the defaults the server lacks.
        SettingActivity su = settings("super", "super123");
        tab(su, 3);
        su.onOptionsItemSelected(menuItem(su, R.id.preloadTemplate));
        // Defaults: a prescription for each of the two doctors and nine others; two are on the server.
        waitFor(() -> PatientDb.getInstance().medicalTemplateCount() == 11);
        assertEquals(11, backend.printTemplates("HOSP001").size());
        // The preloaded prescription carries the hospital-name placeholder.
        assertTrue(template("MEDICAL_CERTIFICATE_TEMPLATE").get("template").getAsString().contains("MEDICAL CERTIFICATE"));
        assertTrue(template("DOC002_PRESCRIPTION_PRINT_TEMPLATE") != null);
        assertTrue(template("DOC001_PRESCRIPTION_PRINT_TEMPLATE").get("template").getAsString().contains("$02HOSP_NAME"));
    }

    // ---------------------------------------------------------------- medical reports

    private MedicalReportActivity medicalReports(PrintTemplate... local) throws Exception {
        // Opening the template tab first syncs the two seeded templates; the given templates are
        // then added locally.
        SettingActivity s = settings("admin", "admin123");
        tab(s, 3);
        waitFor(() -> PatientDb.getInstance().medicalTemplateCount() == 2);
        for (PrintTemplate t : local) {
            PatientDb.getInstance().addMR_Template(t);
        }
        // The first backend patient becomes the current patient, with its dates parsed in the
        // backend's ISO form ending in a literal Z.
        JsonObject pat = backend.patients("HOSP001").get(0);
        LocalStorage.getInstance().setPatient(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
                .fromJson(pat, Patient.class));
        assertTrue(menuItem(s, R.id.medicalReports).isVisible());
        // The medical reports item starts MedicalReportActivity, which follow picks up from the
        // settings activity.
        s.onOptionsItemSelected(menuItem(s, R.id.medicalReports));
        MedicalReportActivity m = follow(s, MedicalReportActivity.class);
        idle();
        return m;
    }

    private static PrintTemplate localTemplate(String type, String description, String html) {
        // Builds a template for doctor DOC001 at hospital HOSP001.
        PrintTemplate t = new PrintTemplate();
        t.setHospId("HOSP001");
        t.setDocId("DOC001");
        t.setTempType(type);
        t.setDescription(description);
        t.setTemplate(html);
        return t;
    }

    private static int rowOf(Activity a, String description) {
        // Finds the row whose name matches the description, ignoring case; when none does it
        // throws an AssertionError that names the description.
        ListView list = a.findViewById(R.id.lstTemplates);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowTitle(a, R.id.lstTemplates, i, R.id.templateName).equalsIgnoreCase(description)) {
                return i;
            }
        }
        throw new AssertionError("no row " + description);
    }

    private static void action(Activity a, String description, String action) {
        // Selecting a row opens a menu of actions, and the action is picked by its text.
        pickRow(a, R.id.lstTemplates, rowOf(a, description));
        DashboardMenuTest.pickItem(action);
        idle();
    }

    /** The page the print dialog shows, handed back by its script as the WebView would. */
    private static String printFromDialog() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // The first WebView inside the dialog holds the page to print.
        WebView wv = find(d.getWindow().getDecorView(), WebView.class);
        String html = ((ShadowWebView) Shadow.extract(wv)).getLastLoadDataWithBaseURL().data;
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Robolectric's WebView runs no script, so the HTMLOUT bridge's processHTML is called by
        // reflection with the page; setAccessible lets this work even when the bridge class is not
        // public.
        Object bridge = ((ShadowWebView) Shadow.extract(wv)).getJavascriptInterface("HTMLOUT");
        Method m = bridge.getClass().getMethod("processHTML", String.class);
        m.setAccessible(true);
        m.invoke(bridge, html);
        idle();
        return html;
    }

    @Test
    public void certificatePrintedAndStoredReportReprinted() throws Exception {
        MedicalReportActivity m = medicalReports(
                localTemplate("MEDICAL_CERTIFICATE_TEMPLATE", "Medical Certificate", "<p>Certified: $04PAT_NAME ($08PAT_ID)</p>"),
                localTemplate("MEDICAL_REPORTS_PAT00001", "Report of Joseph", "<p>Stored report</p>"));
        action(m, "Medical Certificate", "PRINT");
        String html = printFromDialog();
        // The placeholders $04PAT_NAME and $08PAT_ID take the current patient's name in capitals
        // and the patient's id.
        assertTrue(html, html.contains("Certified: JOSEPH MATHEW (PAT00001)"));
        assertEquals(1, Printed.pages.size());
        assertEquals(html, Printed.pages.get(0));
        // The printed certificate is also stored on the server as a medical report for the patient
        // and the template's doctor, and copied to the local database.
        waitFor(() -> backend.table("medicalReports").size() == 1);
        JsonObject saved = backend.table("medicalReports").get(0);
        assertEquals("PAT00001", saved.get("patId").getAsString());
        assertEquals("DOC001", saved.get("docId").getAsString());
        assertEquals("Medical Certificate", saved.get("title").getAsString());
        assertEquals(html, saved.get("report").getAsString());
        waitFor(() -> PatientDb.getInstance().getMedReportPatients("PAT00001").size() == 1);

        // Reprinting a stored report prints it again but adds no new server record.
        action(m, "Report of Joseph", "RE PRINT");
        printFromDialog();
        assertEquals(2, Printed.pages.size());
        assertTrue(Printed.pages.get(1).contains("Stored report"));
        idle();
        assertEquals(1, backend.table("medicalReports").size());
    }

    @Test
    public void certificateViewedEditedCopiedAndDeleted() throws Exception {
        MedicalReportActivity m = medicalReports(
                localTemplate("MEDICAL_CERTIFICATE_TEMPLATE", "Medical Certificate", "<p>Certified: $04PAT_NAME</p>"));
        // View shows the template filled in for the patient in a dialog, and the negative button
        // closes it.
        action(m, "Medical Certificate", "VIEW");
        WebView view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        String shown = ((ShadowWebView) Shadow.extract(view)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Certified: JOSEPH MATHEW"));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        action(m, "Medical Certificate", "EDIT");
        // Editing asks for the new text, and saving puts the template, until now only local, on
        // the server.
        answer("<p>Fit to work: $04PAT_NAME</p>");
        waitFor(() -> template("MEDICAL_CERTIFICATE_TEMPLATE") != null);
        assertEquals("<p>Fit to work: $04PAT_NAME</p>", template("MEDICAL_CERTIFICATE_TEMPLATE").get("template").getAsString());

        action(m, "Medical Certificate", "COPY");
        answer("Fitness certificate");
        // The copy adds a row: two seeded templates, the certificate and its copy.
        waitFor(() -> rows(m, R.id.lstTemplates) == 4);
        assertEquals(4, backend.printTemplates("HOSP001").size());

        // Deleting the copy removes both its row and its server record.
        action(m, "Fitness certificate", "DELETE");
        waitFor(() -> rows(m, R.id.lstTemplates) == 3);
        assertEquals(3, backend.printTemplates("HOSP001").size());
    }

    @Test
    public void medicalReportsMenuRefreshesTemplatesFromServer() throws Exception {
        MedicalReportActivity m = medicalReports();
        // Deletes the appointment-list template locally; retyping an empty search reloads the list
        // with one row left.
        PatientDb.getInstance().deleteMR_TemplateDB(PatientDb.getInstance().getAllMR_Templates("APPOINTMENT_LIST").get(0));
        type(m, R.id.templateSearch, "");
        assertEquals(1, rows(m, R.id.lstTemplates));
        // The screen's refresh item brings the template back from the server.
        m.onOptionsItemSelected(menuItem(m, R.id.refresh));
        waitFor(() -> rows(m, R.id.lstTemplates) == 2);
        assertTrue(PatientDb.getInstance().IsTemplateAvailable("APPOINTMENT_LIST_PRINT_TEMPLATE"));
    }

    // ---------------------------------------------------------------- own permissions

    @Test
    public void ownPermissionFlagsStoredForDashboardReload() throws Exception {
        DashboardActivity dash = dashboard("admin", "admin123");
        // The hidden settings button starts the permission screen for a result, and the test
        // builds that activity from the same intent.
        dash.findViewById(R.id.btn_hiddensetting).performClick();
        Intent sent = shadowOf(dash).getNextStartedActivityForResult().intent;
        assertEquals(PermissionSettingActivity.class.getName(), sent.getComponent().getClassName());
        PermissionSettingActivity p = org.robolectric.Robolectric.buildActivity(PermissionSettingActivity.class, sent).setup().get();
        ((CheckBox) p.findViewById(R.id.labPermission)).setChecked(false);
        CheckBox drugs = p.findViewById(R.id.drugPermission);
        // The drug box starts checked, from the stored permissions.
        assertTrue(drugs.isChecked());
        drugs.setChecked(false);
        // Saving writes the flags into the stored login and finishes the screen: lab and pharmacy
        // off, booking still on.
        p.findViewById(R.id.save_permission).performClick();
        assertTrue(p.isFinishing());
        assertEquals("Setting Saved ", ShadowToast.getTextOfLatestToast());
        assertFalse(LocalStorage.getInstance().getNurse().getPermissions().isbLab());
        assertFalse(LocalStorage.getInstance().getNurse().getPermissions().isbPharmacy());
        assertTrue(LocalStorage.getInstance().getNurse().getPermissions().isbBooking());

        // Delivering the result lets the dashboard reload the flags, so the lab menu is then
        // refused.
        shadowOf(dash).receiveResult(sent, Activity.RESULT_OK, null);
        dash.findViewById(R.id.btn_labSystem).performClick();
        assertEquals("No Permission to access this menu", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- super user

    private static JsonObject hospital(String json) {
        // Gson's JsonParser is lenient, so the JSON here may use unquoted names and single quotes;
        // it is used for hospitals and logins alike.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void hospitalsListedSearchedAndSaved() throws Exception {
        // A second hospital on the server beside the seeded one.
        backend.putHospital(hospital("{hospId:'HOSP007',name:'HILL VIEW HOSPITAL',place:'Munnar',phone:['04865230000'],"
                + "address:{line1:'Main Road'},credit:20,staff:[]}"));
        DashboardActivity dash = dashboard("super", "super123");
        pickMenu(dash, R.id.hospList);
        SUActivity su = follow(dash, SUActivity.class);
        waitFor(() -> rows(su, R.id.sulvList) == 2);
        assertOnScreen(su.findViewById(R.id.hospLVContainer), R.id.sulvList);
        type(su, R.id.search, "HILL");
        assertEquals(1, rows(su, R.id.sulvList));
        // Save stores the list as it is filtered, so only the matching hospital is kept.
        su.findViewById(R.id.save).performClick();
        assertEquals("HOSP007", LocalStorage.getInstance().getAlvenixHospList().get(0).getHospId());
        assertEquals(1, LocalStorage.getInstance().getAlvenixHospList().size());
    }

    @Test
    public void hospitalEditedLicenceStaysAsServerKeepsIt() throws Exception {
        // The server's licence date before the edit, which must survive it.
        String licence = backend.hospital("HOSP001").get("licenceValidity").getAsString();
        DashboardActivity dash = dashboard("super", "super123");
        pickMenu(dash, R.id.hospList);
        SUActivity su = follow(dash, SUActivity.class);
        waitFor(() -> rows(su, R.id.sulvList) == 1);
        pickRow(su, R.id.sulvList, 0);
        assertEquals("Sunrise Clinic", ((EditText) su.findViewById(R.id.name)).getText().toString());
        View edit = su.findViewById(R.id.hospDVContainer);
        // Name and credit are edited and a new validity is picked; the server keeps its own
        // licence date all the same.
        type(edit, R.id.name, "Sunrise Clinic and Hospital");
        type(edit, R.id.credit, "750");
        edit.findViewById(R.id.validity).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, Calendar.JANUARY, 1);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        edit.findViewById(R.id.save).performClick();
        waitFor(() -> "Hospital Saved".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject h = backend.hospital("HOSP001");
        // The name is saved upper-cased, and the staff list of three is kept.
        assertEquals("SUNRISE CLINIC AND HOSPITAL", h.get("name").getAsString());
        assertEquals(750, h.get("credit").getAsInt());
        assertEquals(3, h.getAsJsonArray("staff").size());
        assertEquals(licence, h.get("licenceValidity").getAsString());
    }

    @Test
    public void hospitalWithStaffAsksBeforeRemoval() throws Exception {
        backend.putHospital(hospital("{hospId:'HOSP007',name:'HILL VIEW HOSPITAL',staff:[]}"));
        DashboardActivity dash = dashboard("super", "super123");
        pickMenu(dash, R.id.hospList);
        SUActivity su = follow(dash, SUActivity.class);
        waitFor(() -> rows(su, R.id.sulvList) == 2);
        // The second hospital has no staff and is removed at once, without asking.
        row(su, R.id.sulvList, 1).findViewById(R.id.delete).performClick();
        waitFor(() -> backend.hospital("HOSP007") == null);
        waitFor(() -> rows(su, R.id.sulvList) == 1);

        // The last dialog before the click, used to show that a new one appears for the hospital
        // with staff.
        Dialog before = ShadowDialog.getLatestDialog();
        row(su, R.id.sulvList, 0).findViewById(R.id.delete).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() != before);
        // Nothing is removed until the confirmation.
        assertTrue(backend.hospital("HOSP001") != null);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.hospital("HOSP001") == null);
        waitFor(() -> rows(su, R.id.sulvList) == 0);
        assertEquals("Hospital removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void superUserScreenPreloadsMissingDefaults() throws Exception {
        DashboardActivity dash = dashboard("super", "super123");
        pickMenu(dash, R.id.hospList);
        SUActivity su = follow(dash, SUActivity.class);
        su.onOptionsItemSelected(menuItem(su, R.id.preloadTemplate));
        // The same preload from the super user screen brings the server to eleven templates.
        waitFor(() -> backend.printTemplates("HOSP001").size() == 11);
    }

    private SearchDoctorActivity doctors() throws Exception {
        DashboardActivity dash = dashboard("super", "super123");
        pickMenu(dash, R.id.docList);
        SearchDoctorActivity d = follow(dash, SearchDoctorActivity.class);
        // The list opens with the two pending doctors out of the three on the server.
        waitFor(() -> rows(d, R.id.list) == 2);
        return d;
    }

    @Test
    public void doctorsByApprovalStateCalledFromFilteredList() throws Exception {
        SearchDoctorActivity d = doctors();
        assertEquals("Dr. Anil Varghese", rowTitle(d, R.id.list, 0, R.id.doctor));
        RadioGroup approval = d.findViewById(R.id.approvalStatus);
        approval.getChildAt(1).performClick();   // Approved
        assertEquals(2, rows(d, R.id.list));
        assertEquals("Dr. Drishya Menon", rowTitle(d, R.id.list, 0, R.id.doctor));
        approval.getChildAt(0).performClick();   // Pending
        type(d, R.id.patSearch, "sreeja");
        pickRow(d, R.id.list, 0);
        // Picking a row starts a call to the doctor's phone, with the +91 prefix added.
        Intent call = nextStarted(d);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+919847100004", call.getDataString());
    }

    @Test
    public void pendingDoctorsSentOverWhatsApp() throws Exception {
        // Installs the app so that the send button finds it.
        installWhatsApp();
        SearchDoctorActivity d = doctors();
        d.findViewById(R.id.whatsappButton).performClick();
        // Advances the clock three seconds so delayed posts run before the send intent is read.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Intent send = nextStarted(d);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent targets a fixed jid. Its text lists each pending doctor's name, email,
        // phone and registration date as day-month-year, and approved doctors are left out.
        assertEquals("910000000000@s.whatsapp.net", send.getStringExtra("jid"));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Dr. Anil Varghese\nanil@cloud.example\n9847100003\nRegistered: 02-05-2024"));
        assertTrue(text, text.contains("Dr. Sreeja Pillai"));
        assertFalse(text, text.contains("Drishya"));
    }

    @Test
    public void approvedDoctorsCopiedIntoLocalStaff() throws Exception {
        SearchDoctorActivity d = doctors();
        // The local doctor list starts empty; save fills it with the approved doctors, here DOC001
        // then DOC002.
        assertEquals(0, PatientDb.getInstance().getDoctorsFromDB("").size());
        d.findViewById(R.id.save).performClick();
        assertEquals("updating doctor db", ShadowToast.getTextOfLatestToast());
        List<String> ids = new ArrayList<>();
        for (com.alvenix.admin.engine.data.Hospital.Staff st : PatientDb.getInstance().getDoctorsFromDB("")) {
            ids.add(st.getStaffId());
        }
        assertEquals("[DOC001, DOC002]", ids.toString());
    }

    @Test
    public void unapprovedDoctorRemovedStaysRemoved() throws Exception {
        SearchDoctorActivity d = doctors();
        // Removing a pending doctor drops its row while the server still holds all three records,
        // and a new search still leaves it out.
        row(d, R.id.list, 0).findViewById(R.id.delete).performClick();
        waitFor(() -> rows(d, R.id.list) == 1);
        assertEquals(3, backend.table("doctors").size());
        type(d, R.id.patSearch, "Dr");
        assertEquals(1, rows(d, R.id.list));
        assertEquals("Dr. Sreeja Pillai", rowTitle(d, R.id.list, 0, R.id.doctor));
    }

    private void installWhatsApp() {
        // Registers both the consumer and the business package names with Robolectric's package
        // manager.
        for (String pkg : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private static void unapprovedLogins() {
        // Two logins awaiting approval, registered on different days.
        backend.putNurse(hospital("{nurId:'NUR010',user:'latha_hosp001@cloud.example',password:'x',name:'Latha Das',"
                + "phone:'9847333333',hospIds:['HOSP001'],approved:false,lastUpdated:'2024-06-01T09:00:00.000Z'}"));
        backend.putNurse(hospital("{nurId:'NUR011',user:'manu_hosp001@cloud.example',password:'x',name:'Manu Raj',"
                + "phone:'9847444444',hospIds:['HOSP001'],approved:false,lastUpdated:'2024-06-02T09:00:00.000Z'}"));
    }

    @Test
    public void unapprovedLoginsCalledSentAndRemoved() throws Exception {
        unapprovedLogins();
        installWhatsApp();
        DashboardActivity dash = dashboard("super", "super123");
        pickMenu(dash, R.id.nurList);
        SearchUnApprovedNurseActivity n = follow(dash, SearchUnApprovedNurseActivity.class);
        // The screen lists just the two unapproved logins.
        waitFor(() -> rows(n, R.id.list) == 2);
        type(n, R.id.patSearch, "manu");
        pickRow(n, R.id.list, 0);
        // Picking the searched row calls the login's phone, with the +91 prefix added.
        assertEquals("tel:+919847444444", nextStarted(n).getDataString());

        n.findViewById(R.id.whatsappButton).performClick();
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        String text = nextStarted(n).getStringExtra(Intent.EXTRA_TEXT);
        // The sent text lists each unapproved login's name, user, phone and registration day.
        assertTrue(text, text.contains("Latha Das\nlatha_hosp001@cloud.example\n9847333333\nRegistered: 01-06-2024"));
        assertTrue(text, text.contains("Manu Raj"));

        // With the search still applied, row 0 is the searched login. Deleting it removes its
        // server record, and clearing the search then shows the other login.
        row(n, R.id.list, 0).findViewById(R.id.delete).performClick();
        waitFor(() -> backend.nurse("NUR011") == null);
        waitFor(() -> rows(n, R.id.list) == 0);
        type(n, R.id.patSearch, "");
        assertEquals(1, rows(n, R.id.list));
    }
}
