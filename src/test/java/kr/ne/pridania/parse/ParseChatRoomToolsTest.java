/*
 * Creates a group room through the API and waits until the Parse chat page lists it. It then opens
 * the theme screen from the page's paint menu item, picks the third theme, confirms, and checks
 * that the choice is stored as THEME_3 in shared preferences. position scans the room list's
 * adapter for the new room's key and serves as the polling condition.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Chat.ChatThemeSettingActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;

/** Job: the Parse chat page's menu: theme setting. */
@RunWith(RobolectricTestRunner.class)
public class ParseChatRoomToolsTest {

    @Test
    public void themeChosenFromTheChatMenuIsSaved() throws Exception {
        // nanoTime in the title makes each run's room distinct, and the room key read from the
        // API's answer is what position later matches.
        String room = ConsultTalkJobTest.api("/parse_chat/create_multiple_room",
                "from_user=tester&members=peer&title=room" + System.nanoTime()).getString("key");
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_chactting);
        ListView rooms = main.findViewById(R.id.chactting_room_list);
        // Polls for up to 15 seconds, because position returns -1 until the adapter holds a
        // RoomListInfo with the new key.
        assertTrue("the group room is listed", ParseJobs.waitFor(() -> position(rooms, room) >= 0, 15000));

        shadowOf(main).clickMenuItem(R.id.menu_paint);
        // The theme activity is built from the intent that main started within 2 seconds, so the
        // clicks below act on a set-up instance.
        ChatThemeSettingActivity theme = Robolectric.buildActivity(ChatThemeSettingActivity.class,
                JobSupport.waitForStarted(main, ChatThemeSettingActivity.class, 2000)).setup().get();
        theme.findViewById(R.id.theme_3).performClick();
        theme.findViewById(R.id.completeBtn).performClick();
        assertEquals("THEME_3", SharedPreferenceManager.getChatTheme(main));
    }

    /**
     * Returns the first adapter position whose RoomListInfo carries roomKey. It returns -1 when
     * there is no adapter, the adapter is empty or no row matches, and items of other types are
     * skipped.
     */
    static int position(ListView list, String roomKey) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof RoomListInfo && roomKey.equals(((RoomListInfo) item).getRoom_key())) return i;
        }
        return -1;
    }
}
