package kr.ne.pridania.parse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.R;

/** The prepaid-balance gate: a prepaid user with no messages left cannot start an SMS. */
@RunWith(RobolectricTestRunner.class)
public class ParseSmsPrepaidTest {

    @Test
    public void prepaidUserWithZeroBalanceIsRefused() throws Exception {
        LoginActivity login = JobSupport.startLogin().get();
        JobSupport.submitLogin(login, "prepaid", "prepaid1234");
        Intent started = JobSupport.waitForStarted(login, MainActivity.class, 20000);
        assertNotNull("the prepaid user signs in", started);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_sms);

        main.findViewById(R.id.addChatBtn).performClick();
        String refusal = main.getString(R.string.sms_sendable_count_0);
        assertTrue("the balance check refuses with the no-messages-left notice", ParseJobs.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView msg = d == null ? null : d.findViewById(android.R.id.message);
            return msg != null && refusal.contentEquals(msg.getText());
        }, 10000));
        assertNull("no compose screen opens", JobSupport.nextStarted(main, ParseSmsActivity.class));
    }
}
