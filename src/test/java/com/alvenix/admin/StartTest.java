package com.alvenix.admin;

import com.alvenix.admin.engine.LocalStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

public class StartTest extends AppTest {

    @Test
    public void withoutSessionSplashGoesToLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        follow(splash, AdminAuthActivity.class);
    }

    @Test
    public void withSessionSplashGoesToDashboard() throws Exception {
        login("admin", "admin123");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> backend.requests("nurse/").size() > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        follow(splash, DashboardActivity.class);
    }
}
