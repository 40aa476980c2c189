package kr.ne.pridania.parse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Chat.ParseChattingRoomDeleteActivity;
import kr.ne.pridania.R;

/** Job: deleting Parse chat rooms from the chat page's delete screen; the room leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class ParseChatRoomDeleteTest {

    @Test
    public void checkedRoomIsLeftAndDropsFromTheChatPage() throws Exception {
        String room = ConsultTalkJobTest.api("/parse_chat/create_multiple_room",
                "from_user=tester&members=peer&title=del" + System.nanoTime()).getString("key");
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_chactting);
        ListView rooms = main.findViewById(R.id.chactting_room_list);
        assertTrue("the room is listed", ParseJobs.waitFor(() -> ParseChatRoomToolsTest.position(rooms, room) >= 0, 15000));

        shadowOf(main).clickMenuItem(R.id.menu_delete);
        ParseChattingRoomDeleteActivity delete = Robolectric.buildActivity(ParseChattingRoomDeleteActivity.class,
                JobSupport.waitForStarted(main, ParseChattingRoomDeleteActivity.class, 2000)).setup().get();
        ListView checkList = delete.findViewById(R.id.chactting_room_list);
        int row = ParseChatRoomToolsTest.position(checkList, room);
        checkList.performItemClick(null, row, row);
        delete.getSupportActionBar().getCustomView().findViewById(R.id.confirm_Delete_Room).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("leaving is confirmed first", confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the delete screen closes", ParseJobs.waitFor(delete::isFinishing, 2000));

        assertTrue("the room drops from the chat page", ParseJobs.waitFor(() -> ParseChatRoomToolsTest.position(rooms, room) < 0, 15000));
    }
}
