package kr.ne.pridania.calls;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallScreenService;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.Service.VOIPService;

/** The host's part on the call path: one VOIPService instance takes the intents the app starts it with. */
final class CallHost {
    /**
     * One controller for the whole test, so every VOIPService intent reaches the same instance.
     */
    private ServiceController<VOIPService> voip;
    private Intent callScreen;
    /** The push service start that MainActivity sent, for a test that runs the push WebSocket. */
    Intent pushStart;
    ServiceController<CallScreenService> overlay;
    org.robolectric.android.controller.ActivityController<CallScreenActivity3> screen;

    /** Hands the started VOIPService intents to the running service (creating it once) and keeps the call screen intent. */
    void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Each poll takes the intent off the queue; intents for other services are dropped, except
        // the push start.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && VOIPService.class.getName().equals(next.getComponent().getClassName())) {
                if (voip == null) voip = Robolectric.buildService(VOIPService.class, next).create();
                // Every start uses startId 1 and no flags.
                voip.withIntent(next).startCommand(0, 1);
            } else if ("kr.ne.pridania.SkyPush.action.START".equals(next.getAction())) {
                pushStart = next;
            }
        }
        // Other started activities are drained and dropped; only the latest call screen intent is
        // kept.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && CallScreenActivity3.class.getName().equals(next.getComponent().getClassName())) {
                callScreen = next;
            }
        }
    }

    boolean hasCallScreen() {
        return callScreen != null;
    }

    /** An intent for the call screen that the host opens (a notification's full-screen intent). */
    void offer(Intent intent) {
        callScreen = intent;
    }

    /** Runs the host until VOIPService opened the call screen, then opens it. */
    CallScreenActivity3 openCallScreen(long millis) {
        JobSupport.waitFor(() -> { deliver(); return callScreen != null; }, millis);
        assertNotNull("call screen started", callScreen);
        // The call screen binds CallScreenService: the host creates it and hands its binder over.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), CallScreenService.class)
                .putExtra("opperNumber", callScreen.getStringExtra("oppNumber"));
        // Nothing starts this service on its own, so it is created here, and its binder is
        // registered so the screen's bindService connects to it.
        overlay = Robolectric.buildService(CallScreenService.class, bind).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                bind.getComponent(), overlay.get().onBind(bind));
        screen = Robolectric.buildActivity(CallScreenActivity3.class, callScreen).setup();
        return screen.get();
    }

    /** The host destroys the call screen that finished itself, as Android does, and waits for the next one. */
    void closeCallScreen() {
        // The lifecycle runs in order, as Android takes a finished activity down.
        screen.pause().stop().destroy();
        // Cleared so openCallScreen waits for the next call screen intent instead of reopening
        // this one.
        callScreen = null;
    }

    /** Lets animations and delayed posts of the given length run. */
    static void advance(long millis) {
        // Steps of 50 ms, so delayed posts fire in order; a length that is not a multiple rounds
        // up, e.g. 120 runs 150 ms.
        for (long t = 0; t < millis; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** How many lines of the SIP peer's log (stubs/sip/uas.xml logs each request it takes) start with the method and hold all the words. */
    static long peerSaw(String method, String... words) {
        try {
            // Counts over the whole log, which keeps lines from earlier tests; callers use fresh
            // numbers or compare with a count taken before.
            return java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/logs/sip-registrations.log")).stream()
                    .filter(l -> l.startsWith(method + " ") && java.util.Arrays.stream(words).allMatch(l::contains)).count();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
    }

    static Fragment openTab(MainActivity main, int titleRes) throws Exception {
        ListView menu = main.findViewById(R.id.navigation_drawer_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            // Throws if a drawer item has no titleResId field, which fails the test.
            java.lang.reflect.Field f = item.getClass().getDeclaredField("titleResId");
            f.setAccessible(true);
            // Every item with that title is clicked, with no view.
            if (f.getInt(item) == titleRes) menu.performItemClick(null, i, i);
        }
        // The wait's outcome is not checked, so this may return null.
        JobSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null, 2000);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
