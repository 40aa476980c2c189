/*
 * Exercises the menu that a long press on a chat page row opens, all on one fresh room and in the
 * order that each step needs. The row helper lays the list out so that the room's row exists as a
 * view. menu long-presses that row and clicks the item with the given title, info reads the row's
 * RoomListInfo, and download reads a saved file back through MediaStore. The steps run in order:
 * rename, back up, notifications off and then on (the on item is picked only after off), and
 * finally exit. Exit removes the room, so it has to come last.
 */
package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingRoomFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.Util.ChatRoomPushNotifySharedPreferences;
import kr.ne.pridania.contacts.ContactJobsTest;

/**
 * The chat page's room menu (long press on a room): title change, message backup,
 * notifications off and on, and leaving the room.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomMenuJobsTest {

    /** The room's row, laid out in the list as on screen. */
    static View row(ListView list, String room) {
        // -1 when the room is not listed. Scrolling to the position with setSelection makes the
        // row one of the list's child views.
        int pos = ChatRoomLeaveJobsTest.roomRow(list, room);
        list.setSelection(pos);
        // A fixed 480x800 measure and layout makes the list create its child views, so getChildAt
        // has a view to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child index is the adapter position minus the first visible position. For example,
        // position 7 with first visible 7 gives child 0.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Long-presses the room's row and picks the item with this title from the menu Android shows. */
    static void menu(ListView list, String room, int title) {
        // performLongClick returns true only when a listener took the press, here the one that
        // opens the room menu.
        assertTrue("long press opens the room menu", row(list, room).performLongClick());
        // The context menu shows as a framework AlertDialog whose list items are MenuItem objects.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // getTitle returns a CharSequence, hence contentEquals rather than equals on the
            // resource string.
            if (list.getContext().getString(title).contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                // After the click, idling the main looper runs the work that the menu's handler
                // posted before the test goes on.
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails with the expected title when no item matches.
        throw new AssertionError("room menu offers " + list.getContext().getString(title));
    }

    static RoomListInfo info(ListView list, String room) {
        int pos = ChatRoomLeaveJobsTest.roomRow(list, room);
        // Null when the room is not listed. The wait in the test calls info twice so that a null
        // never gets dereferenced.
        return pos < 0 ? null : (RoomListInfo) list.getAdapter().getItem(pos);
    }

    /** The text of the file of this name in the shared Downloads folder, or "". */
    static String download(String name) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            // Returns "" when there is no cursor or no file with that display name. Any exception
            // also gives "", so a waiting caller keeps retrying until its timeout.
            if (c == null || !c.moveToFirst()) return "";
            // Opens the first match by its _ID appended to the Downloads URI and decodes the whole
            // file as UTF-8.
            try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void roomMenuRenamesBacksUpMutesAndLeaves() throws Exception {
        MainActivity main = ContactJobsTest.signIn(FirebaseChatJobsTest.ME, "fb1234");
        ChattingRoomFragment rooms = ContactJobsTest.page(main, R.string.action_mainmenu_chactting, ChattingRoomFragment.class);
        ListView list = rooms.getView().findViewById(R.id.chactting_room_list);
        String room = ChatRoomLeaveJobsTest.groupRoomWithPeer(), said = "agenda " + System.nanoTime();
        FirebaseChatJobsTest.peerSays(room, said);
        // Waiting on the last message, not only on the row, ensures the room has both appeared and
        // received the colleague's text before the menu is used.
        assertTrue("the new room is listed", JobSupport.waitFor(() -> said.equals(info(list, room) == null ? null : info(list, room).getLast_update_msg()), 10000));

        // Title: typed into the menu's form, stored on the server, shown on the room's row.
        menu(list, room, R.string.chat_change_title);
        Dialog form = ShadowDialog.getLatestDialog();
        String title = "Budget " + System.nanoTime();
        ((EditText) form.findViewById(R.id.editText)).setText("  " + title + " ");
        form.findViewById(R.id.confirmBtn).performClick();
        // The form closes only once the server has answered, so this wait covers the round trip.
        assertTrue("the form closes on the server's answer", JobSupport.waitFor(() -> !form.isShowing(), 10000));
        assertTrue("the new title comes back", JobSupport.waitFor(() -> title.equals(info(list, room).getChatRoomTitle()), 10000));
        // Re-lays out the row so that the on-screen text is checked as well as the data behind it.
        assertEquals(title, ((TextView) row(list, room).findViewById(R.id.chatRoomTitle)).getText().toString());

        // Backup: the server writes the room's messages to <room>.txt, which the app saves in Downloads.
        menu(list, room, R.string.common_message_backup);
        // A one-element array lets the lambda keep the last text it read for the assertion that
        // follows.
        String[] saved = {""};
        assertTrue("backup saved", JobSupport.waitFor(() -> (saved[0] = download(room + ".txt")).contains(said), 15000));
        // "Fire Peer: welcome" is the opening message that groupRoomWithPeer posted, shown under
        // the colleague's display name.
        assertTrue(saved[0].contains("Fire Peer: welcome"));

        // Notifications: off marks the row, and the menu then offers on.
        menu(list, room, R.string.chat_noti_off);
        // Off is stored per room in preferences, and the row's pushNotify icon becomes visible to
        // mark the room as muted.
        assertFalse(ChatRoomPushNotifySharedPreferences.getPushNotify(main, room));
        assertEquals(View.VISIBLE, row(list, room).findViewById(R.id.pushNotify).getVisibility());
        menu(list, room, R.string.chat_noti_on);
        assertTrue(ChatRoomPushNotifySharedPreferences.getPushNotify(main, room));
        assertEquals(View.GONE, row(list, room).findViewById(R.id.pushNotify).getVisibility());

        // Exit, confirmed: the server drops the user from the room and the list loses it.
        menu(list, room, R.string.common_exit);
        // Exit raises the same confirmation dialog as the room's own menu, so the same positive
        // button is pressed.
        ChatRoomLeaveJobsTest.confirm();
        assertTrue("left room gone from the list", JobSupport.waitFor(() -> ChatRoomLeaveJobsTest.roomRow(list, room) < 0, 10000));
    }
}
