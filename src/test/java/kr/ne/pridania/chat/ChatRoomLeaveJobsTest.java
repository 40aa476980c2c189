/*
 * Creates group rooms on the local API, waits for the chat page to list them, and then leaves them
 * in the two ways the app offers. The first room is left from its own side menu, and the second is
 * ticked on the delete screen. groupRoomWithPeer makes a room by posting the colleague's first
 * message into it, roomRow finds a room's position in whichever room list is shown, and confirm
 * answers the confirmation dialog that both exit paths raise. Room lists update asynchronously
 * from the server, so every check of the list waits with JobSupport.waitFor instead of reading it
 * once.
 */
package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingRoomDeleteActivity;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingRoomFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.contacts.ContactJobsTest;

/**
 * Leaving chat rooms: from a room's own menu, and several at once on the chat page's delete
 * screen. One test a class: the app's chat manager is one per process.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomLeaveJobsTest {

    /** The colleague opens a group room with the user by writing into it. */
    static String groupRoomWithPeer() throws Exception {
        // The nanoTime suffix gives each call its own room key, so three calls in one run make
        // three rooms, and rooms left over from earlier runs never match.
        String room = "grp" + System.nanoTime();
        // Posts as PEER to ME with room_type=multiple, which opens a group room. The Firebase
        // rooms address goes in as a URL-encoded form value, and post fails the test unless the
        // server answers 200.
        FirebaseChatJobsTest.post(ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/chat", "from_user=" + FirebaseChatJobsTest.PEER
                + "&to_user=" + FirebaseChatJobsTest.ME + "&room_type=multiple&room_id=" + room + "&msg_type=text&msg=welcome&url="
                + FirebaseChatJobsTest.enc(FirebaseAddressUtil.URI_FIREBASE_ROOMS));
        return room;
    }

    static int roomRow(ListView list, String room) {
        Adapter a = list.getAdapter();
        // The null check on the adapter runs on every pass, so a list without an adapter yet gives
        // -1 instead of throwing. Every item is cast to RoomListInfo and matched on its room key.
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (room.equals(((RoomListInfo) a.getItem(i)).getRoom_key())) return i;
        // -1 means not listed, which callers test with >= 0 or < 0.
        return -1;
    }

    /**
     * Must run after the action that raises the dialog. It assumes the latest dialog is an
     * AppCompat AlertDialog and presses its positive button.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void leaveFromRoomMenuAndFromDeleteScreen() throws Exception {
        MainActivity main = ContactJobsTest.signIn(FirebaseChatJobsTest.ME, "fb1234");
        ChattingRoomFragment rooms = ContactJobsTest.page(main, R.string.action_mainmenu_chactting, ChattingRoomFragment.class);
        ListView list = rooms.getView().findViewById(R.id.chactting_room_list);
        // kept is never touched, so it shows that the delete screen leaves only the ticked room.
        String first = groupRoomWithPeer(), second = groupRoomWithPeer(), kept = groupRoomWithPeer();
        assertTrue("the new rooms are listed", JobSupport.waitFor(
                () -> roomRow(list, first) >= 0 && roomRow(list, second) >= 0 && roomRow(list, kept) >= 0, 10000));

        // Leave from the room: open it from the list, then the exit item of its side menu.
        ContactJobsTest.tapRow(list, roomRow(list, first));
        // Robolectric records the started intent without launching it, so the test builds
        // ChattingActivity from it itself.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the room opens", open);
        assertEquals(first, open.getStringExtra("roomKey"));
        ActivityController<ChattingActivity> roomScreen = Robolectric.buildActivity(ChattingActivity.class, open).setup();
        ChattingActivity room = roomScreen.get();
        room.findViewById(R.id.exit_chat_room).performClick();
        confirm();
        assertTrue("the room closes", JobSupport.waitFor(room::isFinishing, 3000));
        // Runs the finished room screen through the rest of its lifecycle before the list is
        // checked.
        roomScreen.pause().stop().destroy();
        assertTrue("left room gone from the list", JobSupport.waitFor(() -> roomRow(list, first) < 0, 10000));

        // Delete screen: the ticked room is left, the other stays.
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        Intent delIntent = JobSupport.waitForStarted(main, ChattingRoomDeleteActivity.class, 3000);
        assertNotNull("delete screen opens", delIntent);
        ChattingRoomDeleteActivity del = Robolectric.buildActivity(ChattingRoomDeleteActivity.class, delIntent).setup().get();
        ListView delList = del.findViewById(R.id.chactting_room_list);
        // The delete screen's list holds RoomListInfo items too, so roomRow works on it unchanged.
        ContactJobsTest.tapRow(delList, roomRow(delList, second));
        // The confirm button sits in the action bar's custom view, not in the activity's layout.
        del.getSupportActionBar().getCustomView().findViewById(R.id.confirm_Delete_Room).performClick();
        confirm();
        assertTrue(JobSupport.waitFor(del::isFinishing, 3000));
        assertTrue("deleted room gone from the list", JobSupport.waitFor(() -> roomRow(list, second) < 0, 10000));
        // Checked once, right after the ticked room has gone, with no wait of its own.
        assertTrue("the unticked room stays", roomRow(list, kept) >= 0);
    }
}
