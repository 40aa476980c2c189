/*
 * Signs up a fresh member through the server, logs in, and opens the withdrawal screen from the
 * settings tab. It then presses withdraw three times: with nothing filled in, with the agreement
 * ticked and a wrong password, and with the correct password. The last attempt is confirmed in a
 * dialog. Each refusal is checked by its toast, and exists() asks the server whether the id is
 * still taken, before and after withdrawal.
 */
package kr.ne.pridania.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.WithdrawalMembershipActivity;
import kr.ne.pridania.MainMenuUI.Settings.SettingsFragment3;
import kr.ne.pridania.R;

/** A member signed up for this test withdraws from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalJobTest {

    @Test
    public void memberWithdrawsWithAgreementAndPassword() throws Exception {
        // The remainder keeps at most eight clock digits, so each run signs up a new id that the
        // server should not yet know.
        String id = "quit" + System.nanoTime() % 100000000, password = "quit1234";
        // Signup must return result_code "0" before the member can log in.
        assertEquals("0", new JSONObject(SettingsJobs.internal("/post/request_signup.json", "user_id", id, "password", password,
                "user_name", "Quitter", "user_contact", "01099990000")).getString("result_code"));
        MainActivity main = SettingsJobs.login(id, password);
        Fragment settings = SettingsJobs.openMenu(main, R.string.action_mainmenu_option, SettingsFragment3.class);
        settings.getView().findViewById(R.id.setting_withdrawal_btn).performClick();
        WithdrawalMembershipActivity quit = SettingsJobs.follow(main, WithdrawalMembershipActivity.class);

        // the agreement and the password come first
        quit.findViewById(R.id.withdrawalBtn).performClick();
        // Without the agreement ticked, the agreement toast is shown.
        assertEquals(quit.getString(R.string.withdrawal_check_agree), ShadowToast.getTextOfLatestToast());
        ((CheckBox) quit.findViewById(R.id.withdrawalAgreeCheck)).setChecked(true);
        ((TextView) quit.findViewById(R.id.withdrawalPasswordEdit)).setText("wrong123");
        quit.findViewById(R.id.withdrawalBtn).performClick();
        // A wrong password is refused with its own toast.
        assertEquals(quit.getString(R.string.withdrawal_wrong_password), ShadowToast.getTextOfLatestToast());
        // After the refusal, the member must still exist on the server.
        assertTrue(exists(id));

        ((TextView) quit.findViewById(R.id.withdrawalPasswordEdit)).setText(password);
        quit.findViewById(R.id.withdrawalBtn).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation may be either an AppCompat or a framework AlertDialog. The two classes
        // are unrelated, so each needs its own cast to reach the positive button.
        if (confirm instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Withdrawal goes through the server, so the withdrawal_done toast is awaited.
        assertTrue("withdrawn", JobSupport.waitFor(() -> quit.getString(R.string.withdrawal_done).equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertFalse("member gone from the server", exists(id));
    }

    private static boolean exists(String id) throws Exception {
        // check_dup_id returns "0" when the id is free, so any other code means the member still
        // exists.
        return !"0".equals(new JSONObject(SettingsJobs.internal("/post/check_dup_id.json", "user_id", id)).getString("result_code"));
    }
}
