/*
 * Covers entry from the PMS app and the other-device-login popup. pmsChat builds the PMS chat
 * intent and resolves it through the manifest. The first test logs in, tears the main screen down,
 * and checks that PMSInterActivity refuses another account's request. For the logged-in user it
 * checks that the activity restarts login and that the room reaches MainActivity. The second test
 * opens PopupFragmentActivity for another device's login and checks that auto-login is switched
 * off, that the button broadcasts a force stop, and that a popup without an id finishes at once.
 */
package kr.ne.pridania.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.PMS.PMSInterActivity;
import kr.ne.pridania.PopupStyleFragment.PopupFragmentActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.db.DBManager;

/** The PMS entry (PMSInterActivity) and the other-device-login popup (PopupFragmentActivity). */
@RunWith(RobolectricTestRunner.class)
public class PmsAndPopupTest {

    @Before
    public void freshDatabase() throws Exception {
        new StartAndLoginTest().freshDatabase();
    }

    static Intent pmsChat(Application app, String userId) {
        // The chat bundle travels under "pms_go_chat" with the requesting user and the room, which
        // must survive to MainActivity's intent.
        Bundle chat = new Bundle();
        chat.putString("user_id", userId);
        chat.putString("room_id", "pms-room");
        Intent intent = new Intent("kr.ne.pridania.PMS.Chat").putExtra("pms_go_chat", chat);
        // the manifest's filter routes the PMS app's action here
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    @Test
    public void pmsChatEntryLogsInAndHandsTheRoomToMain() throws Exception {
        ActivityController<MainActivity> main = JobSupport.loginToMain();
        Application app = main.get().getApplication();
        // Tearing main down leaves no main screen, so PMS entry has to go through login.
        main.pause().stop().destroy();
        // The call waits out its full 200 ms, so the teardown settles before the PMS entry starts.
        JobSupport.waitFor(() -> false, 200);

        // another account's request is refused
        Robolectric.buildActivity(PMSInterActivity.class, pmsChat(app, "peer")).setup();
        // "peer" differs from the logged-in user, so only the toast results.
        assertEquals(app.getString(R.string.pms_different_rtc_user), ShadowToast.getTextOfLatestToast());

        PMSInterActivity pms = Robolectric.buildActivity(PMSInterActivity.class, pmsChat(app, "tester")).setup().get();
        assertTrue(pms.isFinishing());
        // With no main screen alive, the PMS entry finishes itself and starts LoginActivity.
        Intent login = JobSupport.waitForStarted(pms, LoginActivity.class, 1000);
        assertNotNull("no main screen: the login starts", login);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // Lets the permission screens run so the login can go on to MainActivity within 20 s.
        JobSupport.showPermissionScreens(app);
        Intent next = JobSupport.waitForStarted(again, MainActivity.class, 20000);
        assertNotNull(next);
        // The room id arrives unchanged in the bundle MainActivity receives.
        assertEquals("pms-room", next.getBundleExtra("pms_go_chat").getString("room_id"));
    }

    @Test
    public void otherDeviceLoginPopupTurnsAutoLoginOffAndStopsTheApp() throws Exception {
        JobSupport.loginToMain();
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Auto-login is on after a normal login, so the switch to "N" below is caused by the
        // popup.
        assertEquals("Y", DBManager.getInstance(app).selectUserInfo().auto_login);

        Intent intent = new Intent(app, PopupFragmentActivity.class)
                .putExtra(PopupFragmentActivity.ADVERTISEMENT_ID, PopupFragmentActivity.AD_OTHER_DEVICE_LOGIN);
        PopupFragmentActivity popup = Robolectric.buildActivity(PopupFragmentActivity.class, intent).setup().get();
        assertTrue(popup.findViewById(R.id.adMessage).isShown());
        // Creating the popup alone turns auto-login off, before any button is pressed.
        assertEquals("N", DBManager.getInstance(app).selectUserInfo().auto_login);
        assertTrue(PopupFragmentActivity.isForceFinish());

        // Cleared so that only broadcasts sent by the button count.
        shadowOf(app).clearBroadcastIntents();
        popup.findViewById(R.id.btn_yes).performClick();
        // The yes button broadcasts the force-stop action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "kr.ne.pridania.BackgroundSoForceStop".equals(i.getAction())));

        // without a popup id there is nothing to show
        assertTrue(Robolectric.buildActivity(PopupFragmentActivity.class, new Intent(app, PopupFragmentActivity.class)).setup().get().isFinishing());
    }
}
