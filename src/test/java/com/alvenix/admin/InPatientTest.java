/*
 * Drives the in-patient screens end to end under Robolectric. Each test logs in through the
 * dashboard, lets the patient sync service fill the local store, then clicks through the real
 * views and dialogs, checking both the local databases and the fake backend's tables. Small
 * helpers wrap the recurring steps: opening the screen, picking a patient and a tab, starting an
 * admission and finding free rooms, filling dialogs, and building list rows from their adapters.
 * Background work is awaited with waitFor, and the main looper is idled after clicks so that
 * posted UI work has run before the next check. When a second screen opens on top, the first is
 * stopped and later restarted by hand, following the system's lifecycle order.
 */
package com.alvenix.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvenix.admin.BillingSystem.db.HospBillingDb;
import com.alvenix.admin.InPatient.InPatientListActivity;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.manage.IPAddNewServiceActivity;
import com.alvenix.admin.InPatient.manage.IPAdmissionActivity;
import com.alvenix.admin.Setting.SettingActivity;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.sync.PatientSyncService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-patient screen and the jobs run from it: admissions, rooms, services, staff, insurance, bills, wards. */
public class InPatientTest extends AppTest {

    /**
     * Text of the most recent print job as Printed records it; tests use it both as the checked
     * value and as the assertion message, so a failure shows what was printed.
     */
    static String lastPrinted() {
        return Printed.last();
    }

