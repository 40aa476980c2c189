/*
 * Checks that a conference room can be removed through the delete screen opened from the main
 * activity's menu. The test creates and joins a room, then hangs up and destroys the conference
 * screen. It opens the delete screen, selects the row carrying the new room key and confirms in
 * the action bar and the dialog. Finally it polls FirebaseChatManager until the room is no longer
 * known.
 */
package kr.ne.pridania.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.MainMenuUI.VideoConference.AdminControlInfo;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceChatRoomDeleteActivity;
import kr.ne.pridania.R;

/** Deleting conference rooms: a room picked in the tab's delete screen leaves the user's list. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceDeleteJobTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    @Test
    public void deletedRoomLeavesTheList() throws Exception {
        c.createAndJoin("delete " + System.nanoTime());
        c.screen.findViewById(R.id.button_call_disconnect).performClick();
        // The conference screen is taken through pause, stop and destroy, so the next menu click
        // is made on the main activity.
        c.controller.pause().stop().destroy();
        FirebaseChatManager manager = FirebaseChatManager.getInstance(c.main);

        assertTrue(shadowOf(c.main).clickMenuItem(R.id.menu_delete));
        Intent open = JobSupport.waitForStarted(c.main, ConferenceChatRoomDeleteActivity.class, 2000);
        assertNotNull("delete screen opened", open);
        ConferenceChatRoomDeleteActivity del = Robolectric.buildActivity(ConferenceChatRoomDeleteActivity.class, open).setup().get();
        ListView list = del.findViewById(R.id.chactting_room_list);
        // Stays -1 when no row carries the room key, and the assertion below then fails. If
        // several rows match, the last one wins.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (c.roomKey.equals(((RoomListInfo) list.getAdapter().getItem(i)).getRoom_key())) row = i;
        }
        assertTrue("room listed", row >= 0);
        // The click passes the adapter's own view for that row, with the row index as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        del.getSupportActionBar().getCustomView().findViewById(R.id.confirm_Delete_Room).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("delete screen closes", ConferenceJobs.tick(del::isFinishing, 2000));
        // Removal is checked through video_getChatRoomInfo rather than the list on screen, polling
        // up to 10000 ms for it to return null.
        assertTrue("room gone from the list", ConferenceJobs.tick(() -> manager.video_getChatRoomInfo(c.roomKey) == null, 10000));
    }
}
