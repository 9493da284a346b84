/*
 * Runs the app as a program. It starts the in-memory backend, stores its URL in default
 * preferences and loads the network constants class so the app picks up that address, then grants
 * permissions. It launches the launcher activity and follows at most five screens, saving each
 * one, plus any showing dialog, as a numbered PNG under target/screens. On the login activity it
 * fills in the user and password from system properties and clicks login.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host program here: starts the replacement backend, launches the manifest's launcher
 * activity under Robolectric, follows where the app routes (logging in with -Drun.user and
 * -Drun.password on the login screen) and saves a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    private int shot;

    @Test
    public void run() throws Exception {
        Backend backend = Backend.start(0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("GET_IP_ADDRESS_BASE", backend.baseUrl()).commit();
        // The app reads its server address once, when this class loads.
        Class.forName("com.alvenix.admin.engine.net.NetworkConstants");
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.SEND_SMS");

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        for (int step = 0; activity != null && step < 5; step++) {
            save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
            }
            if (activity.getClass().getSimpleName().equals("AdminAuthActivity")) {
                int id = activity.getResources().getIdentifier("userName", "id", app.getPackageName());
                ((EditText) activity.findViewById(id)).setText(System.getProperty("run.user", "admin"));
                id = activity.getResources().getIdentifier("password", "id", app.getPackageName());
                ((EditText) activity.findViewById(id)).setText(System.getProperty("run.password", "admin123"));
                id = activity.getResources().getIdentifier("btnLogin", "id", app.getPackageName());
                activity.findViewById(id).performClick();
            }
            activity = start(next(activity));
        }
        backend.stop();
    }

    private static Intent next(Activity from) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return shadowOf(from).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
