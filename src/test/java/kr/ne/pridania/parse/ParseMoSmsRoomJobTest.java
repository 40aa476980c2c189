/*
 * Drives the MO SMS page end to end. An inbound MO message is injected through the API, and the
 * page is polled until a room row shows the sender's number and the text; the page's delete menu
 * then opens the room delete screen. There the row is chosen, the action bar's delete button and
 * the dialog's positive button confirm, and the test waits for the screen to finish. The main
 * activity is then resumed and polled until the row is gone, and the refetched Parse user's
 * mo_room_list must no longer contain the room id the API returned.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseUser;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.MoSms.ParseMoSmsRoomDeleteActivity;
import kr.ne.pridania.R;

/**
 * Job: the MO SMS page lists the room of an outside sender's message to the company number with
 * its last message, and its delete screen (the page's menu) leaves the room: it drops from the
 * page and from the user's MO room list in Parse.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseMoSmsRoomJobTest {

    @Test
    public void inboundMoRoomIsListedAndDeleted() throws Exception {
        ActivityController<MainActivity> page = JobSupport.loginToMain();
        MainActivity main = page.get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_mo_sms);
        ListView rooms = main.findViewById(R.id.chactting_room_list);

        // The sender is 0108 followed by the first seven digits of nanoTime, an 11-character
        // number such as 01081234567; the text is made unique per run the same way.
        String from = "0108" + String.valueOf(System.nanoTime()).substring(0, 7), text = "mo in " + System.nanoTime();
        // The text is URL-encoded because it holds spaces and travels as a form parameter; room_id
        // is kept for the Parse check at the end.
        String room = ConsultTalkJobTest.api("/internal/inbound", "kind=mo&from=" + from + "&msg=" + URLEncoder.encode(text, "UTF-8")).getString("room_id");
        assertTrue("the room shows on the MO SMS page with its last message",
                ParseJobs.waitFor(() -> row(rooms, from, text) >= 0, 20000));

        assertTrue("the page's menu offers delete", shadowOf(main).getOptionsMenu().findItem(R.id.menu_delete).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        Intent delete = JobSupport.waitForStarted(main, ParseMoSmsRoomDeleteActivity.class, 3000);
        assertNotNull("delete opens the room delete screen", delete);
        // The main activity is paused while the delete screen is in front and resumed once that
        // screen finishes, before its list is checked again.
        page.pause();
        ParseMoSmsRoomDeleteActivity screen = Robolectric.buildActivity(ParseMoSmsRoomDeleteActivity.class, delete).setup().get();
        ListView choices = screen.findViewById(R.id.chactting_room_list);
        int at = row(choices, from, text);
        assertTrue("the room is offered", at >= 0);
        // A view built by the adapter is passed as the clicked row, so the screen's item listener
        // receives a real row view and not null.
        choices.performItemClick(choices.getAdapter().getView(at, null, choices), at, at);
        screen.getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("the delete screen closes once the room is gone", ParseJobs.waitFor(screen::isFinishing, 15000));
        page.resume();
        assertTrue("the room leaves the MO SMS page", ParseJobs.waitFor(() -> row(rooms, from, text) < 0, 5000));
        ParseUser me = ParseUser.getCurrentUser();
        // fetch reloads the user from the server, since the locally cached current user may still
        // hold the old room list.
        me.fetch();
        assertFalse("the room leaves the user's MO room list in Parse", me.getJSONObject("mo_room_list").toString().contains(room));
    }

    /** The position of the room row that shows the sender's number and this text, or -1. */
    private static int row(ListView list, String number, String text) {
        // A list that is hidden counts as not showing the room, so the final wait also passes if
        // the page hides an empty list.
        if (list.getAdapter() == null || list.getVisibility() != View.VISIBLE) return -1;
        // The row may show the number raw or dashed as 3-4-rest, so 01081234567 also matches as
        // 010-8123-4567; the text must be on the same row.
        String shown = number.substring(0, 3) + "-" + number.substring(3, 7) + "-" + number.substring(7);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is rendered fresh through getView with no recycled view, so this checks
            // what the adapter would draw for every position, on screen or not.
            View v = list.getAdapter().getView(i, null, list);
            if ((ParseJobs.viewShows(v, number) || ParseJobs.viewShows(v, shown)) && ParseJobs.viewShows(v, text)) return i;
        }
        return -1;
    }
}
