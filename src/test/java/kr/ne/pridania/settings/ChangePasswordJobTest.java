/*
 * Checks the change-password form reached from the settings tab, against the live server. It
 * covers the form's validation messages, a network failure forced by swapping the default HTTPS
 * socket factory, and a change followed by a change back. submit fills the three fields, taps
 * change and returns the text of the next dialog, so every check compares shown messages. The
 * second test holds AsyncTask work on a paused executor so the form can be left before answers
 * arrive. It then restores the server password in finally, so later sign-ins still use OLD.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.ChangePasswordFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment3;
import kr.ne.pridania.R;
import kr.ne.pridania.db.DBManager;

/** The password changed from the settings tab (and changed back), with the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest {

    /**
     * OLD is the shared account's password from the name-card test. Each test must leave the
     * server on OLD, since the next sign-in uses it.
     */
    private static final String OLD = NameCardJobTest.PASSWORD, NEW = "card5678";

    @Test
    public void passwordChangedOnServerAndBack() throws Exception {
        MainActivity main = SettingsJobs.login(NameCardJobTest.USER, OLD);
        Fragment settings = SettingsJobs.openMenu(main, R.string.action_mainmenu_option, SettingsFragment3.class);
        settings.getView().findViewById(R.id.setting_change_pw_btn).performClick();
        // The fragment in settingsContainer of the followed activity is the page under test.
        SettingsDetailViewActivity detail = SettingsJobs.follow(main, SettingsDetailViewActivity.class);
        Fragment page = detail.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        assertTrue(page instanceof ChangePasswordFragment);

        // the form's rules, before anything is sent
        assertEquals(page.getString(R.string.settings_new_password_fail), submit(page, OLD, NEW, NEW + "x"));
        // abcdefgh is used as a new password the validity rule rejects. It is typed in both
        // fields, so a mismatch cannot be what triggers the message.
        assertEquals(page.getString(R.string.settings_password_valid_error), submit(page, OLD, "abcdefgh", "abcdefgh"));
        assertEquals(page.getString(R.string.settings_current_password_fail), submit(page, "wrong123", NEW, NEW));

        // the request fails on the network: the form says the change failed
        SSLSocketFactory network = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingNoServer());
        try {
            assertEquals(page.getString(R.string.settings_change_password_fail), submit(page, OLD, NEW, NEW));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(network);
        }

        // the server takes the new password, and then the old one back (it checks the old one each time)
        assertEquals(page.getString(R.string.settings_change_password_success), submit(page, OLD, NEW, NEW));
        // submit leaves a success dialog open, so it is dismissed here before the next submit
        // looks for a newer one.
        ShadowDialog.getLatestDialog().dismiss();
        // The roles swap: NEW is now current and OLD the target, which leaves the server as it
        // was.
        assertEquals(page.getString(R.string.settings_change_password_success), submit(page, NEW, OLD, OLD));
    }

    @Test
    public void answersAfterLeavingTheFormKeepTheNewPassword() throws Exception {
        MainActivity main = SettingsJobs.login(NameCardJobTest.USER, OLD);
        Fragment settings = SettingsJobs.openMenu(main, R.string.action_mainmenu_option, SettingsFragment3.class);
        try {
            settings.getView().findViewById(R.id.setting_change_pw_btn).performClick();
            // Built through a controller rather than follow so the test can drive this activity's
            // pause, stop and destroy itself.
            ActivityController<SettingsDetailViewActivity> left = Robolectric.buildActivity(SettingsDetailViewActivity.class,
                    JobSupport.waitForStarted(main, SettingsDetailViewActivity.class, 10000)).setup();
            Fragment page = left.get().getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
            ((TextView) page.getView().findViewById(R.id.currentPasswordEdit)).setText(OLD);
            ((TextView) page.getView().findViewById(R.id.newPasswordEdit1)).setText(NEW);
            ((TextView) page.getView().findViewById(R.id.newPasswordEdit2)).setText(NEW);
            // change tapped twice (the server takes the first and refuses the second, whose old password
            // no longer matches), and the screen left before the server answers either
            PausedExecutorService slowServer = new PausedExecutorService();
            // With the paused executor installed, AsyncTask work queues instead of running. Both
            // taps and the teardown happen before any queued task runs; runAll then runs them, and
            // idleMainLooper delivers their results.
            ShadowPausedAsyncTask.overrideExecutor(slowServer);
            try {
                page.getView().findViewById(R.id.changePasswordBtn).performClick();
                page.getView().findViewById(R.id.changePasswordBtn).performClick();
                left.pause().stop().destroy();
                slowServer.runAll();
                ShadowLooper.idleMainLooper();
            } finally {
                // Passing null restores the default executor so later code is not left with a
                // paused one.
                ShadowPausedAsyncTask.overrideExecutor(null);
                slowServer.shutdown();
            }
            // The local user record must hold NEW: the first answer succeeded, and the refused
            // second must not have overwritten it.
            assertEquals(NEW, DBManager.getInstance(main).selectUserInfo().user_pswd);

            // the form opened again checks against the new password, and sets the old one back
            settings.getView().findViewById(R.id.setting_change_pw_btn).performClick();
            Fragment again = SettingsJobs.follow(main, SettingsDetailViewActivity.class)
                    .getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
            // With NEW current, setting OLD back through the form is the ordinary success path.
            assertEquals(again.getString(R.string.settings_change_password_success), submit(again, NEW, OLD, OLD));
        } finally {
            // the server's password set back even when a step above failed
            SettingsJobs.internal("/post/change_password.json", "user_id", NameCardJobTest.USER, "old_password", NEW, "new_password", OLD);
        }
    }

    /** TLS that trusts no server, so HTTPS requests fail as on a broken network. */
    private static SSLSocketFactory trustingNoServer() throws Exception {
        // A keystore loaded with null stays empty, so the trust manager has no anchors and every
        // server certificate is rejected during the handshake.
        KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
        none.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(none);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    /** Fills the form, taps change and returns the message the screen then shows. */
    private static String submit(Fragment page, String current, String new1, String new2) {
        ((TextView) page.getView().findViewById(R.id.currentPasswordEdit)).setText(current);
        ((TextView) page.getView().findViewById(R.id.newPasswordEdit1)).setText(new1);
        ((TextView) page.getView().findViewById(R.id.newPasswordEdit2)).setText(new2);
        // The dialog showing before the tap is remembered so a stale one is not taken as this
        // submission's answer.
        Dialog before = ShadowDialog.getLatestDialog();
        page.getView().findViewById(R.id.changePasswordBtn).performClick();
        String[] message = new String[1];
        // Polls up to 8 seconds for a newer, showing dialog and reads its message view. If none
        // appears, null is returned.
        JobSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || d == before || !d.isShowing()) return false;
            message[0] = String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
            return true;
        }, 8000);
        // Non-success dialogs are dismissed here. A success dialog is left to the caller, who
        // dismisses it before submitting again.
        if (message[0] != null && !message[0].equals(page.getString(R.string.settings_change_password_success))) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        return message[0];
    }
}
