/*
 * Tests feed Firebase push messages and a token refresh to the app's services, built by
 * Robolectric, and check what the app does next. deliver() hands one message to a new messaging
 * service and reads back the notification posted with id 0. The OTP test also registers a phone
 * SMS service and checks the text sent and the daily SMS count. The token test checks that the new
 * token is stored locally, posted to setFcmId and saved on the user's server record.
 */
package com.alvenix.admin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.MyFirebaseInstanceIDService;
import com.alvenix.admin.engine.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and token refresh, as Firebase hands them to the app's services. */
public class PushTest extends AppTest {

    private Notification deliver(Map<String, String> data, RemoteMessage.Notification payload) {
        // A new service instance is built and created for each message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("1234567890", data, payload));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read by id 0, the id this test expects the service to post under.
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void otpPushTextsOtpAndNotifiesOpeningDashboard() throws Exception {
        // Without this SMS service, SmsManager could not send the OTP.
        Phone.withSmsService();
        login("super", "super123");
        // The OTP the app should text is stored on the server for this phone.
        backend.addOtp("775533", "9847333333");
        Map<String, String> data = new HashMap<>();
        data.put("purpose", "OTP");
        data.put("phone", "9847333333");
        Notification n = deliver(data, null);
        assertEquals("OTP", shadowOf(n).getContentTitle().toString());
        assertEquals("OTP for 9847333333", shadowOf(n).getContentText().toString());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The SMS goes out after the notification, so the test waits for the daily count to reach
        // 89.
        waitFor(() -> Phone.smsLeftToday() == 89);
        // The double space before the code is part of the app's message.
        Phone.assertLastSms("9847333333", "login OTP Validation code is  775533");
    }

    @Test
    public void notificationPayloadGivesTitleAndText() {
        // With no data map, the title and text come from the notification payload.
        Notification n = deliver(Collections.<String, String>emptyMap(),
                new RemoteMessage.Notification("Stock low", "Paracetamol below 10 strips"));
        assertEquals("Stock low", shadowOf(n).getContentTitle().toString());
        assertEquals("Paracetamol below 10 strips", shadowOf(n).getContentText().toString());
    }

    @Test
    public void tokenRefreshRegistersNewToken() throws Exception {
        login("admin", "admin123");
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The refresh stores the token in LocalStorage, and the test waits for that.
        waitFor(() -> token.equals(LocalStorage.getInstance().getFcmToken()));
        List<JsonObject> sent = backend.requests("setFcmId/");
        // Takes the newest setFcmId request, since the login may have sent earlier ones.
        JsonObject body = sent.get(sent.size() - 1).getAsJsonObject("body");
        assertEquals("admin", body.get("user").getAsString());
        assertEquals(token, body.get("fcmId").getAsString());
        assertEquals(token, backend.nurseByUser("admin").get("fcmId").getAsString());
    }
}
