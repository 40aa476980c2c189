/*
 * Sends a photo from the camera flow and then searches words in the room. The camera is played by
 * the test: the room's capture intent carries an output uri, the test writes a JPEG there, replies
 * RESULT_OK with no data, and then checks that the image served back has the same pixel count. The
 * search part types a word into the search bar, expects one counted hit that is highlighted in the
 * list, expects a toast for a word no message holds, and expects the highlight to be gone after
 * leaving search. searchHit finds the highlighted row; search submits a word as the keyboard
 * would.
 */
package kr.ne.pridania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

import kr.ne.pridania.JobSupport;
import kr.ne.pridania.R;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.MainMenuUI.Chatting.ChattingActivity;

/** Chat over Firebase: a photo taken with the camera, and the search within the room. One test a class: the chat manager is one per process. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomCameraSearchJobsTest {

    /**
     * Returns the first row marked isSearchMode, or -1 when none is marked or there is no adapter.
     */
    static int searchHit(ListView messages) {
        Adapter a = messages.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (((ChatMessagesInfo) a.getItem(i)).isSearchMode()) return i;
        return -1;
    }

    static void search(ChattingActivity room, String word) {
        EditText input = room.findViewById(R.id.searchInputEdit);
        input.setText(word);
        // Firing IME_ACTION_SEARCH on the field submits the word the way the keyboard's search key
        // does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The camera entry, after the camera permission, offers photo or video; the photo is asked of
     * the camera app with an output uri, the JPEG it writes there is uploaded and comes back from
     * the Firebase store. The search finds the one message holding a word, the hit highlighted in
     * the room; a word no message has answers "no result"; leaving search clears the highlight.
     */
    @Test
    public void cameraPhotoSentAndWordSearched() throws Exception {
        ChattingActivity room = ChatImageJobsTest.openPeerRoom();
        ListView messages = room.findViewById(R.id.messagesListView);
        String marker = "photo follows " + System.nanoTime();
        FirebaseChatJobsTest.say(room, marker);
        // Rows after this index are the ones searched for the photo.
        int start = ChatCardLocationJobsTest.rowOfText(messages, marker);

        ChatImageJobsTest.attach(room, R.id.add_camera_menu);
        JobSupport.showPermissionScreens(RuntimeEnvironment.getApplication());
        // After the camera entry, a photo-or-video dialog is expected within 3 s.
        assertTrue("photo or video offered", JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000));
        ShadowDialog.getLatestDialog().findViewById(R.id.takePhoto).performClick();
        // The capture must be started for result; this intent is kept for the reply.
        Intent capture = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app names where the camera should write its photo; the test writes the JPEG there
        // itself.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull("output uri given", output);
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff33aa66);
        try (OutputStream out = room.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Null data: the photo is already at the output uri, so the room has to read it from
        // there.
        shadowOf(room).receiveResult(capture, Activity.RESULT_OK, null);
        // Allows up to 20 s for upload until a stored image row appears after the marker.
        assertTrue("photo comes back as an image", JobSupport.waitFor(() -> ChatCaptureJobsTest.stored(messages, start, "image", null) >= 0, 20000));
        byte[] served = ChatCaptureJobsTest.served(messages, ChatCaptureJobsTest.stored(messages, start, "image", null));
        Bitmap back = BitmapFactory.decodeByteArray(served, 0, served.length);
        // The pixel count is compared, 80 × 60 = 4800, so a photo rotated to 60×80 on the way also
        // passes.
        assertEquals("the photo reached the server", 80 * 60, back.getWidth() * back.getHeight());

        // Only the first of the two messages holds the unique word, so exactly one hit is
        // expected.
        String word = "kiwi" + System.nanoTime();
        FirebaseChatJobsTest.say(room, "the " + word + " is ripe");
        FirebaseChatJobsTest.say(room, "see you later");
        room.findViewById(R.id.searchBtn).performClick();
        // Search mode shows the search bar in place of the chat input.
        assertEquals(View.VISIBLE, room.findViewById(R.id.searcInputWrap).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.chatInputWrap).getVisibility());
        search(room, word);
        TextView desc = room.findViewById(R.id.searchResultDesc);
        // The expected text is the result string formatted with a count of 1.
        String one = String.format(room.getString(R.string.chat_search_result_desc), 1);
        assertTrue("one result counted", JobSupport.waitFor(() -> one.contentEquals(desc.getText()), 10000));
        assertEquals(View.VISIBLE, room.findViewById(R.id.searchOpenBtn).getVisibility());
        ListView results = room.findViewById(R.id.searchResultList);
        assertEquals(1, results.getAdapter().getCount());
        // Clicking the single result moves the room to that message and marks it.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertTrue("the hit is highlighted in the room", JobSupport.waitFor(() -> searchHit(messages) >= 0, 10000));
        assertEquals("the ripe kiwi", "the " + word + " is ripe", ((ChatMessagesInfo) messages.getAdapter().getItem(searchHit(messages))).chat_message);

        search(room, "absent" + System.nanoTime());
        // A word no message holds gives the no-result toast; this waits up to 10 s for it.
        assertTrue("no result", JobSupport.waitFor(() -> room.getString(R.string.contact_no_search_result).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.GONE, room.findViewById(R.id.searchOpenBtn).getVisibility());

        room.findViewById(R.id.searchExitArrowBtn).performClick();
        assertEquals(View.GONE, room.findViewById(R.id.searcInputWrap).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.chatInputWrap).getVisibility());
        // Leaving search clears the isSearchMode mark from every row.
        assertEquals("highlight cleared", -1, searchHit(messages));
    }
}
