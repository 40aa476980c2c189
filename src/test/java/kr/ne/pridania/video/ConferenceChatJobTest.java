/*
 * Drives a joined conference room's chat from start to finish. The ConferenceJobs rule's
 * createAndJoin opens a room, and the test then opens the chat panel, sends a message stamped with
 * nanoTime and polls the message list until that message appears. It ends by toggling the in-room
 * search bar. Each step needs the one before it: the input, send button and list are touched only
 * once the chat container is visible.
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

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.R;

/** Video conference chat (Firebase, for LOCALCO): a message sent in a room comes back in its chat. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceChatJobTest {
    @Rule
    public final ConferenceJobs c = new ConferenceJobs();

    @Test
    public void chatMessageShownInTheRoomChat() throws Exception {
        // The nanoTime suffix keeps this room's name distinct from rooms left behind by earlier
        // runs.
        c.createAndJoin("chat " + System.nanoTime());
        ConferenceActivity screen = c.screen;
        screen.findViewById(R.id.button_chat).performClick();
        // Waits up to 2000 ms for the chat fragment container to become visible before any of its
        // input views are used.
        assertTrue(ConferenceJobs.tick(() -> screen.findViewById(R.id.chat_fragment_container).getVisibility() == View.VISIBLE, 2000));
        String text = "hello " + System.nanoTime();
        ((EditText) screen.findViewById(R.id.editChatInput)).setText(text);
        screen.findViewById(R.id.chat_msg_send_btn).performClick();
        ListView list = screen.findViewById(R.id.messagesListView);
        // The adapter may still be null when polling starts, so every pass checks it again. Only
        // this run's stamped text can satisfy the 10000 ms wait, because each item is cast to
        // ChatMessagesInfo and compared by getMessage.
        assertTrue("message comes back from the room", ConferenceJobs.tick(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (text.equals(((ChatMessagesInfo) list.getAdapter().getItem(i)).getMessage())) return true;
            }
            return false;
        }, 10000));
        // In-room search opens and closes; the fragment moves the two notices by RelativeLayout rules.
        screen.findViewById(R.id.searchBtn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searcInputWrap).getVisibility());
        screen.findViewById(R.id.searchExitArrowBtn).performClick();
        // Both visibility checks come straight after their clicks with no polling, so the bar must
        // show and hide within the click itself.
        assertEquals(View.GONE, screen.findViewById(R.id.searcInputWrap).getVisibility());
    }
}
