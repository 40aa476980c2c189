/*
 * Logs in, opens the chat page, starts a new chat with peer through the member picker, and checks
 * that a sent text comes back into the room's message list through Parse. The picker's result is
 * handed back with receiveResult instead of running the picker, and the chat screen is built from
 * the intent the main activity starts.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Chat.ParseChattingActivity;
import kr.ne.pridania.R;

/** Job: Parse chat from the main menu's chat page, against parse-server and the API. */
@RunWith(RobolectricTestRunner.class)
public class ParseChatJobTest {

    @Test
    public void openSingleRoomAndSendTextSeenBackThroughParse() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_chactting);
        Application app = RuntimeEnvironment.getApplication();

        main.findViewById(R.id.addChatBtn).performClick();
        // The add button must start the picker within 2000 ms.
        Intent pick = JobSupport.waitForStarted(main, ChatAddMemberActivity2.class, 2000);
        assertNotNull("new chat opens the member picker", pick);
        ArrayList<String> members = new ArrayList<>();
        members.add("peer");
        // The returned extras give the title and the one chosen member, as the picker would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("title", "peer")
                .putStringArrayListExtra("result_add_member", members));

        // The chat screen is started with the application context, so the intent is looked for
        // there rather than on the main activity.
        Intent open = ParseJobs.nextStarted(app, ParseChattingActivity.class, 5000);
        assertNotNull("the chat screen opens", open);
        // Robolectric only records the start; the test creates and sets up the activity from that
        // intent.
        ParseChattingActivity chat = Robolectric.buildActivity(ParseChattingActivity.class, open).setup().get();

        String text = "hello " + System.nanoTime();
        ((EditText) chat.findViewById(R.id.editChatInput)).setText(text);
        chat.findViewById(R.id.chat_msg_send_btn).performClick();
        ListView list = chat.findViewById(R.id.messagesListView);
        // The text is unique per run, so seeing it in the list means it came back through Parse
        // for this send.
        assertTrue("the sent text comes back through Parse",
                ParseJobs.waitFor(() -> ParseJobs.listHolds(list, text), 20000));
    }
}
