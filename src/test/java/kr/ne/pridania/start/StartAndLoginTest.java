/*
 * Drives the login and main screens under Robolectric through one user's whole life: first launch
 * with the guide pager and permission screens, login with the form, refused logins, the
 * rooted-device block, auto-login on a later start, logout, and the ID and password recovery
 * dialogs. The static helpers read an alert's text, wait for the newest showing dialog and press
 * dialog buttons, while JobSupport supplies the login steps, the waits and the test credentials.
 * The @Before step only drops the DBManager singleton, so within one test every later activity
 * shares the same application, and the preferences and database written by earlier steps carry
 * over.
 */
package kr.ne.pridania.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Home.HomeFragment;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment3;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.db.DBManager;

/** The first start (guide, permissions, login form), log in and its error paths, auto-login, ID/PW recovery, log out. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /** The text of the alert the login screen shows (layout_alert_body or a plain message). */
    static String alertText(Dialog dialog) {
        // Looks for the app's own message view first and falls back to the framework's message id,
        // so alerts with a custom body and plain AlertDialogs both work; when neither view exists
        // it returns null, which makes an assertEquals against a string fail rather than throw.
        TextView message = dialog.findViewById(R.id.message);
        if (message == null) message = dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    /**
     * Polls until the most recent dialog exists and is showing, then returns it whether or not the
     * wait succeeded, so on a timeout the caller gets the stale dialog or null and its own
     * assertion reports the failure.
     */
    static Dialog waitForDialog(long millis) {
        JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), millis);
        return ShadowDialog.getLatestDialog();
    }

    /** A dialog button's click reaches its listener through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The condition is already true, so this call only does the work waitFor runs before its
        // first check; without it the button's listener may not have run when the caller asserts.
        JobSupport.waitFor(() -> true, 0);
    }

    /** Each test is a fresh install: the app's database singleton outlives the test's application. */
    @Before
    public void freshDatabase() throws Exception {
        // Clearing the private static field by reflection keeps a user saved by an earlier test
        // from being seen; the name must match the field in DBManager, or getDeclaredField throws
        // NoSuchFieldException and every test fails in setup.
        Field instance = DBManager.class.getDeclaredField("mDBManager");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Intent launchIntent(Application app) {
        // Builds the intent a launcher would send, so LoginActivity starts as it does on a real
        // app launch.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstStartShowsGuideThenPermissionsThenLoginForm() throws Exception {
        // Providers and permissions are set up before the activity is built, so they are in place
        // when its onCreate runs; grantPermissions also returns the application that is later
        // checked for started activities.
        JobSupport.installProviders();
        Application app = JobSupport.grantPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launchIntent(app)).setup().get();
        ViewPager2 guide = login.findViewById(R.id.guide_pager);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_input_form).getVisibility());
        assertNull("no permission asked before the guide ends", shadowOf(app).peekNextStartedActivity());

        // Jumps to the third guide page (index 2) without animation, then waits for that page's
        // view; ViewPager2 tags its fragments "f" plus the item id and creates them later, so "f2"
        // must be awaited before its button can be clicked.
        guide.setCurrentItem(2, false);
        JobSupport.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("f2") != null
                && login.getSupportFragmentManager().findFragmentByTag("f2").getView() != null, 3000);
        Fragment last = login.getSupportFragmentManager().findFragmentByTag("f2");
        // Only the start button on the last page ends the guide, which hides the pager, saves the
        // guide-shown flag and asks for permissions.
        last.getView().findViewById(R.id.startAppBtn).performClick();

        assertEquals(View.GONE, guide.getVisibility());
        assertTrue(SharedPreferenceManager.isShownGuidePage(app));
        Intent permission = shadowOf(app).peekNextStartedActivity();
        assertNotNull("permissions asked after the guide", permission);
        // The form appears only after the requested permission screens are gone through, hence the
        // longer five-second wait for the button, ID field and sign-up area.
        JobSupport.showPermissionScreens(app);
        assertTrue(JobSupport.waitFor(() -> login.findViewById(R.id.loginButton).isShown()
                && login.findViewById(R.id.idInput).isShown() && login.findViewById(R.id.signUpBtnWrap).isShown(), 5000));
    }

    /**
     * A full login with the shared credentials must finish LoginActivity, start MainActivity with
     * a map of menu flags, and save the user with auto-login set to Y and a SIP id.
     */
    @Test
    public void loginOpensMainWithMenusFromCompanyFlags() throws Exception {
        LoginActivity login = JobSupport.startLogin().get();
        JobSupport.submitLogin(login, JobSupport.USER, JobSupport.PASSWORD);
        Intent main = JobSupport.waitForStarted(login, MainActivity.class, 20000);
        assertNotNull(main);
        assertTrue(login.isFinishing());
        // The menu map travels as a Serializable extra, so the cast is unchecked; if the extra is
        // missing, the map is null and the loop below throws.
        @SuppressWarnings("unchecked")
        HashMap<String, Boolean> menus = (HashMap<String, Boolean>) main.getSerializableExtra("main_menu_list");
        // the tester's company turns its flags on, with chat on the Parse platform instead of Firebase
        for (String key : new String[]{"MAIN_MMENU_KEYPAD", "MAIN_MMENU_CONTACT", "MAIN_MENU_PARSE_CHAT", "MAIN_MMENU_ORGANIZATION", "MAIN_MENU_CONSULT_TALK"}) {
            assertEquals(key, Boolean.TRUE, menus.get(key));
        }
        // The plain chat entry must be present and false; a missing key gives null, and that fails
        // this check as well.
        assertEquals(Boolean.FALSE, menus.get("MAIN_MMENU_CHAT"));
        UserInfo user = DBManager.getInstance(login).selectUserInfo();
        assertEquals("tester", user.user_id);
        assertEquals("Y", user.auto_login);
        assertTrue(user.user_sip_id != null && !user.user_sip_id.isEmpty());

        // Starting MainActivity from the captured intent checks the receiving side: HomeFragment
        // is the first page placed in the container, and its view is actually shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().isShown());
    }

    /**
     * An empty password is refused before any request is sent, with the ID/PW check alert and no
     * progress bar; a wrong password goes out and comes back with a different alert.
     */
    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        LoginActivity login = JobSupport.startLogin().get();
        JobSupport.submitLogin(login, JobSupport.USER, "");
        Dialog empty = waitForDialog(1000);
        assertEquals(login.getString(R.string.alert_dialog_id_pw_check), alertText(empty));
        assertFalse("no request for an empty field", login.findViewById(R.id.loginLoadingProgressBar).isShown());
        empty.dismiss();

        JobSupport.submitLogin(login, JobSupport.USER, "wrong-password");
        // Waits for a dialog other than the dismissed one, because ShadowDialog still reports the
        // first alert as the latest until a new dialog appears.
        assertTrue(JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() != empty && ShadowDialog.getLatestDialog() != null, 10000));
        assertEquals(login.getString(R.string.alert_dialog_message_check_idpwd), alertText(ShadowDialog.getLatestDialog()));
        // The refusal alert is already showing, so a 200 ms window is enough to show that no main
        // screen follows, and the login screen stays open for another try.
        assertNull(JobSupport.waitForStarted(login, MainActivity.class, 200));
        assertFalse(login.isFinishing());
    }

    @Test
    public void rootedDeviceCannotLogIn() throws Exception {
        // Adding test-keys to the build tags makes the device look rooted, so a login with valid
        // credentials is stopped by the rooting alert instead of reaching the main screen.
        ShadowBuild.setTags("release-keys,test-keys");
        LoginActivity login = JobSupport.startLogin().get();
        JobSupport.submitLogin(login, JobSupport.USER, JobSupport.PASSWORD);
        Dialog dialog = waitForDialog(3000);
        assertEquals(login.getString(R.string.common_cant_use_rooting_phone), alertText(dialog));
        assertNull(JobSupport.waitForStarted(login, MainActivity.class, 1500));
        // Acknowledging the rooting alert closes the login screen instead of returning to the
        // form.
        press((AlertDialog) dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void nextStartLogsInAutomaticallyAndLogoutEndsIt() throws Exception {
        // loginToMain leaves a saved user with auto-login on, and the second LoginActivity below
        // finds that user in the shared database.
        MainActivity main = JobSupport.loginToMain().get();
        Application app = RuntimeEnvironment.getApplication();

        // the next start signs in by itself, without the form
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launchIntent(app)).setup().get();
        JobSupport.showPermissionScreens(app);
        Intent auto = JobSupport.waitForStarted(again, MainActivity.class, 20000);
        assertNotNull("auto-login", auto);
        // The automatic path marks its intent with isAutoLogin; the default of false makes a
        // missing extra fail.
        assertTrue(auto.getBooleanExtra("isAutoLogin", false));
        assertFalse(again.findViewById(R.id.loginButton).isShown());

        // log out from the settings page
        main.changeMainMenu(R.string.action_mainmenu_option);
        JobSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment3, 5000);
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.setting_logout_btn).performClick();
        AlertDialog confirm = (AlertDialog) waitForDialog(2000);
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // Confirming logout must finish MainActivity, clear the login flag and set auto_login to
        // N, and the N is what keeps the next start on the form.
        assertTrue(main.isFinishing());
        assertFalse(SharedPreferenceManager.getLoginStatus(app));
        assertEquals("N", DBManager.getInstance(app).selectUserInfo().auto_login);

        // and the start after that shows the form with the ID kept
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class, launchIntent(app)).setup().get();
        JobSupport.showPermissionScreens(app);
        assertTrue(JobSupport.waitFor(() -> third.findViewById(R.id.loginButton).isShown(), 5000));
        // The user row survives logout with auto_login N, and the third start prefills the form
        // with the kept ID "tester".
        assertEquals("tester", ((EditText) third.findViewById(R.id.idInput)).getText().toString());
        // A short wait is enough here because the form is already shown, and it proves that no
        // automatic login follows.
        assertNull(JobSupport.waitForStarted(third, MainActivity.class, 500));
    }

    @Test
    public void findIdAndPassword() throws Exception {
        LoginActivity login = JobSupport.startLogin().get();
        assertTrue(JobSupport.waitFor(() -> login.findViewById(R.id.searchIDBtn).isShown(), 5000));

        login.findViewById(R.id.searchIDBtn).performClick();
        AlertDialog findId = (AlertDialog) waitForDialog(1000);
        ((EditText) findId.findViewById(R.id.inputEmail)).setText("tester@local.test");
        // ID recovery by email must end with the name-card-sent toast, waited for up to ten
        // seconds because it depends on a reply.
        press(findId, AlertDialog.BUTTON_POSITIVE);
        String sent = login.getString(R.string.settings_namecard_sent);
        assertTrue("ID sent", JobSupport.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Clears the toast record so the next wait cannot pass on the toast from the ID step.
        ShadowToast.reset();
        login.findViewById(R.id.searchPWBtn).performClick();
        AlertDialog findPw = (AlertDialog) waitForDialog(1000);
        ((EditText) findPw.findViewById(R.id.inputID)).setText("nobody-" + System.nanoTime());
        // The nanoTime suffix makes an ID that no account has, so password recovery must answer
        // with the no-user toast.
        press(findPw, AlertDialog.BUTTON_POSITIVE);
        String none = login.getString(R.string.toast_no_user_information);
        assertTrue("unknown ID refused", JobSupport.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
