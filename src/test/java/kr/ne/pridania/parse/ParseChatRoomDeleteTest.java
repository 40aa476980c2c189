/*
 * Checks that leaving a group room from the chat page's delete screen removes it from the page's
 * room list. The room is created at the server with a unique title, found by that title on the
 * chat page, then selected and confirmed on the delete screen, which the test builds from the
 * recorded intent. The main page is paused while that screen is in front and resumed after it
 * closes, before the list is checked.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Chat.ParseChattingRoomDeleteActivity;
import kr.ne.pridania.R;

/** Job: the chat page's delete menu (ParseChattingRoomDeleteActivity) leaves a room, which drops from the list. */
@RunWith(RobolectricTestRunner.class)
public class ParseChatRoomDeleteTest {

    @Test
    public void leftChatRoomLeavesTheList() throws Exception {
        String title = "Del" + System.nanoTime();
        // Creates a group room for crmtester and peer at the server; the unique title is how its
        // rows are found.
        ConsultTalkJobTest.api("/parse_chat/create_multiple_room", "from_user=crmtester&members=peer&title=" + title);
        // The page's controller is kept so the page can be paused and resumed around the delete
        // screen.
        ActivityController<MainActivity> page = ParseJobs.signIn("crmtester", "crm1234");
        MainActivity main = page.get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_chactting);
        ListView rooms = main.findViewById(R.id.chactting_room_list);
        assertTrue("the room shows on the chat page", ParseJobs.waitFor(() -> row(rooms, title) >= 0, 15000));

        shadowOf(main).clickMenuItem(R.id.menu_delete);
        Intent delete = JobSupport.waitForStarted(main, ParseChattingRoomDeleteActivity.class, 3000);
        assertNotNull("delete opens the room delete screen", delete);
        // Pauses the main page as Android would while another activity is in front.
        page.pause();
        ParseChattingRoomDeleteActivity screen = Robolectric.buildActivity(ParseChattingRoomDeleteActivity.class, delete).setup().get();
        ListView choices = screen.findViewById(R.id.chactting_room_list);
        assertTrue("the room is offered", ParseJobs.waitFor(() -> row(choices, title) >= 0, 5000));
        int at = row(choices, title);
        // Clicks the row with a freshly built row view, at the position the title was found at.
        choices.performItemClick(choices.getAdapter().getView(at, null, choices), at, at);
        // The confirm button sits in the action bar's custom view, not in the content layout.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.confirm_Delete_Room).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming the dialog, the screen finishing is the sign the leave went through.
        assertTrue("the delete screen closes", ParseJobs.waitFor(screen::isFinishing, 3000));

        // Resumes the main page so the list is checked as the user would see it on return.
        page.resume();
        assertTrue("the room leaves the chat page", ParseJobs.waitFor(() -> row(rooms, title) < 0, 10000));
    }

    /**
     * Finds a row by building each adapter view and asking whether it shows the title; with no
     * adapter it returns -1.
     */
    private static int row(ListView list, String title) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ParseJobs.viewShows(list.getAdapter().getView(i, null, list), title)) return i;
        }
        return -1;
    }
}
