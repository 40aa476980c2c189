package kr.ne.pridania;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.widget.EditText;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.Util.SharedPreferenceManager;

/**
 * What the job tests share: the program's start as the host runs it (the manifest's launcher,
 * the user's permission grants) and a sign-in through the login form against the local servers
 * (stubs/start.sh), which leads to the MainActivity that LoginActivity starts.
 */
public final class JobSupport {

    /**
     * These must match the seeded user in stubs/api/seed.json. The no-argument loginToMain() signs
     * in with them.
     */
    public static final String USER = "tester";
    public static final String PASSWORD = "test1234";

    private JobSupport() {
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            // Each provider is created with its own manifest ProviderInfo, so its authority and
            // attributes match the declaration.
            Robolectric.buildContentProvider(
                    (Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** The user grants what the manifest asks for, as on the device's permission screen. */
    public static Application grantPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every requested permission is granted at once. TedPermission then finds them all granted
        // and only reports the grant.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        return app;
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds; background
     * work (HTTP, SIP) goes on meanwhile.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // The deadline follows the wall clock, not the looper's clock, so background HTTP and SIP
        // threads get real time to answer.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Posted work runs before the condition is read. Otherwise a result already handed to
            // the main thread would be missed.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // This keeps the interrupt flag set for the caller and gives up as if the wait had
                // timed out.
                Thread.currentThread().interrupt();
                return false;
            }
            // The looper clock moves by the 50 ms just slept, so delayed posts due in that time
            // run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // One last idle and check after the deadline, so a result that arrived during the final
        // sleep still counts.
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** Opens the launcher with the guide already seen and the permissions granted. */
    public static ActivityController<LoginActivity> startLogin() throws Exception {
        installProviders();
        Application app = grantPermissions();
        // This must be set before the launcher is built, since the launcher reads it while
        // starting.
        SharedPreferenceManager.setShowGuidePage(app, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        // This runs after setup, because the permission screens are only queued once the launcher
        // has asked for them.
        showPermissionScreens(app);
        return login;
    }

    /**
     * Opens the permission screens that TedPermission started, as Android would; with the
     * permissions granted, each one reports the grant to its listener and closes.
     */
    public static void showPermissionScreens(Application app) {
        Intent next;
        // This drains the whole start queue. Intents for other activities are consumed and
        // dropped, and screens queued while handling one are handled too.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (TedPermissionActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(TedPermissionActivity.class, next).setup();
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** Types the ID and password into the login form and taps the login button. */
    public static void submitLogin(LoginActivity login, String id, String password) {
        assertTrue("login form shown", waitFor(() -> login.findViewById(R.id.loginButton).isShown(), 10000));
        ((EditText) login.findViewById(R.id.idInput)).setText(id);
        ((EditText) login.findViewById(R.id.pswdInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** The next activity of the target class that the given one has started, or null. */
    public static Intent nextStarted(Activity from, Class<? extends Activity> target) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Implicit intents (no component) and other classes are skipped and removed from the
        // queue. A later call will not see them again.
        while (next != null && (next.getComponent() == null
                || !target.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /** The activity of the target class that the given one starts, once it has started it. */
    public static Intent waitForStarted(Activity from, Class<? extends Activity> target, long millis) {
        // A one-element array lets the lambda hand out the intent it found.
        Intent[] started = new Intent[1];
        // The result of waitFor is ignored. On timeout the array still holds null, which is
        // returned.
        waitFor(() -> (started[0] = nextStarted(from, target)) != null, millis);
        return started[0];
    }

    /** Signs in as the seeded user and opens the MainActivity that the login starts. */
    public static ActivityController<MainActivity> loginToMain() throws Exception {
        return loginToMain(USER, PASSWORD);
    }

    /** Signs in as the given user (stubs/api/seed.json) and opens the MainActivity the login starts. */
    public static ActivityController<MainActivity> loginToMain(String user, String password) throws Exception {
        LoginActivity login = startLogin().get();
        Intent[] main = new Intent[1];
        // A user signed in earlier in this process is signed in again by auto-login.
        waitFor(() -> (main[0] = nextStarted(login, MainActivity.class)) != null
                || login.findViewById(R.id.loginButton).isShown(), 20000);
        // A null here means the login form appeared and auto-login did not start MainActivity.
        if (main[0] == null) {
            submitLogin(login, user, password);
            main[0] = waitForStarted(login, MainActivity.class, 20000);
        }
        assertTrue("login leads to MainActivity", main[0] != null);
        // Robolectric only records the start, so the test builds MainActivity from the recorded
        // intent.
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup();
    }
}
