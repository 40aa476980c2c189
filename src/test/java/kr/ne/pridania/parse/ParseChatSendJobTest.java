/*
 * Sends an emoticon and a file from the single room with the seeded user peer, and checks each
 * message as it comes back through Parse. openPeerRoom logs in, opens the Parse chat page, answers
 * the member picker with peer and builds the chat activity from the intent the app starts; both
 * tests begin there. fromParse is then polled for the newest entry of a given type and original
 * file name whose message key differs from its client key, which tells Parse's stored copy from
 * the screen's local placeholder.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.MainMenuUI.Chatting.ChatAddMemberActivity2;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.ParseChat.Chat.ParseChattingActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ServerAddress;

/** Job: emoticons (from either page of the panel) and files sent from a Parse chat room, seen back through Parse. */
@RunWith(RobolectricTestRunner.class)
public class ParseChatSendJobTest {

    /** The single room with peer, opened from the chat page's member picker. */
    public static ParseChattingActivity openPeerRoom() throws Exception {
        MainActivity main = JobSupport.loginToMain().get();
        ParseJobs.openMenu(main, R.string.action_mainmenu_parse_chactting);
        // The add button starts the member picker for a result; the picker itself is not run, and
        // its answer is fed back below.
        main.findViewById(R.id.addChatBtn).performClick();
        Intent pick = JobSupport.waitForStarted(main, ChatAddMemberActivity2.class, 2000);
        ArrayList<String> members = new ArrayList<>();
        members.add("peer");
        // The fed-back result carries a title plus the chosen members under result_add_member,
        // here a list holding only peer.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("title", "peer")
                .putStringArrayListExtra("result_add_member", members));
        // The chat screen's intent is looked up on the application's started-activity queue rather
        // than main's, waiting up to 5 seconds.
        Intent open = ParseJobs.nextStarted(RuntimeEnvironment.getApplication(), ParseChattingActivity.class, 5000);
        assertNotNull("the chat screen opens", open);
        return Robolectric.buildActivity(ParseChattingActivity.class, open).setup().get();
    }

    /** The newest message of this type that Parse's object (not the screen's placeholder) shows. */
    static ChatMessagesInfo fromParse(ListView list, String type, String origin) {
        Adapter a = list.getAdapter();
        // Walks from the last position down, so the newest match wins; with no adapter the loop
        // starts at -1 and runs zero times. Every item is cast to ChatMessagesInfo, so the list
        // must hold only that type.
        for (int i = a == null ? -1 : a.getCount() - 1; i >= 0; i--) {
            ChatMessagesInfo m = (ChatMessagesInfo) a.getItem(i);
            // All three must hold: same type, same original file name, and a message key that is
            // present and differs from the client key.
            if (type.equals(m.getMessage_type()) && origin.equals(m.getOriginFileName()) && m.getMessage_key() != null
                    && !m.getMessage_key().equals(m.getClient_key())) return m;
        }
        return null;
    }

    @Test
    public void emoticonPickedFromThePanelIsSentAndSeenBack() throws Exception {
        ParseChattingActivity room = openPeerRoom();
        ListView list = room.findViewById(R.id.messagesListView);
        room.findViewById(R.id.insert_emoticon_btn).performClick();
        assertTrue("first emoticon page shows", ParseJobs.waitFor(() -> room.findViewById(R.id.emoti_skyrtc_simple03) != null, 3000));
        RecyclerView tabs = room.findViewById(R.id.emoti_page_list);
        // Waiting for exactly two tab children makes sure getChildAt(1), the second page's tab,
        // exists before it is clicked.
        assertTrue("both page tabs show", ParseJobs.waitFor(() -> tabs.getChildCount() == 2, 3000));
        tabs.getChildAt(1).performClick();
        // Waits until the second-page emoticon is both in the view tree and shown before tapping
        // it.
        assertTrue("second page shows", ParseJobs.waitFor(() -> room.findViewById(R.id.emoti_skyrtc_gulemi04) != null
                && room.findViewById(R.id.emoti_skyrtc_gulemi04).isShown(), 3000));
        room.findViewById(R.id.emoti_skyrtc_gulemi04).performClick();
        assertTrue("the picked emoticon is previewed", room.findViewById(R.id.emoti_preview_layout).isShown());
        room.findViewById(R.id.chat_msg_send_btn).performClick();

        // A one-element array lets the lambda store the match it found so the assertions below can
        // read it.
        ChatMessagesInfo[] got = {null};
        assertTrue("the emoticon comes back through Parse",
                ParseJobs.waitFor(() -> (got[0] = fromParse(list, "image", "gulemi04.png")) != null, 20000));
        // The message body is the emoticon's address, which is EMOTICON_URL followed by the file
        // name.
        assertEquals(ServerAddress.EMOTICON_URL + "gulemi04.png", got[0].getMessage());
        assertEquals("emoticon", got[0].getSub_type());
    }

    @Test
    public void fileFromThePickerReachesTheServerAndIsSeenBack() throws Exception {
        ParseChattingActivity room = openPeerRoom();
        ListView list = room.findViewById(R.id.messagesListView);
        room.findViewById(R.id.plusButtonWrap).performClick();
        assertTrue("file panel shows", ParseJobs.waitFor(() -> room.findViewById(R.id.add_file_menu) != null, 3000));
        room.findViewById(R.id.add_file_menu).performClick();
        // The file menu starts a document picker for a result, and its intent is taken both to
        // check the action and to answer it.
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        // A nanoTime-stamped name keeps each run's file distinct, and with it the origin name
        // fromParse matches.
        String name = "agenda" + System.nanoTime() + ".txt";
        byte[] body = "parse chat agenda".getBytes(StandardCharsets.UTF_8);
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(picked.toPath(), body);
        // The picked file is handed back as a FileProvider content Uri for the file just written
        // in the app's files directory.
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(CommUtil.getUriFromFileProvider(room, picked)));

        ChatMessagesInfo[] got = {null};
        assertTrue("the file message comes back through Parse",
                ParseJobs.waitFor(() -> (got[0] = fromParse(list, "file", name)) != null, 20000));
        // The file message's body is its download address, and the bytes served there must equal
        // the written text exactly.
        assertArrayEquals("the server holds the file", body, new URL(got[0].getMessage()).openStream().readAllBytes());
    }
}
