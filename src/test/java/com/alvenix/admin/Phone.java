package com.alvenix.admin;

import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.alvenix.admin.engine.LocalStorage;
import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's SMS side: a device SMS service for SmsManager, what was sent and the app's daily count. */
class Phone {

    /** Registers the system SMS service a phone has (subscription 1, GSM), which Robolectric lacks. */
    static void withSmsService() {
        Binder binder = new Binder();
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == IBinder.class ? binder : type == int.class ? (Object) 1
                            : type == boolean.class ? (Object) false : null;
                });
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }

    static int smsLeftToday() {
        return LocalStorage.getInstance().getSMSRepeatCouner().getDailyCount();
    }

    /** The last SMS went to the phone and holds the text. */
    static void assertLastSms(String phone, String text) {
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(phone, sms.getDestinationAddress());
        String sent = String.join("", sms.getParts());
        assertTrue(sent, sent.contains(text));
    }
}
