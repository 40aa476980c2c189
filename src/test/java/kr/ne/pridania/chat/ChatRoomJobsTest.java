/*
 * Makes a 1:1 room from the chat page's add button: the colleague is picked in
 * ChatAddMemberActivity2, its result is handed back to MainActivity, and the ChattingActivity it
 * starts gets the room key ME_PEER. A file then goes through the attachment menu's file entry,
 * whose document picker is answered with a FileProvider uri to a small text file, and the test
 * waits until a row carrying that file's name shows.
 */
package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingRoomFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.Organization.OrganizationFragment2;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.contacts.ContactJobsTest;

/**
 * Chat over Firebase: a room made from the chat page's member picker, and a file sent into
 * it from the attachment menu. One test a class: the app's chat manager is one per process.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomJobsTest {

    /**
     * True once any row's original file name equals name; a null adapter or no such row gives
     * false.
     */
    static boolean showsFile(ListView messages, String name) {
        Adapter a = messages.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (name.equals(((ChatMessagesInfo) a.getItem(i)).getOriginFileName())) return true;
        return false;
    }

    @Test
    public void roomFromMemberPickerSendsAFile() throws Exception {
        MainActivity main = ContactJobsTest.signIn(FirebaseChatJobsTest.ME, "fb1234");
        ChattingRoomFragment rooms = ContactJobsTest.page(main, R.string.action_mainmenu_chactting, ChattingRoomFragment.class);
        assertNotNull("chat page opens", rooms);
        rooms.getView().findViewById(R.id.addChatBtn).performClick();
        Intent addIntent = JobSupport.waitForStarted(main, ChatAddMemberActivity2.class, 3000);
        ChatAddMemberActivity2 add = Robolectric.buildActivity(ChatAddMemberActivity2.class, addIntent).setup().get();
        // The org list is inside the picker's fragment tagged "selectChatUser".
        OrganizationFragment2 picker = (OrganizationFragment2) add.getSupportFragmentManager().findFragmentByTag("selectChatUser");
        FirebaseChatJobsTest.pickPeer(picker.getView().findViewById(R.id.org_list));
        add.getSupportActionBar().getCustomView().findViewById(R.id.confirm_Add_Chat).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result goes back to main, which started the picker, and main then opens the room.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());

        // A one-element array lets the polling lambda keep the intent it takes from the
        // application's queue.
        Intent[] chat = {null};
        JobSupport.waitFor(() -> (chat[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3000);
        assertNotNull("chat room opens", chat[0]);
        // A room made from the picker gets the same ME_PEER key as one opened from the org chart.
        assertEquals(FirebaseChatJobsTest.ME + "_" + FirebaseChatJobsTest.PEER, chat[0].getStringExtra("roomKey"));
        ChattingActivity room = Robolectric.buildActivity(ChattingActivity.class, chat[0]).setup().get();
        FirebaseChatJobsTest.say(room, "file follows " + System.nanoTime());

        // Attachment menu → file: the system's document picker answers with a file the user picks.
        room.findViewById(R.id.plusButtonWrap).performClick();
        assertTrue("attachment menu shows", JobSupport.waitFor(() -> room.findViewById(R.id.add_file_menu) != null, 3000));
        room.findViewById(R.id.add_file_menu).performClick();
        // The file entry must start the picker for result; the intent is kept for receiveResult.
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A unique text file in filesDir is exposed through a FileProvider uri and returned as the
        // picked document.
        String name = "notes" + System.nanoTime() + ".txt";
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(picked.toPath(), "minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        Uri uri = CommUtil.getUriFromFileProvider(room, picked);
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits up to 15 s for a row whose original file name is the picked file's name.
        assertTrue("file message shows", JobSupport.waitFor(() -> showsFile(room.findViewById(R.id.messagesListView), name), 15000));
    }
}
