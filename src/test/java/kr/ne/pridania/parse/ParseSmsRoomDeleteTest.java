/*
 * Creates an SMS room by composing to a fresh number, then deletes it through the room delete
 * screen. It confirms the room in a dialog and expects the room to disappear from the SMS page.
 * The main page's controller is paused while the delete screen runs and resumed afterwards, before
 * the list is checked again. The row helper matches a room whether its number shows plain or
 * hyphenated.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.ParseChat.Sms.ParseSmsRoomDeleteActivity;
import kr.ne.pridania.R;

/** Job: the SMS page's delete menu (ParseSmsRoomDeleteActivity) leaves a room, which drops from the list. */
@RunWith(RobolectricTestRunner.class)
public class ParseSmsRoomDeleteTest {

    @Test
    public void deletedSmsRoomLeavesTheList() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> page = ParseJobs.signIn("crmtester", "crm1234");
        MainActivity main = page.get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_sms);
        main.findViewById(R.id.addChatBtn).performClick();
        // Waits up to 5 s for the new-message button to start the compose screen, which is then
        // built by hand through its controller.
        Intent open = JobSupport.waitForStarted(main, ParseSmsActivity.class, 5000);
        assertNotNull("new message opens the compose screen", open);
        org.robolectric.android.controller.ActivityController<ParseSmsActivity> compose = Robolectric.buildActivity(ParseSmsActivity.class, open).setup();
        ParseSmsActivity sms = compose.get();
        String number = "0105" + String.valueOf(System.nanoTime()).substring(0, 7);
        ((EditText) sms.findViewById(R.id.inputNumberEdit)).setText(number);
        // The number is added as a recipient before the message text is entered and sent.
        sms.findViewById(R.id.addNumberBtn).performClick();
        ((EditText) sms.findViewById(R.id.editChatInput)).setText("to delete " + number);
        sms.findViewById(R.id.chat_msg_send_btn).performClick();

        ListView rooms = main.findViewById(R.id.chactting_room_list);
        assertTrue("the new room shows on the SMS page", ParseJobs.waitFor(() -> row(rooms, number) >= 0, 20000));
        sms.finish();       // back to the SMS page
        // The compose screen is taken through pause, stop and destroy so it no longer stays active
        // while the delete flow runs on the main page.
        compose.pause().stop().destroy();

        // The delete entry of the main page's options menu opens ParseSmsRoomDeleteActivity.
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        Intent delete = JobSupport.waitForStarted(main, ParseSmsRoomDeleteActivity.class, 3000);
        assertNotNull("delete opens the room delete screen", delete);
        // Pausing the main page mirrors it going into the background while the delete screen is in
        // front. It is resumed at the end, before the list is checked again.
        page.pause();
        ParseSmsRoomDeleteActivity screen = Robolectric.buildActivity(ParseSmsRoomDeleteActivity.class, delete).setup().get();
        ListView choices = screen.findViewById(R.id.chactting_room_list);
        assertTrue("the room is offered", ParseJobs.waitFor(() -> row(choices, number) >= 0, 5000));
        int at = row(choices, number);
        // A row view built by the adapter is passed here, rather than null, so the click acts on
        // an actual row.
        choices.performItemClick(choices.getAdapter().getView(at, null, choices), at, at);
        // The delete button sits in the action bar's custom view, not in the screen's layout, so
        // it is reached through getSupportActionBar().
        screen.getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Up to 15 s are allowed for the delete to complete, with the screen finishing itself as
        // the signal.
        assertTrue("the delete screen closes once the room is gone", ParseJobs.waitFor(screen::isFinishing, 15000));
        page.resume();
        assertTrue("the room leaves the SMS page", ParseJobs.waitFor(() -> row(rooms, number) < 0, 5000));
    }

    /** The position of the room row that shows this number, or -1. */
    private static int row(ListView list, String number) {
        // With no adapter attached yet, there are no rows, so the result is -1.
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh and checked for the plain number and for its 3-4-4
            // hyphenated form. For example, "01051234567" is also matched as "010-5123-4567".
            if (ParseJobs.viewShows(list.getAdapter().getView(i, null, list), number)
                    || ParseJobs.viewShows(list.getAdapter().getView(i, null, list), number.substring(0, 3) + "-" + number.substring(3, 7) + "-" + number.substring(7))) return i;
        }
        return -1;
    }
}
