/*
 * Runs two jobs inside a Parse chat room with peer: sending a photo taken with the camera, and
 * searching the room's messages. The camera test plays the camera's part by writing a JPEG to the
 * output URI from the capture intent, then waits for an image message newer than the capture and
 * downloads it from the message's address. The search test sends two texts, searches a word found
 * in only one, follows the hit, searches an absent word, and closes the search. The Before step
 * resets the file provider each test uses for the capture output.
 */
package kr.ne.pridania.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatMessagesInfo;
import kr.ne.pridania.JobSupport;
import kr.ne.pridania.ParseChat.Chat.ParseChattingActivity;
import kr.ne.pridania.R;

/** Jobs: a photo taken with the camera from a Parse chat room, and the in-room message search. */
@RunWith(RobolectricTestRunner.class)
public class ParseChatCameraSearchTest {

    @Before
    public void freshFileProvider() throws Exception {
        // Run before each test so the capture output URI comes from a fresh file provider.
        ParseJobs.freshFileProvider();
    }

    /**
     * Camera, photo: the camera writes its JPEG to the app's output address; the photo is
     * uploaded to the API and comes back through Parse as an image message whose address serves it.
     */
    @Test
    public void photoTakenWithTheCameraIsUploadedAndSeenBack() throws Exception {
        ParseChattingActivity room = ParseChatSendJobTest.openPeerRoom();
        ListView list = room.findViewById(R.id.messagesListView);
        room.findViewById(R.id.plusButtonWrap).performClick();
        // The plus button opens the file panel; the camera entry is looked up again because it may
        // appear only after the panel inflates.
        assertTrue("file panel shows", ParseJobs.waitFor(() -> room.findViewById(R.id.add_camera_menu) != null, 3000));
        room.findViewById(R.id.add_camera_menu).performClick();
        // Passes the permission screens the camera entry asks for before the photo-or-video choice
        // shows.
        JobSupport.showPermissionScreens(RuntimeEnvironment.getApplication());
        Dialog choose = ShadowDialog.getLatestDialog();
        assertNotNull("photo or video is asked", choose);
        choose.findViewById(R.id.takePhoto).performClick();

        Intent camera = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app supplies where the camera must write; the test writes there itself instead of
        // running a camera.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An 80 by 60 bitmap filled with one colour is enough; its width is checked after the
        // round trip.
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366aa);
        try (OutputStream out = room.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String since = "photo_0_" + System.currentTimeMillis();   // the app names the photo photo_0_<time it is taken>
        // A null result intent is what a camera sends when it has written to EXTRA_OUTPUT.
        shadowOf(room).receiveResult(camera, Activity.RESULT_OK, null);

        // A one-element array lets the polling lambda keep the match it finds.
        ChatMessagesInfo[] got = {null};
        assertTrue("the photo message comes back through Parse", ParseJobs.waitFor(() -> {
            // Walks from the newest row down and stops at the first match; with no adapter the
            // start index is -1 and the loop is skipped.
            for (int i = list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 1; i >= 0 && got[0] == null; i--) {
                ChatMessagesInfo m = (ChatMessagesInfo) list.getAdapter().getItem(i);
                // Accepts only image rows whose file name is a photo name that compares at or
                // after since as a string, and whose message key is set and differs from the
                // client key, so a row holding only the local client key does not match.
                if ("image".equals(m.getMessage_type()) && m.getOriginFileName() != null && m.getOriginFileName().startsWith("photo_0_") && m.getOriginFileName().compareTo(since) >= 0
                        && m.getMessage_key() != null && !m.getMessage_key().equals(m.getClient_key())) got[0] = m;
            }
            return got[0] != null;
        }, 20000));
        // For an image message the message text is the address of the file, fetched here over the
        // network.
        try (InputStream in = new URL(got[0].getMessage()).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertNotNull("the API serves the photo at the message's address", served);
            // The decoded width equals the 80 pixels drawn, showing that the served file is the
            // photo sent.
            assertEquals(80, served.getWidth());
        }
    }

