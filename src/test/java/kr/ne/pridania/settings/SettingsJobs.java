package kr.ne.pridania.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuHelper;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.R;

/** What the settings job tests share: menu pages, home tiles and the local API's internal hooks. */
final class SettingsJobs {

    private SettingsJobs() {
    }

    /**
     * Signs in as the seeded user (auto-login when a user is still stored in this process).
     */
    static MainActivity login() throws Exception {
        return login(JobSupport.USER, JobSupport.PASSWORD);
    }

    /** Signs in as another seeded user (stubs/api/seed.json), for tests that need their own sign-in. */
    static MainActivity login(String user, String password) throws Exception {
        return JobSupport.loginToMain(user, password).get();
    }

    /** Switches MainActivity to the menu page with this title, as its drawer and tiles do. */
    static Fragment openMenu(MainActivity main, int titleRes, Class<? extends Fragment> page) {
        // The page swap may land after this call returns, so the container is polled below.
        main.changeMainMenu(titleRes);
        Fragment[] shown = new Fragment[1];
        // The assignment inside isInstance keeps the last fragment seen, so the one that passed
        // the check is returned.
        assertTrue(page.getSimpleName() + " shown", JobSupport.waitFor(() -> page.isInstance(
                shown[0] = main.getSupportFragmentManager().findFragmentById(R.id.container)), 5000));
        return shown[0];
    }

    /** Builds the activity that `from` started last, as the host would. */
    static <T extends Activity> T follow(Activity from, Class<T> target) {
        // The ten seconds allow for sign-in and server reads that happen before the start is
        // recorded.
        Intent next = JobSupport.waitForStarted(from, target, 10000);
        assertNotNull(target.getSimpleName() + " started", next);
        return Robolectric.buildActivity(target, next).setup().get();
    }

    /**
     * Builds the activity that `from` starts once the permission screen that it started first
     * (TedPermission, with the permissions granted) has reported the grant.
     */
    static <T extends Activity> T followPermitted(Activity from, Class<T> target) {
        Intent[] next = new Intent[1];
        // Each poll takes the next recorded start. A TedPermission start is set up so it reports
        // the grant, and polling goes on. Any other start is dropped.
        JobSupport.waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i == null || i.getComponent() == null) return false;
            if (TedPermissionActivity.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildActivity(TedPermissionActivity.class, i).setup();
                return false;
            }
            // The assignment stores the match and is always non-null, so it only runs once the
            // class names are equal.
            return target.getName().equals(i.getComponent().getClassName()) && (next[0] = i) != null;
        }, 10000);
        assertNotNull(target.getSimpleName() + " started", next[0]);
        return Robolectric.buildActivity(target, next[0]).setup().get();
    }

    /** Taps a home tile and opens the detail page it starts. */
    static Fragment tile(MainActivity main, String menuId) {
        HomeMenuHelper.goTargetHomeMenu(main, menuId);
        SettingsDetailViewActivity detail = follow(main, SettingsDetailViewActivity.class);
        // This wait is not asserted. If no page is attached within three seconds, null is
        // returned.
        JobSupport.waitFor(() -> detail.getSupportFragmentManager().findFragmentById(R.id.settingsContainer) != null, 3000);
        return detail.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** Posts a form to the local API's internal port (what the far end or an admin would cause). */
    static String internal(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // keyValues is read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException. Keys are sent as given, and values are URL-encoded as
        // UTF-8, so "a b" becomes "a+b".
        for (int i = 0; i < keyValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:6005" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above makes getInputStream throw IOException, so a refused request
        // fails the caller instead of returning a body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
