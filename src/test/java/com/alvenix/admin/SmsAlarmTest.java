/*
 * Drives the booking-token SMS loop end to end: a fake backend holds pending SMS entries for
 * DOC001, the admin switches on booking SMS in the settings screen, and the test fires the
 * scheduled alarm by hand. It then checks the phone's send count, the last message, the backend
 * entry statuses and that the alarm re-arms itself. The later phases reuse the same activity,
 * alarm manager and stored counter, so their order matters: expire the counter, change the
 * doctor's name and add a booking, re-save, then switch off.
 */
package com.alvenix.admin;

import android.app.AlarmManager;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;

import com.alvenix.admin.Setting.SettingActivity;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.PhoneSMSSetting;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The appointment-token SMS loop, started from the message settings. */
public class SmsAlarmTest extends AppTest {

    @Test
    public void bookingSmsSettingStartsTokenSmsAlarm() throws Exception {
        Phone.withSmsService();
        backend.addSms("DOC001", "7", "Mary Kurian", "9847444444");
        backend.addSms("DOC001", "8", "Tom Jose", "9847555555");
        SettingActivity setting = openFromDashboard("admin", "admin123", R.id.btn_setting, SettingActivity.class);
        ((TabLayout) setting.findViewById(R.id.maintabs)).getTabAt(1).select();
        // Runs pending main-looper work so the second tab's content is in place before its
        // checkbox is looked up.
        shadowOf(getMainLooper()).idle();
        ((CheckBox) setting.findViewById(R.id.smsBooking)).setChecked(true);
        setting.findViewById(R.id.save).performClick();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Measured from now, so time spent in setup shrinks it; the 800,000 to 900,000 ms window
        // accepts an alarm due within 15 minutes and more than about 13 minutes ahead.
        long inMs = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(inMs), inMs > 800000 && inMs <= 900000);
        shadowOf(alarms).fireAlarm(alarm);

        // The counter reaching 88 is the sign that this round's sends finished; only the later
        // booking, token 8, is checked as the last SMS.
        waitFor(() -> Phone.smsLeftToday() == 88);
        List<JsonObject> asked = backend.requests("localSMSList/");
        assertEquals("DOC001", asked.get(asked.size() - 1).getAsJsonObject("query").get("docId").getAsString());
        Phone.assertLastSms("9847555555", "Dear Tom,Ur token is 8 for Dr. Drishya Menon\nDownload ");
        for (JsonObject sms : backend.smsEntries()) {
            assertEquals("SENT", sms.get("status").getAsString());
        }
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        // The re-armed alarm must carry the SMS purpose extra, not just any pending intent.
        assertEquals("OP_SMS", shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("purpose"));

        // An hour on, the stored counter's end time has passed: switching on again still re-arms.
        PhoneSMSSetting spent = LocalStorage.getInstance().getSMSRepeatCouner();
        // An end time one second in the past marks the stored counter as spent, so the next save
        // has to re-arm from an expired state.
        spent.setEndTime(new Date(System.currentTimeMillis() - 1000));
        LocalStorage.getInstance().setSMSRepeatCouner(spent);
        JsonObject hosp = backend.hospital("HOSP001");
        hosp.getAsJsonArray("staff").get(0).getAsJsonObject().addProperty("staffName", "Drupad Iyer");
        backend.putHospital(hosp);
        backend.addSms("DOC001", "9", "Anu Varghese", "9847666666");
        setting.findViewById(R.id.save).performClick();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor(() -> Phone.smsLeftToday() == 87);
        // The expected text spaces the doctor's name differently and drops the download line, so
        // the message for this round is checked as a whole.
        Phone.assertLastSms("9847666666", "Dear Anu,Ur token is 9 for Dr.Drupad Iyer\n");
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);

        // Switched off, the loop stops at its next round.
        ((CheckBox) setting.findViewById(R.id.smsBooking)).setChecked(false);
        setting.findViewById(R.id.save).performClick();
        // The request count is taken before firing so the wait below detects exactly one more list
        // fetch.
        int asked2 = backend.requests("localSMSList/").size();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor(() -> backend.requests("localSMSList/").size() == asked2 + 1);
        // The round still fetches the list; after a further second of looper time no alarm may
        // remain, which shows the switched-off loop did not re-arm.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