    /**
     * Search: a word of one of two sent texts is listed once, and picking it loads the room around
     * that message with it highlighted; an absent word says "no result"; closing restores the room.
     */
    @Test
    public void searchFindsTheMessageAndClosingRestoresTheRoom() throws Exception {
        ParseChattingActivity room = ParseChatSendJobTest.openPeerRoom();
        ListView list = room.findViewById(R.id.messagesListView);
        // The word appears only in the first text; the second has its own unique suffix, so one
        // result is expected.
        String word = "kiwi" + System.nanoTime();
        String first = "first " + word, second = "second " + System.nanoTime();
        for (String text : new String[]{first, second}) {
            ((EditText) room.findViewById(R.id.editChatInput)).setText(text);
            room.findViewById(R.id.chat_msg_send_btn).performClick();
            // Each text is awaited before the next is sent, so both are stored before the search.
            assertTrue("sent text comes back", ParseJobs.waitFor(() -> ParseJobs.listHolds(list, text), 20000));
        }

        room.findViewById(R.id.searchBtn).performClick();
        // Starting a search swaps the chat input for the search input.
        assertEquals(View.VISIBLE, room.findViewById(R.id.searcInputWrap).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.chatInputWrap).getVisibility());
        EditText input = room.findViewById(R.id.searchInputEdit);
        input.setText(word);
        // Fires the keyboard's search action, which is what starts the search.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView desc = room.findViewById(R.id.searchResultDesc);
        // The expected text is the result-count string formatted with 1.
        String one = room.getString(R.string.chat_search_result_desc, 1);
        assertTrue("one result is listed", ParseJobs.waitFor(() -> one.equals(desc.getText().toString()), 10000));
        assertEquals(View.VISIBLE, room.findViewById(R.id.searchResultLayout).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.searchOpenBtn).getVisibility());

        ListView results = room.findViewById(R.id.searchResultList);
        // Picking the first result reloads the room around that message.
        results.performItemClick(null, 0, 0);
        int[] hit = {-1};
        assertTrue("the room reloads around the hit, highlighted", ParseJobs.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                ChatMessagesInfo m = (ChatMessagesInfo) list.getAdapter().getItem(i);
                // The hit is the row in search mode whose text is the first message and whose
                // search word is the one typed.
                if (m.isSearchMode() && first.equals(m.getMessage()) && word.equals(m.getSearchWord())) hit[0] = i;
            }
            return hit[0] >= 0;
        }, 10000));
        // A pause so the list's selection is set after the reload.
        ParseJobs.waitFor(() -> false, 300);
        // The expected selection is three rows above the hit, but not below row 1 unless the hit
        // is row 0: hit 10 gives max(7, 1) = 7, hit 2 gives max(-1, 1) = 1, hit 0 gives max(-3, 0)
        // = 0.
        assertEquals("the hit shows a few rows below the top", Math.max(hit[0] - 3, Math.min(hit[0], 1)), list.getSelectedItemPosition());

        input.setText("absent" + System.nanoTime());
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        String none = room.getString(R.string.contact_no_search_result);
        // An absent word shows a toast rather than a result list.
        assertTrue("an absent word says no result", ParseJobs.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // With no result the button that opens the result list is hidden.
        assertEquals(View.GONE, room.findViewById(R.id.searchOpenBtn).getVisibility());

        room.findViewById(R.id.searchExitArrowBtn).performClick();
        assertEquals(View.GONE, room.findViewById(R.id.searcInputWrap).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.chatInputWrap).getVisibility());
        // The row found earlier is read again at the same index, so this assumes closing the
        // search keeps the list in place.
        assertTrue("the highlight is cleared", !((ChatMessagesInfo) list.getAdapter().getItem(hit[0])).isSearchMode());
    }
}
