package kr.ne.pridania.parse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenuStruct;
import kr.ne.pridania.R;

/** What the Parse messaging and CRM job tests share: the drawer menu and the started screens. */
public final class ParseJobs {

    /**
     * Static helpers only; no instances.
     */
    private ParseJobs() {
    }

    /** Signs in as another seeded user (stubs/api/seed.json) and opens the MainActivity that the login starts. */
    public static org.robolectric.android.controller.ActivityController<MainActivity> signIn(String user, String password) throws Exception {
        kr.ne.pridania.MainMenuUI.Login.LoginActivity login = JobSupport.startLogin().get();
        // When a kept session already leads to MainActivity within 4 s, the form is not submitted.
        // Otherwise the form is submitted and the login gets 20 s.
        Intent main = JobSupport.waitForStarted(login, MainActivity.class, 4000);
        if (main == null) {
            JobSupport.submitLogin(login, user, password);
            main = JobSupport.waitForStarted(login, MainActivity.class, 20000);
        }
        org.junit.Assert.assertNotNull("login leads to MainActivity", main);
        org.robolectric.android.controller.ActivityController<MainActivity> shown = org.robolectric.Robolectric.buildActivity(MainActivity.class, main).setup();
        // getNextStartedService removes each service from the queue, so this drains what
        // MainActivity started on launch. Later checks then see only new services.
        while (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        return shown;
    }

    /** Taps the drawer menu entry with the given title, as the user does. */
    public static void openMenu(MainActivity main, int titleRes) {
        ListView drawer = main.findViewById(R.id.navigation_drawer_menu);
        // The drawer fills asynchronously, so wait up to 10 s for at least one entry.
        assertTrue("main menu listed", JobSupport.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0, 10000));
        Adapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MainMenuStruct) adapter.getItem(i)).titleResId == titleRes) {
                // The position doubles as the id. The view is null because only the item-click
                // listener is driven.
                drawer.performItemClick(null, i, i);
                // The condition is always false: this just runs the looper for 300 ms so the
                // chosen page settles.
                JobSupport.waitFor(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("menu entry not shown: " + main.getString(titleRes));
    }

    /** The next activity of the given class that the app (application context) started. */
    public static Intent nextStarted(Application app, Class<? extends Activity> target, long millis) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Each started intent is consumed as it is checked. Intents of other classes are
            // dropped and not seen by later calls.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // Intents without a component are skipped.
                if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        }, millis);
        return started[0];
    }

    /** JobSupport.waitFor: the main looper's clock follows real time while the servers answer. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        return JobSupport.waitFor(condition, millis);
    }

    /**
     * Whether the chat list shows a message with this text as read from Parse: the screen's own
     * placeholder is keyed by its client key until Parse's object replaces it.
     */
    public static boolean listHolds(ListView list, String text) {
        Adapter adapter = list.getAdapter();
        if (adapter == null) return false;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (!(item instanceof ChatMessagesInfo)) continue;
            ChatMessagesInfo msg = (ChatMessagesInfo) item;
            // A placeholder keyed by its own client key does not count; only a message carrying
            // Parse's key does.
            if (text.equals(msg.getMessage()) && msg.getMessage_key() != null
                    && !msg.getMessage_key().equals(msg.getClient_key())) return true;
        }
        return false;
    }

    /** Whether the view or one of its descendants shows a text containing this one. */
    public static boolean viewShows(View view, String text) {
        // Uses contains rather than equality, so the text may be part of a longer line, e.g. a
        // formatted row.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (viewShows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** FileProvider keeps the roots of the first install it saw; each test is a new install. */
    public static void freshFileProvider() throws Exception {
        // sCache is FileProvider's private static map of roots by authority. Clearing it makes the
        // next lookup read this install's directories. A renamed field makes getDeclaredField
        // throw NoSuchFieldException.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The page's new-message button, then a typed number added on the compose screen it opens. */
    public static <T extends Activity> T composeTo(MainActivity main, int button, Class<T> screen, String number) {
        main.findViewById(button).performClick();
        // Up to 5 s for the compose screen, which is started from main.
        Intent open = JobSupport.waitForStarted(main, screen, 5000);
        assertNotNull("new message opens the compose screen", open);
        T compose = Robolectric.buildActivity(screen, open).setup().get();
        ((EditText) compose.findViewById(R.id.inputNumberEdit)).setText(number);
        compose.findViewById(R.id.addNumberBtn).performClick();
        return compose;
    }
}
