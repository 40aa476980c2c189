/*
 * Runs each long-press action on a group room in the Parse chat page in turn, in one test: pin and
 * unpin, notifications off and on, rename, backup to Downloads, and exit. Each step picks an entry
 * by its title from the real context menu shown for the room's row, then checks the list views,
 * the shared preferences and, for rename and backup, the results from Parse and MediaStore. The
 * room and one message from peer are created at the server first, so the backup has content. Later
 * steps depend on earlier ones leaving the room in the main list.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ChatRoomPushNotifySharedPreferences;
import kr.ne.pridania.Util.SharedPreferenceManager;

/**
 * Job: the long-press menu of a room on the Parse chat page (pin, unpin, notifications, title, backup, exit).
 * Its user has the company's ESP flag off, which is what offers the backup.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseChatRoomMenuTest {

    /**
     * A user used only by this test, whose company has the ESP flag off so backup is offered.
     */
    static final String USER = "chatmenutester", PASSWORD = "chatmenu1234";

    @Test
    public void roomMenuActions() throws Exception {
        String title = "Menu" + System.nanoTime(), text = "backup me " + System.nanoTime();
        // The create call returns the new room's key, which is how rows, preferences and the
        // backup file are matched.
        String room = ConsultTalkJobTest.api("/parse_chat/create_multiple_room", "from_user=" + USER + "&members=peer&title=" + title).getString("key");
        // Spaces become plus signs for the form-encoded body; the rest of the text is letters and
        // digits.
        ConsultTalkJobTest.api("/parse_chat/send_multiple_chat", "from_user=peer&room_id=" + room + "&msg=" + text.replace(' ', '+'));
        MainActivity main = ParseJobs.signIn(USER, PASSWORD).get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_chactting);
        // Pinned rooms move to a separate list above the main one.
        ListView rooms = main.findViewById(R.id.chactting_room_list), fixed = main.findViewById(R.id.fixed_room_list);
        assertTrue("the group room is listed", ParseJobs.waitFor(() -> ParseChatRoomToolsTest.position(rooms, room) >= 0, 15000));

        // Pinning must move the room: present in the fixed list and absent from the main list.
        longPress(rooms, room, R.string.chat_set_top_fixed);
        assertTrue("pinned above the list", ParseJobs.waitFor(() -> ParseChatRoomToolsTest.position(fixed, room) >= 0
                && ParseChatRoomToolsTest.position(rooms, room) < 0, 3000));
        assertEquals(View.VISIBLE, fixed.getVisibility());
        // With one room pinned, the stored list of pinned rooms is just its key.
        assertEquals(room, SharedPreferenceManager.getTopFixedChatRoomList(main));
        longPress(fixed, room, R.string.chat_unset_top_fixed);
        assertTrue("back in the list", ParseJobs.waitFor(() -> ParseChatRoomToolsTest.position(rooms, room) >= 0, 3000));
        assertEquals(View.GONE, fixed.getVisibility());
        // After unpinning, the stored list is empty and the fixed list is hidden.
        assertEquals("", SharedPreferenceManager.getTopFixedChatRoomList(main));

        longPress(rooms, room, R.string.chat_noti_off);
        // The per-room notification setting is stored under the room key.
        assertFalse(ChatRoomPushNotifySharedPreferences.getPushNotify(main, room));
        assertFalse("the row shows it off", info(rooms, room).getPushNotify());
        longPress(rooms, room, R.string.chat_noti_on);
        assertTrue(ChatRoomPushNotifySharedPreferences.getPushNotify(main, room));

        String renamed = "Renamed" + System.nanoTime();
        longPress(rooms, room, R.string.chat_change_title);
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText)).setText(renamed);
        edit.findViewById(R.id.confirmBtn).performClick();
        assertTrue("the dialog closes", ParseJobs.waitFor(() -> !edit.isShowing(), 5000));
        // The new title is awaited from the list, which shows the title as stored on Parse.
        assertTrue("Parse's new title shows in the list", ParseJobs.waitFor(() -> renamed.equals(info(rooms, room).getChatRoomTitle()), 10000));

        longPress(rooms, room, R.string.common_message_backup);
        // The toast names the file after the room key with a .txt ending.
        String done = room + ".txt " + main.getString(R.string.common_saved_in_download_folder);
        assertTrue("backup saved", ParseJobs.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The backup writes each message as sender name, a colon and the text, so peer's message
        // must appear that way.
        assertTrue("the Downloads file holds the room's messages", downloaded(main, room + ".txt").contains("Peer User: " + text));

        longPress(rooms, room, R.string.common_exit);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exit asks for confirmation; after the positive button the room must leave the list.
        assertTrue("the room leaves the list", ParseJobs.waitFor(() -> ParseChatRoomToolsTest.position(rooms, room) < 0, 10000));
    }

    /** The text of the file with this name in the shared Downloads folder (the host's MediaStore). */
    private static String downloaded(Context context, String name) throws Exception {
        // Queries the shared Downloads collection for an entry with this display name, asking only
        // for its id.
        try (Cursor c = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            // Fails the test unless at least one matching entry exists; the first one is read.
            assertTrue(name + " in Downloads", c != null && c.moveToFirst());
            // Opens the entry by appending its id to the collection URI and reads the whole file
            // as UTF-8.
            try (InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    private static RoomListInfo info(ListView list, String room) {
        // Returns the row's data object for the room.
        return (RoomListInfo) list.getAdapter().getItem(ParseChatRoomToolsTest.position(list, room));
    }

    /** Long-presses the room's row as Android does and picks the menu entry with this title. */
    private static void longPress(ListView list, String room, int pick) {
        // The position is looked up on each call, since earlier actions move rows between lists
        // and reorder them.
        int pos = ParseChatRoomToolsTest.position(list, room);
        // Measuring and laying out the list at 480 by 800 creates its child views; without them
        // there is no row view to long-press.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child views are indexed from the first visible row, so the position is shifted by it.
        assertTrue("menu shown", list.showContextMenuForChild(list.getChildAt(pos - list.getFirstVisiblePosition())));
        // The context menu shows as a platform AlertDialog here, unlike the androidx dialogs used
        // for rename and exit.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = list.getContext().getString(pick);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Menu titles are CharSequence, so they are turned into strings before comparing with
            // the wanted text.
            if (wanted.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                // A pause so the chosen action starts before the caller checks its effect.
                ParseJobs.waitFor(() -> false, 100);
                return;
            }
        }
        // Reached only when no entry has the wanted title.
        throw new AssertionError("menu offers no " + wanted);
    }
}
