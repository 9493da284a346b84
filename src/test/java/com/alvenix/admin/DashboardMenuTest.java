/*
 * Drives the dashboard's menu as the super user and checks what each entry leaves behind in the
 * backend, in LocalStorage, in toasts or in Phone's SMS record. Each test logs in through
 * dashboard, fires a menu id with pickMenu, and answers any pick-list with pickItem. Results are
 * awaited with waitFor where they depend on server replies. Phone.withSmsService runs before every
 * test, so each one starts with the SMS service set up.
 */
package com.alvenix.admin;

import android.widget.ListView;

import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.PhoneSMSSetting;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The dashboard's super-user menu: working hospital, server restart, OTP SMS and the push token. */
public class DashboardMenuTest extends AppTest {

    /** Picks an entry of the pick-list dialog shown last, as a tap on it does. */
    static void pickItem(String item) {
        // The last dialog must be a support-library AlertDialog, or the cast throws
        // ClassCastException.
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // item.equals is called on each entry, so only a String entry with that exact text
            // matches. The first match wins when names repeat.
            if (item.equals(list.getItemAtPosition(i))) {
                // A null view stands in for the row, and the position doubles as the item id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reaching here means the list has no such entry, and the test fails.
        throw new AssertionError("no item " + item);
    }

    @Before
    public void phone() {
        Phone.withSmsService();
    }

    @Test
    public void superUserChoosesWorkingHospital() throws Exception {
        DashboardActivity dash = dashboard("super", "super123");
        pickMenu(dash, R.id.setHosp);
        // Without a stored hospital list, the menu only shows this toast and offers no choice.
        assertEquals("Save Alvenix Hosp List First", ShadowToast.getTextOfLatestToast());

        // Gson reads the unquoted names and single-quoted strings here because its fromJson
        // parsing is lenient.
        List<Hospital> saved = new Gson().fromJson("[{hospId:'HOSP001',name:'Sunrise Clinic'},"
                + "{hospId:'HOSP007',name:'Hill View Hospital'}]", new TypeToken<List<Hospital>>() {}.getType());
        LocalStorage.getInstance().setAlvenixHospList(saved);
        pickMenu(dash, R.id.setHosp);
        pickItem("Hill View Hospital");
        // The choice is made by display name but stored by id, so Hill View Hospital maps to
        // HOSP007.
        assertEquals("HOSP007", LocalStorage.getInstance().getHospital().getHospId());
    }

    @Test
    public void restartProcessAsksServer() throws Exception {
        DashboardActivity dash = dashboard("super", "super123");
        // Counting first keeps the check right whatever was already recorded.
        int before = backend.restartCategories().size();
        pickMenu(dash, R.id.restartProcess);
        pickItem("MONGO_RESTART");
        waitFor(() -> backend.restartCategories().size() == before + 1);
        // The new entry sits at index before, just past the earlier ones.
        assertEquals("MONGO_RESTART", backend.restartCategories().get(before));
    }

    @Test
    public void sendOtpTextsEachPendingOtp() throws Exception {
        backend.addOtp("481516", "9847111111");
        backend.addOtp("234200", "9847222222");
        DashboardActivity dash = dashboard("super", "super123");
        pickMenu(dash, R.id.sendOTP);
        // Two texts leave 88, and the single text in the next test leaves 89, so the count drops
        // by one per message.
        waitFor(() -> Phone.smsLeftToday() == 88);
        // The last text goes to the second OTP added, and its wording must match exactly, double
        // space included.
        Phone.assertLastSms("9847222222", "login OTP Validation code is  234200");
        for (JsonObject otp : backend.otps()) {
            assertTrue(otp.get("handedOut").getAsBoolean());
        }
    }

    @Test
    public void spentDailySmsCountWaitsForANewDay() throws Exception {
        backend.addOtp("111111", "9847111111");
        DashboardActivity dash = dashboard("super", "super123");
        PhoneSMSSetting spent = LocalStorage.getInstance().getSMSRepeatCouner();
        // A daily count of zero must stop the send before any pendingOTP/ request is made.
        spent.setDailyCount(0);
        LocalStorage.getInstance().setSMSRepeatCouner(spent);
        pickMenu(dash, R.id.sendOTP);
        assertEquals(0, backend.requests("pendingOTP/").size());

        Calendar sameDayLastMonth = Calendar.getInstance();
        sameDayLastMonth.add(Calendar.MONTH, -1);
        // The stored day is set to the same day of the month, one month back, so only a comparison
        // that includes the month treats it as an earlier day and lets texts go again.
        spent.setToday(sameDayLastMonth.getTime());
        LocalStorage.getInstance().setSMSRepeatCouner(spent);
        pickMenu(dash, R.id.sendOTP);
        waitFor(() -> Phone.smsLeftToday() == 89);
    }

    @Test
    public void cleanUpThenResendOtpsOfLastHours() throws Exception {
        // One hour in milliseconds: 3,600,000.
        long hour = 3600 * 1000L;
        backend.addOtp("100001", "9847100001", new Date(System.currentTimeMillis() - hour));
        backend.addOtp("100020", "9847100020", new Date(System.currentTimeMillis() - 20 * hour));
        backend.addOtp("100030", "9847100030", new Date(System.currentTimeMillis() - 30 * hour));
        DashboardActivity dash = dashboard("super", "super123");

        pickMenu(dash, R.id.cleanUpOTP);
        waitFor(() -> "Clean up OTP done".equals(ShadowToast.getTextOfLatestToast()));
        // Of the OTPs aged 1, 20 and 30 hours, clean-up keeps two.
        assertEquals(2, backend.otps().size());

        pickMenu(dash, R.id.resendOTP);
        // The 24-hour window covers the 1-hour and 20-hour OTPs, so two texts go out (90 becomes
        // 88) and the toast reads "OTP Count2".
        pickItem("24");
        waitFor(() -> Phone.smsLeftToday() == 88);
        assertEquals("OTP Count2", ShadowToast.getTextOfLatestToast());
        // The last text is the 20-hour OTP.
        Phone.assertLastSms("9847100020", "login OTP Validation code is  100020");
    }

    @Test
    public void pushTokenRegisteredAtStartAndFromMenu() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        int before = backend.requests("setFcmId/").size();
        DashboardActivity dash = dashboard("super", "super123");
        // Logging in alone registers the token, both locally and on the nurse record.
        waitFor(() -> token.equals(LocalStorage.getInstance().getFcmToken()));
        assertEquals(token, backend.nurseByUser("super").get("fcmId").getAsString());

        pickMenu(dash, R.id.fcm_config);
        // The menu clears the stored token at once. Registration then refills it, giving two
        // setFcmId/ requests: the start-up one and this one.
        assertEquals("", LocalStorage.getInstance().getFcmToken());
        waitFor(() -> token.equals(LocalStorage.getInstance().getFcmToken()));
        assertEquals(before + 2, backend.requests("setFcmId/").size());

        // After the backend revokes its tokens, the same menu entry closes the dashboard and
        // leaves the stored token empty.
        backend.revokeTokens();
        pickMenu(dash, R.id.fcm_config);
        waitFor(dash::isFinishing);
        assertEquals("", LocalStorage.getInstance().getFcmToken());
    }
}
