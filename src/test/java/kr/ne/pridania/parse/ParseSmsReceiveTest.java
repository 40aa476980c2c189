/*
 * Signs in, opens the SMS page and then has the local API's inbound hook deliver an SMS from a
 * fresh outside number. It then waits up to 15 s for that sender's room to appear in the page's
 * room list while the page stays open.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;

/** Job: an SMS from an outside sender to the company number appears on the SMS page while it is open. */
@RunWith(RobolectricTestRunner.class)
public class ParseSmsReceiveTest {

    @Test
    public void smsFromOutsideSenderAppearsThroughLiveQuery() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_sms);
        ListView rooms = main.findViewById(R.id.chactting_room_list);
        // The condition is always false, so this just waits the full second. The page is already
        // loaded and showing before the message is sent.
        ParseJobs.waitFor(() -> false, 1000);

        String sender = "0105" + String.valueOf(System.nanoTime()).substring(0, 7);
        String room = ConsultTalkJobTest.api("/internal/inbound", "kind=sms&from=" + sender + "&msg=hello").getString("room_id");
        assertTrue("the sender's room appears", ParseJobs.waitFor(() -> ParseChatRoomToolsTest.position(rooms, room) >= 0, 15000));
    }
}