    static void idle() {
        // Runs every task waiting on the main looper, so anything the last action posted to the UI
        // thread has run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the first room's end to 2 June 2024 in its date picker and presses MODIFY. */
    static void endFirstRoomOn2June2024(ListView rooms) {
        // MODIFY on the room row opens a date picker dialog, which is then the latest alert
        // dialog. DatePicker months count from zero, so the month argument 5 picks the sixth
        // month. The new date only takes effect when the positive button is pressed.
        row(rooms, 0).findViewById(R.id.roomModify).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(2024, 5, 2);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** Fills the ward dialog that the add button opens with ICU room 301 at the rent and presses OK. */
    static void addWard(View wards, String rent) {
        // The add button opens a plain dialog. The rent is typed exactly as given, so a caller can
        // pass malformed text such as one with a thousands separator to test rejection.
        wards.findViewById(R.id.add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        setText(dialog, R.id.roomType, "ICU");
        setText(dialog, R.id.nameVal, "301");
        setText(dialog, R.id.rentVal, rent);
        // Nothing here waits after OK, so callers wait for the toast or the list change
        // themselves.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** A row of a list, made by its adapter as the list would. */
    static View row(ListView list, int position) {
        // A null convert view makes the adapter inflate a fresh row on each call. The row shows
        // the adapter's current data but is not the view attached to the list. Buttons on it only
        // act if the adapter sets their listeners while building the row.
        return list.getAdapter().getView(position, null, list);
    }

    /** The first view of that type in a view tree, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, so calling find on a view of the wanted type returns
        // that view.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // Only view groups are searched further; children are visited in index order and the first
        // match in any subtree wins.
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in the tree has the type.
        return null;
    }

    /**
     * Fails with ClassCastException if the view under that id is not an EditText.
     */
    static void setText(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Linear scan of the fake backend's reservations table, matching on the id field. Callers that
     * want a changed variant deepCopy the result first.
     */
    static JsonObject reservation(String id) {
        for (JsonObject o : backend.table("reservations")) {
            if (o.get("id").getAsString().equals(id)) {
                return o;
            }
        }
        // Null when no reservation has that id.
        return null;
    }

    /** The in-patient screen as the dashboard opens it, its reservations synced. */
    static InPatientListActivity open(android.app.Application app) throws Exception {
        DashboardActivity dash = dashboard("admin", "admin123");
        // Runs the patient sync service that the login started, so patients exist locally before
        // the list is built.
        runStartedServices(PatientSyncService.class);
        dash.findViewById(R.id.btn_inPatient).performClick();
        // follow takes the activity that the click started and returns it running.
        InPatientListActivity ip = follow(dash, InPatientListActivity.class);
        // Waits for both exactly one reservations fetch and the record IP-SEED-1 in the local
        // store; the request alone does not show that its reply has been stored.
        waitFor(() -> backend.requests("IPgetHopsAllReservations/").size() == 1
                && IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1") != null);
        shadowOf(Looper.getMainLooper()).idle();
        return ip;
    }

    /**
     * Selecting a tab switches what the detail container shows; the tests use position 2 for
     * services, 3 for staff, 4 for insurance and 5 for bills.
     */
    static void selectTab(InPatientListActivity ip, int position) {
        ((TabLayout) ip.findViewById(R.id.maintabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen stopped under the one it opened, as the system stops it. */
    static void stop(Activity screen) {
        // Pause, stop, then save state: the order the system uses when another screen covers this
        // one.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnSaveInstanceState(screen, new Bundle());
    }

    /** The stopped screen shown again, as on the way back to it. */
    static void restart(Activity screen) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The reverse path on return is restart, start, then resume. The looper is idled
        // afterwards so work posted on resume has run before the caller checks the list.
        system.callActivityOnRestart(screen);
        system.callActivityOnStart(screen);
        system.callActivityOnResume(screen);
        idle();
    }

    /** Picks the n-th in-patient of the list, as a tap on it does; the rooms tab opens. */
    static void pickPatient(InPatientListActivity ip, int n) {
        ListView list = (ListView) ip.findViewById(R.id.labPatList);
        // The position is passed as both the position and the id, the values a tap delivers when
        // the adapter's ids are positions.
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingSyncsReservationsAndListsInPatients() throws Exception {
        InPatientListActivity ip = open(app);
        ListView list = (ListView) ip.findViewById(R.id.labPatList);
        // The list fills asynchronously; one in-patient is expected.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertOnScreen(ip.getWindow().getDecorView(), R.id.labPatList);
        // Picking the patient must show the rooms view, holding one room.
        pickPatient(ip, 0);
        assertEquals(View.VISIBLE, ip.findViewById(R.id.ipRoomsView).getVisibility());
        ListView rooms = (ListView) ip.findViewById(R.id.ipRoomList);
        assertEquals(1, rooms.getAdapter().getCount());
        // The stored record must keep the patient id and current room number that came with the
        // sync.
        InPatientAppointment rec = IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1");
        assertEquals("PAT00002", rec.getPatId());
        assertEquals("201", rec.getCurrentRoomNumber());
    }

    static IPAdmissionActivity startAdmission(Activity from, View button) throws Exception {
        // A null button starts the admission from the options menu item. Otherwise the given
        // button is clicked, as the rooms view's add-room button does.
        if (button == null) {
            shadowOf(from).clickMenuItem(R.id.newAdmission);
        } else {
            button.performClick();
        }
        IPAdmissionActivity adm = follow(from, IPAdmissionActivity.class);
        // The admission screen loads room templates; three must be in the local store before the
        // screen is used.
        waitFor(() -> IPPatientDb.getInstance().getRoomTemplateList(null).size() == 3);
        return adm;
    }

    /** Finds the rooms free for that many days from now; the first room type's grid shows. */
    static GridView findRooms(IPAdmissionActivity adm, String days) throws Exception {
        ((EditText) adm.findViewById(R.id.admDays)).setText(days);
        // The check button searches for rooms free over the typed days. Once the two room-type
        // tabs exist, the grid shows the first type's rooms.
        adm.findViewById(R.id.admCheck).performClick();
        waitFor(() -> ((TabLayout) adm.findViewById(R.id.admRoomTypes)).getTabCount() == 2);
        idle();
        return (GridView) adm.findViewById(R.id.ip_rooms_grid);
    }

    static void tapRoom(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void admissionTakesAFreeRoomWhichThenShowsReserved() throws Exception {
        InPatientListActivity ip = open(app);
        IPAdmissionActivity adm = startAdmission(ip, null);
        // The list screen is stopped because the admission screen now covers it. It is restarted
        // later so the checks see its state on return.
        stop(ip);
        ListView pats = (ListView) adm.findViewById(R.id.labPatList);
        assertOnScreen(adm.getWindow().getDecorView(), R.id.labPatList);
        // Taps rows in order until LocalStorage holds PAT00001 as the selected patient, so the
        // test does not rely on that patient's position in the list.
        for (int i = 0; LocalStorage.getInstance().getPatient() == null
                || !"PAT00001".equals(LocalStorage.getInstance().getPatient().getId()); i++) {
            pats.performItemClick(row(pats, i), i, i);
        }
        // Asks for two days; the first type has two free rooms.
        GridView grid = findRooms(adm, "2");
        assertEquals(2, grid.getAdapter().getCount());
        tapRoom(grid, 0);
        adm.findViewById(R.id.admSave).performClick();
        waitFor(adm::isFinishing);

        // Index 1 is the reservation just made; the reservation already synced is at index 0.
        JsonObject rec = backend.table("reservations").get(1);
        assertEquals("PAT00001", rec.get("patId").getAsString());
        assertEquals("101", rec.get("currentRoomNumber").getAsString());
        JsonObject room = rec.getAsJsonArray("roomInfo").get(0).getAsJsonObject();
        // Whole days between booking start and end, by integer division of milliseconds, so a
        // 47-hour span counts as 1. A request for two days is expected to give 1 here.
        long days = (Backend.parse(room.get("bookingEnd").getAsString()).getTime()
                - Backend.parse(room.get("bookingStart").getAsString()).getTime()) / (24L * 3600 * 1000);
        assertEquals(1, days);
        assertEquals("PAT00001", IPPatientDb.getInstance().getIPPatientByRecordId(rec.get("id").getAsString()).getPatId());
        // After the restart the list screen shows both admissions.
        restart(ip);
        assertEquals(2, ((ListView) ip.findViewById(R.id.labPatList)).getAdapter().getCount());

        // A second search, for one day, must show room 101 as taken (red tile) and the second room
        // as free (white tile).
        GridView again = findRooms(startAdmission(ip, null), "1");
        assertEquals(Color.RED, ((ColorDrawable) again.getAdapter().getView(0, null, again).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) again.getAdapter().getView(1, null, again).getBackground()).getColor());
    }

    @Test
    public void admissionIsRefusedWhenItsRoomWasTakenMeanwhile() throws Exception {
        InPatientListActivity ip = open(app);
        IPAdmissionActivity adm = startAdmission(ip, null);
        ListView pats = (ListView) adm.findViewById(R.id.labPatList);
        // Takes the first patient row without checking who it is.
        pats.performItemClick(row(pats, 0), 0, 0);
        GridView grid = findRooms(adm, "1");
        // The copy books room 101 until a day from now under another id. It is added to the server
        // only after the grid was built, so the screen still offers the room as free.
        JsonObject taken = reservation("IP-SEED-1").deepCopy();
        taken.addProperty("id", "IP-OTHER");
        JsonObject room = taken.getAsJsonArray("roomInfo").get(0).getAsJsonObject();
        room.addProperty("roomName", "101");
        room.addProperty("bookingEnd", Backend.format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000)));
        backend.table("reservations").add(taken);

        // Saving must then fail with a toast. The server keeps just the two reservations, and the
        // admission screen stays open.
        tapRoom(grid, 0);
        adm.findViewById(R.id.admSave).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Admission failed"));
        assertEquals(2, backend.table("reservations").size());
        assertFalse(adm.isFinishing());
    }

    @Test
    public void roomsOfAnAdmissionChangeEndAllocateSetCurrentAndRelease() throws Exception {
        InPatientListActivity ip = open(app);
        pickPatient(ip, 0);
        ListView rooms = (ListView) ip.findViewById(R.id.ipRoomList);
        // Before any change, the first room's subtotal reads 4500.0.
        assertEquals("Sub Total Rent:4500.0", ((TextView) row(rooms, 0).findViewById(R.id.totalRent)).getText().toString());

        // Refused while another booking holds the room: the stored end and rent come back.
        JsonObject other = reservation("IP-SEED-1").deepCopy();
        // The copy keeps the same room under a different room record id, so the server sees
        // another booking holding that room.
        other.addProperty("id", "IP-OTHER");
        other.getAsJsonArray("roomInfo").get(0).getAsJsonObject().addProperty("_id", "ROOM-OTHER");
        backend.table("reservations").add(other);
        endFirstRoomOn2June2024(rooms);
        // Waits for the end-date request and for the subtotal to read 4500.0 again, meaning the
        // screen restored the stored end and rent after the refusal.
        waitFor(() -> backend.requests("IPupdateRoomEndDate/").size() == 1
                && "Sub Total Rent:4500.0".equals(((TextView) row(rooms, 0).findViewById(R.id.totalRent)).getText().toString()));
        // With the conflicting booking gone, the same change goes through.
        backend.table("reservations").remove(other);

        endFirstRoomOn2June2024(rooms);
        // getDate is the day of month of the stored end; 2 means the picked day was applied
        // locally.
        waitFor(() -> IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1").getRoomInfo().get(0).getBookingEnd().getDate() == 2);
        // The server stores the end as the last second of the picked day.
        assertTrue(reservation("IP-SEED-1").toString().contains("2024-06-02T23:59:59"));
        // Ending the stay earlier lowers the subtotal from 4500.0 to 3000.0.
        assertEquals("Sub Total Rent:3000.0", ((TextView) row(rooms, 0).findViewById(R.id.totalRent)).getText().toString());

        // The rooms view's add-room button starts the same admission screen, for the patient
        // already admitted.
        IPAdmissionActivity adm = startAdmission(ip, ip.findViewById(R.id.ipAddRoom));
        stop(ip);
        // Three days; the second room tile is taken.
        tapRoom(findRooms(adm, "3"), 1);
        adm.findViewById(R.id.admSave).performClick();
        waitFor(adm::isFinishing);
        // The existing admission now holds two rooms rather than a new reservation being made.
        assertEquals(2, IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1").getRoomInfo().size());
        restart(ip);
        assertEquals(2, rooms.getAdapter().getCount());

        // Making the second room current sets the record's current room to 102 and shows its name
        // in blue.
        row(rooms, 1).findViewById(R.id.currentRoom).performClick();
        waitFor(() -> "102".equals(IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1").getCurrentRoomNumber()));
        assertEquals(Color.BLUE, ((TextView) row(rooms, 1).findViewById(R.id.roomName)).getCurrentTextColor());

        // Deleting the first room leaves 102 as the only room on the server.
        row(rooms, 0).findViewById(R.id.roomDelete).performClick();
        waitFor(() -> rooms.getAdapter().getCount() == 1);
        assertEquals("102", reservation("IP-SEED-1").getAsJsonArray("roomInfo").get(0).getAsJsonObject().get("roomName").getAsString());
    }

    @Test
    public void servicesAreAddedFromTemplatesWithANewTypeAndDeleted() throws Exception {
        InPatientListActivity ip = open(app);
        pickPatient(ip, 0);
        // Tab 2 shows the patient's services.
        selectTab(ip, 2);
        View services = ip.findViewById(R.id.ipDetailContainer);
        services.findViewById(R.id.add).performClick();
        // The started intent is kept so its result can be delivered back to the list screen once
        // the add screen has finished.
        Intent request = shadowOf(ip).peekNextStartedActivityForResult().intent;
        IPAddNewServiceActivity add = follow(ip, IPAddNewServiceActivity.class);
        stop(ip);
        // Two service types must be local before the spinner is used.
        waitFor(() -> IPPatientDb.getInstance().getServiceType().size() == 2);

        add.findViewById(R.id.spnServiceType).performClick();
        ListPopupWindow types = ShadowListPopupWindow.getLatestListPopupWindow();
        // The spinner offers three entries for the two types; its first entry opens a dialog for a
        // new type.
        assertEquals(3, types.getListView().getAdapter().getCount());
        types.performItemClick(0);
        AlertDialog newType = ShadowAlertDialog.getLatestAlertDialog();
        setText(newType, R.id.serviceType, "PHYSIOTHERAPY");
        setText(newType, R.id.serviceCost, "400");
        press(newType, DialogInterface.BUTTON_POSITIVE);
        // Saving the new type gives three types and fills the add screen's cost, shown as 400.0.
        waitFor(() -> IPPatientDb.getInstance().getServiceType().size() == 3);
        assertEquals("400.0", ((EditText) add.findViewById(R.id.serviceCost)).getText().toString());
        ((EditText) add.findViewById(R.id.serviceDesc)).setText("Knee exercises");
        // Save is a menu item on the add screen, which then finishes.
        shadowOf(add).clickMenuItem(R.id.save);
        waitFor(add::isFinishing);
        restart(ip);
        // The result is delivered by hand after the restart, as the system would do when the add
        // screen finishes.
        shadowOf(ip).receiveResult(request, Activity.RESULT_OK, null);

        ListView list = (ListView) services.findViewById(R.id.ipServicelist);
        assertEquals(1, list.getAdapter().getCount());
        assertOnScreen(services, R.id.ipServicelist);
        // The server copy must keep the new type, a cost of 400 and a service date that parses.
        JsonObject saved = reservation("IP-SEED-1").getAsJsonArray("serviceList").get(0).getAsJsonObject();
        assertEquals("PHYSIOTHERAPY", saved.get("serviceType").getAsString());
        assertEquals(400, saved.get("cost").getAsInt());
        assertTrue(Backend.parse(saved.get("sdate").getAsString()) != null);

        // Deleting the only service empties both the list and the server's serviceList.
        row(list, 0).findViewById(R.id.serviceDelete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, reservation("IP-SEED-1").getAsJsonArray("serviceList").size());
    }

    @Test
    public void staffAreAddedFromHrmsOrNewRemovedAndMadePrimaryDoctor() throws Exception {
        InPatientListActivity ip = open(app);
        // Waits for two HRMS staff members in the local store before opening the picker.
        waitFor(() -> IPPatientDb.getInstance().getHRMSStaffs(null).size() == 2);
        pickPatient(ip, 0);
        selectTab(ip, 3);
        View staff = ip.findViewById(R.id.ipDetailContainer);
        ListView list = (ListView) staff.findViewById(R.id.ipServicelist);

        staff.findViewById(R.id.add).performClick();
        ListView pick = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.searchlst);
        // The picker lists three rows for the two staff members; the third row is taken.
        assertEquals(3, pick.getAdapter().getCount());
        pick.performItemClick(row(pick, 2), 2, 2);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertOnScreen(staff, R.id.ipServicelist);
        // Marking that staff member as primary doctor stores EMP-1 as docId on the server record.
        row(list, 0).findViewById(R.id.setPrimaryDoctor).performClick();
        waitFor(() -> IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1").getPrimaryDoctor() != null);
        assertEquals("EMP-1", reservation("IP-SEED-1").getAsJsonObject("primaryDoctor").get("docId").getAsString());

        staff.findViewById(R.id.add).performClick();
        pick = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.searchlst);
        // With one staff member attached, the picker shows two rows. Its first row opens a form
        // for a new staff member instead of adding someone.
        assertEquals(2, pick.getAdapter().getCount());
        pick.performItemClick(row(pick, 0), 0, 0);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        setText(form, R.id.name, "Binu Paul");
        setText(form, R.id.phone, "9847000003");
        setText(form, R.id.category, "attender");
        press(form, DialogInterface.BUTTON_POSITIVE);
        // The new staff member is saved to HRMS, is found by a name search, and the server's hrms
        // table grows to three.
        waitFor(() -> IPPatientDb.getInstance().getHRMSStaffs("Binu").size() == 1);
        assertEquals(3, backend.table("hrms").size());

        // Deleting the attached staff member empties attendingStaffs on the server.
        row(list, 0).findViewById(R.id.delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, reservation("IP-SEED-1").getAsJsonArray("attendingStaffs").size());
    }

    @Test
    public void insuranceRequestsAreRaisedReviewedPrintedAndDeleted() throws Exception {
        InPatientListActivity ip = open(app);
        pickPatient(ip, 0);
        selectTab(ip, 4);
        View add = ip.findViewById(R.id.ipDetailContainer);
        // Saving with no description is refused with a toast.
        add.findViewById(R.id.save).performClick();
        assertEquals("Enter the description", ShadowToast.getTextOfLatestToast());

        // A task row with a description and a cost goes into the request's list before it is
        // saved.
        add.findViewById(R.id.add).performClick();
        Dialog row = ShadowDialog.getLatestDialog();
        setText(row, R.id.taskEt, "Knee surgery");
        setText(row, R.id.costET, "45000");
        press(row, DialogInterface.BUTTON_POSITIVE);
        assertOnScreen(add, R.id.list);
        ((EditText) add.findViewById(R.id.request_description)).setText("Pre-authorisation");
        add.findViewById(R.id.save).performClick();
        // Waits until the record holds one request. The server copy is PENDING and keeps the task
        // description.
        waitFor(() -> IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1").getInsurance_requests().size() == 1);
        idle();
        JsonObject sent = reservation("IP-SEED-1").getAsJsonArray("insurance_requests").get(0).getAsJsonObject();
        assertEquals("PENDING", sent.get("aprovalStatus").getAsString());
        assertEquals("Knee surgery", sent.getAsJsonArray("task").get(0).getAsJsonObject().get("description").getAsString());

        // The saved request also appears in the side container's list.
        assertOnScreen(ip.getWindow().getDecorView(), R.id.ipSideContainer);
        assertOnScreen(ip.findViewById(R.id.ipSideContainer), R.id.list);
        ListView requests = (ListView) ip.findViewById(R.id.ipSideContainer).findViewById(R.id.list);
        assertEquals(1, requests.getAdapter().getCount());
        // The edit dialog sets the status spinner to its third entry and the approved cost to
        // 40000.
        row(requests, 0).findViewById(R.id.edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((Spinner) edit.findViewById(R.id.spnStatus)).setSelection(2);
        setText(edit, R.id.costET, "40000");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1").getInsurance_requests().get(0).getApprovedAmount() == 40000f);
        // The expected status is read back from the spinner, so the check does not depend on the
        // spinner's labels.
        String status = (String) ((Spinner) edit.findViewById(R.id.spnStatus)).getSelectedItem();
        assertEquals(status, IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1").getInsurance_requests().get(0).getAprovalStatus());

        // The printed request must carry its heading, the patient name in capitals and the task.
        row(requests, 0).findViewById(R.id.print).performClick();
        assertTrue(lastPrinted(), lastPrinted().contains("INSURANCE REQUEST") && lastPrinted().contains("LAKSHMI MENON")
                && lastPrinted().contains("Knee surgery"));

        // Deleting empties both the local record's requests and the server's list.
        row(requests, 0).findViewById(R.id.delete).performClick();
        waitFor(() -> IPPatientDb.getInstance().getIPPatientByRecordId("IP-SEED-1").getInsurance_requests().isEmpty());
        assertEquals(0, reservation("IP-SEED-1").getAsJsonArray("insurance_requests").size());
    }

    @Test
    public void wardTemplatesAreRefreshedAddedEditedAndDeleted() throws Exception {
        // Ward templates are managed in settings, on tab 5.
        SettingActivity setting = openFromDashboard("admin", "admin123", R.id.btn_setting, SettingActivity.class);
        ((TabLayout) setting.findViewById(R.id.maintabs)).getTabAt(5).select();
        idle();
        View wards = setting.findViewById(R.id.ipWardContainer);
        ListView list = (ListView) wards.findViewById(R.id.nurseList);
        // Refresh loads three templates from the server.
        wards.findViewById(R.id.refresh).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertOnScreen(wards, R.id.nurseList);

        // A rent with a thousands separator is refused with a toast, and nothing reaches the
        // server.
        addWard(wards, "4,000");
        assertEquals("Enter a valid rent", ShadowToast.getTextOfLatestToast());
        assertEquals(3, backend.table("rooms").size());

        // A valid rent adds a fourth template.
        addWard(wards, "4000");
        waitFor(() -> list.getAdapter().getCount() == 4);

        // The same room type and name again, at another rent, is refused with an error toast, and
        // the server still holds four.
        addWard(wards, "3000");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error Adding Room template"));
        assertEquals(4, backend.table("rooms").size());

        // Finds the new template by its title containing 301, so the list order is not assumed.
        int icu = 0;
        while (!((TextView) row(list, icu).findViewById(R.id.title)).getText().toString().contains("301")) {
            icu++;
        }
        row(list, icu).findViewById(R.id.edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        setText(edit, R.id.rentVal, "4500");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        // The server's fourth room, the one added, takes the new rent of 4500.
        waitFor(() -> backend.table("rooms").get(3).get("roomRent").getAsFloat() == 4500f);

        // Deleting returns both the list and the server to three.
        row(list, icu).findViewById(R.id.delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, backend.table("rooms").size());
    }

    @Test
    public void hospitalBillsSyncAndAnInPatientBillPrints() throws Exception {
        // An IPD bill for IP-SEED-1 is put on the server before the screen opens, so the first
        // sync brings it down; its total of 1800 is the 1500 room rent plus the 300 ECG.
        JsonObject bill = JsonParser.parseString("{hospId:'HOSP001', billId:'IPB-7', billCounter:7, module:'IPD',"
                + " recordId:'IP-SEED-1', patId:'PAT00002', patName:'Lakshmi Menon', billingBeneficiary:'DOC002', totalCost:1800,"
                + " items:[{remarks:'ROOM RENT', cost:1500, category:2}, {remarks:'ECG', cost:300, category:1}]}").getAsJsonObject();
        // A logTime of now places the bill inside today's range for the local query below.
        bill.addProperty("logTime", Backend.format(new Date()));
        backend.table("bills").add(bill);
        InPatientListActivity ip = open(app);
        // Local lookup by record, patient, module and a date range of today.
        waitFor(() -> HospBillingDb.getInstance().getHospbilling("IP-SEED-1", "PAT00002", "IPD", new Date(), new Date()).size() == 1);
        // Once that sync has run, a last sync time is stored for the hospital.
        assertFalse(LocalStorage.getInstance().getLastIPBillDataSyncTime("HOSP001").isEmpty());

        pickPatient(ip, 0);
        // Tab 5 lists the patient's bills.
        selectTab(ip, 5);
        ListView bills = (ListView) ip.findViewById(R.id.ipBillslist);
        assertEquals(1, bills.getAdapter().getCount());
        row(bills, 0).findViewById(R.id.print).performClick();
        // The printed bill must show its id, the patient and doctor names in capitals, and the ECG
        // line.
        assertTrue(lastPrinted(), lastPrinted().contains("IPB-7") && lastPrinted().contains("LAKSHMI MENON")
                && lastPrinted().contains("ECG") && lastPrinted().contains("DR. MEERA NAIR"));
    }
}
