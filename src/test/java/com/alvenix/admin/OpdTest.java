/*
 * Robolectric tests for the OPD jobs, each run against the fake backend and checked both on screen
 * and in its tables and requests. The jobs are choosing a doctor, searching patients, registering,
 * booking and quick booking, linking, profile, credit, calling, the calendar, print options and
 * doctor access. patientsOf logs in and opens the doctor list from the dashboard. It then writes
 * the backend's patients into the phone's database through patientsOnPhone before the doctor is
 * picked, so the patient list built on picking has rows. sessions creates slots through
 * AppointmentManager and waits for its reply, taken lists the backend's non-free slots, and
 * chooseSlot pages the booking screen. Several tests wait for a pending reply before ending so it
 * cannot land in a later test.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.OpdBooking.BookMainActivity;
import com.alvenix.admin.billing.BillSlotActivity;
import com.alvenix.admin.calender.CalenderActivity;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.DoctorAppointment;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.json.AppointmentCreateRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OPD: choosing a doctor, the patient list, registration, booking, profile, credit, calendar, admin. */
public class OpdTest extends AppTest {

    /**
     * The quoted 'Z' is a literal, so the pattern itself applies no time-zone conversion when Gson
     * parses server timestamps.
     */
    static final String DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** Taps the entry of the doctor pick list (a SearchDialog) shown last. */
    static void pickDoctor(String name) {
        // Each row is built fresh with getView and a null convertView. Its text must equal the
        // name exactly, and the first match is tapped.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.searchlst);
        for (int i = 0; i < list.getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no row matches, failing the test with the missing name.
        throw new AssertionError("no doctor " + name);
    }

    /** The title of an alert dialog. */
    static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** Picks an entry of an activity's toolbar menu, as a tap on it does. */
    static void pickMenu(Activity a, int id) {
        // Calls onOptionsItemSelected directly with the toolbar's menu item, standing in for a tap
        // without showing the menu.
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    /** Taps an entry of the pick-list dialog shown last. */
    static void pickItem(String item) {
        DashboardMenuTest.pickItem(item);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The hospital's patients on the phone, as the patient sync leaves them. */
    void patientsOnPhone() {
        // Patients are stored straight into the phone database, with dates parsed by the DATE
        // pattern, instead of waiting for the app's own patient sync.
        for (JsonObject p : backend.patients("HOSP001")) {
            PatientDb.getInstance().addPatient(new GsonBuilder().setDateFormat(DATE).create().fromJson(p, Patient.class),
                    1, app.getContentResolver());
        }
    }

    /** Booking: the doctor list, then the patient list of the picked doctor (the patients synced by then). */
    PatientsActivity patientsOf(String doctor) throws Exception {
        return patientsOf("admin", "admin123", doctor);
    }

    PatientsActivity patientsOf(String user, String password, String doctor) throws Exception {
        // Ordering matters: the dashboard opens the doctor list first, then patients are stored,
        // then the doctor is picked and the patient screen follows.
        DoctorsActivity doctors = openFromDashboard(user, password, R.id.btn_booking, DoctorsActivity.class);
        patientsOnPhone();
        pickDoctor(doctor);
        return follow(doctors, PatientsActivity.class);
    }

    /** The row of the listed patient. */
    static View row(PatientsActivity a, String name) {
        // Rows are matched on exact displayed name. Only rows the list currently holds are
        // searched, so an active search filter can hide a patient.
        ListView list = a.findViewById(R.id.lstPatients);
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.patient)).getText().toString().equals(name)) {
                return v;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Names in list order as filtered by the current search text.
     */
    static List<String> names(PatientsActivity a) {
        ListView list = a.findViewById(R.id.lstPatients);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.patient)).getText().toString());
        }
        return out;
    }

    /**
     * Midnight in the default time zone, shifted by whole calendar days. For example, day(1) is
     * tomorrow at 00:00:00.000 and day(0) is today's midnight.
     */
    static Date day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, fromToday);
        return c.getTime();
    }

    /** Sessions 09:00-13:00 of 15-minute slots for the doctor on days from the given day, as the calendar makes them. */
    static void sessions(String docId, Date from, int days) throws Exception {
        AppointmentCreateRequest req = new AppointmentCreateRequest();
        req.setDocId(docId);
        req.setHospId("HOSP001");
        req.setFromDate(from);
        // The end date is inclusive. For days = 2 it is from + 86,400,000 ms, so today and
        // tomorrow both get sessions. The long literal keeps the multiplication from overflowing
        // int.
        req.setToDate(new Date(from.getTime() + (days - 1) * 86_400_000L));
        req.setTimeFrom(new SimpleDateFormat("HH:mm", Locale.US).parse("09:00"));
        req.setTimeTo(new SimpleDateFormat("HH:mm", Locale.US).parse("13:00"));
        // 09:00 to 13:00 is 240 minutes, and at 15 minutes a slot that gives 16 slots per session.
        // chooseSlot expects that count of free slots.
        req.setSlotDuration(15);
        // A one-element array lets the anonymous callback hand back either the reply or the error
        // message. The test polls until one arrives, then requires "success", so a failure shows
        // its message.
        final Object[] done = new Object[1];
        AppointmentManager.getInstance().createAppointments(req, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                done[0] = response;
            }

            @Override
            public void onError(int code, String message) {
                done[0] = message;
            }
        });
        waitFor(() -> done[0] != null);
        assertEquals("success", done[0]);
    }

    /** The server's slots of a doctor's sessions: appoId/slotNum -> status patId. */
    static List<String> taken(String docId) {
        List<String> out = new ArrayList<>();
        for (JsonObject a : backend.table("appointments")) {
            for (JsonElement e : a.getAsJsonArray("slots")) {
                JsonObject s = e.getAsJsonObject();
                // The docId check sits inside the slot loop, but it tests the appointment, so a
                // whole session of another doctor contributes nothing.
                if (str(a, "docId").equals(docId) && !str(s, "status").equals("available")) {
                    // Each entry reads like "2024-05-02 3 booked PAT00001": the first ten
                    // characters of appoDate, then slot number, status and patient id.
                    out.add(str(a, "appoDate").substring(0, 10) + " " + str(s, "slotNum") + " " + str(s, "status") + " " + str(s, "patId"));
                }
            }
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        // Missing keys and JSON nulls both read as "", so comparisons never meet a null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String ymd(Date d) {
        // Locale.US keeps the digits ASCII whatever the default locale is, so these strings match
        // taken's appoDate prefix.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    // ---------------------------------------------------------------- job 1: choose a doctor

    @Test
    public void pickedDoctorLeadsOnByPurpose() throws Exception {
        PatientsActivity patients = patientsOf("Dr. Meera Nair");
        // Picking a doctor stores it as the current doctor. The purpose extra tells the next
        // screen why it was opened.
        assertEquals("DOC002", LocalStorage.getInstance().getDoctor().getDocId());
        assertEquals("Booking", patients.getIntent().getStringExtra("purpose"));

        DoctorsActivity doctors = openFromDashboard("admin", "admin123", R.id.btn_bookingStatus, DoctorsActivity.class);
        pickDoctor("Dr. Drishya Menon");
        // Opened from booking status, the same pick list starts the slot screen with purpose
        // "ManageAppo" and finishes the doctor list.
        Intent next = shadowOf(doctors).getNextStartedActivity();
        assertEquals(PatientSlotActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ManageAppo", next.getStringExtra("purpose"));
        assertEquals("DOC001", LocalStorage.getInstance().getDoctor().getDocId());
        assertTrue(doctors.isFinishing());

        doctors = openFromDashboard("admin", "admin123", R.id.btn_Cal, DoctorsActivity.class);
        Dialog pickList = ShadowDialog.getLatestDialog();
        ((EditText) pickList.findViewById(R.id.searchitem)).setText("Meera");
        // Typing in the pick list's search box narrows it to the one matching doctor.
        // assertOnScreen checks the list fits the dialog window.
        assertEquals(1, ((ListView) pickList.findViewById(R.id.searchlst)).getCount());
        assertOnScreen(pickList.getWindow().getDecorView(), R.id.searchlst);
        pickDoctor("Dr. Meera Nair");
        follow(doctors, CalenderActivity.class);
    }

    @Test
    public void singleDoctorSkipsTheList() throws Exception {
        login("admin", "admin123");
        Hospital h = LocalStorage.getInstance().getHospital();
        // Removing DOC002 from the stored hospital's staff leaves one doctor. The dashboard, built
        // after that change, then skips the pick list and opens the patients of DOC001.
        h.getStaff().removeIf(s -> s.getStaffId().equals("DOC002"));
        LocalStorage.getInstance().setHospital(h);
        DashboardActivity dash = org.robolectric.Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dash.findViewById(R.id.btn_booking).performClick();
        follow(dash, PatientsActivity.class);
        assertEquals("DOC001", LocalStorage.getInstance().getDoctor().getDocId());
        // The dashboard's token post is answered, so its reply lands in no later test.
        waitFor(() -> !LocalStorage.getInstance().getFcmToken().isEmpty());
    }

    // ---------------------------------------------------------------- job 2: find a patient

    @Test
    public void patientListSearchesNamePhoneIdAndMrid() throws Exception {
        PatientsActivity patients = patientsOf("Dr. Drishya Menon");
        // Three seeded patients are listed before any search.
        assertEquals(3, names(patients).size());
        type(patients, R.id.patSearch, "Laksh");
        // The same box matches a name fragment, a phone fragment, a patient id and an MRID in
        // turn, each leaving exactly one patient.
        assertEquals("[Lakshmi Menon]", names(patients).toString());
        type(patients, R.id.patSearch, "9895033");
        assertEquals("[Arjun Pillai]", names(patients).toString());
        type(patients, R.id.patSearch, "PAT00001");
        assertEquals("[Joseph Mathew]", names(patients).toString());
        type(patients, R.id.patSearch, "MR0002");
        assertEquals("[Lakshmi Menon]", names(patients).toString());
    }

    // ---------------------------------------------------------------- job 3: register

    RegistrationActivity registration() throws Exception {
        PatientsActivity patients = patientsOf("Dr. Drishya Menon");
        // Add on the patient list opens registration for the doctor picked before.
        patients.findViewById(R.id.add).performClick();
        return follow(patients, RegistrationActivity.class);
    }

    @Test
    public void registeredPatientIsStoredOnServerAndPhone() throws Exception {
        RegistrationActivity reg = registration();
        type(reg, R.id.reg_name, "Anu Varghese");
        type(reg, R.id.reg_phone, "9846012345");
        type(reg, R.id.age, "34");
        reg.findViewById(R.id.female).performClick();
        // Register is a toolbar menu entry; waiting for the screen to finish waits for the server
        // reply.
        pickMenu(reg, R.id.register);
        waitFor(reg::isFinishing);

        Patient stored = LocalStorage.getInstance().getPatient();
        assertEquals("Anu Varghese", stored.getName());
        assertEquals("Anu Varghese", PatientDb.getInstance().getPatientDetail(stored.getId()).getName());
        JsonObject onServer = null;
        for (JsonObject p : backend.patients("HOSP001")) {
            if (str(p, "id").equals(stored.getId())) {
                onServer = p;
            }
        }
        // The server copy records gender "F" from the female button. Its first hospital entry
        // holds MRID MR0004, and it is tied to the doctor picked, DOC001.
        assertEquals("F", str(onServer, "gender"));
        assertEquals("MR0004", str(onServer.getAsJsonArray("hospitals").get(0).getAsJsonObject(), "hospPatId"));
        assertEquals("DOC001", str(onServer.getAsJsonArray("doctors").get(0).getAsJsonObject(), "docId"));
    }

    @Test
    public void registrationRefusesMissingFieldsAndAsksOnDuplicates() throws Exception {
        RegistrationActivity reg = registration();
        // Requests counted before any attempt, so refused attempts can be shown to send nothing.
        int before = backend.requests("patientRegister/").size();
        type(reg, R.id.reg_phone, "9846012345");
        type(reg, R.id.age, "34");
        pickMenu(reg, R.id.register);
        // Checks run in order: the name first, then the gender choice.
        assertEquals("Name can not be empty!", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.reg_name, "Anu Varghese");
        pickMenu(reg, R.id.register);
        assertEquals("Select Male or Female", ShadowToast.getTextOfLatestToast());

        reg.findViewById(R.id.male).performClick();
        type(reg, R.id.reg_phone, "9895022222");
        pickMenu(reg, R.id.register);
        Dialog phone = ShadowDialog.getLatestDialog();
        // A phone number already on file asks before adding; the negative button abandons the
        // attempt.
        assertEquals("Phone exists! Add new entry?", title(phone));
        press(phone, Dialog.BUTTON_NEGATIVE);

        type(reg, R.id.reg_phone, "9846012345");
        type(reg, R.id.hospPatId, "MR0003");
        pickMenu(reg, R.id.register);
        Dialog mrid = ShadowDialog.getLatestDialog();
        // An MRID already in use asks the same way; after both refusals no register request has
        // gone out.
        assertEquals("Same MRID exists! Add new entry?", title(mrid));
        press(mrid, Dialog.BUTTON_NEGATIVE);
        assertEquals(before, backend.requests("patientRegister/").size());

        pickMenu(reg, R.id.register);
        // Repeating with the same MRID brings the question back. Accepting it sends exactly one
        // register request and closes the screen.
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        waitFor(reg::isFinishing);
        assertEquals(before + 1, backend.requests("patientRegister/").size());
    }

    // ---------------------------------------------------------------- job 4: register and book

    @Test
    public void registerAndBookTakesTheChosenSlot() throws Exception {
        RegistrationActivity reg = registration();
        // Sessions for today and tomorrow are made after registration opens, so the booking screen
        // reads them fresh.
        sessions("DOC001", day(0), 2);
        type(reg, R.id.reg_name, "Anu Varghese");
        type(reg, R.id.age, "34");
        reg.findViewById(R.id.female).performClick();
        pickMenu(reg, R.id.book);
        BookMainActivity book = follow(reg, BookMainActivity.class);
        // A second booking screen is built from the same intent before anything is booked. It
        // still offers the slot that is about to be taken.
        BookMainActivity stale = org.robolectric.Robolectric.buildActivity(BookMainActivity.class, book.getIntent()).setup().get();
        assertEquals("DOC001", book.getIntent().getStringExtra("drid"));
        // Tomorrow's page, third free slot of 16: index 2 is stored as slot number 3 in the taken
        // entry.
        chooseSlot(book, 1, 2, 16);
        book.findViewById(R.id.btnBook).performClick();
        waitFor(book::isFinishing);
        String patId = LocalStorage.getInstance().getPatient().getId();
        assertEquals("[" + ymd(day(1)) + " 3 booked " + patId + "]", taken("DOC001").toString());

        chooseSlot(stale, 1, 2, 16);
        stale.findViewById(R.id.btnBook).performClick();
        // The server refuses the stale screen's booking of the same slot, and the screen stays
        // open with no second slot taken.
        waitFor(() -> "Booking failed: Slot 3 is already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stale.isFinishing());
        assertEquals(1, taken("DOC001").size());
    }

    /**
     * Turns the booking screen to the day's page (0 is today) and taps the given free slot of its only session,
     * once it shows the given number free.
     */
    static void chooseSlot(BookMainActivity book, int day, int index, int free) throws Exception {
        ListView[] list = new ListView[1];
        // The pager is set on every poll because the day's fragment may not exist yet. A fragment
        // counts only when its POS argument equals the day and its view has been created.
        waitFor(() -> {
            ((ViewPager) book.findViewById(R.id.pager)).setCurrentItem(day);
            for (Fragment f : book.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("POS") == day && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.slot_list);
                }
            }
            // Polling stops once that page lists exactly one session, which the grid lookup below
            // relies on.
            return list[0] != null && list[0].getCount() == 1;
        });
        ListView slots = list[0];
        // The grid of the first session row is built with getView. Its item count is the free
        // slots offered, checked against free before the index is tapped.
        GridView grid = slots.getAdapter().getView(0, null, slots).findViewById(R.id.slot_grid);
        assertEquals(free, grid.getCount());
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
    }

    @Test
    public void bookingShowsOnlySessionsAtHospitalsTheNurseServesForTheDoctor() throws Exception {
        PatientsActivity patients = patientsOf("desk", "desk123", "Dr. Meera Nair");
        // One session exists on the server for DOC002 today. Opened by the desk nurse, the booking
        // screen still lists no session.
        sessions("DOC002", day(0), 1);
        row(patients, "Lakshmi Menon").findViewById(R.id.btnBook).performClick();
        BookMainActivity book = follow(patients, BookMainActivity.class);
        assertEquals("DOC002", book.getIntent().getStringExtra("drid"));
        waitFor(() -> book.findViewById(R.id.slot_list) != null);
        assertEquals(0, ((ListView) book.findViewById(R.id.slot_list)).getCount());
        // Tapping book on a row also makes that row's patient the current patient.
        assertEquals("PAT00002", LocalStorage.getInstance().getPatient().getId());
    }

    @Test
    public void bookedPatientShowsOnTheSlotScreenAndIsBilledThere() throws Exception {
        PatientsActivity patients = patientsOf("Dr. Drishya Menon");
        sessions("DOC001", day(0), 1);
        row(patients, "Joseph Mathew").findViewById(R.id.btnBook).performClick();
        BookMainActivity book = follow(patients, BookMainActivity.class);
        chooseSlot(book, 0, 0, 16);
        book.findViewById(R.id.btnBook).performClick();
        waitFor(book::isFinishing);

        DoctorsActivity doctors = openFromDashboard("admin", "admin123", R.id.btn_bookingStatus, DoctorsActivity.class);
        pickDoctor("Dr. Drishya Menon");
        PatientSlotActivity slots = follow(doctors, PatientSlotActivity.class);
        ExpandableListView list = SlotsTest.todaysList(slots);
        // Joseph Mathew is the only child of the BOOKED group on the slot screen.
        assertEquals("[ARRIVED:, BOOKED: Joseph Mathew, CONSULTED:]", SlotsTest.groups(list).toString());
        SlotsTest.child(list, 1, 0).findViewById(R.id.consBill).performClick();
        BillSlotActivity bill = follow(slots, BillSlotActivity.class);
        type(bill, R.id.consFees, "300");
        bill.findViewById(R.id.btnConmfirm).performClick();
        waitFor(bill::isFinishing);
        JsonObject stored = backend.table("bills").get(0);
        assertEquals("PAT00001", str(stored, "patId"));
        // The bill screen's result is handed to the slot screen by hand. Its billId then has to
        // match the stored bill's _id.
        shadowOf(slots).receiveResult(bill.getIntent(), Activity.RESULT_OK, shadowOf(bill).getResultIntent());
        waitFor(() -> str(stored, "_id").equals(((DoctorAppointment.Slot) SlotsTest.adapter(list).getChild(1, 0)).getBillId()));
        // The sync's "Syncing..." dialog closes with its reply, so no reply lands in the next test.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // ---------------------------------------------------------------- job 5: quick booking

    @Test
    public void quickBookTakesFirstFreeSlotOfTheDay() throws Exception {
        PatientsActivity patients = patientsOf("Dr. Drishya Menon");
        sessions("DOC001", day(1), 1);
        row(patients, "Joseph Mathew").findViewById(R.id.qbook).performClick();
        // Quick booking asks for a day from a pick list and books that day's first free slot: slot
        // 1 of tomorrow's session.
        pickItem("Tomorrow");
        waitFor(() -> taken("DOC001").size() == 1);
        assertEquals("[" + ymd(day(1)) + " 1 booked PAT00001]", taken("DOC001").toString());
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle) != null
                && "Booked".equals(title(ShadowDialog.getLatestDialog())));

        row(patients, "Joseph Mathew").findViewById(R.id.qbook).performClick();
        pickItem("Tomorrow");
        // A second quick booking of the same patient on the same day is refused.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Booking failed"));
        row(patients, "Lakshmi Menon").findViewById(R.id.qbook).performClick();
        pickItem("Day after tomorrow");
        // No session exists the day after tomorrow, so nothing is booked there and the taken count
        // stays at one.
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("No free slot"));
        assertEquals(1, taken("DOC001").size());
    }

    // ---------------------------------------------------------------- job 6: link a patient

    @Test
    public void linkedPatientJoinsHospitalAndDoctor() throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("name", "Rahul Das");
        p.addProperty("phone", "9847077777");
        p.addProperty("gender", "M");
        p.addProperty("dob", "1985-01-01T00:00:00.000Z");
        p.addProperty("hasLogin", true);
        p.add("hospitals", new JsonArray());
        // The patient has a login but no hospital. Its id comes from the backend.
        String id = backend.addPatient(p).get("id").getAsString();

        PatientsActivity patients = patientsOf("Dr. Meera Nair");
        pickMenu(patients, R.id.associate);
        PatientAssociateActivity link = follow(patients, PatientAssociateActivity.class);
        // The id is typed in lower case with a wrong phone. The search finds nobody, so associate
        // is refused until a search succeeds.
        type(link, R.id.editPatId, id.toLowerCase());
        type(link, R.id.editPhone, "9847077778");
        link.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        link.findViewById(R.id.btnAssociate).performClick();
        assertEquals("Please search the patient first...!", ShadowToast.getTextOfLatestToast());

        type(link, R.id.editPhone, "9847077777");
        link.findViewById(R.id.btnSearch).performClick();
        // The lower-case id with the right phone does find the patient, whose name fills the
        // screen.
        waitFor(() -> ((TextView) link.findViewById(R.id.txtName)).getText().toString().equals("Rahul Das"));
        link.findViewById(R.id.btnAssociate).performClick();
        waitFor(link::isFinishing);

        // Linking leaves exactly one entry for this id among the hospital's patients, with the
        // picked doctor as its doctor. It also stores the patient on the phone, where the list
        // search finds it.
        assertEquals(1, backend.patients("HOSP001").stream().filter(o -> str(o, "id").equals(id)).count());
        JsonObject linked = backend.patients("HOSP001").stream().filter(o -> str(o, "id").equals(id)).findFirst().get();
        assertEquals("DOC002", str(linked.getAsJsonArray("doctors").get(0).getAsJsonObject(), "docId"));
        assertEquals("Rahul Das", PatientDb.getInstance().getPatientDetail(id).getName());
        type(patients, R.id.patSearch, "Rahul");
        assertEquals("[Rahul Das]", names(patients).toString());
    }

    // ---------------------------------------------------------------- jobs 7, 8: profile and credit

    PatientProfileActivity profileOf(String name) throws Exception {
        PatientsActivity patients = patientsOf("Dr. Drishya Menon");
        // Tapping a row's thumbnail opens that patient's profile.
        row(patients, name).findViewById(R.id.thumbnail).performClick();
        return follow(patients, PatientProfileActivity.class);
    }

    @Test
    public void profileEditIsSavedAndBadEmailRefused() throws Exception {
        PatientProfileActivity profile = profileOf("Lakshmi Menon");
        assertEquals("MR0002", ((TextView) profile.findViewById(R.id.txtHospPatId)).getText().toString());
        profile.findViewById(R.id.btnEdit).performClick();
        type(profile, R.id.reg_name, "Lakshmi R Menon");
        type(profile, R.id.email, "lakshmi@");
        profile.findViewById(R.id.btnSave).performClick();
        assertEquals("InValid Email Format", ShadowToast.getTextOfLatestToast());
        // A malformed email is refused on the phone, before any save request.
        assertEquals(0, backend.requests("patientSave/").size());

        type(profile, R.id.email, "lakshmi@mail.com");
        profile.findViewById(R.id.btnSave).performClick();
        TextView name = profile.findViewById(R.id.txtpatName);
        waitFor(() -> name.getText().toString().equals("Lakshmi R Menon"));
        // The second seeded patient, PAT00002, is the one edited. The email is saved as accountId.
        JsonObject saved = backend.patients("HOSP001").get(1);
        assertEquals("Lakshmi R Menon", str(saved, "name"));
        assertEquals("lakshmi@mail.com", str(saved, "accountId"));
        assertEquals("Lakshmi R Menon", PatientDb.getInstance().getPatientDetail("PAT00002").getName());
    }

    @Test
    public void creditMovesFromHospitalToPatientWithinLimits() throws Exception {
        JsonObject p = backend.patients("HOSP001").get(2);
        // The third seeded patient is marked as having a login and handed back to the backend.
        // Otherwise the credit screen treats it as not self-registered, as the next test shows.
        p.addProperty("hasLogin", true);
        backend.addPatient(p);
        PatientProfileActivity profile = profileOf("Arjun Pillai");
        pickMenu(profile, R.id.recharge);
        PatientRechargeActivity credit = follow(profile, PatientRechargeActivity.class);
        TextView hosp = credit.findViewById(R.id.nurCredit);
        TextView pat = credit.findViewById(R.id.patCredit);
        waitFor(() -> hosp.getText().toString().equals("500.0"));
        assertEquals("0.0", pat.getText().toString());

        type(credit, R.id.creditToTransfer, "4");
        credit.findViewById(R.id.btnTranferCredit).performClick();
        // Limits checked on the phone: 4 is below the minimum of 5 and 501 exceeds the 500 admin
        // credit. Neither attempt sends a transfer request.
        assertEquals("Minimum points to transfer is 5", ShadowToast.getTextOfLatestToast());
        type(credit, R.id.creditToTransfer, "501");
        credit.findViewById(R.id.btnTranferCredit).performClick();
        assertEquals("Points to transfer should be less than Admin credit", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.requests("hospitalTransferCredit/").size());

        type(credit, R.id.creditToTransfer, "20");
        credit.findViewById(R.id.btnTranferCredit).performClick();
        // Moving 20 leaves 500 - 20 = 480 for the hospital and 0 + 20 = 20 for the patient. The
        // 480 is then reflected on the backend and in the stored hospital.
        waitFor(() -> hosp.getText().toString().equals("480.0"));
        assertEquals("20.0", pat.getText().toString());
        assertEquals(480, backend.hospital("HOSP001").get("credit").getAsInt());
        assertEquals(480, LocalStorage.getInstance().getHospital().getCredit());
    }

    @Test
    public void patientNotSelfRegisteredGetsNoCredit() throws Exception {
        PatientProfileActivity profile = profileOf("Arjun Pillai");
        pickMenu(profile, R.id.recharge);
        PatientRechargeActivity credit = follow(profile, PatientRechargeActivity.class);
        TextView pat = credit.findViewById(R.id.patCredit);
        waitFor(() -> pat.getText().toString().equals("Patient Not Self-Registered!"));
        // Without a login the patient's credit shows a notice and the transfer button is disabled.
        assertFalse(credit.findViewById(R.id.btnTranferCredit).isEnabled());
    }

    // ---------------------------------------------------------------- job 9: call, WhatsApp

    @Test
    public void callAndWhatsAppFromTheList() throws Exception {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing the package lets the app find WhatsApp and target it directly.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        PatientsActivity patients = patientsOf("Dr. Meera Nair");
        // $PATIENT and $DOCTOR are filled in, but no token exists, so $TOKEN becomes empty and the
        // text ends "token .".
        LocalStorage.getInstance().setDefaultWhatsAppmessge("Dear $PATIENT, $DOCTOR sees you at token $TOKEN.");

        row(patients, "Arjun Pillai").findViewById(R.id.callButton).performClick();
        Intent call = shadowOf(patients).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Calls dial the number with a +91 prefix, while the WhatsApp jid uses 91 without the
        // plus.
        assertEquals("tel:+919895033333", call.getDataString());

        row(patients, "Arjun Pillai").findViewById(R.id.whatsappButton).performClick();
        // The WhatsApp intent starts later than the call intent, so it is polled for.
        waitFor(() -> shadowOf(patients).peekNextStartedActivity() != null);
        Intent chat = shadowOf(patients).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chat.getAction());
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("919895033333@s.whatsapp.net", chat.getStringExtra("jid"));
        assertEquals("Dear Arjun Pillai, Dr. Meera Nair sees you at token .", chat.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---------------------------------------------------------------- job 10: calendar

    CalenderActivity calendarOf(String doctor) throws Exception {
        DoctorsActivity doctors = openFromDashboard("admin", "admin123", R.id.btn_Cal, DoctorsActivity.class);
        pickDoctor(doctor);
        return follow(doctors, CalenderActivity.class);
    }

    @Test
    public void calendarMakesSlotsForDaysAndDeletesADay() throws Exception {
        CalenderActivity cal = calendarOf("Dr. Meera Nair");
        // Two days from 10:00 to 12:00 at 20 minutes a slot make 120 / 20 = 6 slots a day, one
        // appointment row per day. The second row is tomorrow, so the first is today.
        type(cal, R.id.days, "2");
        type(cal, R.id.timeFrom, "10:00");
        type(cal, R.id.timeTo, "12:00");
        type(cal, R.id.slotMinutes, "20");
        cal.findViewById(R.id.btnMakeSlots).performClick();
        waitFor(() -> "Slots made".equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> made = backend.table("appointments");
        assertEquals(2, made.size());
        assertEquals(ymd(day(1)), str(made.get(1), "appoDate").substring(0, 10));
        assertEquals(6, made.get(0).getAsJsonArray("slots").size());
        assertEquals("DOC002", str(made.get(0), "docId"));

        cal.findViewById(R.id.btnMakeSlots).performClick();
        // Making the same slots again fails and adds no rows.
        waitFor(() -> "Failed: failure".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, backend.table("appointments").size());

        cal.findViewById(R.id.btnDeleteDay).performClick();
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        waitFor(() -> "Bookings deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Delete day, once confirmed, marks only the first row, today, as deleted.
        assertTrue(made.get(0).get("deleted").getAsBoolean());
        assertFalse(made.get(1).get("deleted").getAsBoolean());
    }

    // ---------------------------------------------------------------- job 11: print options

    @Test
    public void printOptionsLoadEditAndSave() throws Exception {
        AdminMainActivity admin = openFromDashboard("admin", "admin123", R.id.btn_admin, AdminMainActivity.class);
        pickMenu(admin, R.id.printOptions);
        PrintOptionsActivity options = follow(admin, PrintOptionsActivity.class);
        EditText left = options.findViewById(R.id.header_left);
        // Options are fetched from the server; the header and A5 paper size show once they arrive.
        waitFor(() -> left.getText().toString().equals("Sunrise Clinic"));
        assertEquals(R.id.paperA5, ((android.widget.RadioGroup) options.findViewById(R.id.paperSize)).getCheckedRadioButtonId());

        type(options, R.id.footer, "Open 9 to 5");
        type(options, R.id.waterMark, "SUNRISE");
        pickMenu(options, R.id.save);
        // Save finishes the screen and stores both option sets on the phone at once. The server
        // copy is updated afterwards, so it is polled for.
        assertTrue(options.isFinishing());
        assertEquals("Open 9 to 5", LocalStorage.getInstance().getPrintOptions().getFooter());
        assertEquals("SUNRISE", LocalStorage.getInstance().getPrintLocalOptions().getWaterMark());
        waitFor(() -> str(backend.table("printOptions").get(0), "footer").equals("Open 9 to 5"));
        assertEquals("A5", str(backend.table("printOptions").get(0), "paperSize"));
    }

    // ---------------------------------------------------------------- the admin screen: doctor access

    @Test
    public void adminRemovesOwnAccessToADoctor() throws Exception {
        AdminMainActivity admin = openFromDashboard("admin", "admin123", R.id.btn_admin, AdminMainActivity.class);
        ListView list = admin.findViewById(R.id.lstDoctors);
        assertEquals(2, list.getCount());
        // Tapping the second doctor and confirming removes the admin's access to it. One doctor is
        // left, on screen, in the backend nurse's docs and in the stored nurse.
        list.performItemClick(null, 1, 1);
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Dr. Drishya Menon (DOC001)", list.getItemAtPosition(0));
        assertEquals(1, backend.nurseByUser("admin").getAsJsonArray("docs").size());
        assertEquals(1, LocalStorage.getInstance().getNurse().getDocs().size());
    }
}
