/*
 * Signs in as the prepaid test user and checks two refusals. Tapping new-message on the SMS page
 * must show the no-messages-left dialog and start no compose screen. Sending from a room that an
 * outside sender's SMS created must show the 402 send-error dialog. Each dialog check polls the
 * latest dialog's message view through ParseJobs.waitFor until its text matches or the timeout
 * passes.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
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

/** The prepaid-balance gate: a prepaid user with no messages left cannot start an SMS, nor send one from an existing room. */
@RunWith(RobolectricTestRunner.class)
public class ParseSmsPrepaidTest {

    @Test
    public void prepaidUserWithZeroBalanceIsRefused() throws Exception {
        // The sender is "0103" plus the first seven digits of System.nanoTime(), giving an
        // 11-character number. The text also carries nanoTime, so this run's message can be told
        // apart in the room.
        String from = "0103" + String.valueOf(System.nanoTime()).substring(0, 7), text = "hello " + System.nanoTime();
        // The room is created before sign-in through the local API's inbound hook, and its id is
        // read from the JSON reply. Spaces become '+' so that the text survives as a form value.
        String room = ConsultTalkJobTest.api("/internal/inbound", "kind=sms&from=" + from + "&msg=" + text.replace(' ', '+')).getString("room_id");
        LoginActivity login = JobSupport.startLogin().get();
        JobSupport.submitLogin(login, "prepaid", "prepaid1234");
        // Waits up to 20 s for the login screen to start MainActivity. The result is null when it
        // never does, which the next assertion reports.
        Intent started = JobSupport.waitForStarted(login, MainActivity.class, 20000);
        assertNotNull("the prepaid user signs in", started);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_sms);

        main.findViewById(R.id.addChatBtn).performClick();
        // The expected notice is read from resources, so the comparison follows whatever string
        // the app itself uses.
        String refusal = main.getString(R.string.sms_sendable_count_0);
        assertTrue("the balance check refuses with the no-messages-left notice", ParseJobs.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Either a missing dialog or a dialog without a message view yields null, so the check
            // keeps polling instead of failing early.
            TextView msg = d == null ? null : d.findViewById(android.R.id.message);
            return msg != null && refusal.contentEquals(msg.getText());
        }, 10000));
        assertNull("no compose screen opens", JobSupport.nextStarted(main, ParseSmsActivity.class));

        // an existing room (an outside sender's SMS): the server refuses the send there too
        ListView rooms = main.findViewById(R.id.chactting_room_list);
        assertTrue("the room is listed", ParseJobs.waitFor(() -> ParseChatRoomToolsTest.position(rooms, room) >= 0, 15000));
        int at = ParseChatRoomToolsTest.position(rooms, room);
        rooms.performItemClick(null, at, at);
        // Robolectric does not launch the started intent by itself, so it is built into a live
        // ParseSmsActivity here.
        ParseSmsActivity sms = Robolectric.buildActivity(ParseSmsActivity.class, ParseJobs.nextStarted(main.getApplication(), ParseSmsActivity.class, 5000)).setup().get();
        assertTrue("the room's message shown", ParseJobs.waitFor(() -> ParseJobs.listHolds(sms.findViewById(R.id.messagesListView), text), 15000));
        ((EditText) sms.findViewById(R.id.editChatInput)).setText("no charge left");
        sms.findViewById(R.id.chat_msg_send_btn).performClick();
        // The status code 402 fills the format argument of the error string, matching the text the
        // dialog is expected to show.
        String failed = sms.getString(R.string.sms_send_error_402, "402");
        assertTrue("the send is refused", ParseJobs.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView msg = d == null ? null : d.findViewById(android.R.id.message);
            return msg != null && failed.contentEquals(msg.getText());
        }, 10000));
    }
}
