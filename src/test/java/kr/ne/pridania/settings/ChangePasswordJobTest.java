/*
 * Opens the change-password page from the settings tab and checks the form's refusals: mismatched
 * new passwords, an invalid new password and a wrong current password. It then changes the
 * password on the server and back again, so the shared account ends with its original password.
 * submit fills the three fields, taps change and returns the text of the next new dialog that
 * shows.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.ChangePasswordFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.SettingsDetailViewActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment3;
import kr.ne.pridania.R;

/** The password changed from the settings tab (and changed back), with the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest {

    /**
     * The account belongs to NameCardJobTest, so the test must leave it with OLD.
     */
    private static final String OLD = NameCardJobTest.PASSWORD, NEW = "card5678";

    @Test
    public void passwordChangedOnServerAndBack() throws Exception {
        MainActivity main = SettingsJobs.login(NameCardJobTest.USER, OLD);
        Fragment settings = SettingsJobs.openMenu(main, R.string.action_mainmenu_option, SettingsFragment3.class);
        settings.getView().findViewById(R.id.setting_change_pw_btn).performClick();
        SettingsDetailViewActivity detail = SettingsJobs.follow(main, SettingsDetailViewActivity.class);
        Fragment page = detail.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        assertTrue(page instanceof ChangePasswordFragment);

        // the form's rules, before anything is sent
        assertEquals(page.getString(R.string.settings_new_password_fail), submit(page, OLD, NEW, NEW + "x"));
        // An eight-letter password typed the same in both fields is still refused by the form's
        // validity rule.
        assertEquals(page.getString(R.string.settings_password_valid_error), submit(page, OLD, "abcdefgh", "abcdefgh"));
        assertEquals(page.getString(R.string.settings_current_password_fail), submit(page, "wrong123", NEW, NEW));

        // the server takes the new password, and then the old one back (it checks the old one each time)
        assertEquals(page.getString(R.string.settings_change_password_success), submit(page, OLD, NEW, NEW));
        // submit leaves the success dialog open, so it is dismissed here and the next submit can
        // see a fresh dialog.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(page.getString(R.string.settings_change_password_success), submit(page, NEW, OLD, OLD));
    }

    /** Fills the form, taps change and returns the message the screen then shows. */
    private static String submit(Fragment page, String current, String new1, String new2) {
        ((TextView) page.getView().findViewById(R.id.currentPasswordEdit)).setText(current);
        ((TextView) page.getView().findViewById(R.id.newPasswordEdit1)).setText(new1);
        ((TextView) page.getView().findViewById(R.id.newPasswordEdit2)).setText(new2);
        // Remembers the dialog shown before the click, so an older dialog is never taken as the
        // answer.
        Dialog before = ShadowDialog.getLatestDialog();
        page.getView().findViewById(R.id.changePasswordBtn).performClick();
        String[] message = new String[1];
        JobSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Waits, up to 8 seconds, for a dialog that is new and showing.
            if (d == null || d == before || !d.isShowing()) return false;
            message[0] = String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
            return true;
        }, 8000);
        // Failure dialogs are dismissed here while the success dialog is left to the caller; if no
        // dialog appeared, null is returned and the caller's assertion fails.
        if (message[0] != null && !message[0].equals(page.getString(R.string.settings_change_password_success))) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        return message[0];
    }
}
