/*
 * Checks the floating window shown while a call screen is stopped. With overlay drawing allowed,
 * the test dials a unique number, waits for the peer to answer, and counts window manager roots.
 * It stops the screen and expects one more root, then restarts it and expects the count to return.
 * Hanging up must then leave no live primary call.
 */
package kr.ne.pridania.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/** The floating call window while the call screen is in the background, gone again when it returns. */
@RunWith(RobolectricTestRunner.class)
public class CallOverlayTest {

    /** The windows the app has added to the window manager. */
    static int windows() {
        // WindowManagerGlobal is not public API, so its root names are read by reflection; any
        // reflective failure becomes an AssertionError.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            return ((String[]) global.getMethod("getViewRootNames").invoke(instance)).length;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void backgroundCallScreenShowsOverlayWindow() throws Exception {
        ShadowSettings.setCanDrawOverlays(true); // the user allowed drawing over other apps
        MainActivity main = JobSupport.loginToMain().get();
        CallHost host = new CallHost();
        android.view.View dial = CallHost.openTab(main, R.string.action_mainmenu_dial).getView();
        ConsultTransferTest.dial(dial, "0709" + (System.currentTimeMillis() % 10000000L));
        CallScreenActivity3 screen = host.openCallScreen(10000);
        assertTrue("peer answers", JobSupport.waitFor(
                () -> screen.getFirstCallStatus() == CallUtil.CallStatus.CALL_TYPE_CONNECTING, 10000));

        // The baseline already counts the open activities' own windows, so only the difference is
        // checked.
        int before = windows();
        // Pausing and stopping the call screen's lifecycle is what makes it show the overlay.
        host.screen.pause().stop();
        assertTrue("overlay window shown", JobSupport.waitFor(() -> windows() == before + 1, 3000));
        host.screen.start().resume();
        assertTrue("overlay window removed", JobSupport.waitFor(() -> windows() == before, 3000));

        CallHost.click(screen.getWindow().getDecorView(), R.id.hangupButton);
        assertTrue(JobSupport.waitFor(() -> { CallHost.advance(100); return screen.isFinishing(); }, 8000));
        // Once the screen has finished, the VoIP library must report no alive primary call.
        assertEquals(false, kr.ne.pridania.aar.VoipInterfaceApi.getSharedInstance().isAlivePrimaryCall());
    }
}
