package com.alvenix.admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the replacement backend: one backend per Robolectric sandbox (NetworkConstants
 * reads the server address once per class load), its state and the singletons fresh for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Printed.class)
public abstract class AppTest {

    /** Records the pages HTMLPrinter hands to the print framework, oldest first. */
    @Implements(WebView.class)
    public static class Printed extends ShadowWebView {
        static final List<String> pages = new ArrayList<>();

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            if (getWebViewClient() != null && getWebViewClient().getClass().getEnclosingClass() == HTMLPrinter.class) {
                pages.add(data);
            }
        }

        /** The page printed last, or null. */
        static String last() {
            return pages.isEmpty() ? null : pages.get(pages.size() - 1);
        }
    }

    static Backend backend;
    protected Application app;

    private static final String[] SINGLETONS = {
            "engine.LocalStorage", "engine.net.NetworkManager", "engine.db.PatientDb", "LabSystem.db.Labdb",
            "Pharmacy.db.PharmaDb", "Ledger.db.LedgerDb", "BillingSystem.db.HospBillingDb",
            "InPatient.engine.db.IPPatientDb", "engine.AdminManager", "engine.AppointmentManager",
            "engine.DoctorsManager", "engine.LabManager", "engine.StatsManager", "engine.UserProfileManager",
            "InPatient.engine.manage.IPManager", "InPatient.engine.manage.IPServiceTypeManager",
            "InPatient.engine.phr.IPPhrManager", "InPatient.engine.phr.IPPhrTemplateManager",
            "Ledger.data.LedgerManager", "Pharmacy.data.PharmaManager"};

    @Before
    public void pointAppAtBackend() throws Exception {
        if (backend == null) {
            backend = Backend.start(0);
        }
        backend.reset();
        Printed.pages.clear();
        app = RuntimeEnvironment.getApplication();
        // As on a phone where the user has granted what the dashboard asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS);
        // As after the app's first run: the one-time preference wipe is done.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("GET_IP_ADDRESS_BASE", backend.baseUrl())
                .putBoolean("updateRequired", false).commit();
        NetworkConstants.urlMap.size();
    }

    @After
    public void dropSingletons() throws Exception {
        // Replies still on their way belong to this test: cancelled, none reaches the next one.
        RequestQueue queue = requestQueue();
        if (queue != null) {
            queue.cancelAll(request -> true);
        }
        for (String name : SINGLETONS) {
            Field f = Class.forName("com.alvenix.admin." + name).getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The app's request queue, or null before the network manager is made. */
    private static RequestQueue requestQueue() throws Exception {
        Field instance = NetworkManager.class.getDeclaredField("mInstance");
        Field queue = NetworkManager.class.getDeclaredField("mRequestQueue");
        instance.setAccessible(true);
        queue.setAccessible(true);
        Object manager = instance.get(null);
        return manager == null ? null : (RequestQueue) queue.get(manager);
    }

    /**
     * Runs the main looper, and its clock in steps of 50 ms, until the condition holds, at most 10 s
     * of real time, as replies arrive through it.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Runs the started intents of the given service type (Service.class: every service), one after
     * another, as the system runs them; other intents are dropped.
     */
    protected static void runStartedServices(Class<? extends Service> only) throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (only.isAssignableFrom(Class.forName(next.getComponent().getClassName()))) {
                runService(next);
            }
        }
    }

    /**
     * Runs one started service intent on a worker thread, as the system runs an IntentService. The
     * main looper's replies are delivered only while the worker waits: a wake-up sent before it
     * waits would be missed, and the service would sit out its timeout.
     */
    @SuppressWarnings("unchecked")
    protected static void runService(Intent intent) throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, intent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        long end = System.nanoTime() + 10_000_000_000L;
        while (worker.isAlive()) {
            Thread.State state = worker.getState();
            if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
        }
    }

    /** The dashboard of a freshly logged-in user, its options menu made. */
    protected static DashboardActivity dashboard(String user, String password) throws Exception {
        login(user, password);
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dash;
    }

    /**
     * Logs in, opens the dashboard and presses one of its buttons, as a user does behind the licence
     * dialog; returns the screen the button starts, built and shown.
     */
    protected static <T extends Activity> T openFromDashboard(String user, String password, int buttonId,
                                                              Class<T> expected) throws Exception {
        DashboardActivity dash = dashboard(user, password);
        dash.findViewById(buttonId).performClick();
        return follow(dash, expected);
    }

    /**
     * Asserts that each view, once laid out, has a height, lies inside the window and is not cut by its
     * parents, where a user reaches all of it.
     */
    protected static void assertOnScreen(View root, int... ids) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            View view = root.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            Rect shown = new Rect();
            assertTrue(view.getResources().getResourceEntryName(id) + " off screen", view.isShown()
                    && view.getHeight() > 0 && at[1] + view.getHeight() <= view.getRootView().getHeight()
                    && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight());
        }
    }

    /** Picks an item of the dashboard's options menu, as a tap on it does. */
    protected static void pickMenu(DashboardActivity dash, int id) {
        dash.onOptionsItemSelected(((Toolbar) dash.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    /** Presses a dialog button; its click arrives through the main looper. */
    protected static void press(Dialog dialog, int which) {
        Button button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the app's own manager, as the login screen does. */
    protected static void login(String user, String password) throws Exception {
        final Object[] result = new Object[1];
        AdminManager.getInstance().loginNurse(user, password, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                result[0] = response;
            }

            @Override
            public void onError(int code, String message) {
                result[0] = message;
            }
        });
        waitFor(() -> result[0] != null);
        assertTrue(LocalStorage.getInstance().getToken() != null);
    }

    /** Waits for the given activity to start another, then builds and shows that one. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
