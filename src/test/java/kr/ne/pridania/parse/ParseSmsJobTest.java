/*
 * Sends a server SMS and an MO SMS to a new number from their main menu pages, and waits for each
 * text to appear in its room as read back from Parse. Both tests share sendToNewNumber and differ
 * only in the drawer entry and the screen class. It does the same steps as ParseJobs.composeTo
 * inline, then types and sends the text.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.MoSms.ParseMoSmsActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.R;

/** Job: server SMS from the main menu's SMS page, sent through the API and read back from Parse. */
@RunWith(RobolectricTestRunner.class)
public class ParseSmsJobTest {

    @Test
    public void composeSmsToNumberAndSeeItInTheRoom() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_sms);
        sendToNewNumber(main, ParseSmsActivity.class);
    }

    @Test
    public void composeMoSmsToNumberAndSeeItInTheRoom() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_mo_sms);
        sendToNewNumber(main, ParseMoSmsActivity.class);
    }

    /** New message on the room page, a typed number, a text, send: the text shows in its room. */
    private static <T extends Activity> T sendToNewNumber(MainActivity main, Class<T> screen) {
        // The page's add button starts the compose screen, which the test builds from the intent
        // started within 5 seconds.
        main.findViewById(R.id.addChatBtn).performClick();
        Intent open = JobSupport.waitForStarted(main, screen, 5000);
        assertNotNull("new message opens the compose screen", open);
        T sms = Robolectric.buildActivity(screen, open).setup().get();

        // 0107 plus the first seven digits of nanoTime gives an 11-character number that differs
        // per run.
        String number = "0107" + String.valueOf(System.nanoTime()).substring(0, 7);
        ((EditText) sms.findViewById(R.id.inputNumberEdit)).setText(number);
        sms.findViewById(R.id.addNumberBtn).performClick();
        String text = "sms " + System.nanoTime();
        ((EditText) sms.findViewById(R.id.editChatInput)).setText(text);
        sms.findViewById(R.id.chat_msg_send_btn).performClick();

        ListView list = sms.findViewById(R.id.messagesListView);
        // listHolds passes only when Parse's object, not the local placeholder, holds the text; 20
        // seconds allow for the round trip through the API.
        assertTrue("the message shows in its room, read from Parse",
                ParseJobs.waitFor(() -> ParseJobs.listHolds(list, text), 20000));
        return sms;
    }
}
