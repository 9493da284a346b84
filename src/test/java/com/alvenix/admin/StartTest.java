/*
 * Covers the session lifecycle through the real activities against the fake backend: splash
 * routing by stored session, login success and refusal, logout, password change and the
 * dashboard's header, licence dialog and permission gate. Each test signs in through helpers from
 * the shared base class and then reads the stored token, nurse and hospital from LocalStorage to
 * confirm what each screen wrote. Two token states are kept apart: null means no session was ever
 * stored, while an empty string means a session was cleared by logout, expiry or a changed doctor
 * list.
 */
package com.alvenix.admin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenix.admin.Ledger.HospLedgerActivity;
import com.alvenix.admin.engine.LocalStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login, logout, password change and the dashboard. */
public class StartTest extends AppTest {

    private SplashActivity splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of main-looper time lets the splash's delayed routing run before the caller
        // inspects which activity it started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    @Test
    public void splashRoutesBySession() throws Exception {
        follow(splash(), AdminAuthActivity.class);

        login("admin", "admin123");
        follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), DashboardActivity.class);
    }

    @Test
    public void expiredSessionGoesToLogin() throws Exception {
        login("admin", "admin123");
        backend.revokeTokens();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Expiry may show as either a started activity or a finishing splash, so the wait accepts
        // both before checking the cleared token.
        waitFor(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        assertEquals("", LocalStorage.getInstance().getToken());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void changedDoctorListForcesNewLogin() throws Exception {
        login("desk", "desk123");
        JsonObject nurse = backend.nurseByUser("desk");
        // An empty doctor list with no lastUpdated stamp makes the stored session look stale,
        // which must send the splash to login and clear the token.
        nurse.add("docs", new JsonArray());
        nurse.remove("lastUpdated");
        backend.putNurse(nurse);
        follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), AdminAuthActivity.class);
        assertEquals("", LocalStorage.getInstance().getToken());
    }

    private AdminAuthActivity submit(String user, String password) throws Exception {
        // A new activity per call keeps earlier attempts' state out; the caller waits for the
        // outcome since the click returns at once.
        AdminAuthActivity auth = Robolectric.buildActivity(AdminAuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.userName)).setText(user);
        ((EditText) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.btnLogin).performClick();
        return auth;
    }

    @Test
    public void loginStoresSessionAndOpensDashboard() throws Exception {
        AdminAuthActivity auth = submit("admin", "admin123");
        waitFor(() -> auth.isFinishing());
        follow(auth, DashboardActivity.class);
        assertEquals("NUR001", LocalStorage.getInstance().getNurse().getNurId());
        assertEquals("HOSP001", LocalStorage.getInstance().getHospital().getHospId());
        assertFalse(LocalStorage.getInstance().getToken().isEmpty());
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyField() throws Exception {
        AdminAuthActivity auth = submit("admin", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(auth.isFinishing());
        assertNull(shadowOf(auth).getNextStartedActivity());
        // A refused login stores nothing, so the token stays null rather than being set to the
        // empty string.
        assertNull(LocalStorage.getInstance().getToken());

        AdminAuthActivity empty = submit("admin", "");
        // An empty password is caught on the field itself with an error and starts nothing.
        assertTrue(((EditText) empty.findViewById(R.id.password)).getError() != null);
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTokenAndReturnsToLogin() throws Exception {
        DashboardActivity dash = dashboard("admin", "admin123");
        pickMenu(dash, R.id.logOut);
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("", LocalStorage.getInstance().getToken());
        follow(dash, AdminAuthActivity.class);
    }

    @Test
    public void changedPasswordLogsInAndOldIsRefused() throws Exception {
        DashboardActivity dash = dashboard("desk", "desk123");
        pickMenu(dash, R.id.changePass);
        ChangePasswordActivity change = follow(dash, ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.password)).setText("wrong");
        ((EditText) change.findViewById(R.id.newPassword)).setText("newdesk9");
        ((EditText) change.findViewById(R.id.confirmPassword)).setText("newdesk9");
        change.findViewById(R.id.btnChangePassword).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A wrong current password must surface the backend's 400 in the toast, leave the screen
        // open and keep the stored password unchanged.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Change password failed:400"));
        assertFalse(change.isFinishing());
        assertEquals("desk123", backend.nurseByUser("desk").get("password").getAsString());
        // Clearing toasts lets the later wait for a toast see only the refusal of the old
        // password, not this failure.
        ShadowToast.reset();

        ((EditText) change.findViewById(R.id.password)).setText("desk123");
        ((EditText) change.findViewById(R.id.newPassword)).setText("newdesk9");
        ((EditText) change.findViewById(R.id.confirmPassword)).setText("newdesk9");
        change.findViewById(R.id.btnChangePassword).performClick();
        waitFor(() -> change.isFinishing());

        assertEquals("newdesk9", backend.nurseByUser("desk").get("password").getAsString());
        // After the change the old password must fail and the new one must complete login.
        AdminAuthActivity old = submit("desk", "desk123");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(old.isFinishing());
        AdminAuthActivity fresh = submit("desk", "newdesk9");
        waitFor(() -> fresh.isFinishing());
    }

    @Test
    public void dashboardShowsHospitalGatesButtonsAndChecksLicence() throws Exception {
        DashboardActivity dash = dashboard("admin", "admin123");
        String header = ((TextView) dash.findViewById(R.id.txtHospital)).getText().toString();
        // The header stacks the hospital name, the city in parentheses and the licence expiry
        // line.
        assertTrue(header, header.startsWith("Sunrise Clinic\n(Kochi)\nSW Licence Valid Upto:"));
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertEquals("SW LICENCE VALIDITY", shadowOf(licence).getTitle().toString());

        // The licence dialog being open does not block the ledger button for the admin.
        dash.findViewById(R.id.btn_hospLedger).performClick();
        assertEquals(HospLedgerActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());

        press(licence, Dialog.BUTTON_POSITIVE);
        // Confirming the licence dialog closes the dashboard.
        assertTrue(dash.isFinishing());

        DashboardActivity desk = dashboard("desk", "desk123");
        desk.findViewById(R.id.btn_hospLedger).performClick();
        // The desk user gets a permission toast instead of the ledger screen.
        assertEquals("No Permission to access this menu", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(desk).getNextStartedActivity());
    }
}
